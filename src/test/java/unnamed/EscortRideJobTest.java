package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class EscortRideJobTest
{
	/** Job 15: the carriage stands on map 9 and follows on map 10, where the hero rides up, can't attack once dead, and the stage restarts five times. */
	@Test
	public void escortThenRide() throws Exception
	{
		GameCanvas canvas = Game.start();
		canvas.hud = new PaidHud();
		Game.saveChapter(8);
		Game.load(2, 9);
		assertNotNull(canvas.companion);
		assertEquals(168, canvas.companion.x);
		assertEquals(1272, canvas.companion.y);
		GameCanvas.hero.setTilePosition(10, 45, 0);
		Game.until("the general", () -> Game.find("将军") != null && canvas.script.registers[15] == 2);
		GameCanvas.hero.setTilePosition(10, 14, 0);
		Game.playing(10);
		int y = GameCanvas.hero.y;
		Game.until("the hero to ride up on his own", () -> GameCanvas.hero.y < y);
		Game.until("the carriage to follow 110 px behind", () -> canvas.companion.y == GameCanvas.hero.y + 110);
		GameCanvas.hero.takeDamage(5000, 0);
		Game.key(Game.FIRE);
		assertEquals("a dead rider can't attack", 9, GameCanvas.hero.state);
		Game.until("the revive offer", () -> canvas.state == 21);
		Game.key(Game.FIRE);
		Game.playing(11);
		assertEquals(5, canvas.respawnCount);
	}
}
