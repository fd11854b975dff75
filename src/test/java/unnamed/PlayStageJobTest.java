/*
 * Plays the map loaded by Game.load(2, 1) through the running game: it checks that UP moves the
 * hero and that no boss exists yet, then moves the hero onto a trigger tile until the boss
 * appears. The hero then strikes the boss until it falls, and the test checks that the map-end
 * unlock dialog follows with no monsters left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlayStageJobTest
{
	/** Job 4: the hero walks and strikes, the boss comes at the trigger, his fall ends the map. */
	@Test
	public void mapOneFromWalkToMapEnd() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(0);
		Game.load(2, 1);
		HeroRider hero = GameCanvas.hero;
		int y = hero.y;
		canvas.keyPressed(Game.UP);
		Game.until("the hero to walk up", () -> hero.y < y);
		canvas.keyReleased(Game.UP);
		assertNull(Game.find("步将"));

		hero.setTilePosition(10, 13, 0);
		// Register 15 is set to 2 only by the last line of the boss script that GenResources
		// writes, so this waits until that script has placed the boss and finished.
		Game.until("the boss", () -> Game.find("步将") != null && canvas.script.registers[15] == 2);
		Monster2 boss = Game.find("步将");
		// Lowering the boss's health keeps the fight short.
		boss.health = 60;
		Game.until("the boss falls to the hero's blows", () -> {
			// Each time the condition is checked with the hero idle, the hero is moved 16 px below
			// the boss, facing up (direction 0). The up reach spans 44 px above the hero's feet,
			// here from boss.y-28 to boss.y+16, so the FIRE blow covers the boss.
			if (hero.state == 0) {
				hero.x = boss.x;
				hero.y = boss.y + 16;
				hero.direction = 0;
				Game.key(Game.FIRE);
			}
			return boss.state == 5 || boss.health <= 0;
		});
		// The || short-circuits, so every check that does not yet see state 21 also calls
		// Game.closeDialogs.
		Game.until("map end", () -> canvas.state == 21 || Game.closeDialogs());
		assertEquals("the unlock is offered", 1, Game.field(canvas, "dialogType"));
		assertEquals(0, Game.count(Monster2.class));
		assertNotNull(Game.field(canvas, "dialogLines"));
	}
}
