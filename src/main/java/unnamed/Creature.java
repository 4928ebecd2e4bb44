/*
 * An enemy creature driven by a per-frame state machine. Each update adds the engine frame time to
 * a timer, advances the body animation and then acts on aiState, while setAiState is the one place
 * that zeroes the timer, sets velocity and facing, and restarts the animation for a new state.
 * onHit and onOverlap are called from outside the update loop and push the creature into
 * hit-reaction, death, idle or evade states. Behaviour branches on enemyType: types 1, 3 and 11
 * strike in melee at attackFrame, type 2 fires through an AttackAbility, and type 10 dashes.
 * onAdded creates bodyAnimator, so it must run before update or any setAiState call.
 */
package unnamed;

import java.util.Random;

public final class Creature extends Vehicle implements TuningConstants {
    /**
     * Only the constructor and the last line of setAiState assign it, so a state change always
     * goes through setAiState and its timer reset.
     */
    private int         aiState;                    // local state machine
    /**
     * Grows by world.game.frameTime on each update and is zeroed by setAiState. States compare it
     * to thresholds of 1000, 1500, 2000, 3000 and 3500, and a few paths preset it to 500 to
     * shorten a wait.
     */
    private int         timer;
    /**
     * Latch that stops one attack from landing or firing twice. setAiState(4) clears it at the
     * start of each attack.
     */
    private boolean     attacking;
    /**
     * Static, so every creature draws from one generator.
     */
    private static Random random = new Random();
    /**
     * Heading read by setAiState(9) to build the evade velocity, so callers set it before entering
     * state 9. The values chosen in update are masked to 0..255, and facing uses 0 for right and
     * 128 for left.
     */
    private int         angle;
    /**
     * Frame number that a melee attack must show before the hit check runs. onAdded sets it for
     * types 1, 3 and 11. Types 2 and 10 use fixed frames in update instead.
     */
    private int         attackFrame;
    /**
     * Rebuilt on each entry to state 11. Wander first closes the Y gap to this point, then the X
     * gap.
     */
    private MovingPoint wanderPoint;   // wander destination (used when aiState==11)
    /**
     * Set on entering wander and cleared when Y matches, or by any onOverlap that leaves the
     * creature in state 11.
     */
    private boolean     movingVertically;
    /**
     * Updated every frame from update, but only type 2 triggers it, during state 4.
     */
    private AttackAbility weapon;

    /**
     * type indexes a row of world.enemyAttributes, with column 1 as maxSpeed and column 2 as
     * acceleration, so it must be a valid row. world is assigned just before those reads.
     */
    public Creature(GameEngine engine, Door link, int x, int y, int type) {
        super(engine, link);
        kind = 1;
        world = engine;
        allyGroup = 0;
        enemyType = type;
        position = new MovingPoint(x, y);
        maxSpeed = world.enemyAttributes[type][1];
        acceleration = world.enemyAttributes[type][2];
        speed = 0;
        velocity = new MovingPoint(0, 0);
        pathIndex = -1;

        // health holds hit points: onHit subtracts damage and starts death at 0. A linked entity
        // supplies them; otherwise the creature gets 40.
        if (link != null && link.maxHealth > 0) {
            int fc = link.maxHealth;
            maxHealth = fc;
            health = fc;
            animTime = link.meleeDamage;
        } else {
            maxHealth = 40;
            health = 40;
            animTime = 10;
        }

        aiState = 0;
        height = creatureHeight;
        width = creatureWidth;
        // Each offset puts the box centre at the configured centre point: with a width of 40 the
        // offset is the centre minus 20.
        offsetX = creatureBoxCentreX - (width >> 1);
        offsetY = creatureBoxCentreY - (height >> 1);
        radius = creatureBoxWidth;
        size = creatureBoxHeight;

        if (enemyType == 11)
            hitWidth = bruteReach;
        else if (enemyType == 3)
            hitWidth = heavyReach;
        else
            hitWidth = creatureReach;

        hitBottom = creatureHitDepth;
        // Reads offsetY, so it must stay after offsetY is computed.
        hitTop = offsetY;
        velocity = new MovingPoint(0, 0);
        facing = 128;
        leader = link;
        // Depends on offsetY and size, which are set above, so this adjustment has to come after
        // them.
        position.curY -= offsetY + size;
        // The creature backs off within half its own height and approaches from half the view
        // width.
        backOffDistance = GameApp.toInt(creatureHeight >> 1);
        approachDistance = world.viewWidth >> 1;
        // The creature passes itself as owner, so the weapon's update and trigger calls act for
        // this creature.
        weapon = new AttackAbility(world, this, 12, 0);
        // Runs after maxHealth and health are final, so the bar matches the starting hit points.
        updateBarWidth();
    }

    /**
     * Draws the base vehicle first, then drawBelow with the same camera.
     */
    public final void draw(com.ea.sdk.GraphicsWrapper g, MovingPoint cam) {
        super.draw(g, cam);
        drawBelow(g, cam);
    }

    /**
     * Creates the animator and picks a frame table and animIndex for each enemyType. A type
     * outside 1, 2, 3, 10 and 11 gets no setFrames or start call here. Types 2 and 10 leave
     * attackFrame at its default because their attacks use fixed frames.
     */
    public final void onAdded() {
        PaperDoll set = world.createAnimationSet(47);
        bodyAnimator = new AnimationPlayer();

        switch (enemyType) {
        case 1:
            bodyAnimator.setFrames(ScaleTables.brawlerFrames, set);
            bodyAnimator.start(0, 2, -1);
            attackFrame = 34;
            break;
        case 2:
            bodyAnimator.setFrames(ScaleTables.gunnerFrames, set);
            bodyAnimator.start(0, 2, -1);
            animIndex = 2;
            break;
        case 3:
            bodyAnimator.setFrames(ScaleTables.heavyFrames, set);
            bodyAnimator.start(0, 2, -1);
            attackFrame = 35;
            animIndex = 4;
            break;
        case 10:
            bodyAnimator.setFrames(ScaleTables.dasherFrames, set);
            bodyAnimator.start(0, 2, -1);
            animIndex = 1;
            break;
        case 11:
            bodyAnimator.setFrames(ScaleTables.bruteFrames, set);
            bodyAnimator.start(0, 2, -1);
            animIndex = 3;
            attackFrame = 26;
            break;
        }

        // Sets the same box size the constructor used.
        height = creatureHeight;
        width = creatureWidth;
    }

    /**
     * Zeroes timer before the cases run, so a case that presets timer keeps its value. aiState is
     * stored only after the cases, because case 3 may change newState to 9. A newState with no
     * case, or a type a case does not list, still becomes the stored state without an animation
     * restart.
     */
    private void setAiState(int newState) {
        timer = 0;

        switch (newState) {
        case 1: // walk toward target
            switch (enemyType) {
            case 1: case 2: case 3: case 10: case 11:
                bodyAnimator.start(1, 2, -1);
                break;
            }
            break;

        case 2: // idle
            velocity.curY = 0;
            velocity.curX = 0;
            switch (enemyType) {
            case 1: case 2: case 3: case 10: case 11:
                bodyAnimator.start(0, 2, -1);
                break;
            }
            break;

        case 3: { // chase target
            switch (enemyType) {
            case 1: case 3: case 11:
                // evade instead if another live ally of the same group is closer to its target
                boolean scatter = false;
                // target is dereferenced here, so entering state 3 needs a target.
                int distToTarget = GameEngine.distanceBetween(position, target.position);

                // Scans every entity of the same kind, this one included.
                for (int i = 0; i < world.entities.size(); i++) {
                    GameObject obj = (GameObject) world.entities.elementAt(i);
                    if (obj.kind == kind) {
                        Vehicle ally = (Vehicle) obj;
                        if (ally.target != null) {
                            int allyDist = GameEngine.distanceBetween(ally.position, ally.target.position);
                            // Only live creatures (health > 0) with the same allyGroup count. This
                            // creature never counts itself, because its own distance is equal to
                            // distToTarget, not less.
                            if (ally.health > 0 && ally.allyGroup == allyGroup && allyDist < distToTarget)
                                scatter = true;
                        }
                    }
                }

                if (scatter) {
                    // Switching newState here means aiState ends up as 9 (evade), not 3.
                    newState = 9;
                    // The mask keeps the low 8 bits, so even a negative nextInt gives a heading
                    // from 0 to 255. The heading is not stored in angle.
                    int heading = random.nextInt() & 0xff;
                    velocity.curX = GameApp.fixedMul(maxSpeed, GameApp.cos(heading));
                    velocity.curY = GameApp.fixedMul(maxSpeed, GameApp.sin(heading));
                    // Zero horizontal velocity counts as facing left.
                    facing = (velocity.curX > 0) ? 0 : 128;
                }
                switch (enemyType) {
                case 1: case 3: case 11:
                    bodyAnimator.start(1, 2, -1);
                    break;
                }
                break;

            // Ranged and dashing types chase without the crowd check.
            case 2: case 10:
                bodyAnimator.start(1, 2, -1);
                break;
            }
            break;
        }

        case 4: // attack
            velocity.curY = 0;
            velocity.curX = 0;
            attacking = false;
            switch (enemyType) {
            case 1:
                bodyAnimator.start(5, 1, -1);
                break;
            case 2:
                bodyAnimator.start(4, 1, -1);
                // Only type 2 turns toward the target as the attack starts. Other types keep the
                // facing they had on entry.
                facing = (position.curX > target.position.curX) ? 128 : 0;
                break;
            case 3:
                bodyAnimator.start(5, 1, -1);
                break;
            case 10:
                bodyAnimator.start(5, 1, -1);
                break;
            case 11:
                bodyAnimator.start(4, 1, -1);
                break;
            }
            break;

        case 5: // hit reaction
            velocity.curY = 0;
            velocity.curX = 0;
            switch (enemyType) {
            case 1: case 2: case 3:
                bodyAnimator.start(2, 1, -1);
                break;
            case 10:
                bodyAnimator.start(3, 1, -1);
                break;
            case 11:
                bodyAnimator.start(2, 1, -1);
                break;
            }
            break;

        case 6: // death
            switch (enemyType) {
            case 1: case 2: case 3:
                bodyAnimator.start(3, 1, -1);
                break;
            }
            break;

        case 7: // idle
            bodyAnimator.start(0, 2, -1);
            break;

        case 8: // wind-up before attacking
            velocity.curY = 0;
            velocity.curX = 0;
            switch (enemyType) {
            case 1:
                bodyAnimator.start(4, 1, -1);
                // setAiState zeroes timer first, so this leaves type 1 only 500 more timer units
                // before state 8 moves on at 1000.
                timer = 500;
                break;
            case 3:
                bodyAnimator.start(4, 1, -1);
                break;
            case 10:
                bodyAnimator.start(4, 1, -1);
                // The type 10 dash in state 4 takes its direction from facing, so the creature has
                // to face the target here.
                facing = (target.position.curX > position.curX) ? 0 : 128;
                break;
            case 11:
                bodyAnimator.start(3, 1, -1);
                break;
            }
            break;

        case 9: // evade
            velocity.curX = GameApp.fixedMul(maxSpeed, GameApp.cos(angle));
            velocity.curY = GameApp.fixedMul(maxSpeed, GameApp.sin(angle));
            facing = (velocity.curX > 0) ? 0 : 128;
            switch (enemyType) {
            case 1: case 2: case 3: case 10: case 11:
                bodyAnimator.start(1, 2, -1);
                break;
            }
            break;

        // Entered from update while the player is in stance 1. Velocity is cleared so the creature
        // stays put.
        case 10: // face the target and stand still
            bodyAnimator.start(2, 1, -1);
            facing = (target.position.curX > position.curX) ? 0 : 128;
            velocity.curY = 0;
            velocity.curX = 0;
            break;

        case 11: { // wander
            switch (enemyType) {
            case 2: case 10:
                bodyAnimator.start(1, 2, -1);
                break;
            }

            // pick random wander destination
            int randomVal = random.nextInt();
            // Math.abs makes the remainder 0 or 1 even for negative values: -7 % 2 is -1, which
            // becomes 1.
            int odd = Math.abs(randomVal % 2);
            int wanderX;

            // The destination lies three quarters of a view width further from the target: with
            // viewWidthFixed 240, a creature right of its target aims 180 to the right.
            if (position.curX > target.position.curX)
                wanderX = position.curX + (world.viewWidthFixed * 3) / 4;
            else
                wanderX = position.curX - (world.viewWidthFixed * 3) / 4;

            // Shifts the destination up or down by one eighth of the view height, chosen by the
            // coin flip above.
            int wanderY = (odd > 0)
                ? position.curY + world.viewHeightFixed / 8
                : position.curY - world.viewHeightFixed / 8;

            wanderPoint = new MovingPoint(0, 0);
            wanderPoint.curX = wanderX;
            wanderPoint.curY = wanderY;
            movingVertically = true;
            // State 11 does not read this angle. It stays in angle for any later setAiState(9).
            angle = GameEngine.directionAngle(position, wanderPoint);
            // Faces toward the target while the destination lies away from it.
            facing = (position.curX > target.position.curX) ? 128 : 0;
            break;
        }
        }
        aiState = newState;
    }

    /**
     * Accelerates, advances timer, animation and weapon, then runs the current state. steer()
     * comes last, so it sees any velocity the state set in this frame.
     */
    public final void update(long time) {
        boolean dealingDamage;
        accelerate();
        timer = (int) (timer + world.game.frameTime);
        bodyAnimator.advanceSeq(world.game.frameTime, animIndex);
        weapon.update(time);

        // forget the hit effect once it has finished
        if (pathIndex >= 0) {
            // pathIndex is a slot in world.meleeHitEffects, and -1 means none. The attacker writes
            // it into its target when a hit lands.
            if (!world.meleeHitEffects[pathIndex].playing)
                pathIndex = -1;
        }

        // Computed once before the switch and passed to chaseTarget or steerTowardTarget. It
        // dereferences target on every frame.
        int chaseDist = GameEngine.distanceBetween(position, target.position);
        // The cast requires the target to be a GameActor.
        GameActor playerTarget = (GameActor) target;
        // Position relative to the camera's left edge. The creature counts as on screen from 0 to
        // viewWidthFixed.
        int relX = position.curX - world.getCameraPos().curX;

        // type 10 holds still while the player is in stance 1
        if (enemyType == 10 && playerTarget.stance == 1 && health > 0
            && aiState != 10 && aiState != 0 && aiState != 5) {
            setAiState(10);
        }

        switch (aiState) {
        case 0: // off-screen idle
            if (isOnScreen(world.getCameraPos()))
                setAiState(2);
            break;

        case 1: // walk toward target
            // Walks horizontally at maxSpeed toward the target until relX lies strictly inside the
            // view.
            velocity.curX = (position.curX < target.position.curX) ? maxSpeed : -maxSpeed;
            facing = (target.position.curX > position.curX) ? 0 : 128;
            if (relX > 0 && relX < world.viewWidthFixed)
                setAiState(2);
            break;

        case 2: // idle, then chase or attack
            // walk back to screen if off-screen
            if (relX < 0 || relX > world.viewWidthFixed)
                setAiState(1);

            switch (enemyType) {
            case 1: case 3: case 11:
                if (timer > 1000) {
                    // When findNearestTarget returns the current target, the creature winds up at
                    // once. Otherwise it chases first.
                    if (target == world.findNearestTarget(this))
                        setAiState(8);
                    else
                        setAiState(3);
                }
                break;
            case 2: case 10:
                if (timer > 1500)
                    setAiState(3);
                break;
            }
            break;

        case 3: // chase
            if (target == null) break;

            switch (enemyType) {
            case 1: case 3: case 11:
                // A true result from chaseTarget moves the creature on to the wind-up.
                if (chaseTarget(chaseDist))
                    setAiState(8);
                break;

            case 2: case 10:
                facing = (velocity.curX > 0) ? 0 : 128;
                // Chasing continues while steerTowardTarget returns false and timer is under 2000.
                // Otherwise type 2 attacks at once and type 10 winds up first.
                if (!steerTowardTarget(chaseDist) && timer < 2000) {
                    // wander if heading off screen
                    int nextX = position.curX + velocity.curX - world.getCameraPos().curX;
                    if (nextX < 0 || nextX > world.viewWidthFixed) {
                        setAiState(11);
                        // This runs after setAiState(11), which does not clear velocity itself.
                        velocity.curX = velocity.curY = 0;
                    }
                } else {
                    if (enemyType == 2) setAiState(4);
                    else setAiState(8);
                }
                break;
            }
            break;

        case 4: // attacking
            switch (enemyType) {
            case 1: case 3: case 11:
                dealingDamage = false;

                if (bodyAnimator.currentFrame() == attackFrame) {
                    if (collidesDirectional(target) && !attacking) {
                        attacking = true;
                        dealingDamage = true;
                        // The hit effect is placed radius units ahead of the creature on the side
                        // it faces.
                        int dir = (facing == 0) ? 1 : -1;
                        target.pathIndex = world.playMeleeHit(position.curX + dir * radius, position.curY);
                        target.onHit(this);
                    }
                }

                // The flag clears on the next update without a hit, so while attackFrame stays on
                // screen a hit lands at most every second update.
                if (!dealingDamage && attacking)
                    attacking = false;

                if (!bodyAnimator.playing)
                    setAiState(2);
                break;

            case 2:
                // weapon.trigger fires once per attack; setAiState(4) clears attacking again.
                if (bodyAnimator.currentFrame() == 34 && !attacking) {
                    weapon.trigger();
                    attacking = true;
                }
                if (bodyAnimator.currentSeq == 4 && !bodyAnimator.playing) {
                    // After the firing sequence ends, sequence 5 is set to play backward from its
                    // last frame. The two fields are set after start, so they apply to the new
                    // sequence.
                    bodyAnimator.start(5, 1, 1);
                    bodyAnimator.frameIndex = bodyAnimator.maxIndex;
                    bodyAnimator.direction = -1;
                }
                if (bodyAnimator.currentSeq == 5 && !bodyAnimator.playing)
                    setAiState(2);
                break;

            case 10:
                // Frames 26 to 29 make up the dash: velocity is twice maxSpeed in the facing
                // direction, so maxSpeed 3 gives 6 or -6. attacking is only cleared by
                // setAiState(4), so a dash hits at most once.
                if (bodyAnimator.currentFrame() >= 26 && bodyAnimator.currentFrame() <= 29) {
                    int dir = (facing == 0) ? 1 : -1;
                    velocity.curX = dir * (maxSpeed << 1);
                    if (collidesDirectional(target) && !attacking) {
                        attacking = true;
                        target.pathIndex = world.playMeleeHit(position.curX + dir * radius, position.curY);
                        target.onHit(this);
                    }
                } else {
                    velocity.curX = 0;
                }
                if (!bodyAnimator.playing)
                    setAiState(2);
                break;
            }
            break;

        case 5: // hit reaction
            if (!bodyAnimator.playing) {
                switch (enemyType) {
                case 1: case 3:
                    // Types 1 and 3 turn to face the target and wind up a counterattack.
                    facing = (position.curX > target.position.curX) ? 128 : 0;
                    setAiState(8);
                    break;
                case 2:
                    setAiState(11);
                    break;
                case 10: case 11:
                    // types 10 and 11 turn into type 1
                    enemyType = 1;
                    // The current sequence is kept. attackFrame 34 matches the type 1 attack frame.
                    bodyAnimator.setFrames(ScaleTables.brawlerFrames, bodyAnimator.doll);
                    setAiState(2);
                    animIndex = 0;
                    animTime = 10;
                    hitWidth = creatureReach;
                    attackFrame = 34;
                    break;
                }
            }
            break;

        case 6: // death animation
            if (!bodyAnimator.playing) {
                // After the death animation ends, the creature is removed and stopped, and state
                // changes from 3 (set in onHit) to 4.
                destroy();
                velocity.curX = velocity.curY = 0;
                state = 4;
            }
            break;

        case 7: // wait
            if (timer > 1500)
                setAiState(2);
            break;

        case 8: // wind-up before attacking
            // Both conditions are needed, so a short wind-up animation still waits for the timer,
            // and a long one holds the state until it ends.
            if (!bodyAnimator.playing && timer > 1000)
                setAiState(4);
            break;

        case 9: // evade; turn back at the screen edges
            if (relX < 0) {
                // The result is 192..255 or 0..63, a quarter turn either side of 0, so the
                // creature heads right, back onto the screen. The angle must be set before
                // setAiState(9), which derives velocity from it.
                angle = (Math.abs(random.nextInt() % 128) + 192) & 0xff;
                setAiState(9);
            } else if (relX > world.viewWidthFixed) {
                // 64 plus 0 to 127 gives 64 to 191, centred on 128, so the creature heads left and
                // back onto the screen.
                angle = (Math.abs(random.nextInt() % 128) + 64) & 0xff;
                timer = 0;
                setAiState(9);
            }
            // Each edge bounce re-enters state 9 and zeroes timer, so bouncing lengthens the
            // evade.
            if (timer > 2000)
                setAiState(3);
            break;

        case 10: // holding still
            if (timer > 3500)
                setAiState(2);
            break;

        case 11: // wander
            if (movingVertically) {
                // Needs exact equality. The whole-step rule below is what lets curY reach it.
                if (position.curY == wanderPoint.curY) {
                    movingVertically = false;
                } else {
                    int deltaY = position.curY - wanderPoint.curY;
                    // Any step no larger than maxSpeed is taken whole, so curY lands exactly on
                    // wanderPoint.curY. Larger gaps move maxSpeed per update.
                    velocity.curY = (Math.abs(deltaY) <= maxSpeed) ? -deltaY :
                                    (deltaY > 0 ? -maxSpeed : maxSpeed);
                }
                // Only one axis moves at a time, so the path forms an L: vertical first, then
                // horizontal.
                velocity.curX = 0;
            } else {
                int deltaX = position.curX - wanderPoint.curX;
                velocity.curX = (Math.abs(deltaX) <= maxSpeed) ? -deltaX :
                                (deltaX > 0 ? -maxSpeed : maxSpeed);
                velocity.curY = 0;
            }
            // Returns to chase after 3000 even if the destination has not been reached.
            if (timer > 3000)
                setAiState(3);
            break;
        }

        steer();
    }

    /**
     * Ignored while dying. srcKind 0 is cast to GameActor and srcKind 2 to EnemySprite, so hitters
     * of those kinds must have those types. Damage is clamped at 0, and a kill sets state 3 before
     * entering state 6.
     */
    public final void onHit(GameObject hitter) {
        if (aiState == 6) return;

        int srcKind = hitter.kind;

        switch (enemyType) {
        case 10:
            if (srcKind == 0) {
                // A repeated player hit does not restart the hit animation, but its damage still
                // applies.
                if (aiState != 5) setAiState(5);
                GameActor player = (GameActor) hitter;
                // The player damage column equals the level: level 1 reads index 1 and level 3
                // reads index 3. health is clamped at 0.
                health = Math.max(0, health - world.playerAttributes[player.type][1 + player.level - 1]);
                if (health <= 0 && aiState != 6) {
                    enemyType = 1;
                    animIndex = 0;
                    bodyAnimator.setFrames(ScaleTables.brawlerFrames, bodyAnimator.doll);
                    state = 3;
                    // Types 10 and 11 become type 1 before death because setAiState(6) restarts the
                    // animation only for kinds 1, 2 and 3; otherwise the death sequence would
                    // never start and the creature would never be destroyed.
                    setAiState(6);
                }
            } else if (srcKind == 2) {
                EnemySprite proj = (EnemySprite) hitter;
                // A projectile hurts type 10 only when its link has attackKind 5 or 11. Other
                // projectiles are ignored.
                if (proj.link.attackKind == 5 || proj.link.attackKind == 11) {
                    // Unlike a player hit, a qualifying projectile always restarts the hit
                    // reaction.
                    setAiState(5);
                    health = Math.max(0, health - proj.animTime);
                    if (health <= 0 && aiState != 6) {
                        enemyType = 1;
                        animIndex = 0;
                        bodyAnimator.setFrames(ScaleTables.brawlerFrames, bodyAnimator.doll);
                        state = 3;
                        setAiState(6);
                    }
                }
            }
            break;

        case 11:
            if (srcKind == 0) {
                // Type 11 takes no damage from a player hit and instead hits the player back. The
                // health check below still runs.
                hitter.onHit(this);
            } else if (srcKind == 2) {
                if (aiState != 5) setAiState(5);
                EnemySprite proj = (EnemySprite) hitter;
                health = Math.max(0, health - proj.animTime);
            }
            if (health <= 0 && aiState != 6) {
                enemyType = 1;
                animIndex = 0;
                bodyAnimator.setFrames(ScaleTables.brawlerFrames, bodyAnimator.doll);
                state = 3;
                setAiState(6);
            }
            break;

        default:
            // Any hitter starts the hit reaction, but only kinds 0 and 2 deal damage. For example,
            // health 40 minus a projectile animTime of 10 leaves 30, and the fourth such hit
            // reaches 0 and starts the death.
            setAiState(5);
            if (srcKind == 2)
                health = Math.max(0, health - ((EnemySprite) hitter).animTime);
            if (srcKind == 0) {
                GameActor player = (GameActor) hitter;
                health = Math.max(0, health - world.playerAttributes[player.type][1 + player.level - 1]);
            }
            if (health <= 0 && aiState != 6) {
                state = 3;
                setAiState(6);
            }
            break;
        }
    }

    public final void onOverlap(GameObject other) {
        // Objects of kind 4 are cast to Door, so they must be Door instances.
        if (other.kind == 4) {
            Door entity = (Door) other;
            // level entities of kind 26 are ignored
            if (entity.behavior == 26) return;
        }

        // A type 11 creature damages a player of kind 0 it touches, except while in its own attack
        // state.
        if (enemyType == 11 && other.kind == 0 && aiState != 4)
            other.onHit(this);

        // Any overlap during evade, other than an ignored level entity, returns the creature to
        // idle.
        if (aiState == 9) {
            setAiState(2);
            // Set after setAiState(2), which zeroes timer. This shortens the idle wait: 500 more
            // for types 1, 3 and 11 (which leave at 1000), and 1000 more for types 2 and 10 (which
            // leave at 1500).
            timer = 500;
        } else if (aiState == 3 && other.kind == 1) {
            int randomVal = Math.abs(random.nextInt() % 64);
            // Angle from the other object to this one, so it points away from the other object. It
            // is set before setAiState(9), which derives velocity from it.
            angle = GameEngine.directionAngle(other.position, position);
            setAiState(9);
        } else if ((aiState == 3 || aiState == 11) && other.kind == 4) {
            // setAiState(9) runs first using the old angle. The lines that follow recompute angle
            // and overwrite velocity and facing so the creature moves away from the entity, so
            // they must stay after the call.
            setAiState(9);
            angle = GameEngine.directionAngle(other.position, position);
            velocity.curX = GameApp.fixedMul(maxSpeed, GameApp.cos(angle));
            velocity.curY = GameApp.fixedMul(maxSpeed, GameApp.sin(angle));
            facing = (velocity.curX > 0) ? 0 : 128;
        } else if (aiState == 11) {
            // Any other overlap while wandering ends the vertical leg and starts horizontal
            // movement.
            movingVertically = false;
        }
    }

    /**
     * Restarts the creature walking toward its target, with timer zeroed by setAiState.
     */
    public final void reset() {
        setAiState(1);
    }
}
