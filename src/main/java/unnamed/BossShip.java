/*
 * Runs a boss vehicle that slides sideways until it lines up with the player, plays a firing
 * sequence, and then goes back to tracking. update runs the weapon, movement, a screen clamp, the
 * hit-flash countdown and a small state machine: 0 tracks, 2 attacks and 3 dies. onHit lowers
 * health and starts the flash, and draw reads that flash to pick the image. Body and death
 * animation share one player, so the death sequence started by destroy replaces whatever body
 * sequence was running.
 */
package unnamed;

/**
 * Enemy of enemyType 9; all of its stats come from row 9 of enemyAttributes.
 */
public final class BossShip extends Vehicle {
    /**
     * Stats come from enemyAttributes row 9: column 0 is health, 1 speed, 2 acceleration and 7
     * attack delay. radius is set to 80 units and size to 60, with offsets of -40 units on each
     * axis.
     */
    public BossShip(GameEngine world, Door def, int x, int y, int enemyKind) {
        super(world, def);
        kind = 1;
        this.world = world;
        enemyType = 9;
        position = new MovingPoint(x, y);
        maxSpeed = world.enemyAttributes[9][1];
        acceleration = world.enemyAttributes[9][2];
        attackDelay = world.enemyAttributes[9][7];
        maxHealth = world.enemyAttributes[9][0];
        health = maxHealth;
        shape = 0;
        velocity = new MovingPoint(0, 0);
        weapon = new AttackAbility(world, this, 9, 0);
        offsetX = GameApp.toFixed(-40);
        offsetY = GameApp.toFixed(-40);
        radius = GameApp.toFixed(80);
        size = GameApp.toFixed(60);
        bodyAnimator.copyFrom(world.bossShipAnim);
        // Same object as bodyAnimator, so starting either one restarts both.
        deathAnimator = bodyAnimator;
        deathAnimator.start(0, 2, -1);
        // -1 means no hit flash. onHit sets it to 400 and update lowers it by frameTime on each
        // call.
        countdown = -1;
    }

    public final void draw(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera) {
        // Positions are fixed point, so subtracting the camera and converting gives screen pixels.
        int screenX = GameApp.toInt(position.curX - camera.curX);
        int screenY = GameApp.toInt(position.curY - camera.curY);
        if (!isDead()) {
            // Hit flash while the countdown runs
            if (countdown >= 0) {
                bodyAnimator.doll.addSprite("ship_topdown", world.shipHitImage);
            } else {
                bodyAnimator.doll.addSprite("ship_topdown", world.shipImage);
            }

            bodyAnimator.doll.draw(graphics, 0, bodyAnimator.currentFrame(), screenX, screenY, 3, 0);
            drawAbove(graphics, camera);
        } else {
            // deathAnimator is the same player as bodyAnimator, now running the death sequence
            // that destroy started.
            deathAnimator.doll.draw(graphics, 0, deathAnimator.currentFrame(), screenX, screenY, 3, 0);
        }

        // The weapon is drawn whether the ship is alive or dead, so its shots stay visible after
        // the ship dies.
        weapon.draw(graphics, camera);
    }

    public final void update(long time) {
        weapon.update(time);
        applyVelocity();
        // size is 60 units, so the ship may sit at most 30 units plus half its size below the
        // camera's Y; any lower and it is pulled back. Dead ships are not clamped.
        int maxDistance = GameApp.toFixed(30) + (size >> 1);
        if (!isDead() && position.curY > world.getCameraPos().curY + maxDistance) {
            position.curY = world.getCameraPos().curY + maxDistance;
        }

        if (countdown >= 0) {
            countdown -= world.game.frameTime;
        }

        switch (state) {
            case 0:
                GameObject player = world.getPlayer();
                // The player's span runs from left to left + radius. The ship steps moveSpeed per
                // update toward it and starts the attack once its X is inside.
                int left = player.position.curX + player.offsetX;
                int span = player.radius;
                if (position.curX < left) {
                    position.curX += moveSpeed;
                    return;
                } else if (position.curX > left + span) {
                    position.curX -= moveSpeed;
                    return;
                } else {
                    setState(2);
                    return;
                }
            case 1:
            default:
                bodyAnimator.advanceSeq(world.game.frameTime, 0);
                return;
            case 2:
                bodyAnimator.advanceSeq(world.game.frameTime, 0);
                if (bodyAnimator.currentFrame() == 14) {
                    // Fire on frame 14 at most once per frame duration; nextAttackTime holds the time of
                    // the next allowed shot.
                    if (time > nextAttackTime) {
                        weapon.trigger();
                        nextAttackTime = time + bodyAnimator.doll.animations[0].poses[bodyAnimator.currentFrame()].duration;
                    }
                }

                // Sequence 1 is followed by sequence 2. When sequence 2 ends the animator has
                // stopped, so setState(0) restarts the idle loop.
                if (!bodyAnimator.playing) {
                    if (bodyAnimator.currentSeq == 1) {
                        bodyAnimator.start(2, 1, -1);
                        return;
                    }

                    setState(0);
                    return;
                }
                break;
            case 3:
                deathAnimator.advanceSeq(world.game.frameTime, 0);
                // Debris is spawned on every update while the death sequence plays.
                spawnDebris();
        }

    }

    public final void onHit(GameObject source) {
        if (isDead()) {
            return;
        }

        // Only kind 2 sources deal damage. Their animTime is the amount, and health is clamped so
        // it never drops below 0.
        if (source.kind == 2) {
            EnemySprite sprite = (EnemySprite) source;
            health = Math.max(0, health - sprite.animTime);
            countdown = 400;
        }

        if (health == 0) {
            destroy();
            // The source drops this ship as its target once the ship is destroyed.
            source.target = null;
        }

    }

    public final void destroy() {
        super.destroy();
        state = 3;
        // Sequence 4 plays once on the shared animator, replacing the body sequence.
        deathAnimator.start(4, 1, 1);
    }

    public final void setState(int newState) {
        switch (newState) {
            case 1:
            default:
                break;
            case 0:
                // Sequence 0 loops. It is restarted only when nothing is playing, so a running
                // loop is not reset.
                if (!bodyAnimator.playing) {
                    bodyAnimator.start(0, 2, -1);
                }
                break;
            case 2:
                // Sequence 1 starts the attack, and update state 2 follows it with sequence 2.
                bodyAnimator.start(1, 1, -1);
        }

        state = newState;
    }

    private AttackAbility weapon;
    /**
     * The fixed-point step taken per update while tracking the player, shared by every instance.
     */
    private static int moveSpeed = GameApp.toFixed(5);

    private int countdown;
}
