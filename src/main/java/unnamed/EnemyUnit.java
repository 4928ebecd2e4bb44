/*
 * Runs one level entity whose behavior number selects, in most methods here, how it is built,
 * drawn, timed and hit. onAdded gives it an animator for that behavior and takes width and height
 * from the animator's doll. update advances that animator by the game's frame time and switches
 * sequences. onOverlap and onHit handle contact and damage, and call die when health runs out; for
 * the behaviors die lists, it calls setState(3), which starts the end animation and counts the
 * unit in world.stats.destroyed. draw and drawAt read the same animator, health and barWidth
 * fields that these methods change.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A level entity whose drawing, timing and hit response are chosen by behavior. State 4 means it is
 * neither drawn nor updated. State 3 plays an end animation, and update later moves some kinds on
 * to state 4.
 */
final class EnemyUnit extends Door implements TuningConstants {

    /**
     * onAdded replaces this with a player set up for the behavior. copyFromUnit builds a new
     * player and copies the source's into it, so the two units never hold the same player object.
     */
    private AnimationPlayer animator = new AnimationPlayer();
    private int lastDirection;
    private int lastFrame;
    /**
     * Sum of world.game.frameTime over update calls. Behavior 1 compares it with 3000 to time its
     * sequence changes and sets it back to 0 at each change.
     */
    private int elapsedTime;
    /**
     * Counts finished runs of sequence 3 for behavior 1. It is set to 0 when sequence 3 starts
     * from sequence 2, and compared with 2 in hard mode.
     */
    private int bounceCount;

    /**
     * Takes Door's fields, then this class's animator and timers, from source; bounceCount keeps
     * this unit's own value.
     */
    public final void copyFromUnit(EnemyUnit source) {
        super.copyFrom(source);

        this.animator = new AnimationPlayer();
        this.animator.copyFrom(source.animator);

        this.elapsedTime = source.elapsedTime;
        this.lastDirection = source.lastDirection;
        this.lastFrame = source.lastFrame;
    }

    /**
     * Takes only what Door.copyFrom copies, so the animator and timers stay as they were;
     * copyFromUnit is the call that takes those too.
     */
    final public void copyFrom(Door other) {
        super.copyFrom(other);
    }

    final public void draw(GraphicsWrapper g, MovingPoint cameraPos) {

        // Screen position in pixels: the fixed-point distance from the camera, converted with
        // toInt.
        int startX = toInt(position.curX - cameraPos.curX);
        int startY = toInt(position.curY - cameraPos.curY);

        if (state != 4) {
            switch (this.behavior) {
                // Behaviors 17 and 46 draw nothing; 46 still acts through onOverlap.
                case 17:
                case 46:
                    break;
                case 10: {
                    animator.doll.draw(g, 0, animator.currentFrame(), startX, startY, 20, 5);
                    break;
                }
                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                case 9:
                case 13:
                case 50:
                    animator.doll.draw(g, 0, animator.currentFrame(), startX, startY, 20, 0);
                    // Among these behaviors only 1 calls drawBelow, and it does so after its own
                    // frame, so whatever drawBelow paints lands on top of that frame.
                    if (this.behavior == 1) {
                        drawBelow(g, cameraPos);
                    }
                    break;
                case 29:
                    // Drawn only while the unit's y lies strictly between the top of the view and
                    // the top plus viewHeight. The offset grows with the unit's depth in the view.
                    // For example, with viewHeight 320 and the unit 160 pixels below the camera,
                    // the first term comes to 24 in fixed units, and subtracting toFixed(24)
                    // leaves no shift; nearer the top the shift is negative and nearer the bottom
                    // it is positive.
                    if (position.curY > cameraPos.curY && position.curY < cameraPos.curY + toFixed(world.viewHeight)) {
                        startY += toInt(48 * (position.curY - cameraPos.curY) / world.viewHeight - toFixed(24));
                        g.drawImage(this.getTile().image, startX, startY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 33: {
                    int transform = 0;
                    if (this.getFlag("left")) {
                        // 2 is the value of Sprite.TRANS_MIRROR, which case 34 passes to
                        // drawRegion for the same left flag.
                        transform = 2;
                    }
                    animator.doll.draw(g, 0, animator.currentFrame(), startX, startY, 20, transform);
                    break;
                }
                case 34: {
                    // Uses the shared world.dividerImage rather than the unit's tile; the left
                    // flag mirrors it.
                    ImageWrapper img = world.dividerImage;
                    if (this.getFlag("left")) {
                        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, startX, startY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(img, startX, startY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case 31: {
                    // When dead, behavior 31 draws its animator centred (anchor 3) on the middle
                    // of its hit box: offsetX plus half of radius across, and offsetY plus half of
                    // size down. When alive it falls through to the default Door drawing.
                    if (this.isDead()) {
                        animator.doll.draw(g, 0, animator.currentFrame(), startX + toInt(offsetX + radius / 2), startY + toInt(offsetY + size / 2), 3, 0);
                        break;
                    }
                }
                default:
                    super.draw(g, cameraPos);
                    break;
            }

            // A pathIndex of 0 or more selects an effect in world.meleeHitEffects to draw centred
            // on that effect's own offset. Once the effect stops playing, pathIndex becomes -1 so
            // later draws skip the lookup.
            if (pathIndex >= 0) {
                AnimationPlayer effect = world.meleeHitEffects[pathIndex];
                if (effect.playing) {
                    effect.doll.draw(g, 0, effect.currentFrame(), toInt(effect.offset.curX - cameraPos.curX), toInt(effect.offset.curY - cameraPos.curY), 3, 0);
                } else {
                    pathIndex = -1;
                }
            }
        }
    }

    final public void update(long time) {
        if (this.state != 4) {
            // Advancing first means the checks below see this frame's sequence, frame and playing
            // flag.
            this.animator.advanceSeq(world.game.frameTime, 0);
            this.elapsedTime = (int) (this.elapsedTime + world.game.frameTime);
            switch (this.behavior) {
                // Behavior 1 cycles through three sequences. It plays sequence 0 for over 3000,
                // then loops sequence 2 for over 3000, then plays sequence 3 once, or twice in
                // hard mode, before returning to sequence 0.
                case 1: {
                    if (this.animator.currentSeq == 2 && this.elapsedTime > 3000) {
                        this.elapsedTime = 0;
                        this.animator.start(3, 1, 1);
                        this.bounceCount = 0;
                    }

                    if (this.animator.currentSeq == 0 && this.elapsedTime > 3000) {
                        this.elapsedTime = 0;
                        this.animator.start(2, 2, -1);
                    }

                    // This block runs on every update while frame 13 of sequence 3 is current, not
                    // just once.
                    if (this.animator.currentSeq == 3 && this.animator.currentFrame() == 13) {
                        // Temporarily widen the collision box to push the player aside
                        int savedX = position.curX;
                        // Position and radius are both restored right after the collision pass, so
                        // the wider box only affects that single pass. With shoveWidening 10 and radius
                        // 20 the box starts 5 earlier and is 30 wide, which adds 5 on each side.
                        int savedRadius = radius;
                        position.curX -= shoveWidening >> 1;
                        radius += shoveWidening;
                        MovingPoint cameraPos = world.getCameraPos();
                        GameObject player = world.getPlayer();
                        // facing is 128 when the player is left of the unit's x, and 0 otherwise.
                        // At this point that x is already shifted left by half of shoveWidening.
                        facing = player.position.curX < position.curX ? 128 : 0;
                        GameEngine.resolveSolidCollisions(world.level, player, cameraPos);
                        position.curX = savedX;
                        radius = savedRadius;
                    }

                    // Trace for hard mode: the first finish makes bounceCount 1, which is below 2,
                    // so sequence 3 replays; the second makes it 2 and sequence 0 starts. Without
                    // hard, sequence 0 starts after the first finish.
                    if (this.animator.currentSeq == 3 && !this.animator.playing) {
                        ++this.bounceCount;
                        this.elapsedTime = 0;
                        if (hard && this.bounceCount < 2) {
                            this.animator.start(3, 1, 1);
                            break;
                        }

                        this.animator.start(0, 1, 1);
                        break;
                    }
                    break;
                }
                case 3: {
                    // When its end animation has finished, a behavior 3 unit either goes to state
                    // 4 (subKind -1) or turns into the pickup whose behavior number subKind holds.
                    if (state == 3 && !this.animator.playing) {
                        if (this.subKind == -1) {
                            this.setState(4);
                            break;
                        }

                        state = 0;
                        // behavior must read subKind before subKind is overwritten with 3; the
                        // reverse order would lose the pickup's behavior.
                        this.behavior = this.subKind;
                        this.subKind = 3;
                        // The sprite and hit box switch to the shared pickup ones; offsetX,
                        // offsetY, radius and size are read again below to place the sprite.
                        this.animator.copyFrom(world.powerupEffect);
                        this.offsetX = world.pickupBoxX;
                        this.offsetY = world.pickupBoxY;
                        this.radius = world.pickupBoxWidth;
                        this.size = world.pickupBoxHeight;
                        // These are the same start sequences onAdded uses for behaviors 4, 5 and
                        // 7. Any other subKind keeps whatever sequence the copied powerupEffect
                        // had.
                        switch (this.behavior) {
                            case 4:
                                this.animator.start(0, 2, -1);
                                break;
                            case 5:
                                this.animator.start(4, 2, -1);
                                break;
                            case 7:
                                this.animator.start(2, 2, -1);
                                break;
                        }

                        PaperDoll doll = this.animator.doll;
                        // The new sprite is placed so that its centre lands on the centre of the
                        // box just loaded from world.pickupBox*.
                        position.curX = position.curX + this.offsetX + (this.radius >> 1) - toFixed(doll.width >> 1);
                        position.curY = position.curY + this.offsetY + (this.size >> 1) - toFixed(doll.height >> 1);
                        this.interactive = true;
                        break;
                    }
                    break;
                }
                case 4:
                case 5:
                case 7: {
                    // setState(3) already started the end animation and called the world's pickup
                    // callback; once that animation ends, the unit goes to state 4.
                    if (state == 3 && !this.animator.playing) {
                        this.setState(4);
                    }
                    break;
                }
                case 9:
                case 10: {
                    // Restarts sequence 1 whenever the animator has stopped and the unit is alive,
                    // so the sequence keeps looping until the unit dies.
                    if (!this.animator.playing && !isDead()) {
                        this.animator.start(1, 2, -1);
                    }
                    // State 1, set by onHit, lasts only until the next update returns it to 0.
                    if (state == 1) {
                        state = 0;
                    }
                    break;
                }
                case 13: {
                    if (this.state == 3 && !this.animator.playing) {
                        this.state = 4;
                        // Every unit along the anchor chain is put into state 4. The chain must
                        // end in null, or this loop never ends.
                        for (Door worm = this.anchor; worm != null; worm = worm.anchor) {
                            worm.setState(4);
                        }
                    }
                    break;
                }
            }

        }
    }

    /**
     * There are three independent passes on other.kind (0, 2 with ownerKind 0, and 1). Each pass
     * rechecks isDead, because an earlier pass may already have killed this unit.
     */
    final public void onOverlap(GameObject other) {
        if (!isDead() && other.kind == 0) //player
        {
            switch (this.behavior) {
                case 1: {
                    // Behavior 1 hurts the player only in sequence 2 or 3, never in sequence 0.
                    if (this.animator.currentSeq == 2 || this.animator.currentSeq == 3) {
                        other.onHit(this);
                    }
                    break;
                }
                case 9:
                case 10:
                {
                    // The unit strikes the player first and then dies in the same contact.
                    other.onHit(this);
                    this.die();
                    break;
                }
                case 33:
                case 7:
                case 5:
                case 4:
                case 31:
                    // Touching these ends them through die. For 4, 5 and 7, die reaches
                    // setState(3), where the matching world pickup callback runs.
                    System.out.println("Hit energon!");
                    this.die();
                    break;
                case 24: {
                    MovingPoint cameraPos = world.getCameraPos();
                    // canInsert becomes 1 when a live kind-1 entity has a y greater than the
                    // camera's and less than the anchor's. The anchor is dereferenced in that
                    // test, so behavior 24 needs one.
                    int canInsert = 0;

                    for (int i = 0; i < world.entities.size(); ++i) {
                        GameObject entity = (GameObject) world.entities.elementAt(i);
                        if (entity.kind == 1 && !entity.isDead() && entity.position.curY > cameraPos.curY && entity.position.curY < anchor.position.curY) {
                            canInsert = 1;
                            break;
                        }
                    }

                    if (canInsert != 0) {
                        // Shift everything between the camera and the anchor by the same distance
                        int shift = anchor.position.curY - position.curY;
                        // For example, a unit at y 1000 with its anchor at 400 gives a shift of
                        // -600. That shift is added to the player and to every object moved below.
                        other.position.curY += shift;

                        Vehicle vehicle;
                        for (int i = 0; i < world.entities.size(); ++i) {
                            GameObject entity;
                            // Uses the same y bounds as the search above. Entities other than kind
                            // 1 move only while isOnScreen is true for the camera.
                            if (!(entity = (GameObject) world.entities.elementAt(i)).isDead() && entity.position.curY > cameraPos.curY && entity.position.curY < anchor.position.curY) {
                                if (entity.kind == 1) {
                                    // Vehicles of enemyType 6, 7 and 8 are not shifted. Each one
                                    // walks its leader back to the first link of the prev chain and
                                    // ends at that link's position.
                                    if ((vehicle = (Vehicle) entity).enemyType != 6 && vehicle.enemyType != 7 && vehicle.enemyType != 8) {
                                        entity.position.curY += shift;
                                    } else {
                                        while (vehicle.leader.prev != null) {
                                            vehicle.leader = vehicle.leader.prev;
                                            vehicle.position.copyFrom(vehicle.leader.position);
                                        }
                                    }
                                } else if (entity.isOnScreen(cameraPos)) {
                                    entity.position.curY += shift;
                                }
                            }
                        }

                        // other must be a HeroSprite here. Any other kind-0 class would throw
                        // ClassCastException.
                        GameActor hero = (HeroSprite) other;

                        // Each projectile point moves by the same shift, so it keeps its place
                        // relative to the player.
                        for (int j = 0; j < hero.projectiles.size(); ++j) {
                            MovingPoint point = (MovingPoint) hero.projectiles.elementAt(j);
                            point.curY += shift;
                        }

                        // The camera takes the same shift, so each moved object keeps its position
                        // on screen.
                        world.getCameraPos().curY += shift;
                    }
                    break;
                }
                case 14: {
                    //Megatron
                    this.setState(4);

                    Door link;
                    // Every link with the same behavior along both the prev and the anchor chains
                    // goes to state 4 along with this unit. Links with other behaviors stay as
                    // they are, but the walk continues past them.
                    for (link = prev; link != null; link = link.prev) {
                        if (link.behavior == this.behavior) {
                            link.setState(4);
                        }
                    }

                    for (link = this.anchor; link != null; link = link.anchor) {
                        if (link.behavior == this.behavior) {
                            link.setState(4);
                        }
                    }
                    // other is cast to GameActor here, so any kind-0 object reaching behavior 14
                    // must be a GameActor.
                    GameActor player = (GameActor) other;
                    player.animation.start(ScaleTables.fighterSequences[0][player.type], 2, -1);
                    // The spawn point is set only when the anchor has a different behavior. If the
                    // anchor has no positive width and height, the point is the anchor's exact
                    // position.
                    if (anchor != null && anchor.behavior != this.behavior) {
                        MovingPoint spawnPos;
                        (spawnPos = new MovingPoint(0, 0)).copyFrom(anchor.position);
                        if (this.anchor.width > 0 && this.anchor.height > 0) {
                            // For example, anchor width 40 and viewWidthFixed 100 give 20 - 60 =
                            // -40 on x.
                            spawnPos.curX += (this.anchor.width >> 1) - (world.viewWidthFixed - anchor.width);
                            // The spawn point's y moves to the anchor's vertical middle.
                            spawnPos.curY += this.anchor.height >> 1;
                        }

                        ((GameLevelScreen) this.world).spawnPoint = spawnPos;
                    }
                    System.out.println("Spawn megatron");
                    // On level 13 one placement with behavior 38 and subKind 1 becomes an entity.
                    // It is added to spawnList and removed from primaryPlacements, so a later pass
                    // cannot pick it again.
                    if (world.levelIndex == 13) {
                        // Only the first object with behavior 38 and subKind 1 is spawned. The loop
                        // breaks right after removeElementAt, so the shifted indices are never
                        // read.
                        for (int i = 0; i < world.level.primaryPlacements.size(); ++i) {
                            Door candidate;
                            if ((candidate = (Door) world.level.primaryPlacements.elementAt(i)).behavior == 38 && candidate.subKind == 1) {
                                Integer paperDollID = new Integer(47);
                                if (((GameLevelScreen) this.world).spriteCache.containsKey(paperDollID)) {
                                    System.out.println("REMOVE DREADBOT PAPERDOLL");
                                    ((GameLevelScreen) this.world).spriteCache.remove(paperDollID);
                                }
                                System.out.println("Spawning enemy");
                                world.createEntity(candidate);
                                world.spawnList.addElement(candidate);
                                world.level.primaryPlacements.removeElementAt(i);
                                System.out.println("Spawning enemy done");
                                break;
                            }
                        }
                    }

                    ((GameLevelScreen) this.world).chooseNextScreen();
                    break;
                }
                case 19:
                    // Behavior 19 damages the player on contact and takes no harm itself.
                    other.onHit(this);
                    break;
                case 46: {
                    // Each set flag makes its own setWarningState call, in the order left (3),
                    // right (2), blockedroad (1).
                    if (this.getFlag("left")) {
                        world.hud.setWarningState(3);
                    }

                    if (this.getFlag("right")) {
                        world.hud.setWarningState(2);
                    }

                    if (this.getFlag("blockedroad")) {
                        world.hud.setWarningState(1);
                    }
                    break;
                }
            }
        }

        // A kind-2 hitter of ownerKind 0 damages only kinds 9, 10 and 31.
        if (!this.isDead() && other.kind == 2 && ((EnemySprite) other).ownerKind == 0) {
            // The cast in the condition means that a kind-2 object must be an EnemySprite.
            switch (this.behavior) {
                case 9:
                case 10:
                case 31:
                    this.onHit(other);
            }
        }

        // On kind-1 contact, behaviors 9, 10, 31 and 33 damage the other object and die; other
        // behaviors ignore it.
        if (!this.isDead() && other.kind == 1) {
            switch (this.behavior) {
                case 9:
                case 10:
                case 31:
                case 33:
                    other.onHit(this);
                    this.die();
                    break;
            }
        }

    }

    final public void onHit(GameObject hitBy) {
        // A hit is ignored when either side is already dead.
        if (this.isDead() || hitBy.isDead()) return;
        // Outside sequence 0, behavior 1 turns any hit not from kind 2 back on the hitter and
        // takes no damage. In sequence 0 the hit goes through the normal handling.
        if (behavior == 1 && animator.currentSeq != 0 && hitBy.kind != 2) {
            hitBy.onHit(this);
            return;
        }
        switch (hitBy.kind) {
            case 0: {
                if (!world.isBossPhase()) {
                    GameActor player = (GameActor) hitBy;
                    // health holds the value shown on the bar. The damage index 1 + level - 1 is
                    // just level. For example, health 10 with damage 4 leaves 6, and damage 12
                    // clamps to 0. In the boss phase no damage is taken, but state still becomes
                    // 1.
                    health = Math.max(0, health - world.playerAttributes[player.type][1 + player.level - 1]);
                }
                this.state = 1;
                break;
            }
            case 2: {
                EnemySprite sprite;
                if ((sprite = (EnemySprite) hitBy).ownerKind == 0 && (this.behavior == 9 || this.behavior == 10 || this.behavior == 31)) {
                    // For example, health 5 and animTime 2 leave 3. The hitting sprite is then put
                    // into state 4.
                    this.health = Math.max(0, this.health - sprite.animTime);
                    this.state = 1;
                    hitBy.state = 4;
                    break;
                }

                if (this.behavior == 1) {
                    // Behavior 1 loses the sprite's animTime from any kind-2 hitter, whatever its
                    // ownerKind. Its state does not change, and the hitter is not removed.
                    this.health = Math.max(0, this.health - sprite.animTime);
                    break;
                } else {
                    // Every other kind returns here, skipping the zero-health check. Hitters that
                    // are neither kind 0 nor kind 2 still reach that check.
                    return;
                }
            }

        }

        // At zero health, behavior 3 goes straight to state 3 instead of through die, and its
        // hitter's target is kept. Every other behavior dies, and its hitter's target is cleared.
        if (this.health == 0) {
            if (this.behavior == 3) {
                this.setState(3);
                return;
            }

            this.die();
            hitBy.target = null;
        }

    }

    private void die() {
        switch (this.behavior) {
            case 1: {
                // Behavior 1 also puts its anchor, when it has one, into state 3.
                this.setState(3);
                if (anchor != null) {
                    this.anchor.setState(3);
                }
                break;
            }
            case 3:
            case 9:
            case 10:
            case 31:
            case 33: {
                this.setState(3);
                break;
            }
            case 4:
            case 5:
            case 7: {
                this.setState(3);
                break;
            }
            // Behaviors not listed skip setState, so no end animation starts and stats.destroyed
            // does not grow.
            default: {
                this.state = 4;
                break;
            }
        }

    }

    public final void setState(int newState) {
        // Only newState 3 has extra work. It starts the behavior's end sequence, calls the pickup
        // callback with the unit's position for 4, 5 and 7, and adds one to stats.destroyed on
        // every such call, even for behaviors with no listed sequence.
        switch (newState) {
            case 3:
                switch (this.behavior) {
                    case 1:
                        animator.start(1, 1, -1);
                        break;
                    case 3:
                        animator.start(1, 1, -1);
                        break;
                    case 4:
                        this.animator.start(1, 1, -1);
                        world.onPowerUp(position);
                        break;
                    case 5:
                        this.animator.start(5, 1, -1);
                        world.onEnergonPickup(position);
                        break;
                    case 7:
                        this.animator.start(3, 1, -1);
                        world.onHealthPickup(position);
                        break;
                    case 9:
                    case 10:
                        this.animator.start(2, 1, -1);
                        break;
                    case 13:
                        this.animator.start(1, 1, -1);
                        break;
                    case 31:
                        this.animator.start(0, 1, -1);
                        break;
                    case 33:
                        this.animator.start(1, 1, -1);
                        break;
                }
                ++world.stats.destroyed;
            // Case 3 has no break, so it reaches this line and state is stored for every newState.
            default:
                this.state = newState;
        }

    }

    public final void onAdded() {
        PaperDoll doll;
        switch (this.behavior) {
            case 1: {
                // Behaviors 1, 3, 13 and 50 load a doll through createAnimationSet; 4, 5, 7, 9, 10
                // and 31 copy a shared world effect instead.
                doll = world.createAnimationSet(98);
                this.animator = new AnimationPlayer();
                this.animator.setFrames(ScaleTables.generatorFrames, doll);
                this.animator.start(2, 2, -1);
                this.animTime = 25;
                this.updateBarWidth();
                break;
            }
            case 3: {
                doll = world.createAnimationSet(89);
                this.animator = new AnimationPlayer();
                this.animator.setFrames(ScaleTables.crateFrames, doll);
                this.animator.start(0, 1, -1);
                break;
            }
            case 4: {
                this.animator = new AnimationPlayer();
                this.animator.copyFrom(world.powerupEffect);
                this.animator.start(0, 2, -1);
                break;
            }
            case 5: {
                this.animator = new AnimationPlayer();
                this.animator.copyFrom(world.powerupEffect);
                this.animator.start(4, 2, -1);
                break;
            }
            case 7: {
                this.animator = new AnimationPlayer();
                this.animator.copyFrom(world.powerupEffect);
                this.animator.start(2, 2, -1);
                break;
            }
            case 9:
            case 10: {
                this.animator = new AnimationPlayer();
                this.animator.copyFrom(world.explosionEffect);
                break;
            }
            case 13: {
                doll = world.createAnimationSet(92);
                this.animator = new AnimationPlayer();
                this.animator.setFrames(ScaleTables.fenceFrames, doll);
                this.animator.start(0, 2, -1);
                break;
            }
            case 31:
                this.animator = new AnimationPlayer();
                this.animator.copyFrom(world.explosionEffect);
                break;
            case 50:
                doll = world.createAnimationSet(68);
                this.animator = new AnimationPlayer();
                this.animator.setSequence(doll);
                this.animator.start(0, 2, -1);
        }

        // Width and height come from whatever doll the animator now holds. A behavior without a
        // case keeps its existing animator and still reads that animator's doll.
        this.width = toFixed(this.animator.doll.width);
        this.height = toFixed(this.animator.doll.height);
    }

    // Draws the energy bar; the trailing part shrinks down to the current value over time.
    public final void drawAt(GraphicsWrapper g, MovingPoint cameraPos, int y) {
        int x = toInt(position.curX - cameraPos.curX) + (this.animator.doll.width >> 1) - 7;
        PackedImage bar = world.healthBarImage;
        short barW = bar.cellWidth[0];
        short barH = bar.cellHeight[0];
        // The multiplication happens before the division, and maxHealth must not be 0. For
        // example, barW 40, health 15 and maxHealth 60 give fill 10.
        int fill = barW * health / maxHealth;
        // barWidth falls by one per call while it is above fill, so the trailing part shrinks
        // toward the current value one pixel per call.
        if (barWidth > fill) {
            --barWidth;
        }

        if (this.health == 0) {
            // At health 0 barWidth drops by an extra step on each call, and once it reaches 0 the
            // bar is no longer drawn.
            --barWidth;
            // For example, barWidth 10 at health 0 (fill 0) drops by 2 per call, to 8, 6, 4 and 2,
            // and the fifth call reaches 0 and draws nothing.
            if (barWidth <= 0) {
                return;
            }

            // Cell 0 is drawn whole, cell 2 is clipped to barWidth, and cell 1 is clipped to fill
            // and drawn on top. The clip is then reset to the whole screen so later drawing is not
            // cut off.
            bar.drawAt(g, x, y, 0, 0, 1);
            g.setClip(x - barW / 2, y, barWidth, barH);
            bar.drawAt(g, x, y, 2, 0, 1);
            g.setClip(x - barW / 2, y, fill, barH);
            bar.drawAt(g, x, y, 1, 0, 1);
            g.setClip(0, 0, world.game.width, world.game.height);
        } else {
            bar.drawAt(g, x, y, 0, 0, 1);
            g.setClip(x - barW / 2, y, barWidth, barH);
            bar.drawAt(g, x, y, 2, 0, 1);
            g.setClip(x - barW / 2, y, fill, barH);
            bar.drawAt(g, x, y, 1, 0, 1);
            g.setClip(0, 0, world.game.width, world.game.height);
        }

    }
}
