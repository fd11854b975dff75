package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class NewGameJobTest
{
	/** Job 3: loading bar, the scripted prologue on map 99, then map 1. */
	@Test
	public void prologuePlaysOutAndLeadsToMapOne() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.menu(0);
		Game.until("the loading bar", () -> canvas.state == 8);
		Set<Integer> heroStates = Collections.synchronizedSet(new HashSet<Integer>());
		// The hero's states are read every millisecond on a thread of their own, so none is missed while a key is held.
		Thread watch = new Thread(() -> {
			for (MapRenderer map; (map = GameCanvas.map) == null || map.mapId != 1; Game.sleep(1)) {
				HeroRider hero = GameCanvas.hero;
				if (map != null && map.mapId == 99 && hero != null) {
					heroStates.add(hero.state);
				}
			}
		});
		watch.setDaemon(true);
		watch.start();
		boolean[] prompt = new boolean[1];
		Game.until("map 1", () -> {
			if (canvas.overlayActive) {
				prompt[0] = true;
				Game.key(Game.FIRE);
			}
			if (canvas.dialogVisible) {
				Game.key(Game.FIRE);
			}
			return GameCanvas.map != null && GameCanvas.map.mapId == 1 && canvas.state == 3;
		}, 120000);
		watch.join();
		assertTrue("the transition waited for a key", prompt[0]);
		assertTrue("skill, the four-hit chain and skill 2 were played: " + heroStates, heroStates.containsAll(java.util.Arrays.asList(6, 2, 3, 4, 5, 7)));
		assertEquals(0, canvas.chapter);
		assertTrue("map 1's spawn layer is on the field", Game.count(Monster2.class) >= 3);
	}
}
