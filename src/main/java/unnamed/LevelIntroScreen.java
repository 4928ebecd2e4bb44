/*
 * Fills the level intro labels on entry. The level name comes from ScaleTables.levelNameTexts by
 * the stage's levelIndex. The get-ready text is added when the stage state is 1, or the complete
 * text when it is 7.
 */
package unnamed;

import com.ea.sdk.ResourceManager;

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
    final short[] levelNameTexts = ScaleTables.levelNameTexts;
    Widget levelLabel;
    GameEngine gameEngine;

    gameEngine = Screen.game.app.getStage();

    levelLabel = (Widget) this.childrenByName.get( "LEVEL x" );
    // Writes into the label's existing text, so measure follows to resize it.
    ResourceManager.getString( levelNameTexts[ gameEngine.levelIndex ], levelLabel.text );
    levelLabel.measure();

    if( gameEngine.state == 1 )
    {
      Widget getReady;

      getReady = (Widget) this.childrenByName.get( "GET READY!" );
      getReady.text = ResourceManager.getString( 69, null );
    }
    else if( gameEngine.state == 7 )
    {
      Widget completeLabel;

      completeLabel = (Widget) this.childrenByName.get( "COMPLETE!" );
      completeLabel.text = ResourceManager.getString( 54, null );
    }

    return;
  }




}
