/*
 * Launches the MIDlet and records each change of the canvas state until the cover (state 1) shows.
 * It checks that the logo (state 0) ran once before the cover, that the cover stays without a key,
 * and that a key opens a six-item menu with no error text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartJobTest
{
	/** Job 1: the logo plays once, the cover follows, and after it a key opens the main menu. */
	@Test
	public void logoThenCoverThenMenu() throws Exception
	{
		Game.launch();
		List<Integer> states = new ArrayList<Integer>();
		Game.until("the cover", () -> {
			// The canvas may not exist yet on early checks. A state is added only when it differs
			// from the last one recorded, so the list shows transitions, not samples.
			if (GameCanvas.instance != null && (states.isEmpty() || states.get(states.size() - 1) != GameCanvas.instance.state)) {
				states.add(GameCanvas.instance.state);
			}
			return states.contains(1);
		}, 30000);
		// A repeated logo or any other state in between would change this list.
		assertEquals("logo, then cover", "[0, 1]", states.toString());
		Game.canvas = GameCanvas.instance;
		Game.sleep(500);
		assertEquals("no key, no menu", 1, Game.canvas.state);
		Game.keyUntil('7', "the menu", () -> Game.canvas.state == 2);
		assertEquals(6, Game.canvas.menuItems.length);
		assertTrue(Game.canvas.errorText == null);
	}
}
