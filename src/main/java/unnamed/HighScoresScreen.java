/*
 * Shows the high scores for level indices 0 to 13 and pages through them with the next_level and
 * prev_level commands. Two score groups take turns. Before paging, setLevelMaskTransition gives
 * both level masks the slide type, 7 forward or 10 back. refreshScoreGroups then fills the group
 * that matches the parity of the index, shows it and hides the other. updateArrows hides the left
 * arrow head at index 0 and the right one at 13. A reset prompt swaps soft keys and labels, and
 * confirming it clears and saves the progress scores and refills whichever group is visible.
 */
package unnamed;

import java.util.Vector;

public final class HighScoresScreen extends SoftKeyScreen implements TuningConstants
{
    /**
     * The level being shown, kept within 0 to 13 by the paging commands. onEnter does not reset
     * it, so it carries over to the next entry of the same instance.
     */
    private int levelIndex;
    
    public HighScoresScreen(ScreenManager scrMgr)
    {
        super(scrMgr);
        hidden = true;
        levelIndex = 0;
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("next_level"))
        {
            boolean moved;
            // Example: at index 13, next_level leaves the index alone and skips the transition and
            // refresh, but updateArrows still runs.
            if (levelIndex < 13)
            {
                ++levelIndex;
                moved = true;
            } else
            {
                moved = false;
            }
            if (moved)
            {
                // Both masks get the type before refreshScoreGroups shows one group and hides the
                // other.
                setLevelMaskTransition(7);
                refreshScoreGroups();
            }
            updateArrows();
            
        } else if (command.equals("prev_level"))
        {
            boolean moved;
            if (levelIndex > 0)
            {
                --levelIndex;
                moved = true;
            } else
            {
                moved = false;
            }
            if (moved)
            {
                setLevelMaskTransition(10);
                refreshScoreGroups();
            }
            updateArrows();
            
        } else if (command.equals("confirm_reset_scores"))
        {
            Screen.game.app.progress.clearScores();
            // Saving right after clearing makes the reset outlast the session, not just this
            // screen.
            Screen.game.app.progress.save();
            Widget firstGroup = (Widget)childrenByName.get("Scores group 1");
            Widget secondGroup = (Widget)childrenByName.get("Scores group 2");
            // Only the visible group is refilled, with the now cleared scores for the current
            // levelIndex.
            if (firstGroup.visible)
            {
                populateScores(firstGroup);
            } else
            {
                populateScores(secondGroup);
            }
            // Only the soft-key codes are restored here; the labels stay as the prompt set them.
            setSoftKeyCodes(8, 2);
        } else if (command.equals("hide reset_scores_prompt"))
        {
            setSoftKeyCodes(8, 2);
            setSoftKeyLabels("show reset_scores_prompt", "back");
        } else if (command.equals("show reset_scores_prompt"))
        {
            setSoftKeyCodes(0, 1);
            setSoftKeyLabels("confirm_reset_scores,hide reset_scores_prompt", "hide reset_scores_prompt");
        }
        // No branch returns true here, so every command, handled or not, also reaches the base
        // handler.
        return super.handleCommand(sender, command);
    }
    
    public void onEnter()
    {
        // These are the same codes and labels that the hide reset_scores_prompt command restores.
        setSoftKeyCodes(8, 2);
        setSoftKeyLabels("show reset_scores_prompt", "back");
        activeChild = (Widget)childrenByName.get("arrows");
        activeChild.focus();
        
        Widget titleLabel = (Widget)childrenByName.get("HIGH SCORES");
        titleLabel.text = com.ea.sdk.ResourceManager.getString(74, null);
        Widget resetLabel = (Widget)childrenByName.get("RESET SCORES?");
        resetLabel.text = com.ea.sdk.ResourceManager.getString(145, null);
        resetLabel.measure();
        // On entry the scores are written into group 1.
        populateScores((Widget)childrenByName.get("Scores group 1"));
        updateArrows();
        super.onEnter();
    }
    
    public boolean handleKey(KeyEvent key)
    {
        if (stage != 1) return false;
        Widget lArrow = (Widget)childrenByName.get("arrow_l");
        Widget rArrow = (Widget)childrenByName.get("arrow_r");
        // The arrows show level 1 while key 4 or 8 is held and 0 on release. This runs before the
        // base handler, so it happens even when that handler takes the key.
        if (key.keyCode == 4)
        {
            SoftKeyScreen.setArrowLevel(lArrow, key.action == 0 ? 1 : 0);
        }
        if (key.keyCode == 8)
        {
            SoftKeyScreen.setArrowLevel(rArrow, key.action == 0 ? 1 : 0);
        }
        // The base handler goes first, and only keys it leaves unhandled reach the back and reset
        // prompt checks.
        if (super.handleKey(key))
        {
            return true;
        }
        if (key.keyCode == 64 && key.action == 1)
        {
            Screen.game.popScreen();
            return true;
        }
        // Releasing key 32 or 16 opens the reset prompt. If the prompt is already the active
        // child, the key falls through and false is returned.
        if ((key.keyCode == 32 || key.keyCode == 16) && key.action == 1)
        {
            Widget resetPrompt = (Widget)childrenByName.get("reset_scores_prompt");
            if (resetPrompt != activeChild)
            {
                showNamed("reset_scores_prompt");
                setSoftKeyCodes(0, 1);
                setSoftKeyLabels("confirm_reset_scores,hide reset_scores_prompt", "hide reset_scores_prompt");
                return true;
            }
        }
        return false;
    }
    
    private void populateScores(Widget scoreGroup)
    {
        Widget levelLabel;
        // A group may place LEVEL NAME inside a level mask or directly under itself, and both
        // layouts are accepted.
        if (scoreGroup.childrenByName.containsKey("level mask"))
        {
            Widget levelMask = (Widget)scoreGroup.childrenByName.get("level mask");
            levelLabel = (Widget)levelMask.childrenByName.get("LEVEL NAME");
        } else
        {
            levelLabel = (Widget)scoreGroup.childrenByName.get("LEVEL NAME");
        }
        // levelNameTexts and scores need an entry for every index from 0 to 13. Each row reads as its
        // 1-based rank, ". ", then the score.
        levelLabel.text = com.ea.sdk.ResourceManager.getString(ScaleTables.levelNameTexts[levelIndex], null);
        levelLabel.measure();
        Widget scoreBox = (Widget)scoreGroup.childrenByName.get("scores");
        Vector scoreRows = scoreBox.children;
        // There is one row per child of the scores widget, so scores[levelIndex] needs at least
        // that many entries. Example: the third row reads "3. " followed by scores[levelIndex][2].
        for (int iter = 0; iter < scoreRows.size(); ++iter)
        {
            Widget scoreText = (Widget)scoreRows.elementAt(iter);
            scoreText.text = new com.ea.sdk.Text(new StringBuffer(String.valueOf(iter + 1)).append(". ").append(Screen.game.app.progress.scores[levelIndex][iter]).toString());
        }
    }
    
    private void refreshScoreGroups()
    {
        Widget firstGroup = (Widget)childrenByName.get("Scores group 1");
        Widget secondGroup = (Widget)childrenByName.get("Scores group 2");
        // odd levels show in the second group, even levels in the first
        if ((levelIndex & 1) == 1)
        {
            populateScores(secondGroup);
            secondGroup.show(0);
            firstGroup.hide(0);
        } else
        {
            populateScores(firstGroup);
            firstGroup.show(0);
            secondGroup.hide(0);
        }
    }
    
    private void updateArrows()
    {
        Widget lArrow = (Widget)childrenByName.get("arrow_l");
        Widget rArrow = (Widget)childrenByName.get("arrow_r");
        SoftKeyScreen.setHeadVisible(lArrow, levelIndex != 0);
        SoftKeyScreen.setHeadVisible(rArrow, levelIndex != 13);
        // Both arrows drop back to level 0, which clears any pressed look left by handleKey.
        SoftKeyScreen.setArrowLevel(rArrow, 0);
        SoftKeyScreen.setArrowLevel(lArrow, 0);
    }
    
    private void setLevelMaskTransition(int transition)
    {
        Widget firstGroup = (Widget)childrenByName.get("Scores group 1");
        Widget secondGroup = (Widget)childrenByName.get("Scores group 2");
        Widget firstMask = (Widget)firstGroup.childrenByName.get("level mask");
        firstMask.transInType = (short)transition;
        firstMask.transOutType = (short)transition;
        Widget secondMask = (Widget)secondGroup.childrenByName.get("level mask");
        secondMask.transInType = (short)transition;
        secondMask.transOutType = (short)transition;
    }
}
