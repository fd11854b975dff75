/*
 * Checks record layouts, map loading and GameUtil helpers against a game started once and left at
 * its main menu. The tests share one in-memory record store, so a record one test writes can be
 * read by another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import game.util.GameUtil;

/** Rules read with the game standing at its menu. */
public class MenuRulesTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void menu() throws Exception
	{
		canvas = Game.start();
	}

	@Test
	public void recordLayouts() throws Exception
	{
		// The private array is fetched by reflection; because it is the array itself, writes here
		// reach the canvas and saveSettings.
		byte[] levels = (byte[]) Game.field(canvas, "upgradeLevels");
		levels[3] = 2;
		canvas.skillLevels[4] = 1;
		GameCanvas.setSmsCredits(canvas, (byte) 1);
		canvas.saveSettings();
		// Bytes 0 to 6 are upgrade levels (index 3 holds 2), bytes 7 to 11 skill levels (skill 4
		// at byte 11 holds 1), and byte 12 is the credit.
		assertArrayEquals("7 upgrade levels, 5 skill levels, the credit", new byte[] { 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1 }, GameUtil.accessRecord(true, null, "sms"));
		// The level is cleared first, so the 2 read back must come from the record.
		levels[3] = 0;
		canvas.loadSettings();
		assertEquals(2, levels[3]);

		canvas.volume = 1;
		Game.call(canvas, "writeSoundSetting");
		assertArrayEquals(new byte[] { 1 }, GameUtil.accessRecord(true, null, "sound"));

		Game.call(canvas, "loadChapter");
		// With no "SanAct" record, loadChapter falls back to chapter 98.
		assertEquals("nothing saved: the prologue", 98, canvas.chapter);
		canvas.chapter = 25;
		Game.call(canvas, "saveChapter");
		canvas.chapter = 0;
		Game.call(canvas, "loadChapter");
		// The record itself holds 17 as well, so the cap of 17 is applied when saving, not only on
		// load.
		assertEquals("saved as an int, at most 17", 17, canvas.chapter);
		RecordStore store = RecordStore.openRecordStore("SanAct", false);
		assertEquals(17, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
		store.closeRecordStore();
	}

	@Test
	public void loadingAShippedMapSpawnsItsLayers() throws Exception
	{
		// Actors are cleared so the counts below hold only what map 4 spawns.
		GameCanvas.actors.removeAllElements();
		MapRenderer map = new MapRenderer();
		GameCanvas.map = map;
		map.loadMap(4);
		assertEquals(70, map.cols);
		assertEquals(20, map.rows);
		// The passability grid has 4 cells per tile on each axis: 20 rows give 80 and 70 columns
		// give 280.
		assertEquals(80, map.passability.length);
		assertEquals(280, map.passability[0].length);
		assertArrayEquals("the hero marker at (3, 10) places the camera", new int[] { 4, 0, 32, 3, 10, 0 }, canvas.startParams);
		assertEquals("two riders and an archer", 3, Game.count(Monster2.class));
		Monster2 rider = Game.find("轻骑兵");
		assertTrue("riders sit on the horse bank", rider.overlayAnimation != null && rider.overlayAnimation == canvas.horseAnim);
		assertEquals("the box", 1, Game.count(Pickup2.class));
		assertEquals("the cell", 1, Game.count(Cell.class));
	}

	@Test
	public void textAndRecordHelpers() throws Exception
	{
		String[] lines = GameUtil.wrapText(GameCanvas.font, "ab|cd", 200);
		assertArrayEquals(new String[] { "ab", "cd" }, lines);
		// Empty text still yields one empty line.
		assertArrayEquals(new String[] { "" }, GameUtil.wrapText(GameCanvas.font, "", 200));
		int width = GameCanvas.font.stringWidth("一二三");
		// A width of exactly three glyphs, as measured by the font, keeps three glyphs per line.
		assertArrayEquals("wraps at the width", new String[] { "一二三", "四五" }, GameUtil.wrapText(GameCanvas.font, "一二三四五", width));

		assertNull("a write returns nothing", GameUtil.accessRecord(false, new byte[] { 1, 2 }, "test"));
		GameUtil.accessRecord(false, new byte[] { 3 }, "test");
		assertArrayEquals("a write replaces the record", new byte[] { 3 }, GameUtil.accessRecord(true, null, "test"));
		// A record store that was never written reads as null.
		assertNull(GameUtil.accessRecord(true, null, "none"));
	}

	@Test
	public void numberHelpers()
	{
		for (int i = 0; i < 200; i++) {
			int r = GameUtil.randomInt(-2, 2);
			assertTrue(r >= -2 && r <= 2);
		}
		// Boxes touching at x 10 count as overlapping; a 2 px gap does not.
		assertTrue("touching edges overlap", GameUtil.boxesOverlap(0, 0, 10, 10, 10, 0, 10, 10));
		assertTrue(!GameUtil.boxesOverlap(0, 0, 10, 10, 12, 0, 10, 10));
		// Results are scaled by 1024, and 370 degrees acts as 10: sin 10° × 1024 ≈ 177.8, returned
		// as 178.
		assertEquals(178, GameUtil.sinDeg(370));
		assertEquals(-1024, GameUtil.cosDeg(180));
		assertEquals(1024, GameUtil.sinDeg(90));
	}
}
