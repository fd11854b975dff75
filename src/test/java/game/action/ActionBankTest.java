/*
 * Loads the hero's shipped action bank in the headless host and checks its layout. The bank path
 * gains ".bin" and the bank holds 36 sequences; index 36 gives null and -1 reads as idle. A frame
 * box unpacks as four shorts from the high bits down: x, y, width and height.
 */
package game.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class ActionBankTest
{
	@Test
	public void shippedBankHoldsTheHerosSequencesAndHitboxes()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory" });
		ActionBank role = new ActionBank("/hero/role");
		assertEquals("/hero/role.bin", role.path);
		assertEquals(36, role.sequences.length);
		assertNull(role.getSequence(36));
		assertTrue(role.isSequenceIdle(-1));
		FrameSequence attackUp = role.getSequence(4);
		assertEquals(3, attackUp.frames.length);
		long box = attackUp.frames[1].box;
		// The casts to short keep each field's sign, so the x offset reads back as -12 rather than
		// a large unsigned value.
		assertEquals("x offset", -12, (short) (box >> 48));
		assertEquals("y offset above the feet", -44, (short) (box >> 32));
		assertEquals(24, (short) (box >> 16));
		assertEquals(44, (short) box);
		assertTrue("skill 2 reaches frames 4 and 5", role.getSequence(24).frames.length >= 6);
		SpritePart part = attackUp.frames[0].parts[0];
		assertTrue("the part's image was loaded", part.image != null && part.bank == role);
		assertEquals("drawn centred on x, standing on y", -12, part.x);
		assertEquals(-40, part.y);
	}
}
