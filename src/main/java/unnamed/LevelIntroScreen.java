package unnamed;

import com.ea.sdk.ResourceManager;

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
    final short[] codeTable = ScaleTables.levelNameTexts;
    Widget wtext;
    GameEngine gameEngine;

    gameEngine = Screen.game.engine.getStage();

    wtext = (Widget) this.childrenByName.get( "LEVEL x" );
    // Writes into the widget's existing text object.
    ResourceManager.getString( codeTable[ gameEngine.levelIndex ], wtext.text );
    wtext.measure();

    // For any other state neither banner text is set.
    if( gameEngine.state == 1 )
    {
      Widget getReady;

      getReady = (Widget) this.childrenByName.get( "GET READY!" );
      getReady.text = ResourceManager.getString( 69, null );
    }
    else if( gameEngine.state == 7 )
    {
      Widget done;

      done = (Widget) this.childrenByName.get( "COMPLETE!" );
      done.text = ResourceManager.getString( 54, null );
    }

    return;
  }




}
