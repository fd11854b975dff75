package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import game.util.GameUtil;

public class CampaignTest
{
	/** Per map: the tile that meets its boss trigger and the tile that meets its end, or -1 where none is needed. */
	private static final int[][] TILES = {
		{ 2, 10, 12, -1, -1 }, { 3, -1, -1, 10, 2 }, { 4, 64, 10, -1, -1 }, { 5, 14, 8, -1, -1 }, { 6, 10, 13, -1, -1 },
		{ 7, -1, -1, 10, 2 }, { 8, 10, 11, -1, -1 }, { 9, 10, 45, 10, 14 }, { 10, -1, -1, -1, -1 }, { 11, -1, -1, 10, 2 },
		{ 12, 10, 9, -1, -1 }, { 13, 10, 18, -1, -1 }, { 14, -1, -1, 20, 8 }, { 15, -1, -1, 10, 2 }, { 16, 10, 18, -1, -1 },
		{ 17, 10, 10, -1, -1 }, { 18, 10, 14, -1, -1 } };

	/** Job 4 on every stage: each map's boss comes and its end is met, the next chapter loads and is saved, the last ends in the menu. */
	@Test
	public void everyStageFromMapTwoToTheEnd() throws Exception
	{
		GameCanvas canvas = Game.start();
		Game.saveChapter(1);
		Game.menu(2);
		for (int[] tiles : TILES) {
			int map = tiles[0];
			Game.playing(map);
			assertEquals("chapter " + (map - 1) + " saved", map - 1, savedChapter());
			HeroRider hero = GameCanvas.hero;
			if (tiles[1] >= 0) {
				hero.setTilePosition(tiles[1], tiles[2], 0);
			}
			Game.until("map " + map + "'s boss", () -> canvas.script.registers[15] == 2 || Game.closeDialogs());
			if (tiles[3] >= 0) {
				hero.setTilePosition(tiles[3], tiles[4], 0);
			}
			Game.until("map " + map + "'s end", () -> {
				for (int i = GameCanvas.actors.size() - 1; i >= 0 && map != 10; i--) {
					Object actor = i < GameCanvas.actors.size() ? GameCanvas.actors.elementAt(i) : null;
					if (actor instanceof Monster2 && ((Monster2) actor).state != 5) {
						Monster2 monster = (Monster2) actor;
						monster.takeDamage(monster.health + Monster2.defensePowers[monster.typeIndex]);
					}
				}
				return canvas.script.registers[15] == 3 || Game.closeDialogs();
			}, 120000);
		}
		Game.until("the ending and the menu", () -> canvas.state == 2 || Game.closeDialogs(), 60000);
	}

	/** The chapter "SanAct" holds. */
	private static int savedChapter() throws Exception
	{
		return new DataInputStream(new ByteArrayInputStream(GameUtil.accessRecord(true, null, "SanAct"))).readInt();
	}
}
