/*
 * Runs the mounted hero: it reads input each update, runs a numbered state machine (standing, path
 * walking, a five-step attack chain, skill, hit reaction, death) and draws the rider over the
 * horse. update() hands off to updateCombat() on map 10, where the hero moves upward on its own
 * and can only steer sideways, and to updateScripted() on map 99, which plays a fixed attack
 * sequence; other maps take four-way input. Each state picks a roleAnim sequence as direction plus
 * a base for that state, plays it once, deals damage through hitEnemies on chosen frames, and
 * returns to standing when the sequence goes idle. draw() uses the state and frameIndex left by
 * the last update, and initStats() must run first because it loads the animation banks through
 * setState(0).
 */
package unnamed;

import game.action.ActionBank;
import javax.microedition.lcdui.Graphics;

// 骑马的主角
public final class HeroRider extends GameObject {
	/**
	 * roleAnim holds the rider's sequences laid out as base plus direction (0 idle or walk, 4
	 * attack, 8 hit, 12 death, 16 attack2, 20 skill, 24 skill2, 28 attack3, 32 attack4). horseAnim
	 * is only ever indexed by direction. All three banks stay null until setState(0) first runs.
	 */
	ActionBank roleAnim, horseAnim, lockEffect;
	/** 允许（攻击）行为 */
	public boolean canAttack = true;
	/**
	 * comboQueued records an attack pressed while another action is playing; the current action
	 * reads it when its sequence ends to chain on. canBeHit is set back to true at the start of
	 * each state update and cleared on active hit frames.
	 */
	public boolean comboQueued = false, canBeHit = true;
	/**
	 * Both values are overwritten by initStats and recalcStats from skill levels; these initial
	 * values match level 0.
	 */
	public int attackPower = 50, defense = 10;
	/**
	 * mp must be exactly full (mp >= maxMp) before useSkill will fire, and skill 0 spends all of
	 * it.
	 */
	public int maxHp, hp, maxMp, mp;
	/**
	 * boosted and guarded exclude each other through activateBoost and activateGuard; each flag
	 * drops on the first update after its timer reaches zero.
	 */
	public boolean boosted = false, guarded = false;
	public int boostTimer, guardTimer;
	/**
	 * Sequence index drawn for the rider in every action state other than standing and walking; it
	 * is set during update and read by draw.
	 */
	private int frameIndex;
	/**
	 * Position in the map 99 routine; only the ends of the skill and skill2 states, plus step 6,
	 * move it forward.
	 */
	private int scriptStep = 0;
	public boolean locked = false;
	/**
	 * Counts updates left during which type-1 hits are ignored; update() decrements it and
	 * takeDamage sets it to 4.
	 */
	private int hitCooldown = 0;

	/**
	 * Tiles are 16 pixels square: x lands on the tile's horizontal centre and y lands 4 pixels
	 * above its bottom edge. Tile (3,5) gives x = 56 and y = 92.
	 */
	protected final void setTilePosition(int tileX, int tileY, int dir) {
		this.x = tileX * 16 + 16 / 2;
		this.y = tileY * 16 + 16 - 4;
		this.direction = dir;
	}

	/**
	 * If an action is already running (canAttack false), the press is only remembered for
	 * chaining. Otherwise it starts the first attack right away and locks further starts until the
	 * standing state sets canAttack back.
	 */
	private void queueAttack() {
		if (this.canAttack == false)
			this.comboQueued = true;
		else {
			canAttack = false;
			state = 2;// 人物攻击
		}
	}

	/** 施放技能 */
	private void useSkill(int id) {
		// This applies to every id, so skill 1 also needs full mp even though it spends none.
		if (this.canAttack == false || mp < maxMp)
			return;
		switch (id) {
		case 0:
			// Skill 0 is refused with a dialog unless the map is 1 or skill level index 1 is above
			// zero; on that path nothing changes state.
			if (GameCanvas.map.mapId != 1 && !(GameCanvas.instance.skillLevels[1] > 0)) {
				GameCanvas.instance.showDialog(3, 1);
				return;
			}
			mp -= maxMp;
			break;
		}
		// An id with no case (such as 1) reaches this point free of cost and still enters the
		// skill state.
		canAttack = false;
		// Slow motion is not used on map 10; the skill state turns it off again when its sequence
		// ends.
		if (GameCanvas.map.mapId != 10) {
			GameCanvas.instance.slowMotion = true;
			GameCanvas.instance.flashTimer = 0;
		}
		state = 6;// 技能
	}

	public final void draw(Graphics g) {
		// Nothing is drawn at all while overlay kind 99 is shown.
		if (GameCanvas.instance.overlayActive && GameCanvas.instance.overlayKind == 99) {
			return;
		}
		int renderX = this.x - GameCanvas.map.cameraX;
		// World position minus camera gives screen position, and 42 pixels are added downward to
		// line the sprites up.
		int renderY = this.y - GameCanvas.map.cameraY + 42;
		// The lock effect is drawn first so the horse and rider appear over it.
		if (locked)
			lockEffect.drawSequence(0, g, renderX, renderY);
		switch (state) {
		case 0: // 站立
		case 1: // 行走
			// Standing and walking draw both layers from the direction sequence and return before
			// the frameIndex draw below.
			horseAnim.drawSequence(this.direction, g, renderX, renderY);
			roleAnim.drawSequence(this.direction, g, renderX, renderY);
			return;
		case 9: // 死亡
			// During death the horse is drawn only while the rider's death sequence is on its
			// first frame.
			if (hitbox.index == 0) {
				horseAnim.drawSequence(this.direction, g, renderX, renderY);
			}
			break;
		case 2: // 人物攻击
		case 3: // 人物攻击2
		case 4: // 人物攻击3
		case 5: // 人物攻击4
		case 6: // 技能
		case 7: // 技能2
		case 8: // 受击
			horseAnim.drawSequence(this.direction, g, renderX, renderY);
			break;
		default:
			// Any other state value draws nothing.
			return;
		}
		roleAnim.drawSequence(this.frameIndex, g, renderX, renderY);
	}

	/** 更新战斗逻辑 */
	private void updateCombat() {
		// Only left (2) and right (3) are read here, because forward movement is automatic.
		int inputDir = -1;
		if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
			inputDir = 2;
		} else if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
			inputDir = 3;
		}
		// Script register 10 equal to 1 is what allows attack and skill input; it gates movement
		// too.
		if (GameCanvas.instance.script.registers[10] == 1) {
			if (GameCanvas.isPressed(32768) || GameCanvas.isPressed(64)) {
				queueAttack();
			} else if (GameCanvas.isPressed(4)) {
				useSkill(0);
			}
		}
		// While path walking (state 1) these two menu keys are ignored. The second one shows a
		// dialog and skips the rest of this update.
		if (state != 1) {
			if (GameCanvas.isPressed(0x080000)) {
				GameCanvas.instance.enterState(2);
			} else if (GameCanvas.isPressed(0x040000)) {
				GameCanvas.instance.showDialog(5, 0);
				return;// 停止更新
			}
		}
		// 更新 buff
		if (boostTimer > 0) {
			boostTimer--;
		} else {
			boosted = false;
		}
		if (guardTimer > 0) {
			guardTimer--;
		} else {
			guarded = false;
		}
		int power = this.attackPower;
		if (boosted) {
			// A boost raises power by 30% with integer division: 50 becomes 65 and 65 becomes 84.
			power = power * 13 / 10;
		}
		this.canBeHit = true;
		// Direction is forced to 0 (up) every update, so attack sequences in this mode always use
		// the upward variants.
		this.direction = 0;// 朝上自动前进
		if (state != 9) {
			// Moves the hero 2 pixels up and moves the camera by the same amount so the hero keeps
			// its place on screen; if the tile ahead blocks the move, the hero goes straight to
			// the death state.
			if (tryShift(0, 2)) {
				GameCanvas.map.cameraY -= 2;
				this.roleAnim.playSequence(0, -1);
				this.horseAnim.playSequence(0, -1);
				if (inputDir > 1 && inputDir < 4) {// 左2右3
					if (GameCanvas.instance.script.registers[10] == 1) {
						// The sideways step is tried first; the camera then scrolls only when the
						// hero is within scrollMargin of either edge of the 240-pixel view.
						tryShift(inputDir, this.step);
						if (inputDir == 2) {
							if (x - GameCanvas.map.cameraX < GameCanvas.map.scrollMargin) {
								GameCanvas.map.cameraX -= this.step;
							}
						} else if (inputDir == 3) {
							if (x - GameCanvas.map.cameraX > 240 - GameCanvas.map.scrollMargin) {
								GameCanvas.map.cameraX += this.step;
							}
						}
					}
				}
			} else {
				// 被挡住无法前进
				this.state = 9;
			}
		}
		/// 状态切换
		switch (this.state) {
		// Standing is the only state that allows attacks again.
		case 0:// 站立
			this.canAttack = true;
			this.hitbox = this.roleAnim.getSequence(this.direction);
			break;
		case 2:// 人物攻击
			this.frameIndex = this.direction + 4;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			// Damage is applied on each update that lands on hitbox frames 1 or 2, at the plain
			// power value.
			if (this.hitbox.index == 1 || this.hitbox.index == 2) {
				this.canBeHit = false;
				this.hitEnemies(power);
			}
			// When the sequence ends, a queued press moves on to the next step of the chain: 2, 3,
			// 4, 5, then 7.
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 3;// 人物攻击2
				} else {
					state = 0;// 站立
				}
			}
			break;
		case 3:// 人物攻击2
			this.frameIndex = this.direction + 16;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			// Chain steps 2 to 4 deal 120% power; with power 65 that is 78.
			if (this.hitbox.index == 1) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				if (this.comboQueued == true) {
					comboQueued = false;
					state = 4;// 人物攻击3
				} else {
					state = 0;// 站立
				}
			}
			break;
		case 4:// 人物攻击3
			this.frameIndex = this.direction + 28;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 5;// 人物攻击4
				} else {
					this.state = 0;
				}
			}
			break;
		case 5:// 人物攻击4
			this.frameIndex = this.direction + 32;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1 || this.hitbox.index == 2) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				if (this.comboQueued == true) {
					this.comboQueued = false;
					// After the fourth attack a queued press leads into state 7 rather than ending
					// the chain.
					this.state = 7;
				} else {
					this.state = 0;
				}
			}
			break;
		case 6:// 施放技能
			this.frameIndex = this.direction + 20;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			this.canBeHit = false;
			// The skill deals a flat 120 on every update it plays, regardless of power, and the
			// hero cannot be hit meanwhile.
			this.hitEnemies(120);
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.comboQueued = false;
				state = 0;// 站立
				GameCanvas.instance.slowMotion = false;
			}
			break;
		case 7:// 施放技能2
			this.frameIndex = this.direction + 24;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			// State 7 only deals damage on frames 4 and 5, at 150% power: 65 gives 97.
			if (this.hitbox.index == 4 || this.hitbox.index == 5) {
				this.canBeHit = false;
				this.hitEnemies(power * 15 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.comboQueued = false;
				state = 0;
			}
			break;
		case 8:// 受击
			this.frameIndex = this.direction + 8;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			// A hit reaction cannot be cancelled; it returns to standing once its sequence
			// finishes.
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.comboQueued = false;
				this.state = 0;// 站立
			}
			break;
		case 9: // 死亡
			// Death stops slow motion and blocks both attacking and being hit. Once the death
			// sequence is idle, the dialog call repeats on every later update.
			GameCanvas.instance.slowMotion = false;
			this.frameIndex = this.direction + 12;
			this.canBeHit = false;
			this.canAttack = false;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				GameCanvas.instance.showDialog(4, 0);
			}
			break;
		default:
			break;
		}
	}

	/** 更新脚本驱动动画 */
	private void updateScripted() {
		int power;
		// The step's action is repeated every update. queueAttack therefore keeps comboQueued set
		// while an attack plays, so each attack step runs the full chain 2, 3, 4, 5, 7, and only
		// the end of state 7 moves scriptStep forward. Skill steps move it forward when the skill
		// ends.
		switch (scriptStep) {
		case 0:
			direction = 3;
			useSkill(1);
			break;
		case 1:
			direction = 3;
			queueAttack();
			break;
		case 2:
			direction = 2;
			queueAttack();
			break;
		case 3:
			direction = 3;
			queueAttack();
			break;
		case 4:
			direction = 2;
			queueAttack();
			break;
		case 5:
			direction = 2;
			useSkill(1);
			break;
		case 6:
			// scriptStep is moved forward before the load so that later updates hit the early
			// return of step 7 and the end script is loaded only once.
			scriptStep++;
			GameCanvas.instance.script.load("/script/mapend");
			break;
		case 7:// 已加载结束脚本，不再处理
			return;
		default:
			break;
		}
		// 更新 buff
		if (this.boostTimer > 0) {
			--this.boostTimer;
		} else {
			this.boosted = false;
		}
		if (this.guardTimer > 0) {
			--this.guardTimer;
		} else {
			this.guarded = false;
		}
		power = this.attackPower;
		if (this.boosted) {
			power = power * 13 / 10;
		}
		this.canBeHit = true;
		switch (state) {
		case 0:// 站立
			this.canAttack = true;
			this.hitbox = this.roleAnim.getSequence(this.direction);
			break;
		case 2:// 人物攻击
			this.frameIndex = 4 + this.direction;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1 || this.hitbox.index == 2) {
				this.canBeHit = false;
				this.hitEnemies(power);
			}
			if (this.roleAnim.isSequenceIdle(frameIndex)) {
				// Resetting both direction sequences makes idle or walk start from its first frame
				// after the action. moveWithinBounds(true) then passes a move attempt to tryMove.
				this.roleAnim.getSequence(direction).reset();
				this.horseAnim.getSequence(direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 3;
				} else {
					state = 0;// 站立
				}
			}
			break;
		case 3:// 人物攻击2
			this.frameIndex = this.direction + 16;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 4;// 人物攻击3
				} else {
					this.state = 0;
				}
			}
			break;
		case 4:// 人物攻击3
			this.frameIndex = this.direction + 28;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 5;// 人物攻击4
				} else {
					this.state = 0;
				}
			}
			break;
		case 5:// 人物攻击4
			this.frameIndex = this.direction + 32;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1 || this.hitbox.index == 2) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 7;
				} else {
					this.state = 0;
				}
			}
			break;
		case 6:// 技能
			this.frameIndex = this.direction + 20;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			this.canBeHit = false;
			this.hitEnemies(120);
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				this.comboQueued = false;
				this.state = 0;
				// The skill end also calls startCombo and turns off slow motion before moving the
				// script on.
				GameCanvas.instance.startCombo();
				GameCanvas.instance.slowMotion = false;
				++scriptStep;
			}
			break;
		case 7:// 技能2
			this.frameIndex = this.direction + 24;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			roleAnim.playSequence(frameIndex, 1);
			if (this.hitbox.index == 4 || this.hitbox.index == 5) {
				this.canBeHit = false;
				this.hitEnemies(power * 15 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				this.comboQueued = false;
				this.state = 0;
				++scriptStep;
			}
			break;
		default:
			break;
		}
		// In this mode the camera always follows the hero; anchor targets are not consulted.
		GameCanvas.map.followHero();
	}

	public final void update() {
		if (locked) {
			// lockFlashTimer and the lock sequence advance only while locked is set.
			GameCanvas.instance.lockFlashTimer++;
			lockEffect.playSequence(0, -1);
		}
		if (hitCooldown > 0) {
			hitCooldown--;
		}
		// Maps 10 and 99 return early, so the four-way input and path walking below never run on
		// them.
		if (GameCanvas.map.mapId == 10) {
			updateCombat();
			return;
		}
		if (GameCanvas.map.mapId == 99) {
			updateScripted();
			return;
		}
		int inputDir = -1;// 方向键输入
		// Keys are checked in the order up, down, left, right, and each direction accepts two key
		// codes; the first held one wins.
		if (GameCanvas.isHeld(2048) || GameCanvas.isHeld(8)) {
			inputDir = 0;
		} else if (GameCanvas.isHeld(4096) || GameCanvas.isHeld(512)) {
			inputDir = 1;
		} else if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32)) {
			inputDir = 2;
		} else if (GameCanvas.isHeld(16384) || GameCanvas.isHeld(128)) {
			inputDir = 3;
		}
		if (GameCanvas.instance.script.registers[10] == 1) {
			if (GameCanvas.isPressed(32768) || GameCanvas.isPressed(64)) {
				queueAttack();
			} else if (GameCanvas.isPressed(4)) {
				// On map 1 the skill key uses skill 1, which costs no mp but still needs mp to be
				// full.
				if (GameCanvas.map.mapId == 1) {
					useSkill(1);
				} else {
					useSkill(0);// 技能（MP）
				}
			}
		}
		if (state != 1) {
			if (GameCanvas.isPressed(0x080000)) {
				GameCanvas.instance.enterState(2);
			} else if (GameCanvas.isPressed(0x040000)) {
				GameCanvas.instance.showDialog(5, 0);
				return;// 停止更新
			}
		}
		// 更新 buff
		if (boostTimer > 0) {
			--this.boostTimer;
		} else {
			this.boosted = false;
		}
		if (guardTimer > 0) {
			this.guardTimer--;
		} else {
			this.guarded = false;
		}
		int power = this.attackPower;
		if (this.boosted) {
			power = power * 13 / 10;
		}
		this.canBeHit = true;
		switch (state) {
		case 0: // 站立
			this.canAttack = true;
			this.hitbox = this.roleAnim.getSequence(this.direction);
			// Standing turns and moves the hero only when script register 10 allows input;
			// moveUnlessBlocked stops movement into a monster just ahead.
			if (inputDir > -1 && inputDir < 4 && GameCanvas.instance.script.registers[10] == 1) {
				this.direction = inputDir;
				this.roleAnim.playSequence(inputDir, -1);
				this.horseAnim.playSequence(inputDir, -1);
				this.moveUnlessBlocked(true);
			}
			break;
		case 1:// 寻路
			this.canAttack = false;
			this.hitbox = this.roleAnim.getSequence(this.direction);
			// On reaching the goal tile the hero drops back to standing and the paused script
			// resumes. The move-list handling below still runs in the same update.
			if (this.getTileX() == this.goalX && this.getTileY() == this.goalY) {
				this.setState(0);
				GameCanvas.instance.script.paused = false;
			}
			// When the move list runs out, buildPath makes the next leg; otherwise one stored
			// direction is taken each update and walked with tile checks off.
			if (this.moveIndex >= this.moves.length) {
				this.buildPath();
			} else {
				this.direction = this.moves[moveIndex++];
				roleAnim.playSequence(direction, -1);
				horseAnim.playSequence(direction, -1);
				this.moveWithinBounds(false);
			}
			break;
		case 2:// 人物攻击
			this.frameIndex = 4 + this.direction;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1 || this.hitbox.index == 2) {
				this.canBeHit = false;
				this.hitEnemies(power);
			}
			if (this.roleAnim.isSequenceIdle(frameIndex)) {
				this.roleAnim.getSequence(direction).reset();
				this.horseAnim.getSequence(direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 3;
				} else {
					state = 0;// 站立
				}
			}
			break;
		case 3:// 人物攻击2
			this.frameIndex = this.direction + 16;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 4;// 人物攻击3
				} else {
					this.state = 0;
				}
			}
			break;
		case 4:// 人物攻击3
			this.frameIndex = this.direction + 28;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 5;// 人物攻击4
				} else {
					this.state = 0;
				}
			}
			break;
		case 5:// 人物攻击4
			this.frameIndex = this.direction + 32;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.hitbox.index == 1 || this.hitbox.index == 2) {
				this.canBeHit = false;
				this.hitEnemies(power * 12 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				if (this.comboQueued == true) {
					this.comboQueued = false;
					this.state = 7;
				} else {
					this.state = 0;
				}
			}
			break;
		case 6:// 技能
			this.frameIndex = this.direction + 20;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			this.canBeHit = false;
			this.hitEnemies(120);
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				this.comboQueued = false;
				this.state = 0;
				GameCanvas.instance.startCombo();
				GameCanvas.instance.slowMotion = false;
			}
			break;
		case 7:// 技能2
			this.frameIndex = this.direction + 24;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			roleAnim.playSequence(frameIndex, 1);
			if (this.hitbox.index == 4 || this.hitbox.index == 5) {
				this.canBeHit = false;
				this.hitEnemies(power * 15 / 10);
			}
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.roleAnim.getSequence(this.direction).reset();
				this.horseAnim.getSequence(this.direction).reset();
				this.moveWithinBounds(true);
				this.comboQueued = false;
				this.state = 0;
			}
			break;
		case 8:// 受击
			this.frameIndex = this.direction + 8;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				this.comboQueued = false;
				this.state = 0;// 站立
			}
			break;
		case 9: // 死亡
			GameCanvas.instance.slowMotion = false;
			this.frameIndex = this.direction + 12;
			this.canBeHit = false;
			this.canAttack = false;
			this.hitbox = this.roleAnim.getSequence(this.frameIndex);
			this.roleAnim.playSequence(this.frameIndex, 1);
			if (this.roleAnim.isSequenceIdle(this.frameIndex)) {
				GameCanvas.instance.showDialog(4, 0);
			}
			break;
		}
		// Free camera follow only when no target is set; otherwise moveWithinBounds places the
		// camera.
		if (GameCanvas.instance.anchorX == -1 && GameCanvas.instance.anchorY == -1) {
			GameCanvas.map.followHero();
		}
	}

	/** 限制镜头在目标点附近，并在不越界时移动 */
	private void moveWithinBounds(boolean checkTiles) {
		// An anchor is active only when both coordinates differ from -1. The camera first follows
		// the hero and is then clamped to within 200 pixels of the anchor on each axis.
		if (GameCanvas.instance.anchorX != -1 && GameCanvas.instance.anchorY != -1) {
			GameCanvas.map.followHero();
			if (GameCanvas.map.cameraX < GameCanvas.instance.anchorX - 200) {
				GameCanvas.map.cameraX = GameCanvas.instance.anchorX - 200;
				// A move is refused only if a clamp happened and the hero is now near that view
				// edge. For example, anchorX 500 and cameraX 250 clamps to 300, so a hero at x 320
				// (not above 324) does not move.
				if (x <= GameCanvas.map.cameraX + 24) {
					return;
				}
			}
			if (GameCanvas.map.cameraX > GameCanvas.instance.anchorX + 200) {
				GameCanvas.map.cameraX = GameCanvas.instance.anchorX + 200;
				if (x >= GameCanvas.map.cameraX + 240 - 24) {
					return;
				}
			}
			if (GameCanvas.map.cameraY < GameCanvas.instance.anchorY - 200) {
				GameCanvas.map.cameraY = GameCanvas.instance.anchorY - 200;
				if (y <= GameCanvas.map.cameraY + 48) {
					return;
				}
			}
			if (GameCanvas.map.cameraY > GameCanvas.instance.anchorY + 200) {
				GameCanvas.map.cameraY = GameCanvas.instance.anchorY + 200;
				// The view is taken as 320 pixels tall, with a 70-pixel margin at the bottom
				// against 48 at the top.
				if (y >= GameCanvas.map.cameraY + 320 - 70) {
					return;
				}
			}
		}
		//// 越界调整
		switch (this.direction) {// 0:上 1:下 2:左 3:右
		case 0:
			if (this.y <= 48) {
				return;
			}
			break;
		case 2:
			if (this.x <= 24) {
				return;
			}
			break;
		case 3:
			if (this.x >= GameCanvas.map.worldWidth - 24) {
				return;
			}
			break;
		}
		this.tryMove(checkTiles);
	}

	private void moveUnlessBlocked(boolean checkTiles) {
		boolean blocked = false;
		// Only Monster2 actors whose state is not 5 can block. Up and down look 28 pixels ahead
		// within 16 pixels sideways; left and right look only 8 pixels ahead within 20 pixels
		// vertically.
		for (int npcIndex = 0; npcIndex < GameCanvas.actors.size(); ++npcIndex) {
			if (GameCanvas.actors.elementAt(npcIndex) instanceof Monster2) {
				Monster2 monster = (Monster2) GameCanvas.actors.elementAt(npcIndex);
				if (monster.state != 5) {
					switch (this.direction) {
					case 0:// 上
						// Example: a hero at (100,200) facing up is blocked by a monster at
						// (110,180), since 180 lies in (172,200] and the 10-pixel offset is under
						// 16.
						if (monster.y <= this.y && monster.y > this.y - 28 && Math.abs(monster.x - this.x) < 16) {
							blocked = true;
						}
						break;
					case 1:// 下
						if (monster.y >= this.y && monster.y < this.y + 28 && Math.abs(monster.x - this.x) < 16) {
							blocked = true;
						}
						break;
					case 2:// 左
						if (monster.x <= this.x && monster.x > this.x - 8 && Math.abs(monster.y - this.y) < 20) {
							blocked = true;
						}
						break;
					case 3:// 右
						if (monster.x >= this.x && monster.x < this.x + 8 && Math.abs(monster.y - this.y) < 20) {
							blocked = true;
						}
						break;
					}
					// The scan stops at the first blocking monster.
					if (blocked) {
						break;
					}
				}
			}
		}
		if (!blocked) {
			this.moveWithinBounds(checkTiles);
		}
	}

	private void hitEnemies(int damage) {
		// Every Monster2 that collides with the hero's current hitbox takes the full damage; the
		// others are left alone.
		for (int i = 0; i < GameCanvas.actors.size(); ++i) {
			if (GameCanvas.actors.elementAt(i) instanceof Monster2) {
				Monster2 monster = (Monster2) GameCanvas.actors.elementAt(i);
				if (this.collidesWith(monster)) {
					monster.takeDamage(damage);
				}
			}
		}
	}

	public final void onPathFound() {
		// Sets up walking once a path has been found: the path index starts at 1, the move list is
		// built, and the hero enters state 1, which uses that list.
		this.pathIndex = 1;
		this.buildPath();
		setState(1);
	}

	private void setState(int newState) {
		switch (newState) {
		case 0:
			step = 4;
			// The banks are loaded only on the first entry into standing; later calls reuse them.
			if (roleAnim == null) {
				roleAnim = new ActionBank("/hero/role.bin");
				horseAnim = new ActionBank("/hero/horse1.bin");
				lockEffect = new ActionBank("/eff/lock.bin");
			}
			break;
		default:
			break;
		}
		// Entering any other state only sets the number; step and the banks keep their values.
		this.state = newState;
	}

	protected final void initStats() {
		if (GameCanvas.map.mapId == 99) {
			scriptStep = 0;
		}
		int hpLevel = GameCanvas.instance.skillLevels[0];
		// Each level adds 1000 hp: level 2 gives 3000. Attack grows by 50 and defense by 10 per
		// level.
		maxHp = 1000 * (hpLevel + 1);
		hp = maxHp;
		maxMp = 100;
		mp = maxMp;
		int attackLevel = GameCanvas.instance.skillLevels[2];
		int defenseLevel = GameCanvas.instance.skillLevels[3];
		attackPower = 50 * (attackLevel + 1);
		defense = 10 * (defenseLevel + 1);
		boosted = false;
		guarded = false;
		boostTimer = 0;
		guardTimer = 0;
		// setState(0) also loads the animation banks, so this call must come before the first draw
		// or update.
		setState(0);
	}

	/** 按等级重新计算属性 */
	public final void recalcStats() {
		int hpLevel = GameCanvas.instance.skillLevels[0];
		maxHp = 1000 * (hpLevel + 1);
		hp = maxHp;
		int attackLevel = GameCanvas.instance.skillLevels[2];
		int defenseLevel = GameCanvas.instance.skillLevels[3];
		attackPower = 50 * (attackLevel + 1);
		defense = 10 * (defenseLevel + 1);
	}

	/**
	 * Start and goal are stored as tile coordinates; the request is handed to the shared path
	 * finder queue.
	 */
	public final void setDestination(int destX, int destY) {
		startX = getTileX();
		startY = getTileY();
		goalX = destX;
		goalY = destY;
		GameCanvas.pathFinder.enqueue(this);
	}

	/** 受攻击
	 * @param amount
	 *            伤害值
	 * @param type
	 *            为1时受受击冷却限制 */
	public final void takeDamage(int amount, int type) {
		// Hits are ignored during invulnerable frames and on map 99.
		if (!canBeHit || GameCanvas.map.mapId == 99) {
			return;
		}
		// Only type-1 hits use the 4-update cooldown; other types neither check it nor set it.
		if (type == 1) {
			if (this.hitCooldown > 0) {
				return;
			}
			this.hitCooldown = 4;
		}
		int def = this.defense;
		if (this.guarded) {
			// Guard raises defense by 30%. Damage is amount minus defense, with a minimum of 1.
			// Defense 30 guarded becomes 39, so 40 deals 1 and 100 deals 61.
			def = def * 13 / 10;
		}
		int damage = 1;
		if (amount > def) {
			damage = amount - def;
		}
		this.hp -= damage;
		if (this.hp <= 0) {
			this.state = 9; // 死亡
			this.canAttack = false;
		} else if (this.state == 0) { // 站立
			this.state = 8; // 受击
		}
	}

	public final void activateBoost() {
		this.boosted = true;
		// Both buffs last 1000 updates and each one cancels the other.
		this.boostTimer = 1000;
		this.guarded = false;
		this.guardTimer = 0;
	}

	public final void activateGuard() {
		this.guarded = true;
		this.guardTimer = 1000;
		this.boosted = false;
		this.boostTimer = 0;
	}

	/** 恢复:重生 */
	public final void respawn() {
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		this.boosted = false;
		this.guarded = false;
		this.boostTimer = 0;
		this.guardTimer = 0;
		this.canAttack = true;
		// mp and canAttack are restored just before this call, so the free skill always fires,
		// with slow motion unless on map 10. On map 10 the stage is also restarted.
		this.useSkill(1);
		if (GameCanvas.map.mapId == 10) {
			GameCanvas.instance.restartStage();
		}
	}

}
