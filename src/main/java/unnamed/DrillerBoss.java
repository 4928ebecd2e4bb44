/*
 * Runs a multi-phase boss fight as a state machine keyed by bossState. setBossState starts each
 * state's animations and side effects. update, called every frame, advances timers and animators
 * and picks the next state when an animation stops or a timer passes. In the first phase up to
 * three drillers, plus a base driller at index 3, follow the target and strike, and the boss's
 * health is the sum of their health. After that the boss fires aimed volleys through two
 * AttackAbility objects and onHit damages it directly; those volleys spawn from anchor, which only
 * attachTo sets.
 */
package unnamed;

import java.util.Random;

public final class DrillerBoss extends Vehicle {
	/**
	 * Time spent in the current state; setBossState zeroes it except when entering or leaving
	 * state 22, so time in state 20 keeps counting across hit reactions.
	 */
	private int stateTimer;
	/**
	 * Time since the last hit flash; draw uses hitFlashDoll while it is below 500, and it starts
	 * at 500 so the normal body animator is drawn first.
	 */
	int hitFlashTimer;
	/**
	 * Time since a strike began shaking the camera; at 200 update restores the saved camera
	 * position.
	 */
	private int shakeTimer;
	AnimationPlayer shockwaveAnim;
	AnimationPlayer faceAnim;
	private PaperDoll hitFlashDoll;
	/**
	 * Set when a strike lands; update clears it once faceAnim has finished sequence 1 or 3.
	 */
	boolean struck;
	private boolean shaking;
	/**
	 * Two projectile abilities: index 0 fires in the first and third volleys of a cycle, index 1
	 * in the second.
	 */
	private AttackAbility[] attacks;
	// drillers left to attack with (starts at 3, counted down after each round)
	int drillerCount;
	/**
	 * Index of the driller chosen in state 4; states 5 to 7 use it to pick its strike sequences
	 * and to hide and show it.
	 */
	int activeDriller;
	/**
	 * Four entries built in state 1: indices 0 to 2 strike in turn and index 3 is the base
	 * driller.
	 */
	private TentacleEnemy[] drillers;

	private Random random;
	/**
	 * When the last driller is lost, 0 ends the fight through state 15 and 1 moves on to base
	 * driller attacks in state 9; any non-zero value also adds the base driller to the health sum.
	 */
	int mode;

	// guards against triggering the shockwave attack more than once per matching frame
	private boolean ballSpawned;
	/**
	 * Reference point for the shockwave sprite, set by attachTo; volley spawn points are offsets
	 * from it.
	 */
	MovingPoint anchor;

	private MovingPoint placementPos;
	/**
	 * Drillers are placed at drillerOrigin plus drillerOffset; the origin changes only between
	 * phases while the offset chases the target.
	 */
	private MovingPoint drillerOrigin;
	MovingPoint drillerOffset;
	private int targetAngle;
	/**
	 * Index of the volleyAngles band holding targetAngle, used to choose aimed volley sequence 7 +
	 * angleBand.
	 */
	int angleBand;
	/**
	 * Counts volleys in the current cycle; setBossState(25) increments it, so inside state 25
	 * phaseCount - 1 is the zero-based index of the volley playing.
	 */
	private int phaseCount;
	/**
	 * State before the latest setBossState call; state 20 reads it to fire at once after a hit
	 * reaction.
	 */
	private int previousState;

	Door placement;
	/**
	 * Volley-phase health from the leader's "shockwave_hp" value, restored when that phase begins.
	 */
	private int maxHp;
	/**
	 * Once set, update stops overwriting health with the drillers' total, so onHit damage lands on
	 * the boss's own health.
	 */
	private boolean invulnerable;
	Door sparkTemplate;

	/**
	 * enemyType is fixed at 13 and row 13 of enemyAttributes supplies speed and acceleration; the
	 * box offsets centre it on bossBoxCentreX/Y by subtracting half the width and height.
	 */
	public DrillerBoss(GameEngine world, Door leader, int x, int y,
			int enemyType) {
		this.kind = 1;
		this.world = world;
		this.allyGroup = 0;
		this.enemyType = 13;
		this.position = new MovingPoint(x, y);
		this.maxSpeed = world.enemyAttributes[13][1];
		this.acceleration = world.enemyAttributes[13][2];
		this.maxHealth = maxHp = leader.getValue("shockwave_hp");
		this.health = maxHp;
		this.shape = 0;
		this.velocity = new MovingPoint(0, 0);
		this.pathIndex = -1;
		this.leader = leader;
		this.height = TuningConstants.bossHeight;
		this.width = TuningConstants.bossWidth;
		this.offsetX = TuningConstants.bossBoxCentreX - (this.width >> 1);
		this.offsetY = TuningConstants.bossBoxCentreY - (this.height >> 1);
		this.radius = TuningConstants.bossBoxWidth;
		this.size = TuningConstants.bossBoxHeight;
		this.hitWidth = TuningConstants.bossReach;
		this.hitBottom = TuningConstants.bossHitDepth;
		this.hitFlashTimer = 500;
		this.velocity = new MovingPoint(0, 0);
		this.facing = 128;
		this.flipped = true;
		this.animTime = 0;
		this.attacks = new AttackAbility[2];
		this.attacks[0] = new AttackAbility(this.world, this, 15, 0);
		this.attacks[1] = new AttackAbility(this.world, this, 16, 0);
		// Backs off at a fifth of the view width, e.g. 48 for a 240-wide view, and approaches from
		// a full view width.
		this.backOffDistance = world.viewWidth / 5;
		this.approachDistance = world.viewWidth;
		this.drillerCount = 3;
		this.activeDriller = 0;
		// One slot per striking driller plus the base driller at index 3.
		this.drillers = new TentacleEnemy[this.drillerCount + 1];
		this.ballSpawned = false;
		this.random = new Random();
		this.mode = 0;
		this.bossState = 0;
		this.drillerOffset = new MovingPoint(0, 0);
	}

	public final void onAdded() {

		// Builds the animators and flash sprites only while bodyAnimator has no frame ranges, so a
		// second call keeps the existing players.
		if (this.bodyAnimator.frameRanges == null) {
			PaperDoll body = this.world.createAnimationSet(73);
			this.bodyAnimator = new AnimationPlayer();
			this.bodyAnimator.setFrames(ScaleTables.drillFrames, body);
			PaperDoll shockwave = this.world.createAnimationSet(81);
			this.shockwaveAnim = new AnimationPlayer();
			this.shockwaveAnim.setFrames(ScaleTables.drillerFrames, shockwave);
			PaperDoll eye = this.world.createAnimationSet(78);
			this.faceAnim = new AnimationPlayer();
			this.faceAnim.setFrames(ScaleTables.strikeDustFrames, eye);
			// A separate doll with its own master and alpha sprites, drawn in place of the body
			// while hitFlashTimer is below 500.
			this.hitFlashDoll = new PaperDoll(73);
			com.ea.sdk.ImageWrapper image = GameApp.loadPngWithPalette(74, 4, 1);
			PackedImage masterSprite = new PackedImage(image, 75);
			PackedImage alphaSprite = new PackedImage(76, 77);
			this.hitFlashDoll.addSprite("driller_master", masterSprite);
			this.hitFlashDoll.addSprite("driller_alpha", alphaSprite);
			this.shockwaveAnim.start(13, 2, -1);
		}
	}

	public final void draw(com.ea.sdk.GraphicsWrapper g, MovingPoint camera) {
		// The body is skipped in state 0, but the melee hit effect below is drawn in any state.
		if (bossState != 0) {
			int cameraX = 0;
			int cameraY = 0;
			// The shake offset is subtracted only while the camera is locked; otherwise the body
			// draws at drillerOffset unchanged.
			if (world.cameraLocked) {
				cameraX = world.shakeOffset.curX;
				cameraY = world.shakeOffset.curY;
			}

			if (bossState >= 2 && bossState <= 26) {
				// While hitFlashTimer is under 500 the boss is drawn from hitFlashDoll without
				// subtracting the shake offset.
				if (hitFlashTimer < 500) {
					hitFlashDoll.draw(g, 0,
							bodyAnimator.currentFrame(),
							GameApp.toInt(drillerOffset.curX),
							GameApp.toInt(drillerOffset.curY), 20,
							0);
				} else {
					bodyAnimator.drawAt(g, animIndex,
							GameApp.toInt(drillerOffset.curX - cameraX),
							GameApp.toInt(drillerOffset.curY - cameraY), 20, 0);
				}

			}
		}

		// pathIndex picks one of the world's melee hit effects, drawn relative to the camera;
		// update resets it to -1 once that effect stops playing.
		if (pathIndex >= 0) {
			AnimationPlayer effect = world.meleeHitEffects[pathIndex];
			effect.draw(g, GameApp.toInt(effect.offset.curX - camera.curX),
					GameApp.toInt(effect.offset.curY - camera.curY), 3, 0);
		}
	}

	/**
	 * Runs the entry action for newState, then stores it; most states in update advance only when
	 * the animator started here stops playing.
	 */
	final void setBossState(int newState) {
		this.previousState = this.bossState;
		// Keeping the timer across state 22 lets it carry time from state 20: 7000 in state 20
		// plus a 1500 hit reaction gives 8500, so state 22 goes straight to a volley.
		if (newState != 22 && this.bossState != 22) {
			this.stateTimer = 0;
		}
		switch (newState) {
		case 19:
		case 21:
			this.shockwaveAnim.start(2, 1, 1);
			break;
		case 15:
			this.world.saveCameraPosition();
			this.bodyAnimator.start(28, 1, 1);
			break;
		case 2:
			this.world.saveCameraPosition();
			this.bodyAnimator.start(0, 1, 1);
			break;
		case 17:
			this.shockwaveAnim.start(1, 1, 1);
			break;
		case 18:
			// target must be a GameActor here; it starts the first fighterSequences entry for its
			// type and the level screen is switched to state 3.
			GameActor player = (GameActor) this.target;
			player.animation.start(ScaleTables.fighterSequences[0][player.type], 2, -1);
			((GameLevelScreen) this.world).setState(3);
			this.shockwaveAnim.start(0, 2, -1);
			break;
		case 20:
			this.shockwaveAnim.start(0, 2, -1);
			break;
		case 22:
			this.shockwaveAnim.start(3, 1, 1);
			break;
		case 23:
			this.shockwaveAnim.start(4, 1, 1);
			break;
		case 13:
			// Shows the base driller again after its strike in state 11 hid it.
			this.drillers[3].visible = true;
			this.faceAnim.start(1, 1, 1);
			this.bodyAnimator.start(33, 1, 1);
			break;
		case 14:
			this.bodyAnimator.start(34, 1, 1);
			// The world keeps references to the base driller and the current pivots so start can
			// rebuild the volley phase from them.
			this.world.cutscene = this.drillers[3];
			this.world.savedDrillOffset = this.drillerOffset;
			this.world.savedDrillerOrigin = this.drillerOrigin;
			this.world.setCameraTarget(this.target.position);
			break;
		case 25:
			this.shaking = false;
			// The third volley (phaseCount 2) uses sequence 6; the others aim by angleBand,
			// using sequences 7 onward.
			if (this.phaseCount == 2) {
				this.shockwaveAnim.start(6, 1, 1);
			} else {
				this.shockwaveAnim.start(7 + this.angleBand, 1, 1);
			}
			++this.phaseCount;
			break;
		case 26:
			updateAngleBand();
			break;
		case 16:
			this.sparkTemplate = ((GameLevelScreen) this.world).sparkTemplate;
			GameObject driller = this.drillers[3];
			// Three copies of the spark template spawn around the base driller: one to its left, one
			// above-right and one above-left.
			MovingPoint[] spawnPoints = new MovingPoint[3];
			spawnPoints[0] = new MovingPoint(GameApp.toInt(driller.position.curX
					- (this.sparkTemplate.radius >> 1)), GameApp.toInt(driller.position.curY));
			spawnPoints[1] = new MovingPoint(GameApp.toInt(driller.position.curX
					+ (driller.width >> 1)), GameApp.toInt(driller.position.curY
					- (driller.height + this.sparkTemplate.size >> 1)));
			spawnPoints[2] = new MovingPoint(GameApp.toInt(driller.position.curX
					- (this.sparkTemplate.radius >> 1) - driller.width), GameApp.toInt(driller.position.curY
					- (driller.height + this.sparkTemplate.size >> 1)));

			// Each spark is a copy of the template with its own position, tagged subKind 49 and
			// added to all three placement lists.
			for (int j = 0; j < spawnPoints.length; ++j) {
				EnemyUnit spark = new EnemyUnit();
				spark.copyFromUnit((EnemyUnit) this.sparkTemplate);
				spark.position = spawnPoints[j];
				spark.onAdded();
				spark.subKind = 49;
				world.level.scaledPlacements.addElement(spark);
				world.level.secondaryPlacements.addElement(spark);
				world.level.listedPlacements.addElement(spark);
			}
			this.shockwaveAnim.start(1, 1, 1);
			break;
		case 9:
			bodyAnimator.start(29, 2, -1);
			break;
		case 10:
			bodyAnimator.start(30, 1, 1);
			break;
		case 12:
			bodyAnimator.start(32, 2, -1);
			break;
		case 3:
			// Track, pick, strike and loss sequences are indexed by drillerCount - 1, so the
			// animation matches how many drillers are left; drillerCount must be 1 to 3 here.
			bodyAnimator.start(ScaleTables.drillTrackSequences[drillerCount - 1], 2, -1);
			break;
		case 4:
			bodyAnimator.start(ScaleTables.drillPickSequences[drillerCount - 1], 1, 1);
			break;
		case 5:
			// Each driller owns three consecutive sequences from ScaleTables.drillStrikeSequences: strike (+0), hold
			// (+1), retract (+2). Needs drillerCount of at least 1.
			bodyAnimator.start(ScaleTables.drillStrikeSequences[drillerCount - 1] + activeDriller * 3, 1, 1);
			break;
		case 6:
			bodyAnimator.start(ScaleTables.drillStrikeSequences[drillerCount - 1] + activeDriller * 3 + 1, 2, -1);
			break;
		case 7:
			// faceAnim sequence 3 plays while drillers remain and 1 otherwise; finishing either
			// clears struck.
			if (drillerCount > 0) {
				this.faceAnim.start(3, 1, 1);
			} else {
				this.faceAnim.start(1, 1, 1);
			}
			bodyAnimator.start(ScaleTables.drillStrikeSequences[drillerCount - 1] + activeDriller * 3 + 2, 1, 1);
			// Shows the driller its strike in state 5 hid.
			this.drillers[activeDriller].visible = true;
			break;
		case 8:
			if (drillerCount > 0) {
				this.faceAnim.start(3, 1, 1);
			} else {
				this.faceAnim.start(1, 1, 1);
			}
			bodyAnimator.start(ScaleTables.drillLossSequences[drillerCount - 1], 1, 1);
			break;
		case 11:
			bodyAnimator.start(31, 1, 1);
			break;
		case 1: {
			MovingPoint view = this.world.getCameraPos();
			// Drillers are built at a fixed offset from the camera; update then moves them to
			// drillerOrigin plus drillerOffset every frame.
			this.drillerOrigin = new MovingPoint(GameApp.toInt(view.curX) + 59,
					GameApp.toInt(view.curY) + 250);
			// Index 3 is the base driller, placed at baseDrillerX/baseDrillerY, with its own health and damage
			// from "husk_hp" and "husk_dmg".
			for (int i = 0; i < this.drillers.length; ++i) {
				this.drillers[i] = new TentacleEnemy(this.world, this.leader,
						GameApp.toInt(view.curX) + 59, GameApp.toInt(view.curY) + 250, 14, this, i);
				if (i == 3) {
					this.drillers[i].position.curX = view.curX + TuningConstants.baseDrillerX;
					this.drillers[i].position.curY = view.curY + TuningConstants.baseDrillerY;
					this.drillers[i].health = this.drillers[i].maxHealth = this.leader.getValue("husk_hp");
					this.drillers[i].animTime = this.leader.getValue("husk_dmg");
				}
				this.world.entities.addElement(this.drillers[i]);
			}
			break;
		}
		default:
			break;
		}
		bossState = newState;
	}

	public final void update(long frameTime) {
		// boss health mirrors the drillers' combined health
		if (this.bossState != 0 && !(this.invulnerable)) {
			// Example: drillers at 4, 6 and 10 health give 20; with a non-zero mode the base
			// driller's health is added too.
			int countedDrillers = 3;
			if (this.mode != 0) {
				++countedDrillers;
			}
			int hpSum = 0;
			int maxHpSum = 0;
			for (int i = 0; i < countedDrillers; ++i) {
				hpSum += this.drillers[i].health;
				maxHpSum += this.drillers[i].maxHealth;
			}

			this.health = hpSum;
			this.maxHealth = maxHpSum;
		}
		// Animators and timers use the world's frame time, while the attacks use the passed
		// frameTime.
		long delta = this.world.game.frameTime;
		this.bodyAnimator.advanceSeq(delta, 0);
		this.faceAnim.advanceSeq(delta, 0);
		this.shockwaveAnim.advanceSeq(delta, 0);
		for (int i = 0; i < this.attacks.length; ++i) {
			this.attacks[i].update(frameTime);
		}
		if (this.pathIndex >= 0
				&& !this.world.meleeHitEffects[this.pathIndex].playing) {
			this.pathIndex = -1;
		}
		this.stateTimer = (int) (this.stateTimer + delta);
		this.hitFlashTimer = (int) (this.hitFlashTimer + delta);
		if (!this.faceAnim.playing
				&& (this.faceAnim.currentSeq == 1 || this.faceAnim.currentSeq == 3)) {
			this.struck = false;
		}
		// Every driller is drawn at drillerOrigin plus drillerOffset, so moving drillerOffset moves
		// them all together.
		for (int k = 0; k < this.drillers.length; ++k) {
			if (this.drillers[k] != null) {
				this.drillers[k].position.curX = (this.drillerOrigin.curX + this.drillerOffset.curX);
				this.drillers[k].position.curY = (this.drillerOrigin.curY + this.drillerOffset.curY);
			}
		}
		// Shaking lasts 200 and then restores the camera saved by the strike.
		if (this.shaking) {
			this.shakeTimer = (int) (this.shakeTimer + delta);
			if (this.shakeTimer >= 200) {
				this.world.restoreCameraPosition();
				this.shaking = false;
			}
		}
		switch (this.bossState) {
		case 1:
			setBossState(2);
			return;

		case 2:
			if (!(this.bodyAnimator.playing)) {
				this.world.restoreCameraPosition();
				setBossState(17);
			}
			return;

		case 19:
			if (!(this.shockwaveAnim.playing)) {
				setBossState(3);
			}
			return;

		case 3:
			// x is the target's distance from the origin, clamped to at least minus half the
			// target's radius, and y adds the target's offsetY; jumpTo and advance then update the
			// offset each frame.
			this.drillerOffset.jumpTo(Math
					.max(
							-GameApp
									.toInt(this.target.radius >> 1),
							GameApp
									.toInt(this.target.position.curX
											- this.drillerOrigin.curX)),
					GameApp
							.toInt(this.target.position.curY
									- this.drillerOrigin.curY
									+ this.target.offsetY), GameApp
							.toFixed(3));

			this.drillerOffset.advance();
			// After 2000 of tracking the boss plays its pick animation.
			if (this.stateTimer > 2000) {
				setBossState(4);
			}
			return;

		case 4:
			if (!(this.bodyAnimator.playing)) {
				int pos;
				do {
					// nextInt() % drillerCount ranges from -(drillerCount - 1) to drillerCount -
					// 1, so abs gives 0 to drillerCount - 1; drillers at health 1 or less are
					// rerolled unless the index is drillerCount - 1, which always passes, so the
					// loop ends.
					pos = Math.abs(this.random.nextInt() % this.drillerCount);
				} while ((this.drillers[pos].health <= 1)
						&& (pos != this.drillerCount - 1)); // sempre atacar
				// driller de base
				this.activeDriller = pos;
				setBossState(5);
			}

			return;

		case 5:
			// struck stays set until faceAnim finishes sequence 1 or 3, so a strike deals at
			// most one hit even if several strike frames match.
			if (!this.struck) {
				for (int k = 0; k < 7; ++k) {
					if (this.bodyAnimator.currentFrame() == ScaleTables.drillStrikeFrames[k]) {
						this.world.saveCameraPosition();
						this.shakeTimer = 0;
						this.shaking = true;
						this.struck = true;
						if (this.drillerCount > 0) {
							this.faceAnim.start(2, 1, 1);
						}
						// The player is hurt only if it overlaps the active driller on the strike
						// frame; the driller is hidden either way.
						GameActor player = world.getPlayer();
						if (player.collidesWith(this.drillers[this.activeDriller]))
							player.onHit(this.drillers[this.activeDriller]);
						this.drillers[this.activeDriller].visible = false;
					}
				}
			}
			if (!(this.bodyAnimator.playing)) {
				setBossState(6);
			}
			return;

		case 6:
			if (this.stateTimer > 3000) {
				setBossState(7);
			}
			return;

		case 7:

			if (!(this.bodyAnimator.playing)) {
				setBossState(3);
			}
			return;

		case 12:
			if (this.stateTimer > 3000) {
				setBossState(13);
			}
			return;
		case 8:
			if (!(this.bodyAnimator.playing)) {
				// Runs once per loss animation: drillerCount 3 becomes 2 and the boss goes back to
				// tracking; at 0 mode picks the next phase.
				--this.drillerCount;
				if (this.drillerCount > 0) {
					setBossState(3);
				} else {
					switch (this.mode) {
					case 0:
						setBossState(15);
						break;
					case 1:
						MovingPoint view = world.getCameraPos();
						this.setBossState(9);
						// The origin moves to the base driller's spot so offsets in states 9 to 13
						// are measured from it.
						this.drillerOrigin = new MovingPoint(
								GameApp.toInt(view.curX + TuningConstants.baseDrillerX),
								GameApp.toInt(view.curY + TuningConstants.baseDrillerY));
						break;
					}
				}

			}
			return;
		case 9:
			// At health 1 the base driller stops chasing and holds a fixed offset.
			if (this.drillers[3].health == 1) {
				this.drillerOffset.jumpTo(12, -35, GameApp.toFixed(3));
			} else {
				this.drillerOffset.jumpTo(Math
						.max(
								-GameApp
										.toInt(this.target.radius >> 1),
								GameApp
										.toInt(this.target.position.curX
												- this.drillerOrigin.curX)),
						GameApp
								.toInt(this.target.position.curY
										- this.drillerOrigin.curY
										+ this.target.offsetY), GameApp
								.toFixed(3));
			}

			this.drillerOffset.advance();
			if (this.stateTimer > 2000) {
				setBossState(10);
			}
			return;

		case 10:
			if (!(this.bodyAnimator.playing)) {
				setBossState(11);
			}
			return;

		case 11:
			// The base driller strikes only on body frame 231, once per swing because struck stays
			// set until state 13's face animation clears it.
			if ((this.bodyAnimator.currentFrame() == 231) && (!(this.struck))) {
				this.world.saveCameraPosition();
				this.shakeTimer = 0;
				this.shaking = true;
				this.struck = true;
				this.faceAnim.start(0, 1, 1);
				GameActor player = world.getPlayer();
				if (player.collidesWith(this.drillers[3])) {
					player.onHit(this.drillers[3]);
				}
				this.drillers[3].visible = false;
			}

			if (!(this.bodyAnimator.playing)) {
				setBossState(12);
			}

			return;

		case 13:
			if (!(this.bodyAnimator.playing)) {
				setBossState(9);
			}

			return;

		case 14:
			if (!(this.bodyAnimator.playing)) {
				// The volley phase starts with full maxHp as its own health, and invulnerable
				// keeps update from replacing it with the drillers' total.
				this.health = (this.maxHealth = this.maxHp);
				this.invulnerable = true;
				setBossState(16);
			}
			return;

		case 15:
			if (!(this.bodyAnimator.playing)) {
				this.world.restoreCameraPosition();
				this.world.setState(7);
			}
			return;

		case 16:
			if (!(this.shockwaveAnim.playing)) {
				setBossState(20);
			}
			return;

		case 17:
			if (!(this.shockwaveAnim.playing)) {
				setBossState(18);
			}
			return;

		case 18:
			if (this.stateTimer > 3000) {
				setBossState(3);
			}
			return;

		case 21:
			if (!(this.shockwaveAnim.playing)) {
				setBossState(16);
			}
			return;

		case 20:
			// After the wait, a boss just back from a hit reaction fires at once; otherwise it
			// first aims in state 26.
			if (this.stateTimer > 8000) {
				if (this.previousState == 22) {
					setBossState(25);
				} else {
					setBossState(26);
				}
			}
			return;

		case 22:
			if (!(this.shockwaveAnim.playing)) {
				// Time carried over from state 20 decides: at 8000 or more the boss aims and
				// fires, otherwise it goes back to waiting.
				if (this.stateTimer >= 8000) {
					updateAngleBand();
					// With phaseCount 1, setBossState(25) plays an aimed sequence and counts it as
					// the second volley, fired with attacks[1].
					this.phaseCount = 1;
					setBossState(25);
				} else
					setBossState(20);
			}
			return;

		case 23:
			if (!(this.shockwaveAnim.playing)) {
				this.world.setState(7);
			}
			return;

		case 25:
			boolean onShotFrame = false;
			for (int k = 0; k < 6; ++k) {
				if (this.shockwaveAnim.currentFrame() == ScaleTables.volleyFirePoses[k]) {
					onShotFrame = true;
					// ballSpawned stays set while the frame matches any volleyFirePoses entry and clears on
					// the first frame that matches none, so a held frame fires only once.
					if (!(this.ballSpawned)) {
						AttackAbility attack;
						if (this.phaseCount - 1 == 1) {
							attack = this.attacks[1];
						} else {
							attack = this.attacks[0];
						}
						this.ballSpawned = true;
						// Each of the six fire poses has its own spawn offset from anchor and its
						// own angle.
						attack.position = new MovingPoint(
								TuningConstants.volleySpawnPoints[k][0]
										+ GameApp
												.toInt(this.anchor.curX),
								TuningConstants.volleySpawnPoints[k][1]
										+ GameApp
												.toInt(this.anchor.curY));

						// Speed 15 split along angle volleyAngles[k] in fixed point, then converted back
						// to whole units.
						int shotSpeed = GameApp.toFixed(15);
						int x = GameApp.fixedMul(GameApp.cos(ScaleTables.volleyAngles[k]),
								shotSpeed);
						int y = GameApp.fixedMul(GameApp.sin(ScaleTables.volleyAngles[k]),
								shotSpeed);

						attack.velocity = new MovingPoint(GameApp.toInt(x),
								GameApp.toInt(y));

						attack.angle = ScaleTables.volleyAngles[k];

						attack.trigger();
					}
				}
			}
			if (!(onShotFrame)) {
				this.ballSpawned = false;
			}
			if (!this.shockwaveAnim.playing) {
				// Volley index 0 aims again in state 26, index 1 fires the third volley at once,
				// and index 2 ends the cycle and waits in state 20.
				switch (this.phaseCount - 1) {
				case 0:
					setBossState(26);
					break;
				case 1:
					setBossState(25);
					break;
				case 2:
					this.phaseCount = 0;
					setBossState(20);
				}
				return;
			}
			break;

		case 26:
			// target must be a Fighter here; the boss keeps re-aiming until the fighter's idleTime
			// passes 500, then fires.
			Fighter fighter = (Fighter) this.target;
			updateAngleBand();
			if (fighter.idleTime > 500) {
				setBossState(25);
			}
			break;
		}
	}

	public final void onHit(GameObject other) {
		// Damage counts only in states 20 to 26 and while health is above 0; an object of any
		// other kind deals none but still starts a hit reaction.
		if ((this.bossState < 20) || (this.bossState > 26)) {
			return;
		}
		if ((this.health <= 0)) {
			return;
		}

		if (other.kind == 2) {
			// A kind 2 object deals its animTime value; health is clamped at 0.
			this.health = Math.max(0, this.health - ((EnemySprite) other).animTime);
		}
		if (other.kind == 0) {
			GameActor player = (GameActor) other;
			// Player damage is the playerAttributes entry for its type at column level, since (1 +
			// level) - 1 equals level.
			this.health = Math.max(0, this.health - this.world.playerAttributes[player.type][(1 + player.level) - 1]);
		}

		if ((this.health <= 0) && (this.bossState != 23)) {
			setBossState(23);
			return;
		}
		// A hit outside a volley or a running reaction starts the reaction in state 22.
		if ((this.bossState != 25) && (this.bossState != 22)) {
			setBossState(22);
		}
	}

	public final void onOverlap(GameObject other) {
	}

	public final int getBottom() {
		MovingPoint view = world.getCameraPos();
		// The bottom is camera y plus 241 in fixed point plus the offset's y, so it moves with the
		// drillers.
		return view.curY + GameApp.toFixed(241) + this.drillerOffset.curY;
	}

	/**
	 * Picks band i where volleyAngles[i+1] < angle <= volleyAngles[i], with the last band bounded below by 0.
	 * If no band matches, angleBand keeps its previous value.
	 */
	private void updateAngleBand() {
		// For example, if volleyAngles began 120, 90, 60, an angle of 100 falls in band 0 and 90
		// in band 1, because each band includes its upper bound; when bands overlap the last match
		// wins.
		this.targetAngle = GameEngine.directionAngle(this.position,
				this.target.position);
		for (int i = 0; i < 6; ++i) {
			short lowerBound;
			if (i + 1 < 6) {
				lowerBound = ScaleTables.volleyAngles[i + 1];
			} else {
				lowerBound = 0;
			}

			if ((this.targetAngle <= ScaleTables.volleyAngles[i])
					&& (this.targetAngle > lowerBound))
				this.angleBand = i;
		}
	}

	/**
	 * Must run after onAdded, because anchor uses shockwaveAnim's doll width.
	 */
	final void attachTo(Door placement) {
		this.placement = placement;
		this.placementPos = new MovingPoint(GameApp.toInt(placement.position.curX),
				GameApp.toInt(placement.position.curY));
		// Shifts the placement's position left by how much wider the shockwave doll is than the
		// placement, lining up their right edges: a 100-wide doll on a 60-wide placement at x 200
		// gives 160.
		this.anchor = new MovingPoint(GameApp.toInt(this.placementPos.curX)
				- (this.shockwaveAnim.doll.width - GameApp.toInt(this.placement.width)),
				GameApp.toInt(this.placementPos.curY));
		// The boss's own position and hit box are reset relative to anchor for the volley phase.
		this.position = new MovingPoint(154 + GameApp.toInt(this.anchor.curX), 30
				+ GameApp.toInt(this.anchor.curY));
		this.offsetX = 0;
		this.offsetY = TuningConstants.drillerBoxHeight;
		this.radius = TuningConstants.drillerBoxWidth;
		this.size = TuningConstants.drillerBoxHeight;
	}

	/**
	 * Resumes directly in the shockwave phase. State 1 builds the drillers, then the saved pivots
	 * replace drillerOffset and drillerOrigin before state 16.
	 */
	final void start() {
		this.health = (this.maxHealth = this.maxHp);
		this.invulnerable = true;
		this.setBossState(1);
		// Jumping to the last frame of sequence 34 shows the final pose of the state-14 animation
		// without replaying it.
		this.bodyAnimator.start(34, 1, 1);
		this.bodyAnimator.frameIndex = this.bodyAnimator.maxIndex;
		this.world.restoreCameraPosition();
		GameObject driller = this.world.cutscene;
		this.drillers[3].position = driller.position;
		this.drillers[3].visible = false;
		// These replace the pivots state 1 just built with those saved in state 14, so the
		// drillers keep their place.
		this.drillerOffset = this.world.savedDrillOffset;
		this.drillerOrigin = this.world.savedDrillerOrigin;
		this.setBossState(16);
	}

	int bossState;
}
