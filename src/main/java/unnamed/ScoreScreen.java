/*
 * Shows the end-of-level results. onEnter adds six bonuses into totalPoints: values from the
 * stage's stats, the player's health, bonus seconds and a per-level boss value. It also fills the
 * row labels and starts each row at its bonus. In stage 1, update moves up to 10 points per call
 * from the first non-empty row into the shown total until all six rows are empty, which clears
 * isTallying. result_done first skips the tally; a later press loads stage 14 after level 13, or
 * shows the shop/hub prompt otherwise.
 */
package unnamed;

import com.ea.sdk.ResourceManager;
import com.ea.sdk.Text;

public final class ScoreScreen extends SoftKeyScreen
  implements TuningConstants
{
  /**
   * Points each row still shows; index 6 is never filled, so it stays zero.
   */
  private int[] remainingPoints;
  private int totalPoints;
  /**
   * True until update finds every row empty; it decides what result_done does.
   */
  private boolean isTallying;




  public ScoreScreen( ScreenManager mgr )
  {
    super( mgr );
    this.isTallying = true;
    this.totalPoints = 0;
    this.remainingPoints = new int[ 7 ];
    return;
  }




  public final void onEnter()
  {
    GameEngine gameEngine;
    int points;
    int health;
    int seconds;
    int boss;
    int[] bonuses;
    Widget widget;

    this.childrenByName.get( "fnt_sml" );

    /* add up the bonuses of the finished level */
    gameEngine = Screen.game.app.getStage();

    points = gameEngine.stats.energon;
    /* energon points are directly converted to score */

    points += gameEngine.stats.destroyed;

    points += 10 * gameEngine.stats.kills;
    /* the number of points varies depending on what percent
     * of the player's health remains after completing the level */
    health = ( 500 * gameEngine.getPlayer().health ) / gameEngine.getPlayer().maxHealth;
    // The health bonus is 500 scaled by remaining health with integer division, e.g. 60 of 120
    // health gives 250.
    points += health;

    seconds = gameEngine.getBonusSeconds();
    points += seconds;

    boss = Screen.game.app.getStage().levelIndex;
    // The boss bonus comes per level from ScaleTables.levelBonuses; zero hides the boss row below.
    boss = ScaleTables.levelBonuses[ boss ];
    points += boss;

    // Example: energon 30, destroyed 40, 5 kills (50), health 250, 20 seconds and boss 0 give 390.
    this.totalPoints = points;

    {
      final int[] rowLabelTexts =
      {
        62,
        71,
        78,
        220,
        61,
        22,
        234,
      };

      widget = (Widget) this.childrenByName.get( "desc col" );

      // rowLabelTexts has 7 entries, so "desc col" may have at most 7 children.
      for( int i = 0; i < widget.children.size(); ++i )
      {
        Widget w = (Widget) widget.children.elementAt( i );
        w.text = ResourceManager.getString( rowLabelTexts[ i ], null );
      }
    }


    widget = (Widget) this.childrenByName.get( "LEVEL X-X CLEAR" );
    widget.text = ResourceManager.getString( 87, null );

    // bonuses[6] stays zero, so Total PTS starts at 0 and update then shows the running total.
    bonuses = new int[ 7 ];
    String[] names =
    {
      "Enemies PTS",
      "Health PTS",
      "Destruction PTS",
      "Time PTS",
      "Energon PTS",
      "Boss PTS",
      "Total PTS",
    };
    // The order of bonuses must match the order of names.
    bonuses[ 0 ] = 10 * gameEngine.stats.kills;

    bonuses[ 1 ] = health;

    bonuses[ 2 ] = gameEngine.stats.destroyed;

    bonuses[ 3 ] = seconds;

    bonuses[ 4 ] = gameEngine.stats.energon;

    bonuses[ 5 ] = boss;

    for( int i = 0; i < 7; ++i )
    {
      this.remainingPoints[ i ] = bonuses[ i ];

      String pointsText = Integer.toString( bonuses[ i ] );
      widget = (Widget) this.childrenByName.get( names[ i ] );
      widget.text = new Text( pointsText );
      widget.measure();
    }

    if( boss == 0 )
    {
      Widget bossPts;
      Widget bossLabel;

      bossLabel = (Widget) this.childrenByName.get( "[Boss] Bonus" );
      bossPts = (Widget) this.childrenByName.get( "Boss PTS" );
      bossLabel.visible = false;
      bossPts.visible = false;
    }
    else
    {
      // One text id per level index, 0 to 13.
      final int[] levelBossDescs =
      {
        0, 0, 24, 0, 0, 0, 0, 0, 0, 23, 0, 0, 24, 25,
      };

      int level;

      level = Screen.game.app.getStage().levelIndex;

      widget = (Widget) this.childrenByName.get( "[Boss] Bonus" );
      widget.text = ResourceManager.getString( levelBossDescs[ level ], null );
    }

    this.setSoftKeyCodes(  0, 11 );
    this.setSoftKeyLabelsWithAction( "result_done", "none", "result_done" );

    if( this.childrenByName.containsKey( "shop_prompt_text" ) )
    {
      widget = (Widget) this.childrenByName.get( "shop_prompt_text" );
      // Writes into the widget's existing text, so measure follows.
      ResourceManager.getString( 88, widget.text );
      widget.measure();
    }

    widget = (Widget) this.childrenByName.get( "centerbox" );
    this.activeChild = widget;

    return;
  }




  public final boolean handleKey( KeyEvent ev )
  {
    if( this.stage != 1 )
      return false;

    return super.handleKey( ev );
  }




  public final boolean handleCommand( Widget w, String cmd )
  {
    ScreenManager gameMgr;

    if( cmd.equals( "result_done" ) )
    {
      // A press during the tally empties all rows. The next update then finds them empty, shows
      // the full total and clears isTallying, so a later press moves on.
      if( this.isTallying )
      {
        int i;

        for( i = 0; i < this.remainingPoints.length; ++i )
          this.remainingPoints[ i ] = 0;

      }
      else
      {
        // After level 13, stage 14 is loaded directly; other levels show the shop prompt with
        // go_shop and go_hub soft keys.
        if( Screen.game.app.getStage().levelIndex == 13 )
        {
          this.hidden = true;

          /* after level 13 go straight on to level 14 */
          Screen.game.app.loadStage( 14 );
          Screen.game.app.openOptions();
        }
        else
        {
          this.showNamed( "shopprompt" );
          this.hideNamed( "centerbox" );

          this.setSoftKeyCodes( 0, 1 );
          this.setSoftKeyLabels( "go_shop", "go_hub" );
        }
      }
    }
    else if( cmd.equals( "go_shop" ) )
    {
      gameMgr = Screen.game;

      // This screen only names the next screen and clears loadingDrawn; it performs no switch
      // itself.
      gameMgr.nextScreenName = "returnToShop";
      gameMgr.loadingDrawn = false;
    }
    else if( cmd.equals( "go_hub" ) )
    {
      SoftKeyScreen.returnToHub();
    }

    return super.handleCommand( w, cmd );
  }




  public final void update( int ms )
  {
    int i;

    if( this.stage == 1 )
    {
      int shownTotal;
      int step;

      // Finds the first of rows 0 to 5 with points left; i reaches 6 when all of them are empty.
      for( i = 0; this.remainingPoints[ i ] == 0 && i < 6; ++i )
      {

      }

      if( i < 6 )
      {
        // At most 10 points move per update, so a row of 25 reads 15, then 5, then 0.
        step = Math.min( 10, this.remainingPoints[ i ] );

        this.remainingPoints[ i ] -= step;
      }
      else
      {
        /* finished tallying up the score. next return will exit */
        this.isTallying = false;
      }


      final String[] names =
      {
        "Enemies PTS",
        "Health PTS",
        "Destruction PTS",
        "Time PTS",
        "Energon PTS",
        "Boss PTS",
      };

      // The shown total is totalPoints minus what the rows still hold, e.g. 390 minus 45 shows
      // 345.
      shownTotal = this.totalPoints;
      for( i = 0; i < names.length; ++i )
      {
        shownTotal -= this.remainingPoints[ i ];

        Widget widget = (Widget) this.childrenByName.get( names[ i ] );
        String pointsText = String.valueOf( this.remainingPoints[ i ] );
        widget.text = new Text( pointsText );
        widget.measure();
      }

      Widget widget = (Widget) this.childrenByName.get( "Total PTS" );
      String pointsText = String.valueOf( shownTotal );
      widget.text = new Text( pointsText );
      widget.measure();
    }

    // The base update runs on every call, whether tallying or not.
    super.update( ms );
    return;
  }




}
