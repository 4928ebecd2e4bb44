/*
 * Pause menu used both during play (app state 3) and outside it. In state 3, resume and restart
 * act on the running stage. Otherwise the screen is hidden and closes itself with popScreen, with
 * restart passed on through the restartStory flag. The sound and vibration toggles change the
 * shared settings and relabel themselves at once. The show and hide prompt commands swap the soft
 * keys between the prompt's confirm and cancel commands and the default none and resume.
 */
package unnamed;

public final class PauseMenuScreen extends SoftKeyScreen
  implements TuningConstants
{
  public PauseMenuScreen(ScreenManager m)
  {
    super(m);
  }
  
  public final void onLoaded()
  {
    // With no active child after loading, the first onEnter focuses resume; later entries keep the
    // last focused button.
    activeChild = null;
  }
  
  public final void onEnter()
  {
    if (activeChild == null)
      (this.activeChild = (Widget)this.childrenByName.get("btn_resume")).focus();

    if (Screen.game.app.getState() != 3)
      this.hidden = true;
    setButtonLabel("btn_resume", 149);
    setButtonLabel("btn_restart", 147);
    setButtonLabel("btn_sound", 215);
    setButtonLabel("btn_vibration", 236);
    setButtonLabel("btn_help", 73);
    setButtonLabel("btn_exit", 142);
    Widget w = (Widget)this.childrenByName.get("PAUSED");
    w.text = com.ea.sdk.ResourceManager.getString(125, null);
    w = (Widget)this.childrenByName.get("restart_text");
    w.text = com.ea.sdk.ResourceManager.getString(148, null);
    w.measure();

    w = (Widget)this.childrenByName.get("RESTART?");
    w.text = com.ea.sdk.ResourceManager.getString(147, null);
    w = (Widget)this.childrenByName.get("QUIT");
    w.text = com.ea.sdk.ResourceManager.getString(142, null);
    w = (Widget)this.childrenByName.get("quit_text");
    w.text = com.ea.sdk.ResourceManager.getString(143, null);
    w.measure();
    
    // The background scroller is shown only when the menu itself is visible, which is in state 3.
    if (this.childrenByName.containsKey("bg_scroller"))
    {
      w = (Widget)this.childrenByName.get("bg_scroller");
      w.visible = (!this.hidden);
    }
    updateToggleLabels();
    setSoftKeyCodes(0, 1);
    setSoftKeyLabels("none", "resume");
    super.onEnter();
  }
  
  /**
   * The label text is set on the button's first child; a button missing from the layout is
   * skipped.
   */
  private void setButtonLabel(String buttonName, int labelID)
  {
    if (this.childrenByName.containsKey(buttonName))
    {
      Widget b = (Widget)this.childrenByName.get(buttonName);
      b = (Widget)b.children.elementAt(0);
      b.text = com.ea.sdk.ResourceManager.getString(labelID, null);
    }
  }
  
  public final boolean handleKey(KeyEvent e)
  {
    if (this.stage != 1) {
      return false;
    }
    boolean consumed = super.handleKey(e);
    // Only key codes 64 and 524288, on action 1 and not already consumed by the base handler, take
    // the resume path.
    if ((!consumed) && ((e.keyCode == 64) || (e.keyCode == 524288)) && (e.action == 1))
    {
      // In state 3 the stage resumes itself. Otherwise the menu pops, with playSound(432) only when
      // settings.soundOn is set.
      if (Screen.game.app.getState() == 3)
      {
        Screen.game.app.getStage().resumeGame();
      }
      else
      {
        if (Screen.game.app.settings.soundOn) {
          Screen.game.app.playSound(432);
        }
        Screen.game.popScreen();
      }
      consumed = true;
    }
    return consumed;
  }
  
  /**
   * Always false, so the menu does not close through the generic close path; it leaves only
   * through its commands.
   */
  public final boolean canClose()
  {
    return false;
  }
  
  public final boolean handleCommand(Widget w, String command)
  {
    if (command.equals("exit"))
    {
      if (Screen.game.app.getState() != 3) {
        Screen.game.app.playSound(432);
      }
      // The state is set to 2 before going to the main menu.
      Screen.game.app.setState(2);
      Screen.game.goToMainMenu();
      return true;
    }


    if (command.equals("resume"))
    {
      if (Screen.game.app.getState() == 3)
      {
        Screen.game.app.getStage().resumeGame();
      }
      else
      {
        Screen.game.app.playSound(432);
        Screen.game.popScreen();
      }
      return true;
    }
    
    if (command.equals("restart"))
    {
      if (Screen.game.app.getState() == 3)
      {
        Screen.game.app.getStage().restart();
      }
      else
      {
        // The flag makes StoryIntroScreen reset its scroll position on its next onEnter. This
        // branch then falls through to the base handleCommand instead of returning.
        Screen.game.restartStory = true;
        Screen.game.app.playSound(432);
        Screen.game.popScreen();
      }
    }
    else if (command.equals("toggle sound"))
    {
      Screen.game.app.settings.toggleSound();
      Screen.game.app.playSound(435);
      updateToggleLabels();
      return true;
    }
    
    if (command.equals("toggle vibration"))
    {
      Screen.game.app.settings.toggleVibration();
      
      // Vibration pulses once as feedback only when the toggle has just turned it on.
      if (Screen.game.app.settings.vibrationOn) {
        Screen.game.app.vibrate(100);
      }
      updateToggleLabels();
      return true;
    }
    
    if (command.equals("show restartprompt"))
    {
      setSoftKeyCodes(0, 1);
      setSoftKeyLabels("restart", "hide restartprompt");
    }
    else if (command.equals("show quitprompt"))
    {
      setSoftKeyCodes(0, 1);
      setSoftKeyLabels("exit", "hide quitprompt");
    }
    else if ((command.equals("hide restartprompt")) || (command.equals("hide quitprompt")))
    {
      setSoftKeyCodes(0, 1);
      setSoftKeyLabels("none", "resume");
    }
    return super.handleCommand(w, command);
  }
  
  private void updateToggleLabels()
  {
    SaveRecord settings = Screen.game.app.settings;
    
    // Both labels are null-checked, and the text is chosen from the current settings flags.
    Widget label = (Widget)this.childrenByName.get("Sound");
    if (label != null) {
      label.text = com.ea.sdk.ResourceManager.getString(settings.soundOn ? 217 : 216, null);
    }
    label = (Widget)this.childrenByName.get("Vibration");
    if (label != null) {
      label.text = com.ea.sdk.ResourceManager.getString(settings.vibrationOn ? 238 : 237, null);
    }
  }
  
  public final void update(int dt)
  {
    super.update(dt);
  }
}
