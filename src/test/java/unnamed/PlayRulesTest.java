/*
 * Checks combat, pickup, soul and purchase rules on a live game that starts once, saves chapter 1
 * and loads map 2; the tests then share that fight. Most checks run inside paused, where the loop
 * moves nothing, so direct update and takeDamage calls alone decide each outcome. The tests put
 * back the hero state, skill levels and HUD they change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Hud;
import game.util.GameUtil;

/** Rules read with the game playing map 2. */
public class PlayRulesTest
{
	static GameCanvas canvas;

	@BeforeClass
	public static void play() throws Exception
	{
		canvas = Game.start();
		Game.saveChapter(1);
		Game.load(2, 2);
	}

	/** Runs a number of updates of a monster that is not on the field, so no other code moves it. */
	private static void tick(Monster2 monster, int updates)
	{
		for (int i = 0; i < updates; i++) {
			monster.update();
		}
	}

	/** Runs checks in the pause menu, where the game loop moves no actor, soul or hero. */
	private static void paused(Runnable checks)
	{
		// keyUntil repeats the soft key until the menu shows; the finally block returns to play
		// with fire even when a check fails, so later tests still start in a fight.
		Game.keyUntil(Game.RIGHT_SOFT, "the pause menu", () -> canvas.state == 2);
		try {
			checks.run();
		} finally {
			Game.keyUntil(Game.FIRE, "the fight", () -> canvas.state == 3);
		}
	}

	@Test
	public void monstersTakeTheExcessOverDefenseAndDieIntoASoul()
	{
		HeroRider hero = GameCanvas.hero;
		// Souls already in flight land first, so the foreEffects count below sees only this
		// soldier's soul.
		Game.until("the souls in flight to land", () -> canvas.foreEffects.isEmpty());
		Object[] soul = new Object[1];
		paused(() -> {
			Monster2 soldier = Monster2.spawnByName("黑步兵", hero.getTileX() + 3, hero.getTileY());
			tick(soldier, 1);
			soldier.takeDamage(20);
			assertEquals("150 less the excess over defense 5", 135, soldier.health);
			assertEquals("hurt", 4, soldier.state);
			soldier.takeDamage(20);
			assertEquals("no damage while hurt", 135, soldier.health);
			// Nine updates end the hurt state; a hit of 3 below defense 5 still costs 1, 135 to
			// 134.
			tick(soldier, 9);
			soldier.takeDamage(3);
			assertEquals("at least 1", 134, soldier.health);

			Monster2 sniper = Monster2.spawnByName("狙击手", 1, 1);
			sniper.takeDamage(500);
			assertEquals(100, sniper.health);

			tick(soldier, 9);
			// 1000 empties the health; after nine updates the soldier is dying, and up to 80 more
			// updates let its soul appear.
			soldier.takeDamage(1000);
			tick(soldier, 9);
			assertEquals("dying", 5, soldier.state);
			for (int i = 0; i < 80 && canvas.foreEffects.isEmpty(); i++) {
				soldier.update();
			}
			assertEquals("its soul", 1, canvas.foreEffects.size());
			soul[0] = canvas.foreEffects.firstElement();
			// MP is zeroed so the 2 checked after resuming comes only from this soul reaching the
			// hero.
			hero.mp = 0;
		});
		Game.until("the soul to reach the hero", () -> !canvas.foreEffects.contains(soul[0]));
		assertEquals(2, hero.mp);
	}

	@Test
	public void generalsAreKnockedBackByTheSkillAndFlashTheScreenWhenTheyFall()
	{
		HeroRider hero = GameCanvas.hero;
		Monster2 xu = Monster2.spawnByName("许褚", hero.getTileX(), hero.getTileY());
		Monster2 hua = Monster2.spawnByName("华雄", hero.getTileX(), hero.getTileY());
		paused(() -> {
			int state = hero.state;
			// State 6 is the skill; it is set only around the two hits and restored before the
			// asserts.
			hero.state = 6;
			xu.takeDamage(100);
			hua.takeDamage(100);
			hero.state = state;
			assertEquals("knocked back", 11, xu.state);
			assertEquals("types 6 to 10 are only hurt", 4, hua.state);
			xu.health = 0;
			// At zero health, 14 updates bring the first general to dying and set hitFlashing,
			// which clears within 60 more updates.
			tick(xu, 14);
			assertEquals(5, xu.state);
			assertTrue("the screen flashes", canvas.hitFlashing);
			for (int i = 0; i < 60 && canvas.hitFlashing; i++) {
				xu.update();
			}
			assertFalse("until the death is played", canvas.hitFlashing);
		});

		// Read in play, not in the pause, since the timer must rise by more than 2 while the hero
		// is locked.
		int flash = canvas.lockFlashTimer;
		hero.locked = true;
		Game.until("the HUD to flash while the hero is locked", () -> canvas.lockFlashTimer > flash + 2);
		hero.locked = false;
	}

	@Test
	public void pickupsAndSouls()
	{
		HeroRider hero = GameCanvas.hero;
		paused(() -> {
			hero.mp = 70;
			hero.canBeHit = true;
			// Type 1 placed on the hero is collected at its first update: MP 70 rises to the cap
			// of 100 and the pickup leaves actors.
			Pickup2 book = new Pickup2(1, hero.x, hero.y);
			GameCanvas.actors.addElement(book);
			book.update();
			assertEquals("capped at the maximum", 100, hero.mp);
			assertFalse(GameCanvas.actors.contains(book));

			// Type 0 is a box, 10 px off on each axis; it is not yet in actors, so an unopened box
			// leaves the size unchanged.
			Pickup2 box = new Pickup2(0, hero.x - 10, hero.y - 10);
			int actors = GameCanvas.actors.size();
			box.update();
			assertEquals("a box stays shut to a hero who can be hit", actors, GameCanvas.actors.size());
			hero.canBeHit = false;
			GameCanvas.actors.addElement(box);
			// With canBeHit false the box opens, leaves actors, and a dropped Pickup2 becomes the
			// last actor.
			box.update();
			assertTrue("a box opens to a blow and drops an item", GameCanvas.actors.lastElement() instanceof Pickup2 && !GameCanvas.actors.contains(box));
			hero.canBeHit = true;

			hero.mp = 0;
			canvas.skillLevels[4] = 2;
			// With skillLevels[4] at 2, one soul gives 6 MP at once.
			Pickup soul = new Pickup(hero.x, hero.y - 8);
			canvas.foreEffects.addElement(soul);
			soul.update();
			assertEquals("the spirit level raises the soul's MP", 6, hero.mp);
			canvas.skillLevels[4] = 0;
		});
	}

	@Test
	public void purchaseProgressIsKeptAcrossAFailedSend()
	{
		Hud unpaid = canvas.hud;
		List<Integer> sent = new ArrayList<Integer>();
		boolean[] failing = { true };
		// This Hud fails message 2 while failing[0] is set and records the number of each message
		// it sends.
		canvas.hud = new Hud(null, "/game.png") {
			public boolean sendMessage(int id, int n, boolean confirm)
			{
				if (n == 2 && failing[0]) {
					return false;
				}
				sent.add(n);
				return true;
			}
		};
		try {
			// run() is called on this thread, so results can be read at once. The first message
			// succeeds and upgrade 2 reaches level 1, saved at byte 2 of "sms"; the second fails
			// and sets the popup text.
			new SendSmsThread(canvas, 2).run();
			assertEquals("发送失败", Game.field(canvas, "popupText"));
			assertEquals(1, GameCanvas.getUpgradeLevels(canvas)[2]);
			assertEquals("progress is saved in \"sms\"", 1, GameUtil.accessRecord(true, null, "sms")[2]);
			assertEquals(0, canvas.skillLevels[1]);

			failing[0] = false;
			// The retry starts from the saved level, so only message 2 goes out. Completing the
			// purchase grants skill 1 and resets upgrade 2 to 0, and bytes 7 and 8 of "sms" are
			// skills 0 and 1.
			new SendSmsThread(canvas, 2).run();
			assertEquals("only the second message is sent again", java.util.Arrays.asList(1, 2), sent);
			assertEquals(1, canvas.skillLevels[1]);
			assertEquals("bought again from the start", 0, GameCanvas.getUpgradeLevels(canvas)[2]);
			assertArrayEquals(new byte[] { 0, 1 }, java.util.Arrays.copyOfRange(GameUtil.accessRecord(true, null, "sms"), 7, 9));
		} finally {
			// The popup is hidden, the HUD and skill are restored, and the settings are saved so
			// the record matches.
			Game.call(canvas, "hidePopup");
			canvas.hud = unpaid;
			canvas.skillLevels[1] = 0;
			canvas.saveSettings();
		}
	}

	@Test
	public void skillKeyNeedsTheSuperSkillOffMapOne()
	{
		HeroRider hero = GameCanvas.hero;
		hero.mp = hero.maxMp;
		// With skill 1 at level 0 and full MP, key '1' opens the shop (state 21) on dialog 3, item
		// 1, and spends no MP.
		Game.keyUntil('1', "the shop", () -> canvas.state == 21);
		assertEquals("the shop opens on 超级必杀", 3, Game.field(canvas, "dialogType"));
		assertEquals(1, Game.field(canvas, "selectedIndex"));
		assertEquals(hero.maxMp, hero.mp);
		// Two presses of the right soft key leave the shop for play.
		Game.key(Game.RIGHT_SOFT);
		Game.key(Game.RIGHT_SOFT);
		Game.until("play", () -> canvas.state == 3);

		// At level 1 the same key starts the skill, state 6, and spends MP.
		canvas.skillLevels[1] = 1;
		Game.keyUntil('1', "the skill", () -> hero.state == 6);
		assertTrue("it spends the full bar", hero.mp < hero.maxMp);
		canvas.skillLevels[1] = 0;
	}
}
