/*
 * Implements an attack object of kind 2 fired through an AttackAbility: the type given at
 * construction fixes its hitbox, animation and artwork, and its state then moves through 0
 * (moving), 1 (a held beam or cannon), 3 (an impact animation) and 4, where update and draw do
 * nothing. update, onOverlap and draw all branch first on state and then on type. Damage travels
 * in animTime, copied from link.damage, and PatrolEnemy.onHit subtracts it. impacts keeps the
 * per-hit animations of type 6, and contacts keeps the objects already hit outside the boss phase.
 * direction changes only inside renderTrail, so it stays 0 until a trail type has been drawn once.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class EnemySprite extends GameObject implements TuningConstants {

    /**
     * Kind of the owner, taken from link.owner; type 10 forces it to 1. onOverlap checks it for 5
     * to pass through enemyType 13 vehicles, and for 0 in the kind-4 stop rule.
     */
    byte ownerKind;

    /**
     * Fixed-point world x where renderTrail draws the trail head; nothing in this class assigns
     * it.
     */
    int anchorX;

    /**
     * Milliseconds summed from frameTime while a type 5 beam is held in state 1. It is cleared at
     * each step and on the first overlap.
     */
    private int elapsed;

    /**
     * Steps counted by a held type 5 beam. The third step ends the beam, and draw shows frame
     * stepCount - 1 for the tip.
     */
    private int stepCount;

    /**
     * Trail direction: +1 or -1 after renderTrail has run, and 0 before that. draw also uses it to
     * place cannon impacts and the beam tip.
     */
    private int direction;

    /**
     * Per-sprite animation, filled by copyFrom from a shared world animation for types 2, 7, 10
     * and 11.
     */
    private AnimationPlayer anim = new AnimationPlayer();

    /**
     * Read only when type 11 is drawn, to pick a sequence; it is set from outside this class.
     */
    int angle;

    /**
     * Source ability. It supplies the damage, the owner used for placement, and for type 10 the
     * whole box.
     */
    AttackAbility link;

    /**
     * Impact animations spawned by type 6 hits; update advances and removes them, and draw shows
     * them.
     */
    private Vector impacts;

    /**
     * Objects already hit outside the boss phase, matched with equals so each one gets onHit only
     * once.
     */
    private Vector contacts;

    public byte type;

    /**
     * Sets the hitbox from type: radius and size act as the box width and height, and
     * offsetX/offsetY as its corner relative to position, all in fixed point through toFixed.
     * animTime takes link.damage so that a hit object can read the damage. The constructor ends in
     * state 0.
     */
    EnemySprite(GameEngine world, AttackAbility link, byte type) {
        super();
        this.kind = 2;
        this.world = world;
        this.link = link;
        this.type = type;
        this.animTime = link.damage;
        this.shape = 0;
        // ownerKind takes the owner's kind and stays 0 without an owner. Types 5, 6 and 8 and the
        // non-boss default still read link.owner below, so they need one.
        if (link.owner != null) {
            this.ownerKind = (byte) link.owner.kind;
        }
        this.impacts = new Vector();
        this.contacts = new Vector();
        switch (type) {
            case 5:
                // Beam box is half the head image in each axis, with its corner a quarter of that
                // back and up. For example, a 40x24 head gives a 20x12 box offset by -5 and -3
                // before the owner shift.
                this.radius = toFixed(world.beamHeadImage.getWidth() >> 1);
                this.size = toFixed(world.beamHeadImage.getHeight() >> 1);
                this.offsetX = (0 - this.radius) >> 2;
                this.offsetY = (0 - this.size) >> 2;
                // Moves the box down to the owner's vertical middle: half the owner's height, plus
                // the middle of the owner's box (offsetY + size/2).
                this.offsetY = this.offsetY + (link.owner.height >> 1) + link.owner.offsetY + (link.owner.size >> 1);
                break;
            case 6:
                // The cannon box spans the full head width behind position (offsetX = -width) and
                // three quarters of the head's height, centred vertically, then takes the same
                // owner alignment as type 5.
                this.radius = toFixed(world.cannonHeadImage.getWidth());
                this.size = toFixed((world.cannonHeadImage.getHeight() * 3) >> 2);
                this.offsetX = 0 - this.radius;
                this.offsetY = (0 - this.size) >> 1;
                this.offsetY = this.offsetY + (link.owner.height >> 1) + link.owner.offsetY + (link.owner.size >> 1);
                break;
            case 7:
                this.anim.copyFrom(this.world.mineAnim);
                // Shape 1 also keeps update from stretching this 22 by 22 box.
                this.shape = 1;
                this.offsetX = 0 - (toFixed(22) >> 1);
                this.offsetY = toFixed(22) >> 1;
                this.size = toFixed(22);
                this.radius = toFixed(22);
                break;
            case 8:
                // Attached strip 10 units wide, centred on x, with the owner's box height and top.
                this.size = link.owner.size;
                this.offsetX = (0 - toFixed(10)) >> 1;
                this.offsetY = link.owner.offsetY;
                this.radius = toFixed(10);
                break;
            case 9:
                // Vertical beam: the same sizes as type 5 with width and height swapped, and no
                // owner shift.
                this.radius = toFixed(world.beamHeadImage.getHeight() >> 1);
                this.size = toFixed(world.beamHeadImage.getWidth() >> 1);
                this.offsetX = (0 - this.radius) >> 2;
                this.offsetY = (0 - this.size) >> 2;
                break;
            case 10:
                // An explosion reuses the link's own box and forces ownerKind to 1.
                this.offsetX = link.offsetX;
                this.offsetY = link.offsetY;
                this.radius = link.radius;
                this.size = link.size;
                this.elapsed = 0;
                this.ownerKind = 1;
                this.anim.copyFrom(this.world.explosionEffect);
                break;
            case 11:
                this.anim.copyFrom(this.world.volleyShotAnim);
                // The box matches the volley animation frame, centred on position.
                this.offsetX = 0 - (anim.doll.width >> 1);
                this.offsetY = 0 - (anim.doll.height >> 1);
                this.radius = anim.doll.width;
                this.size = anim.doll.height;
                break;
            default:
                // Boss-phase bullets get a 4 by 8 box centred on position and also set width and
                // height. Otherwise the box is 8 wide with the owner's box height, aligned like
                // type 5.
                if (world.isBossPhase()) {
                    this.radius = width = toFixed(4);
                    this.size = height = toFixed(8);
                    this.offsetX = 0 - toFixed(2);
                    this.offsetY = 0 - toFixed(4);
                } else {
                    this.offsetX = 0 - toFixed(4);
                    this.offsetY = (0 - link.owner.size) >> 1;
                    this.radius = toFixed(8);
                    this.size = link.owner.size;
                    this.offsetY = this.offsetY + (link.owner.height >> 1) + link.owner.offsetY + (link.owner.size >> 1);
                }
                // For type 2 in the boss phase, enterState(3) starts sequence 4 on this copy
                // without loading it again.
                if (type == 2) {
                    anim.copyFrom(this.world.explosionEffect);
                }
                break;
        }
        this.stepCount = 0;
        enterState(0);
    }

    /**
     * Applies a state change. State 1 is redirected to 4, so a held type 5 beam sets the field
     * directly in onOverlap instead. For state 3, type 2 in the boss phase plays sequence 4;
     * outside it, it reloads the explosion, plays sequence 5 and stops. Type 11 stops and plays
     * sequence 7. Other types call enterState(4), but the assignment after the inner switch leaves
     * state at 3, so update's state 3 branch decides when they reach 4.
     */
    private void enterState(int newState) {
        switch (newState) {
            case 1:
                enterState(4);
                break;
            case 3:
                switch (type) {
                    case 2:
                        if (world.isBossPhase()) {
                            anim.start(4, 1, -1);
                        } else {
                            anim.copyFrom(world.explosionEffect);
                            anim.start(5, 1, -1);
                            velocity.curY = 0;
                            velocity.curX = 0;
                            this.state = newState;
                            return;
                        }
                        break;
                    case 11:
                        velocity.curY = 0;
                        velocity.curX = 0;
                        anim.start(7, 1, -1);
                        break;
                    default:
                        enterState(4);
                        break;
                }
                this.state = newState;
                return;
            default:
                break;
        }
        this.state = newState;
    }

    /**
     * Runs one frame of the current state; the frame length comes from world.game.frameTime, not
     * from now.
     */
    public final void update(long now) {
        switch (this.state) {
            case 0:
                // Advances each cannon impact and drops the finished ones; i-- re-checks the
                // element that slides into the freed slot.
                for (int i = 0; i < impacts.size(); i++) {
                    AnimationPlayer child = (AnimationPlayer) impacts.elementAt(i);
                    child.advanceSeq(world.game.frameTime, 0);
                    if (!child.playing) {
                        impacts.removeElementAt(i--);
                    }
                }
                // Leaving the camera rectangle ends the sprite. A type 6 with impact animations
                // still running instead stops in place until they finish. The view sizes go
                // through toFixed to match world positions.
                if (position.curX < world.getCameraPos().curX || position.curX > (world.getCameraPos().curX + toFixed(world.viewWidth)) || position.curY < world.getCameraPos().curY || position.curY > (world.getCameraPos().curY + toFixed(world.viewHeight))) {
                    if (type != 6 || impacts.size() == 0) {
                        enterState(4);
                    } else {
                        velocity.curY = 0;
                        velocity.curX = 0;
                    }
                }
                // facing is 0 for rightward motion and 128 otherwise, including when standing
                // still.
                this.facing = this.velocity.curX > 0 ? 0 : 128;
                // Stretches the box of shape-0 projectiles along their axis. When targetY exceeds
                // targetX the height becomes |velocity.curY|, but type 9 instead grows upward each
                // frame (vy -3 raises the top by 3 and adds 3 to the height, keeping the bottom
                // fixed). When targetX exceeds targetY the width becomes |velocity.curX|. When the
                // two are equal, nothing changes.
                if (this.shape == 0 && type != 8 && type != 10) {
                    if (position.targetX < position.targetY) {
                        if (type == 9) {
                            this.offsetY -= Math.abs(this.velocity.curY);
                            this.size += Math.abs(this.velocity.curY);
                        } else {
                            this.size = Math.abs(this.velocity.curY);
                        }
                    } else if (position.targetY < position.targetX) {
                        this.radius = Math.abs(this.velocity.curX);
                    }
                }
                // Mines only animate here; they end through the camera check above or through an
                // overlap.
                if (type == 7) {
                    this.anim.advanceSeq(world.game.frameTime, 0);
                    return;
                } else if (type == 8) {
                    if (this.link == null || this.link.owner == null) {
                        this.state = 4;
                        return;
                    }
                    // stays attached beside the owner until its animation reaches frame 34
                    Vehicle owner = (Vehicle) this.link.owner;
                    // Placed 5 units beyond the owner's left or right box edge, on whichever side
                    // it already is, and re-created every frame.
                    if (position.curX < owner.position.curX) {
                        position = new MovingPoint(toInt(owner.position.curX) + toInt(owner.offsetX) - 5, toInt(owner.position.curY));
                    } else {
                        position = new MovingPoint(toInt(owner.position.curX) + toInt(owner.offsetX) + toInt(owner.radius) + 5, toInt(owner.position.curY));
                    }
                    if (owner.bodyAnimator.currentFrame() >= 34) {
                        this.state = 4;
                        return;
                    }
                    return;
                } else if (type == 10) {
                    // When the explosion is not playing, sequence 5 is started. While it plays,
                    // enterState(3) hands it to the state 3 branch, which runs it to its end.
                    if (this.anim.playing) {
                        enterState(3);
                        return;
                    } else {
                        this.anim.start(5, 1, -1);
                        return;
                    }
                } else {
                    // A type 6 cannon beam lasts only while the player's stance is 6.
                    if (type == 6) {
                        GameActor player = world.getPlayer();
                        if (player.stance != 6) {
                            enterState(4);
                            return;
                        }
                    }
                    return;
                }
            case 1:
                switch (type) {
                    case 5:
                        // A step is counted each time elapsed passes 200 ms, and the third step
                        // ends the beam. With 50 ms frames, the steps land at 250, 500 and 750 ms.
                        this.elapsed += world.game.frameTime;
                        if (this.elapsed > 200) {
                            this.stepCount++;
                            if (this.stepCount > 2) {
                                enterState(4);
                            }
                            this.elapsed = 0;
                            return;
                        }
                        return;
                    case 6:
                        // Advances the explosion animation stored on world, which is one object
                        // shared by every reader of world.cannonExplosionAnim, and ends when it
                        // stops.
                        world.cannonExplosionAnim.advanceSeq(world.game.frameTime, 0);
                        if (!world.cannonExplosionAnim.playing) {
                            enterState(4);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                // Plays the impact animation to its end, then moves to state 4.
                this.anim.advanceSeq(world.game.frameTime, 0);
                if (!this.anim.playing) {
                    enterState(4);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles contact with o. After the filters below it calls o.onHit(this), and then the type
     * decides whether this sprite holds, spawns an impact or goes to its impact state.
     */
    public final void onOverlap(GameObject o) {
        // Sprites from a kind-5 owner pass through vehicles whose enemyType is 13.
        if (this.ownerKind == 5 && o.kind == 1) {
            Vehicle vehicle = (Vehicle) o;
            if (vehicle.enemyType == 13) {
                return;
            }
        }
        // Outside the boss phase, a missile ignores objects already in state 3, and a held beam in
        // state 1 hits nothing more.
        if (!world.isBossPhase() && this.type == 2 && o.state == 3) {
            return;
        }
        if (!world.isBossPhase() && this.state == 1) {
            return;
        }
        if (!world.isBossPhase()) {
            // each object is hit only once outside the boss phase
            for (int i = 0; i < contacts.size(); i++) {
                if (o.equals(contacts.elementAt(i))) {
                    return;
                }
            }
            o.onHit(this);
            contacts.addElement(o);
        } else {
            // The boss phase has no once-only check, so each overlap call hits again.
            o.onHit(this);
        }
        switch (this.type) {
            case 5:
                // The first contact freezes the beam in state 1 with elapsed cleared. This is set
                // directly because enterState(1) would jump to 4.
                if (this.state != 1) {
                    this.elapsed = 0;
                    this.state = 1;
                    velocity.curY = 0;
                    velocity.curX = 0;
                    return;
                }
                return;
            case 6:
                // Cannon beams pierce: each hit adds an impact animation at the current position,
                // and the sprite keeps its velocity.
                AnimationPlayer impact = new AnimationPlayer();
                impact.copyFrom(world.cannonExplosionAnim);
                impact.offset = new MovingPoint(GameApp.toInt(position.curX), GameApp.toInt(position.curY));
                impact.start(0, 1, 1);
                impacts.addElement(impact);
                return;
            default:
                // Plays a melee hit effect one box width past the next position, in the direction
                // of travel. For example, x 100, vx -4 and radius 8 give 100 - 4 - 8 = 88. The
                // returned index goes into o.pathIndex.
                if (!world.isBossPhase() && this.type != 2) {
                    int incr = velocity.curX > 0 ? 1 : -1;
                    o.pathIndex = ((GameLevelScreen) world).playMeleeHit(position.curX + velocity.curX + (incr * radius), position.curY);
                }
                if (o.kind == 4) {
                    Door body = (Door) o;
                    // Among kind-4 entities only behavior 9, 10 or 31 stop a ownerKind-0 sprite. Other
                    // kind-4 entities are hit but passed through.
                    if (this.ownerKind == 0 && (body.behavior == 9 || body.behavior == 10 || body.behavior == 31)) {
                        enterState(3);
                        return;
                    }
                    return;
                }
                // Any other object sends the sprite into its impact state.
                enterState(3);
                return;
        }
    }

    /**
     * Draws by state and type, turning fixed world positions into screen pixels by subtracting the
     * camera and calling toInt. Any state other than 0, 1 and 3 draws nothing.
     */
    public final void draw(com.ea.sdk.GraphicsWrapper g, MovingPoint camera) {
        switch (this.state) {
            case 0:
                switch (type) {
                    case 0:
                        // Bullet images are drawn as they are in the boss phase and rotated 90
                        // degrees otherwise; types 1 and 12 do the same with their own images.
                        if (world.isBossPhase()) {
                            g.drawImage(world.bulletImage, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        } else {
                            g.drawRegion(world.bulletImage, 0, 0, world.bulletImage.getWidth(), world.bulletImage.getHeight(), Sprite.TRANS_ROT90, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        }
                    case 1:
                        if (world.isBossPhase()) {
                            g.drawImage(world.yellowBulletImage, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        } else {
                            g.drawRegion(world.yellowBulletImage, 0, 0, world.yellowBulletImage.getWidth(), world.yellowBulletImage.getHeight(), Sprite.TRANS_ROT90, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        }
                    case 2:
                        if (world.isBossPhase()) {
                            g.drawImage(world.missileImage, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        } else {
                            // The missile turns 90 or 270 degrees depending on the sign of
                            // velocity.curX.
                            int fx = this.velocity.curX > 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
                            g.drawRegion(world.missileImage, 0, 0, world.missileImage.getWidth(), world.missileImage.getHeight(), fx, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        }
                    case 5:
                        renderTrail(g, world.beamHeadImage, world.beamSegmentImage, camera);
                        return;
                    case 6:
                        renderTrail(g, world.cannonHeadImage, world.cannonSegmentImage, camera);
                        for (int i = 0; i < impacts.size(); i++) {
                            AnimationPlayer child = (AnimationPlayer) impacts.elementAt(i);
                            int x = GameApp.toInt(child.offset.curX - camera.curX);
                            int y = GameApp.toInt(child.offset.curY - camera.curY);
                            // Impact animations are drawn half a trail tile further along direction
                            // and 15 up.
                            child.draw(g, x + ((world.cannonSegmentImage.getWidth() >> 1) * this.direction), y - 15, 3, 0);
                        }
                        return;
                    case 7:
                        // The mine is drawn 11 pixels above its position.
                        anim.doll.draw(g, 0, anim.currentFrame(), toInt(position.curX - camera.curX), toInt(position.curY - camera.curY) - 11, 17, 0);
                        return;
                    case 9:
                        // vertical column of segments from below the owner down to this object
                        com.ea.sdk.ImageWrapper segment = world.beamSegmentImage;
                        int columnX = position.getX();
                        int startY = this.link.owner.position.getY() + 54;
                        // For example, an owner at y 100 and this sprite at y 194 with a 20-wide
                        // segment give startY 154 and count 40 / 10 = 4, so tiles are drawn at
                        // 154, 164, 174 and 184. A sprite at or above startY gives a count of zero
                        // or less, and nothing is drawn.
                        int count = (position.getY() - startY) / (segment.getWidth() >> 1);
                        for (int i = 0; i < count; i++) {
                            g.drawRegion(segment, 0, 0, segment.getWidth(), segment.getHeight(), Sprite.TRANS_ROT90, columnX - camera.getX(), startY - camera.getY() + ((segment.getWidth() >> 1) * i), Graphics.HCENTER | Graphics.TOP);
                        }
                        return;
                    case 11:
                        // angle 48 to 128, in steps of 16, selects sequences 5 down to 0. Any
                        // other angle keeps the current sequence.
                        switch (this.angle) {
                            case 48:
                                anim.currentSeq = 5;
                                break;
                            case 64:
                                anim.currentSeq = 4;
                                break;
                            case 80:
                                anim.currentSeq = 3;
                                break;
                            case 96:
                                anim.currentSeq = 2;
                                break;
                            case 112:
                                anim.currentSeq = 1;
                                break;
                            case 128:
                                anim.currentSeq = 0;
                                break;
                        }
                        this.anim.draw(g, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), 3, 0);
                        return;
                    case 12:
                        if (world.isBossPhase()) {
                            g.drawImage(world.recolouredBulletImage, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        } else {
                            g.drawRegion(world.recolouredBulletImage, 0, 0, world.recolouredBulletImage.getWidth(), world.recolouredBulletImage.getHeight(), Sprite.TRANS_ROT90, toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        }
                    default:
                        return;
                }
            case 1:
                switch (type) {
                    case 5:
                        // While held, the trail stays drawn, and the tip sits one segment width
                        // along direction from the sprite.
                        renderTrail(g, world.beamHeadImage, world.beamSegmentImage, camera);
                        int trailX = toInt(position.curX - camera.curX);
                        int trailY = toInt(position.curY - camera.curY);
                        switch (type) {
                            case 5:
                                // Shows the step counted in update as frame stepCount - 1, so
                                // nothing is drawn before the first step.
                                if (stepCount > 0) {
                                    world.beamTipAnim.draw(g, trailX + (direction * world.beamSegmentImage.getWidth()), trailY, stepCount - 1, 3);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                switch (type) {
                    case 2:
                        anim.doll.draw(g, 0, anim.currentFrame(), position.getX() - camera.getX(), position.getY() - camera.getY(), 3, 0);
                        return;
                    case 10:
                        anim.doll.draw(g, 0, anim.currentFrame(), toInt(position.curX - camera.curX), toInt(position.curY - camera.curY), 3, 0);
                        return;
                    case 11:
                        this.anim.draw(g, position.getX() - camera.getX(), position.getY() - camera.getY(), 3, 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Draws a head image at anchorX, then tiles segment images from beside it toward tailX at
     * half-segment pitch, so the tiles overlap. tailX is computed before direction is refreshed,
     * so it uses the direction from the previous call, which is 0 on the first call. Type 6 also
     * narrows the clip to the cannon span; the clip is reset to the full view at the end.
     */
    private void renderTrail(com.ea.sdk.GraphicsWrapper g, com.ea.sdk.ImageWrapper face, com.ea.sdk.ImageWrapper effect, MovingPoint camera) {
        int headX = toInt(this.anchorX - camera.curX);
        int tailX = toInt((position.curX - camera.curX) + this.offsetX + ((radius >> 1) * this.direction));
        int y = toInt(position.curY - camera.curY);
        // direction is -1 when targetX is 0 or negative.
        this.direction = velocity.targetX > 0 ? 1 : -1;
        int tileStartX = headX + (this.direction * (face.getWidth() >> 1));
        int flip = Sprite.TRANS_NONE;
        if (type == 5) {
            // Type 5 starts tiling at the head's centre and mirrors the images when moving right;
            // type 6 does the opposite.
            tileStartX -= this.direction * (face.getWidth() >> 1);
            flip = this.direction == -1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
        } else if (type == 6) {
            // clip the trail to the span between the head and the far end
            int farX = GameApp.toInt((position.curX - camera.curX) + this.offsetX + (this.direction * (radius << 1)));
            if (this.direction > 0) {
                g.setClip(headX - (face.getWidth() >> 1), 0, farX - (headX - (face.getWidth() >> 1)), world.viewHeight);
            } else {
                g.setClip(farX + face.getWidth(), 0, headX - farX, world.viewHeight);
            }
            flip = this.direction == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
        }
        g.drawRegion(face, 0, 0, face.getWidth(), face.getHeight(), flip, headX, y, Graphics.HCENTER | Graphics.VCENTER);
        // Steps by half a segment width until the distance to tailX is covered. For example,
        // tileStartX 110, tailX 160 and a 16-wide segment give idx 0, 8, … 48, which is seven
        // tiles from 110 to 158. The anchor is left when moving right and right when moving left,
        // so the tiles extend away from the head.
        for (int idx = 0; idx < Math.abs(tailX - tileStartX); idx += effect.getWidth() >> 1) {
            int effectX = tileStartX + (this.direction * idx);
            if (this.direction > 0) {
                g.drawRegion(effect, 0, 0, effect.getWidth(), effect.getHeight(), flip, effectX, y, Graphics.VCENTER | Graphics.LEFT);
            } else {
                g.drawRegion(effect, 0, 0, effect.getWidth(), effect.getHeight(), flip, effectX, y, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        g.setClip(0, 0, world.viewWidth, world.viewHeight);
    }
}
