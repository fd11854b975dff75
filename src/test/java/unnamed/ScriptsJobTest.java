/*
 * Starts a saved game at chapter 17 and checks that map 18 opens with a dialog showing a portrait,
 * followed by a caption. It then triggers the boss script, removes the three generals by name and
 * waits for the map-end script. That script ends with a scroll over its own image, and the test
 * waits for the menu to return within 30 s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptsJobTest
{
	/** Job 5: a stage's dialog with its portrait and caption; the last map's end scrolls over its image, then the menu. */
	@Test
	public void lastMapScriptsFromDialogToEndingScroll() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(17);
		// Continuing from chapter 17 opens map 18, the last one that GenResources writes.
		Game.menu(2);
		Game.until("the opening dialog", () -> canvas.dialogVisible && canvas.dialogText != null);
		assertEquals(18, GameCanvas.map.mapId);
		assertNotNull("the speaker's portrait", canvas.dialogPortrait);
		assertEquals("关羽 speaks from the bottom frame", 270, canvas.portraitY);
		Game.until("the caption", () -> Game.field(canvas, "caption") != null || Game.closeDialogs());
		Game.playing(18);

		GameCanvas.hero.setTilePosition(10, 15, 0);
		// The boss script for map 18 places 夏侯敦, 许褚 and 典韦. 典韦 is placed last, and register 15
		// becomes 2 only at the script's end.
		Game.until("the three generals", () -> Game.find("典韦") != null && canvas.script.registers[15] == 2);
		// Map 18 places three monsters and the boss script adds three generals, so up to one of
		// the six may already be gone here.
		assertTrue(Game.count(Monster2.class) >= 5);
		// Only the generals are removed by hand; the remaining units are gone by the time of the
		// later zero-count assertion.
		GameCanvas.removeUnitsNamed("夏侯敦");
		GameCanvas.removeUnitsNamed("许褚");
		GameCanvas.removeUnitsNamed("典韦");
		// For map 18, the map-end script shows the scroll text over /eff/scroll.
		Game.until("the ending scroll", () -> canvas.state == 10 || Game.closeDialogs());
		assertEquals("every unit was removed", 0, Game.count(Monster2.class));
		assertNotNull("the scroll shows its image", canvas.scrollBackground);
		Game.until("the menu", () -> canvas.state == 2, 30000);
	}
}
