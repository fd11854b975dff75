/*
 * Places static map decorations whose images are loaded once per cell id and shared through the
 * static cache keyed by that id. spawnCell builds each instance and files it with the canvas
 * background effects for id 1, or with the actor list for any other id. draw later looks the image
 * up by the stored key and skips cells outside a 240 by 320 screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class Cell extends Sprite {
    /**
     * Holds one Image per cell id for all Cell instances; entries are added on first spawn and
     * never removed here.
     */
    public static Hashtable imageCache = new Hashtable<>();
    int flags;
    Integer cacheKey;
    public int screenX;
    public int screenY;
    public int width;
    public int height;

    public static void spawnCell(int cellId, int x, int y, int flags) {
        Integer key = new Integer(cellId);
        Image image;
        if (!imageCache.containsKey(key)) {
            image = GameUtil.loadImage("/map/cell/" + cellId);
            imageCache.put(key, image);
        } else {
            image = (Image) imageCache.get(key);
        }
        // y is stored as the image's bottom edge, and draw subtracts height to get the top again;
        // e.g. y 100 with a 32-pixel-tall image stores 132 and draws from world row 100.
        Cell cell = new Cell(key, x, y + image.getHeight(), flags);
        cell.width = image.getWidth();
        cell.height = image.getHeight();
        if (cellId == 1) {
            GameCanvas.instance.backEffects.addElement(cell);
        } else {
            GameCanvas.actors.addElement(cell);
        }
    }

    private Cell(Integer cacheKey, int x, int y, int flags) {
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.cacheKey = cacheKey;
    }

    public final void draw(Graphics graphics) {
        Image image = (Image) imageCache.get(this.cacheKey);
        if (image != null) {
            this.screenX = this.x - GameCanvas.map.cameraX;
            this.screenY = this.y - GameCanvas.map.cameraY - this.height;
            // Drawing is also skipped while the canvas is hit flashing or in slow motion. The 42
            // added below is the same vertical screen offset the map renderer uses.
            if (this.screenX + this.width > 0 && this.screenY + this.height > 0 && this.screenX < 240 && this.screenY < 320 && !GameCanvas.instance.hitFlashing && !GameCanvas.instance.slowMotion) {
                GameUtil.drawTransformedRegion(graphics, image, this.screenX, this.screenY + 42, 0, 0, this.width, this.height, this.flags);
            }
        }
    }

    public final void update() {
    }
}
