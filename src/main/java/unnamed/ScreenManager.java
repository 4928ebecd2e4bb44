package unnamed;

/**
 * Screen stack manager with a tiled background that scrolls while the current screen is hidden.
 */
public final class ScreenManager extends ScreenManager2 implements TuningConstants {
    /**
     * Copies the source into a new image of the same size, using transform 2.
     */
    public static com.ea.sdk.ImageWrapper mirrorImage(com.ea.sdk.ImageWrapper source) {
        int width = source.getWidth();
        int height = source.getHeight();
        com.ea.sdk.ImageWrapper mirrored = com.ea.sdk.ResourceManager.createImage(width, height);
        mirrored.getGraphics().drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), 2, 0, 0, 20);
        return mirrored;
    }

    /**
     * Two passes: transform 5 into an image with swapped dimensions, then transform 4 back into
     * the source's dimensions.
     */
    public static com.ea.sdk.ImageWrapper rotateImage(com.ea.sdk.ImageWrapper source) {
        int width = source.getHeight();
        int height = source.getWidth();
        com.ea.sdk.ImageWrapper rotated = com.ea.sdk.ResourceManager.createImage(width, height);
        rotated.getGraphics().drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), 5, 0, 0, 20);
        width = source.getWidth();
        height = source.getHeight();
        com.ea.sdk.ImageWrapper result = com.ea.sdk.ResourceManager.createImage(width, height);
        result.getGraphics().drawRegion(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), 4, 0, 0, 20);
        return result;
    }

    public ScreenManager(GameApp app, int screenWidth, int screenHeight) {
        super(app, screenWidth, screenHeight);
        new SdkBootstrap();
        lastTime = 0L;
        canvasBuffer = com.ea.sdk.ResourceStream.loadImage(406);
        // Scroll rate per millisecond, as fixed-point 1/40.
        widgetsByName = GameApp.fixedDivide(1, 40);
    }

    public final void update(long now) {
        int elapsed;
        // Pending switches are handled only while busy. The hub and shop requests rebuild the
        // stack so that the main screen sits beneath them.
        if (busy && nextScreenName != null) {
            if (nextScreenName.equals("returnToHub")) {
                nextScreenName = null;
                engine.setState(2);
                clearScreens();
                screenStack.push(loadScreen(mainScreenName()));
                requestScreen("hub");
                // An immediate one-millisecond tick for the hub just switched to.
                update(1L, 1);
            } else if (nextScreenName.equals("returnToShop")) {
                nextScreenName = null;
                engine.setState(2);
                clearScreens();
                screenStack.push(loadScreen(mainScreenName()));
                screenStack.push(loadScreen("hub"));
                requestScreen("shop");
            } else {
                activatePending();
            }
        }

        // On the first call there is no previous time, so nothing scrolls.
        if (lastTime != 0L) {
            elapsed = (int) (now - lastTime);
        } else {
            elapsed = 0;
        }

        // Scroll the tiled background and wrap it after one tile
        frameCount -= elapsed * widgetsByName;
        sharedImageCache -= elapsed * widgetsByName;
        // Wrap after a full tile width; line 709 does the same for the tile height.
        if (GameApp.toInt(frameCount) <= -canvasBuffer.getWidth()) {
            frameCount = 0;
        }

        if (GameApp.toInt(sharedImageCache) <= -canvasBuffer.getHeight()) {
            sharedImageCache = 0;
        }

        update(now, elapsed);
        lastTime = now;
    }

    public final void render(com.ea.sdk.GraphicsWrapper graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Draw over the whole screen, then restore the caller's clip afterwards.
        graphics.setClip(0, 0, width, height);
        if (currentScreen != null && currentScreen.hidden) {
            // Start at the non-positive scroll offset so the tiles also cover the top and left
            // edges.
            for (int y = GameApp.toInt(sharedImageCache); y < height; y += canvasBuffer.getHeight()) {
                for (int x = GameApp.toInt(frameCount); x < width; x += canvasBuffer.getWidth()) {
                    graphics.drawImage(canvasBuffer, x, y, 20);
                }
            }
        }

        super.render(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final Screen createScreen(String name) {
        // "main" and "main_nomg" share one screen, as do level_intro and level_outro. Unknown
        // names get a plain Screen.
        if (name.compareTo("main") != 0 && name.compareTo("main_nomg") != 0) {
            if (name.compareTo("ingame") == 0) {
                return new HudScreen(this);
            } else if (name.equals("frontend")) {
                return new SplashScreen(this);
            } else if (name.equals("hub")) {
                return new LevelSelectScreen(this);
            } else if (name.equals("helpabout")) {
                return new HelpScreen(this);
            } else if (name.equals("levelend")) {
                return new ScoreScreen(this);
            } else if (name.equals("pause")) {
                return new PauseMenuScreen(this);
            } else if (name.equals("gameover")) {
                return new GameOverScreen(this);
            } else if (name.equals("dialog")) {
                return new TutorialScreen(this);
            } else if (name.equals("options")) {
                return new OptionsScreen(this);
            } else if (!name.equals("level_intro") && !name.equals("level_outro")) {
                if (name.equals("shop")) {
                    return new ItemShopScreen(this);
                } else if (name.equals("moregames")) {
                    return new GameplayScreen(this);
                } else if (name.equals("soundprompt")) {
                    return new SoundPromptScreen(this);
                } else if (name.equals("highscores")) {
                    return new HighScoresScreen(this);
                } else if (name.equals("story_intro")) {
                    return new StoryIntroScreen(this);
                } else {
                    return name.equals("language") ? new LanguageScreen(this) : new Screen(this);
                }
            } else {
                return new LevelIntroScreen(this);
            }
        } else {
            return new MainMenuScreen(this);
        }
    }

    /**
     * Remaps single-bit key codes to lower bits. Unlisted codes, and 524288, come back unchanged.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 512:
                keyCode = 1;
                break;
            case 2048:
                keyCode = 4;
                break;
            case 4096:
                keyCode = 16;
                break;
            case 8192:
                keyCode = 8;
                break;
            case 32768:
                keyCode = 2;
                break;
            case 131072:
                keyCode = 32;
                break;
            case 262144:
                keyCode = 64;
                break;
            case 524288:
                keyCode = 524288;
        }

        return keyCode;
    }

    public final boolean isReady() {
        // No current screen (a retry empties the stack before the level restarts) is not ready.
        if (currentScreen == null) {
            return false;
        } else {
            return currentScreen.stage == 1;
        }
    }

    public final void goToMainMenu() {
        engine.setState(2);
        clearScreens();
        requestScreen(mainScreenName());
    }

    public final void queueReturnToHub() {
        nextScreenName = "returnToHub";
        // update acts on this request only once busy is true again.
        busy = false;
    }

    public final void clearScreens() {
        screenStack.removeAllElements();
        currentScreen = null;
        System.gc();
    }

    private String mainScreenName() {
        return engine.subScreen.isAvailable() ? "main" : "main_nomg";
    }

    private long lastTime;
    public boolean active = false;
}
