package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueJobTest
{
	/** Job 7: Continue loads the chapter saved in "SanAct", and its map. */
	@Test
	public void continueLoadsTheSavedChapter() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(4);
		canvas.chapter = 98;
		Game.load(2, 5);
		assertEquals(4, canvas.chapter);
	}
}
