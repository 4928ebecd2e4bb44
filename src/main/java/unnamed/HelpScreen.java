/*
 * Shows scrollable help or about text with a scrollbar thumb. onEnter loads the help strings and
 * resets the scroll state. handleKey records a scroll direction and a press time from keys 1 and
 * 2, highlights the page arrows and pops on the back keys. update moves the text each frame and
 * clamps scrollOffset between zero and the negated excess of text height over box height.
 * handleCommand swaps between help and about text, and paintOverlay sizes and places the thumb
 * from scrollOffset.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class HelpScreen extends SoftKeyScreen implements TuningConstants
{
    /**
     * 0 while the help text is shown and 1 while the about text and version are shown; only the
     * toggle command changes it after entry.
     */
    private int aboutVisible;
    /**
     * Either 1, -1 or 0, multiplied into both the per-frame scroll step in update and the tap
     * nudge in handleKey.
     */
    private int scrollDirection;
    /**
     * The app's lastTime at the press of key 1 or 2; on release it is compared with the current
     * time to tell a tap from a hold.
     */
    private long scrollPressTime;
    
    public HelpScreen(ScreenManager scrMgr)
    {
        super(scrMgr);
    }
    
    public void onEnter()
    {
        // With stage at 0, handleKey ignores all keys until stage becomes 1.
        stage = 0;
        scrollDirection = 0;
        aboutVisible = 0;
        
        Widget helpText = (Widget)childrenByName.get("fnt_sml");
        helpText.text = com.ea.sdk.ResourceManager.getString(6, null);
        
        Widget title = (Widget)childrenByName.get("HELP/ABOUT");
        title.text = com.ea.sdk.ResourceManager.getString(72, null);
        
        Widget textBox = helpText.parent;
        // The parent of the text is measured after the new string is set, so its size reflects
        // that string.
        textBox.measure();
        hidden = true;
        activeChild = (Widget)childrenByName.get("arrows");
        activeChild.focus();
        
        setSoftKeyCodes(11, 2);
        setSoftKeyLabels("", "back");
        
        super.onEnter();
    }
    
    public boolean canClose()
    {
        // Closing is decided by whichever screen is on top of the stack, and an empty stack gives
        // false.
        if (Screen.game.screenStack.peek() != null)
        {
            return ((SoftKeyScreen)Screen.game.screenStack.peek()).canClose();
        }
        return false;
    }
    
    public void onAppPause()
    {
        // Clearing the direction stops update from scrolling on while paused, when a key release
        // may never arrive.
        scrollDirection = 0;
    }
    
    public boolean handleKey(KeyEvent key)
    {
        if (stage != 1) return false;
        // This is computed before the branches, so on a release it still measures from the press
        // that set scrollPressTime.
        long heldTime = Screen.game.app.lastTime - scrollPressTime;
        // Releasing key 64 or 524288 pops this screen without passing the key to the base handler.
        if ((key.keyCode == 64 || key.keyCode == 524288) && key.action == 1)
        {
            Screen.game.popScreen();
            return true;
        }
        else if (key.keyCode == 1 && key.action == 0)
        {
            // Holding key 1 scrolls with direction 1 and key 2 with -1. Release stops the scroll,
            // after a one-off nudge of 5 when the key was held under 500 ms.
            scrollDirection = 1;
            scrollPressTime = Screen.game.app.lastTime;
        }
        else if (key.keyCode == 2 && key.action == 0)
        {
            scrollDirection = -1;
            scrollPressTime = Screen.game.app.lastTime;
        }
        else if ((key.keyCode == 1 || key.keyCode == 2) && key.action == 1)
        {
            // a short tap scrolls by a fixed step
            if (heldTime < 500L)
            {
                Widget textBox = (Widget)childrenByName.get("textbox");
                // Example: a 300 ms tap of key 2 leaves scrollDirection at -1, so -5 is added
                // here; update's clamps then keep the offset in range.
                textBox.scrollOffset += (scrollDirection * 5);
            }
            scrollDirection = 0;
        }
        Widget rightArrow = (Widget)childrenByName.get("arrow_sm_r");
        Widget leftArrow = (Widget)childrenByName.get("arrow_sm_l");
        // Keys 8 and 4 highlight an arrow on press and refocus it on release, and they still go on
        // to the base handler.
        if (key.keyCode == 8 && key.action == 0)
        {
            rightArrow.highlight();
        }
        else if (key.keyCode == 4 && key.action == 0)
        {
            leftArrow.highlight();
        }
        else if (key.keyCode == 8 && key.action == 1)
        {
            rightArrow.focus();
        }
        else if (key.keyCode == 4 && key.action == 1)
        {
            leftArrow.focus();
        }
        return super.handleKey(key);
    }
    
    public void update(int time)
    {
        Widget textBox = (Widget)childrenByName.get("textbox");
        Widget helpText = (Widget)childrenByName.get("fnt_sml");
        // Scrolling applies only while the offset lies between the bottom limit and zero. The step
        // is (time / 10) << 8, so a frame with time 40 moves by 4 << 8 = 1024 per unit of
        // direction.
        if (GameApp.toIntLong(textBox.scrollOffset) >= textBox.height - helpText.getDrawHeight()
        && textBox.scrollOffset <= 0L)
        {
            textBox.scrollOffset += (scrollDirection * ((time / 10) << 8));
        }
        // This caps the top: the offset never stays positive.
        if (textBox.scrollOffset > 0L)
        {
            textBox.scrollOffset = 0L;
        }
        // The bottom clamp applies only when the text is taller than the box. Example: draw height
        // 400 and box 100 pin the offset at -toFixed(300).
        if (helpText.getDrawHeight() > textBox.height
        && GameApp.toIntLong(textBox.scrollOffset) < textBox.height - helpText.getDrawHeight())
        {
            textBox.scrollOffset = -(GameApp.toFixed(helpText.getDrawHeight() - textBox.height));
        }
        
        super.update(time);
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("toggle helpabout"))
        {
            aboutVisible = (aboutVisible == 0 ? 1 : 0);
            Widget helpText = ((Widget)childrenByName.get("fnt_sml"));
            Widget title = (Widget)childrenByName.get("HELP/ABOUT");
            // Dropping the reference before System.gc() lets the old text be collected before the
            // replacement string is loaded.
            helpText.text = null;
            System.gc();
            // The help view uses text 6 with title 72, and the about view uses text 5 with title
            // 12.
            helpText.text = com.ea.sdk.ResourceManager.getString(aboutVisible == 0 ?
                6 : 5, null);
            title.text = com.ea.sdk.ResourceManager.getString(aboutVisible == 0 ?
                72 : 12, null);
            if (aboutVisible == 1)
            {
                // The about view ends with the MIDlet-Version property appended to its text.
                String version = SDKMIDlet.getProperty("MIDlet-Version");
                helpText.text = helpText.text.append(new com.ea.sdk.Text(version));
            }
            Widget textBox = (Widget)childrenByName.get("textbox");
            // Every toggle restarts the view at the top and re-measures the box for the new text.
            textBox.scrollOffset =0;
            textBox.measure();
            return true;
        }
        return super.handleCommand(sender, command);
    }
    
    public void paintOverlay(Widget widget, int x, int y)
    {
        int bottom = y + widget.getHeight();
        // This equals widget.getHeight(), because bottom is y plus that height.
        int boxHeight = bottom - y;
        // Example: box 100 and content 400 give a thumb 25 high. An offset of -150 of scrollRange
        // 300 puts it 75*150/300 = 37 below y.
        int thumbHeight = (widget.getHeight() * boxHeight) / widget.contentHeight;
        int scrollRange = widget.contentHeight - widget.getHeight();
        // scrollbar thumb position follows the scroll offset
        int thumbY = y + (boxHeight - thumbHeight) * -(int)GameApp.toIntLong(widget.scrollOffset) / scrollRange;
        Widget thumb;
        thumb = (Widget)childrenByName.get("fillrect");
        // The thumb is moved only while stage is 1, but its height is set on every paint.
        if (stage == 1)
        {
            thumb.currentY = (short)thumbY;
        }
        thumb.height = (short)thumbHeight;
    }
}
