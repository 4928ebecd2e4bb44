/*
 * Drives one game level. It loads attribute tables and shared effect sprites over several load
 * steps, keeps the moving objects in entities alongside the placement lists of a PlacementMap, and
 * advances them each frame while the state is 2. A frame first culls ended objects and updates the
 * rest. It then resolves hits against level solids, placements and other objects, and applies
 * velocities only after that, so a velocity zeroed by any collision takes effect in the same
 * frame. setState runs exit steps for the old state and entry steps for the new one, requesting
 * screens and saving the score when a level is completed. createEngine builds a subclass and calls
 * initView; the hooks near the end have default bodies here, and resetLevel places everything from
 * the last checkpoint snapshot.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceStream;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

/**
 * slowestVelocity and fastestVelocity, used unqualified in update, reach this class through
 * TuningConstants, since it has no other supertype.
 */
public class GameEngine implements TuningConstants {

    /**
     * Free memory measured right after the garbage collection in load step 0; entering state 2
     * prints how much has been used since then.
     */
    long freeMemoryAtLoad;
    /**
     * viewWidth comes from the game width and viewHeight is fixed at 320 in initView; the two
     * Fixed fields hold the same sizes converted by GameApp.toFixed.
     */
    public int viewWidth;
    public int viewHeight;
    public int viewWidthFixed;
    public int viewHeightFixed;
    /**
     * Enemy table from resource 1, filled by loadEnemyAttributes with 15 rows of 10 fields each.
     */
    public int[][] enemyAttributes;
    public int[][] weaponAttributes;
    /**
     * Two rows of five values: row 0 applies outside the boss phase and row 1 inside it.
     * getWeaponDamage picks a column by upgrade count, and getArmorRating always adds column 4.
     */
    private int[][] armorAttributes;
    /**
     * Two rows of seven values indexed by player.type; column 0 is the base for both damage and
     * armor rating.
     */
    public int[][] playerAttributes;
    GameApp game;
    /**
     * Every moving object of the level, with the player put back first by resetLevel; update walks
     * it several times per frame and drawScene reorders it by bottom edge.
     */
    public Vector entities;
    /**
     * stats holds the running level totals; statsSnapshot is the checkpoint copy that resetLevel
     * copies back and setCameraTarget refreshes.
     */
    public GameStats stats = new GameStats();
    public GameStats statsSnapshot;
    /**
     * Changed only through setState so the exit and entry steps run. By what setState does, 1
     * requests level_intro, 2 is play, 6 pause, 7 saves the score and requests level_outro, 9
     * requests levelend, 10 gameover and 11 shows a tutorial.
     */
    public int state;
    int lastState;
    public int levelIndex;
    PlacementMap level;
    ResourceBank objectBank;
    ImageWrapper bulletImage;
    ImageWrapper recolouredBulletImage;
    ImageWrapper missileImage;
    ImageWrapper yellowBulletImage;
    ImageWrapper dividerImage;
    PackedImage shipImage;
    PackedImage shipHitImage;
    AnimationPlayer bossShipAnim;
    AnimationPlayer suvAnim;
    AnimationPlayer mineAnim;
    AnimationPlayer suvFlashAnim;
    ImageWrapper beamHeadImage;
    ImageWrapper beamSegmentImage;
    ImageWrapper cannonHeadImage;
    ImageWrapper cannonSegmentImage;
    PackedImage beamTipAnim;
    AnimationPlayer powerupEffect;
    AnimationPlayer explosionEffect;
    AnimationPlayer cannonExplosionAnim;
    AnimationPlayer volleyShotAnim;
    /**
     * Both effects are advanced in update, but render draws each one only while its flag below is
     * set.
     */
    public AnimationPlayer alertEffect = new AnimationPlayer();
    public AnimationPlayer warningEffect = new AnimationPlayer();
    public boolean alertActive;
    public boolean warningActive;
    public PackedImage healthBarImage;
    /**
     * Five melee hit players reused in turn by playMeleeHit; nextEffectSlot is the slot the next
     * call overwrites and stays in 0 to 4.
     */
    public AnimationPlayer[] meleeHitEffects;
    private int nextEffectSlot;
    /**
     * Screen code taken from a per-level table when the intro ends; onBack and processSequence
     * branch on it.
     */
    public int nextScreen;
    public HudScreen hud;
    public boolean cleared;
    public boolean menuVisible;
    boolean cameraLocked;
    /**
     * Current shake displacement that jitterCamera adds to cameraBase; saveCameraPosition zeroes
     * it.
     */
    public MovingPoint shakeOffset;
    EnemyUnit energonPickup;
    EnemyUnit sparkPickup;
    EnemyUnit stealthPickup;
    public Vehicle cutscene;
    public MovingPoint savedDrillOffset;
    public MovingPoint savedDrillerOrigin;
    public Vehicle currentBoss;
    /**
     * May be null; resetLevel empties it only when it exists.
     */
    public Vector pendingRemovals;
    public int pickupBoxX;
    public int pickupBoxY;
    public int pickupBoxWidth;
    public int pickupBoxHeight;
    /**
     * Running sum of game.frameTime over update calls; the 3000 and 1000 thresholds in update
     * compare against it, and no method of this class sets it back.
     */
    protected int elapsedTime;
    /**
     * Camera corner in fixed point; resetLevel clamps it to 0 through maxCameraX and 0 through
     * maxCameraY when placing it.
     */
    protected MovingPoint cameraPos;
    protected GameActor player;
    private PackedImage tileMap;
    private int tileIndex;
    protected int mapPixelWidth;
    /**
     * Camera limits in fixed point, 0 on an axis where the map is no larger than the view.
     */
    protected int maxCameraX;
    protected int maxCameraY;
    private int tilesWide;
    private int tilesHigh;
    private int tileSize;
    /**
     * Drawing window set by updateVisibleTiles. firstTileX and firstTileY hold the camera position
     * in whole pixels, the subTile values hold the negative pixel offset of the first tile,
     * lastTile values hold the exclusive end column and row, and viewTiles holds the tile count
     * that covers the view.
     */
    private int subTileX;
    private int subTileY;
    private int firstTileX;
    private int firstTileY;
    private int lastTileX;
    private int lastTileY;
    private int viewTilesX;
    private int viewTilesY;
    private int lastCameraX;
    private int lastCameraY;
    /**
     * One camera point per parallax layer, picked by a placement's parallaxLayer when drawing;
     * resetLevel snaps every one to cameraPos.
     */
    protected MovingPoint[] anchors;
    protected MovingPoint cameraTarget;
    /**
     * Entries walked by resetLevel; each one canSpawn accepts goes to createEntity.
     */
    protected Vector spawnList = new Vector();
    /**
     * Unshaken camera position: saveCameraPosition stores it, jitterCamera adds the shake to it,
     * and restoreCameraPosition copies it back.
     */
    private MovingPoint cameraBase;
    private Random random;
    protected boolean inGame;
    protected int waveIndex;
    /**
     * eventCounter numbers tutorial events in the order onEventEnd is called, and resetLevel sets
     * it back to 0; eventIndex is the number passed to showTutorial on entering state 11.
     */
    private int eventCounter = 0;
    private int eventIndex = 0;
    /**
     * Set the first time level 0 or 1 sees full power; resetLevel leaves it set, so that event
     * fires once per engine.
     */
    private boolean endgameTriggered = false;
    /**
     * Frames left before pauseGame is called. update counts it down only while it is non-zero, and
     * render asks for redraws meanwhile; as a byte it holds at most 127.
     */
    public byte delayedActionTimer = 0;
    /**
     * Static and shared by every engine; recomputed at the start of each update, true while the
     * current screen is named dialog or pause or a HUD tutorial is active.
     */
    public static boolean dialogOpen = false;

    /**
     * Compares curX and curY of both points, so it has the same accuracy as approxDistance.
     */
    public static int distanceBetween(MovingPoint from, MovingPoint to) {
        return approxDistance(from.curX, from.curY, to.curX, to.curY);
    }

    // Octagonal approximation of the Euclidean distance using shifts only
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        // The deltas are taken as absolute values, so argument order does not matter; when dx
        // equals dy the else branch runs and gives the same result.
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int minDelta;
        int maxDelta;
        if (dx < dy) {
            minDelta = dx;
            maxDelta = dy;
        } else {
            minDelta = dy;
            maxDelta = dx;
        }

        // The shifts sum to 246 times the larger delta plus 102 times the smaller, and the final
        // shift, which binds after all the additions, divides by 256. For dx 3 and dy 4 this gives
        // (984 + 306) >> 8 = 5, the exact length. The whole sum must fit in an int before the
        // shift.
        return (maxDelta << 8) + (maxDelta << 3) - (maxDelta << 4) - (maxDelta << 1) + (minDelta << 7) - (minDelta << 5) + (minDelta << 3) - (minDelta << 1) >> 8;
    }

    /**
     * Tests a placement against where the object will be once its velocity is added. Shape 0 is a
     * box from (x, y) with width radius and height size; shape 1 is a point with reach radius. A
     * box against a shape 1 party uses a square of half side equal to that radius around the
     * point. Any shape value other than 0 or 1 returns false.
     */
    private static boolean overlaps(Door entity, GameObject object) {
        MovingPoint velocity = object.velocity;
        boolean overlapping = false;
        int width = object.radius;
        int height = object.size;
        int objectX = object.position.curX + velocity.curX + object.offsetX;
        int objectY = object.position.curY + velocity.curY + object.offsetY;
        int entityX = entity.position.curX + entity.offsetX;
        int entityY = entity.position.curY + entity.offsetY;
        int entityWidth = entity.radius;
        int entityHeight = entity.size;
        switch(object.shape) {
            case 0:
                switch(entity.shape) {
                    case 0:
                        if (objectX < entityX + entityWidth && objectX + width > entityX && objectY < entityY + entityHeight && objectY + height > entityY) {
                            overlapping = true;
                        }
                        break;
                    case 1:
                        if (entityX + entityWidth > objectX && entityX - entityWidth < objectX + width && entityY + entityWidth > objectY && entityY - entityWidth < objectY + height) {
                            overlapping = true;
                        }
                }
                break;
            case 1:
                switch(entity.shape) {
                    case 0:
                        if (objectX + object.radius > entityX && objectX - object.radius < entityX + entityWidth && objectY + object.radius > entityY && objectY - object.radius < entityY + entityHeight) {
                            overlapping = true;
                        }
                        break;
                    case 1:
                        // Two shape 1 parties use approxDistance against their summed radii: radii
                        // 10 and 6 give reach 16, so they overlap only at distance 15 or less.
                        int reach = object.radius + entityWidth;
                        if (approxDistance(objectX, objectY, entityX, entityY) < reach) {
                            overlapping = true;
                        }
                }
        }

        return overlapping;
    }

    /**
     * Runs only for a live object near the camera and checks every live, near placement in
     * scaledPlacements. Each overlap calls entity.onOverlap before the velocity can be zeroed,
     * then object.onOverlap afterwards.
     */
    public static void resolveSolidCollisions(PlacementMap map, GameObject object, MovingPoint camera) {
        if (!object.isDead() && object.isNearScreen(camera)) {
            MovingPoint velocity = object.velocity;

            for(int i = 0; i < map.scaledPlacements.size(); ++i) {
                Door entity = (Door)map.scaledPlacements.elementAt(i);
                if (!entity.isDead() && entity.isNearScreen(camera) && overlaps(entity, object)) {
                    boolean blocked = false;
                    entity.onOverlap(object);
                    // A non-interactive entity zeroes the object's velocity. The scan then ends
                    // after object.onOverlap, so later placements are not checked this frame.
                    if (!entity.interactive) {
                        velocity.curY = 0;
                        velocity.curX = 0;
                        blocked = true;
                    }

                    object.onOverlap(entity);
                    if (blocked) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Angles use 256 steps per turn. A target at larger y with equal x gives 64, one at smaller y
     * gives 192, and equal points give 0. Otherwise atan of dy/dx gives a first-quadrant angle
     * that is then folded into the right quadrant.
     */
    public static int directionAngle(MovingPoint from, MovingPoint to) {
        int fromX = from.curX;
        int fromY = from.curY;
        int toX = to.curX;
        int toY = to.curY;
        int dx = Math.abs(fromX - toX);
        int dy = Math.abs(fromY - toY);
        if (dx == 0) {
            if (toY > fromY) {
                return 64;
            } else {
                return toY < fromY ? 192 : 0;
            }
        } else {
            // The angle is kept in a byte, so results above 127 come back sign-extended: 256 minus
            // 32 is 224, returned as -32, which is the same angle modulo 256.
            byte angle = GameApp.atan(GameApp.fixedDiv(dy, dx));
            // Right and not below gives 256 minus a; left and not below gives a plus 128; left and
            // below gives 128 minus a; right and below keeps a.
            if (toX >= fromX && toY <= fromY) {
                angle = (byte)(256 - angle);
            } else if (toX < fromX && toY <= fromY) {
                angle += 128;
            } else if (toX < fromX && toY > fromY) {
                angle = (byte)(128 - angle);
            }

            return angle;
        }
    }

    /**
     * Only stores the game and the level; view sizes, camera helpers and the random source come
     * from initView, which createEngine calls next. setState(0) runs no steps here because a new
     * engine's state is already 0.
     */
    public GameEngine(GameApp game, int levelIndex) {
        this.game = game;
        this.levelIndex = levelIndex;
        this.eventCounter = 0;
        this.setState(0);
    }

    /**
     * Must run before createLevel, which reads the view sizes, and before jitterCamera, which
     * needs random, shakeOffset and cameraBase. The first statsSnapshot copies stats as they are
     * now, so a reset before any checkpoint restores these starting values.
     */
    public void initView() {
        this.viewWidth = this.game.width;
        this.viewHeight = 320;
        this.viewWidthFixed = GameApp.toFixed(this.viewWidth);
        this.viewHeightFixed = GameApp.toFixed(this.viewHeight);
        this.cameraTarget = new MovingPoint(0, 0);
        this.statsSnapshot = new GameStats();
        this.statsSnapshot.copyFrom(this.stats);
        this.shakeOffset = new MovingPoint(0, 0);
        this.cameraBase = new MovingPoint(0, 0);
        this.random = new Random();
    }

    /**
     * Each call does one slice of loading, chosen by game.getLoadStep(); steps above 2 do nothing
     * here. Step 1 fills the attribute tables the damage and armor getters read, and step 2 builds
     * the powerupEffect that resetLevel reads and the meleeHitEffects that playMeleeHit needs.
     */
    public void loadStage() {
        switch(this.game.getLoadStep()) {
            case 0:
                // The image cache is emptied and garbage collected first, so the free memory
                // figure stored below is taken with the cache empty.
                GameApp.gameManager.imageCache.clear();
                System.gc();
                this.freeMemoryAtLoad = Runtime.getRuntime().freeMemory();
                System.out.println("Begin Load. Free memory: " + this.freeMemoryAtLoad);
                break;
            case 1:
                this.loadEnemyAttributes();
                this.loadWeaponsAndArmor();
                this.loadPlayerAttributes();
                break;
            case 2:
                PaperDoll powerupDoll = new PaperDoll(103);
                powerupDoll.addSprite("powerup", new PackedImage(104, 105));
                this.powerupEffect = new AnimationPlayer();
                this.powerupEffect.setFrames(ScaleTables.pickupFrames, powerupDoll);
                this.missileImage = ResourceStream.loadImage(19);
                this.beamHeadImage = ResourceStream.loadImage(21);
                this.beamSegmentImage = ResourceStream.loadImage(22);
                this.beamTipAnim = new PackedImage(23, 24);
                PaperDoll explosionDoll = new PaperDoll(112);
                PackedImage explosions = new PackedImage(113, 114);
                PackedImage blastMark = new PackedImage(115, 116);
                explosionDoll.addSprite("EXPLOSIONS", explosions);
                explosionDoll.addSprite("BLASTMARK", blastMark);
                this.explosionEffect = new AnimationPlayer();
                this.explosionEffect.setFrames(ScaleTables.explosionFrames, explosionDoll);
                PackedImage meleeHit = new PackedImage(96, 97);
                PaperDoll meleeDoll = new PaperDoll(95);
                meleeDoll.addSprite("melee_hit", meleeHit);
                // All five players share one doll, but each gets its own offset point so
                // playMeleeHit can move one without moving the others.
                this.meleeHitEffects = new AnimationPlayer[5];

                for(int i = 0; i < 5; ++i) {
                    this.meleeHitEffects[i] = new AnimationPlayer();
                    this.meleeHitEffects[i].offset = new MovingPoint(0, 0);
                    this.meleeHitEffects[i].setSequence(meleeDoll);
                }

                this.healthBarImage = new PackedImage(252, 253);
        }

    }

    /**
     * Does nothing when newState equals the current state, so no exit or entry step runs twice.
     * Otherwise the old state's exit steps run, the new state is stored, and then its entry steps
     * run.
     */
    public void setState(int newState) {
        if (this.state != newState) {
            switch(this.state) {
                case 1:
                    this.menuVisible = false;
                    break;
                // Leaving pause pops the pause screen and drops hud. When resumeGame enters state
                // 2 next, showHud finds hud null and requests a new ingame screen.
                case 6:
                    GameApp.gameManager.popScreen();
                    this.menuVisible = true;
                    this.hud = null;
                    System.gc();
                    break;
                // Leaving state 7 falls through into the state 11 exit steps, so it also hides the
                // tutorial and shows the menu; both exits call into hud, which must be non-null
                // then.
                case 7:
                    this.warningActive = false;
                    this.alertActive = false;
                case 11:
                    this.hud.hideTutorial();
                    this.menuVisible = true;
            }

            this.state = newState;
            switch(newState) {
                case 1:
                    GameApp.gameManager.requestScreen("level_intro");
                    break;
                // Level 14 skips the HUD, as it also skips resetLevel and the depth-sorted drawing
                // path.
                case 2:
                    if (this.levelIndex != 14) {
                        this.showHud();
                        long freeMemory = Runtime.getRuntime().freeMemory();
                        System.out.println(this.freeMemoryAtLoad - freeMemory + " bytes between end of load and hud display.");
                    }
                    break;
                case 6:
                    System.gc();
                    GameApp.gameManager.popScreen();
                    GameApp.gameManager.requestScreen("pause");
                    break;
                case 7:
                    this.warningActive = false;
                    // The score adds energon, destroyed, ten per kill, up to 500 for remaining
                    // health, whole seconds left and the level's fixed bonus. Example: energon
                    // 120, destroyed 30, 5 kills, health 60 of 120 and 45000 time left give 120 +
                    // 30 + 50 + 250 + 45 = 495, plus the bonus.
                    int levelScore = this.stats.energon + this.stats.destroyed + this.stats.kills * 10 + this.player.health * 500 / this.player.maxHealth + this.getBonusSeconds() + ScaleTables.levelBonuses[this.levelIndex];
                    ScoreTable scores = this.game.progress;
                    // levelReached rises to at least the next level index and never goes above 13:
                    // finishing level 13 gives 14, which is cut back to 13.
                    scores.levelReached = Math.max(scores.levelReached, this.levelIndex + 1);
                    scores.levelReached = Math.min(scores.levelReached, 13);
                    // The score goes into this level's table entry and is also added to the
                    // profile energon before the save.
                    this.game.progress.insertScore(this.levelIndex, levelScore);
                    this.game.progress.energon += levelScore;
                    // The running profile score is capped at 999, the same cap onEnergonPickup
                    // uses.
                    this.game.progress.energon = Math.min(this.game.progress.energon, 999);
                    this.game.progress.save();
                    GameApp.gameManager.requestScreen("level_outro");
                    break;
                case 9:
                    GameApp.gameManager.requestScreen("levelend");
                    break;
                case 10:
                    GameApp.gameManager.popScreen();
                    GameApp.gameManager.requestScreen("gameover");
                    this.warningActive = false;
                    break;
                // Shows tutorial number eventIndex, so callers set eventIndex first, as onEventEnd
                // and the power check in update do.
                case 11:
                    this.hud.showTutorial(this.eventIndex);
            }

        }
    }

    /**
     * Runs once per frame. Time is added first. State 1 waits out the intro, state 2 runs the game
     * step, and states 7 and 8 wait before moving on. The delayed pause countdown runs last.
     */
    public void update(long delta) {
        if (GameApp.gameManager.currentScreen.name.equals("dialog") || GameApp.gameManager.currentScreen.name.equals("pause") || HudScreen.tutorialActive) {
            dialogOpen = true;
        } else {
            dialogOpen = false;
        }

        this.elapsedTime += this.game.frameTime;
        switch(this.state) {
            case 1:
                if (this.elapsedTime > 3000) {
                    // One screen code per levelIndex from 0 to 13. Once elapsedTime passes 3000
                    // the intro ends: nextScreen is chosen and the state moves to 3.
                    this.nextScreen = new int[]{0, 2, 3, 6, 7, 9, 10, 12, 13, 14, 17, 18, 19, 23}[this.levelIndex];
                    this.setState(3);
                }
                break;
            case 2:
                // With no HUD the whole game step is skipped and the method returns, which also
                // skips the delayed pause countdown for that frame.
                if (this.hud != null) {
                    this.hud.update(0);

                    for(int i = 0; i < this.entities.size(); ++i) {
                        GameObject object = (GameObject)this.entities.elementAt(i);
                        // While the camera point is moving, variant 6 missiles are ended and
                        // dropped. The cast relies on every kind 2 object being an EnemySprite.
                        if (this.cameraPos.active && object.kind == 2 && ((EnemySprite)object).type == 6) {
                            object.setState(4);
                        }

                        // Objects in state 4 are dropped before anything updates; the index steps
                        // back after each removal so the element shifted into slot i is not
                        // skipped.
                        if (object.state == 4) {
                            this.entities.removeElementAt(i--);
                        }
                    }

                    // Each object runs its own logic here, but positions change only later in
                    // applyVelocity, after every collision test has had a chance to zero
                    // velocities.
                    for(int i = 0; i < this.entities.size(); ++i) {
                        GameObject object = (GameObject)this.entities.elementAt(i);
                        object.update(delta);
                    }

                    // Outside the boss phase, kind 2 objects pass through level solids; every
                    // other kind, and every kind during the boss phase, goes through
                    // resolveSolidCollisions.
                    for(int i = 0; i < this.entities.size(); ++i) {
                        GameObject object = (GameObject)this.entities.elementAt(i);
                        if (this.isBossPhase() || object.kind != 2) {
                            resolveSolidCollisions(this.level, object, this.cameraPos);
                        }
                    }

                    // This is cleared every frame. It is set again below only while a behavior 1
                    // placement in state 0 is on screen.
                    this.alertActive = false;

                    // Every listed placement is cast to EnemyUnit. Units with behavior 1 are
                    // struck by overlapping kind 2 objects whose link.attackKind is 5 or 11, and
                    // the kind 11 ones are also stopped where they hit.
                    for(int i = 0; i < this.level.listedPlacements.size(); ++i) {
                        GameObject placement = (GameObject)this.level.listedPlacements.elementAt(i);
                        placement.update(delta);
                        EnemyUnit unit = (EnemyUnit)placement;
                        if (unit.behavior == 1) {
                            for(int j = 0; j < this.entities.size(); ++j) {
                                GameObject other = (GameObject)this.entities.elementAt(j);
                                if (other.kind == 2 && overlaps(unit, other)) {
                                    EnemySprite missile = (EnemySprite)other;
                                    if (missile.link.attackKind == 5 || missile.link.attackKind == 11) {
                                        if (missile.link.attackKind == 11) {
                                            MovingPoint velocity = missile.velocity;
                                            missile.velocity.curY = 0;
                                            velocity.curX = 0;
                                        }

                                        unit.onHit(missile);
                                    }
                                }
                            }
                        }
                    }

                    // Walks secondary placements from the end. Any on-screen behavior 1 placement
                    // still in state 0 keeps the alert on. When the effect is not already playing,
                    // it is started at the first such placement found.
                    for(int i = this.level.secondaryPlacements.size() - 1; i >= 0; --i) {
                        Door entity = (Door)this.level.secondaryPlacements.elementAt(i);
                        if (entity.behavior == 1 && entity.state == 0 && entity.isOnScreen(this.cameraPos)) {
                            this.alertActive = true;
                            if (!this.alertEffect.playing) {
                                MovingPoint entityPos = entity.position;
                                this.alertEffect.offset = new MovingPoint(0, 0);
                                this.alertEffect.offset.copyFrom(entityPos);
                                this.alertEffect.start(0, 1, 1);
                            }
                        }
                    }

                    // Each unordered pair is tested once, with j starting after i. A pair counts
                    // only if all of these hold: both are near the camera; neither is kind 3 or
                    // dead; a kind 2 object meets neither another kind 2 nor an object of its
                    // ownerKind; both are invisible unless one is kind 4; and collidesWith agrees.
                    for(int i = 0; i < this.entities.size(); ++i) {
                        GameObject first = (GameObject)this.entities.elementAt(i);

                        for(int j = i + 1; j < this.entities.size(); ++j) {
                            GameObject second = (GameObject)this.entities.elementAt(j);
                            boolean bossPhase = this.isBossPhase();
                            if (first.isNearScreen(this.cameraPos) && second.isNearScreen(this.cameraPos)
                                    && ((first.kind != 2 || second.kind != 2 && second.kind != ((EnemySprite)first).ownerKind)
                                    && (second.kind != 2 || first.kind != 2 && first.kind != ((EnemySprite)second).ownerKind))
                                    && (first.kind != 3 && second.kind != 3) && (!first.isDead() && !second.isDead())
                                    && (!first.visible && !second.visible || first.kind == 4 || second.kind == 4) && first.collidesWith(second)) {
                                // Two objects that are not kind 2 block each other. Outside the
                                // boss phase only the contact axis stops: if their x ranges
                                // overlap they are treated as meeting top to bottom and both y
                                // velocities are zeroed, otherwise both x velocities are.
                                if (first.kind != 2 && second.kind != 2) {
                                    int firstWidth = first.radius;
                                    int secondWidth = second.radius;
                                    if (!bossPhase) {
                                        boolean horizontalOverlap;
                                        if (first.position.curX + first.offsetX < second.position.curX + secondWidth + second.offsetX
                                                && first.position.curX + firstWidth + first.offsetX > second.position.curX + second.offsetX) {
                                            horizontalOverlap = true;
                                        } else {
                                            horizontalOverlap = false;
                                        }

                                        if (!horizontalOverlap) {
                                            MovingPoint velocity = first.velocity;
                                            second.velocity.curX = 0;
                                            velocity.curX = 0;
                                        } else {
                                            MovingPoint velocity = first.velocity;
                                            second.velocity.curY = 0;
                                            velocity.curY = 0;
                                        }
                                    } else {
                                        // In the boss phase only a kind 0 and kind 1 pair is
                                        // resolved; any other pair continues with the next j and
                                        // skips the onOverlap calls too.
                                        if ((first.kind != 0 || second.kind != 1) && (second.kind != 0 || first.kind != 1)) {
                                            continue;
                                        }

                                        GameObject actor = first.kind == 0 ? first : second;
                                        GameObject vehicle = first.kind == 1 ? first : second;
                                        // These four values bound the rectangle where the two
                                        // boxes overlap; Math.abs keeps its sizes positive.
                                        int left = Math.max(actor.position.curX + actor.offsetX, vehicle.position.curX + vehicle.offsetX);
                                        int top = Math.max(actor.position.curY + actor.offsetY, vehicle.position.curY + vehicle.offsetY);
                                        int right = Math.min(actor.position.curX + actor.offsetX + actor.radius, vehicle.position.curX + vehicle.offsetX + vehicle.radius);
                                        int bottom = Math.min(actor.position.curY + actor.offsetY + actor.size, vehicle.position.curY + vehicle.offsetY + vehicle.size);
                                        int overlapWidth = Math.abs(right - left);
                                        int overlapHeight = Math.abs(bottom - top);
                                        int pushX = 0;
                                        int pushY = 0;
                                        if (vehicle.position.active) {
                                            int targetX = vehicle.position.targetX;
                                            int currentX = vehicle.position.curX;
                                            int targetY = vehicle.position.targetY;
                                            int currentY = vehicle.position.curY;
                                            int speed = vehicle.position.speed;
                                            // Example: 30 left to travel on x, 10 on y and speed 8
                                            // give pushX = (7680 / 40) * 8 >> 8 = 6 and pushY = 2.
                                            int distanceX = Math.abs(targetX - currentX);
                                            int distanceY = Math.abs(targetY - currentY);
                                            // Split the vehicle's speed over both axes in proportion to its remaining travel
                                            pushX = (distanceX << 8) / (distanceX + distanceY) * speed >> 8;
                                            pushY = (distanceY << 8) / (distanceX + distanceY) * speed >> 8;
                                        }

                                        // An overlap wider than tall means top or bottom contact.
                                        // If the actor is below, the vehicle moves by the actor's
                                        // vertical speed and the actor's speed plus pushY is
                                        // capped at slowestVelocity. If the actor is above, the vehicle
                                        // moves the other way and the actor's speed is floored at
                                        // fastestVelocity.
                                        if (overlapWidth > overlapHeight) {
                                            if (actor.position.curY + actor.offsetY > vehicle.position.curY + vehicle.offsetY) {
                                                vehicle.position.curY += actor.velocity.curY;
                                                actor.velocity.curY = Math.min(slowestVelocity, actor.velocity.curY + pushY);
                                                vehicle.onHit(actor);
                                                actor.onHit(vehicle);
                                            } else {
                                                vehicle.position.curY -= actor.velocity.curY;
                                                actor.velocity.curY = Math.max(fastestVelocity, actor.velocity.curY - pushY);
                                                vehicle.onHit(actor);
                                            }
                                        } else {
                                            // Side contact. shiftX is the actor's x speed less the
                                            // vehicle's own push. When the vehicle has a leader
                                            // with an anchor, the leader takes the whole shift,
                                            // the vehicle jumps to the leader's position at its
                                            // stepSize, and one anchor further up takes half. The
                                            // actor then stops on x and moves along by pushX.
                                            int shiftX = actor.velocity.curX - pushX;
                                            Vehicle carrier = (Vehicle)vehicle;
                                            if (carrier.leader != null && carrier.leader.anchor != null) {
                                                carrier.leader.position.curX += shiftX;
                                                carrier.position.jumpTo(GameApp.toInt(carrier.leader.position.curX), GameApp.toInt(carrier.leader.position.curY), carrier.stepSize);
                                                if (carrier.leader.anchor.anchor != null) {
                                                    carrier.leader.anchor.position.curX += shiftX >> 1;
                                                }
                                            }

                                            vehicle.onHit(actor);
                                            actor.onHit(vehicle);
                                            actor.velocity.curX = 0;
                                            actor.position.curX += pushX;
                                            vehicle.position.curX += shiftX;
                                        }

                                        // The hit effect goes at the middle of the overlap; the
                                        // shift binds after the subtraction, so left 100 and right
                                        // 120 give x 110.
                                        this.playMeleeHit(left + (right - left >> 1), top + (bottom - top >> 1));
                                    }
                                }

                                // Both sides get onOverlap for every accepted pair, kind 2 pairs
                                // and the non-boss blocking pairs included.
                                first.onOverlap(second);
                                second.onOverlap(first);
                            }
                        }
                    }

                    // Velocities are applied only now, after solids, placements and object pairs
                    // have all adjusted them.
                    for(int i = 0; i < this.entities.size(); ++i) {
                        GameObject object = (GameObject)this.entities.elementAt(i);
                        object.applyVelocity();
                    }

                    GameStats currentStats = this.stats;
                    // timeLeft keeps falling below zero; getBonusSeconds counts that as 0.
                    currentStats.timeLeft -= this.game.frameTime;
                    // The alert stops when no placement set alertActive this frame. Once its
                    // opening sequence ends, it restarts with start(1, 2, -1).
                    if (!this.alertActive) {
                        this.alertEffect.playing = false;
                    }

                    if (this.alertEffect.playing) {
                        this.alertEffect.advanceSeq(this.game.frameTime, 0);
                        if (!this.alertEffect.playing) {
                            this.alertEffect.start(1, 2, -1);
                        }
                    }

                    // After its first run the warning restarts with start(1, 2, 4), and once a run
                    // with currentSeq 1 ends, warningActive is cleared.
                    if (this.warningEffect.playing) {
                        this.warningEffect.advanceSeq(this.game.frameTime, 0);
                        if (!this.warningEffect.playing) {
                            if (this.warningEffect.currentSeq != 1) {
                                this.warningEffect.start(1, 2, 4);
                            } else {
                                this.warningActive = false;
                            }
                        }
                    }

                    if (this.levelIndex == 1 || this.levelIndex == 0) {
                        // On levels 0 and 1 a tutorial event is raised the first time power equals
                        // 40000, the cap that onPowerUp enforces: event 4 in the boss phase, 5
                        // otherwise.
                        if (this.player.power == 40000 && !this.endgameTriggered) {
                            this.endgameTriggered = true;
                            if (this.isBossPhase()) {
                                this.eventIndex = 4;
                            } else {
                                this.eventIndex = 5;
                            }

                            this.setState(11);
                        }
                    }
                    break;
                }
                return;
            case 7:
                // State 7 moves to 9 once elapsedTime passes 3000; state 8 moves to 10 once it
                // passes 1000.
                if (this.elapsedTime > 3000) {
                    this.setState(9);
                }
                break;
            case 8:
                if (this.elapsedTime > 1000) {
                    this.setState(10);
                }
        }

        // Counts down only while non-zero; the frame it reaches 0 calls pauseGame, which has an
        // effect only in state 2.
        if (this.delayedActionTimer != 0) {
            --this.delayedActionTimer;
            if (this.delayedActionTimer == 0) {
                this.pauseGame();
            }
        }

    }

    /**
     * Draws only overlays. The alert is placed relative to the camera with a fixed screen shift,
     * and the warning uses screen coordinates anchored at its right centre. While the pause
     * countdown runs, needsRedraw stays set so frames keep being drawn.
     */
    public void render(GraphicsWrapper graphics) {
        if (this.alertActive) {
            this.alertEffect.doll.draw(graphics, this.alertEffect.currentSeq, this.alertEffect.currentFrame(), this.alertEffect.offset.getX() - this.cameraPos.getX() + 63, this.alertEffect.offset.getY() - this.cameraPos.getY() - 30, Graphics.TOP | Graphics.HCENTER, 0);
        }

        if (this.warningActive) {
            this.warningEffect.doll.draw(graphics, this.warningEffect.currentSeq, this.warningEffect.currentFrame(), this.warningEffect.offset.getX(), this.warningEffect.offset.getY(), Graphics.VCENTER | Graphics.RIGHT, 0);
        }

        if (this.delayedActionTimer != 0) {
            this.game.needsRedraw = true;
        }

    }

    /**
     * Restarts the oldest of the five melee players at (x, y) and returns its slot: after slots 0
     * to 4 have been used, the next call takes slot 0 again. Needs load step 2 to have run.
     */
    public final int playMeleeHit(int x, int y) {
        int slot = this.nextEffectSlot;
        this.meleeHitEffects[slot].offset.curX = x;
        this.meleeHitEffects[slot].offset.curY = y;
        this.meleeHitEffects[slot].start(0, 1, 1);
        this.nextEffectSlot = (this.nextEffectSlot + 1) % 5;
        return slot;
    }

    /**
     * Only pauses during play; sounds stop after the state change, which has already requested the
     * pause screen.
     */
    public void pauseGame() {
        if (this.state == 2) {
            this.setState(6);
            this.game.stopAllSounds();
        }

    }

    /**
     * Sets state 2 from any state and plays the level tip when sound is on; coming from pause, the
     * exit steps of state 6 drop the HUD first.
     */
    public void resumeGame() {
        this.setState(2);
        if (this.game.settings.soundOn) {
            this.playTip();
        }

    }

    /**
     * During play, key codes 64, 262144 and 524288 pause, but only once gameManager reports it is
     * ready; other keys are ignored here.
     */
    public void onKey(int keyCode, long time) {
        if (GameApp.gameManager.isReady()) {
            if ((keyCode == 64 || keyCode == 262144 || keyCode == 524288) && this.state == 2) {
                this.pauseGame();
            }

        }
    }

    /**
     * Reads two rows of seven unsigned shorts, 28 bytes, from resource 0. On a read error the
     * message prints and reading stops: the row being read keeps zeros in the fields not yet read,
     * and later rows stay null.
     */
    private void loadPlayerAttributes() {
        try {
            ResourceStream resource = new ResourceStream(0);
            DataInputStream stream = new DataInputStream(resource);
            this.playerAttributes = new int[2][];

            for(int i = 0; i < 2; ++i) {
                this.playerAttributes[i] = new int[7];
                this.playerAttributes[i][0] = stream.readUnsignedShort();
                this.playerAttributes[i][1] = stream.readUnsignedShort();
                this.playerAttributes[i][2] = stream.readUnsignedShort();
                this.playerAttributes[i][3] = stream.readUnsignedShort();
                this.playerAttributes[i][4] = stream.readUnsignedShort();
                this.playerAttributes[i][5] = stream.readUnsignedShort();
                this.playerAttributes[i][6] = stream.readUnsignedShort();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("ERROR in GameEngine.loadPlayerAttributes");
        }

    }

    /**
     * Reads 15 records of mixed fields, 2+2+2+1+2+1+1+2+1+1 = 15 bytes each and 225 bytes in all,
     * from resource 1. A read error stops it the same way as loadPlayerAttributes.
     */
    private void loadEnemyAttributes() {
        try {
            ResourceStream resource = new ResourceStream(1);
            DataInputStream stream = new DataInputStream(resource);
            this.enemyAttributes = new int[15][];

            for(int i = 0; i < 15; ++i) {
                this.enemyAttributes[i] = new int[10];
                this.enemyAttributes[i][0] = stream.readUnsignedShort();
                this.enemyAttributes[i][1] = stream.readUnsignedShort();
                this.enemyAttributes[i][2] = stream.readUnsignedShort();
                this.enemyAttributes[i][3] = stream.readUnsignedByte();
                this.enemyAttributes[i][4] = stream.readUnsignedShort();
                this.enemyAttributes[i][5] = stream.readUnsignedByte();
                this.enemyAttributes[i][6] = stream.readUnsignedByte();
                this.enemyAttributes[i][7] = stream.readUnsignedShort();
                this.enemyAttributes[i][8] = stream.readUnsignedByte();
                this.enemyAttributes[i][9] = stream.readUnsignedByte();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("ERROR in GameEngine.loadEnemyAttributes");
        }

    }

    /**
     * Weapons are 7 rows of 4 shorts from resource 2; armor is 2 rows of 5 shorts from resource 3.
     * Each field read has its own catch, so a short resource leaves zeros, prints once per missing
     * field and carries on. Only failures outside the field reads reach the outer catch, which
     * then skips the rest.
     */
    private void loadWeaponsAndArmor() {
        try {
            ResourceStream weaponResource = new ResourceStream(2);
            DataInputStream weaponStream = new DataInputStream(weaponResource);
            this.weaponAttributes = new int[7][];

            for(int i = 0; i < 7; ++i) {
                this.weaponAttributes[i] = new int[4];

                for(int j = 0; j < 4; ++j) {
                    try {
                        this.weaponAttributes[i][j] = weaponStream.readUnsignedShort();
                    } catch (Exception e) {
                        System.out.println("ERROR in GameEngine.loadWeaponsAndArmor - the weapon part");
                    }
                }
            }
            weaponStream.close();

            ResourceStream armorResource = new ResourceStream(3);
            DataInputStream armorStream = new DataInputStream(armorResource);
            this.armorAttributes = new int[2][];

            for(int i = 0; i < 2; ++i) {
                this.armorAttributes[i] = new int[5];

                for(int j = 0; j < 5; ++j) {
                    try {
                        int value = armorStream.readUnsignedShort();
                        this.armorAttributes[i][j] = value;
                    } catch (Exception e) {
                        System.out.println("ERROR in GameEngine.loadWeaponsAndArmor - the armor part");
                    }
                }
            }
            armorStream.close();
        } catch (Exception e) {
            Exception cause = e;
            e.printStackTrace();
        }

    }

    /**
     * Uses tile set 0.
     */
    public final void createLevel(int imageId, int mapId) {
        this.createLevel(imageId, mapId, 0);
    }

    /**
     * Needs initView first, since the camera limits and view tile counts use the view sizes. Tile
     * size is the width of the chosen set's first cell, and that single value is used for both
     * axes.
     */
    public final void createLevel(int imageId, int mapId, int tileSet) {
        this.tileMap = new PackedImage(imageId, mapId);
        this.tileIndex = tileSet;
        this.tileSize = this.tileMap.cellWidth[this.tileMap.firstCell[this.tileIndex]];
        this.tilesWide = this.tileMap.sheetColumns[this.tileIndex];
        this.tilesHigh = this.tileMap.sheetRows[this.tileIndex];
        this.maxCameraX = GameApp.toFixed(Math.max(this.tilesWide * this.tileSize - this.viewWidth, 0));
        this.maxCameraY = GameApp.toFixed(Math.max(this.tilesHigh * this.tileSize - this.viewHeight, 0));
        // mapPixelWidth receives the map width in pixels.
        this.mapPixelWidth = this.tilesWide * this.tileSize;
        // The view tile counts round up: a viewHeight of 320 with 24-pixel tiles is 13 with 8 left
        // over, giving 14.
        this.viewTilesX = this.viewWidth % this.tileSize == 0 ? this.viewWidth / this.tileSize : this.viewWidth / this.tileSize + 1;
        this.viewTilesY = this.viewHeight % this.tileSize == 0 ? this.viewHeight / this.tileSize : this.viewHeight / this.tileSize + 1;
    }

    /**
     * Run after the camera moves and before drawTiles. Example: camera x at 37 pixels with
     * 16-pixel tiles gives subTileX -5 and first column 2. lastTileX is 2 plus viewTilesX, plus 1
     * for the partial tile, cut to tilesWide.
     */
    public final void updateVisibleTiles() {
        this.firstTileX = GameApp.toInt(this.cameraPos.curX);
        this.firstTileY = GameApp.toInt(this.cameraPos.curY);
        this.subTileX = -this.firstTileX % this.tileSize;
        this.subTileY = -this.firstTileY % this.tileSize;
        this.lastTileX = this.firstTileX / this.tileSize + this.viewTilesX;
        this.lastTileY = this.firstTileY / this.tileSize + this.viewTilesY;
        if (this.subTileX != 0) {
            ++this.lastTileX;
        }

        if (this.subTileY != 0) {
            ++this.lastTileY;
        }

        if (this.lastTileX > this.tilesWide) {
            this.lastTileX = this.tilesWide;
        }

        if (this.lastTileY > this.tilesHigh) {
            this.lastTileY = this.tilesHigh;
        }

        if (this.firstTileX != this.lastCameraX || this.firstTileY != this.lastCameraY) {
            this.lastCameraX = this.firstTileX;
            this.lastCameraY = this.firstTileY;
        }

    }

    /**
     * Draws rows from firstTileY / tileSize up to lastTileY, and columns likewise, starting at the
     * negative sub-tile offset so the first tile is partly off screen. drawX returns to that
     * offset for each row, and the clip is set back to the whole screen at the end.
     */
    public final void drawTiles(GraphicsWrapper graphics) {
        int drawX = this.subTileX;
        int drawY = this.subTileY;

        for(int row = this.firstTileY / this.tileSize; row < this.lastTileY; ++row) {
            for(int column = this.firstTileX / this.tileSize; column < this.lastTileX; ++column) {
                this.tileMap.drawTransformed(graphics, drawX, drawY, this.tileIndex, row, column, Graphics.TOP | Graphics.LEFT, 0);
                drawX += this.tileSize;
            }

            drawX = this.subTileX;
            drawY += this.tileSize;
        }

        graphics.setClip(0, 0, this.game.width, this.game.height);
    }

    /**
     * Returns the closest object that collidesDirectional accepts and that has a different kind
     * from the seeker, is not kind 2 or 3, and has health left. A kind 1 Vehicle with enemyType 14
     * is cast to TentacleEnemy and counts only while isActive. Ties keep the earlier object
     * because the test is strictly less, and the result is null when none qualifies.
     */
    public final GameObject findNearestTarget(GameObject seeker) {
        int bestDistance = Integer.MAX_VALUE;
        GameObject nearest = null;

        for(int i = 0; i < this.entities.size(); ++i) {
            GameObject candidate = (GameObject)this.entities.elementAt(i);
            int distance;
            if (seeker.collidesDirectional(candidate) && candidate.kind != seeker.kind && candidate.kind != 2 && candidate.kind != 3 && candidate.health > 0
                    && (distance = distanceBetween(seeker.position, candidate.position)) < bestDistance
                    && (candidate.kind != 1 || ((Vehicle)candidate).enemyType != 14 || ((TentacleEnemy)candidate).isActive())) {
                nearest = candidate;
                bestDistance = distance;
            }
        }

        return nearest;
    }

    /**
     * Among matching listed placements, returns the nearest one the seeker's hit box touches,
     * measuring from the seeker's offset point to the unit's centre.
     */
    public final EnemyUnit findNearestHazard(GameObject seeker) {
        int bestDistance = Integer.MAX_VALUE;
        // nearest starts as a new EnemyUnit whose map is tested at the end; if no unit replaced
        // it, null is returned.
        EnemyUnit nearest = new EnemyUnit();

        for(int i = 0; i < this.level.listedPlacements.size(); ++i) {
            EnemyUnit unit = (EnemyUnit)this.level.listedPlacements.elementAt(i);
            // By precedence this reads: (state != 4 and behavior 3) or (behavior 1 and health
            // > 0).
            if (unit.state != 4 && unit.behavior == 3 || unit.behavior == 1 && unit.health > 0) {
                int distance = approxDistance(seeker.position.curX + seeker.offsetX, seeker.position.curY + seeker.offsetY, unit.position.curX + (unit.width >> 1), unit.position.curY + (unit.height >> 1));
                MovingPoint velocity = seeker.velocity;
                int hitWidth = seeker.hitWidth;
                // The seeker's hit box is hitWidth wide, size plus hitBottom tall and raised by
                // hitBottom; with facing 128 it is shifted left by half its width. The shape tests
                // below then follow overlaps.
                int hitHeight = seeker.size + seeker.hitBottom;
                int seekerX = seeker.position.curX + velocity.curX + seeker.offsetX;
                int seekerY = seeker.position.curY + velocity.curY + seeker.offsetY - seeker.hitBottom;
                int halfWidth = hitWidth >> 1;
                if (seeker.facing == 128) {
                    seekerX -= halfWidth;
                }

                int unitX = unit.position.curX + unit.offsetX;
                int unitY = unit.position.curY + unit.offsetY;
                int unitWidth = unit.radius;
                int unitHeight = unit.size;
                boolean hit = false;
                switch(seeker.shape) {
                    case 0:
                        switch(unit.shape) {
                            case 0:
                                if (seekerX < unitX + unitWidth && seekerX + hitWidth > unitX && seekerY < unitY + unitHeight && seekerY + hitHeight > unitY) {
                                    hit = true;
                                }
                                break;
                            case 1:
                                if (unitX + unitWidth > seekerX && unitX - unitWidth < seekerX + hitWidth && unitY + unitWidth > seekerY && unitY - unitWidth < seekerY + hitHeight) {
                                    hit = true;
                                }
                        }
                        break;
                    case 1:
                        switch(unit.shape) {
                            case 0:
                                if (seekerX + seeker.radius > unitX && seekerX - seeker.radius < unitX + unitWidth && seekerY + seeker.radius > unitY && seekerY - seeker.radius < unitY + unitHeight) {
                                    hit = true;
                                }
                                break;
                            case 1:
                                int reach = seeker.radius + unitWidth;
                                if (approxDistance(seekerX, seekerY, unitX, unitY) < reach) {
                                    hit = true;
                                }
                        }
                }

                if (hit && distance < bestDistance) {
                    nearest = unit;
                    bestDistance = distance;
                }
            }
        }

        if (nearest.map != null) {
            return nearest;
        }

        return null;
    }

    /**
     * The object bank is built first because the PlacementMap constructor is given it along with
     * this engine.
     */
    public final void loadLevel(int mapId, int levelId) {
        this.objectBank = new ResourceBank(138);
        this.level = new PlacementMap(this, levelId, this.objectBank);
    }

    /**
     * Primary placements are drawn first, each with its parallax layer's camera or the main
     * camera. The normal path then draws in depth order; the boss phase and level 14 draw in fixed
     * groups instead.
     */
    public final void drawScene(GraphicsWrapper graphics) {
        for(int i = 0; i < this.level.primaryPlacements.size(); ++i) {
            Door entity = (Door)this.level.primaryPlacements.elementAt(i);
            MovingPoint camera;
            if (entity.parallaxLayer >= 0) {
                camera = this.anchors[entity.parallaxLayer];
            } else {
                camera = this.cameraPos;
            }

            entity.draw(graphics, camera);
        }

        if (!this.isBossPhase() && this.levelIndex != 14) {
            this.drawOverlay(graphics);
            int drawnCount = 0;
            boolean allDrawn = false;

            // Insertion sort of the entities by their bottom edge so lower ones are drawn on top
            for(int i = 1; i < this.entities.size(); ++i) {
                GameObject object = (GameObject)this.entities.elementAt(i);
                int j;
                // The comparison is strictly greater, so objects with equal bottoms keep their
                // order.
                for(j = i; j > 0 && ((GameObject)this.entities.elementAt(j - 1)).getBottom() > object.getBottom(); --j) {
                    this.entities.setElementAt(this.entities.elementAt(j - 1), j);
                }

                this.entities.setElementAt(object, j);
            }

            // Needs at least one entity. Before each on-screen secondary placement, every undrawn
            // object with a smaller bottom is drawn, so the placement covers those objects and is
            // covered by the rest. Objects off screen are skipped but still counted as drawn.
            GameObject next = (GameObject)this.entities.elementAt(0);

            for(int i = 0; i < this.level.secondaryPlacements.size(); ++i) {
                Door entity = (Door)this.level.secondaryPlacements.elementAt(i);
                MovingPoint camera;
                if (entity.parallaxLayer >= 0) {
                    camera = this.anchors[entity.parallaxLayer];
                } else {
                    camera = this.cameraPos;
                }

                if (entity.isOnScreen(camera)) {
                    if (!allDrawn) {
                        boolean drawing = true;
                        while(drawing) {
                            if (entity.getBottom() > next.getBottom()) {
                                drawing = true;
                                if (next.isOnScreen(this.cameraPos)) {
                                    next.draw(graphics, this.cameraPos);
                                }

                                ++drawnCount;
                                if (drawnCount < this.entities.size()) {
                                    next = (GameObject)this.entities.elementAt(drawnCount);
                                    continue;
                                }

                                allDrawn = true;
                            }

                            drawing = false;
                        }
                    }

                    entity.draw(graphics, camera);
                }
            }

            // Objects left after the last placement are drawn on top; kind 2 objects are drawn
            // even off screen.
            for(int i = drawnCount; i < this.entities.size(); ++i) {
                GameObject object = (GameObject)this.entities.elementAt(i);
                if (object.isOnScreen(this.cameraPos) || object.kind == 2) {
                    object.draw(graphics, this.cameraPos);
                }
            }
        } else {
            // Boss phase or level 14: kind 2 objects first, then the other objects, then all
            // secondary placements, all with the main camera and with no sorting or screen checks.
            for(int i = 0; i < this.entities.size(); ++i) {
                GameObject object = (GameObject)this.entities.elementAt(i);
                if (object.kind == 2) {
                    object.draw(graphics, this.cameraPos);
                }
            }

            for(int i = 0; i < this.entities.size(); ++i) {
                GameObject object = (GameObject)this.entities.elementAt(i);
                if (object.kind != 2) {
                    object.draw(graphics, this.cameraPos);
                }
            }

            for(int i = 0; i < this.level.secondaryPlacements.size(); ++i) {
                Door entity = (Door)this.level.secondaryPlacements.elementAt(i);
                entity.draw(graphics, this.cameraPos);
            }
        }
    }

    /**
     * Records a checkpoint: the point where resetLevel puts the player, and the player's current
     * health and power, copied into stats and then into statsSnapshot.
     */
    public final void setCameraTarget(MovingPoint point) {
        this.cameraTarget.copyFrom(point);
        this.stats.health = this.player.health;
        this.stats.power = this.player.power;
        this.statsSnapshot.copyFrom(this.stats);
    }

    public void restart() {
        this.resetLevel();
    }

    /**
     * Returns at once for level 14. Otherwise it empties the object list, puts the player back
     * first, rebuilds or restarts the level content, restores stats from the snapshot and enters
     * state 1.
     */
    public void resetLevel() {
        if (this.levelIndex != 14) {
            this.currentBoss = null;
            this.player.target = null;
            this.warningActive = false;
            this.alertActive = false;
            this.restoreCameraPosition();
            this.inGame = false;
            this.cleared = false;
            this.eventCounter = 0;
            this.entities.removeAllElements();
            if (this.pendingRemovals != null) {
                this.pendingRemovals.removeAllElements();
            }

            this.entities.addElement(this.player);
            System.gc();
            if (this.cutscene != null) {
                DrillerBoss checkpoint = null;

                for(int i = 0; i < this.spawnList.size(); ++i) {
                    Door entry = (Door)this.spawnList.elementAt(i);
                    if (entry.behavior == 42) {
                        checkpoint = (DrillerBoss)this.createEntity(entry);
                    }
                }

                // Needs spawnList to hold an entry with behavior 42 and createEntity to return a
                // DrillerBoss for it. With several such entries, the last one created is used.
                checkpoint.start();
                this.player.init(this.cameraTarget, this.statsSnapshot.health, this.statsSnapshot.power);
            } else {
                // Without a cutscene the camera point is replaced, and every spawn entry and
                // placement that canSpawn accepts is set up again.
                this.cameraPos = new MovingPoint(0, 0);

                for(int i = 0; i < this.spawnList.size(); ++i) {
                    Door entry = (Door)this.spawnList.elementAt(i);
                    if (this.canSpawn(entry)) {
                        this.createEntity(entry);
                    }
                }

                for(int i = 0; i < this.level.primaryPlacements.size(); ++i) {
                    Door entity = (Door)this.level.primaryPlacements.elementAt(i);
                    if (this.canSpawn(entity)) {
                        entity.setState(0);
                        // A powerup placement swaps its types: the original behavior is kept in
                        // subKind and behavior becomes 3. Since subKind then holds 4, 5 or 7, the
                        // swap cannot repeat on a later reset.
                        if (entity.subKind == 3 && (entity.behavior == 4 || entity.behavior == 5 || entity.behavior == 7)) {
                            entity.subKind = entity.behavior;
                            entity.behavior = 3;
                            entity.interactive = false;
                            // The position moves back by the placement's offset and half its size,
                            // then forward by half the powerup doll's size.
                            entity.position.curX = entity.position.curX - entity.offsetX - (entity.radius >> 1) + GameApp.toFixed(this.powerupEffect.doll.width >> 1);
                            entity.position.curY = entity.position.curY - entity.offsetY - (entity.size >> 1) + GameApp.toFixed(this.powerupEffect.doll.height >> 1);
                        }

                        entity.onAdded();
                        entity.health = entity.maxHealth;
                    }
                }

                for(int i = 0; i < this.level.secondaryPlacements.size(); ++i) {
                    Door entity = (Door)this.level.secondaryPlacements.elementAt(i);
                    // behavior 21 entries are never reset. subKind 49 entries are removed from all
                    // three placement lists.
                    if (entity.behavior != 21 && this.canSpawn(entity)) {
                        if (entity.subKind != 49) {
                            entity.setState(0);
                            if (entity.subKind == 3 && (entity.behavior == 4 || entity.behavior == 5 || entity.behavior == 7)) {
                                entity.subKind = entity.behavior;
                                entity.behavior = 3;
                                entity.interactive = false;
                                entity.position.curX = entity.position.curX - entity.offsetX - (entity.radius >> 1) + GameApp.toFixed(this.powerupEffect.doll.width >> 1);
                                entity.position.curY = entity.position.curY - entity.offsetY - (entity.size >> 1) + GameApp.toFixed(this.powerupEffect.doll.height >> 1);
                            }

                            entity.onAdded();
                            entity.health = entity.maxHealth;
                        } else {
                            this.level.scaledPlacements.removeElement(entity);
                            this.level.listedPlacements.removeElement(entity);
                            // i steps back so the entry that moved into slot i is still checked.
                            this.level.secondaryPlacements.removeElementAt(i--);
                        }
                    }
                }

                this.player.init(this.cameraTarget, this.statsSnapshot.health, this.statsSnapshot.power);
                // Centres the camera on the player and clamps it to the map: a player 100 pixels
                // in with a viewWidth of 240 gives 100 - 120 = -20, which clamps to 0.
                this.cameraPos.curX = Math.min(this.maxCameraX, Math.max(0, this.player.position.curX - GameApp.toFixed(this.viewWidth >> 1)));
                this.cameraPos.curY = Math.min(this.maxCameraY, Math.max(0, this.player.position.curY - GameApp.toFixed(this.viewHeight >> 1)));
                if (this.anchors != null) {
                    for(int i = 0; i < this.anchors.length; ++i) {
                        this.anchors[i].curX = this.cameraPos.curX;
                        this.anchors[i].curY = this.cameraPos.curY;
                    }
                }
            }

            // Stats come back from the checkpoint in both branches; music restarts only when sound
            // is on.
            this.stats.copyFrom(this.statsSnapshot);
            if (this.game.settings.soundOn) {
                this.game.stopAllSounds();
                this.game.resumeMusic();
            }

            this.setState(1);
        }
    }

    /**
     * Adds 10000 power up to 40000: from 35000 a pickup gives exactly 40000, the value update
     * waits for on levels 0 and 1. Needs hud to be set.
     */
    public final void onPowerUp(MovingPoint point) {
        this.player.power = Math.min(this.player.power + 10000, 40000);
        new MovingPoint(point.getX() - this.cameraPos.getX(), point.getY() - this.cameraPos.getY());
        this.hud.triggerDeepFlash();
    }

    /**
     * Gives 11 when the special upgrade is unlocked and 10 otherwise, to both the level stats and
     * the profile. Only the profile total is capped: 995 + 10 gives 1005, stored as 999.
     */
    public final void onEnergonPickup(MovingPoint point) {
        this.stats.energon += this.game.progress.upgrades.isSpecialUnlocked() ? 11 : 10;
        this.game.progress.energon += this.game.progress.upgrades.isSpecialUnlocked() ? 11 : 10;
        this.game.progress.energon = Math.min(this.game.progress.energon, 999);
        new MovingPoint(point.getX() - this.cameraPos.getX(), point.getY() - this.cameraPos.getY());
        this.hud.triggerEngFlash();
    }

    /**
     * Heals 20 percent of maxHealth in integer steps, capped at the maximum: with max 150 the gain
     * is 30, so 140 becomes 150.
     */
    public final void onHealthPickup(MovingPoint point) {
        this.player.health = Math.min(this.player.maxHealth, this.player.health + this.player.maxHealth * 20 / 100);
        new MovingPoint(point.getX() - this.cameraPos.getX(), point.getY() - this.cameraPos.getY());
        this.hud.triggerLifeFlash();
    }

    /**
     * Places the warning at the view's right edge, a fifth of the way down (64 for height 320), to
     * suit the right-centre anchor render uses, and starts its first sequence.
     */
    public final void showWarning() {
        this.warningEffect.offset = new MovingPoint(this.viewWidth, this.viewHeight / 5);
        this.warningEffect.start(0, 1, 1);
    }

    /**
     * Picks GameLevelScreen or LevelScreen by levelIndex, with indexes 0 to 14 mapped, and calls
     * initView before returning.
     */
    public static GameEngine createEngine(int levelIndex, GameApp game) {
        GameEngine engine = null;
        switch(levelIndex) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
                engine = new GameLevelScreen(game, levelIndex);
                break;
            case 1:
            case 5:
            case 6:
            case 7:
            case 10:
                engine = new LevelScreen(game, levelIndex);
        }

        engine.initView();
        return engine;
    }

    /**
     * eventIndex takes the counter before it increases, so after each reset the calls show events
     * 0, 1, 2 in order.
     */
    public final void onEventEnd() {
        this.eventIndex = this.eventCounter++;
        this.setState(11);
    }

    /**
     * Returns from tutorial state 11 to play, whose exit steps hide the tutorial; in other states
     * nothing happens.
     */
    public final void triggerEvent() {
        if (this.state == 11) {
            this.setState(2);
        }

    }

    /**
     * Column 0 of the row for player.type, the shared base for damage and armor.
     */
    private int getPlayerBaseStat() {
        return this.playerAttributes[this.player.type][0];
    }

    /**
     * Adds a bonus from the column equal to the upgrade count minus one: row 1 with the group 11
     * to 15 count in the boss phase, row 0 with the group 0 to 4 count otherwise. Example: 3
     * upgrades outside the boss phase give base plus armorAttributes[0][2]; a count of 0 adds
     * nothing.
     */
    public final int getWeaponDamage() {
        int damage = this.getPlayerBaseStat();
        FlagSet upgrades = this.game.progress.upgrades;
        if (this.isBossPhase()) {
            if (upgrades.countGroup11To15() > 0) {
                damage += this.armorAttributes[1][upgrades.countGroup11To15() - 1];
            }
        } else if (upgrades.countGroup0To4() > 0) {
            damage += this.armorAttributes[0][upgrades.countGroup0To4() - 1];
        }

        return damage;
    }

    /**
     * Base stat plus column 4 of the phase's row, whatever the upgrade count.
     */
    public final int getArmorRating() {
        int armorSet = this.isBossPhase() ? 1 : 0;
        return this.getPlayerBaseStat() + this.armorAttributes[armorSet][4];
    }

    /**
     * Advances shakeOffset one step. When it has stopped, or the shaken camera would leave 0 to
     * max, a new target from -9 to 9 is picked on each axis (nextInt() % 10 keeps the sign) at
     * speed toFixed(30). The camera is then cameraBase plus the shake, so saveCameraPosition must
     * run first.
     */
    public final void jitterCamera() {
        this.shakeOffset.advance();
        int shakenX = this.cameraPos.curX + this.shakeOffset.curX;
        int shakenY = this.cameraPos.curY + this.shakeOffset.curY;
        if (!this.shakeOffset.active || shakenX > this.maxCameraX || shakenY > this.maxCameraY || shakenX < 0 || shakenY < 0) {
            int jitterX = this.random.nextInt() % 10;
            int jitterY = this.random.nextInt() % 10;
            MovingPoint offset = this.shakeOffset;
            offset.jumpTo(jitterX, jitterY, GameApp.toFixed(30));
        }

        this.cameraPos.curX = this.cameraBase.curX + this.shakeOffset.curX;
        this.cameraPos.curY = this.cameraBase.curY + this.shakeOffset.curY;
    }

    /**
     * Zeroes the shake, keeps the current camera as the base and locks the camera.
     */
    public final void saveCameraPosition() {
        MovingPoint offset = this.shakeOffset;
        this.shakeOffset.curY = 0;
        offset.curX = 0;
        this.cameraBase.curX = this.cameraPos.curX;
        this.cameraBase.curY = this.cameraPos.curY;
        this.cameraLocked = true;
    }

    /**
     * Unlocks the camera and puts it back at the base, dropping any shake; resetLevel calls this
     * first.
     */
    public final void restoreCameraPosition() {
        this.cameraLocked = false;
        this.cameraPos.curX = this.cameraBase.curX;
        this.cameraPos.curY = this.cameraBase.curY;
    }

    public void onBack(int step) {
        // Step 0 with nextScreen 15 resumes play. 11 or 8 go to the level outro, 28 (the ending)
        // goes back to the hub, and anything else resumes.
        if (this.nextScreen != 15 || step != 0) {
            if (this.nextScreen == 11 || this.nextScreen == 8) {
                this.setState(7);
                return;
            }

            if (this.nextScreen != 25 && this.nextScreen == 28) {
                GameApp.gameManager.queueReturnToHub();
                return;
            }
        }

        this.setState(2);
    }

    /**
     * At the last index it calls onBack and returns true only when nextScreen is 28; otherwise it
     * runs step index + 1 and returns false. With 3 steps, index 1 runs step 2 and index 2 ends
     * the sequence.
     */
    public final boolean processSequence(int index, Vector steps) {
        if (index == steps.size() - 1) {
            this.onBack(index);
            if (this.nextScreen == 28) {
                return true;
            }
        } else {
            this.processStep(index + 1, steps);
        }

        return false;
    }

    /**
     * Type 1 pans to the speaker in value, type 3 pans with -1, and type 2 calls onPlayerHit(2);
     * other types do nothing. Both hooks have empty bodies here.
     */
    public final void processStep(int index, Vector steps) {
        switch(((Step)steps.elementAt(index)).type) {
            case 1:
                this.panToSpeaker(((Step)steps.elementAt(index)).value);
                break;
            case 2:
                this.onPlayerHit(2);
                break;
            case 3:
                this.panToSpeaker(-1);
        }

    }

    /**
     * Acts only when no screen is showing, or when the current one is not ingame and none is
     * pending. On levels 0 and 1 an existing HUD is shown again and run through onEnter, paused
     * and onLeave; otherwise a new ingame screen is requested.
     */
    public final void showHud() {
        if (GameApp.gameManager.currentScreen == null || !GameApp.gameManager.currentScreen.name.equals("ingame") && GameApp.gameManager.pendingScreen == null) {
            // The HUD opens on an empty stack: the screen left (a dialog) is not painted under it,
            // and the pause state's popScreen finds nothing under the HUD, so the pause menu is
            // pushed over the HUD and resume pops the HUD back.
            GameApp.gameManager.clearScreens();
            System.gc();
            if (this.hud != null && this.levelIndex <= 1) {
                GameApp.gameManager.showScreen(this.hud);
                this.hud.onEnter();
                this.hud.paused = true;
                this.hud.onLeave();
            } else {
                GameApp.gameManager.requestScreen("ingame");
            }
        }
    }

    /**
     * One sound per group of levels; levels outside 0 to 14 play nothing.
     */
    public final void playTip() {
        switch(this.levelIndex) {
            case 0:
                this.game.playSound(429);
                break;
            case 1:
            case 5:
            case 6:
                this.game.playSound(431);
                break;
            case 2:
            case 7:
            case 8:
            case 9:
                this.game.playSound(434);
                break;
            case 3:
            case 4:
                this.game.playSound(433);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                this.game.playSound(430);
                break;
            case 14:
                this.game.playSound(432);
        }

    }

    /**
     * Returns a new Vehicle without adding it anywhere; resetLevel's cutscene branch casts the
     * result to DrillerBoss.
     */
    public Vehicle createEntity(Door entry) {
        return new Vehicle();
    }

    public PaperDoll createAnimationSet(int type) {
        return new PaperDoll();
    }

    /**
     * Empty here; drawScene calls it just before the depth-sorted drawing.
     */
    public void drawOverlay(GraphicsWrapper graphics) {
    }

    /**
     * False here, so the boss-phase branches in update, drawScene, getWeaponDamage and
     * getArmorRating run only when an override returns true.
     */
    public boolean isBossPhase() {
        return false;
    }

    public final MovingPoint getCameraPos() {
        return this.cameraPos;
    }

    public final GameActor getPlayer() {
        return this.player;
    }

    /**
     * Whole thousands of timeLeft: 45999 gives 45, and any value at or below zero gives 0.
     */
    public final int getBonusSeconds() {
        return this.stats.timeLeft > 0 ? this.stats.timeLeft / 1000 : 0;
    }

    /**
     * Accepts everything here; resetLevel asks it about spawn entries and placements.
     */
    protected boolean canSpawn(Door entry) {
        return true;
    }

    /**
     * Empty hooks called from processStep.
     */
    void panToSpeaker(int speaker) {
    }

    void onPlayerHit(int value) {
    }

    /**
     * Thin wrappers over the GameApp fixed-point conversions, multiply and divide.
     */
    protected static int scaleDown(int value) {
        return GameApp.toInt(value);
    }

    protected static int scaleUp(int value) {
        return GameApp.toFixed(value);
    }

    protected static int scaleRange(int value, int factor) {
        return GameApp.fixedMul(value, factor);
    }

    protected static int scaleRatio(int value, int divisor) {
        return GameApp.fixedDiv(value, divisor);
    }
}
