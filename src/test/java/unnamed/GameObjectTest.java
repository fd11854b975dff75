/*
 * Exercises GameObject movement and box collision through PathFinderTest's Walker. It uses a
 * hand-built 10x10-tile map with a 40x40 passability grid, and hitboxes come from the hero bank's
 * sequence 0 (walking) or 4 (a blow). The host starts once for the class so the bank can load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import game.action.ActionBank;

public class GameObjectTest
{
	static ActionBank role;

	@BeforeClass
	public static void host()
	{
		Game.host();
		role = new ActionBank("/hero/role.bin");
	}

	/** A 10x10 tile field with one wall cell (above 0) and one cell closed only to the path finder. */
	private static void field()
	{
		GameCanvas.map = new MapRenderer();
		GameCanvas.map.mapId = 2;
		GameCanvas.map.cols = 10;
		GameCanvas.map.rows = 10;
		GameCanvas.map.passability = new byte[40][40];
		GameCanvas.map.passability[20][30] = 1;
		// A negative cell is closed only to the path finder; the left walker below still steps
		// onto it.
		GameCanvas.map.passability[20][10] = -1;
	}

	/** Standing on (x, y) with the hero's walking box (-10, -20, 20, 20), or a blow's box. */
	private static PathFinderTest.Walker at(int x, int y, int direction, int sequence)
	{
		PathFinderTest.Walker walker = new PathFinderTest.Walker(0, 0, 0, 0);
		walker.x = x;
		walker.y = y;
		walker.direction = direction;
		walker.hitbox = role.getSequence(sequence);
		return walker;
	}

	@Test
	public void movesUntilAWallOrTheMapEdge()
	{
		field();
		// Direction 3 moves right 2 px per try, from 100 to 102; from 108 a further checked step
		// is refused.
		PathFinderTest.Walker right = at(100, 90, 3, 0);
		assertTrue(right.tryMove(true));
		assertEquals(102, right.x);
		right.x = 108;
		assertFalse("the wall at cell (30, 20) blocks", right.tryMove(true));
		assertEquals(108, right.x);
		// tryMove(false) skips the passability check altogether.
		assertTrue("unchecked moves pass", right.tryMove(false));

		PathFinderTest.Walker left = at(52, 90, 2, 0);
		assertTrue("a cell closed to the path finder can be walked", left.tryMove(true));
		// At y 21 the walking box's top sits at 1, so a step up would leave the map; tryShift(1,
		// 3) then moves y from 21 to 24.
		PathFinderTest.Walker up = at(50, 21, 0, 0);
		assertFalse("the top edge blocks", up.tryMove(true));
		assertTrue(up.tryShift(1, 3));
		assertEquals(24, up.y);
	}

	@Test
	public void boxesMeetAboveTheFeet()
	{
		field();
		PathFinderTest.Walker standing = at(100, 100, 0, 0);
		// At y 118 the blow's box still reaches up over the standing body, whose box spans y 80 to
		// 100; at 170 it no longer does.
		assertTrue("a blow from below reaches up over the body", at(100, 118, 0, 4).collidesWith(standing));
		assertTrue(standing.collidesWith(at(100, 118, 0, 4)));
		assertFalse("too far below", at(100, 170, 0, 4).collidesWith(standing));
		assertFalse(at(140, 100, 0, 0).collidesWith(standing));
		// Offsets of 4 px and 3 px leave the two 20 px walking boxes overlapping.
		assertTrue("one tile is a hit", at(96, 97, 0, 0).collidesWith(standing));
		PathFinderTest.Walker boxless = at(140, 100, 0, 0);
		boxless.hitbox = null;
		assertFalse("no box of its own is no hit", boxless.collidesWith(standing));
	}
}
