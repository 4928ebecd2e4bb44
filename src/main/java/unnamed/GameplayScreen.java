package unnamed;

import com.ea.sdk.GraphicsWrapper;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceManager;
import com.ea.sdk.ResourceStream;

/**
 * Hosts the engine menu and pops itself once the menu is no longer busy.
 */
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
    return false;
  }




  public final void onEnter()
  {
    byte[] glyphData;
    ImageWrapper image;
    ObjectHolder font;
    ObjectHolder activeFont;
    Object[] itemFonts;

    Screen.game.engine.loadMenuAssets();

    // Both fonts share the same glyph data. Only the image differs.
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

    Screen.game.engine.subScreen.setItemFonts( itemFonts );
    Screen.game.engine.subScreen.show( "mnu" );

    return;
  }




  public final void onPause()
  {
    Object smallFont;
    Object[] itemFonts;

    // Stops everything and puts all five items back on the small font. Needs "fnt_sml" to be in
    // the image cache.
    Screen.game.engine.clearMenuLayer();

    /* switch all menu items to the small font */
    smallFont = ( (CachedImage) Screen.game.imageCache.get( "fnt_sml" ) ).sprite.getValue();
    itemFonts = new Object[]
    {
      smallFont,
      smallFont,
      smallFont,
      smallFont,
      smallFont,
    };

    Screen.game.engine.subScreen.setItemFonts( itemFonts );
    return;
  }




  public final boolean isConditionMet( KeyEvent ev )
  {
    if( this.stage != 1 )
      return false;

    // Only presses go to the menu. Releases still reach the base class.
    if( ev.action == 1 )
      Screen.game.engine.subScreen.press( ev.keyCode );

    return super.isConditionMet( ev );
  }




  public final boolean handleTouch( PointerEvent ev )
  {
    // Only touch kind 0 is forwarded, yet every touch is reported as handled.
    switch( ev.type )
    {
      case 0:
        Screen.game.engine.subScreen.touch( ev.x, ev.y );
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

    // The screen pops only in stage 1, so a menu that goes idle during a transition does not pop
    // it early.
    if( Screen.game.engine.subScreen.isBusy() )
    {
      Screen.game.engine.subScreen.update();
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

    if( Screen.game.engine.subScreen.isBusy() )
      Screen.game.engine.subScreen.draw( g );
    return;
  }
}
