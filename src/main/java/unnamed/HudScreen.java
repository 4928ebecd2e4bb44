/*
 * Runs the in-game HUD: the life bar, the deep cover gauge, a three-digit energon counter, the
 * boss health bar, warning signs, a tutorial box and three flash effects. onEnter registers this
 * screen as the engine's hud, does its one-time setup and primes the bars. update reads the
 * player, progress and boss values each frame, eases the masks toward their target sizes, runs the
 * life-fill timer and advances the effects. The trigger methods start a flash along with widget
 * blinks, and paint draws the base widgets followed by any playing flash. showTutorial and
 * hideTutorial swap the tutorial box and the soft keys and set the static tutorialActive flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HudScreen extends SoftKeyScreen implements TuningConstants
{
    
    /**
     * Flash players for energon, life and deep cover, built once in onEnter on the same frames and
     * sprite set. They are started with animations 2, 0 and 1 respectively.
     */
    private AnimationPlayer engEffect;
    private AnimationPlayer lifeEffect;
    private AnimationPlayer deepEffect;
    /**
     * The full width of life-bar-mask as first laid out, against which life is scaled.
     */
    private int lifeMaskWidth;
    /**
     * The full height of deepcover-mask, reached at a power of 40000.
     */
    private int deepCoverMaskHeight;
    /**
     * Time since the last life drop; the life fill stays hidden while it is below 250.
     */
    private int lifeFillTimer;
    /**
     * The life width computed by the previous updateLifeBar call, used to spot drops and as the
     * target of the snap in advanceLifeFill.
     */
    private int lastLifeWidth;
    /**
     * The full width of boss_fill_mask, against which boss health is scaled.
     */
    private int bossFillWidth;
    private boolean initialized = false;
    private GameEngine gameModel;
    /**
     * Static, so it is shared by every instance; it is true from showTutorial until hideTutorial.
     */
    public static boolean tutorialActive = false;
    
    /**
     * Looked up once in onEnter and reused every frame by pulseIfFull and the blink triggers.
     */
    private Widget engBar;
    private Widget engSquare;
    private Widget lifeFill;
    private Widget lifeSpark;
    private Widget deepFill;
    
    public HudScreen(ScreenManager scrMgr)
    {
        super(scrMgr);
        // The engine is captured here for onEnter and showTutorial; other methods fetch it again
        // through Screen.game.
        gameModel = scrMgr.app.getStage();
    }
    
    public void onEnter()
    {
        // Back from the pause menu the same HUD is current again; leaving the pause state cleared
        // the engine's hud, which its play update needs.
        gameModel.hud = this;
        // Setup runs once per instance. Later entries run only the base entry and return here, so
        // the sprites and mask sizes are not rebuilt.
        if (initialized)
        {
            super.onEnter();
            return;
        }
        // While the stage's menu is visible, the entry transition type is zeroed on every child
        // and its descendants, except the tutorial box and the boss bar.
        if (Screen.game.app.getStage().menuVisible)
        {
            for (int iter = 0; iter < children.length; ++iter)
            {
                Widget widget = children[iter];
                if (!(widget.name.equals("tutorial_box")) && !(widget.name.equals("boss_bar")))
                {
                    clearTransitions(widget);
                }
            }
        }
        // The timer starts at the 250 threshold used by advanceLifeFill.
        lifeFillTimer = 250;
        Widget lifeMaskWidget = (Widget)childrenByName.get("life-bar-mask");
        // The mask sizes as laid out become the full-scale values that all later bar sizes are
        // computed from.
        lifeMaskWidth = lifeMaskWidget.width;
        Widget deepMask = (Widget)childrenByName.get("deepcover-mask");
        deepCoverMaskHeight = deepMask.height;
        Widget bossFillWidget = (Widget)childrenByName.get("boss_fill_mask");
        bossFillWidth = bossFillWidget.width;
        
        engBar = (Widget)childrenByName.get("eng-bar");
        engSquare = (Widget)childrenByName.get("eng-square");
        lifeFill = (Widget)childrenByName.get("life-fill");
        lifeSpark = (Widget)childrenByName.get("life-spark");
        deepFill = (Widget)childrenByName.get("deep-fill");
        
        // Codes 6 and 7 are also what hideTutorial restores.
        setSoftKeyCodes(6, 7);
        if (childrenByName.containsKey("warning_arrow_left"))
        {
            ((Widget)childrenByName.get("warning_arrow_left")).transform = 2;
        }
        
        // the three flash effects share one sprite set
        PaperDoll lightning = new PaperDoll(135);
        lightning.addSprite("health_lightning", new PackedImage(136, 137));
        engEffect = new AnimationPlayer();
        engEffect.setFrames(ScaleTables.hudFlashFrames, lightning);
        lifeEffect = new AnimationPlayer();
        lifeEffect.setFrames(ScaleTables.hudFlashFrames, lightning);
        deepEffect = new AnimationPlayer();
        deepEffect.setFrames(ScaleTables.hudFlashFrames, lightning);

        setSoftKeyLabelsWithAction("", "pause", "pause");
        
        // Both gauges are primed before the life fill is hidden, so lastLifeWidth already holds
        // the current life.
        updateDeepCover();
        updateLifeBar();
        // The fill is hidden and then lifeFillTimer is pushed to 1250 (250 + 1000).
        // advanceLifeFill therefore shows it again at once and snaps the mask to lastLifeWidth.
        Widget lifeFillWidget = (Widget)childrenByName.get("life-fill");
        lifeFillWidget.visible = false;
        advanceLifeFill(1000);
        
        initialized = true;
        
        super.onEnter();
    }
    
    public void onLeave()
    {
        // The same call is made before pausing and when a tutorial is shown.
        GameApp.commitKeyCount(0);
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("advance_tutorial"))
        {
            // Both tutorial commands make the same call, and neither hides the box here.
            Screen.game.app.getStage().triggerEvent();
        } else if (command.equals("dismiss_tutorial"))
        {
            Screen.game.app.getStage().triggerEvent();
        } else if (command.equals("pause"))
        {
            GameApp.commitKeyCount(0);
            Screen.game.app.getStage().pauseGame();
        }
        return super.handleCommand(sender, command);
    }
    
    
    public void update(int time)
    {
        GameEngine gameEng = Screen.game.app.getStage();
        // deep cover value runs up to 40000
        int coverHeight = (deepCoverMaskHeight * gameEng.getPlayer().power) / 40000;
        
        if (coverHeight == deepCoverMaskHeight)
        {
            // The blink starts only if deepFill is not already repeating and sits on frame 0.
            // While the gauge is full, the left soft key's state follows deepFill.frame / 2.
            if (!deepFill.repeating && deepFill.frame == 0)
            {
                startBlink(deepFill);
            }
            Widget lsk = (Widget)childrenByName.get("lsk");
            Widget leftSoftKeys = (Widget)lsk.childrenByName.get("softkeys");
            leftSoftKeys.activeState = (short)(deepFill.frame / 2);
        }
        Widget engOnes = (Widget)childrenByName.get("eng_ones");
        Widget engTens = (Widget)childrenByName.get("eng_tens");
        Widget engHundreds = (Widget)childrenByName.get("eng_hundreds");
        int energy = Screen.game.app.progress.energon;
        // Example: energy 105 gives ones 5, tens 0 and hundreds 1. The tens digit then becomes
        // frame 10 because energy is at least 100, so frame 10 marks a zero with digits above it,
        // while frame 0 marks a leading zero.
        engOnes.frame = (short)(energy % 10);
        engTens.frame = (short)(energy / 10 % 10);
        engHundreds.frame = (short)(energy / 100 % 10);
        if (engOnes.frame == 0 && energy >= 10)
        {
            engOnes.frame = 10;
        }
        if (engTens.frame == 0 && energy >= 100)
        {
            engTens.frame = 10;
        }
        if (engHundreds.frame == 0 && energy >= 1000)
        {
            engHundreds.frame = 10;
        }
        updateLifeBar();
        updateDeepCover();
        // The boss bar is handled only while isBossPhase() is false, and that path requires the
        // engine to be a GameLevelScreen.
        if (!gameEng.isBossPhase())
        {
            GameLevelScreen gameScr = (GameLevelScreen)gameEng;
            if (stage == 1)
            {
                Widget bossBar;
                bossBar = (Widget)childrenByName.get("boss_bar");
                // While stage is 1, the bar is shown when cleared is true and hidden when it is
                // false.
                if (!bossBar.visible && gameScr.cleared)
                {
                    bossBar.show(0);
                }
                else if (bossBar.visible && !gameScr.cleared)
                {
                    bossBar.hide(0);
                }
                
                if (gameScr.cleared)
                {
                    Widget bossFillMask = (Widget)childrenByName.get("boss_fill_mask");
                    Widget bossFillDrain = (Widget)childrenByName.get("boss_fill_drain_mask");
                    Widget bossFillBar = (Widget)bossFillMask.children.elementAt(0);
                    // Example: width 80 and health 30 of 120 give 20. Any health above zero that
                    // rounds down to 0 is drawn as 2, and the drain width is set to 2 at once.
                    int fillWidth = (bossFillWidth * gameScr.currentBoss.health) / gameScr.currentBoss.maxHealth;
                    if (gameScr.currentBoss.health > 0 && fillWidth == 0)
                    {
                        fillWidth = 2;
                        gameScr.currentBoss.barWidth = fillWidth;
                    }
                    // At a fill width of 0, both the drain and the fill bar are hidden.
                    bossFillDrain.visible = fillWidth > 0;
                    bossFillBar.visible = fillWidth > 0;
                    bossFillMask.width = (short)fillWidth;
                    // the drain bar shrinks one step per update towards the fill
                    if (gameScr.currentBoss.barWidth > fillWidth)
                    {
                        --gameScr.currentBoss.barWidth;
                    }
                    else
                    {
                        gameScr.currentBoss.barWidth = fillWidth;
                    }
                    bossFillDrain.width = (short)gameScr.currentBoss.barWidth;
                    // The fill bar's X is set to the fill width, so it tracks the edge of the
                    // mask.
                    bossFillBar.currentX = (short)fillWidth;
                }
            }
        }
        // This runs after updateLifeBar, so a drop detected this frame has already reset the
        // timer.

        this.advanceLifeFill(time);
        
        // Each widget that has reached its last frame and is not already repeating starts looping
        // from frame 1.
        pulseIfFull(engBar);
        pulseIfFull(engSquare);
        pulseIfFull(lifeFill);
        pulseIfFull(lifeSpark);
        pulseIfFull(deepFill);
        
        lifeEffect.advance(time);
        deepEffect.advance(time);
        engEffect.advance(time);
        super.update(time);
    }
   
    private void updateLifeBar()
    {
        GameEngine gameEng = Screen.game.app.getStage();
        Widget lifeWidgetMask = (Widget)childrenByName.get("life-bar-mask");
        Widget lifeWidget = (Widget)childrenByName.get("life-bar");
        
        // The bar's X depends on weapon damage over armor. Example: mask 50, damage 10 and armor
        // 100 give originX - 50 + 5 + 1, which is originX - 44.
        lifeWidget.currentX = (short)(lifeWidget.originX - lifeMaskWidth + (lifeMaskWidth * gameEng.getWeaponDamage()) / gameEng.getArmorRating() + 1);
        // Example: mask 50, health 60 and armor 100 give a target width of 30.
        int lifeWidth = (lifeMaskWidth * gameEng.getPlayer().health) / gameEng.getArmorRating();
        // Visibility follows the previous call's width, so the mask hides one call after life
        // reaches zero.
        lifeWidgetMask.visible = lastLifeWidth > 0;
        // The mask grows one pixel per call. On a drop it is not shrunk here: the fill is hidden
        // and the timer reset, and advanceLifeFill snaps the width 250 time units later.
        if (lifeWidth > lifeWidgetMask.width)
        {
            ++lifeWidgetMask.width;
        }
        else if (lifeWidth < lastLifeWidth)
        {
            lifeFillTimer = 0;
            Widget lifeFillWidget = (Widget)childrenByName.get("life-fill");
            lifeFillWidget.visible = false;
        }
        lastLifeWidth = lifeWidth;
        
        lifeWidgetMask.measure();
    }
    
    public void refreshLife()
    {
        GameEngine gameEng = Screen.game.app.getStage();
        Widget lifeWidgetMask = (Widget)childrenByName.get("life-bar-mask");
        // The mask snaps straight to the current life, with no one-pixel easing and no hiding of
        // the fill.
        lifeWidgetMask.width = (short)((lifeMaskWidth * gameEng.getPlayer().health) / gameEng.getArmorRating());
    }
    
    private void updateDeepCover()
    {
        GameEngine gameEng = Screen.game.app.getStage();
        Widget deepCoverWidget = (Widget)childrenByName.get("deepcover-mask");
        int coverHeight = (deepCoverMaskHeight * gameEng.getPlayer().power) / 40000;
        // Visibility uses the unclamped height; once visible, the height is at least 4.
        deepCoverWidget.visible = coverHeight > 0;
        if (coverHeight < 4)
        {
            coverHeight = 4;
        }
        // The mask grows by one pixel per call but shrinks straight to the target.
        if (coverHeight > deepCoverWidget.height)
        {
            ++deepCoverWidget.height;
        }
        else
        {
            deepCoverWidget.height = (short)coverHeight;
        }
        Widget deepFillChild = (Widget)deepCoverWidget.children.elementAt(0);
        // The first child's Y follows the mask height, so the fill sits at the top edge of the
        // gauge.
        deepFillChild.currentY = deepCoverWidget.height;
    }
    
    public boolean handleTouch(PointerEvent pointer)
    {
        // False is returned only when stage is 1 and the base handler declines the touch; in any
        // other stage every touch is reported as handled.
        if (stage == 1 && !super.handleTouch(pointer))
        {
            return false;
        }
        return true;
    }
    
    public boolean handleKey(KeyEvent key)
    {
        return super.handleKey(key);
    }
    
    static private void startBlink(Widget widget)
    {
        if (widget != null)
        {
            // The period is set even when a repeat is already running, but startRepeat is called
            // only when none is.
            widget.repeatPeriod = 100;
            if (!widget.repeating)
            {
                widget.startRepeat(0, 1);
            }
        }
    }
    
    private static void pulseIfFull(Widget widget)
    {
        if (widget != null && !widget.repeating && widget.frame == widget.frameCount - 1)
        {
            widget.startRepeat(1, 1);
        }
    }
    
    public void paint(com.ea.sdk.GraphicsWrapper g, int x, int y, int alpha)
    {
        
        // Nothing is drawn while the stage's delayedActionTimer is nonzero.
        if (Screen.game.app.getStage().delayedActionTimer != 0)
        {
            return;
        }
        super.paint(g, x, y, alpha);
        // The flashes are drawn at 0, 0 from the top left, over the base widgets, in the order
        // life, deep cover, energon.
        if (lifeEffect.playing)
        {
            lifeEffect.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (deepEffect.playing)
        {
            deepEffect.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (engEffect.playing)
        {
            engEffect.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
        
        
    }
    
    public void triggerLifeFlash()
    {
        lifeEffect.start(0, 1, -1);
        startBlink(lifeFill);
        startBlink(lifeSpark);
    }
    
    public void triggerDeepFlash()
    {
        deepEffect.start(1, 1, -1);
        startBlink(deepFill);
    }
    
    public void triggerEngFlash()
    {
        engEffect.start(2, 1, -1);
        startBlink(engBar);
        startBlink(engSquare);
    }
    
    public void showTutorial(int tipIndex)
    {
        tutorialActive = true;
        GameApp.commitKeyCount(0);
        // tipIndex must index the chosen table: 0 to 4 in the boss phase, 0 to 5 otherwise.
        int[] drivingTipTexts = {221,224,227,231,230};
        int[] fightingTipTexts = {127,130,132,135,138,139};
        
        int[] tipTexts = gameModel.isBossPhase() ? drivingTipTexts : fightingTipTexts;
        
        Widget tutBox = (Widget)childrenByName.get("tutorial_box");
        Widget tutText = (Widget)childrenByName.get("tutorial_text");
        tutText.text = com.ea.sdk.ResourceManager.getString(tipTexts[tipIndex], null);
        tutText.measure();
        // The tutorial soft keys, codes 4 and 11, stay until hideTutorial restores 6, 7 and pause.
        showChild(tutBox);
        setSoftKeyCodes(4, 11);
        setSoftKeyLabelsWithAction("advance_tutorial", "", "dismiss_tutorial");
    }
    
    public void hideTutorial()
    {
        tutorialActive = false;
        Widget tutBox = (Widget)childrenByName.get("tutorial_box");
        hideChild(tutBox);
        setSoftKeyCodes(6, 7);
        setSoftKeyLabelsWithAction("", "pause", "pause");
    }
    
    public void onLoadStart()
    {
        loadAssets();
    }
    
    public void setWarningState(int warning)
    {
        // Only layouts that contain warning_sign are changed. A warning of 1 shows the
        // exclamation, 2 the right arrow and 3 the left, and any nonzero value shows the backer.
        if (childrenByName.containsKey("warning_sign"))
        {
            Widget wLeft = (Widget)childrenByName.get("warning_arrow_left");
            Widget wRight = (Widget)childrenByName.get("warning_arrow_right");
            Widget wExclaim = (Widget)childrenByName.get("warning_exclaim");
            Widget wBacker = (Widget)childrenByName.get("warning_backer");
            wLeft.visible = (warning == 3);
            wRight.visible = (warning == 2);
            wExclaim.visible = (warning == 1);
            wBacker.visible = (warning != 0);
        }
    }
    
    private void clearTransitions(Widget widget)
    {
        // The recursion is depth-first and zeroes only transInType, leaving transOutType as it
        // was.
        widget.transInType = 0;
        for (int iter = 0; iter < widget.children.size(); ++iter)
        {
            Widget child = (Widget)widget.children.elementAt(iter);
            clearTransitions(child);
        }
    }
    
    private void advanceLifeFill(int time)
    {
        lifeFillTimer += time;
        Widget lifeFillWidget = (Widget)childrenByName.get("life-fill");
        if (!lifeFillWidget.visible)
        {
            // Example: a drop resets the timer to 0, and once the update times add up to 250 the
            // fill reappears and the mask snaps to lastLifeWidth.
            lifeFillWidget.visible = lifeFillTimer >= 250;
            if (lifeFillWidget.visible)
            {
                Widget lifeBarMask = (Widget)childrenByName.get("life-bar-mask");
                lifeBarMask.width = (short)lastLifeWidth;

            }
        }
        else
        {
            // A fill that is already visible stays so, because only updateLifeBar, which also
            // hides the fill, resets the timer below 250.
            lifeFillWidget.visible = lifeFillTimer >= 250;
        }
    }
    
    final void setSoftKeyLabelsWithAction(String left, String right, String action)
    {
        // This only forwards to the base implementation.
        super.setSoftKeyLabelsWithAction(left, right, action);
    }
}
