/*
 * Base for world objects with a pixel position, a type index and a frame counter; subclasses
 * supply draw and update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    protected int x;
    protected int y;
    protected int typeIndex;
    private int frame;

    protected abstract void draw(Graphics graphics);

    protected abstract void update();

    protected final void nextFrame() {
        // Cycles through 0 to 20: at 20 the check passes and the frame resets to 0.
        if (this.frame++ >= 20) {
            this.frame = 0;
        }
    }

    protected final int getTileX() {
        return this.x >> 4;
    }

    protected final int getTileY() {
        return this.y >> 4;
    }
}
