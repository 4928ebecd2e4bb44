/*
 * Runs one screen of Widgets and routes ticks, keys, touches and paints to them through the shared
 * static ScreenManager. update() ticks every child and sets stage to 1 once none is active.
 * enableAll() sets stage 0 and disableAll() sets stage 2. Keys and touches go to activeChild, and
 * select actions wait for stage 1. Touch tracking measures horizontal drag so that scrolling
 * widgets fire only on a near-still release. show and hide commands form a focus stack through
 * each widget's previousActive. The constructor does not create children, so it must be assigned
 * before update(), handleTouch() or paint() run.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Screen implements TuningConstants {
    /**
     * Static, so it holds the manager passed to the most recently constructed Screen and is shared
     * by all screens.
     */
    public static ScreenManager game;
    /**
     * Receives key actions; while it is null, handleKey() ignores all input.
     */
    public Widget activeChild;
    public String name;
    public int contentWidth;
    public int contentHeight;
    public int width;
    public int height;
    /**
     * Press-to-release tracking used by handleTouch(). dragDistance sums absolute horizontal
     * movement and dragTime is the elapsed time since the press.
     */
    private int lastTouchX;
    private int touchStartX;
    private int dragDistance;
    private int flingVelocityX;
    private int flingVelocityY;
    /**
     * 0 after enableAll(), 1 once update() finds every child finished, 2 after disableAll().
     * Select actions require 1.
     */
    public int stage;
    private long pressTime;
    private long dragTime;
    public boolean allFinished;
    public boolean paused;
    public boolean hidden;
    /**
     * Index 0 is painted last, so it appears on top, and it is hit-tested first, so the topmost
     * widget gets a touch.
     */
    public Widget[] children;
    public Hashtable registry;
    /**
     * Name lookup used by the show and hide commands.
     */
    public Hashtable childrenByName;
    
    /**
     * Both tables start with a capacity of 20.
     */
    public Screen(final ScreenManager game) {
        Screen.game = game;
        this.paused = false;
        this.hidden = false;
        this.childrenByName = new Hashtable(20);
        this.registry = new Hashtable(20);
    }
    
    /**
     * Empty lifecycle hooks for subclasses to override.
     */
    public void onEnter() {
    }
    
    public void onLoaded() {
    }
    
    public void onLeave() {
    }
    
    public void onLoadStart() {
    }
    
    /**
     * allFinished starts true on every call and any active child clears it. stage is set to 1 here
     * but never set back, so a later active child does not undo it.
     */
    public void update(final int delta) {
        this.allFinished = true;
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i] == null) {
                System.out.println(new StringBuffer("Null item: ").append(this.name).toString());
            }
            this.children[i].tick(delta);
            if (this.children[i].isActive()) {
                this.allFinished = false;
            }
        }
        if (this.allFinished) {
            this.stage = 1;
        }
    }
    
    /**
     * Key codes are single bits: 1 up, 2 down, 4 left, 8 right, 16 select, 32 soft key 1, 64 soft
     * key 2. Only action 1 is handled; any other code or action returns false.
     */
    public boolean handleKey(final KeyEvent event) {
        final int keyCode = event.keyCode;
        if (event.action == 1 && this.activeChild != null) {
            switch (keyCode) {
                case 64: {
                    if (this.activeChild != null) {
                        return game.runActions(this, this.activeChild, this.activeChild.softKey2);
                    }
                    break;
                }
                case 32: {
                    return game.runActions(this, this.activeChild, this.activeChild.softKey1);
                }
                case 16: {
                    // Select is ignored until the widget's transitionState is 1 and the screen
                    // stage is 1.
                    if (this.activeChild.transitionState == 1 && this.stage == 1) {
                        return game.runActions(this, this.activeChild, this.activeChild.navSelect);
                    }
                    return false;
                }
                case 1: {
                    return game.runActions(this, this.activeChild, this.activeChild.navUp);
                }
                case 2: {
                    return game.runActions(this, this.activeChild, this.activeChild.navDown);
                }
                case 4: {
                    return game.runActions(this, this.activeChild, this.activeChild.navLeft);
                }
                case 8: {
                    return game.runActions(this, this.activeChild, this.activeChild.navRight);
                }
            }
        }
        return false;
    }
    
    /**
     * For example, press at x 100, drag to 110, then to 95: dragDistance becomes 10 + 15 = 25.
     * That is over 20, so a scrolling widget will not fire on release.
     */
    public boolean handleTouch(final PointerEvent pe) {
        switch (pe.type) {
            // A press resets the whole gesture so that distances from a previous touch do not
            // carry over.
            case 0: {
                this.lastTouchX = pe.x;
                this.pressTime = pe.time;
                this.dragTime = 0L;
                this.touchStartX = 0;
                this.dragDistance = 0;
                break;
            }
            case 1: {
                this.dragDistance += Math.abs(pe.x - this.lastTouchX);
                this.dragTime = pe.time - this.pressTime;
                this.lastTouchX = pe.x;
                break;
            }
            case 2: {
                this.flingVelocityX = (int)(0L / Math.max(this.dragTime, 1L));
                this.flingVelocityY = (int)(0L / Math.max(this.dragTime, 1L));
                this.dragTime = 0L;
                break;
            }
        }
        // activeChild is cleared before hit-testing, so a touch that hits nothing leaves no active
        // widget.
        final Widget previousActive = this.activeChild;
        this.activeChild = null;
        boolean actionRan = false;
        for (int i = 0; i < this.children.length; ++i) {
            final Widget widget = this.children[i];
            // Disabled, hidden or fully transparent children are skipped, and the first hit ends
            // the search.
            if (widget.enabled && widget.visible && widget.alpha > 0) {
                final Widget hitWidget = widget.findTarget(pe, 0, 0);
                if (hitWidget != null) {
                    this.activeChild = hitWidget;
                    break;
                }
            }
        }
        // True whenever either widget is non-null. The same widget hit again is therefore
        // unfocused and then refocused.
        if ((this.activeChild == null && previousActive != null) || (previousActive == null && this.activeChild != null) || (this.activeChild != null && previousActive != null)) {
            if (previousActive != null) {
                previousActive.unfocus();
            }
            if (this.activeChild != null) {
                this.activeChild.focus();
            }
        }
        // On release, a scrolling widget only fires if the touch barely moved
        if (pe.type == 2 && this.activeChild != null && this.activeChild.transitionState == 1 && this.stage == 1) {
            this.activeChild.unfocus();
            if (!this.activeChild.moving && this.activeChild.alpha > 0) {
                if (this.activeChild.scrolling) {
                    if (this.dragDistance < 20 && this.flingVelocityX < 100 && this.flingVelocityY < 100) {
                        actionRan = game.runActions(this, this.activeChild, this.activeChild.navSelect);
                    }
                }
                else {
                    actionRan = game.runActions(this, this.activeChild, this.activeChild.navSelect);
                }
            }
        }
        return actionRan;
    }
    
    /**
     * The prefix "show " or "hide " is 5 characters. For example, "show menu" looks up "menu". An
     * unknown name is ignored but still returns true; other commands return false so that
     * subclasses can handle them.
     */
    public boolean handleCommand(final Widget owner, final String command) {
        if (command.startsWith("show ")) {
            this.showNamed(command.substring(5));
            return true;
        }
        if (command.startsWith("hide ")) {
            this.hideNamed(command.substring(5));
            return true;
        }
        return false;
    }
    
    public final void showNamed(final String name) {
        final Widget widget = (Widget)this.childrenByName.get(name);
        if (widget != null) {
            this.showChild(widget);
        }
    }
    
    /**
     * Works as a stack. previousActive remembers the previous active widget, and hideChild() returns
     * focus to it if the hidden widget was focused.
     */
    public final void showChild(final Widget widget) {
        widget.show(0);
        widget.focus();
        // The old activeChild must be saved before it is replaced, or the stack link would point
        // to the new widget.
        widget.previousActive = this.activeChild;
        this.activeChild = widget;
    }
    
    public final void hideNamed(final String name) {
        final Widget widget = (Widget)this.childrenByName.get(name);
        if (widget != null) {
            this.hideChild(widget);
        }
    }
    
    /**
     * Only a focused widget with a saved previous widget hands focus back; otherwise activeChild
     * stays as it is, even if it is the widget being hidden.
     */
    public final void hideChild(final Widget widget) {
        if (widget.focused && widget.previousActive != null) {
            widget.previousActive.focus();
            this.activeChild = widget.previousActive;
        }
        widget.hide(0);
    }
    
    /**
     * Only visible children start their transition; hidden ones keep whatever state they had.
     */
    public final void enableAll() {
        this.stage = 0;
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].visible) {
                this.children[i].transitionIn(0L);
            }
        }
    }
    
    public final void disableAll() {
        this.stage = 2;
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].visible) {
                this.children[i].transitionOut(0L);
            }
        }
    }
    
    /**
     * Empty hook for subclasses.
     */
    public void onAppPause() {
    }
    
    /**
     * Saves the caller's clip, resets it to the full manager size before each child so one child's
     * clipping cannot affect the next, and restores it at the end.
     */
    public void paint(final GraphicsWrapper g, final int x, final int y, final int alpha) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        for (int i = this.children.length - 1; i >= 0; --i) {
            final Widget widget = this.children[i];
            g.setClip(0, 0, game.width, game.height);
            if (widget.visible) {
                this.paintChild(g, widget, x, y, alpha);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
    
    /**
     * Recurses through the widget tree. Each level adds its offset and current position to the
     * parent origin and scales alpha. For example, parent alpha 255 with widget alpha 128 gives
     * 255 * 128 / 255 = 128, and a negative widget alpha counts as 0.
     */
    private void paintChild(final GraphicsWrapper g, final Widget widget, final int x, final int y, final int alpha) {
        try {
            int baseX = widget.offsetX + x;
            int baseY = widget.offsetY + y;
            final int effectiveAlpha = alpha * Math.max(widget.alpha, 0) / 255;
            int drawX = baseX + widget.currentX;
            int drawY = baseY + widget.currentY;
            int anchor;
            // Text types 2 and 4 align through the anchor. Other types shift drawX and drawY by
            // their own size and always use Graphics.TOP | Graphics.LEFT.
            switch (widget.type) {
                case 2:
                case 4: {
                    if ((widget.alignment & Graphics.HCENTER) != 0) {
                        anchor = Graphics.TOP | Graphics.HCENTER;
                    }
                    else if ((widget.alignment & Graphics.RIGHT) != 0) {
                        anchor = Graphics.TOP | Graphics.RIGHT;
                    }
                    else {
                        anchor = Graphics.TOP | Graphics.LEFT;
                    }
                    if ((widget.alignment & Graphics.VCENTER) != 0) {
                        int lines = 1;
                        if (widget.type == 4) {
                            // For wrapped text, lineOffsets[0] is used as the line count, the same
                            // value passed to drawWrapped.
                            lines = widget.lineOffsets[0];
                        }
                        FontBridge.setRenderer(widget.font.getValue());
                        // Centres the text block. For example, 3 lines at line height 12 moves
                        // drawY up by 18.
                        drawY -= lines * FontBridge.lineHeight() / 2;
                        break;
                    }
                    // Bottom alignment lifts text by one line height, even for multi-line wrapped
                    // text.
                    if ((widget.alignment & Graphics.BOTTOM) != 0) {
                        FontBridge.setRenderer(widget.font.getValue());
                        drawY -= FontBridge.lineHeight();
                        break;
                    }
                    break;
                }
                default: {
                    if ((widget.alignment & Graphics.HCENTER) != 0) {
                        // For example, a widget 40 wide that is centred starts 20 left of its
                        // point.
                        drawX -= widget.getWidth() / 2;
                    }
                    else if ((widget.alignment & Graphics.RIGHT) != 0) {
                        drawX -= widget.getWidth();
                    }
                    if ((widget.alignment & Graphics.VCENTER) != 0) {
                        drawY -= widget.getHeight() / 2;
                    }
                    else if ((widget.alignment & Graphics.BOTTOM) != 0) {
                        drawY -= widget.getHeight();
                    }
                    anchor = Graphics.TOP | Graphics.LEFT;
                    break;
                }
            }
            final int cx = g.getClipX();
            final int cy = g.getClipY();
            final int cw = g.getClipWidth();
            final int ch = g.getClipHeight();
            // Repeats the content in contentWidth by contentHeight steps until the widget size is
            // covered, so the last tile may run past it; both steps must be positive.
            if (widget.drawTiled) {
                for (int h = 0; h < widget.getHeight(); h += widget.contentHeight) {
                    for (int w = 0; w < widget.getWidth(); w += widget.contentWidth) {
                        drawShape(g, widget, drawX + w, drawY + h, effectiveAlpha, anchor);
                    }
                }
            }
            else {
                drawShape(g, widget, drawX, drawY, effectiveAlpha, anchor);
            }
            if (widget.children.size() > 0) {
                for (int j = widget.children.size() - 1; j >= 0; --j) {
                    final Widget child = (Widget)widget.children.elementAt(j);
                    // Each child starts from this widget's clip, and masking then limits it to the
                    // widget's rectangle.
                    g.setClip(cx, cy, cw, ch);
                    if (child.visible) {
                        if (widget.mask) {
                            GameApp.clipRect(g, drawX, drawY, widget.getWidth(), widget.getHeight());
                        }
                        // The vertical scroll offset is converted from fixed point and shifts
                        // every child.
                        this.paintChild(g, child, (int)(drawX + GameApp.toIntLong(0L)), (int)(drawY + GameApp.toIntLong(widget.scrollOffset)), effectiveAlpha);
                    }
                }
                g.setClip(cx, cy, cw, ch);
                // The overlay hook is called only for scrolling widgets that have children, after
                // the clip has been restored.
                if (widget.scrolling) {
                    this.paintOverlay(widget, drawX, drawY);
                }
            }
        }
        catch (Exception ex) {
            // An error is logged and painting continues with the remaining siblings.
            ex.printStackTrace();
            System.out.println(new StringBuffer("Rending error ").append(widget.name).append(widget.text).toString());
        }
    }
    
    private static void drawShape(final GraphicsWrapper g, final Widget widget, final int x, final int y, final int alpha, final int anchor) {
        // Only fully opaque widgets are drawn
        if (alpha < 255) {
            return;
        }
        try {
            // These reserved names take precedence over the widget type and draw a solid shape in
            // colorValue at the widget's size.
            if (widget.name.compareTo("fillrect") == 0) {
                g.setColor(widget.colorValue);
                g.fillRect(x, y, widget.getWidth(), widget.getHeight());
                return;
            }
            if (widget.name.equals("right_triangle")) {
                g.setColor(widget.colorValue);
                // The vertices are top-left, bottom-left and middle-right, so the triangle points
                // right.
                g.fillTriangle(x, y, x, y + widget.getHeight(), x + widget.getWidth(), y + widget.getHeight() / 2);
                return;
            }
            if (widget.name.equals("left_triangle")) {
                g.setColor(widget.colorValue);
                g.fillTriangle(x, y + widget.getHeight() / 2, x + widget.getWidth(), y, x + widget.getWidth(), y + widget.getHeight());
                return;
            }
            if (widget.name.compareTo("up_triangle") == 0) {
                g.setColor(widget.colorValue);
                g.fillTriangle(x + widget.getWidth() / 2, y, x, y + widget.getHeight(), x + widget.getWidth(), y + widget.getHeight());
                return;
            }
            if (widget.name.compareTo("down_triangle") == 0) {
                g.setColor(widget.colorValue);
                g.fillTriangle(x, y, x + widget.getWidth(), y, x + widget.getWidth() / 2, y + widget.getHeight());
                return;
            }
            switch (widget.type) {
                case 0: {
                    // Draws the whole image with the widget's transform at the aligned point.
                    g.drawRegion(widget.content, 0, 0, widget.content.getWidth(), widget.content.getHeight(), widget.transform, x, y, anchor);
                    break;
                }
                case 1:
                case 5: {
                    // Picks a cell row by activeState and a column by frame. For example,
                    // activeState 2, 4 columns and frame 1 gives cell 9.
                    final int cellIndex = widget.activeState * widget.grid.sheetColumns[0] + widget.frame;
                    widget.grid.draw(g, x, y, cellIndex, anchor);
                    break;
                }
                case 3:
                case 2: {
                    FontBridge.setRenderer(widget.font.getValue());
                    if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
                        // Right-aligned text is nudged 30 left and 2 up.
                        FontBridge.drawText(widget.text, x - 30, y - 2, anchor);
                        break;
                    }
                    FontBridge.drawText(widget.text, x, y, anchor);
                    break;
                }
                case 4: {
                    FontBridge.setRenderer(widget.font.getValue());
                    FontBridge.drawWrapped(widget.text, widget.lineOffsets, 1, widget.lineOffsets[0], x, y, anchor);
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(widget.name);
            ex.printStackTrace();
        }
    }
    
    /**
     * Empty hook that receives a scrolling widget's draw origin, for subclasses to draw on top of
     * it.
     */
    public void paintOverlay(final Widget widget, final int x, final int y) {
    }
}
