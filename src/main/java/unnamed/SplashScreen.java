/*
 * Splash screen that picks localized artwork on entry and then hands over to the sound prompt.
 * onEnter chooses a language index, the saved setting unless a recognized Force-Locale property
 * overrides it, and sets subtitle, logo and region widgets from it. update counts elapsed time and
 * requests the soundprompt screen while the app state is 1. onLoadStart registers the background
 * images.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class SplashScreen extends Screen
  implements TuningConstants
{
  private int elapsedTime;
  private int promptDelay;
  private boolean skipRequested;
  
  public SplashScreen(ScreenManager m)
  {
    super(m);
    // -1 marks the first update, which sets the time to 0 without adding delta.
    this.elapsedTime = -1;
    this.promptDelay = 12000;
    // Starts true and is not changed anywhere here, so the condition in update holds on every
    // update.
    this.skipRequested = true;
  }
  
  public final void update(int delta)
  {
    // A delta above 300 counts as zero, so one long stall adds no time.
    if (delta > 300) {
      delta = 0;
    }
    super.update(delta);
    if (this.elapsedTime < 0) {
      this.elapsedTime = 0;
    } else {
      this.elapsedTime += delta;
    }
    if (((this.stage == 1) && (this.elapsedTime > this.promptDelay)) || (this.skipRequested))
    {
      if (Screen.game.app.getState() == 1)
      {
        // currentScreen is cleared before the request for the next screen.
        Screen.game.currentScreen = null;
        Screen.game.requestScreen("soundprompt");
      }
    }
  }
  
  public final boolean handleKey(KeyEvent e)
  {
    return false;
  }
  
  public final void onEnter()
  {
    int lang = Screen.game.app.settings.language;
    
    // Codes en, fr, it, de and es map to indices 0 to 4; any other value keeps the saved language.
    String forceLocale = SDKMIDlet.getProperty("Force-Locale");
    if (forceLocale != null) {
      if (forceLocale.equals("en")) {
        lang = 0;
      } else if (forceLocale.equals("fr")) {
        lang = 1;
      } else if (forceLocale.equals("it")) {
        lang = 2;
      } else if (forceLocale.equals("de")) {
        lang = 3;
      } else if (forceLocale.equals("es")) {
        lang = 4;
      }
    }
    if (this.childrenByName.containsKey("t3subtitle"))
    {
      Widget widget = (Widget)this.childrenByName.get("t3subtitle");
      // Subtitle states are offset by one from the language index, for example language 2 selects
      // state 3.
      widget.activeState = ((short)(lang + 1));
    }
    if (this.childrenByName.containsKey("three"))
    {
      Widget widget = (Widget)this.childrenByName.get("three");
      // The three widget shows for every language index except 0, 1 and 4.
      widget.visible = ((lang != 0) && (lang != 1) && (lang != 4));
    }
    if (this.childrenByName.containsKey("teeem"))
    {
      Widget widget = (Widget)this.childrenByName.get("teeem");
      widget.activeState = 1;
      widget.visible = Screen.game.app.usRegion;
    }
  }
  
  public final void onLoadStart()
  {
    // One image fills four registry entries: original, mirrored, flipped vertically, and flipped
    // vertically then mirrored. Nothing is registered if the image is absent.
    int imageIndex = GameApp.indexOf("bg_intro.png");
    if (imageIndex >= 0)
    {
      com.ea.sdk.ImageWrapper image = com.ea.sdk.ResourceStream.loadImage(imageIndex);
      this.registry.put("bg_intro", new CachedImage(image));
      com.ea.sdk.ImageWrapper mirrored = ScreenManager.mirrorImage(image);
      this.registry.put("bg_intro_tr", new CachedImage(mirrored));
      com.ea.sdk.ImageWrapper flipped = ScreenManager.flipVertically(image);
      this.registry.put("bg_intro_bl", new CachedImage(flipped));
      com.ea.sdk.ImageWrapper flippedMirrored = ScreenManager.mirrorImage(ScreenManager.flipVertically(image));
      this.registry.put("bg_intro_br", new CachedImage(flippedMirrored));
    }
  }
}
