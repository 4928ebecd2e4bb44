/*
 * Builds a scrolling level across numbered loading steps chosen by game.getLoadStep(), then runs
 * its play states. Steps 3 to 5 load bullet images and the SUV, mine and boss ship animations,
 * step 6 loads a map for the level index, step 7 creates the player and enemies from the placement
 * lists, and step 8 places the camera and enters state 1. Later steps read what earlier ones
 * built, so they must arrive in order. Each frame update sets the camera Y from the player's
 * position and speed, eases the player's speed in state 2 and handles two keys. canSpawn holds
 * back spawns until an entity is above the camera target.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Level screen that loads in steps, one step for each value of game.getLoadStep().
 */
public final class LevelScreen extends GameEngine implements TuningConstants {
    public LevelScreen(GameApp game, int levelIndex) {
        super(game, levelIndex);
    }

    public final void initView() {
        super.initView();
        this.entities = new Vector();
    }

    public final void loadStage() {
        super.loadStage();

        switch(this.game.getLoadStep()) {
        case 3:
            this.bulletImage = com.ea.sdk.ResourceStream.loadImage(18);
            // A count of 1 or 2 selects a recoloured copy of image 18 through loadPngWithPalette,
            // with last argument 4 or 5; any other count gives a plain second copy.
            switch(this.game.progress.upgrades.countGroup16To17()) {
            case 1:
                this.recolouredBulletImage = GameApp.loadPngWithPalette(18, 4, 4);
                break;
            case 2:
                this.recolouredBulletImage = GameApp.loadPngWithPalette(18, 4, 5);
                break;
            default:
                this.recolouredBulletImage = com.ea.sdk.ResourceStream.loadImage(18);
            }
            this.yellowBulletImage = com.ea.sdk.ResourceStream.loadImage(20);
            this.dividerImage = com.ea.sdk.ResourceStream.loadImage(185);
            return;
        case 4:
            PaperDoll doll;
            (doll = new PaperDoll(120)).addSprite("SUV", new PackedImage(121, 122));
            this.suvAnim = new AnimationPlayer();
            this.suvAnim.setFrames(ScaleTables.suvFrames, doll);
            (doll = new PaperDoll(123)).addSprite("mine", new PackedImage(124, 125));
            this.mineAnim = new AnimationPlayer();
            this.mineAnim.setFrames(ScaleTables.mineFrames, doll);
            this.mineAnim.start(0, 2, -1);
            (doll = new PaperDoll(126)).addSprite("SUV_DAMAGE", new PackedImage(127, 128));
            this.suvFlashAnim = new AnimationPlayer();
            this.suvFlashAnim.setFrames(ScaleTables.suvFlashFrames, doll);
            return;
        case 5:
            (doll = new PaperDoll(117)).addSprite("ship_topdown", this.shipImage = new PackedImage(118, 119));
            this.bossShipAnim = new AnimationPlayer();
            this.bossShipAnim.setFrames(ScaleTables.bossShipFrames, doll);
            this.bossShipAnim.start(0, 2, -1);
            // shipHitImage is built from the same resources as shipImage, then its atlas is
            // swapped for a recoloured load of the same image.
            this.shipHitImage = new PackedImage(118, 119);
            this.shipHitImage.atlas = GameApp.loadPngWithPalette(118, 4, 2);
            return;
        case 6:
            // A level index other than 1, 5, 6, 7 or 10 makes neither a loadLevel nor a
            // createLevel call in this step.
            switch(this.levelIndex) {
            case 1:
                this.loadLevel(138, 146);
                break;
            case 5:
                this.loadLevel(138, 139);
                break;
            case 6:
                this.loadLevel(138, 140);
                break;
            case 7:
                this.loadLevel(138, 148);
                break;
            case 10:
                this.loadLevel(138, 142);
            }

            switch(this.levelIndex) {
            case 1:
                this.createLevel(14, 15);
                return;
            case 5:
                this.createLevel(16, 17);
                return;
            case 6:
                this.createLevel(16, 17);
                return;
            case 7:
                this.createLevel(14, 15);
                return;
            case 10:
                this.createLevel(16, 17);
            default:
                return;
            }
        // The player must exist before the entity scan, because behavior 8 entities move it to their
        // Y. Its health starts full at the weapon damage value.
        case 7:
            this.player = new HeroSprite(this);
            this.player.onSpawn();
            int damage = this.getWeaponDamage();
            this.player.health = this.player.maxHealth = damage;

            // The primary and secondary lists are scanned the same way; both loops cast every
            // placement to Door.
            for(int i = 0; i < this.level.primaryPlacements.size(); ++i) {
                Door entity = (Door) this.level.primaryPlacements.elementAt(i);
                switch (entity.behavior) {
                case 4:
                	// Only the first behavior 4 entity becomes the energonPickup template; later ones are
                	// ignored.
                	if (energonPickup == null) {
                        energonPickup = new EnemyUnit();
                        // A behavior 4 placement must be an EnemyUnit, or this cast fails.
                        energonPickup.copyFromUnit((EnemyUnit)entity);
                        energonPickup.onAdded();
                	}
                    break;
                case 8:
                    // The player is centred horizontally; if several behavior 8 placements exist,
                    // the last one scanned sets the Y.
                    this.player.position = new MovingPoint(viewWidth >> 1, scaleDown(entity.position.curY));
                    break;
                case 11:
                case 17:
                case 22:
                case 27:
                case 28:
                    // createEntity returns null for behavior 17, yet the entity still goes into
                    // spawnList.
                    this.createEntity(entity);
                    this.spawnList.addElement(entity);
                }

                // Every entity receives onAdded, whatever its behavior.
                entity.onAdded();
            }

            for(int i = 0; i < this.level.secondaryPlacements.size(); ++i) {
                Door entity = (Door) this.level.secondaryPlacements.elementAt(i);
                switch (entity.behavior) {
                case 4:
                	if (energonPickup == null) {
                        energonPickup = new EnemyUnit();
                        energonPickup.copyFromUnit((EnemyUnit)entity);
                        energonPickup.onAdded();
                	}
                    break;
                case 8:
                    this.player.position = new MovingPoint(viewWidth >> 1, scaleDown(entity.position.curY));
                    break;
                case 11:
                case 17:
                case 22:
                case 27:
                case 28:
                    this.createEntity(entity);
                    this.spawnList.addElement(entity);
                }

                entity.onAdded();
            }
            return;
        case 8:
            // Must run after step 7 because it reads the player position. Shift binds looser than
            // minus, so X is (mapPixelWidth - viewWidth) / 2, which centres the map.
            this.cameraPos = new MovingPoint(this.mapPixelWidth - viewWidth >> 1, this.player.position.getY() - (viewHeight - 35) + scaleDown(scaleRatio(scaleRange(cruiseVelocity, this.player.size), fastestVelocity)));
            // The player joins entities after the enemies added by createEntity in step 7, so it
            // comes after them in the vector.
            this.entities.addElement(this.player);
            // Three anchors are created at the origin; none is filled here.
            this.anchors = new MovingPoint[3];

            for(int i = 0; i < this.anchors.length; ++i) {
                this.anchors[i] = new MovingPoint(0, 0);
            }

            this.setCameraTarget(this.player.position);
            // Entering state 1 gives the player a new, empty projectile vector.
            this.setState(1);
            return;
        case 9:
            // Step 9 hands control to game.restart.
            this.game.restart();
        }
    }

    /**
     * behavior 11, 22, 27 and 28 map to variants 6, 9, 8 and 7. Any other kind returns null and adds
     * nothing.
     */
    public final Vehicle createEntity(Door source) {
        Vehicle vehicle = null;
        switch(source.behavior) {
        case 11:
            // Level positions are passed through scaleDown before they reach the vehicle
            // constructors.
            vehicle = new Enemy(this, source, scaleDown(source.position.curX), scaleDown(source.position.curY), 6);
            copyAnimState(vehicle, source);
            this.entities.addElement(vehicle);
            break;
        case 22:
            vehicle = new BossShip(this, source, scaleDown(source.position.curX), scaleDown(source.position.curY), 9);
            copyAnimState(vehicle, source);
            this.entities.addElement(vehicle);
            break;
        case 27:
            vehicle = new Enemy(this, source, scaleDown(source.position.curX), scaleDown(source.position.curY), 8);
            copyAnimState(vehicle, source);
            this.entities.addElement(vehicle);
            break;
        case 28:
            vehicle = new Enemy(this, source, scaleDown(source.position.curX), scaleDown(source.position.curY), 7);
            copyAnimState(vehicle, source);
            this.entities.addElement(vehicle);
        }

        return vehicle;
    }

    /**
     * Copies health into both health and maxHealth, so each spawned enemy starts full, and carries
     * animTime across; any other behavior leaves the target untouched.
     */
    private static void copyAnimState(GameObject target, Door source) {
        switch(source.behavior) {
        case 11:
        case 17:
        case 22:
        case 27:
        case 28:
            target.health = target.maxHealth = source.health;
            target.animTime = source.animTime;
            break;
        }
    }

    /**
     * super runs first; state and elapsedTime are set after the switch, so they override whatever
     * super set for them.
     */
    public final void setState(int newState) {
        super.setState(newState);
        switch(newState) {
        case 1:
            this.player.projectiles = new Vector();
            break;
        case 2:
        	// State 2 starts the player at a reduced vertical speed, which update eases back
        	// toward cruiseVelocity.
        	this.player.velocity = new MovingPoint(0, scaleDown(cruiseVelocity));
            break;
        case 3:
            // State 3 only asks the game manager for the dialog screen.
            GameApp.gameManager.requestScreen("dialog");
        }

        this.state = newState;
        elapsedTime = 0;
    }

    public final void update(long elapsed) {
        // The camera tracks the player each frame, even when GameApp.gameManager.isReady() is false and
        // only tiles update.
        this.cameraPos.curY = this.player.position.curY - scaleUp(viewHeight - 35) + scaleRatio(scaleRange(this.player.velocity.curY, this.player.size), fastestVelocity);
        if (!GameApp.gameManager.isReady()) {
            this.updateVisibleTiles();
        } else {
            super.update(elapsed);
            switch(this.state) {
            case 1:
            default:
                break;
            case 2:
                // ease the player's vertical speed back to the cruising value
                if (this.player.velocity.curY != cruiseVelocity) {
                    if (this.player.velocity.curY > cruiseVelocity) {
                        if (Math.abs(this.player.velocity.curY - cruiseVelocity) < cruiseStep) {
                            this.player.velocity.curY = cruiseVelocity;
                        } else {
                            this.player.velocity.curY -= cruiseStep;
                        }
                    } else if (this.player.velocity.curY < cruiseVelocity) {
                        if (Math.abs(this.player.velocity.curY - cruiseVelocity) < cruiseStep) {
                            this.player.velocity.curY = cruiseVelocity;
                        } else {
                            this.player.velocity.curY += cruiseStep;
                        }
                    }
                }

                // Effects advance each frame and drift by the player's vertical speed, so they
                // keep pace with the scrolling player.
                for(int i = 0; i < this.meleeHitEffects.length; ++i) {
                    this.meleeHitEffects[i].advanceSeq(this.game.frameTime, 0);
                    AnimationPlayer effect = this.meleeHitEffects[i];
                    effect.offset.curY += this.player.velocity.curY;
                }

                this.player.reset();
                // The second key is checked only when the first is not down in this frame.
                if (GameApp.consumeKeyDown(131104)) {
                    // An attack starts only when none is running and power is exactly
                    // 40000.
                    if (!this.player.poweredUp && this.player.power == 40000) {
                        this.player.poweredUp = true;
                        this.player.setState(2);
                        this.player.animation.start(4, 1, 1);
                    }
                } else if (GameApp.consumeKeyDown(513) && this.player.velocity.curY > fastestVelocity) {
                    this.player.postUpdate();
                }
            }

            this.updateVisibleTiles();
        }
    }

    /**
     * Tiles, then the scene, then super, then playing melee effects centred on their
     * camera-relative positions, so the effects end up on top.
     */
    public final void render(com.ea.sdk.GraphicsWrapper graphics) {
        this.drawTiles(graphics);
        this.drawScene(graphics);
        super.render(graphics);

        for(int i = 0; i < this.meleeHitEffects.length; ++i) {
            if (this.meleeHitEffects[i].playing) {
                this.meleeHitEffects[i].draw(graphics, this.meleeHitEffects[i].offset.getX() - this.cameraPos.getX(), this.meleeHitEffects[i].offset.getY() - this.cameraPos.getY(), Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }

    }

    public final void pauseGame() {
        super.pauseGame();
    }

    public final void resumeGame() {
        super.resumeGame();
    }

    public final void onKey(int key, long time) {
        super.onKey(key, time);
    }

    /**
     * Always true here, so every Vehicle constructed with this screen copies world.explosionEffect
     * into its deathAnimator.
     */
    public final boolean isBossPhase() {
        return true;
    }

    /**
     * Smaller Y is higher on the map, so an entity spawns only once it lies above the camera
     * target.
     */
    protected final boolean canSpawn(Door entity) {
        return entity.position.curY < this.cameraTarget.curY;
    }

    public final void resetLevel() {
        super.resetLevel();
        // Same camera placement as load step 8, leading by cruiseVelocity rather than the player's
        // current speed.
        this.cameraPos = new MovingPoint(this.mapPixelWidth - viewWidth >> 1, this.player.position.getY() - (viewHeight - 35) + scaleDown(scaleRatio(scaleRange(cruiseVelocity, this.player.size), fastestVelocity)));
    }
}
