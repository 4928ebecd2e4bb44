/*
 * Runs a side-scrolling level screen: it loads the stage one numbered step per call, then each
 * frame moves the camera, spawns enemy waves and draws arrows toward off-screen enemies. loadStage
 * turns placements into the player, the boss and the enemies. After that, update picks a camera
 * mode from state and lastState, and lastState is set by onPlayerHit. beginFollow starts a fight
 * tied to one anchor placement. pendingRemovals holds the current wave, and update calls
 * collectNextWave whenever that list is empty until no wave is left. setState, onBack,
 * panToSpeaker and chooseNextScreen route into dialog screens and back, sharing cameraPos, the
 * scroll band, lastScrollX and currentBoss.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ResourceStream;
import javax.microedition.lcdui.Graphics;

import java.util.Hashtable;
import java.util.Vector;

public final class GameLevelScreen extends GameEngine {

 /**
  * Maps Integer type ids to PaperDoll sets, so createAnimationSet builds each known set once per
  * view.
  */
 public Hashtable spriteCache;
 /**
  * Anchor placement whose enemies make up the current waves. collectNextWave matches it by
  * reference against leader anchors and placement anchors.
  */
 private Door followTarget;

 /**
  * maxScrollX and minScrollX bound the camera X while inGame. beginFollow and onBack set them.
  */
 private int maxScrollX;
 private int minScrollX;
 /**
  * Left limit for the camera during the pre-level pan. centreCameraOnPlayer resets it, and so does
  * the end of a follow when the camera is not moved.
  */
 private int lastScrollX;

 /**
  * Set in load step 8 for level 14 from behavior-14 placements. panToSpeaker uses it for speakers
  * other than 0 and 1.
  */
 public MovingPoint spawnPoint;
 /**
  * Start point taken from the behavior-8 placement in load step 6. restart copies it into
  * cameraTarget.
  */
 private MovingPoint scrollPoint;

 /**
  * Copy of the last kind-7 primary placement, handed to every DrillerBoss that createEntity
  * builds.
  */
 EnemyUnit sparkTemplate;

 public GameLevelScreen(GameApp game, int levelIndex){
	super(game, levelIndex);
 }

 /**
  * Allocates the containers and camera points the load steps write into, so it must run before
  * loadStage.
  */
 public final void initView(){
  super.initView();
  spriteCache = new Hashtable(20);
  entities = new Vector();
  pendingRemovals = new Vector();
  cameraPos = new MovingPoint(0,0);
  cameraTarget = new MovingPoint(0,0);
 }

 public final void loadStage(){
  Runtime rt;
  rt = Runtime.getRuntime();

  // Garbage is collected before each step, so the free-memory figures printed below reflect live
  // data only.
  rt.gc();
  //Load level.
  super.loadStage();
  String msg;
  // Only the step game.getLoadStep() reports is run. Steps below 3 or above 8 do nothing beyond
  // super.loadStage().
  switch(game.getLoadStep()){
    //Initializes cannon graphics
   case 3:
    msg = "Starting load state 3. Free memory: ";
    System.out.println(msg + rt.freeMemory());
    bulletImage = ResourceStream.loadImage(18);
    // countGroup5To7 results 1 to 3 each select a palette variant of resource 18. Any other count
    // loads the plain image again.
    switch (game.progress.upgrades.countGroup5To7()) {
     case 1: recolouredBulletImage = GameApp.loadPngWithPalette(18, 4, 3); break;
     case 2: recolouredBulletImage = GameApp.loadPngWithPalette(18, 4, 5); break;
     case 3: recolouredBulletImage = GameApp.loadPngWithPalette(18, 4, 4); break;
     default: recolouredBulletImage = ResourceStream.loadImage(18); break;
    }
    cannonHeadImage = ResourceStream.loadImage(25);
    cannonSegmentImage = ResourceStream.loadImage(26);
    msg = "Starting load state 3.5 Free memory: ";
    System.out.println(msg + rt.freeMemory());
    PackedImage cannonImage = new PackedImage(27, 28);
    PaperDoll cannonSet;
    (cannonSet = new PaperDoll(29)).addSprite("cannon_explosion", cannonImage);

    cannonExplosionAnim = new AnimationPlayer();
    cannonExplosionAnim.setSequence(cannonSet);
    break;
   case 4:
    //Loading arrows and stuff.
    msg = "Starting load state 4. Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // cannonSet is reused here as a plain local for the arrow sets.
    cannonSet = new PaperDoll(129);
    cannonSet.addSprite("arrow", new PackedImage(130, 131));
    alertEffect = new AnimationPlayer();
    alertEffect.setFrames(ScaleTables.alertFrames, cannonSet);
    msg = "Starting load state 4.5 Free memory: ";
    System.out.println(msg + rt.freeMemory());
    cannonSet = new PaperDoll(132);
    cannonSet.addSprite("arrow_break", new PackedImage(133, 134));
    warningEffect = new AnimationPlayer();
    warningEffect.setFrames(ScaleTables.warningFrames, cannonSet);
    break;
   case 5:
    msg = "Starting load state 5. Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // The player must exist before step 6, which moves player.position to the behavior-8 start
    // point.
    player = new Fighter(this, GameActor.isLargeType(levelIndex));
    msg = "Starting load state 5.1 Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // Health and maxHealth both start at getWeaponDamage(), and onAdded runs only after they are
    // set.
    player.health = (player.maxHealth = getWeaponDamage());
    player.onAdded();
    rt.gc();
    msg = "Starting load state 5.5 Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // Levels not listed here get no loadLevel call in this step.
    switch (levelIndex) {

     case 0: loadLevel(138, 145); break;
     case 12: loadLevel(138, 143); break;
     case 13: loadLevel(138, 144); break;
     case 2: loadLevel(138, 147); break;
     case 3: loadLevel(138, 151); break;
     case 14: loadLevel(138, 153); break;
     case 4: loadLevel(138, 152); break;
     case 8: loadLevel(138, 149); break;
     case 9: loadLevel(138, 150); break;
     case 11: loadLevel(138, 141); break;
    }
    break;
   case 6:
    //Load enemies
    msg = "Starting load state 6. Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // removeElementAt(i--) keeps the loop on the element that slid into slot i. If slot 2 is
    // removed, i drops to 1 and the increment brings it back to 2, which now holds the old third
    // element.
    for(int i = 0; i < level.primaryPlacements.size(); i++){

     Door e = (Door)level.primaryPlacements.elementAt(i);
     switch(e.behavior){
      default:
       break;
      case 42:
       if(e.subKind == 1) {
        createEntity(e);
        spawnList.addElement(e);
        level.primaryPlacements.removeElementAt(i--);
       }
       break;
     }
     // onAdded still runs for a placement that was just spawned and removed above.
     if (e.hasLogic == true){
      e.onAdded();
      switch(e.behavior){
       // Only the first entity of kinds 4, 5 and 7 is kept. sparkTemplate is rebuilt for
       // every kind-7 entity, so it copies the last one. This loop runs before the spawn loop, so
       // bosses created there find it already set.
       case 4: if(energonPickup == null) energonPickup = (EnemyUnit)e;
        break;
       case 5: if(stealthPickup == null) stealthPickup = (EnemyUnit)e;
        break;
       case 7: if(sparkPickup == null) sparkPickup = (EnemyUnit)e;
        sparkTemplate = new EnemyUnit();
        sparkTemplate.copyFromUnit((EnemyUnit)e);
        break;
      }
     }
    }
    msg = "Starting load state 6.5 Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // Enemy kinds with subKind 1 spawn now. Higher subKinds stay in the list for collectNextWave,
    // whose placement waves begin at 2.
    for(int i = 0; i < level.secondaryPlacements.size(); i++){

     Door e = (Door)level.secondaryPlacements.elementAt(i);

     switch(e.behavior){
      default:
       break;
      case 6:
      case 12:
      case 25:
      case 30:
      case 35:
      case 36:
      case 37:
      case 42:
       if(e.subKind == 1) {
        System.out.println("Spawning enemy");
        createEntity(e);
        spawnList.addElement(e);
        level.secondaryPlacements.removeElementAt(i--);
        System.out.println("Spawning enemy done");
       }
       break;
      case 8:
       // The player start is the placement position offset by half its radius in X and half its
       // size in Y. scrollPoint keeps the same point for restart.
       player.position = new MovingPoint(0,0);
       scrollPoint = new MovingPoint(0,0);
       player.position.curX = (scrollPoint.curX = e.position.curX + (e.radius >> 1));
       player.position.curY = (scrollPoint.curY = e.position.curY + (e.size >> 1));
       level.secondaryPlacements.removeElementAt(i--);
       break;
     }
     if (e.hasLogic == true){
      e.onAdded();
     }
     // maxCameraY grows to the lowest camera Y that still brings each placement to the bottom
     // edge. A placement at 900 with a scaled view height of 300 allows a camera Y of 600.
     maxCameraY = Math.max(maxCameraY, e.position.curY - GameEngine.scaleUp(viewHeight));
    }
    break;
   case 7:
    msg = "Starting load state 7. Free memory: ";
    System.out.println(msg + rt.freeMemory());
    // Levels absent from this switch build no tile layers in this step.
    switch(levelIndex){
     case 0:
     case 2:
      createLevel(12, 13);
      break;
     case 3:
     case 4:
     case 14:
      createLevel(8, 9);
      break;
     case 8:
      createLevel(6, 7, 0);
      break;
     case 9:
      createLevel(6, 7, 1);
      break;
     case 11:
     case 12:
     case 13:
      createLevel(10, 11);
      break;
    }

    // Level 14 leaves the player out of entities and keeps the camera where it was. Other levels
    // centre on the player, clamped to 0..maxCamera. A player X of 500 with a scaled half view of
    // 120 gives 380, unless maxCameraX is smaller.
    if(levelIndex != 14){
     entities.addElement(player);
     cameraPos.curX = Math.min(maxCameraX, Math.max(0, player.position.curX - GameEngine.scaleUp(viewWidth >> 1)));
     cameraPos.curY = Math.min(maxCameraY, Math.max(0, player.position.curY - GameEngine.scaleUp(viewHeight >> 1)));
    }
    // All three parallax anchors start at the camera position, and update then shifts each by its
    // own factor.
    anchors = new MovingPoint[3];
    for(int i = 0; i < anchors.length; i++){
     anchors[i] = new MovingPoint(0, 0);
     anchors[i].curX = cameraPos.curX;
     anchors[i].curY = cameraPos.curY;
    }
    break;
   case 8:
    msg = "Starting load state 8. Free memory: ";
    System.out.println(msg + rt.freeMemory());
    if(levelIndex == 14){
     // When several behavior-14 placements exist, the last one decides the camera and spawnPoint.
     // spawnPoint X comes from the placement's anchor X, divided and offset by the level's third
     // parallax factor.
     for(int i = 0; i < level.listedPlacements.size(); i++){
      Door newCamera = (Door)level.listedPlacements.elementAt(i);
      if(newCamera.behavior == 14){
        MovingPoint centre = new MovingPoint(GameApp.toInt(newCamera.position.curX + (newCamera.width >> 1)),
           GameApp.toInt(newCamera.position.curY + (newCamera.height >> 1)));
       cameraPos.curX = Math.min(maxCameraX, Math.max(0, centre.curX - GameApp.toFixed(viewWidth >> 1)));
       cameraPos.curY = Math.min(maxCameraY, Math.max(0, centre.curY - GameApp.toFixed(viewHeight >> 1)));
       spawnPoint = new MovingPoint(
       GameApp.toInt(GameApp.fixedDivide(newCamera.anchor.position.curX,
           ScaleTables.parallaxFactors[levelIndex][2])
                                             - (viewWidthFixed >> 1) - GameApp.fixedMul(ScaleTables.parallaxFactors[levelIndex][2], viewWidthFixed >> 1)),
                                             GameApp.toInt(newCamera.anchor.position.curY + (newCamera.height >> 1)));
      }

     }
     // Level 14 passes through state 2 into state 3, and entering state 3 requests the dialog
     // screen with nextScreen 28.
     nextScreen = 28;
     setState(2);
     GameApp.gameManager.currentScreen = null;
     setState(3);
    } else {
     setCameraTarget(player.position);
     setState(1);
    }
    rt.gc();
    long mem = rt.freeMemory();
    // freeMemoryAtLoad is read as the baseline and then overwritten, so the next load measures
    // against this one.
    long used = freeMemoryAtLoad - mem;
    System.out.println("End Load. Free memory: " + mem);
    System.out.println("GameEngine used "+ used + " bytes to load.");
    freeMemoryAtLoad = mem;
    game.restart();
    break;

   default:
    break;
  }
 }

 /**
  * Re-entering the current state does nothing. Leaving state 3 calls onPlayerHit(3), which pans
  * back to the player, unless nextScreen is 20, 4 or 8 or a cutscene exists. Entering state 3
  * clears both effects, shows the player, activates the boss and asks for the dialog screen.
  */
 public final void setState(int newState){
  if(newState == state) return;

  switch(state){
   default: break;
   case 3:
    if(nextScreen != 20 && nextScreen != 4 && nextScreen != 8 && cutscene == null){
     onPlayerHit(3);
    }
    break;
  }
  switch(newState){
   default: break;
   case 3:
    alertActive = false;
    warningActive = false;
    player.setVisible(true);
    if (this.currentBoss != null) {
     this.currentBoss.active = true;
    }
    GameApp.gameManager.requestScreen("dialog");
   break;
  }

  super.setState(newState);
  // elapsedTime restarts after every real state change, including the one made by super.setState.
  elapsedTime = 0;
 }

 /**
  * Advances the player animation in every state except 11, 6, 7 and 9. Until the game manager is
  * ready, only the visible tiles are refreshed.
  */
 public final void update(long delta){
  if(state != 11 && state != 6 && state != 7 && state != 9)
   player.animation.advanceSeq(game.frameTime, player.cooldown);
  if(!GameApp.gameManager.isReady()){
   updateVisibleTiles();
   return;
  }

  // The camera position before this frame, used to detect a stalled slide and to move the parallax
  // anchors.
  int prevX = cameraPos.curX;
  int prevY = cameraPos.curY;

  // Each frame advances the five melee hit effects, whether or not they are showing.
  for(int meleeIndex = 0; meleeIndex < 5; meleeIndex++){
   AnimationPlayer meleeAnim = meleeHitEffects[meleeIndex];
   meleeAnim.advanceSeq(game.frameTime, 0);
  }
  switch(state){
   default:
    break;
   case 2:
    if(lastState == 3){
     //Post-level auto-pan
     if(!cameraPos.moving){
      // The post-level pan ends with onPlayerHit(0) once the camera stops.
      onPlayerHit(0);
     }
    } else if(!inGame && !cleared){
     //Pre-level auto-pan
     if(player.stance != 5 && !cameraLocked) {
      if(player.invulnerable){
       // An invulnerable player is hidden only after the camera has settled.
       if(!cameraPos.moving){
        player.setVisible(false);
       }
      } else {
       // The camera never goes left of lastScrollX. Once it passes lastScrollX plus half of
       // viewWidthFixed, lastScrollX trails it by that half. With a half of 10, lastScrollX 100
       // and camera 115, lastScrollX becomes 105.
       cameraPos.curX = Math.max(player.position.curX - (viewWidthFixed >> 1), lastScrollX);
       cameraPos.curY = player.position.curY - (viewHeightFixed >> 1);

       if(cameraPos.curX > (lastScrollX + (viewWidthFixed >> 1)))
        lastScrollX = cameraPos.curX - (viewWidthFixed >> 1);
       // The player is clamped to the visible rectangle. With a camera X of 400 and a scaled view
       // width of 240, the player X stays within 400..640.
       player.position.curX = Math.max(Math.min(player.position.curX, cameraPos.curX + GameEngine.scaleUp(viewWidth)),
                           cameraPos.curX);
       player.position.curY = Math.max(Math.min(player.position.curY, cameraPos.curY + GameEngine.scaleUp(viewHeight)),
                           cameraPos.curY);
      }
     }

    } else{
     if(inGame){
      // Pruning and collection never happen in the same frame. An enemy in state 3 or 4 leaves the
      // wave, and the next frame with an empty list fetches the next wave.
      if(pendingRemovals.size() != 0){
       for(int i = 0; i < pendingRemovals.size(); i++){
        GameObject o = (GameObject)pendingRemovals.elementAt(i);
        if(o.state == 3 || o.state == 4){
         pendingRemovals.removeElementAt(i--);
        }
       }
      } else {
       collectNextWave();
      }
     }
     if(player.stance != 5) {
      // After clearing against a enemyType-13 dialog, the camera is left to its pan instead of
      // following the player.
      if(!cleared || (this.currentBoss.enemyType != 13)){
       // While following, the camera X is the player centre clamped into the scroll band from
       // beginFollow or onBack.
       cameraPos.curX = Math.min(Math.max(player.position.curX - (viewWidthFixed >> 1), minScrollX), maxScrollX);
       cameraPos.curY = player.position.curY - (viewHeightFixed >> 1);
      }
      player.position.curX = Math.max(Math.min(player.position.curX, cameraPos.curX + GameEngine.scaleUp(viewWidth)),
                          cameraPos.curX);
      player.position.curY = Math.max(Math.min(player.position.curY, cameraPos.curY + GameEngine.scaleUp(viewHeight)),
                          cameraPos.curY);
     }
    }
    // A locked camera jitters. Otherwise, after clearing the driller boss, the boss moves to state
    // 1 once the pan has stopped and it is still in state 0.
    if(cameraLocked) {
     jitterCamera();
    }
    else if(cleared && (this.currentBoss.enemyType == 13)){
     DrillerBoss boss = (DrillerBoss)this.currentBoss;
     if(!cameraPos.moving && boss.bossState == 0) {
      boss.setBossState(1);
     }
    }
    break;
   case 3:
    // lastState 1 means panToSpeaker started a pan, so onPlayerHit(0) runs when the pan ends.
    switch(lastState){
     case 1:
      if(!cameraPos.moving) {
       onPlayerHit(0);
      }
      break;
     case 2:
       // The camera tracks the boss while it moves. On the frame it stops, the body animation
       // starts and the camera slides back to the player.
       boolean moving = this.currentBoss.position.moving;
       this.currentBoss.position.advance();
       this.currentBoss.bodyAnimator.advanceSeq(game.frameTime, 0);
       if(this.currentBoss.position.moving){
        cameraPos.curX = this.currentBoss.position.curX - GameApp.toFixed(viewWidth >> 1);
        cameraPos.curY = this.currentBoss.position.curY - GameApp.toFixed(viewHeight >> 1);
        break;
       }
       if(!this.currentBoss.position.moving && moving){
        this.currentBoss.bodyAnimator.start(0, 2, -1);
        cameraPos.startSlide(GameApp.toInt(player.position.curX - GameApp.toFixed(viewWidth >> 1)),
                GameApp.toInt(player.position.curY - GameApp.toFixed(viewHeight >> 1)), 15);
       }
      break;
     default: break;
    }
    break;
  }

  // The slide is stepped, then clamped to 0..maxCamera on each axis.
  if(cameraPos.moving) cameraPos.updateMovement(game.lastTime);
  cameraPos.curX = Math.min(maxCameraX, Math.max(0, cameraPos.curX));
  cameraPos.curY = Math.min(maxCameraY, Math.max(0, cameraPos.curY));

  if(cameraPos.moving){
   // If clamping pins the camera where it was, the slide is ended. A camera at X 0 sliding left
   // keeps X 0, equal to prevX, so moving becomes false.
   if(cameraPos.curX == prevX && cameraPos.curY == prevY) cameraPos.moving = false;
  }
  // Each anchor X moves by the camera X change scaled by its layer's parallax factor for this
  // level, while Y simply copies the camera.
  int diffX = cameraPos.curX - prevX;
  for(int i = 0; i < anchors.length; i++){
   anchors[i].curX += GameEngine.scaleRange(diffX, ScaleTables.parallaxFactors[levelIndex][i]);
   anchors[i].curY = cameraPos.curY;
  }
  super.update(delta);

  updateVisibleTiles();
 }


 //Rendering
 public final void render(GraphicsWrapper g){
  // Draw order is tiles, then scene, then edge arrows, and super.render goes on top.
  drawTiles(g);

  drawScene(g);
  // Off-screen pending enemies get an edge arrow
  for(int i = 0; i < pendingRemovals.size(); i++){
   GameObject o = (GameObject)pendingRemovals.elementAt(i);
   if(!o.isOnScreen(cameraPos)){

    int x;
    int y;
    // The enemy's screen position is clamped to the view. An X of 0 draws a left-pointing arrow,
    // and any other X draws a right-pointing one. Each arrow is a black triangle 10 wide and 10
    // tall with a red one inset by a pixel.
    x = Math.max(0, Math.min(GameEngine.scaleDown(o.position.curX - cameraPos.curX), viewWidth));
    y = Math.max(0, Math.min(GameEngine.scaleDown(o.position.curY - cameraPos.curY), viewHeight));
    g.setColor(0xFF0000);
    if(x == 0){
     g.setColor(0);
     g.fillTriangle(x, y, x + 10, y - 5, x + 10, y + 5);
     g.setColor(0xFF0000);
     g.fillTriangle(x+1, y, x + 10 - 1, y - 5 + 1, x + 10 - 1, y + 5 - 1);
    } else {
     g.setColor(0);
     g.fillTriangle(x, y, x - 10, y - 5, x - 10, y + 5);
     g.setColor(0xFF0000);
     g.fillTriangle(x-1, y, x - 10 + 1, y - 5 + 1, x - 10 + 1, y + 5 - 1);
    }
   }
  }
  super.render(g);
 }

 public final void pauseGame(){
  super.pauseGame();
 }

 public final void resumeGame(){
  super.resumeGame();
 }

 public final void onKey(int keyCode, long time){
  super.onKey(keyCode, time);

 }

 /**
  * Only placements strictly right of cameraTarget X may spawn, so an equal X is refused.
  */
 protected final boolean canSpawn(Door entry){
  if(entry.position.curX > cameraTarget.curX)
   return true;
  return false;
 }

 public final boolean isBossPhase(){
  return false;
 }

 /**
  * Returns the first secondary placement whose behavior matches, or null when none does.
  */
 private Door findEnemy(int kind){
  for(int i = 0; i < level.secondaryPlacements.size(); i++){
   Door placement = (Door)level.secondaryPlacements.elementAt(i);
   if(placement.behavior == kind) return placement;
  }
  return null;
 }

 /**
  * Builds the vehicle for a placement, centred at its scaled-down position plus half its size.
  * Kinds 12 and 42 become currentBoss. Kind 38 replaces it only when the current one is enemyType 12.
  * Unknown kinds fall back to a type-1 Creature.
  */
 public final Vehicle createEntity(Door placement){

  if(placement == null) System.out.println("Placement null!");
  Vehicle vehicle;
  // Centre of the placement, converted down from the fixed-point scale.
  int x = GameEngine.scaleDown(placement.position.curX + (placement.width >> 1));
  int y = GameEngine.scaleDown(placement.position.curY + (placement.height >> 1));
  switch(placement.behavior){
   case 6:
    vehicle = new PatrolEnemy(this, placement, x, y,  0);
    break;
   case 12:
    vehicle = new EnemyShip(this, placement, x, y, 5);
    if(levelIndex == 13) ((EnemyShip) vehicle).mode = 1;

    this.currentBoss = vehicle;
    break;
   case 25:
    vehicle = new Creature(this, placement, x, y, 1);
    break;
   case 30:
    vehicle = new Creature(this, placement, x, y, 10);
    break;
   case 35:
    vehicle = new Creature(this, placement, x, y, 2);
    break;
   case 36:
    vehicle = new Creature(this, placement, x, y, 11);
    break;
   case 37:
    vehicle = new Creature(this, placement, x, y, 3);
    break;
   case 38:
    vehicle = new ChaseBehavior(this, placement, x, y, 12);
    System.out.println("Megatron placement read");
    if(this.currentBoss != null && this.currentBoss.enemyType == 12) this.currentBoss = vehicle;
    break;
   case 42:
    vehicle = new DrillerBoss(this, placement, x, y, 13);

    // Every kind-42 boss rebuilds the volley shot player from the cached set 86.
    PaperDoll bulletAnimForm = createAnimationSet(86);
    volleyShotAnim = new AnimationPlayer();
    volleyShotAnim.setFrames(ScaleTables.volleyShotFrames, bulletAnimForm);

    this.currentBoss = vehicle;

    ((DrillerBoss) vehicle).sparkTemplate = sparkTemplate;
    if (levelIndex == 12) ((DrillerBoss) vehicle).mode = 1;

    // A DrillerBoss gets onAdded before attachTo, and again below as every vehicle does.
    vehicle.onAdded();
    ((DrillerBoss)vehicle).attachTo(placement);
    break;
   default:
    System.out.println("Unknown enemy spawn: " + (Integer.toString(placement.behavior)));
    vehicle = new Creature(this, placement, x, y, 1);
    break;
  }
  // health and maxHealth come from the placement. The target is the player.
  vehicle.health = (vehicle.maxHealth = placement.health);
  vehicle.onAdded();
  // Adding the vehicle to entities lets the first pass of collectNextWave find it through its
  // leader.
  entities.addElement(vehicle);
  vehicle.target = player;
  return vehicle;


 }
 /**
  * Returns the cached set when the id has been built. An unknown id returns null and caches
  * nothing, so later calls try again.
  */
 public final PaperDoll createAnimationSet(int type){
  Integer key = new Integer(type);
  PaperDoll s;
  if(spriteCache.containsKey(key)){
   return (PaperDoll)spriteCache.get(key);
  }
  s = null;
  switch(type){
   case 30: {
    s = new PaperDoll(30);
    PackedImage master = new PackedImage(31, 32);
    PackedImage alpha = new PackedImage(33, 34);
    PackedImage cannon = new PackedImage(35, 36);
    s.addSprite("optimus_master", master);
    s.addSprite("optimus_alpha", alpha);
    s.addSprite("optimus_cannon", cannon);
    spriteCache.put(key, s);
    break;
   }
   case 37: {
    s = new PaperDoll(37);
    PackedImage ship = new PackedImage(38, 39);
    PackedImage shadow = new PackedImage(40, 41);
    s.addSprite("ship", ship);
    s.addSprite("ship_shadow", shadow);
    spriteCache.put(key, s);
    break;
   }
   case 42: {
    s = new PaperDoll(42);
    PackedImage master = new PackedImage(43, 44);
    PackedImage alpha = new PackedImage(45, 46);
    s.addSprite("sentinel_master", master);
    s.addSprite("sentinel_alpha", alpha);
    spriteCache.put(key, s);
    break;
   }
   case 47: {
    s = new PaperDoll(47);
    PackedImage master = new PackedImage(48, 49);
    PackedImage shadow = new PackedImage(52, 53);
    s.addSprite("dreadbots_master", master);
    s.addSprite("dreadwind_shadow", shadow);
    PackedImage alpha = new PackedImage(50, 51);
    PackedImage electricity = new PackedImage(54, 55);
    s.addSprite("dreadwind_alpha", alpha);
    s.addSprite("dreadwind_electricity", electricity);
    spriteCache.put(key, s);
    break;
   }
   case 56: {
    s = new PaperDoll(56);
    PackedImage master = new PackedImage(57, 58);
    PackedImage alpha = new PackedImage(59, 60);
    s.addSprite("bumblebee_master", master);
    s.addSprite("bumblebee_alpha", alpha);
    spriteCache.put(key, s);
    break;
   }
   case 61: {
    s = new PaperDoll(61);
    PackedImage master = new PackedImage(62, 63);
    PackedImage alpha = new PackedImage(64, 65);
    PackedImage electricity = new PackedImage(66, 67);
    s.addSprite("mega_master", master);
    s.addSprite("megatron_alpha", alpha);
    s.addSprite("mega_electricity", electricity);
    spriteCache.put(key, s);
    break;
   }
   case 68: {
    s = new PaperDoll(68);
    PackedImage girder = new PackedImage(69, 70);
    PackedImage electricity = new PackedImage(71, 72);
    s.addSprite("girder", girder);
    s.addSprite("girder_electricity", electricity);
    spriteCache.put(key, s);
    break;
   }
   case 73: {
    s = new PaperDoll(73);
    PackedImage master = new PackedImage(74, 75);
    PackedImage alpha = new PackedImage(76, 77);
    s.addSprite("driller_master", master);
    s.addSprite("driller_alpha", alpha);
    spriteCache.put(key, s);
    break;
   }
   case 78:
    s = new PaperDoll(78);
    s.addSprite("driller_damage", new PackedImage(79, 80));
    spriteCache.put(key, s);
    break;
   case 81: {
    s = new PaperDoll(81);
    PackedImage master = new PackedImage(82, 83);
    PackedImage alpha = new PackedImage(84, 85);
    s.addSprite("shockwave_master", master);
    s.addSprite("shockwave_alpha", alpha);
    spriteCache.put(key, s);
    break;
   }
   case 86:
    s = new PaperDoll(86);
    s.addSprite("plasmaBlast", new PackedImage(87, 88));
    spriteCache.put(key, s);
    break;
   case 89:
    s = new PaperDoll(89);
    s.addSprite("crate", new PackedImage(90, 91));
    spriteCache.put(key, s);
    break;
   case 92:
    s = new PaperDoll(92);
    s.addSprite("electricity", new PackedImage(93, 94));
    spriteCache.put(key, s);
    break;
   case 98: {
    s = new PaperDoll(98);
    PackedImage paperdoll = new PackedImage(99, 100);
    PackedImage electricity = new PackedImage(101, 102);
    s.addSprite("generator_paperdoll", paperdoll);
    s.addSprite("generator_electricity", electricity);
    spriteCache.put(key, s);
    break;
   }
   default:
    break;
  }
  return s;
 }

 /**
  * The scroll band is a third of viewWidthFixed on each side of the current camera. waveIndex 1
  * makes the first pass collect enemies that already exist.
  */
 public final void beginFollow(Door anchor){
  // Example: a camera X of 1000 with a viewWidthFixed of 300 gives a band of 900..1100.
  maxScrollX = cameraPos.curX + (viewWidthFixed / 3);
  minScrollX = cameraPos.curX - (viewWidthFixed / 3);
  inGame = true;
  warningActive = false;


  waveIndex = 1;
  this.followTarget = anchor;
  collectNextWave();
 }

 // Collects the next wave of enemies bound to the followed anchor; ends the follow when none are left
 private void collectNextWave(){


  try{
   // The list is cleared on every call, so it holds only the wave being gathered.
   pendingRemovals.removeAllElements();
   if(waveIndex == 1){
    // Wave 1 uses kind-1 entities already in play whose leader's anchor is the followed anchor.
    for(int i = 0; i < entities.size(); i++){
     GameObject entity;
     entity = (GameObject)entities.elementAt(i);
     if(entity.kind != 1) continue;
     Vehicle vehicle;
     vehicle = (Vehicle)entity;
     if(vehicle.leader == null) continue;
     if(vehicle.leader.anchor == followTarget){
      vehicle.nextNode = followTarget;
      pendingRemovals.addElement(vehicle);
     }
    }
    waveIndex++;

    // waveIndex is already 2, so an empty first wave goes straight on to placement wave 2 and
    // cannot recurse again.
    if(pendingRemovals.size() == 0){
     collectNextWave();
     return;
    }
   } else {
    Vector placements = level.secondaryPlacements;
    // Later waves take enemy-kind placements whose subKind equals waveIndex and whose anchor is
    // the followed one. Placements stay in the list, and the rising waveIndex stops any wave from
    // being matched twice.
    for(int i = 0; i < placements.size(); i++){
     Door placement = (Door)placements.elementAt(i);
     switch(placement.behavior){
      default: continue;
      case 6:
      case 12:
      case 25:
      case 30:
      case 35:
      case 36:
      case 37:
      case 38:
      case 42:
       break;
     }
     if(placement.subKind == waveIndex){
      if(placement.anchor == followTarget){
       Vehicle enemy = createEntity(placement);
       enemy.nextNode = followTarget;
       enemy.reset();

       pendingRemovals.addElement(enemy);
      }
     }
    }
    // With no enemies left the follow ends. The camera jumps to the player when the player-centred
    // X is right of minScrollX, otherwise lastScrollX pins to the camera. The player is then shown
    // and stopped, and a warning appears.
    if(pendingRemovals.size() == 0){
     inGame = false;
     if(player.position.curX - GameEngine.scaleUp(viewWidth >> 1) > minScrollX)
      cameraPos.jumpTo(GameEngine.scaleDown(player.position.curX - GameEngine.scaleUp(viewWidth >> 1)),
                       GameEngine.scaleDown(player.position.curY - GameEngine.scaleUp(viewHeight >> 1)), GameEngine.scaleUp(30));
     else {
      lastScrollX = cameraPos.curX;
     }
     player.setVisible(true);
     player.velocity.curX = 0;
     player.velocity.curY = 0;
     warningActive = true;
     showWarning();

    }
    waveIndex++;
   }
  } catch(Exception e){
  }
 }

 public final void centreCameraOnPlayer(){
  // Example: a player X of 500 and a scaled half view of 120 place the camera at 380, within
  // 0..maxCameraX.
  cameraPos.curX = Math.min(maxCameraX, Math.max(0, player.position.curX - GameEngine.scaleUp(viewWidth >> 1)));
  cameraPos.curY = Math.min(maxCameraY, Math.max(0, player.position.curY - GameEngine.scaleUp(viewHeight >> 1)));
  // lastScrollX sits half of viewWidthFixed left of the camera.
  lastScrollX = cameraPos.curX - (viewWidthFixed >> 1);
 }
 /**
  * Draws only when the current boss has enemyType 13. In bossState 26 the shockwave shows a fixed
  * pose from volleyAimPoses by angleBand, otherwise its current animation plays.
  */
 public final void drawOverlay(GraphicsWrapper g){
  if(this.currentBoss != null && this.currentBoss.enemyType == 13){
   DrillerBoss boss = (DrillerBoss)this.currentBoss;
   MovingPoint camera = this.cameraPos;
   boss.placement.draw(g, camera);
   if(boss.bossState == 26){
    boss.shockwaveAnim.doll.draw(g, 0, ScaleTables.volleyAimPoses[boss.angleBand], GameApp.toInt(boss.anchor.curX - camera.curX),
                 GameApp.toInt(boss.anchor.curY - camera.curY), Graphics.TOP | Graphics.LEFT, 0);
   } else {
    boss.shockwaveAnim.drawAt(g, 0, GameApp.toInt(boss.anchor.curX - camera.curX), GameApp.toInt(boss.anchor.curY - camera.curY), Graphics.TOP | Graphics.LEFT, 0);
   }
   // The face is drawn only when bossState is non-zero and a strike has landed.
   if(boss.bossState  == 0 || !boss.struck) return;
   // Face sequences below 2 are placed from the tuning base point. Later sequences use fixed
   // screen coordinates, and both add drillerOffset.
   if(boss.faceAnim.currentSeq < 2){
    boss.faceAnim.draw(g, GameApp.toInt(TuningConstants.baseDrillerX + boss.drillerOffset.curX),
                GameApp.toInt(TuningConstants.baseDrillerY + boss.drillerOffset.curY), Graphics.HCENTER | Graphics.VCENTER, 0);
   } else {
    boss.faceAnim.draw(g, 59 + GameApp.toInt(boss.drillerOffset.curX),
                250 + GameApp.toInt(boss.drillerOffset.curY), Graphics.HCENTER | Graphics.VCENTER, 0);
   }
  }
 }

 /**
  * Picks the next screen per level. Levels 2 and 12 also pan to the root of the boss anchor chain,
  * set that root's behavior to 0 and mark the level cleared.
  */
 public final void chooseNextScreen(){
  // Levels 4, 9 and 13 go straight to state 3. Levels 2 and 12 only set nextScreen before the boss
  // branch below, and other levels change nothing.
  if(levelIndex == 4){
   nextScreen = 8;
   setState(3);
  } else if(levelIndex == 2){
   nextScreen = 4;
  } else if(levelIndex == 9){
   nextScreen = 15;
   setState(3);
  } else if(levelIndex == 12){
   nextScreen = 20;
  } else if(levelIndex == 13){
   if(this.currentBoss.enemyType == 5){
    nextScreen = 24;
    setState(3);
   } else {
    nextScreen = 25;
    setState(3);
   }
  }
  if(levelIndex == 2 || levelIndex == 12){
   DrillerBoss boss;
   Door root;
   boss = (DrillerBoss)this.currentBoss;
   root = boss.placement.anchor;

   // Follows anchor links up to the placement that has no anchor.
   while(root.anchor != null){
    root = root.anchor;
   }
   root.behavior = 0;
   // Pans so the root sits half a view plus half the fighter box width from the camera's left
   // edge, at the boss placement's Y.
   cameraPos.setTarget(GameApp.toInt(root.position.curX - (viewWidthFixed >> 1) - (TuningConstants.fighterBoxWidth >> 1)),
             GameApp.toInt(boss.placement.position.curY), 30);
   cleared = true;
   setState(2);

   player.setVisible(true);
   // The player's hit box is reset to the tuning depth, with its top at offsetY plus half that
   // depth.
   player.hitBottom = TuningConstants.playerHitDepth;
   player.hitTop = player.offsetY + (TuningConstants.playerHitDepth >> 1);
   return;
  }
 }
 /**
  * The camera target returns to the start point from load step 6. The stats take the player's
  * health and clear power before the snapshot is applied.
  */
 public final void restart(){
  this.cameraTarget.copyFrom(this.scrollPoint);
  stats.health = player.health;
  stats.power = 0;
  statsSnapshot.copyFrom(stats);
  resetLevel();

 }

 /**
  * Speakers 0 and 1 slide the camera to the player. Otherwise level 9 slides to the first
  * behavior-15 placement, level 14 jumps to spawnPoint, and other levels slide to spawnPoint.
  * onPlayerHit(1) then hides the player and sets lastState 1 for update.
  */
 public final void panToSpeaker(int speaker){
  switch(speaker){
   case 0:
   case 1: cameraPos.startSlide(GameEngine.scaleDown(player.position.curX - GameEngine.scaleUp(viewWidth >> 1)),
        GameEngine.scaleDown(player.position.curY - GameEngine.scaleUp(viewHeight >> 1)), 15);
   break;
   default:
    if(levelIndex == 9) {
     Door e = findEnemy(15);
     cameraPos.startSlide(GameEngine.scaleDown(e.position.curX - GameEngine.scaleUp(viewWidth >> 1)),
         GameEngine.scaleDown(e.position.curY - GameEngine.scaleUp(viewHeight >> 1)), 15);
    } else if (levelIndex == 14) {
     cameraPos.jumpTo(GameEngine.scaleDown(spawnPoint.curX - GameEngine.scaleUp(viewWidth >> 1)),
         GameEngine.scaleDown(spawnPoint.curY - GameEngine.scaleUp(viewHeight >> 1)), GameEngine.scaleUp(10));
    } else {
     cameraPos.startSlide(GameEngine.scaleDown(spawnPoint.curX - GameEngine.scaleUp(viewWidth >> 1)),
         GameEngine.scaleDown(spawnPoint.curY - GameEngine.scaleUp(viewHeight >> 1)), 15);
    }
   break;
  }
  onPlayerHit(1);
 }

 public final void onBack(int step){
  switch(nextScreen){
   default: break;
   case 4:
   case 15:
   case 19:
   case 20:
   case 24:
   case 25:

    // nextScreen 19 counts only when a cutscene exists.
    if(nextScreen == 19 && cutscene == null) break;
    cleared = true;
    // The scroll band is recentred on the player, one third of viewWidthFixed either way.
    maxScrollX = player.position.curX - (viewWidthFixed >> 1) + (viewWidthFixed / 3);
    minScrollX = player.position.curX - (viewWidthFixed >> 1) - (viewWidthFixed / 3);
    player.setVisible(false);
    player.stance = 0;
    // The boss is deactivated, and ship and chase bosses are sent to their state 1.
    this.currentBoss.active = false;

    if(this.currentBoss.enemyType == 5){
     ((EnemyShip)this.currentBoss).enterState(1);
    }
    if(this.currentBoss.enemyType == 12){
     ((ChaseBehavior)this.currentBoss).enterState(1);
    }
    break;
  }

  // The HUD returns unless nextScreen is 21 or 28.
  if(nextScreen != 21 && nextScreen != 28){
   showHud();
  }
  // After screens 4 and 20 the driller boss goes to state 19 and the screen returns to state 2.
  if(nextScreen == 4 || nextScreen == 20){
   DrillerBoss boss;
   boss = (DrillerBoss)this.currentBoss;
   boss.setBossState(19);
   cleared = true;
   showHud();
   setState(2);
  }
  super.onBack(step);
 }

 /**
  * Always hides the player and stores nextCase in lastState, which update's state 2 and 3 branches
  * read. Case 2 on level 9 moves the boss to the first behavior-16 placement. Case 3 targets the
  * camera on the player and shows them again.
  */
 public final void onPlayerHit(int nextCase){
  getPlayer().setVisible(false);

  switch(nextCase){
   default:

    break;

   case 2:
    if(levelIndex == 9) {
     Door e = findEnemy(16);
     this.currentBoss.bodyAnimator.start(1, 2, -1);
     this.currentBoss.position.jumpTo(GameEngine.scaleDown(e.position.curX),
              GameEngine.scaleDown(e.position.curY), GameEngine.scaleUp(5));
    }
   break;

   case 3:
    cameraPos.setTarget(GameEngine.scaleDown(player.position.curX - GameEngine.scaleUp(viewWidth >> 1)),
            GameEngine.scaleDown(player.position.curY - GameEngine.scaleUp(viewHeight >> 1)), 15);
    getPlayer().setVisible(true);
    break;
  }
  lastState = nextCase;
 }
}
