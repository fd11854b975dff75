package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuJobTest
{
	/** Job 2: up and down wrap, the return row is skipped with no fight, fire selects. */
	@Test
	public void cursorWrapsAndSkipsReturnWithoutAFight() throws Exception
	{
		GameCanvas canvas = Game.start();
		assertEquals(0, canvas.menuIndex);
		Game.key(Game.DOWN);
		assertEquals("杀回战场 is skipped", 2, canvas.menuIndex);
		Game.key(Game.UP);
		assertEquals(0, canvas.menuIndex);
		Game.key(Game.UP);
		assertEquals("wraps to the last row", 5, canvas.menuIndex);
		Game.key(Game.DOWN);
		assertEquals("wraps to the first row", 0, canvas.menuIndex);
		Game.menu(3);
		Game.until("the volume screen", () -> canvas.state == 5);
	}
}
