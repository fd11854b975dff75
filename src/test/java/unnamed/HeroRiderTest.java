/*
 * Unit-tests HeroRider damage, the hit cooldown and the boost and guard buffs on a bare hero with
 * 1000 HP and defense 20. A fresh map with id 2 is set before each test, because map 99 spares the
 * hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeroRiderTest
{
	private HeroRider hero;

	@BeforeClass
	public static void host()
	{
		Game.host();
	}

	@Before
	public void hero()
	{
		GameCanvas.map = new MapRenderer();
		GameCanvas.map.mapId = 2;
		hero = new HeroRider();
		hero.maxHp = 1000;
		hero.hp = 1000;
		hero.defense = 20;
	}

	@Test
	public void damageIsTheExcessOverDefenseAndAtLeastOne()
	{
		// 50 less defense 20 costs 30 HP, 1000 to 970; the hit of 5 below defense still costs 1,
		// 970 to 969.
		hero.takeDamage(50, 0);
		assertEquals(970, hero.hp);
		assertEquals("a hit while standing hurts", 8, hero.state);
		hero.takeDamage(5, 0);
		assertEquals(969, hero.hp);
		hero.activateGuard();
		hero.takeDamage(50, 0);
		// Guard lifts defense to 26: 50 - 26 = 24, so HP falls from 969 to 945.
		assertEquals("guard raises defense to 26", 945, hero.hp);
		hero.canBeHit = false;
		hero.takeDamage(50, 0);
		assertEquals(945, hero.hp);
	}

	@Test
	public void repeatedHitsWaitForTheCooldownAndMapNinetyNineSparesTheHero()
	{
		// Type 1 hits share a cooldown, so only the first lands; the type 0 hit right after is not
		// held back: 970 - 30 = 940.
		hero.takeDamage(50, 1);
		hero.takeDamage(50, 1);
		assertEquals("the second type-1 hit is within the cooldown", 970, hero.hp);
		hero.takeDamage(50, 0);
		assertEquals(940, hero.hp);
		GameCanvas.map.mapId = 99;
		hero.takeDamage(5000, 0);
		assertEquals(940, hero.hp);
		GameCanvas.map.mapId = 2;
		hero.takeDamage(5000, 0);
		assertEquals("death from any state", 9, hero.state);
	}

	@Test
	public void boostAndGuardExcludeEachOther()
	{
		hero.activateBoost();
		assertTrue(hero.boosted);
		assertEquals(1000, hero.boostTimer);
		hero.activateGuard();
		assertTrue(hero.guarded);
		assertFalse(hero.boosted);
		assertEquals(0, hero.boostTimer);
		hero.activateBoost();
		assertFalse(hero.guarded);
	}
}
