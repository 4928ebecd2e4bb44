/*
 * Shown hidden, with the two soft keys set to the enable and disable commands; no other way out
 * exists, since canClose returns false. Key codes 32 and 16 on action 1 do the same as enabling,
 * and 64 the same as disabling. Both the key path and the command path write settings.soundOn
 * before startGame, so the choice is in place when the game starts.
 */
package unnamed;

/**
 * Sound choice prompt. Either answer sets settings.soundOn and starts the game.
 */
public final class SoundPromptScreen extends SoftKeyScreen
  implements TuningConstants
{
  private com.ea.sdk.Text soundPromptText;
  private boolean soundEnabledFlag;
  
  public SoundPromptScreen(ScreenManager m)
  {
    super(m);
    this.hidden = true;
    
    this.soundPromptText = com.ea.sdk.ResourceManager.getString(70, null);
    this.soundEnabledFlag = false;
  }
  
  public final void onEnter()
  {
    Widget w = (Widget)this.childrenByName.get("soundprompt_text");
    w.text = com.ea.sdk.ResourceManager.getString(218, null);
    w.measure();
    


    w = (Widget)this.childrenByName.get("SOUND");
    w.text = com.ea.sdk.ResourceManager.getString(215, null);
    
    setSoftKeyCodes(0, 1);
    setSoftKeyLabels("enable_sound", "disable_sound");
    



    super.onEnter();
  }
  
  public final boolean canClose()
  {
    return false;
  }
  
  public final boolean handleKey(KeyEvent e)
  {
    if (this.stage != 1) {
      return false;
    }
    // Only action 1 events are acted on; each event is still passed to the base handler
    // afterwards.
    if (e.action == 1) {
      if ((e.keyCode == 32) || (e.keyCode == 16))
      {
        Screen.game.app.settings.soundOn = true;
        Screen.game.app.startGame();
      }
      else if (e.keyCode == 64)
      {
        Screen.game.app.settings.soundOn = false;
        Screen.game.app.startGame();
      }
    }
    return super.handleKey(e);
  }
  
  public final boolean handleCommand(Widget w, String command)
  {
    if (command.equals("enable_sound"))
    {
      Screen.game.app.settings.soundOn = true;
      Screen.game.app.startGame();
    }
    else if (command.equals("disable_sound"))
    {
      Screen.game.app.settings.soundOn = false;
      Screen.game.app.startGame();
    }
    else if (w != null)
    {
      // result is unused
      w.name.equals("frame");
    }
    

    return super.handleCommand(w, command);
  }
  
  public final void paint(com.ea.sdk.GraphicsWrapper g, int x, int y, int alpha)
  {
    super.paint(g, x, y, alpha);
  }
}
