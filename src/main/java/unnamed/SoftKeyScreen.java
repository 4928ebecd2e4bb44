/*
 * A screen base class that keeps two soft keys, the child widgets "lsk" and "rsk", in step with
 * the screen's state. Each key holds a "softkeys" image widget and may hold a "pop-sk" popup.
 * setSoftKeyCodes picks key images or hides keys, and setSoftKeyLabelsWithAction sets popup labels
 * and the select action. handleKey shows presses and releases by raising and lowering activeState
 * on these widgets. The class also loads the soft-key images for the current level's image set
 * into the screen's registry.
 */
package unnamed;

public class SoftKeyScreen extends Screen implements TuningConstants {
   /**
    * Action string run when key code 524288 is released; setSoftKeyLabelsWithAction sets it.
    */
   protected String selectAction = "";
   /**
    * Static, so the latest setSoftKeyCodes call on any screen sets it for all screens.
    */
   public static boolean rightKeyActive = true;

   public SoftKeyScreen(ScreenManager manager) {
      super(manager);
   }

   /**
    * Returns false and changes nothing unless both "lsk" and "rsk" exist. Each of them must then
    * hold "softkeys", or the lookups below fail.
    */
   public final boolean setSoftKeyCodes(int leftCode, int rightCode) {
      if (!this.childrenByName.containsKey("lsk")) {
         return false;
      } else if (!this.childrenByName.containsKey("rsk")) {
         return false;
      } else {
         Widget leftSoftKeys = (Widget)((Widget)this.childrenByName.get("lsk")).childrenByName.get("softkeys");
         Widget rightKey;
         Widget rightSoftKeys = (Widget)(rightKey = (Widget)this.childrenByName.get("rsk")).childrenByName.get("softkeys");
         // code 11 hides the soft key
         if(leftCode == 11) {
            leftSoftKeys.visible = false;
            if(leftSoftKeys.parent.childrenByName.containsKey("pop-sk")) {
               ((Widget)leftSoftKeys.parent.childrenByName.get("pop-sk")).activeState = 2;
            }
         } else {
            leftSoftKeys.frame = (short)leftCode;
            leftSoftKeys.visible = true;
            if(leftSoftKeys.parent.childrenByName.containsKey("pop-sk")) {
               ((Widget)leftSoftKeys.parent.childrenByName.get("pop-sk")).activeState = 0;
            }
         }

         if(rightCode == 11) {
            rightKeyActive = false;
            rightSoftKeys.visible = false;
            if(rightKey.childrenByName.containsKey("pop-sk")) {
               Widget rightPopup = (Widget)rightKey.childrenByName.get("pop-sk");
               rightPopup.activeState = 2;
            }
         } else {
            rightKeyActive = true;
            rightSoftKeys.frame = (short)rightCode;
            rightSoftKeys.visible = true;
            if(rightKey.childrenByName.containsKey("pop-sk")) {
               Widget rightPopup = (Widget)rightKey.childrenByName.get("pop-sk");
               rightPopup.activeState = 0;
            }
         }

         return true;
      }
   }

   public void onEnter() {
   }

   public boolean handleKey(KeyEvent event) {
      // Keys are handled only when stage is 1.
      if(this.stage != 1) {
         return false;
      } else {
         // Action 0 is a press and raises the key to level 1; action 1 is a release and lowers it
         // to 0.
         if(event.action == 0) {
            this.applySoftKeyLevel(event.keyCode, 1);
         } else if(event.action == 1) {
            this.applySoftKeyLevel(event.keyCode, 0);
            // Releasing code 524288 runs selectAction and returns its result without passing the
            // event to super.
            if(event.keyCode == 524288) {
               return Screen.game.runActions(this, null, this.selectAction);
            }
         }

         return super.handleKey(event);
      }
   }

   public boolean canClose() {
      return true;
   }

   private void applySoftKeyLevel(int keyCode, int level) {
      String keyName;
      // Key code 32 maps to the left soft key and 64 to the right; any other code is ignored.
      if(keyCode == 32) {
         keyName = "lsk";
      } else {
         if(keyCode != 64) {
            return;
         }

         keyName = "rsk";
      }

      if(!this.childrenByName.containsKey(keyName)) {
         return;
      } else {
         Widget key;
         // A key that does not allow focus keeps its current look.
         if(!(key = (Widget)this.childrenByName.get(keyName)).allowFocus) {
            return;
         } else {
            Widget softKeys = null;
            if(key.childrenByName.containsKey("softkeys")) {
               (softKeys = (Widget)key.childrenByName.get("softkeys")).activeState = (short)level;
            }

            if(key.childrenByName.containsKey("pop-sk")) {
               Widget popup = (Widget)key.childrenByName.get("pop-sk");
               // The popup follows the level only while the softkeys image exists and is visible.
               // A hidden key's popup therefore keeps the state setSoftKeyCodes gave it.
               if(softKeys != null && softKeys.visible) {
                  popup.activeState = (short)level;
                  return;
               }
            }

         }
      }
   }

   final void setSoftKeyLabels(String leftLabel, String rightLabel) {
      // The right label doubles as the select action.
      this.setSoftKeyLabelsWithAction(leftLabel, rightLabel, rightLabel);
   }

   void setSoftKeyLabelsWithAction(String leftLabel, String rightLabel, String action) {
      // Without both keys nothing changes, not even selectAction. Labels must be non-null, because
      // equals is called on them.
      if(this.childrenByName.containsKey("lsk") && this.childrenByName.containsKey("rsk")) {
         Widget leftKey = (Widget)this.childrenByName.get("lsk");
         Widget rightKey = (Widget)this.childrenByName.get("rsk");
         if(leftKey.childrenByName.containsKey("pop-sk")) {
            Widget leftPopup;
            (leftPopup = (Widget)leftKey.childrenByName.get("pop-sk")).applyAttribute(new SaveField("nav_select", leftLabel));
            // A label of "none" or an empty label turns off both focus and input for the popup.
            if(!leftLabel.equals("none") && !leftLabel.equals("")) {
               leftPopup.allowFocus = true;
               leftPopup.enabled = true;
            } else {
               leftPopup.allowFocus = false;
               leftPopup.enabled = false;
            }
         }

         if(rightKey.childrenByName.containsKey("pop-sk")) {
            Widget rightPopup;
            (rightPopup = (Widget)rightKey.childrenByName.get("pop-sk")).applyAttribute(new SaveField("nav_select", rightLabel));
            if(!rightLabel.equals("none") && !rightLabel.equals("")) {
               rightPopup.allowFocus = true;
               rightPopup.enabled = true;
            } else {
               rightPopup.allowFocus = false;
               rightPopup.enabled = false;
            }
         }

         this.selectAction = action;
      }
   }

   protected final void loadAssets() {
      String suffix;
      // Levels of type 1 use the "-bee" image set; all others use "-opti".
      if(GameActor.isLargeType(Screen.game.app.getStage().levelIndex) == 1) {
         suffix = "-bee";
      } else {
         suffix = "-opti";
      }

      this.loadImage("sk_l-over", suffix);
      this.loadImage("sk_l-under", suffix);
      this.loadImage("sk_r-over", suffix);
      this.loadImage("sk_r-under", suffix);
      this.loadImage("life-bits1", suffix);
      this.loadImage("life-bits2", suffix);
      this.loadImage("life-bits3", suffix);
      this.loadImage("life-bits4", suffix);
      this.loadImage("eng-bits1", suffix);
   }

   private void loadImage(String imageName, String suffix) {
      // For example, "sk_l-over" with "-bee" looks up "sk_l-over-bee.png".
      int resourceIndex = GameApp.indexOf((new StringBuffer(String.valueOf(imageName))).append(suffix).append(".png").toString());
      // Stored under the unsuffixed name, so lookups work the same for either image set.
      this.registry.put(imageName, new CachedImage(com.ea.sdk.ResourceStream.loadImage(resourceIndex)));
      System.out.println((new StringBuffer("Loading into local assets ")).append(imageName).toString());
   }

   /**
    * The arrow must hold both "base" and "head", or this throws.
    */
   protected static void setArrowLevel(Widget arrow, int level) {
      Widget base = (Widget)arrow.childrenByName.get("base");
      Widget head = (Widget)arrow.childrenByName.get("head");
      base.activeState = (short)level;
      head.activeState = (short)level;
   }

   protected static void setHeadVisible(Widget arrow, boolean visible) {
      // The arrow must hold "head", or this throws.
      Widget head = (Widget)arrow.childrenByName.get("head");
      head.visible = visible;
   }

   static void returnToHub() {
      Screen.game.queueReturnToHub();
   }
}
