/*
 * Runs one spawned effect held in GameCanvas.instance.effects. The constructor picks an
 * ActionBank, a step and a timer for each type, and update then drives a small state machine for
 * that type. Each update sets animFrame, takes hitbox from that frame's sequence, applies damage,
 * then plays the sequence and counts timer toward removal. In mode 0 the effect hurts every
 * overlapping Monster2 in GameCanvas.actors; in any other mode it hurts the hero, and
 * hero.canBeHit chooses between damage and deflection.
 */
package unnamed;

import game.action.ActionBank;
import javax.microedition.lcdui.Graphics;

public final class Monster extends GameObject {
	
	/**
	 * Only types 1 to 12 assign sprite, which draw and update both use.
	 */
	public int type;
	
	private ActionBank sprite;
	/**
	 * Counts down the lifetime of moving types, the length of each later phase, and the start
	 * delay of types 6 to 12.
	 */
	private int timer;
	private int animFrame;
	public int damage;
	private int mode;
	
	
    public Monster(int type, int x, int y, int direction, int damage, int mode) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.direction = direction;
		this.damage = damage;
		this.mode = mode;
		state = 0;
		
		// The sprite fields read below are filled per type by addUnitEffect, so it must run
		// before the switch. Type 5 sets no timer, so its timer stays 0.
		GameCanvas.instance.addUnitEffect(this.type);
		switch(this.type) {
		case 1:
            sprite = GameCanvas.instance.fireAnim;
            step = 0;
            timer = 16;
            break;
		case 2:
            sprite = GameCanvas.instance.arrowAnim;
            step = 3;
            timer = 20;
			break;
		case 3:
            sprite = GameCanvas.instance.arrowAnim;
            step = 5;
            timer = 20;
			break;
		case 4:
            sprite = GameCanvas.instance.thornAnim;
            step = 5;
            timer = 20;
			break;
		case 5:
            sprite = GameCanvas.instance.decAnim;
            step = 0;
            break;
		case 6:
            sprite = GameCanvas.instance.huaAnim;
            step = 0;
            timer = 20;
			break;
		case 7:
            sprite = GameCanvas.instance.lvAnim;
            step = 0;
            timer = 20;
			break;
		case 8:
            sprite = GameCanvas.instance.jiAnim;
            step = 0;
            timer = 20;
			break;
		case 9:
            sprite = GameCanvas.instance.dunAnim;
            step = 0;
            timer = 20;
			break;
		case 10:
            sprite = GameCanvas.instance.yanAnim;
            step = 0;
            timer = 20;
			break;
		case 11:
            sprite = GameCanvas.instance.xuAnim;
            step = 0;
            timer = 20;
			break;
		case 12:
            sprite = GameCanvas.instance.dianAnim;
            step = 0;
            timer = 20;
			break;
			default:
				break;
		}
	}

	
	public final void draw(Graphics g) {
        final int screenX = x - GameCanvas.map.cameraX;
        final int screenY = y - GameCanvas.map.cameraY;
        // Culls against a 256 by 320 screen, with 32 pixels of slack on the left, top and bottom
        // and 16 on the right.
        if (screenX < -32 || screenX > 256 + 16 || screenY < -32 || screenY > 320 + 32) {
            return;
        }
        if (!GameCanvas.instance.hitFlashing && !GameCanvas.instance.slowMotion) {
            switch(type) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
    		    // Types 6 to 12 stay invisible until timer runs out. This decrement adds to the
    		    // one in update, and it does not run during hit flashing or slow motion.
    		    if (timer > 0) {
    			    timer--;
    			    return;
    			}
            	break;
    		default:
                break;
            }
            
            sprite.drawSequence(animFrame, g, screenX, screenY + 42);
		}
	}
	
	
	public final void update() {
	    switch(type) {
	    case 1:
	        // Fire has step 0, so this tests the cells at its own edge, and a blocked cell removes
	        // it at once.
	        if (!tryMove(true)) {
	            remove();
	            return;
	        } 
	        // Frame by timer, counting down from 16: 16-15 give 0, 14-11 give 1, 10-7 give 2, 6-3
	        // give 3, and 2 or less give 4.
	        if (timer > 14) {
	            animFrame = 0;
	        } else if (timer > 10) {
	            animFrame = 1;
	        } else if (timer > 6) {
	            animFrame = 2;
	        } else if (timer > 2) {
	            animFrame = 3;
	        } else {
	            animFrame = 4;
	        }
    		break;
    	case 2:
    		tryMove(false);
    		switch(state) {
    		default:
    			break;
    		case 0:
    			// Each direction gets a block of five frames. With timer counting down from 20,
    			// (20 - timer) / 4 runs 0 to 4; for example, timer 13 gives 7/4 = 1.
    			animFrame = direction * 5 + (20 - timer) / 4;
    			break;
    		case 1:
    			animFrame = direction * 2 + 40 + (4 - timer) / 2;
    			break;
    		}
    		break;
    	case 3:
    		tryMove(false);
    		switch(state) {
    		default:
    			break;
    		case 0:
    			animFrame = direction * 5 + 20 + (20 - timer) / 4;
    			break;
    		case 1:
    			animFrame = direction * 2 + 40 + (4 - timer) / 2;
    			break;
    		case 2:
    			// A landed arrow shows frames 48 to 51 as timer runs from 8 down to 1.
    			animFrame = 48 + (8 - timer) / 2;
    			break;
    		}
    		break;
    	case 4:
    	    int screenX = x - GameCanvas.map.cameraX;
            int screenY = y - GameCanvas.map.cameraY;
            // An off-screen thorn changes no state, keeps its old hitbox and does not count down.
            if (screenX < -32 || screenX > 256 + 16 || screenY < -32 || screenY > 320 + 32) {
    	        return;
    	    } else {
    	        switch (state) {
    	        case 0:
    	            // The thorn wakes when its Manhattan distance to the hero drops below 100
    	            // pixels; the return skips the rest of this update.
    	            if (Math.abs(x - GameCanvas.hero.x) + Math.abs(y - GameCanvas.hero.y) < 100) {
    	                state = 1;
    	                return;
    	            } else {
    	                animFrame = 0;
    	            }
    	            break;
    	        case 1:
    	            if (!tryMove(true)) {
                        state = 2;
                        timer = 6;
                        return;
                    } else {
                        animFrame = timer % 3 + 1;
                    }
    	            break;
    	        case 2:
    	            // Frames 4, 4, 5, 5, 6, 6 as timer runs from 6 down to 1.
    	            animFrame = 4 + (6 - timer) / 2;
    	            break;
    	        }
    	    }
    		break;
    	case 5:
    		// With no timer, this type is never removed by this class.
    		animFrame = direction;
    		break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            // Stays on frame 0 and skips hitbox, damage and playback until the delay of 20 runs
            // out.
            animFrame = 0;
            if (timer > 0) {
                timer--;
                return;
            }
            break;
	    }
	    
		hitbox = sprite.getSequence(animFrame);
		
		// In state 0 the timer runs from 20 to 1, so the arrow rises 1 pixel for timers 20-11 and
		// drops 1 pixel for 10-1, ending back at its start height.
		if ((type == 2 || type == 3) && (direction == 2 || direction == 3) && state == 0) {
            // 水平飞行时先上浮后下落
            if (timer > 10) {
                shift(0, 1);
            } else {
                shift(1, 1);
            }
		}
		
		// Damage lands on every update while the boxes overlap, and the effect stays alive after a
		// hit.
		if (mode == 0) {
		    Monster2 m;
		    for (int i = 0; i < GameCanvas.actors.size(); i++) {
		        if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
		            m = (Monster2) GameCanvas.actors.elementAt(i);
		            if (collidesWith(m)) {
		                m.takeDamage(damage);
		            }
		        }
		    }
		} else {
		    switch (type) {
		    case 2:
		    case 3:
		        switch (state) {
		        default:
		            break;
		        case 0:
		            // A hittable hero takes damage and the arrow goes away. Otherwise the arrow
		            // enters deflected state 1 for 4 ticks.
		            if (collidesWith(GameCanvas.hero)) {
		                if (GameCanvas.hero.canBeHit) {
		                    GameCanvas.hero.takeDamage(damage, 0);
		                    remove();
		                    return;
		                } else {
		                    state = 1;
		                    timer = 4;
		                }
		            }
		            break;
		        case 2:
                    // A landed type 3 arrow hurts the hero on each update while they overlap.
                    if (collidesWith(GameCanvas.hero) && GameCanvas.hero.canBeHit) {
                        GameCanvas.hero.takeDamage(damage, 1);
                    }
                    break;
		        }
		        break;
		    case 4:
                switch (state) {
                default:
                    break;
                case 1:
                    // Either way the thorn enters state 2 for 6 ticks; only the damaging branch
                    // returns before playback.
                    if (collidesWith(GameCanvas.hero)) {
                        if (GameCanvas.hero.canBeHit) {
                            GameCanvas.hero.takeDamage(damage, 0);
                            state = 2;
                            timer = 6;
                            return;
                        } else {
                            state = 2;
                            timer = 6;
                        }
                    }
                    break;
                }
                break;
		    case 6:
		    case 11:
		    case 12:
		        if (collidesWith(GameCanvas.hero) && GameCanvas.hero.canBeHit) {
		            GameCanvas.hero.takeDamage(damage, 1);
                }
		        break;
		    case 7:
		    case 10:
		        if (hitbox.index < 5 && collidesWith(GameCanvas.hero) && GameCanvas.hero.canBeHit) {
		            GameCanvas.hero.takeDamage(damage, 1);
                }
		        break;
		    case 8:
		        // Index 3, and indices of 8 and above, do no damage.
		        if (hitbox.index < 3 || hitbox.index > 3 && hitbox.index < 8) {
		            if (collidesWith(GameCanvas.hero) && GameCanvas.hero.canBeHit) {
		                GameCanvas.hero.takeDamage(damage, 1);
	                }
		        }
		        break;
		    case 9:
                if (hitbox.index == 1 || hitbox.index == 2) {
                    if (collidesWith(GameCanvas.hero) && GameCanvas.hero.canBeHit) {
                        GameCanvas.hero.takeDamage(damage, 1);
                    }
                }
		        break;
		    }
		}
		
        switch (type) {
        case 3:
            switch (state) {
            default:
                break;
            case 0:
                sprite.playSequence(animFrame, -1);
                timer--;
                // When its flight ends the arrow lands: state 2, timer 8 and step 0, so tryMove no
                // longer moves it.
                if (timer <= 0) {
                    state = 2;
                    timer = 8;
                    step = 0;
                    return;
                }
                break;
            case 1:
            case 2:
                sprite.playSequence(animFrame, -1);
                timer--;
                if (timer <= 0) {
                    remove();
                    return;
                }
                break;
            }
            // Types 3 and 4 return here and never reach the default countdown.
            return;
        case 4:
            switch (state) {
            default:
                break;
            case 0:
                return;
            case 1:
                sprite.playSequence(animFrame, -1);
                timer--;
                if (timer <= 0) {
                    state = 2;
                    timer = 6;
                    step = 0;
                    return;
                }
                break;
            case 2:
                sprite.playSequence(animFrame, -1);
                timer--;
                if (timer <= 0) {
                    remove();
                    return;
                }
                break;
            }
            return;
        case 5:
			sprite.playSequence(animFrame, -1);
			break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            // These types play with 1 rather than -1 and are removed once isSequenceIdle reports
            // the sequence idle.
            sprite.playSequence(animFrame, 1);
            if (sprite.isSequenceIdle(animFrame)) {
                remove();
                return;
            }
            break;
        default:
            // Types 1 and 2 end here: the timer from the constructor, or from a deflection, runs
            // down and the object is removed at 0.
            sprite.playSequence(animFrame, -1);
            timer--;
            if (timer <= 0) {
                remove();
                return;
            }
    	}
	}
	

	private void remove() {
		GameCanvas.instance.effects.removeElement(this);
	}
	
	
}
