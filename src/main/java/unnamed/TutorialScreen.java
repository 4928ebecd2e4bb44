/*
 * Runs a tutorial as a list of steps shown one at a time in a top, bottom or narrator box. onEnter
 * builds the list from the stage's nextScreen, shows step 0 and passes the index and list to the
 * stage's processStep. Each confirming key or "update" command first asks the stage's
 * processSequence. If that returns false and steps remain, showStep advances. Back keys and
 * "fastforward" hand the current index to the stage's onBack instead. stepIndex starts at -1
 * because showStep increments before it reads.
 */
package unnamed;

import java.util.Vector;

/**
 * The tutorial steps depend on the engine's dialog id (nextScreen). A dialog id with no case gets
 * an empty list, and showStep then fails on element 0. Every dialog id that reaches this screen
 * therefore needs at least one step.
 */
public final class TutorialScreen extends SoftKeyScreen implements TuningConstants {
    /**
     * Steps built for the current dialog id, rebuilt from scratch on every onEnter.
     */
    private Vector steps;
    /**
     * The list every other method indexes. onEnter points it at the same Vector as steps.
     */
    private Vector activeSteps;
    /**
     * Index of the step on screen. It is -1 only between onEnter's reset and its first showStep
     * call.
     */
    private int stepIndex;

    public TutorialScreen(ScreenManager sm) {
        super(sm);
    }

    public final void onEnter() {
        // The labels set here are the exact action strings handleCommand compares against, so
        // renaming one needs the same change there.
        setSoftKeyCodes(4, 10);
        setSoftKeyLabels("update", "fastforward");
        this.stepIndex = -1;
        // Read once here to pick the steps. paint reads nextScreen again every frame, so a later
        // change alters the black backdrop but not the step list.
        int dialog = Screen.game.app.getStage().nextScreen;
        this.steps = new Vector();
        // Dialog ids 5, 16, 21, 22, 26 and 27, negative ids, and any id above 28 have no case and
        // fall to default.
        switch (dialog) {
            case 0:
                this.steps.addElement(new Step(39, 2));
                this.steps.addElement(new Step(3, 81, 0));
                this.steps.addElement(new Step(0, 114, 1));
                break;
            case 1:
                this.steps.addElement(new Step(0, 160, 1));
                break;
            case 2:
                this.steps.addElement(new Step(3, 82, 0));
                this.steps.addElement(new Step(0, 116, 1));
                this.steps.addElement(new Step(0, 117, 1));
                break;
            case 3:
                this.steps.addElement(new Step(40, 2));
                break;
            case 4:
                this.steps.addElement(new Step(0, 118, 1));
                this.steps.addElement(new Step(6, 169, 0));
                break;
            case 6:
                this.steps.addElement(new Step(98, 2));
                this.steps.addElement(new Step(0, 119, 0));
                this.steps.addElement(new Step(0, 120, 0));
                this.steps.addElement(new Step(1, 26, 1));
                break;
            case 7:
                this.steps.addElement(new Step(100, 2));
                break;
            case 8:
                this.steps.addElement(new Step(0, 121, 1, 3));
                this.steps.addElement(new Step(3, 83, 0));
                this.steps.addElement(new Step(0, 122, 1));
                this.steps.addElement(new Step(99, 2));
                this.steps.addElement(new Step(5, 161, 0));
                this.steps.addElement(new Step(0, 104, 1));
                break;
            case 9:
                this.steps.addElement(new Step(18, 2));
                this.steps.addElement(new Step(2, 151, 0));
                this.steps.addElement(new Step(5, 162, 1));
                this.steps.addElement(new Step(2, 152, 0));
                this.steps.addElement(new Step(1, 26, 1));
                this.steps.addElement(new Step(17, 2));
                break;
            case 10:
                this.steps.addElement(new Step(2, 153, 0));
                break;
            case 11:
                this.steps.addElement(new Step(0, 105, 1));
                this.steps.addElement(new Step(4, 75, 0));
                this.steps.addElement(new Step(19, 2));
                this.steps.addElement(new Step(4, 76, 0));
                this.steps.addElement(new Step(0, 106, 1));
                this.steps.addElement(new Step(5, 163, 0));
                break;
            case 12:
                this.steps.addElement(new Step(58, 2));
                this.steps.addElement(new Step(0, 107, 1));
                this.steps.addElement(new Step(3, 84, 0));
                break;
            case 13:
                this.steps.addElement(new Step(59, 2));
                break;
            case 14:
                this.steps.addElement(new Step(60, 2));
                break;
            case 15:
                this.steps.addElement(new Step(0, 108, 1));
                this.steps.addElement(new Step(5, 164, 0, 1));
                this.steps.addElement(new Step(5, 165, 0, 2));
                break;
            case 17:
                this.steps.addElement(new Step(43, 2));
                this.steps.addElement(new Step(0, 110, 0));
                this.steps.addElement(new Step(2, 154, 1));
                this.steps.addElement(new Step(3, 85, 0));
                this.steps.addElement(new Step(1, 26, 1));
                break;
            case 18:
                this.steps.addElement(new Step(44, 2));
                break;
            case 19:
                this.steps.addElement(new Step(45, 2));
                break;
            case 20:
                this.steps.addElement(new Step(6, 170, 0));
                this.steps.addElement(new Step(0, 111, 1));
                break;
            case 23:
                this.steps.addElement(new Step(46, 2));
                break;
            case 24:
                this.steps.addElement(new Step(0, 113, 1, 1));
                this.steps.addElement(new Step(5, 168, 0, 1));
                break;
            case 25:
                this.steps.addElement(new Step(7, 91, 0, 1));
                break;
            case 28:
                this.steps.addElement(new Step(0, 115, 1));
                this.steps.addElement(new Step(0, 123, 1, 3));
                this.steps.addElement(new Step(219, 2));
                break;
            default:
                break;
        }
        // activeSteps refers to the same Vector as steps, so both names see the same elements.
        this.activeSteps = this.steps;
        // showStep moves stepIndex from -1 to 0 and fills the box for the first step before the
        // stage hears about it.
        showStep();
        this.activeSteps.elementAt(this.stepIndex);
        // The stage receives the whole list and the current index, which at this point is always
        // 0.
        Screen.game.app.getStage().processStep(this.stepIndex, this.activeSteps);
    }

    public final boolean handleKey(KeyEvent event) {
        // Until the inherited allFinished flag is set, every key is refused with false and the
        // superclass never sees it.
        if (!this.allFinished) {
            return false;
        }
        // Only codes 32, 16, 64 and 524288 with action 1 get tutorial handling. Other keys, and
        // these codes with other actions, go straight to the superclass.
        if (event.keyCode == 32 || event.keyCode == 16 || event.keyCode == 64 || event.keyCode == 524288) {
            if (event.action == 1) {
                // Codes 64 and 524288 act like the fastforward command: onBack gets the current
                // index and the event is consumed.
                if (event.keyCode == 64 || event.keyCode == 524288) {
                    Screen.game.app.getStage().onBack(this.stepIndex);
                    return true;
                }
                // A true result means the stage dealt with the step, so the screen does not
                // advance itself.
                if (Screen.game.app.getStage().processSequence(this.stepIndex, this.activeSteps)) {
                    return true;
                }
                // On the last step nothing advances; with 3 steps, index 2 equals size - 1. Either
                // way the event then also reaches super.handleKey.
                if (this.stepIndex != this.activeSteps.size() - 1) {
                    showStep();
                }
            }
        }
        return super.handleKey(event);
    }

    public final boolean handleCommand(Widget source, String action) {
        if (action.equals("update")) {
            if (Screen.game.app.getStage().processSequence(this.stepIndex, this.activeSteps)) {
                return true;
            }
            // Uses < where handleKey uses !=, but for any index from 0 to size - 1 the two tests
            // agree. With 4 steps, both advance only from indices 0 to 2.
            if (this.stepIndex < this.activeSteps.size() - 1) {
                showStep();
            }
        } else if (action.equals("fastforward")) {
            Screen.game.app.getStage().onBack(this.stepIndex);
            return true;
        }
        return super.handleCommand(source, action);
    }

    private void showStep() {
        // Incremented before reading, which is why callers compare against size - 1 first. Called
        // from the last index, elementAt would throw ArrayIndexOutOfBoundsException.
        this.stepIndex++;
        Step step = (Step) this.activeSteps.elementAt(this.stepIndex);
        Widget bottomBox = (Widget) this.childrenByName.get("bottom_box");
        Widget topBox = (Widget) this.childrenByName.get("top_box");
        Widget narratorBox = (Widget) this.childrenByName.get("narrator_box");
        Widget activeBox;
        Widget textBox;
        Widget textLabel;
        // boxType 0 shows only the top box, 1 only the bottom box, and any other value only the
        // narrator box. visible is checked first, so show and hide run only when a box changes
        // state.
        if (step.boxType == 0) {
            if (!topBox.visible) {
                topBox.show(0);
            }
            if (bottomBox.visible) {
                bottomBox.hide(0);
            }
            if (narratorBox.visible) {
                narratorBox.hide(0);
            }
            activeBox = topBox;
            // Only the top and bottom boxes get a picture chosen. The narrator branch leaves any
            // pictures as they were.
            highlightPicture(topBox, step.pictureIndex);
        } else if (step.boxType == 1) {
            if (topBox.visible) {
                topBox.hide(0);
            }
            if (!bottomBox.visible) {
                bottomBox.show(0);
            }
            if (narratorBox.visible) {
                narratorBox.hide(0);
            }
            activeBox = bottomBox;
            highlightPicture(bottomBox, step.pictureIndex);
        } else {
            if (topBox.visible) {
                topBox.hide(0);
            }
            if (bottomBox.visible) {
                bottomBox.hide(0);
            }
            if (!narratorBox.visible) {
                narratorBox.show(0);
            }
            activeBox = narratorBox;
        }
        // Every box must hold a child "text" that holds "fnt_sml". The label text is fetched from
        // ResourceManager by the step's text id, and measure() is called once the new string is
        // set.
        textBox = (Widget) activeBox.childrenByName.get("text");
        textLabel = (Widget) textBox.childrenByName.get("fnt_sml");
        textLabel.text = com.ea.sdk.ResourceManager.getString(step.text, null);
        textLabel.measure();
    }

    public final void update(int delta) {
        super.update(delta);
    }

    /**
     * Makes only the picture at index visible and hides the rest. An index outside the list hides
     * them all; with 3 pictures, index -1 or 5 shows none. A box without a "pictures" child is
     * left unchanged.
     */
    private static void highlightPicture(Widget box, int index) {
        if (box.childrenByName.containsKey("pictures")) {
            Vector pictures = ((Widget) box.childrenByName.get("pictures")).children;
            for (int i = 0; i < pictures.size(); i++) {
                Widget picture = (Widget) pictures.elementAt(i);
                picture.visible = i == index;
            }
        }
    }

    public final void onLoadStart() {
        // loadScreen calls onLoadStart before any widget is read, so assets load ahead of the widget
        // tree.
        loadAssets();
    }

    public final void paint(com.ea.sdk.GraphicsWrapper g, int x, int y, int alpha) {
        // For dialog 11, and for dialog 8 from step 3 on, a black fillRect over the full game
        // width and height runs before the normal paint.
        if (Screen.game.app.getStage().nextScreen == 11 || (Screen.game.app.getStage().nextScreen == 8 && this.stepIndex >= 3)) {
            g.setColor(0);
            g.fillRect(0, 0, Screen.game.width, Screen.game.height);
        }
        super.paint(g, x, y, alpha);
    }
}
