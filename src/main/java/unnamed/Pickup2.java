/*
 * Holds a pickup that sits still until the hero's box overlaps it; it then applies its effect,
 * shows a caption and leaves GameCanvas.actors. Type 0 is a box placed 10 pixels right and down;
 * opening it drops a pickup of type randomInt(1, 6) in its place. Types 1 to 6 restore mana or
 * health or call the hero's boost and guard methods. Pickups have no timer and stay until
 * collected.
 */
package unnamed;

import game.action.ActionBank;
import game.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class Pickup2 extends GameObject {


	/**
	 * 0 box, 1 mana, 2 boost, 3 guard, and 4 to 6 health in rising amounts, as applyEffect reads
	 * it.
	 */
	public int effectType;
	
	private ActionBank sprite;

	
	public Pickup2(int type, int x, int y) {
		effectType = type;
		if (effectType == 0) {
			this.x = x + 10;
			this.y = y + 10;
		} else {
			this.x = x;
			this.y = y;
		}
		state = 0;
		
		// Loads the sprite for this type before the switch reads it; a type outside 0 to 6 leaves
		// sprite unset.
		GameCanvas.instance.loadItemEffect(effectType);
	    switch (effectType) {
        case 0:
            sprite = GameCanvas.instance.boxAnim;
            break;
        case 1:
            sprite = GameCanvas.instance.bookAnim;
            break;
        case 2:
            sprite = GameCanvas.instance.swordAnim;
            break;
        case 3:
            sprite = GameCanvas.instance.armorAnim;
            break;
        case 4:
            sprite = GameCanvas.instance.chickenAnim;
            break;
        case 5:
            sprite = GameCanvas.instance.meatAnim;
            break;
        case 6:
            sprite = GameCanvas.instance.drinkAnim;
            break;
        default:
            break;
        }
	}

	
	protected final void draw(Graphics g) {
		final int screenX = x - GameCanvas.map.cameraX;
        final int screenY = y - GameCanvas.map.cameraY;
        if (screenX < -32 || screenX > 256 + 16 || screenY < -32 || screenY > 320 + 32) {
            return;
        }
        if (GameCanvas.instance.hitFlashing || GameCanvas.instance.slowMotion) {
    		return;
        }
        
        sprite.drawSequence(0, g, screenX, screenY + 42);
	}
	

	protected final void update() {
		final int screenX = x - GameCanvas.map.cameraX;
        final int screenY = y - GameCanvas.map.cameraY;
        // A pickup that is off-screen cannot be collected.
        if (screenX < -32 || screenX > 256 + 16 || screenY < -32 || screenY > 320 + 32) {
            return;
        }

		// Every type uses sequence 0 both for drawing and for its box.
		hitbox = sprite.getSequence(0);
		
		if (collidesWith(GameCanvas.hero)) {
	        switch (effectType) {
            case 0:
                // The box opens only while hero.canBeHit is false, while other pickups need it
                // true.
                if (!GameCanvas.hero.canBeHit) {
                	applyEffect();
                	consume();
                }
                break;
            default:
                if (GameCanvas.hero.canBeHit) {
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
            // The new pickup is appended at the box's position before consume removes the box.
            GameCanvas.actors.addElement(new Pickup2(GameUtil.randomInt(1, 6), x, y));
            break;
        case 1:
            // Capped at maxMp: mp 980 of 1000 becomes 1030 and is then cut to 1000.
            GameCanvas.hero.mp += 50;
            if (GameCanvas.hero.mp > GameCanvas.hero.maxMp) {
            	GameCanvas.hero.mp = GameCanvas.hero.maxMp;
            }
            break;
        case 2:
            GameCanvas.hero.activateBoost();
            break;
        case 3:
            GameCanvas.hero.activateGuard();
            break;
        case 4:
        	// Health pickups add 100, 300 or 600 and clamp to maxHp; for example, hp 900 of 1000
        	// plus 300 ends at 1000.
        	GameCanvas.hero.hp += 100;
        	if (GameCanvas.hero.hp > GameCanvas.hero.maxHp) {
        	    GameCanvas.hero.hp = GameCanvas.hero.maxHp;
        	}
            break;
        case 5:
            GameCanvas.hero.hp += 300;
        	if (GameCanvas.hero.hp > GameCanvas.hero.maxHp) {
        	    GameCanvas.hero.hp = GameCanvas.hero.maxHp;
        	}
            break;
        case 6:
            GameCanvas.hero.hp += 600;
        	if (GameCanvas.hero.hp > GameCanvas.hero.maxHp) {
        	    GameCanvas.hero.hp = GameCanvas.hero.maxHp;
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
        // Every consumed pickup lowers actorIndex, the box included. The box shows no caption.
        GameCanvas.actors.removeElement(this);
        GameCanvas.actorIndex--;
	}
	
}
