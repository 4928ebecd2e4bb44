package unnamed;

import java.util.Random;

/**
 * Waits until on screen, chases the target, attacks through its sensor and heads back when it
 * leaves the view. patrolState drives this, while state tracks hits and death.
 */
public final class PatrolEnemy extends Vehicle {

    private int patrolState;

    private int chaseTimer;

    private int idleTimer2;

    private AttackAbility sensor;

    public PatrolEnemy(GameEngine world, Door leader, int x, int y, int flags) {
        super();
        this.kind = 1;
        this.world = world;
        this.turnRate = 1;
        this.kind3 = (byte) 0;
        position = new MovingPoint(x, y);
        this.maxSpeed = this.world.enemyAttributes[0][1];
        this.acceleration = this.world.enemyAttributes[0][2];
        this.wobble = this.world.enemyAttributes[0][7];
        // frame acts as health: onHit subtracts from it and checkAhead treats frame > 0 as alive.
        this.health = leader.maxHealth;
        this.maxHealth = leader.maxHealth;
        this.shape = (byte) 0;
        this.velocity = new MovingPoint(0, 0);
        new Random();
        this.sensor = new AttackAbility(this.world, this, 1, 0);
        this.pathIndex = -1;
        // Starting at 1000 lets the first idle check (> 1000) pass on any tick with elapsed time,
        // so the first chase starts without a pause.
        this.idleTimer2 = 1000;
        this.leader = leader;
        this.nextDistance = this.world.viewWidth >> 2;
        this.brakeDistance = this.world.viewWidth >> 1;
        this.flipped = true;
        if (this.kind3 == ((byte) 0)) {
            this.height = TuningConstants.flyingShipHeight;
            this.width = TuningConstants.flyingShipWidth;
            this.offsetX = 0 - (this.width >> 1);
            this.offsetY = TuningConstants.flyingShipBoxCentreY - (this.height >> 1);
            this.radius = TuningConstants.flyingShipBoxWidth;
            this.size = TuningConstants.flyingShipBoxHeight;
            this.velocity = new MovingPoint(0, 0);
            this.sensor = new AttackAbility(this.world, this, 4, 0);
        } else {
            this.radius = 5120;
            this.size = 5120;
        }
        // Moves the spawn up so the hitbox bottom (curY + offsetY + size) lands on the given y.
        position.curY -= this.offsetY + this.size;
        this.patrolState = 0;
        updateBarWidth();
    }

    public final void draw(com.ea.sdk.GraphicsWrapper g, MovingPoint camera) {
        super.draw(g, camera);
        drawBelow(g, camera);
    }

    public final void onAdded() {
        PaperDoll sprites = world.createAnimationSet(37);
        this.bodyAnimator = new AnimationPlayer();
        this.bodyAnimator.setFrames(ScaleTables.flyingShipFrames, sprites);
        this.bodyAnimator.start(0, 2, -1);
    }

    public final void update(long now) {
        // With no target nothing advances, including timers and animation.
        if (target == null) {
            return;
        }
        int dt = (int) world.game.frameTime;
        this.idleTimer2 += dt;
        this.chaseTimer += dt;
        MovingPoint vel = this.velocity;
        // Velocity is rebuilt from zero each tick, so only what this tick sets is applied.
        vel.curY = 0;
        vel.curX = 0;
        accelerate();
        this.sensor.update(now);
        this.facing = position.curX < target.position.curX ? 0 : 128;
        int targetDistance = GameEngine.distanceBetween(position, target.position);
        this.bodyAnimator.advanceSeq(world.game.frameTime, 0);
        // pathIndex indexes world.meleeHitEffects and is cleared once that effect stops.
        if (this.pathIndex >= 0 && !world.meleeHitEffects[this.pathIndex].playing) {
            this.pathIndex = -1;
        }
        switch (this.state) {
            case 1:
                if (!isDead()) {
                    switch (kind3) {
                        case (byte) 0:
                            // A hit restarts sequence 1 only if it is not already on it.
                            // patrolState 5 has no case, so patrolling pauses until the sequence
                            // ends and patrolState 1 resumes.
                            if (this.bodyAnimator.currentSeq != 1) {
                                this.bodyAnimator.start(1, 1, -1);
                                this.patrolState = 5;
                                break;
                            } else if (!this.bodyAnimator.playing) {
                                this.state = (byte) 0;
                                this.bodyAnimator.start(0, 2, -1);
                                this.patrolState = 1;
                                break;
                            }
                            break;
                    }
                }
                break;
        }
        int dx = position.curX - world.getCameraPos().curX;
        switch (this.patrolState) {
            case 0:
                // dx counts from the camera's left edge, and this range means on screen.
                if (dx > 0 && dx < world.viewWidthFixed) {
                    this.patrolState = 1;
                }
                break;
            case 1:
                if (this.idleTimer2 > 1000) {
                    this.patrolState = 3;
                    this.chaseTimer = 0;
                }
                break;
            case 2:
                if (!isDead()) {
                    switch (kind3) {
                        case (byte) 0:
                            if (!this.sensor.isCoolingDown(now)) {
                                this.sensor.trigger();
                            }
                            if (!this.bodyAnimator.playing) {
                                // Resetting idleTimer2 makes patrolState 1 wait more than 1000
                                // before the next chase. The returns here skip applyVelocity.
                                this.idleTimer2 = 0;
                                this.state = (byte) 0;
                                this.bodyAnimator.start(0, 2, -1);
                                this.patrolState = 1;
                                return;
                            }
                            return;
                        default:
                            if (now > lastTick) {
                                this.sensor.trigger();
                                lastTick = now + wobble;
                            }
                            this.sensor.update(now);
                            // Keeps firing while the target is between half and three quarters of
                            // the view width away, e.g. 120 to 180 for a 240-wide view, and chases
                            // again outside that.
                            if (targetDistance < GameApp.toFixed(world.viewWidth >> 1) || targetDistance > GameApp.toFixed((3 * world.viewWidth) >> 2)) {
                                this.patrolState = 3;
                            }
                            break;
                    }
                }
                break;
            case 3:
                if (target != null) {
                    // The attack check runs when steering returns true or after more than 2000 of
                    // chasing.
                    if (steerTowardTarget(targetDistance)) {
                        checkAhead(now);
                    } else if (this.chaseTimer > 2000) {
                        checkAhead(now);
                    }
                    int tx = (position.curX + this.velocity.curX) - world.getCameraPos().curX;
                    // Off screen it switches to returning. If only the next step would leave the
                    // view, horizontal movement stops.
                    if (dx < 0 || dx > world.viewWidthFixed) {
                        this.patrolState = 7;
                        this.bodyAnimator.start(0, 2, -1);
                    } else if (tx < 0 || tx > world.viewWidthFixed) {
                        this.velocity.curX = 0;
                    }
                }
                break;
            case 4:
                // checkAhead's wind-up sequence 3 runs to its end, then firing sequence 4 starts.
                if (!this.bodyAnimator.playing) {
                    this.patrolState = 2;
                    this.bodyAnimator.start(4, 1, -1);
                }
                break;
            case 6:
                if (!this.bodyAnimator.playing) {
                    this.state = (byte) 4;
                }
                break;
            case 7:
                if (nextNode != null) {
                    this.velocity.curX = position.curX < nextNode.position.curX ? maxSpeed : -maxSpeed;
                } else {
                    this.velocity.curX = position.curX < target.position.curX ? maxSpeed : -maxSpeed;
                }
                if (dx > 0 && dx < world.viewWidthFixed) {
                    this.patrolState = 1;
                }
                break;
            default:
                break;
        }
        applyVelocity();
    }

    private void checkAhead(long now) {
        switch (kind3) {
            case (byte) 0:
                if (!this.sensor.isCoolingDown(now)) {
                    // hold fire while another living ally stands between this enemy and the target
                    boolean skip = false;
                    for (int i = 0; i < world.entities.size(); i++) {
                        GameObject o = (GameObject) world.entities.elementAt(i);
                        if (o.kind == this.kind && o.health > 0 && o != this) {
                            int targetSide = this.target.position.curX - position.curX > 0 ? 1 : -1;
                            int otherSide = o.position.curX - position.curX > 0 ? 1 : -1;
                            int distance = Math.abs(this.target.position.curX - position.curX);
                            int dx = Math.abs(position.curX - o.position.curX);
                            int dy = Math.abs(position.curY - o.position.curY);
                            // An ally blocks only if it is nearer horizontally than the target,
                            // within radius vertically and on the same side.
                            if (dx < distance && dy < radius && targetSide == otherSide) {
                                skip = true;
                                break;
                            }
                        }
                    }
                    if (!skip) {
                        this.patrolState = 4;
                        this.bodyAnimator.start(3, 1, -1);
                        return;
                    }
                    return;
                }
                return;
            default:
                this.patrolState = 2;
                return;
        }
    }

    public final void destroy() {
        super.destroy();
        switch (kind3) {
            case (byte) 0:
                // Keeps repeated destroy calls from restarting the death sequence. patrolState 6
                // sets state 4 when it ends.
                if (this.bodyAnimator.currentSeq != 2) {
                    this.state = (byte) 3;
                    this.bodyAnimator.start(2, 1, -1);
                    this.patrolState = 6;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void reset() {
        this.patrolState = 7;
    }

    public final void onHit(GameObject o) {
        if (o.kind == 2) {
            this.health = Math.max(0, this.health - ((EnemySprite) o).animTime);
            this.state = (byte) 1;
        }
        if (o.kind == 0) {
            GameActor entry = (GameActor) o;
            // level is 1-based, so level 1 reads column 1 of the attribute row. frame never drops
            // below 0.
            this.health = Math.max(0, this.health - world.playerAttributes[entry.type][1 + (entry.level - 1)]);
            this.state = (byte) 1;
        }
        super.onHit(o);
    }
}
