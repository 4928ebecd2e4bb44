/*
 * Enemy vehicle base: the world constructor sets kind 1, a square box shape and speed limits from
 * row 0 of world.enemyAttributes. Movement comes either from followChain, which walks linked Door
 * anchors through position.jumpTo and advance, or from steerTowardTarget and chaseTarget, which
 * set velocity from the angle to target and the current speed. drawAt draws a health bar whose
 * lagging layer shrinks one step per call. destroy counts a kill and sets state 3; once
 * deathAnimator stops, spawnDebris drops one pickup copied from world.energonPickup into the level
 * lists.
 */
package unnamed;

/**
 * Vehicle that walks a chain of level anchors, steers toward a target and draws its own health
 * bar, health out of maxHealth.
 */
public class Vehicle extends GameObject {
    int enemyType;
    AnimationPlayer bodyAnimator;
    int allyGroup;
    AnimationPlayer deathAnimator;
    int attackDelay;
    long nextAttackTime;
    /**
     * Gap from the previous chaseTarget call, used to spot a vehicle that made no vertical
     * progress.
     */
    private int lastVerticalGap;
    int backOffDistance;
    int approachDistance;
    boolean flipped;
    /**
     * leader is the Door the vehicle last reached; nextNode is that Door's anchor, the one it is
     * moving toward, or null.
     */
    Door leader;
    int stepSize;
    Door nextNode;
    int animIndex;
    protected final int toFixed(int value) { return GameApp.toFixed(value); }

    
    protected final int fixedMul(int value, int factor) {
        return GameApp.fixedMul(value, factor);
    }
    
    protected final int sin(int angle) { return GameApp.sin(angle); }
    
    protected final int cos(int angle) { return GameApp.cos(angle); }
    private boolean debrisDropped;
    public Vehicle() {
        bodyAnimator = new AnimationPlayer();
        deathAnimator = new AnimationPlayer();
    }
    protected final int toInt(int value) {
        return GameApp.toInt(value);
    }

    public Vehicle(GameEngine engine, Door source) {
        bodyAnimator = new AnimationPlayer();
        deathAnimator = new AnimationPlayer();
        kind = 1;
        enemyType = 0;
        world = engine;
        leader = source;
        position = new MovingPoint(engine.viewWidth >> 1, engine.viewHeight >> 1);
        maxSpeed = world.enemyAttributes[0][1];
        shape = 0;
        // radius and size are equal, so the default box is square.
        radius = 5120;
        size = 5120;
        velocity = new MovingPoint(0, 0);
        acceleration = world.enemyAttributes[0][2];
        debrisDropped = false;
        if (world.isBossPhase()) {
            deathAnimator.copyFrom(world.explosionEffect);
        }
        // pathIndex -1 means draw shows no melee effect for this vehicle.
        pathIndex = -1;
    }
    
    /**
     * Clamped to [-maxSpeed, maxSpeed]: maxSpeed 100, speed 90 and acceleration 20 give 100, not
     * 110.
     */
    final void accelerate() {
        speed += acceleration;
        speed = Math.max(-maxSpeed, Math.min(maxSpeed, speed));
    }

    public void reset() {
    }

    /**
     * Scales speed by ScaleTables.scaleRatio through fixedMul, with no clamp to maxSpeed.
     */
    final void steer() {
        speed += GameApp.fixedMul(ScaleTables.scaleRatio, speed);
    }

    public void draw(com.ea.sdk.GraphicsWrapper g, MovingPoint camera) {
        int screenX = GameApp.toInt(position.curX - camera.curX);
        int screenY = GameApp.toInt(position.curY - camera.curY);
        int flip;
        // flipped swaps the mapping, so facing 0 draws with flip 2 instead of 0.
        if (flipped) {
            flip = (facing == 0) ? 2 : 0;
        } else {
            flip = (facing == 0) ? 0 : 2;
        }
        bodyAnimator.drawAt(g, animIndex, screenX, screenY, 3, flip);
        // A non-negative pathIndex picks an entry of world.meleeHitEffects, drawn at its own
        // offset instead of at the vehicle.
        if (pathIndex >= 0) {
            AnimationPlayer effect;
            (effect = world.meleeHitEffects[pathIndex]).draw(g, GameApp.toInt(effect.offset.curX - camera.curX), GameApp.toInt(effect.offset.curY - camera.curY), 3, 0);
        }
    }

    final void drawAt(com.ea.sdk.GraphicsWrapper g, MovingPoint camera, int y) {
        int screenX = GameApp.toInt(position.curX - camera.curX);
        PackedImage bar;
        short barFullWidth = (bar = world.healthBarImage).cellWidth[0];
        short barHeight = bar.cellHeight[0];
        int healthWidth;
        // keep a sliver of the bar visible while any health remains
        if ((healthWidth = barFullWidth * health / maxHealth) == 0 && health > 0) {
            healthWidth = 2;
            barWidth = 2;
        }
        // barWidth only ever moves down here, one per call, so a drop from 40 to 20 leaves a bar
        // that trails the health width by 20 calls.
        if (barWidth > healthWidth) {
            barWidth--;
        }
        // Zero health clears the trailing bar at once instead of letting it run down.
        if (health == 0) {
            barWidth = 0;
        }
        // Layers are drawn in the order 0, 2, 1, with g.setClip taking the lagging width before layer 2
        // and the health width before layer 1; changing the order changes which part shows.
        bar.drawAt(g, screenX, y, 0, 0, 1);
        g.setClip(screenX - barFullWidth / 2, y, barWidth, barHeight);
        bar.drawAt(g, screenX, y, 2, 0, 1);
        g.setClip(screenX - barFullWidth / 2, y, healthWidth, barHeight);
        bar.drawAt(g, screenX, y, 1, 0, 1);
        // The clip is reset to the full view so later drawing is not cut to the bar.
        g.setClip(0, 0, world.viewWidth, world.viewHeight);
    }

    /**
     * Health is not reduced here; the vehicle is destroyed only if health has already reached
     * zero, and the attacker's target is cleared so it stops pursuing it.
     */
    public void onHit(GameObject obj) {
        if (!isDead()) {
            if (health <= 0) {
                destroy();
                obj.target = null;
            }
        }
    }

    /**
     * The isDead check in onHit keeps one vehicle from adding more than one kill there.
     */
    public void destroy() {
        world.stats.kills++;
        state = 3;
    }


    /**
     * Starts only once the leader Door is below the camera Y, then jumps to each anchor in turn
     * whenever the previous move has finished. A null anchor ends the chain, and position.advance
     * runs every frame once the chain has begun.
     */
    final void followChain() {
        if (leader != null && !isDead()) {
            if (nextNode == null) {
                MovingPoint cameraPos = world.getCameraPos();
                if (leader.position.curY > cameraPos.curY) {
                    if ((nextNode = leader.anchor) != null) {
                        position.jumpTo(GameApp.toInt(nextNode.position.curX), GameApp.toInt(nextNode.position.curY), stepSize);
                    }
                }
            } else {
                if (!position.active) {
                    if ((leader = nextNode) != null) {
                        if ((nextNode = leader.anchor) != null) {
                            position.jumpTo(GameApp.toInt(nextNode.position.curX), GameApp.toInt(nextNode.position.curY), stepSize);
                        }
                    }
                }
                position.advance();
            }
        }
    }

    /**
     * Gap is the distance minus half of each radius. Below backOffDistance the vehicle backs off
     * horizontally, and above approachDistance it approaches. In the band between them it only
     * lines up its vertical centre with the target's. With backOffDistance 10 and approachDistance
     * 30, the band is 10 to 30 whole units.
     */
    final boolean steerTowardTarget(int distance) {
        if (target != null) {
            int angle = GameEngine.directionAngle(position, target.position);
            // Gap between the vertical centres, each taken as position + offsetY + half of size.
            int verticalGap = Math.abs(target.position.curY + target.offsetY + (target.size >> 1) - (position.curY + offsetY + (size >> 1)));
            int verticalSign = target.position.curY + target.offsetY + (target.size >> 1) - (position.curY + offsetY + (size >> 1)) > 0 ? 1 : -1;
            velocity.curY = GameApp.fixedMul(speed, GameApp.sin(angle));
            // The vertical speed set above from sin is kept in both outer cases and replaced only
            // inside the band.
            if (distance - ((radius >> 1) + (target.radius >> 1)) < GameApp.toFixed(backOffDistance)) {
                velocity.curX = -GameApp.fixedMul(speed, GameApp.cos(angle));
            } else if (distance - ((radius >> 1) + (target.radius >> 1)) > GameApp.toFixed(approachDistance)) {
                velocity.curX = GameApp.fixedMul(speed, GameApp.cos(angle));
            } else {
                velocity.curX = 0;
                velocity.curY = verticalSign * Math.min(verticalGap, speed);
                // Lined up once the gap is under half this vehicle's size, which returns true with
                // vertical speed zero.
                if (verticalGap < size >> 1) {
                    velocity.curY = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Approaches until the edge gap is at most viewWidth / 16 whole units, then stops, turns to
     * face the target and returns true if the attack box reaches it. Otherwise it closes the
     * vertical gap, and if that gap has not changed since the last call it steps sideways away
     * from the target.
     */
    final boolean chaseTarget(int distance) {
        int keepFacing = 1;
        if (target != null) {
            int angle = GameEngine.directionAngle(position, target.position);
            int verticalGap = Math.abs(target.position.curY + target.offsetY + (target.size >> 1) - (position.curY + offsetY + (size >> 1)));
            int verticalSign = target.position.curY + target.offsetY + (target.size >> 1) - (position.curY + offsetY + (size >> 1)) > 0 ? 1 : -1;
            velocity.curY = GameApp.fixedMul(speed, GameApp.sin(angle));
            if (distance - ((radius >> 1) + (target.radius >> 1)) > GameApp.toFixed(world.viewWidth >> 4)) {
                velocity.curX = GameApp.fixedMul(speed, GameApp.cos(angle));
            } else {
                velocity.curX = 0;
                velocity.curY = 0;
                facing = position.curX < target.position.curX ? 0 : 128;
                if (collidesDirectional(target)) {
                    return true;
                }
            	velocity.curY = verticalSign * Math.min(verticalGap, speed);
                // no vertical progress since last step: back off sideways
                if (verticalGap == lastVerticalGap) {
                    int direction = position.curX < target.position.curX ? -1 : 1;
                    // In the sidestep the vehicle faces away from the target; keepFacing 0 stops
                    // the final line from turning it back.
                    facing = position.curX < target.position.curX ? 128 : 0;
                    velocity.curX = direction * speed;
                    velocity.curY = 0;
                    keepFacing = 0;
                }
                lastVerticalGap = verticalGap;
            }
            if (keepFacing != 0)
                facing = position.curX < target.position.curX ? 0 : 128;
        }
        return false;
    }

    /**
     * Drops one debris object, copied from the energonPickup template, once deathAnimator has stopped.
     * The debrisDropped flag keeps it to a single drop.
     */
    final void spawnDebris() {
        if (!deathAnimator.playing && !debrisDropped) {
            EnemyUnit debris;
            (debris = new EnemyUnit()).copyFromUnit(world.energonPickup);
            // Places the debris at whole-unit coordinates, shifted left by half its radius and
            // down to the vehicle's vertical centre.
            debris.position = new MovingPoint(position.getX() - GameApp.toInt(debris.radius / 2), position.getY() + GameApp.toInt(offsetY) + (GameApp.toInt(size) >> 1));
            // The same debris object goes into all three placement lists.
            world.level.scaledPlacements.addElement(debris);
            world.level.secondaryPlacements.addElement(debris);
            world.level.listedPlacements.addElement(debris);
            debrisDropped = true;
        }
    }
}
