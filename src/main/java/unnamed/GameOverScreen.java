/*
 * Shows the game-over prompt with two soft-key choices. Retry clears the screen stack and has the
 * stage reset its level, and back returns to the hub. On entry it fills both labels from string
 * resources and focuses the centre box before the base entry runs. Key events are dropped unless
 * stage is 1.
 */
package unnamed;

public final class GameOverScreen extends SoftKeyScreen implements TuningConstants
{
    public GameOverScreen(ScreenManager scrMgr)
    {
        super(scrMgr);
    }
    
    public void onEnter()
    {
        setSoftKeyCodes(0, 1);
        setSoftKeyLabels("retry", "backtohub");
        
        Widget gameOverLabel = (Widget)childrenByName.get("GAME OVER");
        gameOverLabel.text = com.ea.sdk.ResourceManager.getString(67, null);
        gameOverLabel.measure();
        
        Widget retryLabel = (Widget)childrenByName.get("Retry?");
        retryLabel.text = com.ea.sdk.ResourceManager.getString(150, null);
        retryLabel.measure();
        
        // The centre box is made the active child and focused before super.onEnter(), which runs
        // last.
        activeChild = ((Widget)childrenByName.get("centerbox"));
        activeChild.focus();
        
        super.onEnter();
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("retry"))
        {
            // The stack is cleared before the level reset, so this screen is not left on it when
            // play restarts.
            Screen.game.clearScreens();
            Screen.game.app.getStage().resetLevel();
            return true;
        } else if (command.equals("backtohub"))
        {
            SoftKeyScreen.returnToHub();
            return true;
        }
        return super.handleCommand(sender, command);
    }
    
    public boolean handleKey(KeyEvent key)
    {
        // Returning false while stage is not 1 reports the key as unhandled and skips the base
        // handler.
        if (stage != 1) return false;
        return super.handleKey(key);
    }
}
