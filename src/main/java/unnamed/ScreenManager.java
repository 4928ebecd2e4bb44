/*
 * Builds menu screens from binary resources, keeps them on a stack and switches between them. The
 * constructor reads a schema of typed fields once. loadScreen then creates the Screen subclass for
 * a name and reads its widget tree, applying the schema defaults and loading each widget's image
 * or font through imageCache. A requested switch waits until update(long) sees loadingDrawn; after
 * that the old screen stays current, disabled, until it reports stage 1. runActions interprets
 * comma-separated widget commands, and render tiles a scrolling background behind a hidden screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenManager implements TuningConstants {
    /**
     * Schema read by loadFieldDefs, giving each entry's name, type and default value. Screen files
     * refer to these entries by index.
     */
    private SaveField[] fieldDefs;
    /**
     * Fixed-point background offset. It falls from 0 toward minus one tile and then wraps back to
     * 0, and scrollY does the same.
     */
    public int scrollX;
    public Screen currentScreen;
    /**
     * The screen that becomes current once currentScreen reports stage 1.
     */
    public Screen pendingScreen;
    /**
     * Screens beneath the current one. Paused ones are still painted under it.
     */
    public Stack screenStack;
    /**
     * The name waiting to be loaded by update(long). It can also hold returnToHub or returnToShop,
     * which that method handles specially.
     */
    public String nextScreenName;
    public int width;
    public int height;
    /**
     * requestScreen and queueReturnToHub clear this flag, and update(long) acts on nextScreenName
     * only once it is true again.
     */
    public boolean loadingDrawn = false;
    /**
     * Keyed by image name. It holds a CachedImage for widget types 0, 2, 3 and 4 and for hub maps,
     * and a PackedImage for types 1 and 5.
     */
    public Hashtable imageCache;
    public int scrollY;
    /**
     * Fixed-point pixels per time unit. It is set to 1/40, so the background moves one pixel per
     * 40 units of elapsed time.
     */
    public int scrollRate;
    public com.ea.sdk.ImageWrapper backgroundTile;
    public GameApp app;

    /**
     * fraction is fixed point: 0 gives start and one gives end. For example, a half between 10 and
     * 20 gives 15.
     */
    public static int interpolate(int start, int end, int fraction) {
        return start + GameApp.fixedMul(end - start, fraction);
    }

    // Reads a variable-length integer, 7 bits per byte, low bits first.
    private static int readVarInt(DataInputStream in) {
        int value = 0;
        int shift = 0;
        byte b = 0;
        try {
            while (((b = in.readByte()) & 0x80) != 0) {
                value |= (b & 0x7f) << shift;
                shift += 7;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The last byte has its top bit clear and is ORed in whole. For example, bytes 0x96 0x01
        // give 0x16 | 1 << 7 = 150.
        return value | b << shift;
    }

    private static SaveField readField(DataInputStream in, String key, String type) {
        SaveField field = null;
        try {
            if (type.compareTo("string") == 0) {
                field = new SaveField(key, in.readUTF().intern());
            } else {
                if (type.compareTo("byte") == 0) {
                    field = new SaveField(key, in.readByte());
                } else {
                    if (type.compareTo("short") == 0) {
                        field = new SaveField(key, in.readShort());
                    } else {
                        if (type.compareTo("int") == 0) {
                            field = new SaveField(key, in.readInt());
                        } else {
                            if (type.compareTo("long") == 0) {
                                field = new SaveField(key, in.readLong());
                            } else {
                                if (type.compareTo("number") == 0) {
                                    field = new SaveField(key, readVarInt(in));
                                } else {
                                    // Unknown type names read no bytes and give an empty string
                                    // value.
                                    if (type.compareTo("boolean") != 0 && type.compareTo("bool") != 0) {
                                        field = new SaveField(key, "");
                                    } else {
                                        field = new SaveField(key, in.readBoolean());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The type is stored so that readWidget can read per-widget overrides with the same
        // encoding.
        field.type = type;
        return field;
    }

    public ScreenManager(GameApp app, int width, int height) {
        this.app = app;
        this.screenStack = new Stack();
        this.width = width;
        this.height = height;
        // This must run before any loadScreen, because readWidget relies on fieldDefs.
        loadFieldDefs();
        new SdkBootstrap();
        lastTime = 0L;
        backgroundTile = com.ea.sdk.ResourceStream.loadImage(406);
        scrollRate = GameApp.fixedDivide(1, 40);
    }

    public final void loadFieldDefs() {
        // Calling this again also empties the image cache.
        this.imageCache = new Hashtable(20);
        try {
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(254);
            DataInputStream in = new DataInputStream(stream);
            // Layout: a varint count of UTF type names, then a varint count of fields, each being
            // a UTF name, a byte index into typeNames and a value in that type's encoding.
            int typeCount = readVarInt(in);
            String[] typeNames = new String[typeCount];
            for (int i = 0; i < typeCount; i++) {
                typeNames[i] = in.readUTF().intern();
            }
            int fieldCount = readVarInt(in);
            this.fieldDefs = new SaveField[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                this.fieldDefs[i] = readField(in, in.readUTF().intern(), typeNames[in.readByte()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onLoadStart runs before any widget is read, and onLoaded runs after the whole tree is built.
     * The stream starts with the design width and height (contentWidth, contentHeight) and the
     * top-level widget count, all varints.
     */
    public final Screen loadScreen(String name) {
        Screen ret = createScreen(name);
        ret.name = name;
        ret.onLoadStart();
        ret.width = this.width;
        ret.height = this.height;
        Vector children = new Vector();
        // The screen's resource is found by its name plus .bin.
        int resourceId = GameApp.indexOf(new StringBuffer().append(name).append(".bin").toString());
        try {
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(resourceId);
            DataInputStream in = new DataInputStream(stream);
            ret.contentWidth = readVarInt(in);
            ret.contentHeight = readVarInt(in);
            int count = readVarInt(in);
            for (int i = 0; i < count; i++) {
                children.addElement(readWidget(in, ret, this.fieldDefs));
            }
            // Layouts are updated only after every top-level widget has been read.
            ret.children = new Widget[children.size()];
            for (int i = 0; i < children.size(); i++) {
                Widget w = (Widget) children.elementAt(i);
                w.updateLayout();
                ret.children[i] = w;
            }
            ret.onLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // readWidget may already have picked and focused the active child, in which case it is
        // focused again here.
        if (ret.activeChild != null) {
            ret.activeChild.focus();
        }
        return ret;
    }

    private Widget readWidget(DataInputStream in, Screen screen, SaveField[] defaults) {
        Widget ret = new Widget("");
        ret.screen = screen;
        // Each widget starts with all schema defaults, and the file's overrides then replace some
        // of them.
        for (int i = 0; i < defaults.length; i++) {
            ret.applyAttribute(defaults[i]);
        }
        // Attribute indices follow until -1.
        int id = readVarInt(in);
        while (id != -1) {
            // ids index the schema, and each override is read with that field's type.
            SaveField fieldDef = defaults[id];
            ret.applyAttribute(readField(in, fieldDef.name, fieldDef.type));
            id = readVarInt(in);
        }
        // An empty image name means there is nothing to load, so the switch below takes the
        // default branch.
        if (ret.image.length() == 0) {
            ret.type = -1;
        }
        // Types 1 and 5 store a PackedImage in imageCache, while the other types store a
        // CachedImage. If one image name is used by both kinds, the cast fails. Type 0 also checks
        // the screen's registry, but registry hits are not copied into imageCache.
        switch (ret.type) {
            case 0:
                if (this.imageCache.containsKey(ret.image)) {
                    ret.content = ((CachedImage) this.imageCache.get(ret.image)).image;
                    break;
                } else if (screen.registry.containsKey(ret.image)) {
                    ret.content = ((CachedImage) screen.registry.get(ret.image)).image;
                    break;
                } else {
                    int pngId = GameApp.indexOf(new StringBuffer().append(ret.image).append(".png").toString());
                    System.out.println(new StringBuffer().append("loading image : ").append(ret.image).append(" returned : ").append(pngId).toString());
                    ret.content = com.ea.sdk.ResourceStream.loadImage(pngId);
                    this.imageCache.put(ret.image, new CachedImage(ret.content));
                    break;
                }
            case 1:
            case 5:
                if (this.imageCache.containsKey(ret.image)) {
                    ret.grid = (PackedImage) this.imageCache.get(ret.image);
                    break;
                } else {
                    int pngId = GameApp.indexOf(new StringBuffer().append(ret.image).append(".png").toString());
                    int pckId = GameApp.indexOf(new StringBuffer().append(ret.image).append(".pck").toString());
                    System.out.println(new StringBuffer().append("loading image : ").append(ret.image).toString());
                    System.out.println(new StringBuffer().append("PNG : ").append(pngId).append(" PCK : ").append(pckId).toString());
                    ret.grid = new PackedImage(pngId, pckId);
                    this.imageCache.put(ret.image, ret.grid);
                    break;
                }
            case 2:
            case 3:
            case 4:
                if (this.imageCache.containsKey(ret.image)) {
                    ret.font = ((CachedImage) this.imageCache.get(ret.image)).font;
                    break;
                } else {
                    try {
                        int pngId = GameApp.indexOf(new StringBuffer().append(ret.image).append(".png").toString());
                        int rffId = GameApp.indexOf(new StringBuffer().append(ret.image).append(".rff").toString());
                        byte[] fontData = com.ea.sdk.ResourceStream.readAll(rffId);
                        // content is loaded before loadFont because the font is built on that
                        // sprite sheet. On failure the error is printed and the widget keeps no
                        // font.
                        ret.content = com.ea.sdk.ResourceStream.loadImage(pngId);
                        ret.font = new ObjectHolder(FontBridge.loadFont(ret.content, fontData));
                        // The font and its sprite sheet are cached together, so later widgets with
                        // this name reuse both.
                        this.imageCache.put(ret.image, new CachedImage(ret.font, ret.content));
                        break;
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("error in menu ").append(screen.name).toString());
                        System.out.println(new StringBuffer().append("with image ").append(ret.image).toString());
                        break;
                    }
                }
            default:
                break;
        }
        // Children are read depth first, so each subtree is fully loaded before its parent
        // registers itself on the screen.
        int childCount = readVarInt(in);
        for (int i = 0; i < childCount; i++) {
            Widget child = readWidget(in, screen, defaults);
            child.parent = ret;
            ret.children.addElement(child);
            ret.childrenByName.put(child.name, child);
        }
        // The first widget registered under a name keeps it. Children register before their
        // parents, so a nested widget wins over an ancestor with the same name.
        if (!screen.childrenByName.containsKey(ret.name)) {
            screen.childrenByName.put(ret.name, ret);
        }
        // Only the first qualifying type 5 widget in read order becomes the active child.
        if (ret.type == 5 && screen.activeChild == null) {
            boolean vis = ret.visible;
            Widget parent = ret.parent;
            while (parent != null) {
                if (!parent.visible) {
                    vis = false;
                }
                parent = parent.parent;
            }
            if (vis) {
                screen.activeChild = ret;
                ret.focus();
            }
        }
        return ret;
    }

    public final void activatePending() {
        Screen next = loadScreen(this.nextScreenName);
        // The current screen is pushed and disabled, and the new one waits as pendingScreen. With
        // no current screen, the new one is shown at once.
        if (this.currentScreen != null) {
            this.screenStack.push(this.currentScreen);
            this.pendingScreen = next;
            this.currentScreen.disableAll();
        } else {
            showScreen(next);
        }
        this.nextScreenName = null;
    }

    public final void requestScreen(String name) {
        // ingame is loaded at once, without waiting for the loading text to be drawn.
        if (name.equals("ingame")) {
            this.nextScreenName = name;
            activatePending();
            return;
        }
        this.nextScreenName = name;
        this.loadingDrawn = false;
        // Sets the current screen's stage to 2 and clears allFinished. The switch itself waits for
        // update(long).
        if (this.currentScreen != null) {
            this.currentScreen.allFinished = false;
            this.currentScreen.stage = 2;
        }
    }

    public final void showScreen(Screen s) {
        System.out.println(new StringBuffer().append("Setting ").append(s.name).toString());
        // A current screen is disabled and pushed, and s waits as pending. Otherwise s is entered
        // and enabled at once.
        if (this.currentScreen != null) {
            this.currentScreen.disableAll();
            this.screenStack.push(this.currentScreen);
            this.pendingScreen = s;
            return;
        }
        this.currentScreen = s;
        this.currentScreen.onEnter();
        this.currentScreen.enableAll();
    }

    public final void popScreen() {
        // The current screen is not pushed back, so it is dropped when the popped screen takes
        // over. With an empty stack nothing happens.
        if (this.screenStack.size() > 0) {
            this.currentScreen.onLeave();
            this.pendingScreen = (Screen) this.screenStack.pop();
            this.currentScreen.paused = true;
            this.currentScreen.disableAll();
        }
    }

    public final void update(long time, int delta) {
        if (this.currentScreen != null) {
            Screen screen = this.currentScreen;
            screen.update(delta);
            // switch to the pending screen once the updated one reports state 1
            boolean finished = screen.stage == 1;
            if (this.pendingScreen != null && finished) {
                this.currentScreen = this.pendingScreen;
                // The new screen is entered and enabled only now, after the old one has finished.
                this.currentScreen.onEnter();
                this.currentScreen.enableAll();
                this.pendingScreen = null;
            }
        }
    }

    private void renderScreens(com.ea.sdk.GraphicsWrapper g) {
        // Painting starts at the bottom of the stack, so the current screen paints last, on top.
        for (int i = 0; i < this.screenStack.size(); i++) {
            Screen s = (Screen) this.screenStack.elementAt(i);
            if (s.paused) {
                s.paint(g, 0, 0, 255);
            }
        }
        if (this.currentScreen != null) {
            this.currentScreen.paint(g, 0, 0, 255);
        }
    }

    public final void handleKey(KeyEvent event) {
        if (this.currentScreen != null) {
            this.currentScreen.handleKey(event);
        }
    }

    public final void handleTouch(PointerEvent event) {
        if (this.currentScreen != null) {
            this.currentScreen.handleTouch(event);
        }
    }

    public final boolean runActions(Screen screen, Widget target, String actionStr) {
        int actionCount = 1;
        // Counts commas, stopping at a comma in position 0 or at the end of the string. For
        // example, "a,b,c" gives 3 actions and "a,b," gives 2.
        int commaPos = actionStr.indexOf(',');
        while (commaPos > 0 && commaPos < actionStr.length() - 1) {
            commaPos = actionStr.indexOf(',', commaPos + 1);
            actionCount++;
        }
        String[] actions = new String[actionCount];
        int strStart = 0;
        int strEnd = actionStr.indexOf(',');
        int index = 0;
        if (strEnd == -1) {
            strEnd = actionStr.length();
        }
        while (index < actionCount) {
            actions[index] = actionStr.substring(strStart, strEnd);
            strStart = strEnd + 1;
            strEnd = actionStr.indexOf(',', strStart);
            if (strEnd == -1) {
                strEnd = actionStr.length();
            }
            index++;
        }
        boolean ret = false;
        for (int i = 0; i < actionCount; i++) {
            String act = actions[i];
            // The screen's own handler goes first, and a command it accepts skips the built-in
            // ones.
            if (screen.handleCommand(target, act)) {
                ret = true;
            } else {
                // play and exit return at once, so any actions after them are not run.
                if (act.compareTo("play") == 0) {
                    return true;
                }
                if (act.compareTo("exit") == 0) {
                    return true;
                }
                // back with nothing after it, length 5 or less, pops one screen through the
                // pending transition.
                if (act.startsWith("back")) {
                    if (act.length() <= 5) {
                        popScreen();
                    } else {
                        // "back name" pops straight to the named screen, calling onLeave on each
                        // screen left, with no pending transition. If no name matches, the stack
                        // is emptied and the last popped screen becomes current and is enabled.
                        String screenName = act.substring(5);
                        while (this.screenStack.size() > 0 && this.currentScreen.name.compareTo(screenName) != 0) {
                            this.currentScreen.onLeave();
                            this.currentScreen = (Screen) this.screenStack.pop();
                        }
                        this.currentScreen.enableAll();
                    }
                    ret = true;
                } else if (act.startsWith("set ")) {
                    // substring(4) drops the "set " prefix.
                    showScreen(loadScreen(act.substring(4)));
                    ret = true;
                } else if (act.startsWith("toggle ")) {
                    String toggleName = act.substring(7);
                    Widget toggled = (Widget) screen.childrenByName.get(toggleName);
                    if (toggled != null) {
                        // Flips the named widget between shown and hidden. An unknown name does
                        // nothing but still counts as handled.
                        if (toggled.hiding) {
                            toggled.show(0);
                        } else {
                            toggled.hide(0);
                        }
                    }
                    ret = true;
                } else if (act.startsWith("select ")) {
                    String selectName = act.substring(7);
                    Widget selWidget = (Widget) screen.childrenByName.get(selectName);
                    if (selWidget != null) {
                        // The previous active child, if any, is kept as previousActive and unfocused.
                        selWidget.previousActive = screen.activeChild;
                        if (screen.activeChild != null) {
                            screen.activeChild.unfocus();
                        }
                        selWidget.focus();
                        screen.activeChild = selWidget;
                        if (!selWidget.visible) {
                            screen.showChild(selWidget);
                        }
                    }
                } else if (act.compareTo("activate") == 0) {
                    // Runs the active child's navSelect as a fresh action list against the same
                    // screen.
                    runActions(screen, screen.activeChild, screen.activeChild.navSelect);
                } else if (act.startsWith("scroll_x ")) {
                    // the value is parsed but not applied
                    Integer.parseInt(act.substring(9));
                } else if (act.startsWith("scroll_y ")) {
                    // The parsed integer goes through GameApp.toFixed before it becomes the
                    // velocity.
                    target.velocity = GameApp.toFixed(Integer.parseInt(act.substring(9)));
                }
            }
        }
        // Only the screen's handler, back, set and toggle set the result; select, activate and the
        // scroll commands leave it unchanged.
        return ret;
    }

    public final void loadHubMaps() {
        // Preloads hub maps into imageCache under their bare names, so type 0 widgets using these
        // names take the cached image.
        loadHubMap("hub_map-1");
        loadHubMap("hub_map-2");
        loadHubMap("hub_map-3");
        loadHubMap("hub_map-5");
        loadHubMap("hub_map-4");
        loadHubMap("hub_map-6");
        loadHubMap("hub_map-7");
        loadHubMap("hub_map-8");
        loadHubMap("hub_map-9");
        loadHubMap("hub_map-10");
        loadHubMap("hub_map-11");
        loadHubMap("hub_map-12");
        loadHubMap("hub_map-13");
        loadHubMap("hub_map-14");
        loadHubMap("hub_map-chernobyl");
        loadHubMap("hub_map-moon");
        loadHubMap("hub_map-atlantic");
        loadHubMap("hub_map-dc");
        loadHubMap("hub_map-chicago");
        loadHubMap("hub_mapbacker");
    }

    private void loadHubMap(String name) {
        int id = GameApp.indexOf(new StringBuffer().append(name).append(".png").toString());
        // A negative index means there is no such resource, and the map is skipped.
        if (id >= 0) {
            this.imageCache.put(name, new CachedImage(com.ea.sdk.ResourceStream.loadImage(id)));
        }
    }

    /**
     * Copies the source into a new image of the same size, using Sprite.TRANS_MIRROR.
     */
    public static com.ea.sdk.ImageWrapper mirrorImage(com.ea.sdk.ImageWrapper source) {
        int width = source.getWidth();
        int height = source.getHeight();
        com.ea.sdk.ImageWrapper mirrored = com.ea.sdk.ResourceManager.createImage(width, height);
        mirrored.getGraphics().drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);
        return mirrored;
    }

    /**
     * Two passes: Sprite.TRANS_ROT90 into an image with swapped dimensions, then
     * Sprite.TRANS_MIRROR_ROT270 back into the source's dimensions, which turns the source upside
     * down.
     */
    public static com.ea.sdk.ImageWrapper flipVertically(com.ea.sdk.ImageWrapper source) {
        int width = source.getHeight();
        int height = source.getWidth();
        com.ea.sdk.ImageWrapper rotated = com.ea.sdk.ResourceManager.createImage(width, height);
        rotated.getGraphics().drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        width = source.getWidth();
        height = source.getHeight();
        com.ea.sdk.ImageWrapper result = com.ea.sdk.ResourceManager.createImage(width, height);
        result.getGraphics().drawRegion(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), Sprite.TRANS_MIRROR_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    public final void update(long now) {
        int elapsed;
        // Pending switches are handled only once the loading text has been drawn. The hub and shop
        // requests rebuild the stack so that the main screen sits beneath them.
        if (loadingDrawn && nextScreenName != null) {
            // returnToHub and returnToShop clear every screen and rebuild the stack, with main
            // beneath hub, or main and hub beneath shop, and then request the top screen the usual
            // way.
            if (nextScreenName.equals("returnToHub")) {
                nextScreenName = null;
                app.setState(2);
                clearScreens();
                screenStack.push(loadScreen(mainScreenName()));
                requestScreen("hub");
                update(1L, 1);
            } else if (nextScreenName.equals("returnToShop")) {
                nextScreenName = null;
                app.setState(2);
                clearScreens();
                screenStack.push(loadScreen(mainScreenName()));
                screenStack.push(loadScreen("hub"));
                requestScreen("shop");
            } else {
                activatePending();
            }
        }

        // The first call, with lastTime 0, counts as no time having passed.
        if (lastTime != 0L) {
            elapsed = (int) (now - lastTime);
        } else {
            elapsed = 0;
        }

        // Scroll the tiled background and wrap it after one tile
        scrollX -= elapsed * scrollRate;
        scrollY -= elapsed * scrollRate;
        // Wrap after a full tile width, and likewise after a full tile height.
        if (GameApp.toInt(scrollX) <= -backgroundTile.getWidth()) {
            // For example, with a 32-pixel tile, scrollX reaches -32 after 1280 time units and
            // starts again from 0.
            scrollX = 0;
        }

        if (GameApp.toInt(scrollY) <= -backgroundTile.getHeight()) {
            scrollY = 0;
        }

        // Screens receive the same elapsed time as the background.
        update(now, elapsed);
        lastTime = now;
    }

    public final void render(com.ea.sdk.GraphicsWrapper graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The caller's clip is saved first and restored after painting.
        graphics.setClip(0, 0, width, height);
        if (currentScreen != null && currentScreen.hidden) {
            // Tiles start at the negative scroll offset, so the pattern slides while still
            // covering the whole screen. It is drawn only behind a hidden current screen.
            for (int y = GameApp.toInt(scrollY); y < height; y += backgroundTile.getHeight()) {
                for (int x = GameApp.toInt(scrollX); x < width; x += backgroundTile.getWidth()) {
                    graphics.drawImage(backgroundTile, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        renderScreens(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final Screen createScreen(String name) {
        // main and main_nomg share MainMenuScreen, and level_intro and level_outro share
        // LevelIntroScreen. Any name not listed gives a plain Screen.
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

    public static int mapKeyCode(int keyCode) {
        // Listed codes map to 1, 4, 16, 8, 2, 32 or 64. 524288 and any unlisted code come back
        // unchanged.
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
        app.setState(2);
        // After clearScreens there is no current screen, so the request only waits for
        // loadingDrawn.
        clearScreens();
        requestScreen(mainScreenName());
    }

    public final void queueReturnToHub() {
        nextScreenName = "returnToHub";
        // update acts on this request only once loadingDrawn is true again.
        loadingDrawn = false;
    }

    public final void clearScreens() {
        screenStack.removeAllElements();
        currentScreen = null;
        System.gc();
    }

    private String mainScreenName() {
        // Picks main when more games are available, and main_nomg otherwise.
        return app.moreGames.isAvailable() ? "main" : "main_nomg";
    }

    /**
     * Holds 0 until the first update(long) stores a time.
     */
    private long lastTime;
    public boolean restartStory = false;
}
