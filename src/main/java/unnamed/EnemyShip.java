/*
 * Runs a timed state machine for an enemy that idles, approaches, shoots and strikes in melee. Its
 * aiState values are 1 idle, 2 approach, 3 shoot, 4 melee, 5 a lead-in before 4, 6 hit reaction, 7
 * after health reaches 0, 8 hold while the target's stance is 1, 9 recovery and 11 final. update
 * moves between states on stateTime and on the end of animation sequences. enterState starts each
 * state's sequence and records previousState, which state 6 uses to decide where to resume. onHit
 * turns damage into state 6 or 7.
 */
package unnamed;

import java.util.Random;

/**
 * Enemy of kind 1 and enemyType 5; speed and acceleration come from row 5 of enemyAttributes. The
 * state machine in update runs only while active is false, and the constructor sets it true.
 */
public final class EnemyShip extends Vehicle {
    /**
     * Health comes from def, not from an attributes row, and so does the melee damage kept in
     * animTime. facing 128 means the ship faces lower X and 0 means higher X, as the comparisons
     * in update show. Both distances scale with the view: a view 240 wide gives 96 to back off and
     * 240 to approach.
     */
    public EnemyShip(GameEngine world, Door def, int x, int y, int enemyKind) {
        kind = 1;
        this.world = world;
        allyGroup = 0;
        enemyType = 5;
        position = new MovingPoint(x, y);
        maxSpeed = world.enemyAttributes[5][1];
        acceleration = world.enemyAttributes[5][2];
        maxHealth = def.maxHealth;
        health = maxHealth;
        shape = 0;
        velocity = new MovingPoint(0, 0);
        // -1 means no melee hit effect is tracked on this ship.
        pathIndex = -1;
        leader = def;
        aiState = 0;
        height = TuningConstants.enemyShipHeight;
        width = TuningConstants.enemyShipWidth;
        // Centres the collision box on the tuning centre point.
        offsetX = TuningConstants.enemyShipBoxCentreX - (width >> 1);
        offsetY = TuningConstants.enemyShipBoxCentreY - (height >> 1);
        radius = TuningConstants.enemyShipBoxWidth;
        size = TuningConstants.enemyShipBoxHeight;
        hitWidth = TuningConstants.enemyShipReach;
        hitBottom = TuningConstants.enemyShipHitDepth;
        hitTop = offsetY;
        velocity = new MovingPoint(0, 0);
        facing = 128;
        animTime = def.meleeDamage;
        weapon = new AttackAbility(world, this, 10, 0);
        backOffDistance = 2 * world.viewWidth / 5;
        approachDistance = world.viewWidth;
        random = new Random();
        active = true;
    }

    public final void onAdded() {
        PaperDoll sprites = world.createAnimationSet(42);
        bodyAnimator = new AnimationPlayer();
        bodyAnimator.setFrames(TuningConstants.enemyShipFrames, sprites);
        bodyAnimator.start(0, 2, -1);
        // Replaces the tuning width and height with the sprite set's size in fixed point. The
        // offsets set in the constructor are left as they were.
        height = GameApp.toFixed(sprites.height);
        width = GameApp.toFixed(sprites.width);
    }

    public final void update(long time) {
        accelerate();
        // Accumulates milliseconds in the current state; enterState resets it for every state
        // except 6.
        stateTime += world.game.frameTime;
        bodyAnimator.advanceSeq(world.game.frameTime, 0);
        weapon.update(time);
        // pathIndex is set on this ship by an attacker's playMeleeHit. It is released once that
        // effect stops playing.
        if (pathIndex >= 0 && !world.meleeHitEffects[pathIndex].playing) {
            pathIndex = -1;
        }

        if (!active) {
            int distance = GameEngine.distanceBetween(position, target.position);
            GameActor actor = (GameActor) target;
            // A target in stance 1 forces the hold state 8, except from states 0, 7, 8 and 11.
            if (aiState != 7 && aiState != 11 && aiState != 0 && actor.stance == 1 && aiState != 8) {
                enterState(8);
            }

            switch (aiState) {
                case 1:
                    // After 2 s idle, the ship attacks only if this target is also the nearest
                    // one. Pattern 0 passes through lead-in state 5 first.
                    if (stateTime > 2000) {
                        if (target == world.findNearestTarget(this)) {
                            pickAttackPattern();
                            if (attackPattern == 0) {
                                enterState(5);
                            } else {
                                enterState(4);
                            }
                        } else {
                            enterState(2);
                        }
                    }
                    break;
                case 2:
                    if (target != null) {
                        // The approach gives up after 5 s and returns to idle.
                        if (stateTime > 5000) {
                            enterState(1);
                            return;
                        } else if (distance > GameApp.toFixed(world.viewWidth / 2)) {
                            int offset = (position.curX - world.getCameraPos().curX);
                            int screenX;
                            if ((screenX = GameApp.toInt(offset)) > 0 && screenX < world.viewWidth) {
                                if (steerTowardTarget(distance)) {
                                    enterState(3);
                                } else {
                                    facing = position.curX > target.position.curX ? 128 : 0;
                                }

                                // Stop moving sideways once the next step would leave the view
                                offset = (position.curX + velocity.curX - world.getCameraPos().curX);
                                if ((screenX = GameApp.toInt(offset)) <= 0 || screenX >= world.viewWidth) {
                                    velocity.curX = 0;
                                    if (velocity.curY != 0) {
                                        // With X stopped, vertical movement goes to full speed in
                                        // its current direction. If there is no vertical movement
                                        // either, the ship shoots from where it is.
                                        velocity.curY = velocity.curY >= 0 ? maxSpeed : -maxSpeed;
                                    } else {
                                        enterState(3);
                                    }
                                }
                            } else {
                                velocity.curX = position.curX < target.position.curX ? maxSpeed : -maxSpeed;
                                facing = position.curX > target.position.curX ? 128 : 0;
                            }
                        } else if (chaseTarget(distance)) {
                            pickAttackPattern();
                            if (attackPattern == 0) {
                                enterState(5);
                            } else {
                                enterState(4);
                            }
                        }
                    }
                    break;
                case 3:
                    // enterState(3) resets firedThisState, so frame 76 fires one shot per entry.
                    if (bodyAnimator.currentFrame() == 76 && !firedThisState) {
                        shotCount++;
                        weapon.trigger();
                        firedThisState = true;
                    }

                    if (!bodyAnimator.playing) {
                        // After sequence 9 ends, sequence 13 plays backwards from its last frame.
                        // When that finishes the ship idles.
                        if (bodyAnimator.currentSeq == 13) {
                            enterState(1);
                        } else if (shotCount >= 0) {
                            bodyAnimator.start(13, 1, 1);
                            bodyAnimator.frameIndex = bodyAnimator.maxIndex;
                            bodyAnimator.direction = -1;
                        } else {
                            bodyAnimator.start(12, 1, 1);
                        }
                    }
                    break;
                case 4:
                    // The melee hit lands on the frames listed in enemyShipHitFrames
                    for (int i = 0; i < TuningConstants.enemyShipHitFrames.length; i++) {
                        if (bodyAnimator.currentFrame() == TuningConstants.enemyShipHitFrames[i]
                                && collidesDirectional(target)) {
                            // Only one hit lands per attack, even if several listed frames match.
                            if (!firedThisState) {
                                firedThisState = true;
                                // Facing 0 gives +1, so the effect appears radius units ahead of
                                // the ship on the side it faces.
                                int direction = facing == 0 ? 1 : -1;
                                target.pathIndex = world.playMeleeHit(
                                        position.curX + direction * radius, position.curY);
                                target.onHit(this);
                            }
                        }
                    }

                    if (!bodyAnimator.playing) {
                        // Sequence 6 is attack pattern 0, because enterState starts 6 +
                        // attackPattern. It leads to the recovery state 9.
                        if (bodyAnimator.currentSeq == 6) {
                            enterState(9);
                        } else {
                            enterState(1);
                        }
                    }
                    break;
                case 5:
                    if (!bodyAnimator.playing) {
                        enterState(4);
                    }
                    break;
                case 6:
                    if (!bodyAnimator.playing) {
                        // previousState is the state the hit interrupted, recorded when
                        // enterState(6) ran.
                        switch (previousState) {
                            case 1:
                            case 2:
                            case 3:
                            case 8:
                                pickAttackPattern();
                                if (attackPattern == 0) {
                                    enterState(5);
                                } else {
                                    enterState(4);
                                }
                                break;
                            case 4:
                                enterState(4);
                                break;
                            case 5:
                                enterState(4);
                                break;
                            case 9:
                                // Returns to 9 without enterState, so stateTime and previousState
                                // are kept and only sequence 11 restarts.
                                if (stateTime > 1500) {
                                    aiState = previousState;
                                    bodyAnimator.start(11, 1, 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 7:
                    if (!bodyAnimator.playing) {
                        // On level 9 the target begins its exit once this ship's sequence 3 ends.
                        if (world.levelIndex == 9) {
                            ((Fighter) target).beginExit();
                        }
                        enterState(11);

                        // In mode 1 the death hands every enemyType 12 vehicle to the dialog and
                        // raises the warning.
                        if (mode == 1) {
                            for (int i = 0; i < world.entities.size(); i++) {
                                GameObject entity;
                                if ((entity = (GameObject) world.entities.elementAt(i)).kind == 1) {
                                    Vehicle vehicle;
                                    if ((vehicle = (Vehicle) entity).enemyType == 12) {
                                        ((GameLevelScreen) world).currentBoss = vehicle;
                                        world.warningActive = true;
                                        world.showWarning();
                                    }
                                }
                            }

                            ((GameLevelScreen) world).cleared = false;
                        }
                    }
                    break;
                case 8:
                    // Hold ends after 3 s even if the stance is still 1. In that case the stance
                    // check in update sends the ship straight back to 8.
                    if (stateTime > 3000) {
                        enterState(1);
                    }
                    break;
                case 9:
                    // Sequence 11 loops for 1.5 s, then sequence 10 plays once, and the ship idles
                    // when it ends.
                    if (stateTime > 1500 && bodyAnimator.currentSeq == 11) {
                        bodyAnimator.start(10, 1, -1);
                    }

                    if (bodyAnimator.currentSeq == 10 && !bodyAnimator.playing) {
                        enterState(1);
                    }
            }
        }

        // steer runs whether or not the state machine ran.
        steer();
    }

    public final void onOverlap(GameObject other) {
    }

    public final void onHit(GameObject source) {
        // Hits have no effect while active is true. Kind 2 hits are ignored in state 8, and states
        // 4, 7 and 11 ignore every hit.
        if ((source.kind != 2 || aiState != 8) && !active) {
            if (aiState != 4) {
                if (aiState != 7 && aiState != 11) {
                    if (aiState != 6) {
                        // Entering 6 keeps stateTime and saves the interrupted state. A further
                        // hit during 6 only deals damage.
                        enterState(6);
                    }

                    if (source.kind == 2) {
                        EnemySprite sprite = (EnemySprite) source;
                        health = Math.max(0, health - sprite.animTime);
                    }

                    if (source.kind == 0) {
                        GameActor actor = (GameActor) source;
                        // 1 + level - 1 is just level, so a level 2 actor reads column 2 of its
                        // type's row.
                        health = Math.max(0, health
                                - world.playerAttributes[actor.type][1 + actor.level - 1]);
                    }

                    if (health <= 0 && aiState != 7) {
                        // A lethal hit moves from 6 to 7 in the same call, so previousState
                        // becomes 6.
                        enterState(7);
                    }

                }
            }
        }
    }

    final void enterState(int newState) {
        if (newState != 6) {
            stateTime = 0;
        }

        previousState = aiState;
        // Case 2 falls through into default: leaving state 2 clears shotPending, and then the new
        // state is set up like any other.
        switch (aiState) {
            case 2:
                shotPending = false;
            default:
                switch (newState) {
                    case 1:
                        velocity.curX = velocity.curY = 0;
                        aiState = 1;
                        bodyAnimator.start(0, 2, -1);
                        break;
                    case 2:
                        bodyAnimator.start(1, 2, -1);
                        break;
                    case 3:
                        bodyAnimator.start(9, 1, 1);
                        shotCount = 0;
                        firedThisState = false;
                        // This turns the ship to face the target before it shoots, so target must
                        // be set here, as it must for state 8.
                        facing = position.curX < target.position.curX ? 0 : 128;
                        System.out.println("sentinel shooooting-----------------------");
                        break;
                    case 4:
                        // attackPattern lies in 0 to enemyShipHitFrames.length - 1, so this starts
                        // sequence 6 or a later one.
                        bodyAnimator.start(6 + attackPattern, 1, -1);
                        velocity.curX = velocity.curY = 0;
                        firedThisState = false;
                        break;
                    case 5:
                        bodyAnimator.start(5, 1, 1);
                        break;
                    case 6:
                        bodyAnimator.start(2, 1, -1);
                        break;
                    case 7:
                        bodyAnimator.start(3, 1, -1);
                        break;
                    case 8:
                        velocity.curX = velocity.curY = 0;
                        aiState = 8;
                        bodyAnimator.start(4, 1, -1);
                        facing = target.position.curX > position.curX ? 0 : 128;
                        break;
                    case 9:
                        // Falls through to the empty cases. State 9's later steps run in update.
                        bodyAnimator.start(11, 2, -1);
                    case 0:
                    default:
                }

                aiState = newState;
        }
    }

    private void pickAttackPattern() {
        if (mode == 1) {
            // % keeps the sign, so abs maps the result into 0 to length - 1. With length 3,
            // nextInt -7 gives -1 and then 1. Every other mode uses pattern 0, which begins with
            // state 5.
            attackPattern = Math.abs(random.nextInt() % TuningConstants.enemyShipHitFrames.length);
        } else {
            attackPattern = 0;
        }

    }

    /**
     * Mode 1 enables random attack patterns and, on death, the handoff to enemyType 12 vehicles.
     */
    int mode;
    /**
     * Counts shots in the shoot state. It is reset to 0 on entering state 3.
     */
    private int shotCount;
    private int previousState;
    private int attackPattern;
    /**
     * Limits each state entry to one shot or one melee hit. It is cleared when entering states 3
     * and 4.
     */
    private boolean firedThisState;
    private AttackAbility weapon;
    private Random random;
    private int aiState;
    private int stateTime;
    private boolean shotPending;
}
