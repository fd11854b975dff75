package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpJobTest
{
	/** Job 9: the help text in pages of ten lines; down turns the page, fire returns to the menu. */
	@Test
	public void helpPagesAndReturns() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.menu(4);
		Game.until("the help", () -> canvas.state == 6);
		assertEquals("帮助", canvas.listTitle);
		assertTrue("more than one page", canvas.listPageMax >= 1);
		Game.key(Game.DOWN);
		assertEquals(1, canvas.listPage);
		Game.key(Game.UP);
		assertEquals(0, canvas.listPage);
		Game.key(Game.FIRE);
		Game.until("the menu", () -> canvas.state == 2);
	}
}
