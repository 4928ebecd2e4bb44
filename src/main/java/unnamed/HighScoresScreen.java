package unnamed;

import java.util.Vector;

public final class HighScoresScreen extends SoftKeyScreen implements TuningConstants
{
    /**
     * The level index runs from 0 to 13, held there by next_level and prev_level.
     */
    private int levelIndex;
    
    public HighScoresScreen(ScreenManager2 scrMgr)
    {
        super(scrMgr);
        hidden = true;
        levelIndex = 0;
    }
    
    public boolean handleCommand(Widget sender, String command)
    {
        if (command.equals("next_level"))
        {
            HighScoresScreen cSC = this;
            boolean anotherTemp;
            // The index moves only when it is not at the end. The arrows are refreshed either way.
            if (cSC.levelIndex < 13)
            {
                ++cSC.levelIndex;
                anotherTemp = true;
            } else
            {
                anotherTemp = false;
            }
            if (anotherTemp)
            {
                // The mask transition is set before the groups swap: 7 moving forward, 10 moving
                // back.
                cSC.setLevelMaskPos(7);
                cSC.refreshScoreGroups();
            }
            cSC.updateArrows();
            
        } else if (command.equals("prev_level"))
        {
            HighScoresScreen cSC = this;
            boolean anotherTemp;
            if (cSC.levelIndex > 0)
            {
                --cSC.levelIndex;
                anotherTemp = true;
            } else
            {
                anotherTemp = false;
            }
            if (anotherTemp)
            {
                cSC.setLevelMaskPos(10);
                cSC.refreshScoreGroups();
            }
            cSC.updateArrows();
            
        } else if (command.equals("confirm_reset_scores"))
        {
            // Saved scores are cleared and written, then the group now on screen is filled again.
            Screen.game.engine.introScreen.clearScores();
            Screen.game.engine.introScreen.save();
            Widget visibleScores = (Widget)childrenByName.get("Scores group 1");
            Widget offScores = (Widget)childrenByName.get("Scores group 2");
            if (visibleScores.visible)
            {
                populateScores(visibleScores);
            } else
            {
                populateScores(offScores);
            }
            setSoftKeyCodes(8, 2);
        } else if (command.equals("hide reset_scores_prompt"))
        {
            setSoftKeyCodes(8, 2);
            setSoftKeyLabels("show reset_scores_prompt", "back");
        } else if (command.equals("show reset_scores_prompt"))
        {
            setSoftKeyCodes(0, 1);
            // The left label carries two comma-separated commands.
            setSoftKeyLabels("confirm_reset_scores,hide reset_scores_prompt", "hide reset_scores_prompt");
        }
        return super.handleCommand(sender, command);
    }
    
    public void onEnter()
    {
        setSoftKeyCodes(8, 2);
        setSoftKeyLabels("show reset_scores_prompt", "back");
        activeChild = (Widget)childrenByName.get("arrows");
        activeChild.focus();
        
        Widget hiScrLabel = (Widget)childrenByName.get("HIGH SCORES");
        hiScrLabel.text = com.ea.sdk.ResourceManager.getString(74, (com.ea.sdk.Text) null);
        Widget resetScrLabel = (Widget)childrenByName.get("RESET SCORES?");
        resetScrLabel.text = com.ea.sdk.ResourceManager.getString(145, (com.ea.sdk.Text) null);
        resetScrLabel.measure();
        populateScores((Widget)childrenByName.get("Scores group 1"));
        updateArrows();
        super.onEnter();
    }
    
    public boolean isConditionMet(KeyEvent key)
    {
        if (stage != 1) return false;
        HighScoresScreen cSC1 = this;
        Widget lArrow = (Widget)cSC1.childrenByName.get("arrow_l");
        Widget rArrow = (Widget)cSC1.childrenByName.get("arrow_r");
        // An arrow shows level 1 while its key is down and 0 after release.
        if (key.keyCode == 4)
        {
            SoftKeyScreen.setSoftKeyLevel(lArrow, key.action == 0 ? 1 : 0);
        }
        if (key.keyCode == 8)
        {
            SoftKeyScreen.setSoftKeyLevel(rArrow, key.action == 0 ? 1 : 0);
        }
        // Super handles the key first. Only unhandled releases reach the close and reset-prompt
        // checks below.
        if (super.isConditionMet(key))
        {
            return true;
        }
        if (key.keyCode == 64 && key.action == 1)
        {
            Screen.game.popScreen();
            return true;
        }
        if ((key.keyCode == 32 || key.keyCode == 16) && key.action == 1)
        {
            Widget rScrPrompt = (Widget)childrenByName.get("reset_scores_prompt");
            // The prompt is not reopened while it is already the active child.
            if (rScrPrompt != activeChild)
            {
                showNamed("reset_scores_prompt");
                setSoftKeyCodes(0, 1);
                setSoftKeyLabels("confirm_reset_scores,hide reset_scores_prompt", "hide reset_scores_prompt");
                return true;
            }
        }
        return false;
    }
    
    private void populateScores(Widget multiLayer)
    {
        Widget levLabel;
        // The level name sits inside the level mask when the group has one, otherwise directly in
        // the group.
        if (multiLayer.properties.containsKey("level mask"))
        {
            Widget levMask = (Widget)multiLayer.properties.get("level mask");
            levLabel = (Widget)levMask.properties.get("LEVEL NAME");
        } else
        {
            levLabel = (Widget)multiLayer.properties.get("LEVEL NAME");
        }
        // levelNameTexts and scores need an entry for every index from 0 to 13. Each row reads as its
        // 1-based rank, ". ", then the score.
        levLabel.text = com.ea.sdk.ResourceManager.getString((int)ScaleTables.levelNameTexts[levelIndex], (com.ea.sdk.Text) null);
        levLabel.measure();
        Widget scoreBox = (Widget)multiLayer.properties.get("scores");
        Vector scoresV = scoreBox.children;
        for (int iter = 0; iter < scoresV.size(); ++iter)
        {
            Widget scoreText = (Widget)scoresV.elementAt(iter);
            scoreText.text = new com.ea.sdk.Text(new StringBuffer(String.valueOf(iter + 1)).append(". ").append(Screen.game.engine.introScreen.scores[levelIndex][iter]).toString());
        }
    }
    
    private void refreshScoreGroups()
    {
        Widget set1 = (Widget)childrenByName.get("Scores group 1");
        Widget set2 = (Widget)childrenByName.get("Scores group 2");
        // odd levels show in the second group, even levels in the first
        if ((levelIndex & 1) == 1)
        {
            populateScores(set2);
            set2.show(0);
            set1.hide(0);
        } else
        {
            populateScores(set1);
            set1.show(0);
            set2.hide(0);
        }
    }
    
    private void updateArrows()
    {
        Widget lArrow = (Widget)childrenByName.get("arrow_l");
        Widget rArrow = (Widget)childrenByName.get("arrow_r");
        // The left arrow is hidden at level 0 and the right at 13. Both go back to level 0.
        SoftKeyScreen.setHeadVisible(lArrow, levelIndex != 0);
        SoftKeyScreen.setHeadVisible(rArrow, levelIndex != 13);
        SoftKeyScreen.setSoftKeyLevel(rArrow, 0);
        SoftKeyScreen.setSoftKeyLevel(lArrow, 0);
    }
    
    private void setLevelMaskPos(int maskPos)
    {
        Widget maskedConA = (Widget)childrenByName.get("Scores group 1");
        Widget maskedConB = (Widget)childrenByName.get("Scores group 2");
        Widget maskA = (Widget)maskedConA.properties.get("level mask");
        maskA.transInType = (short)maskPos;
        maskA.transOutType = (short)maskPos;
        Widget maskB = (Widget)maskedConB.properties.get("level mask");
        maskB.transInType = (short)maskPos;
        maskB.transOutType = (short)maskPos;
    }
}
