package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class HelpScreen extends SoftKeyScreen implements TuningConstants
{
    private int helpVisible;
    private int scrollDirection;
    private long scrollTimer;
    
    public HelpScreen(ScreenManager scrMgr)
    {
        super(scrMgr);
    }
    
    public void onEnter()
    {
        // Stage restarts at 0, so keys are ignored until the screen reaches stage 1.
        stage = 0;
        scrollDirection = 0;
        helpVisible = 0;
        
        Widget fntSml = (Widget)childrenByName.get("fnt_sml");
        fntSml.text = com.ea.sdk.ResourceManager.getString(6, (com.ea.sdk.Text) null);
        
        Widget helpaboutWidget = (Widget)childrenByName.get("HELP/ABOUT");
        helpaboutWidget.text = com.ea.sdk.ResourceManager.getString(72, (com.ea.sdk.Text) null);
        
        Widget helpTxtBox = fntSml.parent;
        helpTxtBox.measure();
        hidden = true;
        activeChild = (Widget)childrenByName.get("arrows");
        activeChild.focus();
        
        setSoftKeyCodes(11, 2);
        setSoftKeyLabels("", "back");
        
        super.onEnter();
    }
    
    public boolean canClose()
    {
        // Defers to the screen on top of the stack; with an empty stack it refuses.
        if (Screen.game.screenStack.peek() != null)
        {
            return ((SoftKeyScreen)Screen.game.screenStack.peek()).canClose();
        }
        return false;
    }
    
    public void onAppPause()
    {
        scrollDirection = 0;
    }
    
    public boolean handleKey(KeyEvent key)
    {
        if (stage != 1) return false;
        long timeDown = Screen.game.app.lastTime - scrollTimer;
        // Releasing key 64 or 524288 closes the screen.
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
            scrollTimer = Screen.game.app.lastTime;
        }
        else if (key.keyCode == 2 && key.action == 0)
        {
            scrollDirection = -1;
            scrollTimer = Screen.game.app.lastTime;
        }
        else if ((key.keyCode == 1 || key.keyCode == 2) && key.action == 1)
        {
            // a short tap scrolls by a fixed step
            if (timeDown < 500L)
            {
                Widget txtBox = (Widget)childrenByName.get("textbox");
                Widget txtBoxTmp = txtBox;
                txtBox.scrollOffset += (scrollDirection * 5);
            }
            scrollDirection = 0;
        }
        KeyEvent tmp = key;
        Screen cSC = this;
        Widget rightArrow = (Widget)cSC.childrenByName.get("arrow_sm_r");
        Widget leftArrow = (Widget)cSC.childrenByName.get("arrow_sm_l");
        // The side arrows highlight while key 8 or 4 is down and return to focus on release.
        if (tmp.keyCode == 8 && tmp.action == 0)
        {
            rightArrow.highlight();
        }
        else if (tmp.keyCode == 4 && tmp.action == 0)
        {
            leftArrow.highlight();
        }
        else if (tmp.keyCode == 8 && tmp.action == 1)
        {
            rightArrow.focus();
        }
        else if (tmp.keyCode == 4 && tmp.action == 1)
        {
            leftArrow.focus();
        }
        return super.handleKey(key);
    }
    
    public void update(int time)
    {
        Widget txtBox = (Widget)childrenByName.get("textbox");
        Widget fntSml = (Widget)childrenByName.get("fnt_sml");
        // scrollOffset is fixed point. Held scrolling applies only while the offset lies between
        // height - drawHeight and 0. Example: time 50 adds direction * (5 << 8).
        if (GameApp.toIntLong(txtBox.scrollOffset) >= txtBox.height - fntSml.getDrawHeight()
        && txtBox.scrollOffset <= 0L)
        {
            txtBox.scrollOffset += (scrollDirection * (((int)(time) / 10) << 8));
        }
        if (txtBox.scrollOffset > 0L)
        {
            txtBox.scrollOffset = 0L;
        }
        // Example: text 300 high in a 200 box clamps the offset at -toFixed(100).
        if (fntSml.getDrawHeight() > txtBox.height
        && GameApp.toIntLong(txtBox.scrollOffset) < txtBox.height - fntSml.getDrawHeight())
        {
            txtBox.scrollOffset = -(GameApp.toFixed(fntSml.getDrawHeight() - txtBox.height));
        }
        
        super.update(time);
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("toggle helpabout"))
        {
            HelpScreen cSC = this;
            cSC.helpVisible = (cSC.helpVisible == 0 ? 1 : 0);
            Widget helpText = ((Widget)cSC.childrenByName.get("fnt_sml"));
            Widget helpabout = (Widget)cSC.childrenByName.get("HELP/ABOUT");
            // The old text is released before the other text is loaded.
            helpText.text = null;
            System.gc();
            helpText.text = com.ea.sdk.ResourceManager.getString(cSC.helpVisible == 0 ?
                6 : 5, (com.ea.sdk.Text) null);
            helpabout.text = com.ea.sdk.ResourceManager.getString(cSC.helpVisible == 0 ?
                72 : 12, (com.ea.sdk.Text) null);
            if (cSC.helpVisible == 1)
            {
                // The about page appends the MIDlet-Version attribute to its text.
                String version = SDKMIDlet.getProperty("MIDlet-Version");
                helpText.text = helpText.text.a(new com.ea.sdk.Text(version));
            }
            Widget txtBx = (Widget)cSC.childrenByName.get("textbox");
            // Switching pages returns to the top.
            txtBx.scrollOffset =0;
            txtBx.measure();
            return true;
        }
        return super.handleCommand(sender, command);
    }
    
    public void paintOverlay(Widget widget, int cX, int cY)
    {
        int bottom = cY + widget.getHeight();
        int height = bottom - cY;
        // Example: box 100 and content 400 give a thumb 25 high. An offset of -150 of maxY 300
        // puts it 75*150/300 = 37 below cY.
        int heightdiv = (widget.getHeight() * height) / widget.contentHeight;
        int maxY = widget.contentHeight - widget.getHeight();
        // scrollbar thumb position follows the scroll offset
        int thumbY = cY + (height - heightdiv) * -(int)GameApp.toIntLong(widget.scrollOffset) / maxY;
        Widget widget2;
        widget2 = (Widget)childrenByName.get("fillrect");
        if (stage == 1)
        {
            // The thumb moves only in stage 1; its height is always set.
            widget2.currentY = (short)thumbY;
        }
        widget2.height = (short)heightdiv;
    }
}
