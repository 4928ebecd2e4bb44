/*
 * Runs an upgrade shop that steps through 19 items, indexed 0 to 18, and lets the player buy them
 * with energon. The screen must be entered first: onEnter sets the static texts, resets the index
 * to 0 and fills every view. After that, handleCommand moves the index or runs the purchase flow,
 * and the refresh helpers redraw dots, arrows, item text, the energon total and the protoform
 * marker. The per-item tables here and FlagSet.prices are all indexed by currentItemIndex, and
 * update redraws the two gauges from it every frame.
 */
package unnamed;

public final class ItemShopScreen extends SoftKeyScreen
  implements TuningConstants
{
  /**
   * Selected item, kept between 0 and 18 by the next and prev bounds checks; it indexes every
   * per-item table.
   */
  private int currentItemIndex;
  
  public ItemShopScreen(ScreenManager m)
  {
    super(m);
    this.hidden = true;
  }
  
  public final void onEnter()
  {
    // Focus goes to the arrows widget so that key input reaches the item selector.
    this.activeChild = ((Widget)this.childrenByName.get("arrows"));
    this.activeChild.focus();
    
    Widget w = (Widget)this.childrenByName.get("BUY?");
    w.text = com.ea.sdk.ResourceManager.getString(27, null);
    w = (Widget)this.childrenByName.get("buy_text");
    w.text = com.ea.sdk.ResourceManager.getString(28, null);
    w.measure();
    w = (Widget)this.childrenByName.get("WHEELJACK'S");
    w.text = com.ea.sdk.ResourceManager.getString(243, null);
    w = (Widget)this.childrenByName.get("NOT ENOUGH ENERGON!");
    w.text = com.ea.sdk.ResourceManager.getString(197, null);
    w = (Widget)this.childrenByName.get("req_missing_text");
    w.text = com.ea.sdk.ResourceManager.getString(198, null);
    w.measure();
    w = (Widget)this.childrenByName.get("ALREADY PURCHASED!");
    w.text = com.ea.sdk.ResourceManager.getString(171, null);
    w.measure();
    

    // Segment i of each gauge is given frame i, so segments look different by position; update
    // later only toggles how many are visible.
    Widget meter = (Widget)this.childrenByName.get("jak_gauge");
    for (int i = 0; i < meter.children.size(); i++)
    {
      Widget segment = (Widget)meter.children.elementAt(i);
      segment.frame = ((short)i);
    }
    

    meter = (Widget)this.childrenByName.get("jak_upgrade");
    for (int i = 0; i < meter.children.size(); i++)
    {
      Widget segment = (Widget)meter.children.elementAt(i);
      segment.frame = ((short)i);
    }
    

    setSoftKeyCodes(0, 2);
    setSoftKeyLabels("purchase", "back");
    // The index is reset before the refresh calls below, because each of them reads
    // currentItemIndex.
    this.currentItemIndex = 0;
    
    refreshDots();
    updateArrows();
    updateItemText();
    updateEnergonTotal();
    updateProtoformPosition();
    
    Widget flippedProtoform = (Widget)this.childrenByName.get("jak_protoform_flipped");
    flippedProtoform.transform = 2;
    
    // The base onEnter runs last, after every widget has its text and state.
    super.onEnter();
  }
  
  public final boolean handleKey(KeyEvent e)
  {
    if (this.stage != 1) {
      return false;
    }
    
    Widget leftArrow = (Widget)this.childrenByName.get("arrow_l");
    Widget rightArrow = (Widget)this.childrenByName.get("arrow_r");
    // Key code 4 lights the left arrow and key code 8 the right, but only if a move that way is
    // possible; updateArrows later sets both back to level 0.
    if ((e.keyCode == 4) && (this.currentItemIndex > 0)) {
      setArrowLevel(leftArrow, 1);
    }
    if ((e.keyCode == 8) && (this.currentItemIndex < 18)) {
      setArrowLevel(rightArrow, 1);
    }
    return super.handleKey(e);
  }
  
  public final boolean handleCommand(Widget w, String command)
  {
    ScoreTable scores = Screen.game.app.progress;
    

    // At the ends of the range the command is still consumed but changes nothing, so the index
    // never leaves 0..18.
    if (command.equals("next_item"))
    {
      if (this.currentItemIndex < 18)
      {
        this.currentItemIndex += 1;
        refreshDots();
        updateArrows();
        updateItemText();
        updateProtoformPosition();
      }
      return true;
    }
    

    if (command.equals("prev_item"))
    {
      if (this.currentItemIndex > 0)
      {
        this.currentItemIndex -= 1;
        refreshDots();
        updateArrows();
        updateItemText();
        updateProtoformPosition();
      }
      return true;
    }
    
    // The checks run in a fixed order: already owned, then a missing prerequisite, then too little
    // energon. Only if all pass does the confirm prompt open, with the price appended to the text.
    // Each refusal opens its own prompt and swaps the soft keys so that either key sends that
    // prompt's hide command.
    if (command.equals("purchase"))
    {
      if (scores.upgrades.unlocked[this.currentItemIndex])
      {
        showNamed("already_purchased");
        setSoftKeyCodes(0, 11);
        setSoftKeyLabelsWithAction("hide already_purchased", "none", "hide already_purchased");
        return true;
      }
      if (!scores.upgrades.isItemAvailable(this.currentItemIndex))
      {
        // names the preceding item, which has to be bought first
        Widget requirementText = (Widget)this.childrenByName.get("req_missing_text");
        com.ea.sdk.Text missingItem = getItemName(this.currentItemIndex - 1);
        requirementText.text = com.ea.sdk.ResourceManager.getString(198, null).append(missingItem);
        requirementText.measure();
        showNamed("req_missing_prompt");
        setSoftKeyCodes(0, 11);
        setSoftKeyLabelsWithAction("hide req_missing_prompt", "none", "hide req_missing_prompt");
        return true;
      }
      // Example: with 50 energon and a price of 80, the not-enough prompt opens; with 80 or more
      // the buy prompt opens.
      if (scores.energon < FlagSet.prices[this.currentItemIndex])
      {
        showNamed("not_enough_energon");
        
        setSoftKeyCodes(0, 11);
        setSoftKeyLabelsWithAction("hide not_enough_energon", "none", "hide not_enough_energon");
        return true;
      }
      Widget price = (Widget)this.childrenByName.get("buy_text");
      price.text = com.ea.sdk.ResourceManager.getString(28, null).append(FlagSet.prices[this.currentItemIndex]);
      price.measure();
      showNamed("buy_item_prompt");
      setSoftKeyCodes(0, 1);
      setSoftKeyLabels("purchase_confirmed", "hide buy_item_prompt");
      return true;
    }
    

    // The energon check was made when the buy prompt opened, so here the item is unlocked and its
    // price taken off directly. The progress is then saved and the views showing ownership and the
    // total are redrawn.
    if (command.equals("purchase_confirmed"))
    {
      hideNamed("buy_item_prompt");
      setSoftKeyCodes(0, 2);
      setSoftKeyLabels("purchase", "back");
      scores.upgrades.unlock(this.currentItemIndex);
      scores.energon -= FlagSet.prices[this.currentItemIndex];
      
      scores.save();
      
      updateEnergonTotal();
      refreshDots();
      updateItemText();
    }
    else if ((command.equals("hide buy_item_prompt")) || (command.equals("hide not_enough_energon")) || (command.equals("hide req_missing_prompt")) || (command.equals("hide already_purchased")))
    {
      setSoftKeyCodes(0, 2);
      setSoftKeyLabels("purchase", "back");
    }
    
    return super.handleCommand(w, command);
  }
  
  /**
   * Each dot child stands for the item of the same index: activeState marks the selected dot and
   * frame marks an owned item. The loop reads unlocked[i], so there must be no more dots than
   * unlock flags.
   */
  private void refreshDots()
  {
    ScoreTable scores = Screen.game.app.progress;
    Widget dots = (Widget)this.childrenByName.get("dots");
    for (int i = 0; i < dots.children.size(); i++)
    {
      Widget dot = (Widget)dots.children.elementAt(i);
      dot.activeState = ((short)(i == this.currentItemIndex ? 1 : 0));
      dot.frame = ((short)(scores.upgrades.unlocked[i] ? 1 : 0));
    }
  }
  
  private void updateArrows()
  {
    Widget leftArrow = (Widget)this.childrenByName.get("arrow_l");
    Widget rightArrow = (Widget)this.childrenByName.get("arrow_r");
    // The arrow heads are hidden at the two ends, index 0 and index 18, where no further move is
    // possible.
    setHeadVisible(leftArrow, this.currentItemIndex != 0);
    setHeadVisible(rightArrow, this.currentItemIndex != 18);
    
    setArrowLevel(rightArrow, 0);
    setArrowLevel(leftArrow, 0);
  }
  
  private void updateItemText()
  {
    // String IDs for the descriptions, one per item in index order (19 entries, for 0..18).
    int[] itemDescriptionTexts = { 204, 205, 206, 207, 208, 178, 179, 180, 173, 174, 183, 192, 193, 194, 195, 196, 213, 214, 186 };
    

    Widget itemNameLabel = (Widget)this.childrenByName.get("Item name variable");
    itemNameLabel.text = getItemName(this.currentItemIndex);
    

    Widget itemDescriptionLabel = (Widget)this.childrenByName.get("Item Description Variable");
    itemDescriptionLabel.text = com.ea.sdk.ResourceManager.getString(itemDescriptionTexts[this.currentItemIndex], null);
    itemDescriptionLabel.measure();
    

    Widget costLabel = (Widget)this.childrenByName.get("Cost:");
    StringBuffer s;
    // An owned item shows a blank single-space cost. Otherwise the text is the cost label, a space
    // and the price; for example, a price of 300 gives the label followed by " 300".
    if (Screen.game.app.progress.upgrades.unlocked[this.currentItemIndex])
    {
      costLabel.text = new com.ea.sdk.Text(" ");
    }
    else
    {
      s = new StringBuffer();
      s.append(com.ea.sdk.ResourceManager.getString(181, null).toString());
      s.append(" ");
      s.append(FlagSet.prices[this.currentItemIndex]);
      String costString = s.toString();
      costLabel.text = new com.ea.sdk.Text(costString.toCharArray(), 0, costString.length());
    }
  }
  
  private void updateEnergonTotal()
  {
    ScoreTable scores = Screen.game.app.progress;
    Widget energonTotal = (Widget)this.childrenByName.get("TOTAL ENERGON:");
    

    StringBuffer s;
    // Layouts that contain an egmask widget show the label and the number in two widgets. Other
    // layouts join the label, a space and the total into the single TOTAL ENERGON widget.
    if (this.childrenByName.containsKey("egmask"))
    {
      energonTotal.text = com.ea.sdk.ResourceManager.getString(209, null);
      energonTotal.measure();
      Widget energonTotalNumber = (Widget)this.childrenByName.get("eg_number");
      energonTotalNumber.text = new com.ea.sdk.Text(Integer.toString(scores.energon));
      energonTotalNumber.measure();
    }
    else
    {
      s = new StringBuffer();
      s.append(com.ea.sdk.ResourceManager.getString(209, null).toString());
      s.append(" ");
      s.append(scores.energon);
      String energonTotalString = s.toString();
      energonTotal.text = new com.ea.sdk.Text(energonTotalString.toCharArray(), 0, energonTotalString.length());
      energonTotal.measure();
    }
  }
  
  private void updateProtoformPosition()
  {
    Widget target = null;
    

    // Indices 10 and 18 are tested first, so they go to force and not to the life or weapon
    // ranges. With these branches every index from 0 to 18 gets a target.
    if ((this.currentItemIndex == 10) || (this.currentItemIndex == 18)) {
      target = (Widget)this.childrenByName.get("force");
    } else if ((this.currentItemIndex >= 11) && (this.currentItemIndex <= 15)) {
      target = (Widget)this.childrenByName.get("life");
    } else if ((this.currentItemIndex >= 0) && (this.currentItemIndex <= 4)) {
      target = (Widget)this.childrenByName.get("shield");
    } else if ((this.currentItemIndex >= 5) && (this.currentItemIndex <= 7)) {
      target = (Widget)this.childrenByName.get("gun");
    } else if ((this.currentItemIndex >= 8) && (this.currentItemIndex <= 9)) {
      target = (Widget)this.childrenByName.get("right-arm");
    } else if ((this.currentItemIndex >= 16) && (this.currentItemIndex <= 17)) {
      target = (Widget)this.childrenByName.get("weapon");
    }
    Widget protoform = (Widget)this.childrenByName.get("protoform");
    if (target != null)
    {
      // Any pending offset is folded into the current position before moving, so the 500-unit
      // glide starts from where the protoform is drawn.
      protoform.currentX += protoform.offsetX;
      protoform.currentY += protoform.offsetY;
      protoform.offsetX = 0;
      protoform.offsetY = 0;
      protoform.moveTo(target.currentX, target.currentY, 500L);
    }
  }
  
  /**
   * Name string IDs for each item, in the same index order as the description table; index must be
   * within 0..18.
   */
  private static com.ea.sdk.Text getItemName(int index)
  {
    int[] itemNamesTexts = { 199, 200, 201, 202, 203, 175, 176, 177, 172, 184, 182, 187, 188, 189, 190, 191, 211, 212, 185 };
    

    return com.ea.sdk.ResourceManager.getString(itemNamesTexts[index], null);
  }
  
  public final void update(int delta)
  {
    // Segments shown per item on each gauge. Example: item 6 shows 3 jak_gauge segments and 2
    // jak_upgrade segments, because a segment is visible only while its position is below the
    // count.
    int[] gaugeVisibleCount = { 5, 5, 5, 5, 5, 3, 3, 3, 2, 2, 1, 5, 5, 5, 5, 5, 2, 2, 1 };
    

    int[] upgradeVisibleCount = { 1, 2, 3, 4, 5, 1, 2, 3, 1, 2, 1, 1, 2, 3, 4, 5, 1, 2, 1 };
    
    int gaugeCount = gaugeVisibleCount[this.currentItemIndex];
    Widget meter = (Widget)this.childrenByName.get("jak_gauge");
    for (int i = 0; i < meter.children.size(); i++)
    {
      Widget segment = (Widget)meter.children.elementAt(i);
      segment.visible = (gaugeCount > i);
    }
    int upgradeCount = upgradeVisibleCount[this.currentItemIndex];
    meter = (Widget)this.childrenByName.get("jak_upgrade");
    for (int i = 0; i < meter.children.size(); i++)
    {
      Widget segment = (Widget)meter.children.elementAt(i);
      segment.visible = (upgradeCount > i);
    }
    super.update(delta);
  }
}
