package unnamed;

import com.ea.sdk.ResourceManager;

/**
 * Mission picker. The higher arrow group's arrows follow the area bounds and the lower group's
 * arrows follow the mission bounds inside the current area.
 */
public final class LevelSelectScreen extends SoftKeyScreen
  implements TuningConstants
{
  private int currentLevel;
  private int currentArea;
  /**
   * The highest level the player has unlocked/cleared.
   */
  private int unlockedLevel;
  private boolean pendingRefresh;




  public LevelSelectScreen( ScreenManager mgr )
  {
    super( mgr );
    return;
  }




  public final void onLoaded()
  {
    if( this.activeChild != null )
    {
      this.activeChild.unfocus();
      this.activeChild = null;
    }
    return;
  }



  public final void onEnter()
  {
    Widget w;

    if( this.activeChild == null )
    {
      this.activeChild = (Widget) this.childrenByName.get( "higher_arrows" );
      this.activeChild.focus();
    }

    w = (Widget) this.childrenByName.get( "WHEELJACK'S" );
    w.text = ResourceManager.getString( 243, null );
    w = (Widget) this.childrenByName.get( "Select a Mission and roll out." );
    w.text = ResourceManager.getString( 159, null );
    w.measure();
    w = (Widget) this.childrenByName.get( "MISSION HUB" );
    w.text = ResourceManager.getString( 92, null );
    w.measure();

    this.setSoftKeyCodes(  0, 2 );
    this.setSoftKeyLabels( "rollout", "back" );

    // A rank of -1 means none is chosen yet, so it is shown as level 0.
    this.currentLevel = Screen.game.app.progress.levelReached;
    if( this.currentLevel == -1 )
      this.currentLevel = 0;
    // The selection on entry is the furthest the player may browse, both for areas and for
    // missions.
    this.unlockedLevel = this.currentLevel;
    // levelAreas maps a level index to its area index.
    this.currentArea = ScaleTables.levelAreas[ this.currentLevel ];

    this.refreshLevelLabels();
    this.refreshArrows();

    // The arrows are refreshed again on the first update, after super.onEnter has run.
    this.pendingRefresh = true;

    this.hidden = true;
    super.onEnter();
    return;
  }




  public final void update( int ms )
  {
    if( this.pendingRefresh )
    {
      refreshArrows();
      this.pendingRefresh = false;
    }

    super.update( ms );
    return;
  }




  public final boolean handleCommand( Widget w, String cmd )
  {
    boolean handled;

    // The base handler runs first and its result is returned whatever branch runs below.
    handled = super.handleCommand( w, cmd );

    if( cmd.equals( "rollout" ) )
    {
      Screen.game.app.loadStage( this.currentLevel );
      Screen.game.app.openOptions();
    }
    else if( cmd.equals( "next_level" ) )
    {
      int max;

      // areaFirstLevels[a] is the first level of area a, so the area's last level is
      // areaFirstLevels[a + 1] - 1, capped at unlockedLevel. With bounds 3 and 6 and unlockedLevel
      // 4, the limit is 4. areaFirstLevels needs an entry at currentArea + 1.
      max = ScaleTables.areaFirstLevels[ this.currentArea + 1 ];
      max -= 1;
      max = Math.min( max, this.unlockedLevel );

      if( this.currentLevel < max )
        this.currentLevel += 1;
    }
    else if( cmd.equals( "prev_level" ) )
    {
      if( this.currentLevel > ScaleTables.areaFirstLevels[ this.currentArea ] )
        this.currentLevel -= 1;
    }
    else if( cmd.equals( "next_area" ) )
    {
      int max;

      // No area beyond the area of the unlocked level can be reached.
      max = ScaleTables.levelAreas[ this.unlockedLevel ];

      if( this.currentArea < max )
      {
        this.currentArea += 1;
        // Changing area always jumps to that area's first level.
        this.currentLevel = ScaleTables.areaFirstLevels[ this.currentArea ];
      }
    }
    else if( cmd.equals( "prev_area" ) )
    {
      if( this.currentArea > 0 )
      {
        this.currentArea -= 1;
        this.currentLevel = ScaleTables.areaFirstLevels[ this.currentArea ];
      }
    }

    // Runs after every command, including ones not matched above.
    this.refreshLevelLabels();
    this.pendingRefresh = true;

    return handled;
  }


  public final boolean handleKey( KeyEvent ev )
  {
    Widget rightArrow;
    Widget leftArrow;

    /* ignore events unless the screen is in its active stage */
    if( this.stage != 1 )
      return false;

    if( ev.keyCode == 64 && ev.action == 1 )
    {
      Screen.game.popScreen();
      return true;
    }

    if( this.activeChild != null
        && ( this.activeChild.name.equals( "higher_arrows" )
          || this.activeChild.name.equals( "lower_arrows" ) )
        && ( ev.keyCode == 4
        || ev.keyCode == 8 ) )
    {
      // The pressed arrow's level goes to 2 on key press: key 8 for the right arrow, key 4 for
      // the left. Both groups get the same treatment.
      rightArrow = (Widget) this.activeChild.childrenByName.get( "arrow_r" );
      leftArrow = (Widget) this.activeChild.childrenByName.get( "arrow_l" );

      /* highlight the arrow of the pressed direction
       * while an arrow group is active */
      if( this.activeChild.name.equals( "higher_arrows" ) )
      {
        if( ev.keyCode == 8 &&  ev.action == 0 )
          SoftKeyScreen.setArrowLevel( rightArrow, 2 );
        else if( ev.keyCode == 4 && ev.action == 0 )
          SoftKeyScreen.setArrowLevel( leftArrow, 2 );
      }
      else
      {
        if( ev.keyCode == 8 &&  ev.action == 0 )
          SoftKeyScreen.setArrowLevel( rightArrow, 2 );
        else if( ev.keyCode == 4 && ev.action == 0 )
          SoftKeyScreen.setArrowLevel( leftArrow, 2 );
      }
    }

    // The event still reaches the base class after the highlight.
    return super.handleKey( ev );
  }



  /**
   * Updates the text fields and map graphics
   * after a level change event.
   */
  private void refreshLevelLabels()
  {
    Widget mapItem;
    Widget map;
    Widget w;
    int i;

    if( this.childrenByName.containsKey( "map" ) )
    {
      map = (Widget) this.childrenByName.get( "map" );
      // The map needs at least 14 children, one per level. Only the current level's child is
      // visible. map-back needs 5 children, one per area.
      for( i = 0; i < 14; ++i )
      {
        mapItem = (Widget) map.children.elementAt( i );
        mapItem.visible = (i == this.currentLevel);
      }

      map = (Widget) this.childrenByName.get( "map-back" );
      for( i = 0; i < 5; ++i )
      {
        mapItem = (Widget) map.children.elementAt( i );
        mapItem.visible = (i == ScaleTables.levelAreas[ this.currentLevel ]);
      }
    }

    final short[] levelNameTexts = ScaleTables.levelNameTexts;
    final int[] descTextIds =
    {
      48, 50, 52, 94, 96, 14, 16, 55, 56, 57, 30, 32, 34, 37,
    };
    final int[] areaNameTexts =
    {
      38, 97, 20, 239, 42,
    };

    /* set area and mission name */
    w = (Widget) this.childrenByName.get( "AREA VARIABLE" );
    // areaNameTexts is indexed by area (5 entries). descTextIds and levelNameTexts are indexed by
    // level.
    w.text = ResourceManager.getString( areaNameTexts[ ScaleTables.levelAreas[ this.currentLevel ] ], null );
    w.measure();

    w = (Widget) this.childrenByName.get( "Mission Description Variable" );
    // The description widget may be missing. The area and name widgets must exist.
    if( w != null )
    {
      w.text = ResourceManager.getString( descTextIds[ this.currentLevel ], null );
      w.measure();
    }

    w = (Widget) this.childrenByName.get( "Mission Name variable" );
    w.text = ResourceManager.getString( levelNameTexts[ this.currentLevel ], null );
    w.measure();

    return;
  }




  /**
   * Updates the area and mission arrows: an arrow is shown
   * only where the selection can still move that way, and
   * its level is set by which arrow group is active.
   */
  private void refreshArrows()
  {
    Widget higher;
    Widget lower;
    Widget leftArrow;
    Widget rightArrow;
    int max;

    higher = (Widget) this.childrenByName.get( "higher_arrows" );
    lower = (Widget) this.childrenByName.get( "lower_arrows" );

    leftArrow = (Widget) higher.childrenByName.get( "arrow_l" );
    rightArrow = (Widget) higher.childrenByName.get( "arrow_r" );
    if( this.currentArea == 0 )
      SoftKeyScreen.setHeadVisible( leftArrow, false );
    else
      SoftKeyScreen.setHeadVisible( leftArrow, true );
    // Needs activeChild to be set. onEnter focuses a group before calling this. Level 1 marks the
    // active group and 0 the other.
    SoftKeyScreen.setArrowLevel( leftArrow, this.activeChild.name.equals( "higher_arrows" ) ? 1 : 0 );
    max = ScaleTables.levelAreas[ this.unlockedLevel ];
    // Uses the same bound as next_area, so the arrow hides exactly where the command stops moving.
    if( this.currentArea == max )
      SoftKeyScreen.setHeadVisible( rightArrow, false );
    else
      SoftKeyScreen.setHeadVisible( rightArrow, true );
    SoftKeyScreen.setArrowLevel( rightArrow, this.activeChild.name.equals( "higher_arrows" ) ? 1 : 0 );

    leftArrow = (Widget) lower.childrenByName.get( "arrow_l" );
    rightArrow = (Widget) lower.childrenByName.get( "arrow_r" );
    // Uses the same bound as prev_level.
    if( this.currentLevel == ScaleTables.areaFirstLevels[ this.currentArea ] )
      SoftKeyScreen.setHeadVisible( leftArrow, false );
    else
      SoftKeyScreen.setHeadVisible( leftArrow, true );
    SoftKeyScreen.setArrowLevel( leftArrow, this.activeChild.name.equals( "lower_arrows" ) ? 1 : 0 );
    // Must stay in step with the next_level limit in handleCommand.
    max = ScaleTables.areaFirstLevels[ this.currentArea + 1 ] - 1;
    max = Math.min( max, this.unlockedLevel );
    if( this.currentLevel == max )
      SoftKeyScreen.setHeadVisible( rightArrow, false );
    else
      SoftKeyScreen.setHeadVisible( rightArrow, true );
    SoftKeyScreen.setArrowLevel( rightArrow, this.activeChild.name.equals( "lower_arrows" ) ? 1 : 0 );

    return;
  }



}
