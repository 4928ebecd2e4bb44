package unnamed;

import com.ea.sdk.GraphicsWrapper;

public final class Enemy extends Vehicle implements TuningConstants {
	private AttackAbility weapon;
	private AnimationPlayer shield = new AnimationPlayer();

	public Enemy(GameEngine game, Door entity, int x, int y, int kind3) {
		super(game, entity);
		kind = 1;
		this.world = game; 
		this.kind3 = kind3;
		position = new MovingPoint(x, y);
		// Columns of enemyAttributes[kind3] used here: 0 starting frame value, 1 max speed, 2
		// acceleration, 7 delay between attacks.
		maxSpeed = this.world.enemyAttributes[kind3][1];
		acceleration = this.world.enemyAttributes[kind3][2];
		wobble = this.world.enemyAttributes[kind3][7];
		health = maxHealth = this.world.enemyAttributes[kind3][0];
		shape = 0;
		velocity = new MovingPoint(0, 0);
		// Only kinds 6, 7 and 8 get a weapon, and draw and update use it without a null check, so
		// kind3 must be one of these.
		switch (kind3) {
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
		offsetX = GameApp.toFixed(-12);
		offsetY = GameApp.toFixed(-35);
		radius = GameApp.toFixed(25);
		size = GameApp.toFixed(45);
		bodyAnimator.copyFrom(this.world.suvAnim);
		idleTimer.copyFrom(this.world.explosionEffect);
		shield.copyFrom(this.world.suvFlashAnim);
		bodyAnimator.start(0, 2, -1);
		stepSize = suvStartStep;
	}

	public final void draw(GraphicsWrapper graphics, MovingPoint camera) {
		int dx = position.curX - camera.curX;
		int dy = position.curY - camera.curY;
		int screenX = GameApp.toInt(dx);
		int screenY = GameApp.toInt(dy);
		if (!isDead()) {
			bodyAnimator.doll.draw(graphics, 0, bodyAnimator.currentFrame(), screenX, screenY, 3, 0);
			
			if (shield.playing){
				shield.doll.draw(graphics, 0, shield.currentFrame(), screenX, screenY, 3, 0);
		    }
			drawAbove(graphics, camera);
		} else {
			idleTimer.doll.draw(graphics, 0, idleTimer.currentFrame(), screenX, screenY, 3, 0);
		}
		weapon.draw(graphics, camera);
	}
 
	public final void update(long now) {
		weapon.update(now);
		followChain();
		switch (state) {
		case 2:
			bodyAnimator.advanceSeq(world.game.frameTime, 0);
			int index;
			switch (kind3) {
			case 6:
				for (index = 0; index < ScaleTables.suvShotPoses.length; index++) {
					if (ScaleTables.suvShotPoses[index] == bodyAnimator.currentFrame() && now > lastTick) {
						weapon.trigger();
						// Moving lastTick past this frame's duration stops the same frame from
						// firing twice.
						lastTick = now + bodyAnimator.doll.animations[0].poses[bodyAnimator.currentFrame()].duration;
						break;
					}
				}
				break;
			case 7:
				if (19 == bodyAnimator.currentFrame() && now > lastTick) {
					weapon.trigger();
					lastTick = now + bodyAnimator.doll.animations[0].poses[bodyAnimator.currentFrame()].duration;
				}
				break;
			case 8: 
				GameObject player;
				// Kind 8 fires on every frame from 24 on, spaced by wobble.
				if (bodyAnimator.currentFrame() >= 24 && now > lastTick) {
					weapon.trigger();
					lastTick = now + wobble;
				}
				if (position.curY > world.getCameraPos().curY) {
					player = world.getPlayer();
					// Below the player's bottom edge the step grows by suvStepChange, up to suvMaxStep;
					// above the top edge it shrinks by a quarter of suvStepChange, down to suvMinStep.
					if (position.curY > player.position.curY + player.offsetY + player.size) {
						stepSize = Math.min(stepSize + suvStepChange, suvMaxStep);
					} else if (position.curY < player.position.curY + player.offsetY) {
						stepSize = Math.max(stepSize - (suvStepChange >> 2), suvMinStep);
					}
				}
				break;
			default:
				break;
			}
			// When the attack sequence ends, wait wobble before attacking again.
			if (!bodyAnimator.playing) {
				setState(0);
				lastTick = now + wobble;
			}
			break;
		case 3:
			idleTimer.advanceSeq(world.game.frameTime, 0);
			spawnDebris();
			break;
		default:
			bodyAnimator.advanceSeq(world.game.frameTime, 0);
		}
		if (shield.playing){
			shield.advanceSeq(world.game.frameTime, 0);
			}
		// A live enemy whose delay has passed starts a new attack.
		if (!isDead() && now > lastTick && state != 2) {
			setState(2);
		}
	}

	public final void onHit(GameObject other) {
		if (isDead() || other.isDead()) {
			return;
		}
		switch (other.kind) {
		case 0:
			// Hits are clamped so frame never drops below 0.
			health = Math.max(0, health - other.maxHealth / 4);
			break;
		case 2:
			health = Math.max(0, health - ((EnemySprite) other).animTime);
			shield.start(0, 1, -1);
			break;
		case 4:
			Door entity;
			if (((entity = (Door) other).kind2 == 9 || entity.kind2 == 10 || entity.kind2 == 31
					|| entity.kind2 == 32 || entity.kind2 == 33)) {
				health = 0;
			}
			break;
		}
		super.onHit(other);
	}

	public final void destroy() {
		super.destroy();
		state = 3;
		idleTimer.start(3, 1, 1);
	}

	public final void setState(int newState) {
		switch (newState) {
		case 0:
			// Restarting only when stopped keeps the idle loop from jumping back to its start.
			if (!bodyAnimator.playing) {
				bodyAnimator.start(0, 2, -1);
			}
			break;
		case 2:
			switch (kind3) {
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
