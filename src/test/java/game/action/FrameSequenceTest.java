/*
 * Drives FrameSequence directly on hand-built frames with no images. play(count) steps frames by
 * their duration and counts passes: -1 loops forever and 0 is ignored. isIdle, getNextBox, advance
 * and reset are each checked against the index they leave.
 */
package game.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameSequenceTest
{
	/**
	 * Every frame shares one duration and carries its given box, so getNextBox results read back
	 * as the box numbers passed in.
	 */
	private static FrameSequence sequence(int duration, long... boxes)
	{
		FrameSequence sequence = new FrameSequence();
		sequence.frames = new Frame[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			sequence.frames[i] = new Frame();
			sequence.frames[i].duration = (short) duration;
			sequence.frames[i].box = boxes[i];
		}
		return sequence;
	}

	@Test
	public void playOnceStepsEachFrameThenStopsOnTheLast()
	{
		FrameSequence s = sequence(0, 10, 11, 12);
		s.play(0);
		assertTrue("a zero count is ignored", s.isIdle());
		s.play(1);
		assertEquals(0, s.index);
		s.play(1);
		s.play(1);
		assertEquals(2, s.index);
		assertFalse(s.isIdle());
		s.play(1);
		assertTrue(s.isIdle());
		assertEquals("stays on the last frame", 2, s.index);
	}

	@Test
	public void playWaitsForTheFrameDurationAndLoopsForever()
	{
		// A duration of 10000 outlasts two calls made back to back, so the index stays on frame 0.
		FrameSequence slow = sequence(10000, 1, 2);
		slow.play(1);
		slow.play(1);
		assertEquals("the duration has not passed", 0, slow.index);

		FrameSequence s = sequence(0, 1, 2);
		s.play(-1);
		for (int i = 0; i < 5; i++) {
			s.play(-1);
		}
		assertFalse(s.isIdle());
		assertEquals(1, s.index);
	}

	@Test
	public void nextTimeIsTheFollowingFrameAndWraps()
	{
		FrameSequence s = sequence(0, 10, 11, 12);
		s.play(1);
		assertEquals(11, s.getNextBox());
		// From the last frame the next box wraps round to frame 0's box, 10.
		s.index = 2;
		assertEquals(10, s.getNextBox());
	}

	@Test
	public void advanceAndResetRewind()
	{
		FrameSequence s = sequence(10000, 1, 2);
		// play(2) asks for two passes over two frames, and each advance moves one frame, so the
		// fourth advance ends both passes and leaves the sequence idle.
		s.play(2);
		s.advance();
		s.advance();
		assertEquals("second loop starts over", 0, s.index);
		s.advance();
		s.advance();
		assertTrue(s.isIdle());
		s.play(-1);
		s.advance();
		s.reset();
		assertTrue(s.isIdle());
		assertEquals(0, s.index);
	}
}
