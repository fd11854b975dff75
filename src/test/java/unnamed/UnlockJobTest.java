/*
 * After the map-1 end script brings the unlock offer, the test tries the unlock and checks that it
 * is refused. It then moves between the give-up and keep-going dialogs and finally gives up. Once
 * the last key is pressed, the menu returns only after more than 160 frames, with the map id still
 * 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockJobTest
{
	/** Job 12: after map 1 the unlock is offered; it is refused unpaid; giving up counts down to the menu. */
	@Test
	public void unlockRefusedThenGiveUpCountsDownToTheMenu() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(0);
		Game.load(2, 1);
		canvas.script.load("/script/mapend");
		Game.until("the unlock", () -> canvas.state == 21 || Game.closeDialogs());
		assertEquals(1, Game.field(canvas, "dialogType"));
		// FIRE attempts the unlock; Hud.sendMessage returns false, so it is refused.
		Game.key(Game.FIRE);
		Game.until("the refusal", () -> "发送失败".equals(Game.field(canvas, "popupText")));
		Game.key(Game.FIRE);
		// After FIRE closes the refusal, the right soft key opens the give-up dialog (type 2) and
		// the left soft key returns to the offer (type 1).
		Game.key(Game.RIGHT_SOFT);
		assertEquals("我投降", 2, Game.field(canvas, "dialogType"));
		Game.key(Game.LEFT_SOFT);
		assertEquals("不放弃", 1, Game.field(canvas, "dialogType"));
		Game.key(Game.RIGHT_SOFT);
		// Frames are counted from the last key press, so the check covers the countdown alone.
		long start = GameCanvas.frameCount;
		Game.until("the menu", () -> canvas.state == 2, 20000);
		assertTrue("about ten seconds of frames", GameCanvas.frameCount - start > 160);
		assertEquals("the campaign did not go on", 1, GameCanvas.map.mapId);
	}
}
