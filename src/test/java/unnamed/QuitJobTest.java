/*
 * Chooses main-menu item 5, waits until MIDletBridge no longer reports the canvas's MIDlet, then
 * checks that the frame counter has stopped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitJobTest
{
	/** Job 10: 卸甲归田 ends the game loop and the MIDlet is destroyed. */
	@Test
	public void quitEndsTheLoopAndTheMidlet() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.menu(5);
		Game.until("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != canvas.midlet);
		// The count is read only after the MIDlet has gone; if the loop were still running,
		// frameCount would change during the sleep.
		long frames = GameCanvas.frameCount;
		Game.sleep(300);
		assertEquals("the loop has ended", frames, GameCanvas.frameCount);
		assertNotSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
