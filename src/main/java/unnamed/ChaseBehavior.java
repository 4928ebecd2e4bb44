/*
 * Drives a boss enemy through numbered states. enterState resets the timer, picks a body animation
 * sequence and sets speed and facing for the new state. update adds frame time to the timer,
 * advances the animation and runs the current state's step, moving to the next state through
 * ScaleTables.warlordStates[stateIndex]. onOverlap and onHit switch states on contact or damage.
 * The per-state logic in update, onHit and the stance checks runs only while active is false; the
 * constructor sets active to true.
 */
package unnamed;

/**
 * Boss state machine keyed by aiState. States 1, 2, 3, 4 and 7 advance stateIndex through
 * ScaleTables.warlordStates to pick their next state.
 */
public final class ChaseBehavior extends Vehicle {

    /**
     * Replaces the constructor's box height and width with the animation set's size, converted by
     * GameApp.toFixed, and starts sequence 0, the same one state 1 plays.
     */
    public void onAdded() {

        PaperDoll hornetSprite = world.createAnimationSet(61);
        
        bodyAnimator = new AnimationPlayer();
        bodyAnimator.setFrames(ScaleTables.warlordFrames, hornetSprite);
        bodyAnimator.start(0, 2, -1);

        height = GameApp.toFixed(hornetSprite.height);
        width = GameApp.toFixed(hornetSprite.width);
    }

    /**
     * The timer is not reset when entering 8, or 11 straight from 8. Repeated hits therefore keep
     * one running timer, and the 5000 ms limits in states 8 and 11 count from before the first hit
     * of a chain.
     */
    final void enterState(int newState) {

        if (newState != 8 && (newState != 11 || aiState != 8)) {
            timer = 0;
        }

        switch (newState) {

        case 1:

            if (aiState == 0) {
                // Only the first move out of idle state 0 rewinds the pattern; restart() sets
                // index 0 itself.
                stateIndex = 0;
            }

            velocity.curX = velocity.curY = 0;
            bodyAnimator.start(0, 2, -1);

            // Increment after entering, so the next warlordStates lookup gives the following step.
            stateIndex++;
            break;

        case 2:

            bodyAnimator.start(1, 2, -1);

            stateIndex++;            
            break;

        case 3:

            velocity.curX = velocity.curY = 0;
            bodyAnimator.start(13, 3, 2);

            struck = false;
            // Facing 0 points toward +x and 128 toward -x, as the velocity sign in states 4 and 12
            // shows.
            facing = position.curX < target.position.curX ? 0 : 128;
            // stingCount counts finished sting animations in state 3.
            stingCount = 0;

            stateIndex++;
            break;

        case 4:

            bodyAnimator.start(10, 1, -1);

            // The charge runs at four times maxSpeed in the facing direction.
            velocity.curX = (facing == 0 ? 1 : -1) * (maxSpeed << 2);

            struck = false;

            stateIndex++;
            break;

        case 5:

            bodyAnimator.start(7, 1, -1);

            // Faces the target for the strike that the stance check in update starts.
            facing = target.position.curX > position.curX ? 0 : 128;
            velocity.curX = velocity.curY = 0;
            struck = false;

            break;

        case 6:

            bodyAnimator.start(8, 1, -1);

            velocity.curX = velocity.curY = 0;
            struck = false;

            break;

        case 7:

            // Faces the target before sequence 9 plays; update advances once it has finished.
            facing = position.curX > target.position.curX ? 128 : 0;

            bodyAnimator.start(9, 1, -1);

            velocity.curX = velocity.curY = 0;

            stateIndex++;
            break;

        case 8:

            bodyAnimator.start(2, 1, -1);

            // restart() has already set aiState, so return here; falling through would overwrite
            // it with 8.
            if (timer > 5000) {
                restart();
                return;
            }            
            break;

        case 9:

            bodyAnimator.start(3, 1, -1);
            break;

        case 10:

            velocity.curX = velocity.curY = 0;
            bodyAnimator.start(4, 1, -1);

            break;

        case 11:

            bodyAnimator.start(5, 1, -1);
            break;

        case 12:

            bodyAnimator.start(1, 2, -1);
            break;
        }

        // Set last, so every case above still sees the previous aiState.
        aiState = newState;
    }

    /**
     * Steps are accelerate, then the state logic, then steer(), so changes to velocity made here
     * take effect in the same frame.
     */
    public void update(long now) {

        accelerate();

        // The timer counts world frame time; now is the current time, not a step.
        timer += world.game.frameTime;
        bodyAnimator.advanceSeq(world.game.frameTime, 0);

        // In state 0 only the timer and the animation move, and the sting ability is not updated.
        if (aiState == 0) {
            
            return;
        }

        // Runs the ability each frame so that a sting started by trigger() in state 3 can play
        // out.
        stingAttack.update(now);

        // is the target animation effect still alive?
        if (pathIndex >= 0 && !world.meleeHitEffects[pathIndex].playing) {
            pathIndex = -1;
        }

        if (!active) {

            // dist is only used by state 2's steering.
            int dist = GameEngine.distanceBetween(position, target.position);
            // The cast assumes target is a GameActor, since the stance checks read player.stance.
            GameActor player = (GameActor) target;

            // The player's stance can interrupt any state except 8, 9, 11 and 14. Stance 1 forces
            // state 10, or holds the timer at 0 while already in 10, so state 10's 3000 ms count
            // begins once stance 1 ends. Stance 2 starts the strike in state 5.
            if (aiState != 9 && 
                aiState != 14 &&
                aiState != 11 &&
                aiState != 8) {

                if (aiState != 0 && player.stance == 1) {

                    if (aiState != 10) {
                        enterState(10);
                    }
                    else {
                        timer = 0;
                    }
                }

                if (player.stance == 2 && aiState != 5 && aiState != 6) {
                    enterState(5);
                }
            }

            // only states 5 and 6 go on to the strike check after the switch
            strike: {

                // apply behaviors
                switch (aiState) {

                case 1:

                    // On screen means the x offset from the camera is in 0..viewWidthFixed. After
                    // 2000 ms on screen the pattern moves on; off screen it switches to state 12
                    // to walk back.
                    int offset = position.curX - world.getCameraPos().curX;

                    if (offset >= 0 && offset <= world.viewWidthFixed) {
                        
                        if (timer > 2000) {
                            enterState(ScaleTables.warlordStates[stateIndex]);
                        }
                        break strike;
                    }

                    enterState(12);
                    break strike;

                case 2:

                    if (target == null) {
                        break strike;
                    }

                    // Advances once steerTowardTarget reports true for this distance.
                    if (steerTowardTarget(dist)) {
                        enterState(ScaleTables.warlordStates[stateIndex]);
                    }

                    // Uses the next position, position plus velocity, so the boss stops before it
                    // leaves the view rather than after.
                    offset = position.curX + velocity.curX - world.getCameraPos().curX;
                    
                    if (offset < 0 || offset > world.viewWidthFixed) {
                        
                        enterState(ScaleTables.warlordStates[stateIndex]);
                        velocity.curX = velocity.curY = 0;
                    }

                    if (velocity.curX != 0) {
                        facing = velocity.curX > 0 ? 0 : 128;
                    }
                    break strike;

                // Trace: the sequence 13 started by enterState ends and stingCount becomes 1, so
                // 13 starts again. It ends at 2, so 13 starts once more. At 3, sequence 14 starts.
                // When 14 ends, the state advances.
                case 3:

                    // check for start of sting attack
                    if (bodyAnimator.currentFrame() == 67 && struck == false) {

                        // struck makes the sting effect trigger only once per sting, even if
                        // frame 67 lasts several updates.
                        stingAttack.trigger();
                        struck = true;
                    }

                    if (bodyAnimator.playing == false) {

                        struck = false;
                        stingCount++;

                        if (bodyAnimator.currentSeq == 14) {
                            enterState(ScaleTables.warlordStates[stateIndex]);
                        }
                        else {

                            // start a new sting until stingCount reaches 3, then play the last one backwards
                            if (stingCount < 3) {
                                
                                bodyAnimator.start(13, 1, 1);
                            }
                            else {

                                bodyAnimator.start(14, 1, 1);
                                // Starting at maxIndex with direction -1 makes sequence 14 play
                                // from its last frame back to its first.
                                bodyAnimator.frameIndex = bodyAnimator.maxIndex;
                                bodyAnimator.direction = -1;
                            }
                        }
                    }
                    break strike;

                case 4:

                    // Restores the charge speed every frame while sequence 10 plays, overriding
                    // any change from accelerate or onOverlap.
                    if (bodyAnimator.currentSeq == 10) {
                        
                        velocity.curX = (facing == 0 ? 1 : -1) * (maxSpeed << 2);
                    }
                    
                    offset = position.curX + velocity.curX - world.getCameraPos().curX;
                    
                    // The charge stops only at the screen edge it is heading toward, for example
                    // off the left edge while facing 128. Sequence 11 then plays before the state
                    // moves on.
                    if (bodyAnimator.currentSeq == 10 &&
                    (offset < 0 && facing == 128 
                    || offset > world.viewWidthFixed && facing == 0)) {
                        
                        velocity.curX = 0;
                        bodyAnimator.start(11, 1, -1);
                    }

                    if (bodyAnimator.currentSeq == 11 && bodyAnimator.playing == false) {

                        facing = position.curX > target.position.curX ? 128 : 0;

                        // State 4 is the end of the pattern when stateIndex has run past
                        // warlordStates; it then starts over.
                        if (stateIndex < ScaleTables.warlordStates.length) {

                            enterState(ScaleTables.warlordStates[stateIndex]);
                        } 
                        else {
                            
                            restart();
                        }
                    }

                    break strike;

                // States 5 and 6 use plain break, so they reach the strike check below.
                case 5:

                    if (bodyAnimator.playing == false) {
                        enterState(6);
                    }
                    break;

                case 6:
                    break;

                case 7:

                    // Waits for sequence 9 to finish before taking the next pattern step.
                    if (bodyAnimator.playing == false) {
                        enterState(ScaleTables.warlordStates[stateIndex]);
                    }
                    break strike;

                case 8:

                    if (bodyAnimator.playing == false) {

                        if (timer > 5000) {
                            restart();
                        }
                        else {

                            enterState(11);
                            // Overrides the sequence 5 that enterState(11) started.
                            bodyAnimator.start(6, 2, 1);
                        }
                    }
                    break strike;

                // After sequence 3 ends, the boss goes to state 14. State 14 has no case here and
                // onHit ignores it, and world.setState(7) is called.
                case 9:

                    if (bodyAnimator.playing == false) {

                        enterState(14);
                        world.setState(7);
                    }
                    break strike;

                case 10:

                    // The timer is held at 0 while the player keeps stance 1, so this fires 3000
                    // ms after stance 1 ends.
                    if (timer > 3000) {
                        restart();
                    }
                    break strike;

                case 11:

                    if (bodyAnimator.currentSeq == 5 && bodyAnimator.playing == false) {
                        // After sequence 5, sequence 6 plays until the 5000 ms limit restarts the
                        // pattern.
                        bodyAnimator.start(6, 2, -1);
                    }

                    if (timer > 5000) {
                        restart();
                    }
                    break strike;

                // Walks at maxSpeed toward the target's x until it is back in view, then restarts.
                case 12:

                    offset = position.curX - world.getCameraPos().curX;

                    if (offset >= 0 && offset <= world.viewWidthFixed) {

                        restart();
                        break strike;
                    }

                    velocity.curX = position.curX < target.position.curX ? maxSpeed : -maxSpeed;
                    facing = position.curX > target.position.curX ? 128 : 0;
                    break strike;

                default:
                    break strike;
                }

                // The strike lands only on frame 51, when collidesDirectional reports contact, and
                // only once per strike because of struck.
                if (bodyAnimator.currentFrame() == 51 && 
                    collidesDirectional(target) == true && 
                    struck == false) {

                    struck = true;

                    int dir = facing == 0 ? 1 : -1;

                    // The hit effect appears radius units in front of the boss, and its index is
                    // kept in target.pathIndex.
                    target.pathIndex = world.playMeleeHit(position.curX + dir * radius, position.curY);

                    // do damage to target
                    target.onHit(this);
                }

                // When the strike animation ends, the pattern resumes from entry 8 of
                // warlordStates, not from where it was interrupted.
                if (bodyAnimator.playing == false) {

                    stateIndex = 8;
                    enterState(ScaleTables.warlordStates[stateIndex]);
                }
            }
        }

        steer();
    }

    /**
     * During a charge (state 4), hitting a non-interactive Door stops it in state 11. Touching a
     * kind 0 object keeps the charge speed and hits it once per charge, because enterState(4)
     * clears struck. In state 2 any overlap advances the pattern. In state 12, touching a kind 0
     * object starts a charge.
     */
    public void onOverlap(GameObject obj) {

        if (aiState == 4) {

            if (obj.kind == 4) {

                Door element = (Door) obj;

                if (element.interactive == false) {

                    enterState(11);
                }
            }
            else if (obj.kind == 0) {

                // shoot thru player
                int dir = facing == 0 ? 1 : -1;
                velocity.curX = dir * (maxSpeed << 2);

                // make sure we don't hit him again if he stops our advance
                if (struck == false) {

                    obj.onHit(this);
                }

                struck = true;
            }
        } 
        else if (aiState == 2) {

            enterState(ScaleTables.warlordStates[stateIndex]);
        }
        else if (aiState == 12 && obj.kind == 0) {

            enterState(4);
        }
    }

    public void onHit(GameObject obj) {

        // Kind 2 hits have no effect while in state 10.
        if (obj.kind == 2 && aiState == 10) {
            return;
        }

        if (!active) {
            
            // Damage is taken only while in state 8 or 11, or from a kind 2 hitter. Other kind 0
            // contact only drains the player's power.
            if (aiState == 11 || aiState == 8 || obj.kind == 2) {

                // Once dying or dead, further hits are ignored.
                if (aiState == 9 || aiState == 14) {
                    return;
                }

                // Entered before the health check, so a hit that takes health to 0 passes through
                // 8 and then moves to 9.
                enterState(8);

                if (obj.kind == 2) {

                    EnemySprite enemy = (EnemySprite) obj;
                    // health is floored at 0.
                    health = Math.max(0, health - enemy.animTime);
                }

                if (obj.kind == 0) {

                    GameActor player = (GameActor) obj;
                    // The column is 1 + level - 1, which equals player.level, so a level 1 player uses
                    // column 1.
                    health = Math.max(0, health - world.
                        playerAttributes[player.type][1 + player.level - 1]);
                } 

                if (health <= 0 && aiState != 9) {

                    enterState(9);
                }
            }
            else if (obj.kind == 0) {
                
                // drain the player's energy on contact
                GameActor player = (GameActor) obj;
                // Example: power 1500 becomes 0, not -500.
                player.power = Math.max(0, player.power - 2000);
            }            
        }
    }

    // go back to the first step of the attack pattern
    private void restart() {

        stateIndex = 0;
        // The first pattern state increments stateIndex when entered if it is 1, 2, 3, 4 or 7, so
        // the next lookup reads entry 1.
        enterState(ScaleTables.warlordStates[stateIndex]);
    }

    /**
     * Sets up stats, collision box and attack from the TuningConstants boss values and the def
     * entry. onAdded later replaces height and width with the animation set's size.
     */
    public ChaseBehavior(GameEngine engine, Door def, int atX, int atY, int enemyKind) {

        world = engine;

        kind = 1;
        allyGroup = 0;
		enemyType = 12;

        position = new MovingPoint(atX, atY);

		// Row 12 of enemyAttributes matches enemyType 12: column 1 is speed, column 2 is acceleration.
		maxSpeed = world.enemyAttributes[12][1];
		acceleration = world.enemyAttributes[12][2];
		
        // Hit points start full, at the entity's maxHealth.
        health = maxHealth = def.maxHealth;

        shape = 0;
        velocity = new MovingPoint(0, 0);
        // -1 means no hit effect is being tracked. update clears it back to -1 when the effect
        // stops playing.
        pathIndex = -1;
        leader = def;

        // Starts idle in state 0 until enterState is called.
        aiState = 0;

        height = TuningConstants.bossHeight;
        width = TuningConstants.bossWidth;
        // The offsets centre the collision box on the bossBoxCentreX / bossBoxCentreY point.
        offsetX = TuningConstants.bossBoxCentreX - (width >> 1);
        offsetY = TuningConstants.bossBoxCentreY - (height >> 1);
        radius = TuningConstants.bossBoxWidth;

        size = TuningConstants.bossBoxHeight;
        hitWidth = TuningConstants.bossReach;
        hitBottom = TuningConstants.bossHitDepth;
        // The hit area's top matches the collision box's top offset.
        hitTop = offsetY;

        velocity = new MovingPoint(0, 0);

        // Starts facing -x.
        facing = 128;
        flipped = true;

        // animTime carries def.meleeDamage. onHit treats a kind 2 hitter's animTime as the damage
        // it deals.
        animTime = def.meleeDamage;
        stingAttack = new AttackAbility(engine, this, 14, 0);

		backOffDistance = world.viewWidth / 5;
		approachDistance = world.viewWidth;

		active = true;
    }

	/**
	 * Milliseconds summed from world.game.frameTime since the last reset in enterState.
	 */
	private int timer;
    /**
     * Index of the next entry to read from ScaleTables.warlordStates.
     */
    private int stateIndex;
    /**
     * Current state number, changed only by enterState.
     */
    private int aiState;
    private AttackAbility stingAttack;
	/**
	 * Latch for one hit per sting, strike or charge; enterState clears it for states 3 to 6.
	 */
	private boolean struck;
    /**
     * Number of sting animations finished since state 3 was entered.
     */
    private int stingCount;
}
