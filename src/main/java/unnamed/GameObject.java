/*
 * Gives map objects four-way movement in pixel steps, with terrain and overlap tests, and turns a
 * tile path into single-step moves. Subclasses set hitbox, whose getNextBox packs x offset, y
 * offset, width and height into 16-bit fields. canMove probes three points on the leading edge of
 * that box against GameCanvas.map.passability cells 4 pixels wide, and on map 9 it also tests the
 * hero's box. tryMove commits a step only after that test passes, shift moves without any test,
 * and tryShift probes a fixed box. PathFinder fills path and calls onPathFound, after which
 * buildPath queues moves toward each waypoint in turn.
 */
package unnamed;

import game.action.FrameSequence;
import game.util.GameUtil;

/**
 * Mutable game object with per-object state, hitbox handling, and A*-based pathfinding hooks.
 */
public abstract class GameObject extends Sprite {
	// 按照游戏流程的不同状态，在子类中有不同含义
	public int state = 0;
	public int resumeState;
	/**
	 * Direction codes as the switches in this class read them: 0 up, 1 down, 2 left, 3 right.
	 */
	public int direction = 0;
	/**
	 * Pixels moved per tryMove, and also how far ahead canMove probes.
	 */
	public int step = 2;
	
	/**
	 * When null, canMove skips the terrain probes, and touchesPlayer and the box test in
	 * collidesWith return false.
	 */
	protected FrameSequence hitbox;
	/**
	 * Each path entry packs a tile as (row << 16) + column, ordered from start to goal. moves
	 * holds direction codes, one per step.
	 */
	protected int[]
			path,
			moves;
	protected int moveIndex = 0;
	public int startX,startY,				// 寻路起点（格坐标）
				goalX,goalY;					// 寻路终点（格坐标）
	/**
	 * Index of the waypoint buildPath heads for next.
	 */
	public int pathIndex = 0;
	/**
	 * Direction codes buildPath queues for each axis on which the waypoint differs.
	 */
	public int stepsPerTile = 4;
	
	/**
	 * Determines whether this object can move one step in {@code direction}.
	 *
	 * @param checkTiles when {@code true}, the leading edge of the hitbox after the step
	 *                   is tested against the map passability data and, on map 9,
	 *                   against the hero
	 * @return {@code true} if movement in the current direction is allowed,
	 *         {@code false} otherwise
	 */
	protected final boolean canMove(boolean checkTiles) {
        byte t;
		// 与地图地形可行走区域相关
		if (!checkTiles) {
			return true;
		}
		
		// 实现与地形碰撞检查
		boolean result = true;
		if (hitbox != null) {
			// Bits 48-63 hold the x offset, 32-47 the y offset, 16-31 the width and 0-15 the
			// height, each read here as a signed 16-bit value relative to x and y.
			long v = hitbox.getNextBox();
			int x1 = (short) ((v & 0xFFFF000000000000L) >> 48);
			int y1 = (short) ((v & 0x0000FFFF00000000L) >> 32);
			int w = (short) ((v & 0x00000000FFFF0000L) >> 16);
			int h = (short) ((v & 0x000000000000FFFFL) >> 0);
			int[][] entries = new int[3][2];
			switch (direction) {
			case 0:	// 向上
				// Probes sit at the left end, middle and right end of the edge, one step ahead,
				// divided by 4 into cells. Example moving up: x 100, y 200, offset (-8,-20), width
				// 16, step 2 gives row 178>>2 = 44 and columns 23, 25 and 27.
				entries[0][0] = (x + x1) >> 2;
                entries[0][1] = (y + y1 - step) >> 2;
                entries[1][0] = (x + x1 + (w >> 1)) >> 2;
				entries[1][1] = entries[0][1];
	            entries[2][0] = (x + x1 + w) >> 2;
				entries[2][1] = entries[0][1];
				break;
			case 1:	// 向下
                entries[0][0] = (x + x1) >> 2;
                entries[0][1] = (y + y1 + h + step) >> 2;
                entries[1][0] = (x + x1 + (w >> 1)) >> 2;
				entries[1][1] = entries[0][1];
	            entries[2][0] = (x + x1 + w) >> 2;
				entries[2][1] = entries[0][1];
				break;
			case 2:	// 向左
                entries[0][0] = (x + x1 - step) >> 2;
                entries[0][1] = (y + y1) >> 2;
                entries[1][0] = entries[0][0];
                entries[1][1] = (y + y1 + (h >> 1)) >> 2;
                entries[2][0] = entries[0][0];
                entries[2][1] = (y + y1 + h) >> 2;                
				break;
			case 3:	// 向右
                entries[0][0] = (x + x1 + w + step) >> 2;
                entries[0][1] = (y + y1) >> 2;
                entries[1][0] = entries[0][0];
                entries[1][1] = (y + y1 + (h >> 1)) >> 2;
                entries[2][0] = entries[0][0];
                entries[2][1] = (y + y1 + h) >> 2;
				break;
			}
			for (int a = 0; a < 3; a++) {
                // passability is indexed [row][column], so the y cell comes first. Any
                // RuntimeException, such as an index off the table, counts as blocked, as does a
                // positive value; zero and negative cells pass.
                int lx = entries[a][1];
                int ly = entries[a][0];
				try {
                    t = GameCanvas.map.passability[lx][ly];
				} catch (RuntimeException ex) {
					t = 1;
				}
				if (t > 0) {
					result = false;
					break;
				}
			}
		}
		
		// 地形可通过时，还不能与 hero 重叠
		result = result && !touchesPlayer();
		
		return result;
	}

	// 在 9 号地图中检查下一步是否会与 hero 重叠
	protected final boolean touchesPlayer() {
		// The hero blocks movement only on map 9.
		if (GameCanvas.map.mapId != 9) {
			return false;
		}
		if (GameCanvas.instance.hero == null) {
			return false;
		}
		if (hitbox != null) {
			long v = hitbox.getNextBox();
			int x1 = (int) ((v & 0xFFFF000000000000L) >> 48) + x;
			int y1 = (short) ((v & 0x0000FFFF00000000L) >> 32) + y;
			int w = (int) ((v & 0x00000000FFFF0000L) >> 16);
			int h = (int) ((v & 0x000000000000FFFFL) >> 0);

			// The hero is a fixed 48 by 104 box centred on hero.x and ending at hero.y. It is
			// tested against this object's box moved one step ahead.
			int x2 = GameCanvas.instance.hero.x - 24;
			int y2 = GameCanvas.instance.hero.y - 104;

			switch (direction) {
				case 0:// 向上
					y1 -= step;
					break;
				case 1:// 向下
					y1 += step;
					break;
				case 2:// 向左
					x1 -= step;
					break;
				case 3:// 向右
					x1 += step;
					break;
			}

			// 检查是否和主角碰撞
			return GameUtil.boxesOverlap(x1, y1, w, h, x2, y2, 48, 104);
		}
		return false;
	}
	
	
	protected final boolean collidesWith(GameObject o) {
		// 实现与其他GameObject碰撞检查
		int x1, y1, w, h, x2, y2, w2, h2;
		// Sharing a tile counts as a hit before any box is read, so it holds even when a hitbox is
		// null.
		if (getTileX() == o.getTileX() && getTileY() == o.getTileY()) {
			// 角色在同一个Tile，肯定碰撞
			return true;
		}
		
		// 对于角色角色，需要精确检查碰撞
		if (hitbox == null) {
			return false;
		}
        // Unlike canMove, neither box is moved by step here.
        long v = hitbox.getNextBox();
        x1 = (int) ((v & 0xFFFF000000000000L) >> 48) + x;
        y1 = (short) ((v & 0x0000FFFF00000000L) >> 32) + y;
        w = (int) ((v & 0x00000000FFFF0000L) >> 16);
        h = (int) ((v & 0x000000000000FFFFL) >> 0);
        boolean result = false;
		if (o.hitbox != null) {
	        v = o.hitbox.getNextBox();
            x2 = (int) ((v & 0xFFFF000000000000L) >> 48) + o.x;
            y2 = (short) ((v & 0x0000FFFF00000000L) >> 32) + o.y;
            w2 = (int) ((v & 0x00000000FFFF0000L) >> 16);
            h2 = (int) ((v & 0x000000000000FFFFL) >> 0);
            result = GameUtil.boxesOverlap(x1, y1, w, h, x2, y2, w2, h2);
		}
		
		return result;
	}
	
	
	protected final boolean tryMove(boolean checkTiles) {
		// When the probe fails the position is left unchanged and the caller gets false.
		if (!canMove(checkTiles)) {
			return false;	
		}
	    // 执行移动
		switch (direction) {
		case 0:	// 向上
			y -= step;
			break;
		case 1:	// 向下
			y += step;
			break;
		case 2:	// 向左
			x -= step;
			break;
		case 3:	// 向右
			x += step;
			break;
		}
		return true;
	}
	
	
	protected final void shift(int d, int s) {
		// 没有碰撞检测的移动实现，一般来说是一个动画效果，只是移动位置
		switch (d) {
		case 0:	// 向上
			y -= s;
			break;
		case 1:	// 向下
			y += s;
			break;
		case 2:	// 向左
			x -= s;
			break;
		case 3:	// 向右
			x += s;
			break;
		}
	}
	

	protected final boolean tryShift(int d, int s) {
		// 与地形碰撞检查
		boolean result = true;
		byte t;
		// Probes come from a fixed 16 by 28 box centred on x and ending at y. hitbox only has to
		// be non-null for the test to run; when it is null the shift is applied with no test.
		if (hitbox != null) {
			int[][] entries = new int[3][2];
			switch (d) {
			case 0:	// 向上
				entries[0][0] = (x - 8) >> 2;
                entries[0][1] = (y - 28 - s) >> 2;
                entries[1][0] = (x + 0) >> 2;
				entries[1][1] = entries[0][1];
	            entries[2][0] = (x + 8) >> 2;
				entries[2][1] = entries[0][1];
				break;
			case 1:	// 向下
                entries[0][0] = (x - 8) >> 2;
                entries[0][1] = (y + s) >> 2;
                entries[1][0] = (x + 0) >> 2;
				entries[1][1] = entries[0][1];
	            entries[2][0] = (x + 8) >> 2;
				entries[2][1] = entries[0][1];
				break;
			case 2:	// 向左
                entries[0][0] = (x - 8 - s) >> 2;
                entries[0][1] = (y - 28) >> 2;
                entries[1][0] = entries[0][0];
                entries[1][1] = (y - 14) >> 2;
                entries[2][0] = entries[0][0];
                entries[2][1] = (y) >> 2;
				break;
			case 3:	// 向右
                entries[0][0] = (x + 8 + s) >> 2;
                entries[0][1] = (y - 28) >> 2;
                entries[1][0] = entries[0][0];
                entries[1][1] = (y - 14) >> 2;
                entries[2][0] = entries[0][0];
                entries[2][1] = (y) >> 2;
				break;
			}
			for (int a = 0; a < 3; a++) {
				try {
	                int lx = entries[a][1];
	                int ly = entries[a][0];
	                t = GameCanvas.map.passability[lx][ly];
				} catch (RuntimeException ex) {
					t = 1;
				}
				if (t > 0) {
					result = false;
					break;
				}
			}
		}
		
		// 执行移动
		if (result) {
			switch (d) {
			case 0:	// 向上
				y -= s;
				break;
			case 1:	// 向下
				y += s;
				break;
			case 2:	// 向左
				x -= s;
				break;
			case 3:	// 向右
				x += s;
				break;
			}
			return true;
		}
		
		return false;
	}

    /**
     * Hook invoked when a new path has been computed and assigned.
     * Subclasses can override to start behaviors once a route is available.
     */
    public void onPathFound() {}
	
	
	public final void buildPath() {
		// Unpacks the waypoint written by PathFinder: the high 16 bits hold the row and the low 16
		// bits the column.
		int targetY = path[pathIndex] >>> 16;			// 目标点（Tile坐标下的）yy坐标
		int targetX = path[pathIndex] & 0xFFFF;		// 目标点（Tile坐标下的）xx坐标
        int ax = getTileX(); // 起步点（Tile坐标下的）xx坐标
		int ay = getTileY(); // 起步点（Tile坐标下的）yy坐标
		// With stepsPerTile 4, going from tile (5,5) to waypoint (6,4) gives size (1+1)*4 = 8 and
		// moves 3,3,3,3,0,0,0,0, with horizontal steps first. A waypoint equal to the current tile
		// gives size 0.
		int size = (Math.abs(ax - targetX) + Math.abs(ay - targetY)) * stepsPerTile; // 两点间的曼哈顿距离乘以每格步数
		moves = null;
		moves = new int[size];
		int count = 0;
		
		if (ax != targetX) {
			for (int a = 0; a < stepsPerTile; a++) {
				moves[count++] = ax > targetX ? 2 : 3; // 数组下标递增
			}
		}
		if (ay != targetY) {
			for (int a = 0; a < stepsPerTile; a++) {
				moves[count++] = ay > targetY ? 0 : 1;
			}
		}
		moveIndex = 0;			// 归零，因为每一次需要回归到初始索引值迭代
		// pathIndex stays on the last entry, so later calls aim at the goal again.
		if (pathIndex < path.length - 1) {
			pathIndex++; // 指向下一个路点
		}
	}

}
