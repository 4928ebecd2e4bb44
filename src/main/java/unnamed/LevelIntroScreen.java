package unnamed;

import com.ea.sdk.Localization;

/**
 * Banner for the level start or level end.
 */
public final class LevelIntroScreen extends SoftKeyScreen
  implements TuningConstants
{
  public LevelIntroScreen( ScreenManager mgr )
  {
    super( mgr );
    return;
  }




  public final void onEnter()
  {
    final short[] codeTable = ScaleTables.codeTable;
    Widget wtext;
    GameEngine gameEngine;

    gameEngine = Screen.game.engine.getLevel();

    wtext = (Widget) this.childrenByName.get( "LEVEL x" );
    // Writes into the widget's existing text object.
    Localization.getText( codeTable[ gameEngine.levelIndex ], wtext.text );
    wtext.measure();

    // For any other state neither banner text is set.
    if( gameEngine.state == 1 )
    {
      Widget getReady;

      getReady = (Widget) this.childrenByName.get( "GET READY!" );
      getReady.text = Localization.getText( 69, null );
    }
    else if( gameEngine.state == 7 )
    {
      Widget done;

      done = (Widget) this.childrenByName.get( "COMPLETE!" );
      done.text = Localization.getText( 54, null );
    }

    return;
  }




}
