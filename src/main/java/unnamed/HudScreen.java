package unnamed;

public final class HudScreen extends SoftKeyScreen implements TuningConstants
{
    
    private AnimationPlayer engEffect;
    private AnimationPlayer lifeEffect;
    private AnimationPlayer deepEffect;
    private int lifeMask;
    private int deepCoverMask;
    private int lifeCounter;
    private int lastLifeWidth;
    private int bossFillWidth;
    private boolean initialized = false;
    private GameEngine gameModel;
    public static boolean tutorialActive = false;
    
    private Widget engBar;
    private Widget engSquare;
    private Widget lifeFill;
    private Widget lifeSpark;
    private Widget deepFill;
    
    public HudScreen(ScreenManager2 scrMgr)
    {
        super(scrMgr);
        gameModel = ((ScreenManager)scrMgr).engine.getStage();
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
        // While the stage menu is visible, transitions on every widget and its descendants are
        // cleared. The tutorial box and the boss bar keep theirs.
        if (Screen.game.engine.getStage().menuVisible)
        {
            for (int iter = 0; iter < children.length; ++iter)
            {
                Widget widget = children[iter];
                if (!(widget.name.equals("tutorial_box")) && !(widget.name.equals("boss_bar")))
                {
                    resetGlow(widget);
                }
            }
        }
        // The counter starts at the 250 threshold used by addLife.
        lifeCounter = 250;
        Widget lifeMaskWidget = (Widget)childrenByName.get("life-bar-mask");
        // The full mask sizes are read once from the layout. Every later fill is scaled against
        // these values.
        lifeMask = lifeMaskWidget.width;
        Widget deepMask = (Widget)childrenByName.get("deepcover-mask");
        deepCoverMask = deepMask.height;
        Widget bossFillWidget = (Widget)childrenByName.get("boss_fill_mask");
        bossFillWidth = bossFillWidget.width;
        
        engBar = (Widget)childrenByName.get("eng-bar");
        engSquare = (Widget)childrenByName.get("eng-square");
        lifeFill = (Widget)childrenByName.get("life-fill");
        lifeSpark = (Widget)childrenByName.get("life-spark");
        deepFill = (Widget)childrenByName.get("deep-fill");
        
        setSoftKeyCodes(6, 7);
        if (childrenByName.containsKey("warning_arrow_left"))
        {
            ((Widget)childrenByName.get("warning_arrow_left")).status = 2;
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

        // Tutorial keys swap these labels out; hideTutorial restores the same codes and labels.
        setSoftKeyLabelsWithAction("", "pause", "pause");
        
        updateDeepCover();
        updateLifeBar();
        // The fill is hidden and then lifeCounter is pushed to 1250 (250 + 1000). addLife
        // therefore shows it again at once and snaps the mask to lastLifeWidth.
        Widget lifeFillWidget = (Widget)childrenByName.get("life-fill");
        lifeFillWidget.visible = false;
        addLife(1000);
        
        initialized = true;
        
        super.onEnter();
    }
    
    public void onPause()
    {
        GameApp.commitKeyCount(0);
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("advance_tutorial"))
        {
            Screen.game.engine.getStage().triggerEvent();
        } else if (command.equals("dismiss_tutorial"))
        {
            Screen.game.engine.getStage().triggerEvent();
        } else if (command.equals("pause"))
        {
            GameApp.commitKeyCount(0);
            Screen.game.engine.getStage().pauseGame();
        }
        return super.handleCommand(sender, command);
    }
    
    
    public void update(int time)
    {
        GameEngine gameEng = ((ScreenManager)Screen.game).engine.getStage();
        // deep cover value runs up to 0x9c40
        int width = (deepCoverMask * gameEng.getPlayer().power) / 0x9c40;
        Widget deepFillChild = (Widget)childrenByName.get("deep-fill");
        
        // At full cover, the blink starts only once, and the soft key state follows every second
        // blink frame.
        if (width == deepCoverMask)
        {
            if (!deepFill.repeating && deepFill.frame == 0)
            {
                startBlink(deepFill);
            }
            Widget lsk = (Widget)childrenByName.get("lsk");
            Widget properties = (Widget)lsk.properties.get("softkeys");
            properties.activeState = (short)(deepFill.frame / 2);
        }
        Widget engOnes = (Widget)childrenByName.get("eng_ones");
        Widget engTens = (Widget)childrenByName.get("eng_tens");
        Widget engHundreds = (Widget)childrenByName.get("eng_hundreds");
        int energy = Screen.game.engine.introScreen.score;
        engOnes.frame = (short)(energy % 10);
        engTens.frame = (short)(energy / 10 % 10);
        engHundreds.frame = (short)(energy / 100 % 10);
        // A zero digit becomes frame 10 when a higher place is present. For 105 that gives ones 5,
        // tens frame 10 and hundreds 1. A leading zero stays frame 0.
        if (engOnes.frame == 0 && energy >= 10)
        {
            engOnes.frame = 10;
        }
        if (engTens.frame == 0 && energy >= 0x64)
        {
            engTens.frame = 10;
        }
        if (engHundreds.frame == 0 && energy >= 1000)
        {
            engHundreds.frame = 10;
        }
        updateLifeBar();
        updateDeepCover();
        GameEngine gameEng2 = ((ScreenManager)Screen.game).engine.getStage();
        // The boss bar is handled only outside the boss phase, and only in stage 1. It is shown or
        // hidden to match cleared.
        if (!gameEng2.isBossPhase())
        {
            GameLevelScreen gameScr = (GameLevelScreen)gameEng2;
            if (stage == 1)
            {
                Widget bossFill;
                bossFill = (Widget)childrenByName.get("boss_bar");
                if (!bossFill.visible && gameScr.cleared)
                {
                    bossFill.show(0);
                }
                else if (bossFill.visible && !gameScr.cleared)
                {
                    bossFill.hide(0);
                }
                
                if (gameScr.cleared)
                {
                    bossFill = (Widget)childrenByName.get("boss_fill_mask");
                    Widget bossFillDrain = (Widget)childrenByName.get("boss_fill_drain_mask");
                    Widget bossFillBar = (Widget)bossFill.children.elementAt(0);
                    // Example: width 100, frame 3 of 40 gives 7. When a nonzero frame rounds down
                    // to 0 (100*1/200), the width is forced to 2 so the bar stays visible.
                    int width2 = (bossFillWidth * gameScr.currentBoss.health) / gameScr.currentBoss.maxHealth;
                    if (gameScr.currentBoss.health > 0 && width2 == 0)
                    {
                        width2 = 2;
                        gameScr.currentBoss.barWidth = width2;
                    }
                    bossFillDrain.visible = width2 > 0;
                    bossFillBar.visible = width2 > 0;
                    bossFill.width = (short)width2;
                    // the drain bar shrinks one step per update towards the fill
                    if (gameScr.currentBoss.barWidth > width2)
                    {
                        --gameScr.currentBoss.barWidth;
                    }
                    else
                    {
                        gameScr.currentBoss.barWidth = width2;
                    }
                    bossFillDrain.width = (short)(gameScr.currentBoss.barWidth);
                    bossFillBar.currentX = (short)width2;
                }
            }
        }
        // This runs after updateLifeBar, so a drop detected this frame has already reset the
        // counter.
        this.addLife(time);
        
        // A pulse starts only on widgets that have finished any blink and sit on their last frame.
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
        GameEngine gameEng = ((ScreenManager)Screen.game).engine.getStage();
        Widget lifeWidgetMask = (Widget)childrenByName.get("life-bar-mask");
        Widget lifeWidget = (Widget)childrenByName.get("life-bar");
        
        // Example: mask 80, damage 30 and armor 120 give originX - 80 + 20 + 1. Armor rating must
        // be nonzero.
        lifeWidget.currentX = (short)(lifeWidget.originX - lifeMask + (lifeMask * gameEng.getWeaponDamage()) / gameEng.getArmorRating() + 1);
        int width = (lifeMask * gameEng.getPlayer().health) / gameEng.getArmorRating();
        // Visibility follows the previous call's width, not the new one.
        lifeWidgetMask.visible = lastLifeWidth > 0;
        // The mask grows one pixel per call. On a drop it is not shrunk here: the fill is hidden
        // and the counter reset, and addLife snaps the width 250 time units later.
        if (width > lifeWidgetMask.width)
        {
            ++lifeWidgetMask.width;
        }
        else if (width < lastLifeWidth)
        {
            lifeCounter = 0;
            Widget lifeFillWidget = (Widget)childrenByName.get("life-fill");
            lifeFillWidget.visible = false;
        }
        lastLifeWidth = width;
        
        lifeWidgetMask.measure();
    }
    
    public void refreshLife()
    {
        GameEngine gameEng = ((ScreenManager)Screen.game).engine.getStage();
        Widget lifeWidgetMask = (Widget)childrenByName.get("life-bar-mask");
        // Sets the width at once, with no per-call stepping.
        lifeWidgetMask.width = (short)((lifeMask * gameEng.getPlayer().health) / gameEng.getArmorRating());
    }
    
    private void updateDeepCover()
    {
        GameEngine gameEng = ((ScreenManager)Screen.game).engine.getStage();
        Widget deepCoverWidget = (Widget)childrenByName.get("deepcover-mask");
        int width = (deepCoverMask * gameEng.getPlayer().power) / 0x9c40;
        // Visibility uses the unclamped width; once visible, the height is at least 4.
        deepCoverWidget.visible = width > 0;
        if (width < 4)
        {
            width = 4;
        }
        // The height grows one step per call but drops to a lower value immediately. The first
        // child follows its bottom edge.
        if (width > deepCoverWidget.height)
        {
            ++deepCoverWidget.height;
        }
        else
        {
            deepCoverWidget.height = (short)width;
        }
        Widget deepFillChild = (Widget)deepCoverWidget.children.elementAt(0);
        deepFillChild.currentY = deepCoverWidget.height;
    }
    
    public boolean handleTouch(PointerEvent pointer)
    {
        // Outside stage 1 every touch is reported as handled.
        if (stage == 1 && !super.handleTouch(pointer))
        {
            return false;
        }
        return true;
    }
    
    public boolean isConditionMet(KeyEvent key)
    {
        return super.isConditionMet(key);
    }
    
    static private void startBlink(Widget widget)
    {
        // A null widget is ignored. A widget that is already repeating keeps its current repeat
        // and only gets the new period.
        if (widget != null)
        {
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
    
    public void paint(com.ea.sdk.GraphicsWrapper g, int p0, int p1, int p2)
    {
        
        // Nothing is drawn while delayedActionTimer is nonzero. The effects are drawn after super
        // so they sit on top.
        if (Screen.game.engine.getStage().delayedActionTimer != 0)
        {
            return;
        }
        super.paint(g, p0, p1, p2);
        if (lifeEffect.playing)
        {
            lifeEffect.draw(g, 0, 0, 0x14, 0);
        }
        if (deepEffect.playing)
        {
            deepEffect.draw(g, 0, 0, 0x14, 0);
        }
        if (engEffect.playing)
        {
            engEffect.draw(g, 0, 0, 0x14, 0);
        }
        
        
    }
    
    public void triggerLifeFlash()
    {
        // Each flash passes its own first argument, 0, 1 or 2, to the shared lightning sprites.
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
    
    public void showTutorial(int iter)
    {
        tutorialActive = true;
        GameApp.commitKeyCount(0);
        // iter must index the chosen table: 0 to 4 in the boss phase, 0 to 5 otherwise.
        int[] boss4 = {221,224,227,231,230};
        int[] easy4 = {127,130,132,135,138,139};
        
        int[] textStrings = gameModel.isBossPhase() ? boss4 : easy4;
        
        Widget tutBox = (Widget)childrenByName.get("tutorial_box");
        Widget tutText = (Widget)childrenByName.get("tutorial_text");
        tutText.text = com.ea.sdk.ResourceManager.getString(textStrings[iter], (com.ea.sdk.Text)null);
        tutText.measure();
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
    
    public void onResume()
    {
        loadAssets();
    }
    
    public void setWarningState(int left)
    {
        if (childrenByName.containsKey("warning_sign"))
        {
            Widget wLeft = (Widget)childrenByName.get("warning_arrow_left");
            Widget wRight = (Widget)childrenByName.get("warning_arrow_right");
            Widget wExclaim = (Widget)childrenByName.get("warning_exclaim");
            Widget wBacker = (Widget)childrenByName.get("warning_backer");
            // 3 shows the left arrow, 2 the right arrow and 1 the exclamation mark. 0 hides
            // everything, and any other value shows only the backer.
            wLeft.visible = (left == 3);
            wRight.visible = (left == 2);
            wExclaim.visible = (left == 1);
            wBacker.visible = (left != 0);
        }
    }
    
    private void resetGlow(Widget widget)
    {
        // Recurses through all descendants.
        widget.transInType = 0;
        for (int iter = 0; iter < widget.children.size(); ++iter)
        {
            Widget child = (Widget)widget.children.elementAt(iter);
            resetGlow(child);
        }
    }
    
    private void addLife(int time)
    {
        lifeCounter += time;
        Widget lifeFillWidget = (Widget)childrenByName.get("life-fill");
        if (!lifeFillWidget.visible)
        {
            // The fill reappears once the counter reaches 250. At that moment the mask catches up
            // to the latest width in one step.
            lifeFillWidget.visible = lifeCounter >= 250;
            if (lifeFillWidget.visible)
            {
                Widget lifeFill = (Widget)childrenByName.get("life-bar-mask");
                lifeFill.width = (short)lastLifeWidth;
            }
        }
        else
        {
            lifeFillWidget.visible = lifeCounter >= 250;
        }
    }
    
    final void setSoftKeyLabelsWithAction(String left, String right, String action)
    {
        super.setSoftKeyLabelsWithAction(left, right, action);
    }
}
