/*
 * Sets up the main menu on entry: button labels, exit prompt and title texts from the string
 * resources, language-driven subtitle widgets, and focus the first time. The soft keys swap
 * between a play/show-prompt pair and an exit/hide-prompt pair, and the back key opens the exit
 * prompt when the base class leaves it unhandled. play goes to the hub, or on first play to the
 * story intro. onLoadStart builds and caches the green medium font once.
 */
package unnamed;

import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceManager;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SDKMIDlet;
import com.dp.cmcc.xjoys.InfoCanvas;
import javax.microedition.lcdui.Display;

public final class MainMenuScreen extends SoftKeyScreen
  implements TuningConstants
{
  public MainMenuScreen( ScreenManager mgr )
  {
    super( mgr );
    return;
  }




  public final void onEnter()
  {
    Widget w;

    // setText skips names absent from the layout, so each of these buttons is optional.
    this.setText( "newgame_btn", 126 );
    this.setText( "moregames_btn", 101 );
    this.setText( "options_btn", 124 );
    this.setText( "helpabout_btn", 73 );
    this.setText( "highscore_btn", 74 );
    this.setText( "exit_btn", 64 );

    w = (Widget) this.childrenByName.get( "exit_prompt_text" );
    w.text = ResourceManager.getString( 65, null );
    w.measure();

    w = (Widget) this.childrenByName.get( "EXIT GAME?" );
    w.text = ResourceManager.getString( 64, null );

    this.hidden = true;

    // Default soft keys; handleKey and the exitprompt commands swap them with the exit and hide
    // pair.
    this.setSoftKeyCodes(  0, 3 );
    this.setSoftKeyLabels( "play", "show exitprompt" );

    if( this.childrenByName.containsKey( "title" ) )
    {
      w = (Widget) this.childrenByName.get( "title" );
      w.text = ResourceManager.getString( 245, null );
      w.measure();
    }

    // Focus is set only on the first entry; later entries keep the last focused child.
    if( this.activeChild == null )
    {
      w = (Widget) this.childrenByName.get( "newgame_btn" );
      this.activeChild = w;
      this.activeChild.focus();
    }

    if( this.childrenByName.containsKey( "t3subtitle" ) )
    {
      w = (Widget) this.childrenByName.get( "t3subtitle" );
      // The subtitle state is the language plus one, so language 2 selects state 3.
      w.activeState = (short) ( Screen.game.app.settings.language + 1 );
    }

    if( this.childrenByName.containsKey( "three" ) )
    {
      w = (Widget) this.childrenByName.get( "three" );
      // Shown only for languages other than 0, 1 and 4.
      w.visible = ( Screen.game.app.settings.language != 0
          && Screen.game.app.settings.language != 1
          && Screen.game.app.settings.language != 4 );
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
    Widget exitPrompt;

    if( this.stage != 1 )
      return false;

    handled =  false;
    handled |= super.handleKey( ev );

    if( ev.keyCode == 64
        && ev.action == 1
        && !handled )
    {
      exitPrompt = (Widget) this.childrenByName.get( "exitprompt" );

      // An already visible prompt is left as it is, yet the key still counts as handled.
      if( !exitPrompt.visible )
      {
        this.showChild( exitPrompt );

        this.setSoftKeyCodes( 0, 1 );
        this.setSoftKeyLabels( "exit", "hide exitprompt" );
      }

      handled = true;
    }

    return handled;
  }




  public final boolean handleCommand( Widget src, String command )
  {
    if( command.equals( "play" ) )
    {
      // A negative rank means no mission has been chosen. Setting 0 here means the next
      // "play" goes to the hub instead of the intro.
      if( Screen.game.app.progress.levelReached >= 0 )
      {
        Screen.game.requestScreen( "hub" );
      }
      else
      {
        Screen.game.app.progress.levelReached = 0;
        Screen.game.requestScreen( "story_intro" );
      }
    }
    else if( command.equals( "exit" ) )
    {
      // Builds an InfoCanvas on the MIDlet's display without keeping a reference to it.
      new InfoCanvas( Display.getDisplay( SDKMIDlet.instance ), null, null, true );
    }
    else if( command.equals( "show exitprompt" ) )
    {
      this.setSoftKeyCodes( 0, 1 );
      this.setSoftKeyLabels( "exit", "hide exitprompt" );
    }
    else if( command.equals( "hide exitprompt" ) )
    {
      this.setSoftKeyCodes( 0, 3 );
      this.setSoftKeyLabels( "play", "show exitprompt" );
    }

    // Every command, matched above or not, also goes to the base class, whose result is returned.
    return super.handleCommand( src, command );
  }




  public final void onLoadStart()
  {
    byte[] glyphData;
    ImageWrapper image;
    ObjectHolder font;

    // Built only when not already cached, so repeated loads reuse the same font.
    if( !Screen.game.imageCache.containsKey( "fnt_med_green" ) )
    {
      glyphData = ResourceStream.readAll( 421 );
      image = ResourceStream.loadImage( 422, 423 );
      font = new ObjectHolder( ResourceManager.createFont( image, glyphData ) );

      Screen.game.imageCache.put( "fnt_med_green", new CachedImage( font, image ) );
    }
    return;
  }




  /**
   * Sets the label on the first child of the named button. Does nothing if the name is absent.
   */
  private void setText( String buttonName, int textId )
  {
    Widget button;
    Widget label;

    if( !this.childrenByName.containsKey( buttonName ) )
      return;

    button = (Widget) this.childrenByName.get( buttonName );
    // The label is the button's first child; a button with no children fails here.
    label = (Widget) button.children.elementAt( 0 );

    label.text = ResourceManager.getString( textId, null );
    return;
  }



}
