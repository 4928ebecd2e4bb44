/*
 * Scrolls the story text upward from the bottom of the screen and then starts stage 0. The offset
 * is kept in GameApp's fixed-point form and copied to the text box's Y each update. Speed changes
 * with held keys, and the pause paths stop it. Finishing, by scrolling past the top, a skip key or
 * the start command, loads stage 0 and opens options.
 */
package unnamed;

public final class StoryIntroScreen extends SoftKeyScreen
  implements TuningConstants
{
  private int scrollOffset;
  private int scrollSpeed;
  /**
   * Speeds are fixed-point pixels per unit of delta: slow 1/90, normal 1/60, fast 1/10.
   */
  private static final int slowScrollSpeed = GameApp.fixedDiv(1, 90);
  private static final int normalScrollSpeed = GameApp.fixedDiv(1, 60);
  private static final int fastScrollSpeed = GameApp.fixedDiv(1, 10);
  
  private Widget textBox;
  /**
   * Ensures that the scroll-off check in update loads the stage only once.
   */
  private boolean storyFinished;
  
  public StoryIntroScreen(ScreenManager m)
  {
    super(m);
    this.hidden = true;
    this.storyFinished = false;
    // Starting at the screen height puts the text just below the bottom edge.
    this.scrollOffset = GameApp.toFixed(m.app.height);
  }
  
  public final void onEnter()
  {
    // restartStory is set by the pause menu's restart. It resets the scroll here and is cleared so
    // that a later entry resumes where it left off.
    if (Screen.game.restartStory)
    {
      this.scrollOffset = GameApp.toFixed(Screen.game.app.height);
      Screen.game.restartStory = false;
    }
    Widget storyText = (Widget)this.childrenByName.get("storyintro_text");
    storyText.text = com.ea.sdk.ResourceManager.getString(157, null);
    storyText.parent.measure();
    this.scrollSpeed = normalScrollSpeed;
    this.textBox = ((Widget)this.childrenByName.get("textbox"));
    this.textBox.currentY = ((short)GameApp.toInt(this.scrollOffset));
    
    setSoftKeyCodes(0, 9);
    setSoftKeyLabels("start", "pause");
    super.onEnter();
  }
  
  public final void onAppPause()
  {
    // Leaving the app resets any held-key speed back to normal.
    this.scrollSpeed = normalScrollSpeed;
  }
  
  public final void update(int delta)
  {
    // A delta above 300 counts as zero, so a long stall does not jump the text ahead.
    if (delta > 300) {
      delta = 0;
    }
    // e.g. delta = 30 moves the text up by 30 steps.
    this.scrollOffset -= this.scrollSpeed * delta;
    this.textBox.currentY = ((short)GameApp.toInt(this.scrollOffset));
    // the story ends once the text box has scrolled fully off the top
    if ((this.textBox.currentY < -this.textBox.getHeight()) && (!this.storyFinished))
    {
      this.storyFinished = true;
      Screen.game.app.loadStage(0);
      Screen.game.app.openOptions();
    }
    super.update(delta);
  }
  
  public final boolean handleKey(KeyEvent e)
  {
    if (this.stage != 1) {
      return false;
    }
    // Action 0 with key 2 speeds the scroll up and with key 1 slows it down; action 1 on either
    // key restores the normal speed.
    if ((e.action == 0) && (e.keyCode == 2))
    {
      this.scrollSpeed = fastScrollSpeed;
    }
    else if ((e.action == 0) && (e.keyCode == 1))
    {
      this.scrollSpeed = slowScrollSpeed;
    }
    else if ((e.action == 1) && ((e.keyCode == 1) || (e.keyCode == 2)))
    {
      this.scrollSpeed = normalScrollSpeed;
    }
    else if ((e.action == 1) && ((e.keyCode == 32) || (e.keyCode == 16)))
    {
      this.textBox.visible = false;
      this.storyFinished = true;
      Screen.game.app.loadStage(0);
      Screen.game.app.openOptions();
    }
    else if ((e.action == 1) && ((e.keyCode == 64) || (e.keyCode == 524288)))
    {
      // Speed 0 freezes the scroll while paused. Here stopAllSounds runs only when soundOn is
      // set, but the pause command always calls it.
      this.scrollSpeed = 0;
      if (Screen.game.app.settings.soundOn) {
        Screen.game.app.stopAllSounds();
      }
      Screen.game.requestScreen("pause");
    }
    return super.handleKey(e);
  }
  
  public final boolean handleCommand(Widget w, String command)
  {
    if (command.equals("start"))
    {
      this.textBox.visible = false;
      this.storyFinished = true;
      Screen.game.app.loadStage(0);
      Screen.game.app.openOptions();
    }
    else if (command.equals("pause"))
    {
      this.scrollSpeed = 0;
      Screen.game.app.stopAllSounds();
      Screen.game.requestScreen("pause");
    }
    return super.handleCommand(w, command);
  }
}
