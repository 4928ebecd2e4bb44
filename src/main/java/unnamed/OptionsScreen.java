/*
 * Shows the options menu. On entry it fills the title, toggle and reset-prompt texts, sets the
 * soft keys and focuses the sound button the first time. Commands toggle sound or vibration with
 * immediate feedback, open the language screen, swap the soft keys while the reset prompt is up,
 * and reset progress and settings. refreshToggles keeps the two toggle labels in line with the
 * settings. An unhandled back key pops the screen.
 */
package unnamed;

import com.ea.sdk.ResourceManager;

public final class OptionsScreen extends SoftKeyScreen
  implements TuningConstants
{
  public OptionsScreen( ScreenManager mgr )
  {
    super( mgr );
    return;
  }




  public final void onEnter()
  {
    Widget w;

    w = (Widget) this.childrenByName.get( "OPTIONS" );
    w.text = ResourceManager.getString( 124, null );

    /* setup toggles */
    this.refreshToggles();

    /* update reset UI labels */
    w = (Widget) this.childrenByName.get( "RESET GAME" );
    w.text = ResourceManager.getString( 144, null );
    w = (Widget) this.childrenByName.get( "RESET GAME?" );
    w.text = ResourceManager.getString( 144, null );
    w = (Widget) this.childrenByName.get( "reset_prompt_text" );
    w.text = ResourceManager.getString( 146, null );
    w.measure();

    w = (Widget) this.childrenByName.get( "LANGUAGE" );
    // The LANGUAGE label is optional in the layout.
    if( w != null )
      w.text = ResourceManager.getString( 79, null );

    /* set up soft keys */
    this.setSoftKeyCodes(  0, 2 );
    this.setSoftKeyLabels( "none", "back" );

    // Focus is set only the first time; later entries keep the last focused child.
    if( this.activeChild == null )
    {
      w = (Widget) this.childrenByName.get( "sound_btn" );
      this.activeChild = w;
      this.activeChild.focus();
    }

    this.hidden = true;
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

    handled = false;

    handled |= super.handleKey( ev );

    // Key 64 pops the screen only when the base class left the key unhandled.
    if( !handled
        && ev.keyCode == 64
        && ev.action == 1 )
    {
      Screen.game.popScreen();
      handled = true;
    }

    return handled;
  }




  public final boolean handleCommand( Widget w, String cmd )
  {
    SaveRecord settings;

    if( cmd.equals( "toggle sound" ) )
    {
      settings = Screen.game.app.settings;
      settings.toggleSound();

      // Turning sound on plays 432 as feedback; turning it off stops 432.
      if( settings.soundOn )
        Screen.game.app.playSound( 432 );
      else
        Screen.game.app.stopMenuMusic( 432 );

      this.refreshToggles();

      return true;
    }
    else if( cmd.equals( "toggle vibration" ) )
    {
      settings = Screen.game.app.settings;
      settings.toggleVibration();

      // Vibrates for 100 only when vibration was just turned on.
      if( settings.vibrationOn )
        Screen.game.app.vibrate( 100 );

      this.refreshToggles();

      return true;
    }
    else if( cmd.equals( "show language" ) )
    {
      // There is no early return, so this command also reaches the base class.
      Screen.game.requestScreen( "language" );
    }
    else if( cmd.equals( "show resetprompt" ) )
    {
      this.setSoftKeyCodes( 0, 1 );
      this.setSoftKeyLabels( "reset,hide resetprompt", "hide resetprompt" );
    }
    else if( cmd.equals( "hide resetprompt" ) )
    {
      this.setSoftKeyCodes(  0, 2 );
      this.setSoftKeyLabels( "none", "back" );
    }
    else if( cmd.equals( "reset" ) )
    {
      // Reset clears scores and progress and saves them, then turns vibration back on and saves
      // the settings. The sound setting is kept, and music is replayed or stopped to match it.
      Screen.game.app.progress.clearScores();
      Screen.game.app.progress.reset();
      Screen.game.app.progress.save();

      settings = Screen.game.app.settings;
      settings.vibrationOn = true;
      Screen.game.app.settings.save();

      if( settings.soundOn )
        Screen.game.app.playSound( 432 );
      else
        Screen.game.app.stopMenuMusic( 432 );

      this.refreshToggles();

      this.setSoftKeyLabels( "none", "back" );
    }

    return super.handleCommand( w, cmd );
  }




  /**
   * Each label takes one of two texts by its flag; it is called after every change so the labels
   * match the settings.
   */
  private void refreshToggles()
  {
    Widget w;
    SaveRecord settings;

    settings = Screen.game.app.settings;

    w = (Widget) this.childrenByName.get( "SOUND" );
    w.text = ResourceManager.getString( settings.soundOn ? 217 : 216, null );

    w = (Widget) this.childrenByName.get( "VIBRATION" );
    w.text = ResourceManager.getString( settings.vibrationOn ? 238 : 237, null );

    return;
  }



}
