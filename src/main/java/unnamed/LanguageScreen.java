package unnamed;

import com.ea.sdk.ResourceManager;

/**
 * Language chooser. The choice is written to the save record and then the screen is left.
 */
public final class LanguageScreen extends SoftKeyScreen
  implements TuningConstants
{
  private boolean fromOptions;




  public LanguageScreen( ScreenManager mgr )
  {
    super( mgr );
    this.hidden = true;
    return;
  }




  public final boolean canClose()
  {
    return true;
  }




  public final void onEnter()
  {
    Widget w;

    if( this.activeChild != null )
      this.activeChild.unfocus();

    w = (Widget) this.childrenByName.get( "English" );
    w.text = ResourceManager.getString( 244, null );
    // These lookup keys must match the layout names character for character.
    w = (Widget) this.childrenByName.get( "Fran\uFFFDais" );
    w.text = ResourceManager.getString( 66, null );
    w = (Widget) this.childrenByName.get( "ITALIANO" );
    w.text = ResourceManager.getString( 77, null );
    w = (Widget) this.childrenByName.get( "DEUTSCH" );
    w.text = ResourceManager.getString( 68, null );
    w = (Widget) this.childrenByName.get( "Espa\uFFFDol" );
    w.text = ResourceManager.getString( 63, null );
    w = (Widget) this.childrenByName.get( "LANGUAGE" );
    w.text = ResourceManager.getString( 79, null );

    w = (Widget) this.childrenByName.get( "btn_english" );
    this.activeChild = w;
    this.activeChild.focus();

    /* the engine's language state picks the soft keys and
     * how this screen is left after a choice */
    if( Screen.game.app.getState() == 1 )
    {
      // Soft keys and the way the screen is left both depend on fromOptions.
      this.fromOptions = false;
      this.setSoftKeyCodes(  0, 11 );
    }
    else
    {
      this.fromOptions = true;
      this.setSoftKeyCodes(  0, 2 );
    }

    super.onEnter();
    return;
  }




  public final void update( int ms )
  {
    super.update( ms );
    return;
  }




  public final boolean handleKey( KeyEvent ev )
  {
    boolean handled;

    if( this.stage != 1 )
      return false;

    handled = super.handleKey( ev );

    // A back key only pops the screen when fromOptions is set and the base class did not handle it.
    if( !handled
        && ( ( ev.keyCode == 64 )
          || ( ev.keyCode == 524288 ) )
        && ev.action == 1
        && this.fromOptions )
    {
      Screen.game.popScreen();
      handled = true;
    }

    return handled;
  }




  public final boolean handleCommand( Widget w, String command )
  {
    int lang;

    if( command.startsWith( "setlang" ) )
    {
      // Any suffix other than the four listed selects language 0.
      if( command.endsWith( "french" ) )
        lang = 1;
      else if( command.endsWith( "italian" ) )
        lang = 2;
      else if( command.endsWith( "german" ) )
        lang = 3;
      else if( command.endsWith( "spanish" ) )
        lang = 4;
      else
        lang = 0;

      ResourceManager.setLanguage( lang );

      SaveRecord settings = Screen.game.app.settings;
      // MainMenuScreen reads this value for its subtitle state and for the "three" widget.
      settings.language = lang;
      settings.save();

      /* refresh the texts in the new language */
      this.onEnter();
      if( this.activeChild != null )
        this.activeChild.unfocus();

      if( !this.fromOptions )
      {
        Screen.game.app.settings.save();

        // currentScreen is cleared before switching to the front end.
        Screen.game.currentScreen = null;
        Screen.game.requestScreen( "frontend" );
      }
      else
      {
        /* otherwise just pop this screen */
        Screen.game.popScreen();
      }
      return true;
    }
    else
      return super.handleCommand( w, command );
  }




}
