/*
 * Runs the PathFinder thread against hand-built maps and checks the routes it gives a Walker.
 * enqueue queues a walker; once a route is found, the walker's path holds cells packed as row <<
 * 16 plus column. onPathFound releases the latch the test waits on, so the path is read only after
 * that point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class PathFinderTest
{
	/**
	 * One finder thread serves every test; it is started once as a daemon so it cannot keep the
	 * JVM running.
	 */
	static PathFinder finder = new PathFinder();

	/** A walker that only records the route the path finder hands it. */
	static class Walker extends GameObject
	{
		/**
		 * Released once, by onPathFound; a latch still at 1 means no route was handed over.
		 */
		CountDownLatch found = new CountDownLatch(1);

		Walker(int fromX, int fromY, int toX, int toY)
		{
			startX = fromX;
			startY = fromY;
			goalX = toX;
			goalY = toY;
		}

		public void onPathFound()
		{
			found.countDown();
		}

		protected void draw(Graphics g)
		{
		}

		protected void update()
		{
		}
	}

	@BeforeClass
	public static void field()
	{
		Game.host();
		finder.setDaemon(true);
		finder.start();
	}

	/** An 8x6 field; column 3 is a wall below 0 (closed to the path finder) from row 0 to row 4. */
	private static void map(int wallRows)
	{
		GameCanvas.map = new MapRenderer();
		GameCanvas.map.cols = 8;
		GameCanvas.map.rows = 6;
		// 24 rows by 32 columns gives 4 cells per tile of the 8x6 map.
		GameCanvas.map.passability = new byte[24][32];
		for (int row = 0; row < wallRows; row++) {
			// map(5) leaves row 5 open as the only gap in column 3; map(6) closes every row the
			// route could use.
			GameCanvas.map.passability[row][3] = -1;
		}
	}

	@Test
	public void routeGoesAroundTheWall() throws Exception
	{
		map(5);
		Walker walker = new Walker(1, 1, 5, 1);
		finder.enqueue(walker);
		assertTrue(walker.found.await(5, TimeUnit.SECONDS));
		int[] path = walker.path;
		// (1 << 16) + 1 is row 1, column 1.
		assertEquals("starts where the walker stands", (1 << 16) + 1, path[0]);
		assertEquals("ends on the goal", (1 << 16) + 5, path[path.length - 1]);
		for (int i = 0; i < path.length; i++) {
			int row = path[i] >>> 16, col = path[i] & 0xFFFF;
			assertTrue("never on the wall", !(col == 3 && row < 5));
			if (i > 0) {
				int prevRow = path[i - 1] >>> 16, prevCol = path[i - 1] & 0xFFFF;
				assertTrue("neighbouring cells", Math.abs(row - prevRow) <= 1 && Math.abs(col - prevCol) <= 1);
			}
		}
		// With diagonal steps, going down to row 5 to pass column 3 and back up to row 1 takes at
		// least 9 cells, for example (1,1),(2,2),(3,2),(4,2),(5,3),(4,4),(3,4),(2,4),(1,5).
		assertTrue("through the gap in row 5", path.length >= 9);
	}

	@Test
	public void noRouteLeavesThePathAsItWas() throws Exception
	{
		map(6);
		Walker walker = new Walker(1, 1, 5, 1);
		finder.enqueue(walker);
		// With no route the latch is never released within a second, and path keeps its null.
		assertTrue(!walker.found.await(1, TimeUnit.SECONDS));
		assertNull(walker.path);
	}
}
