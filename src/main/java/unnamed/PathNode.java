/*
 * Search node for a grid path finder. cost counts steps from the start through parent links,
 * estimate is the Manhattan distance to PathFinder's static goal, and score is their sum.
 */
package unnamed;

final class PathNode {
    int x;
    int y;
    int cost;
    int estimate;
    int score;
    PathNode parent;
    PathNode next;

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        // PathFinder.goalX and goalY must be set before a node is built, since estimate is fixed
        // here.
        this.estimate = Math.abs(PathFinder.goalY - y) + Math.abs(PathFinder.goalX - x);
        if (parent != null) {
            this.cost = parent.cost + 1;
        } else {
            this.cost = 0;
        }
        this.score = this.cost + this.estimate;
    }

    public PathNode() {
    }
}
