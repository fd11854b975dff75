/*
 * Enemy actors: one static table per attribute, filled from /monster/monster.bin by
 * loadMonsterData, which must run before spawnByName because createMonster reads maxHealths,
 * monsterSizes and monsterNames. Each tick, update() skips most off-screen monsters, sends kind 3
 * monsters on maps other than 99 to updateState, and otherwise runs its own state machine. Both
 * state machines call setState to arm per-state timers, and both end in tryAggro unless a branch
 * returns first. Chasing spans calls: state 2 queues the monster on GameCanvas.pathFinder,
 * onPathFound builds the step list, and states 0 and 1 consume moves one entry per tick through
 * tryMove, move and the passability probe in isPathClear. takeDamage puts the monster into a hurt
 * or knockback state, and the death state ends in die(), which drops loot and removes it from
 * GameCanvas.actors.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import game.action.ActionBank;
import game.util.GameUtil;

/**
 * Each spawned monster holds its type index in typeIndex, and that index selects a row in every
 * static table below. Direction values follow move(): 0 adds to y, 1 subtracts from y, 2 adds to
 * x, 3 subtracts from x.
 */
public final class Monster2 extends GameObject {
	/**
	 * Parallel per-type tables indexed by typeIndex. All ten are allocated together with the entry
	 * count read in loadMonsterData.
	 */
	public static String[] monsterNames;
	public static String[] monsterLabels;
	public static byte[] monsterKinds;
	public static byte[] monsterTiers;
	public static short[] attackPowers;
	public static short[] defensePowers;
	public static byte[] monsterSizes;
	public static byte[] attackRanges;
	public static short[] maxHealths;
	public static short[] spawnDamages;
	/**
	 * Starts at maxHealths[type]. It is a short, so takeDamage subtracts into a narrowed value.
	 */
	public short health;
	/**
	 * Sequence index passed to bodyAnimation. Walking uses direction, attacking uses 4 +
	 * direction, and hurt, knockback and death use 8 or more + direction * 3.
	 */
	public int animFrame;
	public ActionBank bodyAnimation;
	public ActionBank overlayAnimation;
	/**
	 * Set by setState(2) and cleared after the first state 2 tick, so the path finder queue
	 * receives this monster once per request.
	 */
	private boolean pathRequestPending;
	/**
	 * Counts down the hurt state (8 ticks) and the knockback state (12 ticks).
	 */
	private int recoveryTimer;
	/**
	 * Death animation counter, set to 12 by setState(5). It drives the death frame offset (12 -
	 * deathTimer) / 4.
	 */
	private int deathTimer;
	private int attackCooldown;
	private int chaseTimer;
	private int blinkTimer;
	/**
	 * Ticks of state 8 before the Monster object is spawned at the hero position.
	 */
	private int spawnTimer;
	/**
	 * Ticks left in the charge state 9, set to 30.
	 */
	private int chargeTimer;
	/**
	 * Re-armed by tryAggro on entering state 3 and cleared by attackPlayer after one hit, so each
	 * attack deals contact damage at most once.
	 */
	private boolean canAttackPlayer;
	private boolean finishedDying;
	public boolean onScreen;
	/**
	 * Spawn pixel position that pickWanderRoute measures its 32 pixel offsets against.
	 */
	private int homeX;
	private int homeY;
	private boolean useAltDeath;
	/**
	 * Ticks left in idle state 7, set to 10 by setState(7) and zeroed by takeDamage.
	 */
	private int idleTimer;
	/**
	 * Ticks of activity in update() before the monster drops into idle state 7. It is randomized
	 * at spawn and reset to 20 after idling and after each hit.
	 */
	private int wanderTimer;
	public int spawnFlag;

	/**
	 * Private, so instances come only from createMonster via spawnByName.
	 */
	private Monster2() {
		this.canAttackPlayer = true;
		this.finishedDying = false;
		this.onScreen = true;
	}

	/**
	 * Returns null for an index outside the tables, which includes the -1 that indexOf gives for
	 * an unknown name.
	 */
	private static Monster2 createMonster(final int type, final int tileX, final int tileY) {
		if (type <= -1 || type >= Monster2.monsterNames.length) {
			return null;
		}
		final Monster2 monster = new Monster2();
		monster.typeIndex = type;
		monster.health = Monster2.maxHealths[type];
		// tile coordinates to pixel position inside the tile
		monster.x = (tileX << 4) + 8;
		// Tile to pixel: tile (3, 2) gives x = 48 + 8 = 56 and y = 32 + 12 = 44. The same point is
		// stored as the home position for wandering.
		monster.y = (tileY << 4) + 12;
		monster.homeX = monster.x;
		monster.homeY = monster.y;
		// setState(0) clears path, moves and moveIndex, so the first update starts by picking a
		// wander route.
		monster.setState(0);
		// Size s gives 16 >> s steps of 2^s pixels each, which always covers 16 pixels. For
		// example, size 2 gives 4 steps of 4 pixels.
		monster.stepsPerTile = 16 >> Monster2.monsterSizes[type];
		monster.step = powerOfTwo(Monster2.monsterSizes[type]);
		GameCanvas.instance.loadMonsterEffect(monster.typeIndex);
		GameCanvas.instance.loadHorseEffect(monster.typeIndex);
		monster.direction = 1;
		monster.wanderTimer = GameUtil.randomInt(1, 20);
		// Types 4 to 10 and 16 also get an overlay drawn under the body. Any type not listed keeps
		// a null bodyAnimation, and draw() then skips it.
		switch (monster.typeIndex) {
			case 0: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim0;
				break;
			}
			case 1: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim1;
				break;
			}
			case 2: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim2;
				break;
			}
			case 3: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim3;
				break;
			}
			case 4: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim4;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 5: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim5;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 6: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim6;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 7: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim7;
				monster.overlayAnimation = GameCanvas.instance.heroHorseAnim;
				break;
			}
			case 8: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim8;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 9: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim9;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 10: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim10;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 11: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim11;
				break;
			}
			case 12: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim12;
				break;
			}
			case 13: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim13;
				break;
			}
			case 14: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim1;
				// Type 14 starts with step 0 in state 6. In update(), state 6 only refreshes frame
				// and hitbox, so this type stays in place.
				monster.step = 0;
				monster.setState(6);
				break;
			}
			case 15: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim15;
				break;
			}
			case 16: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim10;
				monster.overlayAnimation = GameCanvas.instance.horseAnim;
				break;
			}
			case 17: {
				monster.bodyAnimation = GameCanvas.instance.monsterAnim3;
				break;
			}
		}
		return monster;
	}

	public final void takeDamage(final int damage) {
		// Hits are ignored while hurt (4), dying (5), in knockback (11) or spawning (8), and for
		// the type whose name equals this literal.
		if (this.state == 5 || this.state == 4 || this.state == 11 || this.state == 8 || this.typeIndex == indexOf("\u72d9\u51fb\u624b")) {
			return;
		}
		// Damage above defense subtracts the excess, and anything else costs exactly 1. With
		// defense 4, a hit of 10 removes 6 and a hit of 3 removes 1.
		if (damage > Monster2.defensePowers[this.typeIndex]) {
			this.health -= damage - Monster2.defensePowers[this.typeIndex];
		} else {
			--this.health;
		}
		// Kind 3 monsters that survive a hit in hero state 6 or 7 go to knockback (state 11, 12
		// ticks). The exception is types 6 to 10, which take the short hurt state (4, 8 ticks).
		if ((GameCanvas.hero.state == 6 || GameCanvas.hero.state == 7) && Monster2.monsterKinds[this.typeIndex] == 3 && this.health > 0) {
			switch (this.typeIndex) {
				case 6:
				case 7:
				case 8:
				case 9:
				case 10: {
					this.setState(4);
					break;
				}
				default: {
					this.setState(11);
					break;
				}
			}
		} else {
			this.setState(4);
		}
		// Every accepted hit adds 2 rage, including the one that brings health to zero or below.
		GameCanvas.instance.addRage(2);
		// Types 6 to 12 and 17 always take over the target display. The other listed types claim
		// it only when targetType is -1, and type 15 never does.
		switch (this.typeIndex) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 17: {
				GameCanvas.instance.setTarget(this.typeIndex, this.health);
				break;
			}
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 14:
			case 16: {
				if (GameCanvas.instance.targetType == -1) {
					GameCanvas.instance.setTarget(this.typeIndex, this.health);
					break;
				}
				break;
			}
		}
		// Restarts the wander countdown so the monster does not fall into idle state 7 straight
		// after a hit.
		this.idleTimer = 0;
		this.wanderTimer = 20;
	}

	/**
	 * Recursive 2^n. For example, n = 3 gives 1 << 3 = 8. The recursion stops only at 0, so n must
	 * be non-negative.
	 */
	private static int powerOfTwo(final int n) {
		if (n == 0) {
			return 1;
		}
		return powerOfTwo(n - 1) << 1;
	}

	public static Monster2 spawnByName(final String name, final int tileX, final int tileY) {
		// An unknown name makes indexOf return -1, and createMonster then returns null.
		return createMonster(indexOf(name), tileX, tileY);
	}

	// Reads the monster table; the first byte holds the number of entries. Load errors are ignored.
	public static void loadMonsterData() {
		try {
			final DataInputStream stream = new DataInputStream(Monster2.class.getResourceAsStream("/monster/monster.bin"));
			// The entry count is one signed byte and sizes all ten tables.
			final byte count = stream.readByte();
			Monster2.monsterNames = new String[count];
			Monster2.monsterLabels = new String[count];
			Monster2.monsterKinds = new byte[count];
			Monster2.monsterTiers = new byte[count];
			Monster2.attackPowers = new short[count];
			Monster2.defensePowers = new short[count];
			Monster2.monsterSizes = new byte[count];
			Monster2.attackRanges = new byte[count];
			Monster2.maxHealths = new short[count];
			Monster2.spawnDamages = new short[count];
			// The record field order is name, label, kind, tier, max health, attack, defense,
			// size, range and spawn damage. This differs from the declaration order above, so
			// readers of the file must follow this loop.
			for (int i = 0; i < count; ++i) {
				Monster2.monsterNames[i] = GameUtil.readString(stream);
				Monster2.monsterLabels[i] = GameUtil.readString(stream);
				Monster2.monsterKinds[i] = stream.readByte();
				Monster2.monsterTiers[i] = stream.readByte();
				Monster2.maxHealths[i] = stream.readShort();
				Monster2.attackPowers[i] = stream.readShort();
				Monster2.defensePowers[i] = stream.readShort();
				Monster2.monsterSizes[i] = stream.readByte();
				Monster2.attackRanges[i] = stream.readByte();
				Monster2.spawnDamages[i] = stream.readShort();
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	public final void draw(final Graphics graphics) {
		if (this.bodyAnimation == null) {
			return;
		}
		// Screen-relative position. Monsters more than 64 pixels outside the window from -64 to
		// 304 horizontally and -64 to 384 vertically are not drawn.
		final int dx = this.x - GameCanvas.map.cameraX;
		final int dy = this.y - GameCanvas.map.cameraY;
		if (dx < -64 || dy < -64 || dx > 304 || dy > 384) {
			return;
		}
		// During the last 7 ticks of the 28-tick death blink, timer values 2, 3, 6 and 7 skip
		// drawing, which makes the sprite flicker.
		if (this.blinkTimer > 0 && this.blinkTimer < 8 && this.blinkTimer % 4 > 1) {
			return;
		}
		// The overlay is drawn first, using direction as its sequence, and the body is drawn over
		// it at the same point shifted 42 pixels down.
		if (this.overlayAnimation != null) {
			this.overlayAnimation.drawSequence(this.direction, graphics, dx, dy + 42);
		}
		this.bodyAnimation.drawSequence(this.animFrame, graphics, dx, dy + 42);
		// A blood sequence is added on top for every drawn frame of the hurt state.
		if (this.state == 4) {
			GameCanvas.instance.bloodAnim.drawSequence(0, graphics, dx, dy + 42);
		}
	}

	/**
	 * Picks the axis with the larger offset from the hero, and ties go to the vertical axis. A
	 * monster at (100, 50) with the hero at (60, 40) has dx 40 and dy 10, which gives direction 2.
	 */
	private void faceTarget() {
		final int dx = this.x - GameCanvas.hero.x;
		final int dy = this.y - GameCanvas.hero.y;
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > 0) {
				this.direction = 2;
			} else {
				this.direction = 3;
			}
		} else if (dy > 0) {
			this.direction = 0;
		} else {
			this.direction = 1;
		}
	}

	/**
	 * Tries the opposite direction first, then the two perpendicular ones in a fixed order,
	 * testing each with canMove(true). If none passes, it settles on the opposite direction. From
	 * direction 0, the order is 1, then 2, then 3, and finally back to 1.
	 */
	private void tryTurn() {
		switch (this.direction) {
			case 0: {
				this.direction = 1;
				if (!this.canMove(true)) {
					this.direction = 2;
					if (!this.canMove(true)) {
						this.direction = 3;
						if (!this.canMove(true)) {
							this.direction = 1;
							break;
						}
						break;
					}
					break;
				}
				break;
			}
			case 1: {
				this.direction = 0;
				if (!this.canMove(true)) {
					this.direction = 3;
					if (!this.canMove(true)) {
						this.direction = 2;
						if (!this.canMove(true)) {
							this.direction = 0;
							break;
						}
						break;
					}
					break;
				}
				break;
			}
			case 2: {
				this.direction = 3;
				if (!this.canMove(true)) {
					this.direction = 1;
					if (!this.canMove(true)) {
						this.direction = 0;
						if (!this.canMove(true)) {
							this.direction = 3;
							break;
						}
						break;
					}
					break;
				}
				break;
			}
			case 3: {
				this.direction = 2;
				if (!this.canMove(true)) {
					this.direction = 0;
					if (!this.canMove(true)) {
						this.direction = 1;
						if (!this.canMove(true)) {
							this.direction = 2;
							break;
						}
						break;
					}
					break;
				}
				break;
			}
		}
	}

	private boolean isPlayerInRange() {
		// State 3 is excluded, so a monster already attacking cannot restart its attack through
		// tryAggro.
		if (this.state == 5 || this.state == 4 || this.state == 11 || this.state == 8 || this.state == 3) {
			return false;
		}
		switch (this.typeIndex) {
			case 1:
			case 14: {
				// Types 1 and 14 use Manhattan distance against attackRange tiles. A range of 3
				// triggers when |dx| + |dy| is below 48 pixels.
				if (Math.abs(this.x - GameCanvas.hero.x) + Math.abs(this.y - GameCanvas.hero.y) < Monster2.attackRanges[this.typeIndex] * 16) {
					return true;
				}
				break;
			}
			default: {
				if (this.collidesWith(GameCanvas.hero)) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	private void attackPlayer() {
		// Types 1 and 14 deal no contact damage here. For other types, damage lands only while the
		// current hitbox sequence index is 1 or 2.
		switch (this.typeIndex) {
			case 1:
			case 14: {
				break;
			}
			default: {
				if ((this.hitbox.index == 1 || this.hitbox.index == 2) && GameCanvas.hero.canBeHit && this.canAttackPlayer) {
					GameCanvas.hero.takeDamage(Monster2.attackPowers[this.typeIndex], 0);
					this.canAttackPlayer = false;
					break;
				}
				break;
			}
		}
	}

	private void tryAggro() {
		// Aggro is blocked in the hurt, dying, knockback, spawn, idle, charge and state 10 states.
		if (this.state == 5 || this.state == 4 || this.state == 11 || this.state == 8 || this.state == 7 || this.state == 10 || this.state == 9) {
			return;
		}
		if (this.isPlayerInRange()) {
			this.canAttackPlayer = true;
			this.setState(3);
			this.faceTarget();
		}
	}

	/**
	 * Only kind 2 monsters react. Within a Manhattan distance of 20 pixels they reverse direction,
	 * and within 100 they keep their direction. In both cases chaseTimer = 10 makes state 0 walk
	 * straight for 10 ticks before resuming its route.
	 */
	private void faceAwayFromShot() {
		final int absDx = Math.abs(this.x - GameCanvas.hero.x);
		final int absDy = Math.abs(this.y - GameCanvas.hero.y);
		switch (Monster2.monsterKinds[this.typeIndex]) {
			case 2: {
				if (absDx + absDy < 20) {
					switch (this.direction) {
						case 0: {
							this.direction = 1;
							break;
						}
						case 1: {
							this.direction = 0;
							break;
						}
						case 2: {
							this.direction = 3;
							break;
						}
						case 3: {
							this.direction = 2;
							break;
						}
					}
					this.chaseTimer = 10;
				} else if (absDx + absDy < 100) {
					this.chaseTimer = 10;
				}
				break;
			}
		}
	}

	/**
	 * Moving vertically compares y with anchorY, and moving horizontally compares x with anchorX,
	 * using a 200 pixel window. The anchor is reset to -1 when a kind 3 monster dies.
	 */
	private boolean isTargetAligned() {
		if (this.direction == 0 || this.direction == 1) {
			if (Math.abs(this.y - GameCanvas.instance.anchorY) < 200) {
				return true;
			}
		} else if (Math.abs(this.x - GameCanvas.instance.anchorX) < 200) {
			return true;
		}
		return false;
	}

	/**
	 * State machine used by kind 3 monsters on maps other than 99. Unlike update(), an attack
	 * leads into the charge (state 9), and getting hurt returns to the state saved in resumeState.
	 */
	private void updateState() {
		switch (this.state) {
			// Idle wander state. It shares its logic with state 0 of update(), minus the special
			// case for the stationary named type.
			case 0: {
				this.animFrame = this.direction;
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				// While chaseTimer runs, the monster walks its current direction and returns
				// before tryAggro.
				if (this.chaseTimer > 0) {
					--this.chaseTimer;
					this.tryMove(true);
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					return;
				}
				// Consumes one precomputed step per tick. A blocked step calls pickWanderRoute,
				// which may leave the old moves in place.
				if (this.moves != null && this.moveIndex < this.moves.length) {
					this.direction = this.moves[this.moveIndex++];
					this.animFrame = this.direction;
					this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					if (!this.tryMove(true)) {
						this.pickWanderRoute();
					}
				} else {
					this.pickWanderRoute();
				}
				// Kind 1 monsters never switch to chasing.
				if (Monster2.monsterKinds[this.typeIndex] != 1 && this.isNearPlayer()) {
					this.setState(1);
					this.moves = null;
					break;
				}
				break;
			}
			case 1: {
				if (!this.isNearPlayer()) {
					this.setState(0);
					return;
				}
				// The path stays valid only while the hero remains on the goal tile. Otherwise
				// state 2 records a new goal and requests a fresh path.
				if (this.moves != null && this.goalX == GameCanvas.hero.getTileX() && this.goalY == GameCanvas.hero.getTileY()) {
					if (this.moveIndex >= this.moves.length) {
						this.buildPath();
						break;
					}
					this.direction = this.moves[this.moveIndex++];
					this.animFrame = this.direction;
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					this.tryMove(true);
					break;
				}
				else {
					this.setState(2);
					break;
				}
			}
			case 2: {
				this.animFrame = this.direction;
				// pathRequestPending makes sure each request is queued once, even though state 2
				// repeats every tick until onPathFound switches to state 1.
				if (this.pathRequestPending) {
					GameCanvas.pathFinder.enqueue(this);
				}
				this.pathRequestPending = false;
				break;
			}
			case 3: {
				// The attack cooldown here is 32 ticks, because only kind 3 monsters run
				// updateState. When it expires, the monster goes into the charge state 9 rather
				// than back to wandering.
				this.animFrame = 4 + this.direction;
				this.bodyAnimation.playSequence(this.animFrame, -1);
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				this.attackPlayer();
				if (this.attackCooldown > 0) {
					--this.attackCooldown;
					break;
				}
				this.attackCooldown = 0;
				this.setState(9);
				break;
			}
			case 4: {
				// For 8 ticks the monster is pushed 1 pixel per tick in its current direction.
				// After that it dies if health is gone, or otherwise resumes.
				this.animFrame = 8 + this.direction * 3;
				this.bodyAnimation.playSequence(this.animFrame, -1);
				if (this.recoveryTimer > 0) {
					--this.recoveryTimer;
					this.move(true, 1);
					break;
				}
				if (this.health <= 0) {
					this.setState(5);
					if (GameUtil.nextPositiveInt() % 2 == 0) {
						this.useAltDeath = true;
						break;
					}
					break;
				}
				else {
					// resumeState is saved only for kind 3 monsters in setState. Any other monster
					// returns to whatever value resumeState already holds.
					this.setState(this.resumeState);
					break;
				}
			}
			case 5: {
				switch (this.typeIndex) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 13:
					case 14:
					case 17: {
						if (this.useAltDeath) {
							// The frame advances every 4 ticks. A deathTimer of 12 gives offset 0
							// and 5 gives (12 - 5) / 4 = 1, so with direction 1 the main death
							// frame is 20 + 3 + 1 = 24.
							this.animFrame = 8 + this.direction * 3 + (12 - this.deathTimer) / 4;
							break;
						}
						this.animFrame = 20 + this.direction * 3 + (12 - this.deathTimer) / 4;
						break;
					}
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 16: {
						this.animFrame = 8 + this.direction * 3 + (12 - this.deathTimer) / 4;
						break;
					}
				}
				this.bodyAnimation.playSequence(this.animFrame, -1);
				// Once the animation has finished, the monster blinks for 28 ticks and then die()
				// removes it.
				if (this.finishedDying) {
					if (this.blinkTimer > 0) {
						--this.blinkTimer;
						break;
					}
					this.die();
					return;
				} else {
					// The listed types slide 2 pixels per tick while falling. The timer stops at
					// 1, so the final offset is (12 - 1) / 4 = 2.
					if (this.deathTimer > 1) {
						switch (this.typeIndex) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 11:
							case 12:
							case 13:
							case 14:
							case 17: {
								this.move(true, 2);
								break;
							}
						}
						--this.deathTimer;
						break;
					}
					// setState(5) raised hitFlashing for kind 3 monsters. It is cleared here when
					// the death animation ends and the 28-tick blink starts.
					GameCanvas.instance.hitFlashing = false;
					this.finishedDying = true;
					this.blinkTimer = 28;
					break;
				}
			}
			case 7: {
				this.animFrame = this.direction;
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				// The monster idles for 10 ticks. It then spawns an effect if its type has spawn
				// damage, and otherwise returns to wandering.
				if (this.idleTimer > 0) {
					--this.idleTimer;
					return;
				}
				if (Monster2.spawnDamages[this.typeIndex] > 0) {
					this.setState(8);
					return;
				}
				this.setState(0);
				return;
			}
			case 8: {
				this.animFrame = this.direction;
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				// The hero stays locked for every tick of the 20-tick spawn state. The lock is
				// released in the same tick that the Monster object carrying spawnDamages is
				// placed at the hero position.
				GameCanvas.hero.locked = true;
				if (this.spawnTimer > 0) {
					--this.spawnTimer;
					return;
				}
				GameCanvas.instance.effects.addElement(new Monster(this.typeIndex, GameCanvas.hero.x, GameCanvas.hero.y, 0, Monster2.spawnDamages[this.typeIndex], 1));
				GameCanvas.hero.locked = false;
				GameCanvas.instance.lockFlashTimer = 0;
				this.setState(0);
				return;
			}
			case 9: {
				// faceTarget then tryTurn. With the monster to the right of the hero, faceTarget
				// picks 2 and tryTurn switches to 3 when canMove allows, so move() subtracts from
				// x.
				this.faceTarget();
				this.tryTurn();
				this.animFrame = this.direction;
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				if (this.chargeTimer > 0) {
					--this.chargeTimer;
					// The monster advances only while isTargetAligned holds. Otherwise the charge
					// timer still runs down in place.
					if (!this.isTargetAligned()) {
						break;
					}
					this.tryMove(true);
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					break;
				}
				else {
					this.setState(7);
					break;
				}
			}
			case 11: {
				// Knockback frames advance every 6 ticks: recoveryTimer 12 gives +0 and 6 gives
				// +1. The monster slides 2 pixels per tick until the timer reaches 1.
				this.animFrame = 9 + this.direction * 3 + (12 - this.recoveryTimer) / 6;
				this.bodyAnimation.playSequence(this.animFrame, -1);
				if (this.recoveryTimer > 1) {
					this.move(true, 2);
					--this.recoveryTimer;
					break;
				}
				if (this.health <= 0) {
					this.setState(5);
					if (GameUtil.nextPositiveInt() % 2 == 0) {
						this.useAltDeath = true;
						break;
					}
					break;
				}
				this.setState(this.resumeState);
				break;
			}
		}
		// Reached only by branches that break. Any branch that returns skips aggro for that tick.
		this.tryAggro();
	}

	public final void update() {
		final int dx = this.x - GameCanvas.map.cameraX;
		final int dy = this.y - GameCanvas.map.cameraY;
		// The on-screen window is 32 pixels narrower on each side than the one draw() uses.
		if (dx >= -32 && dy >= -32 && dx <= 272 && dy <= 352) {
			this.onScreen = true;
		} else {
			this.onScreen = false;
			// Off-screen monsters freeze unless they are hurt, dying, in knockback or spawning, or
			// are kind 3.
			if (this.state != 5 && this.state != 4 && this.state != 11 && this.state != 8 && Monster2.monsterKinds[this.typeIndex] != 3) {
				return;
			}
		}
		// In hero state 1 only dying monsters keep animating.
		if (GameCanvas.hero.state == 1 && this.state != 5) {
			return;
		}
		// Map 99 sends kind 3 monsters through the generic machine below, so there they attack and
		// then wander instead of charging.
		if (Monster2.monsterKinds[this.typeIndex] == 3 && GameCanvas.map.mapId != 99) {
			this.updateState();
			return;
		}
		// Activity cycle: in any state except 5 and 7, including chase and hurt states,
		// wanderTimer counts down to idle state 7. Idle lasts 10 ticks and then returns to state 0
		// with wanderTimer 20.
		switch (this.state) {
			case 7: {
				if (this.idleTimer > 0) {
					--this.idleTimer;
					break;
				}
				this.wanderTimer = 20;
				this.setState(0);
				break;
			}
			case 5: {
				break;
			}
			default: {
				if (this.wanderTimer > 0) {
					--this.wanderTimer;
					break;
				}
				this.setState(7);
				break;
			}
		}
		switch (this.state) {
			case 0: {
				// The type whose name equals this literal holds position in state 0 and only
				// refreshes its frame.
				if (this.typeIndex == indexOf("\u72d9\u51fb\u624b")) {
					this.animFrame = this.direction;
					this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
					break;
				}
				this.animFrame = this.direction;
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				if (this.chaseTimer > 0) {
					--this.chaseTimer;
					this.tryMove(true);
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					return;
				}
				if (this.moves != null && this.moveIndex < this.moves.length) {
					this.direction = this.moves[this.moveIndex++];
					this.animFrame = this.direction;
					this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					if (!this.tryMove(true)) {
						this.pickWanderRoute();
					}
				} else {
					this.pickWanderRoute();
				}
				if (Monster2.monsterKinds[this.typeIndex] != 1 && this.isNearPlayer()) {
					this.setState(1);
					this.moves = null;
					break;
				}
				break;
			}
			case 1: {
				if (!this.isNearPlayer()) {
					this.setState(0);
					return;
				}
				if (this.moves != null && this.goalX == GameCanvas.hero.getTileX() && this.goalY == GameCanvas.hero.getTileY()) {
					if (this.moveIndex >= this.moves.length) {
						this.buildPath();
						break;
					}
					this.direction = this.moves[this.moveIndex++];
					this.animFrame = this.direction;
					this.bodyAnimation.playSequence(this.animFrame, -1);
					if (this.overlayAnimation != null) {
						this.overlayAnimation.playSequence(this.direction, -1);
					}
					this.tryMove(true);
					break;
				}
				else {
					this.setState(2);
					break;
				}
			}
			case 2: {
				this.animFrame = this.direction;
				if (this.pathRequestPending) {
					GameCanvas.pathFinder.enqueue(this);
				}
				this.pathRequestPending = false;
				break;
			}
			case 3: {
				this.animFrame = 4 + this.direction;
				this.bodyAnimation.playSequence(this.animFrame, -1);
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				this.attackPlayer();
				if (this.attackCooldown > 0) {
					--this.attackCooldown;
					break;
				}
				this.attackCooldown = 0;
				// When the cooldown ends, the type named by this literal fires a Monster object
				// with id 2. Its start point depends on direction: (x, y - 32), (x, y), (x - 24, y
				// - 24) or (x + 24, y - 24).
				if (this.typeIndex == indexOf("\u5f13\u7bad\u5175")) {
					switch (this.direction) {
						case 0: {
							GameCanvas.instance.effects.addElement(new Monster(2, this.x, this.y - 32, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
						case 1: {
							GameCanvas.instance.effects.addElement(new Monster(2, this.x, this.y, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
						case 2: {
							GameCanvas.instance.effects.addElement(new Monster(2, this.x - 24, this.y - 24, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
						case 3: {
							GameCanvas.instance.effects.addElement(new Monster(2, this.x + 24, this.y - 24, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
					}
					this.faceAwayFromShot();
					this.setState(0);
					return;
				}
				// This named type fires id 3 from the same offsets but then holds in state 6. Both
				// shooters return before tryAggro.
				if (this.typeIndex == indexOf("\u72d9\u51fb\u624b")) {
					switch (this.direction) {
						case 0: {
							GameCanvas.instance.effects.addElement(new Monster(3, this.x, this.y - 32, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
						case 1: {
							GameCanvas.instance.effects.addElement(new Monster(3, this.x, this.y, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
						case 2: {
							GameCanvas.instance.effects.addElement(new Monster(3, this.x - 24, this.y - 24, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
						case 3: {
							GameCanvas.instance.effects.addElement(new Monster(3, this.x + 24, this.y - 24, this.direction, Monster2.attackPowers[this.typeIndex], 1));
							break;
						}
					}
					this.faceAwayFromShot();
					this.setState(6);
					return;
				}
				// Melee types end the 16-tick attack and go back to wandering.
				this.setState(0);
				break;
			}
			case 4: {
				this.animFrame = 8 + this.direction * 3;
				this.bodyAnimation.playSequence(this.animFrame, -1);
				if (this.recoveryTimer > 0) {
					--this.recoveryTimer;
					this.move(true, 1);
					break;
				}
				if (this.health <= 0) {
					this.setState(5);
					if (GameUtil.nextPositiveInt() % 2 == 0) {
						this.useAltDeath = true;
						break;
					}
					break;
				}
				else {
					// In this machine, recovering from a hurt always returns to state 0, whatever
					// resumeState holds.
					this.setState(0);
					break;
				}
			}
			case 5: {
				switch (this.typeIndex) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 13:
					case 14:
					case 17: {
						if (this.useAltDeath) {
							this.animFrame = 8 + this.direction * 3 + (12 - this.deathTimer) / 4;
							break;
						}
						this.animFrame = 20 + this.direction * 3 + (12 - this.deathTimer) / 4;
						break;
					}
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 16: {
						this.animFrame = 8 + this.direction * 3 + (12 - this.deathTimer) / 4;
						break;
					}
				}
				this.bodyAnimation.playSequence(this.animFrame, -1);
				if (this.finishedDying) {
					if (this.blinkTimer > 0) {
						--this.blinkTimer;
						break;
					}
					this.die();
					return;
				} else {
					if (this.deathTimer > 1) {
						switch (this.typeIndex) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 11:
							case 12:
							case 13:
							case 14:
							case 17: {
								this.move(true, 2);
								break;
							}
						}
						--this.deathTimer;
						break;
					}
					// hitFlashing is not touched here. setState(5) raises it only when the map is
					// not 99, and kind 3 monsters reach this code only on map 99.
					this.finishedDying = true;
					this.blinkTimer = 28;
					break;
				}
			}
			// Holding state: the monster is set here only by type 14 at spawn and by the second
			// named shooter after firing.
			case 6: {
				this.animFrame = this.direction;
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				break;
			}
			// States 7 and 10 return before tryAggro. Type 15 always shows sequence 0 while in
			// them.
			case 7: {
				if (this.typeIndex == 15) {
					this.animFrame = 0;
				} else {
					this.animFrame = this.direction;
				}
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				return;
			}
			case 10: {
				if (this.typeIndex == 15) {
					this.animFrame = 0;
				} else {
					this.animFrame = this.direction;
				}
				this.hitbox = this.bodyAnimation.getSequence(this.animFrame);
				return;
			}
			case 11: {
				this.animFrame = 9 + this.direction * 3 + (12 - this.recoveryTimer) / 6;
				this.bodyAnimation.playSequence(this.animFrame, -1);
				if (this.recoveryTimer > 1) {
					this.move(true, 2);
					--this.recoveryTimer;
					break;
				}
				if (this.health <= 0) {
					this.setState(5);
					if (GameUtil.nextPositiveInt() % 2 == 0) {
						this.useAltDeath = true;
						break;
					}
					break;
				}
				this.setState(this.resumeState);
				break;
			}
		}
		this.tryAggro();
	}

	/**
	 * Arms the timers for the target state before overwriting state, so cases 4 and 11 can still
	 * read the previous state.
	 */
	private final void setState(final int newState) {
		switch (newState) {
			// Entering wander clears any chase route, so the next state 0 tick picks a fresh
			// wander route. chaseTimer is not reset.
			case 0: {
				this.path = null;
				this.moves = null;
				this.moveIndex = 0;
				break;
			}
			// Records the hero tile as goal and the monster's own tile as start for the path
			// finder, and arms pathRequestPending for a single enqueue.
			case 2: {
				this.pathRequestPending = true;
				this.goalX = GameCanvas.hero.getTileX();
				this.goalY = GameCanvas.hero.getTileY();
				this.startX = this.getTileX();
				this.startY = this.getTileY();
				break;
			}
			case 3: {
				if (Monster2.monsterKinds[this.typeIndex] == 3) {
					// Kind 3 attacks last 32 ticks and other kinds 16.
					this.attackCooldown = 32;
					break;
				}
				this.attackCooldown = 16;
				break;
			}
			case 4: {
				if (Monster2.monsterKinds[this.typeIndex] == 3) {
					// This runs before state is overwritten, so resumeState keeps the state the
					// monster was in when it was hit.
					this.resumeState = this.state;
				}
				this.recoveryTimer = 8;
				break;
			}
			case 5: {
				// deathTimer starts at 12. The screen flash is raised only for kind 3 monsters on
				// maps other than 99.
				this.deathTimer = 12;
				if (Monster2.monsterKinds[this.typeIndex] == 3 && GameCanvas.map.mapId != 99) {
					GameCanvas.instance.hitFlashing = true;
					GameCanvas.instance.flashTimer = 0;
					break;
				}
				break;
			}
			case 7: {
				this.idleTimer = 10;
				break;
			}
			case 8: {
				this.spawnTimer = 20;
				break;
			}
			case 9: {
				this.chargeTimer = 30;
				break;
			}
			case 11: {
				if (Monster2.monsterKinds[this.typeIndex] == 3) {
					this.resumeState = this.state;
				}
				this.recoveryTimer = 12;
				break;
			}
		}
		this.state = newState;
	}

	public final void onPathFound() {
		// pathIndex is reset before buildPath reads it. setState(1) has no setup case, so the
		// moves it built survive into state 1.
		this.pathIndex = 1;
		this.buildPath();
		this.setState(1);
	}

	/**
	 * Linear search returning the first exact match, or -1 if none. name must be non-null because
	 * equals is called on it.
	 */
	public static final int indexOf(final String name) {
		for (int i = 0; i < Monster2.monsterNames.length; ++i) {
			if (name.equals(Monster2.monsterNames[i])) {
				return i;
			}
		}
		return -1;
	}

	private final void pickWanderRoute() {
		// Acts only when randomInt(1, 100) returns below 30. Otherwise moves are left unchanged
		// and state 0 tries again on a later tick.
		if (GameUtil.randomInt(1, 100) < 30) {
			final int dx = this.x - this.homeX;
			final int dy = this.y - this.homeY;
			// The route is 2 to 4 tiles in one direction. The x offset is tested before y, so a
			// monster 32 pixels off on both axes gets a horizontal route.
			final int count = GameUtil.randomInt(2, 4);
			int dir;
			// head back towards the spawn point once too far away from it
			if (dx <= -32) {
				dir = 3;
			} else if (dx >= 32) {
				dir = 2;
			} else if (dy <= -32) {
				dir = 1;
			} else if (dy >= 32) {
				dir = 0;
			} else {
				dir = GameUtil.randomInt(0, 3);
			}
			this.path = new int[count];
			for (int j = 0; j < count; ++j) {
				this.path[j] = dir;
			}
			this.buildRoute();
		}
	}

	/**
	 * Expands tile directions into per-step directions. A path of [2, 2, 2] with stepsPerTile 4
	 * gives 12 entries of 2. moveIndex restarts at 0.
	 */
	private final void buildRoute() {
		this.moves = new int[this.path.length * this.stepsPerTile];
		int idx = 0;
		for (int i = 0; i < this.path.length; ++i) {
			for (int j = 0; j < this.stepsPerTile; ++j) {
				this.moves[idx++] = this.path[i];
			}
		}
		this.moveIndex = 0;
	}

	/**
	 * Square test: both axes must be within attackRange tiles. A range of 5 accepts a hero up to
	 * 80 pixels away on x and on y independently, unlike the Manhattan test in isPlayerInRange.
	 */
	private final boolean isNearPlayer() {
		final int absDx = Math.abs(this.x - GameCanvas.hero.x);
		final int absDy = Math.abs(this.y - GameCanvas.hero.y);
		return absDx <= Monster2.attackRanges[this.typeIndex] * 16 && absDy <= Monster2.attackRanges[this.typeIndex] * 16;
	}

	private void dropLoot() {
		// One roll decides everything, so at most one item drops.
		final int roll = GameUtil.randomInt(1, 100);
		switch (this.typeIndex) {
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 17: {
				// Types 6 to 12 and 17: 96 to 100 gives item 1, 91 to 95 item 2, and 86 to 90 item
				// 3. These rolls can never also match 1 to 3 below.
				if (roll > 95) {
					GameCanvas.actors.addElement(new Pickup2(1, this.x, this.y));
					break;
				}
				if (roll > 90) {
					GameCanvas.actors.addElement(new Pickup2(2, this.x, this.y));
					break;
				}
				if (roll > 85) {
					GameCanvas.actors.addElement(new Pickup2(3, this.x, this.y));
					break;
				}
				break;
			}
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
			case 14:
			case 16: {
				break;
			}
			// Type 15 and any index outside both lists return here without a drop.
			default: {
				return;
			}
		}
		// For every type in either list, rolls 1, 2 and 3 give items 6, 5 and 4.
		if (roll == 1) {
			GameCanvas.actors.addElement(new Pickup2(6, this.x, this.y));
			return;
		}
		if (roll == 2) {
			GameCanvas.actors.addElement(new Pickup2(5, this.x, this.y));
			return;
		}
		if (roll == 3) {
			GameCanvas.actors.addElement(new Pickup2(4, this.x, this.y));
		}
	}

	private void die() {
		// Clearing the anchor to -1 changes what isTargetAligned compares against for any
		// remaining kind 3 monsters.
		if (Monster2.monsterKinds[this.typeIndex] == 3) {
			GameCanvas.instance.anchorX = -1;
			GameCanvas.instance.anchorY = -1;
		}
		this.dropLoot();
		// A Pickup object is added at the death position, separate from the loot above.
		GameCanvas.instance.foreEffects.addElement(new Pickup(this.x, this.y));
		GameCanvas.actors.removeElement(this);
		// actorIndex must drop once per removal. Calling die() and removeSelf() on the same
		// monster would count it twice.
		GameCanvas.actorIndex--;
	}

	/**
	 * Removes the monster without loot or the death effect, and still decrements actorIndex.
	 */
	protected final void removeSelf() {
		GameCanvas.actors.removeElement(this);
		GameCanvas.actorIndex--;
	}

	protected final void unload() {
		// Unloading goes through die(), so loot and the death effect are still produced before the
		// cached images under /monster/ plus the type's name are evicted.
		this.die();
		ActionBank.imageCache.remove("/monster/" + Monster2.monsterNames[this.typeIndex]);
	}

	private boolean isPathClear(final boolean check) {
		// Passing false skips collision entirely. A null hitbox also counts as clear.
		if (!check) {
			return true;
		}
		boolean clear = true;
		if (this.hitbox != null) {
			// bounds are packed as four 16-bit values: x, y, width, height
			final long packed = this.hitbox.getNextBox();
			// The casts to short keep negative offsets. For example, a box x field of 0xFFF8
			// becomes -8.
			final short boxX = (short)((packed & 0xFFFF000000000000L) >> 48);
			final short boxY = (short)((packed & 0xFFFF00000000L) >> 32);
			final short boxW = (short)((packed & 0xFFFF0000L) >> 16);
			final short boxH = (short)((packed & 0xFFFFL) >> 0);
			final int[][] probe = new int[3][2];
			// Three probes along the leading edge of the box, step pixels ahead of it: both
			// corners and the middle. + binds tighter than >>, so each sum is taken before the
			// division into 4-pixel grid cells. For example, x 56 and boxX -8 give 48 >> 2 = 12.
			switch (this.direction) {
				case 0: {
					probe[0][0] = this.x + boxX >> 2;
					probe[0][1] = this.y + (boxY + boxH) + this.step >> 2;
					probe[1][0] = this.x + (boxX + (boxW >> 1)) >> 2;
					probe[1][1] = probe[0][1];
					probe[2][0] = this.x + (boxX + boxW) >> 2;
					probe[2][1] = probe[0][1];
					break;
				}
				case 1: {
					probe[0][0] = this.x + boxX >> 2;
					probe[0][1] = this.y + boxY - this.step >> 2;
					probe[1][0] = this.x + (boxX + (boxW >> 1)) >> 2;
					probe[1][1] = probe[0][1];
					probe[2][0] = this.x + (boxX + boxW) >> 2;
					probe[2][1] = probe[0][1];
					break;
				}
				case 2: {
					probe[0][0] = this.x + (boxX + boxW) + this.step >> 2;
					probe[0][1] = this.y + boxY >> 2;
					probe[1][0] = probe[0][0];
					probe[1][1] = this.y + (boxY + (boxH >> 1)) >> 2;
					probe[2][0] = probe[0][0];
					probe[2][1] = this.y + (boxY + boxH) >> 2;
					break;
				}
				case 3: {
					probe[0][0] = this.x + boxX - this.step >> 2;
					probe[0][1] = this.y + boxY >> 2;
					probe[1][0] = probe[0][0];
					probe[1][1] = this.y + (boxY + (boxH >> 1)) >> 2;
					probe[2][0] = probe[0][0];
					probe[2][1] = this.y + (boxY + boxH) >> 2;
					break;
				}
			}
			for (int probeIdx = 0; probeIdx < 3; ++probeIdx) {
				byte cell;
				try {
					final int tileY = probe[probeIdx][1];
					final int tileX = probe[probeIdx][0];
					cell = GameCanvas.map.passability[tileY][tileX];
				} catch (RuntimeException ex) {
					// outside the map counts as blocked
					cell = 1;
				}
				// Any positive passability value at any probe blocks the move.
				if (cell > 0) {
					clear = false;
					break;
				}
			}
			return clear;
		}
		return clear;
	}

	/**
	 * The probe looks this.step pixels ahead whatever amount is. The position changes only when
	 * the probe is clear, and the return value reports whether it moved.
	 */
	private boolean move(final boolean check, final int amount) {
		if (this.isPathClear(check)) {
			switch (this.direction) {
				case 0: {
					this.y += amount;
					break;
				}
				case 1: {
					this.y -= amount;
					break;
				}
				case 2: {
					this.x += amount;
					break;
				}
				case 3: {
					this.x -= amount;
					break;
				}
			}
			return true;
		}
		return false;
	}
}
