/*
 * Runs one enemy vehicle as a state machine. State 0 loops body sequence 0, state 2 plays an
 * attack sequence that fires the weapon, and state 3 plays the death animation. update moves the
 * enemy into state 2 once nextAttackTime passes, and the attack branch resets that time when its
 * sequence ends. onHit lowers health according to the other object's kind, and destroy switches to
 * state 3.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;

public final class Enemy extends Vehicle implements TuningConstants {
	private AttackAbility weapon;
	/**
	 * Flash animation started by hits from kind 2 objects; it is drawn over the body while it
	 * plays.
	 */
	private AnimationPlayer shield = new AnimationPlayer();

	public Enemy(GameEngine game, Door entity, int x, int y, int enemyType) {
		super(game, entity);
		kind = 1;
		this.world = game; 
		this.enemyType = enemyType;
		position = new MovingPoint(x, y);
		// Columns of enemyAttributes[enemyType] used here: 0 starting frame value, 1 max speed, 2
		// acceleration, 7 delay between attacks.
		maxSpeed = this.world.enemyAttributes[enemyType][1];
		acceleration = this.world.enemyAttributes[enemyType][2];
		attackDelay = this.world.enemyAttributes[enemyType][7];
		health = maxHealth = this.world.enemyAttributes[enemyType][0];
		shape = 0;
		velocity = new MovingPoint(0, 0);
		// Only kinds 6, 7 and 8 get a weapon, and draw and update use it without a null check, so
		// enemyType must be one of these.
		switch (enemyType) {
		case 6:
			weapon = new AttackAbility(this.world, this, 6, 0);
			break;
		case 7:
			weapon = new AttackAbility(this.world, this, 7, 0);
			break;
		case 8:
			weapon = new AttackAbility(this.world, this, 8, 0);
			break;
		}
		// These offsets and sizes are fixed-point values, converted from whole pixels by
		// GameApp.toFixed.
		offsetX = GameApp.toFixed(-12);
		offsetY = GameApp.toFixed(-35);
		radius = GameApp.toFixed(25);
		size = GameApp.toFixed(45);
		bodyAnimator.copyFrom(this.world.suvAnim);
		deathAnimator.copyFrom(this.world.explosionEffect);
		shield.copyFrom(this.world.suvFlashAnim);
		bodyAnimator.start(0, 2, -1);
		stepSize = suvStartStep;
	}

	public final void draw(GraphicsWrapper graphics, MovingPoint camera) {
		// Turns the fixed-point world position minus the camera position into whole screen pixels.
		int screenX = GameApp.toInt(position.curX - camera.curX);
		int screenY = GameApp.toInt(position.curY - camera.curY);
		if (!isDead()) {
			bodyAnimator.doll.draw(graphics, 0, bodyAnimator.currentFrame(), screenX, screenY, 3, 0);
			
			if (shield.playing){
				shield.doll.draw(graphics, 0, shield.currentFrame(), screenX, screenY, 3, 0);
		    }
			drawAbove(graphics, camera);
		} else {
			deathAnimator.doll.draw(graphics, 0, deathAnimator.currentFrame(), screenX, screenY, 3, 0);
		}
		// The weapon is drawn in both branches, so it is still drawn while the enemy is dying.
		weapon.draw(graphics, camera);
	}
 
	public final void update(long now) {
		// The weapon updates every tick before any state logic, including in state 3.
		weapon.update(now);
		followChain();
		switch (state) {
		case 2:
			bodyAnimator.advanceSeq(world.game.frameTime, 0);
			int index;
			switch (enemyType) {
			case 6:
				// Kind 6 fires on any frame listed in suvShotPoses, and the break stops after the
				// first match, so it fires at most once per call.
				for (index = 0; index < ScaleTables.suvShotPoses.length; index++) {
					if (ScaleTables.suvShotPoses[index] == bodyAnimator.currentFrame() && now > nextAttackTime) {
						weapon.trigger();
						// Moving nextAttackTime past this frame's duration stops the same frame
						// from firing twice.
						nextAttackTime = now + bodyAnimator.doll.animations[0].poses[bodyAnimator.currentFrame()].duration;
						break;
					}
				}
				break;
			case 7:
				if (19 == bodyAnimator.currentFrame() && now > nextAttackTime) {
					weapon.trigger();
					nextAttackTime = now + bodyAnimator.doll.animations[0].poses[bodyAnimator.currentFrame()].duration;
				}
				break;
			case 8: 
				GameObject player;
				// Kind 8 fires on every frame from 24 on, spaced by attackDelay.
				if (bodyAnimator.currentFrame() >= 24 && now > nextAttackTime) {
					weapon.trigger();
					nextAttackTime = now + attackDelay;
				}
				// The step is only adjusted while the enemy is below the camera's y.
				if (position.curY > world.getCameraPos().curY) {
					player = world.getPlayer();
					// Below the player's bottom edge the step grows by suvStepChange, up to suvMaxStep;
					// above the top edge it shrinks by a quarter of suvStepChange, down to suvMinStep.
					if (position.curY > player.position.curY + player.offsetY + player.size) {
						stepSize = Math.min(stepSize + suvStepChange, suvMaxStep);
					} else if (position.curY < player.position.curY + player.offsetY) {
						// The step shrinks more slowly than it grows: if suvStepChange were 8, it
						// would grow by 8 but shrink by 2 (8 >> 2).
						stepSize = Math.max(stepSize - (suvStepChange >> 2), suvMinStep);
					}
				}
				break;
			default:
				break;
			}
			// When the attack sequence ends, wait attackDelay before attacking again.
			if (!bodyAnimator.playing) {
				setState(0);
				nextAttackTime = now + attackDelay;
			}
			break;
		case 3:
			// While dying, the death animation advances and debris spawns on every tick.
			deathAnimator.advanceSeq(world.game.frameTime, 0);
			spawnDebris();
			break;
		default:
			// Any state other than 2 and 3 only advances the body animation.
			bodyAnimator.advanceSeq(world.game.frameTime, 0);
		}
		if (shield.playing){
			shield.advanceSeq(world.game.frameTime, 0);
			}
		// A live enemy that is not attacking enters state 2 as soon as its delay has passed.
		if (!isDead() && now > nextAttackTime && state != 2) {
			setState(2);
		}
	}

	public final void onHit(GameObject other) {
		if (isDead() || other.isDead()) {
			return;
		}
		switch (other.kind) {
		case 0:
			// Kind 0 removes a quarter of the other object's maxHealth, with health clamped at 0;
			// for example, maxHealth 100 removes 25.
			health = Math.max(0, health - other.maxHealth / 4);
			break;
		case 2:
			health = Math.max(0, health - ((EnemySprite) other).animTime);
			shield.start(0, 1, -1);
			break;
		case 4:
			Door entity;
			// Only these behavior values kill outright; a kind 4 object with any other behavior
			// does no damage here.
			if (((entity = (Door) other).behavior == 9 || entity.behavior == 10 || entity.behavior == 31
					|| entity.behavior == 32 || entity.behavior == 33)) {
				health = 0;
			}
			break;
		}
		// The superclass runs after the health change, and also for kinds not matched above.
		super.onHit(other);
	}

	public final void destroy() {
		super.destroy();
		// State is set directly rather than through setState, so the next update takes the death
		// branch.
		state = 3;
		deathAnimator.start(3, 1, 1);
	}

	public final void setState(int newState) {
		switch (newState) {
		case 0:
			// Returning to state 0 keeps a sequence that is still playing instead of restarting
			// it.
			if (!bodyAnimator.playing) {
				bodyAnimator.start(0, 2, -1);
			}
			break;
		case 2:
			// Each attacking kind has its own sequence: 6 plays 1, 7 plays 2 and 8 plays 3. Any
			// other kind only gets the state change.
			switch (enemyType) {
			case 6:
				bodyAnimator.start(1, 1, -1);
				state = newState;
				return;
			case 7:
				bodyAnimator.start(2, 1, -1);
				state = newState;
				return;
			case 8:
				bodyAnimator.start(3, 1, -1);
				state = newState;
				return;
			}
			break;
		}
		state = newState;
	}
}
