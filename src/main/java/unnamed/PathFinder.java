package unnamed;

import java.util.Vector;

/**
 * A* 寻路：地图可通行表中值为非负的格子视为可通行。
 */
public final class PathFinder extends Thread {
    /**
     * Destination column used while evaluating candidate paths.
     */
    protected static int goalX;
    /**
     * Destination row used while evaluating candidate paths.
     */
    protected static int goalY;
    /** 八个相邻格（含对角线）的偏移量。 */
    private static final int[] neighborDx = new int[] { -1, 0, 1, -1, 1, -1, 0, 1 };
    private static final int[] neighborDy = new int[] { -1, -1, -1, 0, 0, 1, 1, 1 };
    /**
     * List heads and the goal are static, so only one search can run at a time. run holds the
     * monitor for each whole search, which blocks enqueue meanwhile.
     */
    private static PathNode openSet = new PathNode();
    private static PathNode closedSet = new PathNode();
	
	private Vector requests = new Vector();
	
	
	public final synchronized void run() {
	    do {
            try {
                while (true) {
                    // An empty queue waits until enqueue notifies.
                    if (requests.size() == 0) {
                        wait();
                    }
                    processNext();
                }
            } catch (Exception e) {
            }
        } while (true);
	}
	
	private void processNext() {
	    GameObject original = (GameObject) requests.elementAt(0);
	    requests.removeElementAt(0);
	    findPath(original.startX, original.startY, original.goalX, original.goalY, original);
	}
	
	/**
	 * Enqueues a path request for asynchronous processing.
	 *
	 * @param original the object whose start and goal cells are used and whose
	 *                 {@link GameObject#path} receives the result
	 */
	public final synchronized void enqueue(GameObject original) {
		requests.addElement(original);
		notifyAll();
	}
	
	/**
	 * Runs the A* search, populating {@link GameObject#path} with the discovered route
	 * if one exists. Cells whose passability value is negative are skipped.
	 */
    private static void findPath(int startX, int startY, int targetX, int targetY, GameObject original) {
		goalX = targetX;
		goalY = targetY;
        openSet.next = null;
        closedSet.next = null;
        addToList(openSet, new PathNode(startX, startY, null));
        PathNode node = null;
        // pollBestNode does not remove the node, which happens just below. The loop ends when the
        // best node is the goal or the open list runs dry.
        while (openSet.next != null && ((node = pollBestNode()).x != goalX || node.y != goalY)) {
            addToList(closedSet, node);
            removeFromList(openSet, node);
            for (int i = 0; i < 8; i++) {
                int nx = node.x + neighborDx[i];
                int ny = node.y + neighborDy[i];
                if (nx < 0 || nx >= GameCanvas.map.cols || ny < 0 || ny >= GameCanvas.map.rows) {
                    continue;
                }
                // A cell already seen in either list is never reopened, so its first parent is
                // kept.
                if (containsNode(nx, ny, openSet) || containsNode(nx, ny, closedSet)) {
                    continue;
                }
                if (GameCanvas.map.passability[ny][nx] < 0) { //如果是负值则是不可通行
                    continue;
                }
                addToList(openSet, new PathNode(nx, ny, node));
            }
        }

        // No route was found: the object's previous path is left as it was.
        if (openSet.next == null && (node.x != goalX || node.y != goalY)) {
            openSet.next = null;
            closedSet.next = null;
            return;
        }

        // A route longer than 500 cells throws here. run swallows it and the old path remains.
        int[] tmp = new int[500];
        int count = 0;
        while (node != null) {
            // Same packing that buildPath unpacks.
            tmp[count++] = (node.y << 16) + node.x;
            node = node.parent;
        }
        //把路径值存到目标对象中
        original.path = new int[count];
        for (int i = 0; i < count; i++) {
            // The route is stored start first, goal last.
            original.path[count - i - 1] = tmp[i];
        }
        // Called on the pathfinding thread, not the game thread.
        original.onPathFound();

        openSet.next = null;
        closedSet.next = null;
    }
	
	/**
	 * Appends {@code newNode} to the tail of the given {@code list}.
	 *
	 * @param list     the dummy head of the list
	 * @param newNode  the node being appended
	 */
	private static void addToList(PathNode list, PathNode newNode) {
		while (list.next != null) {
			list = list.next;
		}
		list.next = newNode;
	}
	
	/**
	 * Removes {@code existingNode} from {@code list} if present.
	 *
	 * @param list          the dummy head of the list
	 * @param existingNode  the node to remove
	 */
	private static void removeFromList(PathNode list, PathNode existingNode) {
		PathNode prev = list, curr = list.next;
		while (curr != null) {
			if (curr == existingNode) {
				prev.next = curr.next;
				curr.next = null;
				break;
			} else {
				prev = curr;
				curr = curr.next;
			}
		}
	}
	
	/**
	 * Determines whether {@code list} contains a node with the given coordinates.
	 *
	 * @param x    column to match
	 * @param y    row to match
	 * @param list dummy-headed list to search
	 * @return {@code true} if a node with the same coordinates is found, {@code false} otherwise
	 */
	private static boolean containsNode(int x, int y, PathNode list) {
		boolean result = false;
		PathNode curr = list.next;
		while (curr != null) {
			if (curr.x == x && curr.y == y) {
				result = true;
				break;
			}
			curr = curr.next;
		}
		return result;
	}
	
	/**
	 * Returns the node with the lowest score in {@code openSet} without removing it.
	 *
	 * @return the open node with the lowest score
	 */
	private static PathNode pollBestNode() {
		// Needs a non-empty open list. On equal scores the earliest added node wins.
		PathNode best = openSet.next, curr = openSet.next.next;
		while (curr != null) {
			if (curr.score < best.score) {
				best = curr;
			}
			curr = curr.next;
		}
		return best;
	}

		
}
