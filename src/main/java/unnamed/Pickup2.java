package unnamed;

import game.action.ActionBank;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Pickup on the map. Type 0 is a box that drops a random pickup; types 1 to 6 raise mp, attack,
 * defence or hp when touched.
 */
public final class Pickup2 extends GameObject {


	public int effectType;
	
	private ActionBank sprite;

	
	public Pickup2(int type, int x, int y) {
		effectType = type;
		if (effectType == 0) {
			// Only the box is offset by 10 pixels. Its drop reuses this shifted position.
			this.x = x + 10;
			this.y = y + 10;
		} else {
			this.x = x;
			this.y = y;
		}
		state = 0;
		
		GameCanvas.instance.loadItemEffect(effectType);
	    switch (effectType) {
        case 0:
            sprite = GameCanvas.instance.boxEffect;
            break;
        case 1:
            sprite = GameCanvas.instance.bookEffect;
            break;
        case 2:
            sprite = GameCanvas.instance.swordEffect;
            break;
        case 3:
            sprite = GameCanvas.instance.armorEffect;
            break;
        case 4:
            sprite = GameCanvas.instance.chickenEffect;
            break;
        case 5:
            sprite = GameCanvas.instance.meatEffect;
            break;
        case 6:
            sprite = GameCanvas.instance.drinkEffect;
            break;
        default:
            break;
        }
	}

	
	protected final void draw(Graphics g) {
		final int x2 = x - GameCanvas.map.cameraX;
        final int y2 = y - GameCanvas.map.cameraY;
        if (x2 < -32 || x2 > 256 + 16 || y2 < -32 || y2 > 320 + 32) {
            return;
        }
        if (GameCanvas.instance.suspended || GameCanvas.instance.blocked) {
    		return;
        }
        
        sprite.drawSequence(0, g, x2, y2 + 42);
	}
	

	protected final void update() {
		final int x2 = x - GameCanvas.map.cameraX;
        final int y2 = y - GameCanvas.map.cameraY;
        // Off-screen pickups are neither drawn nor collected.
        if (x2 < -32 || x2 > 256 + 16 || y2 < -32 || y2 > 320 + 32) {
            return;
        }

		hitbox = sprite.getSequence(0);
		
		if (collidesWith(GameCanvas.world)) {
	        switch (effectType) {
            case 0:
                // The box opens only while world.canBeHit is false, while other pickups need it
                // true.
                if (!GameCanvas.world.canBeHit) {
                	applyEffect();
                	consume();
                }
                break;
            default:
                if (GameCanvas.world.canBeHit) {
                	applyEffect();
                	consume();
                }
                break;
	        }
		}
	}

	
	private void applyEffect() {
	    switch (effectType) {
        case 0:
            // The drop goes into actors and is picked up on its own later update.
            GameCanvas.actors.addElement(new Pickup2(GameUtil.randomInt(1, 6), x, y));
            break;
        case 1:
            // Gains are capped at the maximum, so +50 mp at 80 of 100 leaves 100.
            GameCanvas.world.mp += 50;
            if (GameCanvas.world.mp > GameCanvas.world.maxMp) {
            	GameCanvas.world.mp = GameCanvas.world.maxMp;
            }
            break;
        case 2:
            GameCanvas.world.activateBoost();
            break;
        case 3:
            GameCanvas.world.activateGuard();
            break;
        case 4:
        	GameCanvas.world.hp += 100;
        	if (GameCanvas.world.hp > GameCanvas.world.maxHp) {
        	    GameCanvas.world.hp = GameCanvas.world.maxHp;
        	}
            break;
        case 5:
            GameCanvas.world.hp += 300;
        	if (GameCanvas.world.hp > GameCanvas.world.maxHp) {
        	    GameCanvas.world.hp = GameCanvas.world.maxHp;
        	}
            break;
        case 6:
            GameCanvas.world.hp += 600;
        	if (GameCanvas.world.hp > GameCanvas.world.maxHp) {
        	    GameCanvas.world.hp = GameCanvas.world.maxHp;
        	}
            break;
        }
	}


	private void consume() {
	    switch (effectType) {
        case 1:
            GameCanvas.instance.addCaption("灵力增加");
            break;
        case 2:
            GameCanvas.instance.addCaption("攻击力提升");
            break;
        case 3:
            GameCanvas.instance.addCaption("防御力提升");
            break;
        case 4:
        case 5:
        case 6:
            GameCanvas.instance.addCaption("生命增加");
            break;
        }
        // Every consumed pickup lowers pickupCount, the box included. The box shows no caption.
        GameCanvas.actors.removeElement(this);
        GameCanvas.pickupCount--;
	}
	
}
