/*
 * A collectible that homes in on a point 8 pixels above the hero on each update, moving 8 pixels
 * per axis. Once it is within 16 pixels on both axes, it raises hero.mp and removes itself from
 * the canvas foreground effects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.action.ActionBank;

public final class Pickup {
    private int x;
    private int y;
    private int playerX;
    private int playerY;
    private int speed;
    private ActionBank sprite = GameCanvas.instance.soulAnim;

    public Pickup(int x, int y) {
        this.x = x;
        this.y = y;
        this.playerX = GameCanvas.hero.x;
        this.playerY = GameCanvas.hero.y - 8;
        this.speed = 8;
    }

    public final void update() {
        this.sprite.playSequence(0, -1);
        this.playerX = GameCanvas.hero.x;
        this.playerY = GameCanvas.hero.y - 8;
        int dx = this.playerX - this.x;
        int dy = this.playerY - this.y;
        // Collection needs both distances under 16; e.g. dx 12 and dy 20 still moves the pickup on
        // y.
        if (Math.abs(dx) < 16 && Math.abs(dy) < 16) {
            this.collectReward();
            return;
        }
        // An axis moves only while more than 8 pixels off. E.g. dx 12 becomes 4 after one step,
        // and that axis then stays put.
        if (Math.abs(dx) > 8) {
            if (this.playerX > this.x) {
                this.x += this.speed;
            } else {
                this.x -= this.speed;
            }
        }
        if (Math.abs(dy) > 8) {
            if (this.playerY > this.y) {
                this.y += this.speed;
            } else {
                this.y -= this.speed;
            }
        }
    }

    public final void draw(Graphics graphics) {
        int screenX = this.x - GameCanvas.map.cameraX;
        int screenY = this.y - GameCanvas.map.cameraY + 42;
        this.sprite.drawSequence(0, graphics, screenX, screenY);
    }

    private void collectReward() {
        // E.g. skillLevels[4] of 2 adds 6, and the total is capped at maxMp.
        GameCanvas.hero.mp += 2 * (GameCanvas.instance.skillLevels[4] + 1);
        if (GameCanvas.hero.mp > GameCanvas.hero.maxMp) {
            GameCanvas.hero.mp = GameCanvas.hero.maxMp;
        }
        // The pickup only disappears if it is held in foreEffects.
        GameCanvas.instance.foreEffects.removeElement(this);
    }
}
