/*
 * Loads a tile map resource, spawns the units and objects it lists, and draws it through a
 * scrolling back buffer. loadMap reads the header, tile images, three per-cell layers, an object
 * list and a finer passability grid, then initBuffer sizes the buffer and paints the first view.
 * Each frame render clamps the camera, repaints only the tile columns and rows that came into view
 * since the previous call, and copies the buffer to the screen with wrap-around offsets.
 * drawOverlay paints the overlay layer straight to the screen, and followHero moves the camera
 * when the hero nears a screen edge.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.GameUtil;

public final class MapRenderer {
    Image[] tiles;
    int tileSize;
    int cameraX;
    int cameraY;
    int worldWidth;
    int worldHeight;
    /**
     * firstCol, firstRow, lastCol and lastRow give the inclusive tile range already painted in
     * backBuffer; render compares the new range against them to find what to repaint.
     */
    int firstCol;
    int firstRow;
    int rows;
    int cols;
    /**
     * Indexed [row][col][k]: k 0 is the tile image index plus one, k 1 the frame plus one, and k 2
     * the transform flags, with 0 meaning none for the first two. overlayLayer uses the same
     * layout.
     */
    byte[][][] groundLayer;
    byte[][][] overlayLayer;
    /**
     * Only entry 0 of each cell is read, as the spawnTile code.
     */
    byte[][][] spawnLayer;
    /**
     * Has four entries per tile along each axis, indexed [row][col].
     */
    byte[][] passability;
    /**
     * Pixel distance from a screen edge inside which followHero scrolls the camera.
     */
    int scrollMargin = 80;
    int mapId;
    /**
     * Created once and reused for later maps. Tile (col, row) is painted at slot (col mod
     * tilesPerRow, row mod tilesPerCol), so the buffer wraps around as the camera scrolls.
     */
    Image backBuffer;
    Graphics bufferGraphics;
    int viewWidth;
    int viewHeight;
    int lastCol;
    int lastRow;

    private void initBuffer() {
        this.cameraX = 0;
        this.cameraY = 0;
        this.worldWidth = this.cols << 4;
        this.worldHeight = this.rows << 4;
        this.tileSize = 16;
        this.viewWidth = 240;
        // Rounds 236 up to a whole number of tiles: with 16-pixel tiles 236/16 is 14, so
        // viewHeight becomes 14*16+16 = 240.
        if ((236 % this.tileSize) == 0) {
            this.viewHeight = 236;
        } else {
            this.viewHeight = 236 / this.tileSize * this.tileSize + this.tileSize;
        }
        if (this.backBuffer == null) {
            // The extra tile in each direction holds a partly visible column and row, giving a 256
            // by 256 buffer for a 240 by 240 view.
            this.backBuffer = Image.createImage(this.viewWidth + this.tileSize, this.viewHeight + this.tileSize);
            this.bufferGraphics = this.backBuffer.getGraphics();
        }
        // Clears the whole buffer to black before updateView repaints the current view range.
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        this.updateView();
    }

    /**
     * Calls spawnTile for every cell in the same column-major order loadMap uses, reading only the
     * already loaded spawnLayer.
     */
    public final void spawnAll() {
        for (int col = 0; col < this.cols; col++) {
            for (int row = 0; row < this.rows; row++) {
                this.spawnTile(this.spawnLayer[row][col][0], col, row);
            }
        }
    }

    protected final void loadMap(int mapId) {
        this.mapId = mapId;
        if (this.mapId == 10) {
            GameCanvas.instance.respawnCount = 0;
        }
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map/" + mapId + ".map"));
            // A negative first short means a string follows, which is read and discarded.
            if (stream.readShort() < 0) {
                GameUtil.readString(stream);
            }
            this.cols = stream.readShort();
            this.rows = stream.readShort();
            this.tileSize = stream.readByte();
            // The second byte overwrites the first, and initBuffer sets tileSize to 16 afterwards
            // in any case.
            this.tileSize = stream.readByte();
            stream.readByte();
            stream.readByte();
            // A count byte is followed by that many path strings, each loaded as an image under
            // /map/.
            this.tiles = new Image[stream.readByte()];
            for (int index = 0; index < this.tiles.length; index++) {
                String tilePath = GameUtil.readString(stream);
                this.tiles[index] = GameUtil.loadImage("/map/" + tilePath);
            }
            this.groundLayer = new byte[this.rows][this.cols][3];
            this.overlayLayer = new byte[this.rows][this.cols][3];
            this.spawnLayer = new byte[this.rows][this.cols][3];
            // Cells are stored column by column, nine bytes each: three ground, three overlay and
            // three spawn. Each cell is spawned as soon as its bytes are read.
            for (int col = 0; col < this.cols; col++) {
                for (int row = 0; row < this.rows; row++) {
                    for (int layer = 0; layer < 3; layer++) {
                        this.groundLayer[row][col][layer] = stream.readByte();
                    }
                    for (int layer = 0; layer < 3; layer++) {
                        this.overlayLayer[row][col][layer] = stream.readByte();
                    }
                    for (int layer = 0; layer < 3; layer++) {
                        this.spawnLayer[row][col][layer] = stream.readByte();
                    }
                    this.spawnTile(this.spawnLayer[row][col][0], col, row);
                }
            }
            // Each object record is a type byte, a variant byte that becomes the Cell draw flags,
            // and x and y shorts. Type 27 becomes a Pickup2, and any other type becomes a Cell of
            // that id, so type 1 lands in the background effects.
            short objectCount = stream.readShort();
            for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                byte objType = stream.readByte();
                byte objVariant = stream.readByte();
                short objX = stream.readShort();
                short objY = stream.readShort();
                switch (objType) {
                    case 27:
                        GameCanvas.actors.addElement(new Pickup2(0, objX, objY));
                        break;
                    default:
                        Cell.spawnCell(objType, objX, objY, objVariant);
                        break;
                }
            }
            // Stored column by column like the tile layers.
            this.passability = new byte[this.rows * 4][this.cols * 4];
            for (int col = 0; col < this.cols * 4; col++) {
                for (int row = 0; row < this.rows * 4; row++) {
                    this.passability[row][col] = stream.readByte();
                }
            }
            stream.close();
        } catch (Exception error) {
            error.printStackTrace();
        }
        // Runs after loading so that world size comes from the new cols and rows.
        this.initBuffer();
    }

    /**
     * Turns a spawn code into a unit or effect at that cell. Codes 1 to 5, 8 to 16 and 19 add a
     * named unit with tile coordinates, while codes 6, 20 and 21 add a Monster at pixel
     * coordinates (col*16, row*16). Codes 7, 18 and any unlisted code do nothing.
     */
    private void spawnTile(int type, int col, int row) {
        switch (type) {
            case 1:
                GameCanvas.addUnit("黑步兵", col, row);
                break;
            case 2:
                GameCanvas.addUnit("黄步兵", col, row);
                break;
            case 3:
                GameCanvas.addUnit("轻骑兵", col, row);
                break;
            case 4:
                GameCanvas.addUnit("重骑兵", col, row);
                break;
            case 5:
                GameCanvas.addUnit("弓箭兵", col, row);
                break;
            case 6:
                GameCanvas.instance.effects.addElement(new Monster(4, col * 16, row * 16, 1, 100, 1));
                break;
            case 7:
                break;
            case 8:
                GameCanvas.addUnit("步兵首领", col, row);
                break;
            case 9:
                GameCanvas.addUnit("步兵将军", col, row);
                break;
            case 10:
                GameCanvas.addUnit("典韦", col, row);
                break;
            case 11:
                GameCanvas.addUnit("华雄", col, row);
                break;
            case 12:
                GameCanvas.addUnit("纪灵", col, row);
                break;
            case 13:
                GameCanvas.addUnit("吕布", col, row);
                break;
            case 14:
                GameCanvas.addUnit("夏侯敦", col, row);
                break;
            case 15:
                GameCanvas.addUnit("许褚", col, row);
                break;
            case 16:
                GameCanvas.addUnit("将军", col, row);
                break;
            case 19:
                GameCanvas.addUnit("狙击手", col, row);
                break;
            case 17: {
                // Marks the start cell: the camera is put 4 tiles left of it and 8 above, clamped
                // at 0. E.g. col 10, row 5 gives spawnX 6 and spawnY 0, so the camera starts at
                // pixel (96, 0). startParams holds the map id, camera pixels, start tile and 0.
                int spawnX = col - 4;
                int spawnY = row - 8;
                if (spawnX < 0) {
                    spawnX = 0;
                }
                if (spawnY < 0) {
                    spawnY = 0;
                }
                GameCanvas.instance.startParams = new int[]{this.mapId, spawnX << 4, spawnY << 4, col, row, 0};
                this.cameraX = GameCanvas.instance.startParams[1];
                this.cameraY = GameCanvas.instance.startParams[2];
                break;
            }
            case 18:
                break;
            case 21:
                GameCanvas.instance.effects.addElement(new Monster(5, col * 16, row * 16, 3, 0, 1));
                break;
            case 20:
                GameCanvas.instance.effects.addElement(new Monster(5, col * 16, row * 16, 0, 0, 1));
                break;
        }
    }

    protected final void drawOverlay(Graphics graphics) {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        // The fixed 240 equals viewWidth.
        if (this.cameraX > this.worldWidth - 240) {
            this.cameraX = this.worldWidth - 240;
        }
        if (this.cameraY > this.worldHeight - this.viewHeight) {
            this.cameraY = this.worldHeight - this.viewHeight;
        }
        int startCol = this.cameraX >> 4;
        int startRow = this.cameraY >> 4;
        // Covers 15 full tiles (240/16) plus one for a partly visible column; the row count
        // likewise adds one to viewHeight/16.
        int endCol = startCol + 15 + 1;
        int endRow = startRow + (this.viewHeight >> 4) + 1;
        // Both loops also stop at the map size, so a view at the map edge never indexes past the
        // layers.
        for (int row = startRow; row < endRow && row < this.rows; row++) {
            for (int col = startCol; col < endCol && col < this.cols; col++) {
                int tileIndex = this.overlayLayer[row][col][0] - 1;
                int flip = this.overlayLayer[row][col][2];
                int frame = this.overlayLayer[row][col][1] - 1;
                // Unlike the ground layer, an overlay cell is drawn only when both its image and
                // frame codes are nonzero.
                if (tileIndex > -1) {
                    int screenX = (col << 4) - this.cameraX;
                    int screenY = (row << 4) - this.cameraY + 42;
                    // Negative stored flags are wrapped by adding 8, so -3 becomes 5.
                    if (flip < 0) {
                        flip += 8;
                    }
                    if (frame > -1) {
                        GameUtil.drawTransformedRegion(graphics, this.tiles[tileIndex], screenX, screenY, frame << 4, 0, this.tileSize, this.tileSize, flip);
                    }
                }
            }
        }
    }

    // Redraws newly exposed tiles into the wrap-around back buffer, then blits it in up to four pieces.
    public final synchronized void render(Graphics graphics) {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraX > this.worldWidth - this.viewWidth) {
            this.cameraX = this.worldWidth - this.viewWidth;
        }
        if (this.cameraY > this.worldHeight - this.viewHeight) {
            this.cameraY = this.worldHeight - this.viewHeight;
        }
        // endCol and endRow are the tiles holding the pixel just past the view; e.g. cameraX 100
        // gives startCol 6 and endCol (100+240)>>4 = 21.
        int startCol = this.cameraX >> 4;
        int startRow = this.cameraY >> 4;
        int endCol = this.cameraX + this.viewWidth >> 4;
        int endRow = this.cameraY + this.viewHeight >> 4;
        // Only the newly exposed strip is repainted: columns lastCol+1 to endCol when scrolling
        // right, or startCol to firstCol-1 when scrolling left. Older slots keep their pixels
        // until a wrapped column overwrites them.
        if (startCol != this.firstCol || endCol != this.lastCol) {
            if (endCol > this.lastCol) {
                this.drawTiles(this.lastCol + 1, startRow, endCol, endRow);
            } else if (startCol < this.firstCol) {
                this.drawTiles(startCol, startRow, this.firstCol - 1, endRow);
            }
            this.firstCol = startCol;
            this.lastCol = endCol;
        }
        // Runs after the column pass with the new column range, so a diagonal move also fills the
        // corner tiles.
        if (startRow != this.firstRow || endRow != this.lastRow) {
            if (endRow > this.lastRow) {
                this.drawTiles(startCol, this.lastRow + 1, endCol, endRow);
            } else if (startRow < this.firstRow) {
                this.drawTiles(startCol, startRow, endCol, this.firstRow - 1);
            }
            this.firstRow = startRow;
            this.lastRow = endRow;
        }
        int width = this.backBuffer.getWidth();
        int height = this.backBuffer.getHeight();
        // Example: cameraX 100 gives srcX 100 and srcX2 340 % 256 = 84. Since 100 > 84 the view
        // crosses the buffer's right edge, so 156 pixels are copied from buffer x 100 to screen x
        // 0, then 84 pixels from buffer x 0 to screen x 156.
        int srcX = this.cameraX % width;
        int srcY = this.cameraY % height;
        int srcX2 = (this.cameraX + this.viewWidth) % width;
        int srcY2 = (this.cameraY + this.viewHeight) % height;
        // A flag is 1 when the view span on that axis does not cross the buffer edge. Each crossed
        // axis splits the copy in two, giving one, two or four pieces.
        int unwrappedX = srcX <= srcX2 ? 1 : 0;
        int unwrappedY = srcY <= srcY2 ? 1 : 0;
        if ((unwrappedX & unwrappedY) != 0) {
            this.drawClipped(graphics, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
            return;
        }
        if (unwrappedY != 0) {
            int rightWidth = width - srcX;
            this.drawClipped(graphics, srcX, srcY, rightWidth, this.viewHeight, 0, 0);
            this.drawClipped(graphics, 0, srcY, srcX2, this.viewHeight, rightWidth, 0);
            return;
        }
        if (unwrappedX != 0) {
            int bottomHeight = height - srcY;
            this.drawClipped(graphics, srcX, srcY, this.viewWidth, bottomHeight, 0, 0);
            this.drawClipped(graphics, srcX, 0, this.viewWidth, srcY2, 0, bottomHeight);
            return;
        }
        int rightWidth = width - srcX;
        int bottomHeight = height - srcY;
        this.drawClipped(graphics, srcX, srcY, rightWidth, bottomHeight, 0, 0);
        this.drawClipped(graphics, 0, srcY, srcX2, bottomHeight, rightWidth, 0);
        this.drawClipped(graphics, srcX, 0, rightWidth, srcY2, 0, bottomHeight);
        this.drawClipped(graphics, 0, 0, srcX2, srcY2, rightWidth, bottomHeight);
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that (srcX, srcY)
     * lands at (dstX, dstY + 42); only the clipped part shows.
     */
    private void drawClipped(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        graphics.setClip(dstX, dstY + 42, width, height);
        graphics.drawImage(this.backBuffer, dstX - srcX, dstY - srcY + 42, 0);
    }

    /**
     * Directions 0 and 1 move the camera up or down and 2 and 3 left or right, by hero.step, only
     * when the hero is within scrollMargin of that edge of a 240 by 320 screen. E.g. hero.y -
     * cameraY of 60 facing direction 0 moves the camera up. No clamping is done here; render and
     * drawOverlay clamp afterwards.
     */
    protected final void followHero() {
        switch (GameCanvas.hero.direction) {
            case 0:
                if (GameCanvas.hero.y - this.cameraY < this.scrollMargin) {
                    this.cameraY -= GameCanvas.hero.step;
                    break;
                }
                break;
            case 1:
                if (GameCanvas.hero.y - this.cameraY > 320 - this.scrollMargin) {
                    this.cameraY += GameCanvas.hero.step;
                    break;
                }
                break;
            case 2:
                if (GameCanvas.hero.x - this.cameraX < this.scrollMargin) {
                    this.cameraX -= GameCanvas.hero.step;
                    break;
                }
                break;
            case 3:
                if (GameCanvas.hero.x - this.cameraX > 240 - this.scrollMargin) {
                    this.cameraX += GameCanvas.hero.step;
                    break;
                }
                break;
        }
    }

    /**
     * Sets the painted range to the whole current view and paints it all, giving render a baseline
     * for its incremental updates.
     */
    private void updateView() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraX > this.worldWidth - this.viewWidth) {
            this.cameraX = this.worldWidth - this.viewWidth;
        }
        if (this.cameraY > this.worldHeight - this.viewHeight) {
            this.cameraY = this.worldHeight - this.viewHeight;
        }
        this.firstCol = this.cameraX >> 4;
        this.firstRow = this.cameraY >> 4;
        this.lastCol = this.cameraX + this.viewWidth >> 4;
        this.lastRow = this.cameraY + this.viewHeight >> 4;
        this.drawTiles(this.firstCol, this.firstRow, this.lastCol, this.lastRow);
    }

    /**
     * Ranges are inclusive and cut off at the map size. Tile column 17 with 16 slots per row is
     * painted in slot 1, replacing whatever was there.
     */
    private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        int tilesPerRow = this.backBuffer.getWidth() >> 4;
        int tilesPerCol = this.backBuffer.getHeight() >> 4;
        for (int row = startRow; row <= endRow && row < this.rows; row++) {
            for (int col = startCol; col <= endCol && col < this.cols; col++) {
                int tileIndex = this.groundLayer[row][col][0] - 1;
                byte flip = this.groundLayer[row][col][2];
                int frame = this.groundLayer[row][col][1] - 1;
                if (frame > -1) {
                    int screenX = col % tilesPerRow << 4;
                    int screenY = row % tilesPerCol << 4;
                    GameUtil.drawTransformedRegion(this.bufferGraphics, this.tiles[tileIndex], screenX, screenY, frame << 4, 0, this.tileSize, this.tileSize, flip);
                } else {
                    int screenX = col % tilesPerRow << 4;
                    int screenY = row % tilesPerCol << 4;
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(screenX, screenY, this.tileSize, this.tileSize);
                }
            }
        }
    }
}
