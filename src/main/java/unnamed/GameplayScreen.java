/*
 * Runs the application's moreGames menu as a screen. onEnter builds two fonts from one glyph set,
 * gives the third of the five menu items the second font and shows the menu. While the menu
 * reports busy, update and paint drive it, and key and touch input are passed to it. Once the menu
 * stops being busy during stage 1, update pops the screen. onLeave then stops all sounds and puts
 * every item back on the cached small font.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceManager;
import com.ea.sdk.ResourceStream;

public final class GameplayScreen extends SoftKeyScreen
  implements TuningConstants
{
  /**
   * Creates an instance of GameplayScreen.
   */
  public GameplayScreen( ScreenManager mgr )
  {
    super( mgr );

    this.hidden = true;
    return;
  }




  public final boolean canClose()
  {
    // The screen always refuses to close; the pop in update is its way out.
    return false;
  }




  public final void onEnter()
  {
    byte[] glyphData;
    ImageWrapper image;
    ObjectHolder font;
    ObjectHolder activeFont;
    Object[] itemFonts;

    Screen.game.app.reloadMoreGames();

    // Both fonts use this glyph data; only their images differ.
    glyphData = ResourceStream.readAll( 426 );
    image = ResourceStream.loadImage( 427 );
    font = new ObjectHolder( ResourceManager.createFont( image, glyphData ) );

    image = ResourceStream.loadImage( 427, 428 );
    activeFont = new ObjectHolder( ResourceManager.createFont( image, glyphData ) );

    /* the third menu item uses the active font */
    itemFonts = new Object[]
    {
      font.getValue(),
      font.getValue(),
      activeFont.getValue(),
      font.getValue(),
      font.getValue(),
    };

    Screen.game.app.moreGames.setItemFonts( itemFonts );
    Screen.game.app.moreGames.show( "mnu" );

    return;
  }




  public final void onLeave()
  {
    Object smallFont;
    Object[] itemFonts;

    Screen.game.app.stopAllSounds();

    /* switch all menu items to the small font */
    smallFont = ( (CachedImage) Screen.game.imageCache.get( "fnt_sml" ) ).font.getValue();
    itemFonts = new Object[]
    {
      smallFont,
      smallFont,
      smallFont,
      smallFont,
      smallFont,
    };

    Screen.game.app.moreGames.setItemFonts( itemFonts );
    return;
  }




  public final boolean handleKey( KeyEvent ev )
  {
    if( this.stage != 1 )
      return false;

    // Only key action 1 reaches the menu, but each key in stage 1 still goes to the base class.
    if( ev.action == 1 )
      Screen.game.app.moreGames.press( ev.keyCode );

    return super.handleKey( ev );
  }




  public final boolean handleTouch( PointerEvent ev )
  {
    // Only pointer type 0 reaches the menu, yet every touch is reported as handled.
    switch( ev.type )
    {
      case 0:
        Screen.game.app.moreGames.touch( ev.x, ev.y );
        break;
    }

    return true;
  }




  /**
   * Updates the menu and leaves the screen once the menu is done.
   */
  public final void update( int ms )
  {
    super.update( ms );

    // Once the menu is no longer busy, the first update in stage 1 pops this screen.
    if( Screen.game.app.moreGames.isBusy() )
    {
      Screen.game.app.moreGames.update();
    }
    else if( this.stage == 1 )
    {
      Screen.game.popScreen();
    }

    return;
  }




  /**
   * Draws the screen and, while it is busy, the menu.
   */
  public final void paint( GraphicsWrapper g, int x, int y, int alpha )
  {
    super.paint( g, x, y, alpha );

    // Drawn after the base so the menu lies on top of it.
    if( Screen.game.app.moreGames.isBusy() )
      Screen.game.app.moreGames.draw( g );
    return;
  }
}
