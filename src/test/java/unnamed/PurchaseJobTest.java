/*
 * Installs a PaidHud in place of the default Hud and plays the map-1 end, then checks that paying
 * for the unlock advances the chapter. It then buys the first upgrade, which sets max HP to 2000.
 * Finally it kills the hero and accepts the revive, after which HP is back at that maximum.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.util.GameUtil;

public class PurchaseJobTest
{
	/** Job 14: paid, the unlock lets the campaign on to map 2, an upgrade raises HP, the revive refills it. */
	@Test
	public void paidPurchasesAreFulfilled() throws Exception
	{
		GameCanvas canvas = Game.start();
		PaidHud hud = new PaidHud();
		// The default Hud's sendMessage returns false, so the canvas's hud is swapped before any
		// purchase; hud.sent is checked below against the two messages.
		canvas.hud = hud;
		Game.saveChapter(0);
		Game.load(2, 1);
		// Loading the map-end script directly skips the fight.
		canvas.script.load("/script/mapend");
		Game.until("the unlock", () -> canvas.state == 21 || Game.closeDialogs());
		Game.key(Game.FIRE);
		Game.playing(2);
		assertEquals("both messages sent", 2, hud.sent);
		assertEquals("the unlock is kept in \"sms\"", 1, GameUtil.accessRecord(true, null, "sms")[12]);
		assertEquals(1, canvas.chapter);

		Game.keyUntil(Game.LEFT_SOFT, "the shop", () -> canvas.state == 21);
		Game.key(Game.FIRE);
		// As ShopJobTest shows, the first FIRE opens the selected item's detail and the second
		// sends it; here the selection is the first upgrade.
		Game.key(Game.FIRE);
		Game.until("play again", () -> canvas.state == 3);
		assertEquals(1, canvas.skillLevels[0]);
		assertEquals(2000, GameCanvas.hero.maxHp);

		// 5000 damage is well above the 2000 maximum, which is what brings up the revive offer in
		// state 21.
		GameCanvas.hero.takeDamage(5000, 0);
		Game.until("the revive offer", () -> canvas.state == 21);
		Game.key(Game.FIRE);
		Game.until("play again", () -> canvas.state == 3);
		assertEquals(2000, GameCanvas.hero.hp);
		assertTrue(GameCanvas.hero.state != 9);
	}
}
