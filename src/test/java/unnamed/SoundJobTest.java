/*
 * Opens the volume screen from menu item 3 and lowers the volume from 3 to 2. It confirms the
 * choice and checks that one byte, 2, is saved in the "sound" record. It then loads a map and
 * checks that its Player is started, goes to PREFETCHED on hideNotify and is started again on
 * showNotify.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

import game.util.GameUtil;

public class SoundJobTest
{
	/** Job 8: the volume is chosen and saved in "sound"; the stage's music plays, stops when hidden and starts when shown. */
	@Test
	public void volumeIsSavedAndSetsTheMusic() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.menu(3);
		Game.until("the volume screen", () -> canvas.state == 5);
		assertEquals(3, canvas.volume);
		// UP lowers the volume by one step here.
		Game.key(Game.UP);
		assertEquals(2, canvas.volume);
		Game.key(Game.FIRE);
		Game.until("the menu", () -> canvas.state == 2);
		// The record holds just the chosen level as one byte.
		assertArrayEquals(new byte[] { 2 }, GameUtil.accessRecord(true, null, "sound"));

		Game.saveChapter(0);
		Game.load(2, 1);
		Player music = (Player) Game.field(canvas, "music");
		assertNotNull("the host's volume control was found", Game.field(canvas, "volumeControl"));
		assertEquals(Player.STARTED, music.getState());
		// In MMAPI, stopping a started Player returns it to PREFETCHED, so this state shows the
		// music was stopped rather than closed.
		canvas.hideNotify();
		assertEquals(Player.PREFETCHED, music.getState());
		canvas.showNotify();
		assertEquals(Player.STARTED, music.getState());
	}
}
