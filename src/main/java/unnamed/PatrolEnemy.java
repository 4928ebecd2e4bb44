/*
 * Drives an enemy whose update runs two machines each frame: state covers the hit reaction and
 * death, and patrolState covers the wait, rest, chase, wind-up, attack and return loop. onHit
 * lowers health and sets state 1, which update turns into the hit animation. destroy starts the
 * death animation, which ends in state 4. Velocity is zeroed and rebuilt every frame and then
 * applied at the end, except when the attack branch returns early. restTimer and chaseTimer count
 * milliseconds from frameTime and gate when chasing and attacking begin.
 */
package unnamed;

/**
 * Waits until on screen, chases the target, attacks through its weapon and heads back when it
 * leaves the view. patrolState drives this, while state tracks hits and death.
 */
public final class PatrolEnemy extends Vehicle {

    /**
     * 0 waits to be on screen, 1 rests, 3 chases, 4 winds up, 2 attacks, 6 dies and 7 returns. 5
     * is set during a hit reaction and has no branch of its own.
     */
    private int patrolState;

    /**
     * Milliseconds since the chase began. After 2000, checkAhead runs even when steering does not
     * call for it.
     */
    private int chaseTimer;

    /**
     * Milliseconds since the last attack ended. It starts at 1000 and keeps growing while waiting,
     * so the first rest ends at once.
     */
    private int restTimer;

    private AttackAbility weapon;

    /**
     * Speed, acceleration and attack delay come from row 0 of enemyAttributes, and health comes
     * from def, which also becomes the leader.
     */
    public PatrolEnemy(GameEngine world, Door def, int x, int y, int enemyKind) {
        super();
        this.kind = 1;
        this.world = world;
        this.allyGroup = 1;
        this.enemyType = 0;
        position = new MovingPoint(x, y);
        this.maxSpeed = this.world.enemyAttributes[0][1];
        this.acceleration = this.world.enemyAttributes[0][2];
        this.attackDelay = this.world.enemyAttributes[0][7];
        this.health = def.maxHealth;
        this.maxHealth = def.maxHealth;
        this.shape = 0;
        this.velocity = new MovingPoint(0, 0);
        this.weapon = new AttackAbility(this.world, this, 1, 0);
        this.pathIndex = -1;
        this.restTimer = 1000;
        this.leader = def;
        // backOffDistance is a quarter of the view width and approachDistance is half of it.
        this.backOffDistance = this.world.viewWidth >> 2;
        this.approachDistance = this.world.viewWidth >> 1;
        this.flipped = true;
        if (this.enemyType == 0) {
            // enemyType is 0 at this point, so the tuning constants size the box and the weapon is
            // rebuilt with 4 in place of 1.
            this.height = TuningConstants.flyingShipHeight;
            this.width = TuningConstants.flyingShipWidth;
            this.offsetX = 0 - (this.width >> 1);
            this.offsetY = TuningConstants.flyingShipBoxCentreY - (this.height >> 1);
            this.radius = TuningConstants.flyingShipBoxWidth;
            this.size = TuningConstants.flyingShipBoxHeight;
            this.velocity = new MovingPoint(0, 0);
            this.weapon = new AttackAbility(this.world, this, 4, 0);
        } else {
            this.radius = 5120;
            this.size = 5120;
        }
        // Lifts the spawn point so that the bottom of the box, offsetY + size below position,
        // lands on the given y.
        position.curY -= this.offsetY + this.size;
        this.patrolState = 0;
        updateBarWidth();
    }

    public final void draw(com.ea.sdk.GraphicsWrapper g, MovingPoint camera) {
        super.draw(g, camera);
        drawBelow(g, camera);
    }

    public final void onAdded() {
        // Loads animation set 37 and starts the idle sequence 0.
        PaperDoll sprites = world.createAnimationSet(37);
        this.bodyAnimator = new AnimationPlayer();
        this.bodyAnimator.setFrames(ScaleTables.flyingShipFrames, sprites);
        this.bodyAnimator.start(0, 2, -1);
    }

    public final void update(long now) {
        if (target == null) {
            return;
        }
        // Both timers advance before any branch reads them.
        int dt = (int) world.game.frameTime;
        this.restTimer += dt;
        this.chaseTimer += dt;
        velocity.curY = 0;
        velocity.curX = 0;
        accelerate();
        this.weapon.update(now);
        this.facing = position.curX < target.position.curX ? 0 : 128;
        int targetDistance = GameEngine.distanceBetween(position, target.position);
        this.bodyAnimator.advanceSeq(world.game.frameTime, 0);
        // pathIndex indexes world.meleeHitEffects and is cleared once that effect stops.
        if (this.pathIndex >= 0 && !world.meleeHitEffects[this.pathIndex].playing) {
            this.pathIndex = -1;
        }
        switch (this.state) {
            // Hit reaction: the first update after onHit starts sequence 1 and parks patrolState
            // at 5. When that sequence finishes, the animation and state return to idle and
            // patrolState goes to 1. restTimer is not reset here, so the rest can end at once.
            case 1:
                if (!isDead()) {
                    switch (enemyType) {
                        case 0:
                            if (this.bodyAnimator.currentSeq != 1) {
                                this.bodyAnimator.start(1, 1, -1);
                                this.patrolState = 5;
                                break;
                            } else if (!this.bodyAnimator.playing) {
                                this.state = 0;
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
                // Strictly inside the view, measured in fixed units from the camera's left edge.
                if (dx > 0 && dx < world.viewWidthFixed) {
                    this.patrolState = 1;
                }
                break;
            case 1:
                if (this.restTimer > 1000) {
                    this.patrolState = 3;
                    this.chaseTimer = 0;
                }
                break;
            case 2:
                if (!isDead()) {
                    switch (enemyType) {
                        case 0:
                            // Fires whenever the weapon is ready during attack sequence 4, so more
                            // than one shot can leave during a single animation.
                            if (!this.weapon.isCoolingDown(now)) {
                                this.weapon.trigger();
                            }
                            if (!this.bodyAnimator.playing) {
                                // Resetting restTimer makes patrolState 1 wait more than 1000
                                // before the next chase. The returns here skip applyVelocity.
                                this.restTimer = 0;
                                this.state = 0;
                                this.bodyAnimator.start(0, 2, -1);
                                this.patrolState = 1;
                                return;
                            }
                            return;
                        default:
                            // Other enemy types fire every attackDelay. They go back to chasing
                            // when the target is nearer than half the view width or farther than
                            // three quarters of it.
                            if (now > nextAttackTime) {
                                this.weapon.trigger();
                                nextAttackTime = now + attackDelay;
                            }
                            this.weapon.update(now);
                            if (targetDistance < GameApp.toFixed(world.viewWidth >> 1) || targetDistance > GameApp.toFixed((3 * world.viewWidth) >> 2)) {
                                this.patrolState = 3;
                            }
                            break;
                    }
                }
                break;
            case 3:
                if (target != null) {
                    // checkAhead runs when steerTowardTarget returns true, or when the chase has
                    // lasted more than 2000 ms.
                    if (steerTowardTarget(targetDistance)) {
                        checkAhead(now);
                    } else if (this.chaseTimer > 2000) {
                        checkAhead(now);
                    }
                    int nextDx = (position.curX + this.velocity.curX) - world.getCameraPos().curX;
                    // Being off screen already starts the return. Being about to leave only stops
                    // horizontal motion, which keeps the enemy in view.
                    if (dx < 0 || dx > world.viewWidthFixed) {
                        this.patrolState = 7;
                        this.bodyAnimator.start(0, 2, -1);
                    } else if (nextDx < 0 || nextDx > world.viewWidthFixed) {
                        this.velocity.curX = 0;
                    }
                }
                break;
            case 4:
                // When wind-up sequence 3 is done, the enemy switches to attack sequence 4.
                if (!this.bodyAnimator.playing) {
                    this.patrolState = 2;
                    this.bodyAnimator.start(4, 1, -1);
                }
                break;
            case 6:
                if (!this.bodyAnimator.playing) {
                    this.state = 4;
                }
                break;
            case 7:
                // Moves at full speed toward nextNode, or toward the target when there is none,
                // until it is back in view.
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

    /**
     * Type 0 goes to the wind-up only when its weapon is ready and no ally blocks the shot;
     * otherwise it keeps chasing. Other types go straight to attacking. An ally blocks when it has
     * the same kind, health above 0, lies on the target's side, is nearer than the target in x,
     * and is within one box width in y.
     */
    private void checkAhead(long now) {
        switch (enemyType) {
            case 0:
                if (!this.weapon.isCoolingDown(now)) {
                    // hold fire while another living ally stands between this enemy and the target
                    boolean blocked = false;
                    for (int i = 0; i < world.entities.size(); i++) {
                        GameObject o = (GameObject) world.entities.elementAt(i);
                        if (o.kind == this.kind && o.health > 0 && o != this) {
                            int targetSide = this.target.position.curX - position.curX > 0 ? 1 : -1;
                            int otherSide = o.position.curX - position.curX > 0 ? 1 : -1;
                            int distance = Math.abs(this.target.position.curX - position.curX);
                            int dx = Math.abs(position.curX - o.position.curX);
                            int dy = Math.abs(position.curY - o.position.curY);
                            if (dx < distance && dy < radius && targetSide == otherSide) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    if (!blocked) {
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

    /**
     * After the base destroy, the death sequence 2 starts once; the currentSeq check keeps
     * repeated calls from restarting it.
     */
    public final void destroy() {
        super.destroy();
        switch (enemyType) {
            case 0:
                if (this.bodyAnimator.currentSeq != 2) {
                    this.state = 3;
                    this.bodyAnimator.start(2, 1, -1);
                    this.patrolState = 6;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sends the enemy to the return phase.
     */
    public final void reset() {
        this.patrolState = 7;
    }

    /**
     * Kind 2 takes away animTime, which is the EnemySprite's damage. Kind 0 takes away the player
     * table entry for the actor's type in column level, so level 1 reads column 1. Health never
     * drops below 0, and state 1 starts the hit reaction on the next update.
     */
    public final void onHit(GameObject o) {
        if (o.kind == 2) {
            this.health = Math.max(0, this.health - ((EnemySprite) o).animTime);
            this.state = 1;
        }
        if (o.kind == 0) {
            GameActor actor = (GameActor) o;
            this.health = Math.max(0, this.health - world.playerAttributes[actor.type][1 + (actor.level - 1)]);
            this.state = 1;
        }
        super.onHit(o);
    }
}
