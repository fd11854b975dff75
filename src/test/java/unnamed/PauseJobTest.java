/*
 * Plays map 2 from a saved chapter 1, pauses with the right soft key and resumes. It checks that
 * the map, the very same monster object and the hero's position survive the pause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseJobTest
{
	/** Job 6: the right soft key fades to the menu, and 杀回战场 resumes the same fight. */
	@Test
	public void returnToBattleResumesTheFight() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(1);
		Game.load(2, 2);
		Object boss = Game.find("黄步兵");
		Game.keyUntil(Game.RIGHT_SOFT, "the pause menu", () -> canvas.state == 2);
		// Read at the menu, where the loop moves no actor, so the values match what the resumed
		// fight should show.
		int x = GameCanvas.hero.x, y = GameCanvas.hero.y;
		assertEquals("the cursor waits on 杀回战场", 1, canvas.menuIndex);
		Game.key(Game.FIRE);
		Game.until("the fight", () -> canvas.state == 3);
		assertEquals(2, GameCanvas.map.mapId);
		assertSame(boss, Game.find("黄步兵"));
		assertEquals(x, GameCanvas.hero.x);
		assertEquals(y, GameCanvas.hero.y);
	}
}
