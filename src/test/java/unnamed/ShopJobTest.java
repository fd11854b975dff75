/*
 * Opens the shop on map 2 with the left soft key and checks that it lists five upgrades. It
 * selects the second upgrade, checks the detail's price, and checks that sending fails and leaves
 * its level at 0. After the level is forced to 1, the same choice shows the already-enabled notice
 * instead of a purchase.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopJobTest
{
	/** Job 11: the left soft key opens five upgrades; a send is refused, a bought one shows its notice. */
	@Test
	public void upgradeIsRefusedUnpaidAndBoughtOneIsNoticed() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(1);
		// Map 2 is used because the help text limits the left-soft-key upgrades to maps after the
		// first.
		Game.load(2, 2);
		Game.keyUntil(Game.LEFT_SOFT, "the shop", () -> canvas.state == 21);
		assertEquals(5, Game.field(canvas, "dialogType"));
		assertEquals(5, ((String[]) Game.field(canvas, "dialogLines")).length);
		Game.key(Game.DOWN);
		Game.key(Game.FIRE);
		assertEquals(3, Game.field(canvas, "dialogType"));
		String detail = String.join("", (String[]) Game.field(canvas, "dialogLines"));
		// The 4 and the 2 in this text match Hud.getPrice and Hud.getMessageCount.
		assertTrue(detail, detail.contains("4元，发送2条短信"));
		Game.key(Game.FIRE);
		// Hud.sendMessage returns false, so the send is refused.
		Game.until("the refusal", () -> "发送失败".equals(Game.field(canvas, "popupText")));
		assertEquals(0, canvas.skillLevels[1]);

		Game.key(Game.FIRE);
		// Setting the level directly stands in for a completed purchase of the second upgrade.
		canvas.skillLevels[1] = 1;
		Game.key(Game.FIRE);
		assertEquals("已开启该功能", Game.field(canvas, "popupText"));
	}
}
