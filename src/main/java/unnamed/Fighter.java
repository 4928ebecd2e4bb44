package unnamed;

import com.ea.sdk.GraphicsWrapper;
import java.util.Random;
import java.util.Vector;

public final class Fighter extends GameActor {
	private long wakeTime; // time at which the idle animation restarts
	private Random random;
	private int knockbackSpeed;
	private int stunTime;
	public int idleTime; // idle time counter
	private int invulnerableTime; // time spent invulnerable
	private int blinkTime;
	private boolean blinkHidden;
	private int effectCount; // number of special attack effects triggered
	private int effectTime; // time since the special attack effect was triggered
	private int directionTime; // time since the last vertical key press,
	// used to detect a double tap
	private int dashDirection; // vertical direction of the current dash

	public Fighter(GameEngine engine, int playerType) {
		kind = 0;
		type = playerType;
		world = engine;

		// The start position is a quarter of the view on each axis.
		position = new MovingPoint(world.viewWidth >> 2, world.viewHeight >> 2);

		maxSpeed = world.playerAttributes[type][6];

		shape = 0;
		height = TuningConstants.fighterHeight;
		width = TuningConstants.fighterWidth;
		offsetX = TuningConstants.fighterBoxCentreX - (width >> 1);
		offsetY = TuningConstants.fighterBoxCentreY - (height >> 1);
		radius = TuningConstants.fighterBoxWidth;
		size = TuningConstants.fighterBoxHeight;
		hitWidth = TuningConstants.fighterReach;
		hitBottom = TuningConstants.fighterHitDepth;
		hitTop = offsetY;

		velocity = new MovingPoint(0, 0);
		facing = 0;
		poweredUp = false;

		int upgradeLevel;

		upgradeLevel = world.game.progress.upgrades.countGroup5To7();

		children = new Vector<GameObject>();
		// Child order matters: index 0 is triggered by the charge, 1 by the type 0 special and 2
		// by the type 1 special.
		children.addElement(new AttackAbility(world, this, 17, upgradeLevel));
		children.addElement(new AttackAbility(world, this, 5, upgradeLevel));
		children.addElement(new AttackAbility(world, this, 11, upgradeLevel));

		pathIndex = -1;

		variant = world.game.progress.upgrades.countGroup8To9();

		lastDirection = 0;
		blinkHidden = false;
		random = new Random();
		cooldown = 0;

	}

	// Returns the table value of the given index for the current character
	// type.
	public final int sequenceIndex(int index) {
		return ScaleTables.fighterSequences[index][type];
	}

	// Renders the character and all of the character's child objects.
	public final void draw(GraphicsWrapper g, MovingPoint camera) {
		if (visible && blinkHidden) {
			return;
		}

		int screenX, screenY;

		screenX = (toInt(position.curX - camera.curX));
		screenY = (toInt(position.curY - camera.curY));

		for (int i = 0; i < children.size(); i++) {
			((AttackAbility) children.elementAt(i)).draw(g, camera);
		}

		sprite.draw(g, cooldown, animation.currentFrame(), screenX, screenY, 3,
				(facing == 0) ? 0 : 2);

		if (pathIndex >= 0) {
			world.meleeHitEffects[pathIndex].doll.draw(g, 0,
					world.meleeHitEffects[pathIndex].currentFrame(),
					toInt(world.meleeHitEffects[pathIndex].offset.curX
							- camera.curX),
					toInt(world.meleeHitEffects[pathIndex].offset.curY
							- camera.curY), 3, 0);
		}

	}

	// Updates character movement, along with child components.
	public final void update(long time) {

		int i;

		// The special attack is available once the meter is full.
		poweredUp = power >= 20 * 2000;

		if (visible) {
			
			invulnerableTime += world.game.frameTime;
			blinkTime += world.game.frameTime;
			// The sprite toggles visibility every 200 ms, and render skips drawing while both
			// flags are true.
			if (blinkTime > 200) {
				blinkHidden = !blinkHidden;
				blinkTime = 0;
			}
			if (invulnerableTime > 2500) { // 2.5 seconds of invulnerability.
				visible = false;
				blinkHidden = false;
			}
		}

		// When the character is not performing an action,
		// and when the character is not moving on the X or Y axis,
		// then the idle animation is playing to show that the character is
		// inactive.
		if (stance == 0) {
			if (velocity.curX == 0 && velocity.curY == 0) {
				if (type == 0) {
					if (animation.currentSeq == 1 && !animation.playing) {
						
						animation.start(0, 2, -1);
						// The next idle restart comes 3000 to 4999 ms later, since the remainder's
						// absolute value is below 2000.
						wakeTime = (time + 3000 + Math
								.abs((random.nextInt() % 2000)));
					}

					if (animation.currentSeq == 0
							&& animation.frameIndex == animation.maxIndex) {
						
						if (time > wakeTime) {
						
							animation.start(1, 1, -1);
						}
					}
					if (animation.currentSeq != 0 && animation.currentSeq != 1) {
						
						wakeTime = (time + 3000 + Math
								.abs((random.nextInt() % 2000)));
						animation.start(0, 2, -1);
					}
				} else {

					if (animation.currentSeq != sequenceIndex(0)) {
						
						animation.start(sequenceIndex(0), 2, -1);
					}
				}
			} else {

				if (animation.currentSeq != sequenceIndex(1)) {
					
					animation.start(sequenceIndex(1), 2, -1);
				}
			}
		}

		idleTime += world.game.frameTime;
		directionTime += world.game.frameTime;

		if (!world.cleared && idleTime > 5000) {
			// Restart the idle counter after 5 seconds.
			idleTime = 0;
		}

		// Updates child objects.
		for (i = 0; i < children.size(); i++) {
			((AttackAbility) children.elementAt(i)).update(time);
		}

		if (!invulnerable) {
			// Handles control input for character.
			reset();
		}

		if (pathIndex >= 0)
			if (!world.meleeHitEffects[pathIndex].playing) {
				// The hit effect has finished playing.
				pathIndex = -1;
			}

		switch (stance) {
		case 0:
		case 4:
			break;
		case 1:

			// Time spent in the charge stance.
			scoreValue += world.game.frameTime;

			// Trigger the first attack effect at its frame.
			if (animation.currentFrame() == ScaleTables.chargeEffectFrames[type]) {
				// attackFired limits the charge effect to one trigger per charge.
				if (!attackFired) {
					((AttackAbility) children.elementAt(0)).trigger();
					attackFired = true;
				}
			}

			// Return to the normal stance once the release sequence has
			// finished; release automatically after 3 seconds.
			if (!animation.playing && animation.currentSeq == sequenceIndex(11)) {
				scoreValue = 0;
				stance = 0;
				return;
			} else if (scoreValue > 3000 && !animation.playing) {
				animation.start(sequenceIndex(11), 1, 1);
				break;
			}
			break;
		case 2:

			// Action of the attack currently being played.
			short currentAction;
			int dir;

			// level was incremented when this attack started, so the playing action sits at level
			// - 1. Stance 2 needs level of at least 1.
			currentAction = ScaleTables.comboActions[type][variant][level - 1];

			if (target != null) {
				if (target.health <= 0) {
					target = null;
				}
			}

			if (type == 0) {
				if (animation.currentFrame() >= 60
						&& animation.currentFrame() <= 66 && !invulnerable) {

					// apply an initial velocity so that the character will
					// slide into the attack.
					dir = (facing == 0) ? 1 : -1;
					// During frames 60 to 66, the character slides forward at full speed unless
					// input is disabled.
					velocity.curX = maxSpeed * dir;
				}

				// Push the target along during these frames.
				if (animation.currentFrame() >= 76
						&& animation.currentFrame() <= 80) {
					if (target != null) {

						dir = (facing == 0) ? 1 : -1;
						// The target is pushed 1280 units per frame toward the character's facing.
						if (!world.cleared)
							target.velocity.curX = dir * 5 * 256;
					}
				}
				if (animation.currentFrame() == 81) {
					if (target != null) {

						// Stop pushing the target.
						target.velocity.curX = 0;
					}
				}

			}

			// The index is the offset of the playing sequence from sequenceIndex(4). It holds only
			// for the sequences startCombo starts, offsets 0 to 4.
			i = ScaleTables.comboHitFrames[type][animation.currentSeq - sequenceIndex(4)];

			// check if it is the frame for the character to deliver the hit,
			// and if the hit has not been delivered yet.
			if (animation.currentFrame() >= i && !attackFired) {
				// direction the character is facing
				dir = (facing == 0) ? 1 : -1;
				// This action hits every kind 1 entity within comboSweepRange, not only the nearest. Each
				// hit adds 2000 to the meter.
				if (type == 1 && currentAction == 5) {
					for (i = 0; i < world.entities.size(); i++) {
						GameObject entity;
						entity = (GameObject) world.entities.elementAt(i);
						if (entity.kind == 1) {

							int distance;
							distance = GameEngine.distanceBetween(position,
									entity.position);
							if (distance <= TuningConstants.comboSweepRange) {

								entity.onHit(this);
								power += 20 * 100;
								if (power > 20 * 2000)
									power = 20 * 2000;

							}

						}
					}

					attackFired = true;
				} else {

					// Find the nearest targets and send them a hit message.
					target = world
							.findNearestTarget(this);

					hazardTarget = world
							.findNearestHazard(this);

					if (target != null) {

						// Place the hit effect on the side the character
						// faces.
						target.pathIndex = ((GameLevelScreen) world)
								.playMeleeHit(position.curX + dir
										* radius, position.curY);

						target.onHit(this);

						attackFired = true;

						power += 20 * 100;
						if (power > 20 * 2000)
							power = 20 * 2000;

					}
					if (hazardTarget != null) {
						// Place the hit effect on the side the character
						// faces.
						if (hazardTarget.state != 3) {
							hazardTarget.pathIndex = ((GameLevelScreen) world)
									.playMeleeHit(position.curX + dir
											* radius, position.curY);

							hazardTarget.onHit(this);

							attackFired = true;
						}

					}

				}

			}

			// Check for the end of current animation sequence of an attack
			// animation
			if (!animation.playing
					|| (dead && animation.currentFrame() == ScaleTables.comboEndFrames[type][animation.currentSeq
							- sequenceIndex(4)] + 1)) {

				if (dead && level < 3) {
					short nextAction = ScaleTables.comboActions[type][variant][level];
					if (nextAction != 0) {
						attackFired = false;
						startCombo(nextAction);
						level++;
					} else {
						// reset the state to a normal state and prepare
						// for the next attack.
						level = 0;
						stance = 0;
					}

				} else {
					// reset the state to a normal state and prepare
					// for the next attack.
					level = 0;
					stance = 0;
				}

				dead = false;

				return;
			}
			break;
		case 3: // knocked back after being hit.
			stunTime += world.game.frameTime;
			if (!animation.playing) {
				stance = 0;
				return;
			} else if (stunTime < 500) {
				// Knockback velocity is applied only during the first 500 ms of the stun.
				velocity.curX = knockbackSpeed;
				break;
			}
			break;
		case 5: // walking off end of stage.

			position.advance();

			// Once the character has arrived, advance the game state.
			if (!position.moving) {
				world.setState(7);
				return;
			}
			break;
		case 6: {

			if (animation.currentFrame() >= ScaleTables.specialEffectFrames[type]) {
				// Trigger the special attack effect once per cycle.
				if (!attackFired) {
					effectTime = 0;
					effectCount++;

					switch (type) {
					case 0:
						((AttackAbility) children.elementAt(1)).trigger();
						break;
					case 1:
						((AttackAbility) children.elementAt(2)).trigger();
						break;
					}

					attackFired = true;
				}
			}

			if (attackFired) {
				effectTime += world.game.frameTime;
				// While the frame stays at or past specialEffectFrames, the effect can fire again every
				// 100 ms.
				if (effectTime >= 100) {
					// Allow the effect to trigger again after a short time.
					attackFired = false;
				}
			}

			// When the special animation sequence has completed, end the
			// special attack.
			if (!animation.playing) {
				// For type 1, sequence 14 plays only after at least 8 effect triggers. The stance
				// ends when sequence 14, or the type 0 special, finishes.
				if (type == 1 && animation.currentSeq != 14) {
					if (effectCount >= 8) {
						animation.start(14, 1, 1);
						return;
					}
				} else {
					stance = 0;
					return;
				}
			}
			break;
		}

		case 7: // dash

			if (!animation.playing) {
				// cooldown is the sprite set index passed to draw, so it returns to 0 when the
				// dash ends.
				cooldown = 0;
				stance = 0;
				velocity.curY = 0;
			} else {
				// Vertical dash movement happens only within this frame window.
				if (animation.currentFrame() >= ScaleTables.dashStartFrames[type]
						&& animation.currentFrame() <= ScaleTables.dashEndFrames[type]) {
					if (dashDirection == 4) {
						velocity.curY = -maxSpeed;
					} else if (dashDirection == 8) {
						velocity.curY = maxSpeed;
					}
				} else {
					velocity.curY = 0;
				}
			}
			break;
		}

	}

	// Starts the animation for the given attack action of a combo sequence.
	private void startCombo(int action) {
		switch (action) {
		case 1:
			animation.start(sequenceIndex(4), 1, -1);
			break;
		case 2:
			animation.start(sequenceIndex(5), 1, -1);
			break;
		case 3:
			animation.start(sequenceIndex(6), 1, -1);
			break;
		case 4:
			animation.start(sequenceIndex(7), 1, -1);
			break;
		case 5:
			animation.start(sequenceIndex(8), 1, -1);
			break;
		}
	}

	// Handles control input for a character.
	public final void reset() {

		byte direction;
		int dir;
		boolean wasDirPressed;

		// No input while walking off the stage or dashing.
		if (stance == 5 || stance == 7) {
			return;
		} else if (stance != 0 && stance != 4) {
			// In busy stances the character stops moving, but attack and charge input is still
			// read.
			velocity.curY = velocity.curX = 0;

			handleAttackInput();
			if (stance == 1 && !animation.playing
					&& animation.currentSeq != sequenceIndex(11)) {
				// Any of these keys releases a finished charge.
				if (GameApp.isKeyDown(85252)
						|| GameApp.isKeyDown(8200)
						|| GameApp.isKeyDown(513)
						|| GameApp.isKeyDown(32770)
						|| GameApp.consumeKeyDown(4112)) {
					animation.start(sequenceIndex(11), 1, 1);
				}
			}
			return;
			// Returns if the game is currently showing a menu
		} else if (GameEngine.dialogOpen) {
			return;
		}
		direction = 0;
		dir = 0;

		if (GameApp.isKeyDown(18692)) { // turn left
			idleTime = 0;
			direction = 1;
			// stop when reversing direction
			if (lastDirection == 8) {
				velocity.curX = 0;
			}
			facing = 0x80;
			lastDirection = 4;
		} else if (GameApp.isKeyDown(74760)) { // turn right
			idleTime = 0;

			direction = 2;
			// stop when reversing direction
			if (lastDirection == 4) {
				velocity.curX = 0;
			}
			facing = 0;
			lastDirection = 8;
		} else {
			velocity.curX = 0;
		}

		if (GameApp.isKeyDown(1793)) { // UP
			idleTime = 0;
			direction |= 4;

			wasDirPressed = GameApp.consumeKeyDown(1793);

			// lastDirection records the last direction key handled: 4 left, 8 right, 1 up, 2 down. A
			// dash needs the previous vertical key to be the same one and a fresh press within 250
			// ms of it. Left and right are handled first and overwrite lastDirection, so a double tap
			// only dashes when no horizontal key is held.
			if (lastDirection == 1 && directionTime <= 250 && wasDirPressed) {
				stance = 7; // dash state
				animation.start(sequenceIndex(12), 1, 1);

				if (type == 0) {
					cooldown = 1;
				}
				// Direction of the dash, applied while the animation plays.
				dashDirection = 4;
			}

			if (wasDirPressed) {
				directionTime = 0;
			}

			if (lastDirection == 2) {
				velocity.curY = 0;
			}
			lastDirection = 1;
		} else if (GameApp.isKeyDown(114690)) { // DOWN

			idleTime = 0;
			direction |= 8;

			wasDirPressed = GameApp.consumeKeyDown(114690);

			if (lastDirection == 2 && directionTime <= 250 && wasDirPressed) {
				stance = 7; // dash state
				animation.start(sequenceIndex(12), 1, 1);

				if (type == 0) {
					cooldown = 1;
				}
				// Direction of the dash, applied while the animation plays.
				dashDirection = 8;
			}

			if (wasDirPressed) {
				directionTime = 0;
			}

			if (lastDirection == 1) {
				velocity.curY = 0;
			}
			lastDirection = 2;

		} else {
			velocity.curY = 0;
		}

		if (direction != 0) {

			// Direction bits are 1 left, 2 right, 4 up and 8 down. dir is a 256-step heading: 0
			// right, 64 down, 128 left, 192 up. Two bits take the midpoint, e.g. 5 = left|up gives
			// 160, between 128 and 192.
			if (direction == 5) { // UP-LEFT
				dir = 160;
			} else if (direction == 9) { // UP-RIGHT
				dir = 96;
			} else if (direction == 6) { // DOWN-LEFT
				dir = 224;
			} else if (direction == 10) { // DOWN-RIGHT
				dir = 32;
				// LEFT, RIGHT, UP, DOWN.
			} else if ((direction & 1) != 0) {
				dir = 128;
			} else if ((direction & 2) != 0) {
				dir = 0;
			} else if ((direction & 4) != 0) {
				dir = 192;
			} else if ((direction & 8) != 0) {
				dir = 64;
			}

			velocity.curX = fixedMul(maxSpeed,
					(cos(dir)));
			velocity.curY = fixedMul(maxSpeed,
					(sin(dir)));
		} else {
			// Don't move hero character if no direction keys are pressed.
			velocity.curX = velocity.curY = 0;
		}

		handleAttackInput();

	}

	private void handleAttackInput() {
		// Player presses fire key.
		if (GameApp.isKeyDown(131104)
				&& world.state == 2) {
			idleTime = 0;
			level = 0;
			dead = false;

			if (stance == 6) {
				return;
			} else {

				// A full meter turns the fire key into the special attack.
				if (poweredUp) {

					power -= (20 * 2000);
					attackFired = false;

					stance = 6;
					effectCount = 0;
					if (type == 0) {

						animation.start(sequenceIndex(8), 1, -1);
					} else if (type == 1) {

						animation.start(12, 1, -1);
					}

				} else if (stance == 1) {

					// A new charge cycle starts only once the previous animation has finished.
					if (!animation.playing) {

						attackFired = false;
						scoreValue = 0;
						animation.start(sequenceIndex(10), 1, -1);

						animation.startIndex = animation.minIndex;

					}
				} else {

					attackFired = false;

					animation.start(sequenceIndex(9), 1, -1);
					// Start at the frame where the release sequence begins,
					// if it lies within the current sequence.
					animation.startIndex = animation.frameRanges[sequenceIndex(10)][0] >= animation.frameRanges[animation.currentSeq][0]
							&& animation.frameRanges[sequenceIndex(10)][0] <= animation.frameRanges[animation.currentSeq][1] ? (short) (animation.frameRanges[sequenceIndex(10)][0] - animation.frameRanges[animation.currentSeq][0])
							: (short) 0;

					stance = 1;
				}

			}
		} else if (GameApp.consumeKeyDown(4112)
				&& world.state == 2) {

			if (stance == 6) {
				return;
			}
			idleTime = 0;

			// Start the first attack of the combo, or flag the next one
			// while an attack is playing.
			if (stance != 2) {
				attackFired = false;
				dead = false;
				startCombo(ScaleTables.comboActions[type][variant][level]);
				stance = 2;
				level++;

			} else {
				// The "dead" flag marks that the next attack of the combo
				// has been requested.
				if (!dead && level < 3
						&& ScaleTables.comboActions[type][variant][level] != 0) {
					attackFired = false;
					dead = true;

				}
			}
		}

	}

	// Handles the pickups the character touches.
	public final void onOverlap(GameObject other) {
		if (isDead()) {
			return;
		}

		switch (other.kind) {
		case 4: {
			ReticleSprite reticle;
			Door door;
			door = (Door) other;
			switch (door.behavior) {
			case 39:
				reticle = new ReticleSprite(world);

				reticle.damage = door.rangedDamage;
				world.entities.addElement(reticle);
				other.destroy();

				break;
			case 40:
				for (int i = 0; i < world.entities.size(); i++) {
					GameObject entity;
					AttackAbility ability;
					entity = (GameObject) world.entities.elementAt(i);
					if (entity.kind == 3) {
						ability = (AttackAbility) entity;
						if (ability.attackKind == 13) {
							// Step back so the element shifted into this slot is not skipped.
							world.entities.removeElementAt(i);
							i--;
						}
					}
				}
				other.destroy();
				break;
			default:
				break;
			}
			break;
		}

		}

	}

	// Applies damage and knockback to the character when hit by another
	// object.
	public final void onHit(GameObject other) {
		if (stance == 3 || stance == 4) {
			return;
		}

		// This runs before the stance 6 check, so a hit during the special attack still clears
		// cooldown but deals no damage.
		cooldown = 0;

		if (stance == 6) {
			return;
		}
		
		stance = 3;

		// Health never drops below 0, e.g. 10 health and 15 damage give 0.
		health = Math.max(0, health - other.animTime);

		// A pickup pushes the character against its own facing. Any other attacker pushes it along
		// the attacker's facing.
		if (other.kind == 4) {
			if (facing == 0) {
				knockbackSpeed = (toFixed(-2));
			} else {
				knockbackSpeed = (toFixed(2));
			}
		} else {
			if (other.facing == 0) {
				knockbackSpeed = (toFixed(2));
			} else {
				knockbackSpeed = (toFixed(-2));
			}
		}

		if (other.kind == 1) {
			Vehicle vehicle;
			vehicle = (Vehicle) other;

			switch (vehicle.enemyType) {
			case 14:

				// This restarts the 2.5 second blinking period that ends in update.
				invulnerableTime = 0;
				visible = true;

				break;
			}

		}

		stunTime = 0;

		level = 0;
		dead = false;

		// Vibrate only when the hit deals damage.
		if (other.animTime > 0) {

			world.game.vibrate(100);
		}

		// Character goes into death state when character has zero health.
		if (health <= 0) {

			stance = 4;
			// Start the death animation sequence.
			animation.start(sequenceIndex(3), 1, -1);
			// Show the last frame of the death animation.
			animation.startIndex = animation.maxIndex;

			world.setState(8);
			return;
		} else {

			animation.start(sequenceIndex(2), 1, -1);

		}
	}

	public final void setVisible(boolean inputBlocked) {
		invulnerable = inputBlocked;

	}

	public final void onAdded() {
		switch (type) {
		case 0: {
			sprite = world.createAnimationSet(30);
			animation = new AnimationPlayer();
			animation.setFrames(ScaleTables.leaderFrames, sprite);

		}

			break;
		case 1: {
			sprite = world.createAnimationSet(56);
			animation = new AnimationPlayer();
			animation.setFrames(ScaleTables.scoutFrames, sprite);
		}

			break;
		}

		int initTime;
		initTime = (int) System.currentTimeMillis();
		// Idle restart time is taken from the system clock, since no frame time is available yet.
		wakeTime = (initTime + 3000 + Math
				.abs((random.nextInt() % 2000)));
		animation.start(sequenceIndex(0), 2, -1);
	}

	public final void init(MovingPoint start, int health, int power) {
		stance = 0;

		animation.start(sequenceIndex(0), 2, -1);
		visible = false;
		blinkHidden = false;

		position.copyFrom(start);

		facing = 0;
		this.health = maxHealth;
		this.power = power;

		// The camera centres on the player only when no cutscene is present.
		if (((GameLevelScreen) world).cutscene == null) {
			((GameLevelScreen) world).centreCameraOnPlayer();
		}

		idleTime = 0;
		pathIndex = -1;

	}

	// Initiates the retreat of the main character from the game screen when the
	// character has completed the level.
	public final void beginExit() {
		velocity.curY = velocity.curX = 0;

		// The character walks one view width to the right. Stance 5 lasts until it stops, and then
		// the world moves to state 7.
		position.jumpTo(position.getX()
				+ world.viewWidth, position.getY(),
				(toFixed(5)));
		stance = 5;
		animation.start(sequenceIndex(1), 2, -1);
		facing = 0;
	}

}
