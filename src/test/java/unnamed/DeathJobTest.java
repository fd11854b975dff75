package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathJobTest
{
	/** Job 13: at 0 HP the hero dies, the revive is offered and refused, back goes to the menu. */
	@Test
	public void deathOffersReviveThenMenu() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(1);
		Game.load(2, 2);
		GameCanvas.hero.takeDamage(5000, 0);
		assertEquals(9, GameCanvas.hero.state);
		Game.until("the revive offer", () -> canvas.state == 21);
		assertEquals(4, Game.field(canvas, "dialogType"));
		Game.key(Game.FIRE);
		Game.until("the refusal", () -> "发送失败".equals(Game.field(canvas, "popupText")));
		Game.key(Game.FIRE);
		Game.key(Game.RIGHT_SOFT);
		Game.until("the menu", () -> canvas.state == 2);
	}
}
