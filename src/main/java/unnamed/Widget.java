/*
 * Builds a tree of UI elements that are filled field by field from saved attributes, measured
 * bottom-up, placed against the screen, animated over time and hit-tested by pointer.
 * applyAttribute fills the fields. updateLayout then measures through the parent, resolves anchors
 * and screen scaling, and recurses into children. tick advances each widget's own clock and drives
 * kinetic scrolling, linear moveTo tweens, frame repeats and the eased in and out transitions that
 * transitionIn, transitionOut and startMove set up. Parents learn from ticked children whether
 * anything is still animating, and a hidden widget only clears visible once nothing below it is
 * active.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Position is split into currentX/currentY, the laid-out place, and offsetX/offsetY, a temporary
 * shift written by tweens, transitions and tickers. Hit tests and the absolute-position helpers
 * use the sum of the two.
 */
public final class Widget implements TuningConstants {
    /**
     * Compares field.name exactly against each known key and copies the matching typed value.
     * Unknown names are ignored. Integer values are narrowed to short, so values outside
     * -32768..32767 wrap. Position and size keys set both the working value and a loaded copy that
     * updateLayout later reads.
     */
    public final void applyAttribute(SaveField field) {
        if(field.name.compareTo("name") == 0) {
            this.name = field.stringValue;
        } else if(field.name.compareTo("visible") == 0) {
            this.visibleFlag = field.booleanValue;
            // visibleFlag keeps the loaded value, while visible is the live flag that show, hide
            // and tick change.
            this.visible = this.visibleFlag;
        } else if(field.name.compareTo("enabled") == 0) {
            this.enabled = field.booleanValue;
        } else if(field.name.compareTo("allowFocus") == 0) {
            this.allowFocus = field.booleanValue;
        } else if(field.name.compareTo("mask") == 0) {
            this.mask = field.booleanValue;
        } else if(field.name.compareTo("type") == 0) {
            this.type = (short)field.intValue;
        } else if(field.name.compareTo("text_id") == 0) {
            this.textId = (short)field.intValue;
            // The text is resolved from the id right here, so changing textId later on its own
            // does not refresh text.
            this.text = com.ea.sdk.ResourceManager.getString(this.textId, null);
        } else if(field.name.compareTo("x") == 0) {
            this.originX = (short)field.intValue;
            // currentX starts at the loaded origin. updateLayout may anchor or scale it, while
            // originX keeps the loaded value for the right-anchor calculation.
            this.currentX = this.originX;
        } else if(field.name.compareTo("y") == 0) {
            this.originY = (short)field.intValue;
            this.currentY = this.originY;
        } else if(field.name.compareTo("width") == 0) {
            this.width = (short)field.intValue;
            // designWidth keeps the loaded width because updateLayout overwrites width when it
            // stretches a widget between LEFT and RIGHT anchors.
            this.designWidth = this.width;
        } else if(field.name.compareTo("height") == 0) {
            this.height = (short)field.intValue;
            this.designHeight = this.height;
        } else if(field.name.compareTo("nav_up") == 0) {
            this.navUp = field.stringValue;
        } else if(field.name.compareTo("nav_down") == 0) {
            this.navDown = field.stringValue;
        } else if(field.name.compareTo("nav_left") == 0) {
            this.navLeft = field.stringValue;
        } else if(field.name.compareTo("nav_right") == 0) {
            this.navRight = field.stringValue;
        } else if(field.name.compareTo("nav_select") == 0) {
            this.navSelect = field.stringValue;
        } else {
            // "nav_back" is recognised but ignored
            if(field.name.compareTo("nav_back") == 0) {
                return;
            }
            if(field.name.compareTo("softkey1") == 0) {
                this.softKey1 = field.stringValue;
            } else if(field.name.compareTo("softkey2") == 0) {
                this.softKey2 = field.stringValue;
            } else if(field.name.compareTo("trans_in") == 0) {
                this.transInType = (short)field.intValue;
            } else if(field.name.compareTo("trans_in_delay") == 0) {
                this.transInDelay = (short)field.intValue;
            } else if(field.name.compareTo("trans_in_duration") == 0) {
                this.transInDuration = (short)field.intValue;
            } else if(field.name.compareTo("trans_out") == 0) {
                this.transOutType = (short)field.intValue;
            } else if(field.name.compareTo("trans_out_delay") == 0) {
                this.transOutDelay = (short)field.intValue;
            } else if(field.name.compareTo("trans_out_duration") == 0) {
                this.transOutDuration = (short)field.intValue;
            } else if(field.name.compareTo("draw_tiled") == 0) {
                this.drawTiled = field.booleanValue;
            } else if(field.name.compareTo("anchor") == 0) {
                this.anchor = (short)field.intValue;
            } else if(field.name.compareTo("alignment") == 0) {
                this.alignment = (short)field.intValue;
            } else if(field.name.compareTo("image") == 0) {
                this.image = field.stringValue;
            } else if(field.name.compareTo("color") == 0) {
                // Only the low 24 bits are kept, so any high byte is dropped: 0xFF336699 becomes
                // 0x336699.
                this.colorValue = field.intValue & 16777215;
            } else if(field.name.compareTo("scrolling") == 0) {
                this.scrolling = field.booleanValue;
            }
        }
    }

    /**
     * Children are measured first because their getWidth and getHeight feed this widget's bounds.
     * Later sources overwrite earlier ones: font over grid over content.
     */
    public final void measure() {
        for(int i = 0; i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).measure();
        }
        // Content size is rebuilt from zero on each call. A widget with no image, grid or font
        // keeps 0 here and falls back to its loaded size below.
        this.contentWidth = 0;
        this.contentHeight = 0;
        if(this.content != null) {
            this.contentWidth = (short)this.content.getWidth();
            this.contentHeight = (short)this.content.getHeight();
        }
        if(this.grid != null) {
            // A grid supplies the size of its first cell, and it replaces any image size.
            this.contentWidth = (short)this.grid.cellWidth[0];
            this.contentHeight = (short)this.grid.cellHeight[0];
        }
        if(this.font != null) {
            // The font is made current first because lineHeight, wrapText and the measure calls
            // that follow all read it.
            FontBridge.setRenderer(this.font.getValue());
            this.contentHeight = (short)FontBridge.lineHeight();
            // For type 4, lineOffsets[0] is the line count and line i spans lineOffsets[i] to
            // lineOffsets[i + 1], so the array holds at least lineCount + 2 entries. Example: 3
            // lines with a line height of 12 and BitmapFont's 3 px line spacing give 3 * 15 - 3 = 42.
            if(this.type == 4) {
                // Text wraps to the parent's width, or to this widget's own width at the root.
                // With width 0 that is computedWidth, which at this point still holds the result
                // of the previous measure.
                short wrapWidth = this.parent != null ? this.parent.getWidth() : this.getWidth();
                this.lineOffsets = null;
                this.lineOffsets = FontBridge.wrapText(this.text, null, wrapWidth, (short)124);
                short lineCount = this.lineOffsets[0];
                this.contentWidth = 0;
                for(int line = 1; line <= lineCount; ++line) {
                    this.contentWidth = (short)Math.max(this.contentWidth, FontBridge.measureSubstring(this.text, this.lineOffsets[line], this.lineOffsets[line + 1] - this.lineOffsets[line]));
                }
                this.contentHeight = (short)((this.contentHeight + 3) * lineCount - 3);
            } else {
                this.contentWidth = (short)FontBridge.measureText(this.text);
            }
        }
        // The computed size is at least the loaded size. With width 0, the content size alone
        // decides it.
        this.computedWidth = (short)Math.max(this.contentWidth, this.width);
        this.computedHeight = (short)Math.max(this.contentHeight, this.height);
        if(this.children.size() > 0) {
            // bounds of the visible children that are not anchored to the right or bottom
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            for(int i = 0; i < this.children.size(); ++i) {
                Widget child = (Widget)this.children.elementAt(i);
                if(child.visible) {
                    int x = child.currentX;
                    int y = child.currentY;
                    // Alignment moves the child's reference point to its left edge. Example: a
                    // child at x 100 with width 40 and HCENTER gives x 80, and with RIGHT it gives
                    // x 60.
                    if((child.alignment & Graphics.HCENTER) != 0) {
                        x -= child.getWidth() / 2;
                    } else if((child.alignment & Graphics.RIGHT) != 0) {
                        x -= child.getWidth();
                    }
                    if((child.alignment & Graphics.VCENTER) != 0) {
                        y -= child.getHeight() / 2;
                    } else if((child.alignment & Graphics.BOTTOM) != 0) {
                        y -= child.getHeight();
                    }
                    // Children anchored RIGHT or BOTTOM are left out because their position depends
                    // on the content size computed here.
                    if((child.anchor & Graphics.RIGHT) == 0 && (child.anchor & Graphics.BOTTOM) == 0) {
                        // The bounds start at 0, so the box always includes this widget's origin.
                        // A child at x -10 with width 30 gives minX -10 and maxX 20, a width of
                        // 30.
                        minX = Math.min(x, minX);
                        minY = Math.min(y, minY);
                        maxX = Math.max(x + child.getWidth(), maxX);
                        maxY = Math.max(y + child.getHeight(), maxY);
                    }
                }
            }
            // InputState serves only as an (x, y) pair here.
            InputState contentSize = new InputState(maxX - minX, maxY - minY);
            // contentWidth and contentHeight must grow to cover the children before the second
            // pass, because that pass places right- and bottom-anchored children against them.
            this.contentWidth = (short)Math.max(this.contentWidth, contentSize.x);
            this.contentHeight = (short)Math.max(this.contentHeight, contentSize.y);
            // bounds of all visible children including offsets and anchoring
            int frameMinX = 0;
            int frameMinY = 0;
            int frameMaxX = 0;
            int frameMaxY = 0;
            for(int i = 0; i < this.children.size(); ++i) {
                Widget child = (Widget)this.children.elementAt(i);
                if(child.visible) {
                    int x = child.currentX + child.offsetX;
                    int y = child.currentY + child.offsetY;
                    if((child.anchor & Graphics.BOTTOM) != 0) {
                        // Bottom and right anchors replace the child's position with a place
                        // derived from the content size just computed, and the child's offset is
                        // dropped on that axis.
                        y = this.contentHeight - this.originY;
                    }
                    if((child.anchor & Graphics.RIGHT) != 0) {
                        x = this.contentWidth - this.originX;
                    }
                    if((child.alignment & Graphics.HCENTER) != 0) {
                        x -= child.getWidth() / 2;
                    } else if((child.alignment & Graphics.RIGHT) != 0) {
                        x -= child.getWidth();
                    }
                    if((child.alignment & Graphics.VCENTER) != 0) {
                        y -= child.getHeight() / 2;
                    } else if((child.alignment & Graphics.BOTTOM) != 0) {
                        y -= child.getHeight();
                    }
                    frameMinX = Math.min(x, frameMinX);
                    frameMinY = Math.min(y, frameMinY);
                    frameMaxX = Math.max(x + child.getWidth(), frameMaxX);
                    frameMaxY = Math.max(y + child.getHeight(), frameMaxY);
                }
            }
            // The frame extends only the computed size. So getWidth and getHeight include offsets
            // and anchored children, while getDrawHeight, which reads contentHeight, does not.
            InputState frameSize = new InputState(frameMaxX - frameMinX, frameMaxY - frameMinY);
            this.computedWidth = (short)Math.max(frameSize.x, this.computedWidth);
            this.computedHeight = (short)Math.max(frameSize.y, this.computedHeight);
        }
    }

    /**
     * A width of 0 means "size to content". Any other value, loaded or stretched, takes precedence
     * over the measured width.
     */
    public final short getWidth() {
        return this.width == 0 ? this.computedWidth : this.width;
    }

    public final short getHeight() {
        return this.height == 0 ? this.computedHeight : this.height;
    }

    /**
     * Same as getHeight but falls back to contentHeight instead of the frame size. updateLayout
     * anchors bottom-pinned children against this value.
     */
    public final short getDrawHeight() {
        return this.height == 0 ? this.contentHeight : this.height;
    }

    /**
     * Resets pointer and scroll state, remeasures, resolves anchors and scaling, then recurses, so
     * each child is placed after its parent. Measuring the parent instead of this widget also
     * measures this widget and its siblings, so sibling-relative sizes are current.
     */
    public final void updateLayout() {
        // A value of -1 means no earlier pointer sample, so the next findTarget computes no drag.
        this.lastPointerX = -1;
        this.lastPointerY = -1;
        this.scrollDelta = 0L;
        this.scrollOffset = 0L;
        this.velocity = 0L;
        if(this.parent != null) {
            this.parent.measure();
        } else {
            this.measure();
        }
        if(this.grid != null) {
            // The frame count comes from the grid's first sheetColumns entry. tick's repeat modes
            // wrap against this count.
            this.frameCount = (short)this.grid.sheetColumns[0];
        }
        if(this.repeating && this.repeatCount != 0) {
            // Restarting the repeat rebases nextRepeatTime on the current clock, using the stored
            // mode and remaining count.
            this.startRepeat(this.repeatMode, this.repeatCount);
        }
        if((this.anchor & Graphics.BOTTOM) != 0 && (this.anchor & Graphics.TOP) == 0) {
            // BOTTOM without TOP pins y at originY above the parent's draw height, or above the
            // screen height at the root. Example: screen height 320 and originY 40 give currentY
            // 280. The parent was measured just above, so its contentHeight is current.
            this.currentY = (short)((this.parent != null ? this.parent.getDrawHeight() : this.screen.height) - this.originY);
        }
        if((this.anchor & Graphics.RIGHT) != 0 && (this.anchor & Graphics.LEFT) == 0) {
            // RIGHT without LEFT places x at originX left of the parent's width, or its
            // contentWidth when that width is 0, or of the screen width at the root. Example:
            // screen width 240 and originX 30 give currentX 210.
            this.currentX = (short)((this.parent != null ? (this.parent.width == 0 ? this.parent.contentWidth : this.parent.width) : (short)this.screen.width) - this.originX);
        }
        // scale unanchored positions from the design size to the screen size
        if((this.anchor & Graphics.BOTTOM) == 0 && (this.anchor & Graphics.TOP) == 0) {
            // The scale is screen.height over screen.contentHeight in fixed point. Example: 320
            // and 480 give 1.5, so currentY 100 becomes 150. This runs only when neither vertical
            // anchor is set.
            int scale = GameApp.fixedDivide(GameApp.toFixed(this.screen.height), GameApp.toFixed(this.screen.contentHeight));
            this.currentY = (short)GameApp.toInt(GameApp.fixedMul(GameApp.toFixed(this.currentY), scale));
        }
        if((this.anchor & Graphics.RIGHT) == 0 && (this.anchor & Graphics.LEFT) == 0) {
            int scale = GameApp.fixedDivide(GameApp.toFixed(this.screen.width), GameApp.toFixed(this.screen.contentWidth));
            this.currentX = (short)GameApp.toInt(GameApp.fixedMul(GameApp.toFixed(this.currentX), scale));
        }
        // BOTTOM and TOP together with a fixed height stretch the widget so both design margins
        // are kept. Example: contentHeight 240, currentY 20, height 100 gives a bottom margin of
        // 120, so on a 320 high screen the height becomes 320 - 120 - 20 = 180. currentY is not
        // scaled in this case because TOP is set. The margins come from the loaded height, so a
        // later layout gives the same height.
        if((this.anchor & Graphics.BOTTOM) != 0 && (this.anchor & Graphics.TOP) != 0 && this.height != 0) {
            short top = this.currentY;
            int bottomMargin = this.screen.contentHeight - (this.currentY + this.designHeight);
            this.height = (short)(this.screen.height - bottomMargin - top);
        }
        // Horizontal version of the stretch above. Example: contentWidth 240, currentX 10 and
        // designWidth 100 give a right margin of 130, so on a screen 320 wide the width becomes
        // 320 - 130 - 10 = 180.
        if((this.anchor & Graphics.RIGHT) != 0 && (this.anchor & Graphics.LEFT) != 0 && this.width != 0) {
            short left = this.currentX;
            int rightMargin = this.screen.contentWidth - (this.currentX + this.designWidth);
            this.width = (short)(this.screen.width - rightMargin - left);
        }
        // Each child runs its own updateLayout, which remeasures this widget as its parent before
        // the child resolves its anchors.
        for(int i = 0; i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).updateLayout();
        }
    }

    /**
     * Returns false only when the widget is idle (state 1), has no running moveTo tween and has no
     * active child. Parents OR this result into their childMoving.
     */
    public final boolean isActive() {
        if(this.transitionState == 1 && !this.moving && !this.childMoving) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Converts currentX to the left edge by the alignment flags, without the offset.
     */
    private short getAlignedX() {
        short x = this.currentX;
        if((this.alignment & Graphics.HCENTER) != 0) {
            x = (short)(x - this.getWidth() / 2);
        } else if((this.alignment & Graphics.RIGHT) != 0) {
            x = (short)(x - this.getWidth());
        }
        return x;
    }

    private short getAlignedY() {
        short y = this.currentY;
        if((this.alignment & Graphics.VCENTER) != 0) {
            y = (short)(y - this.getHeight() / 2);
        } else if((this.alignment & Graphics.BOTTOM) != 0) {
            y = (short)(y - this.getHeight());
        }
        return y;
    }

    /**
     * Sums this widget's aligned position and offset with those of every ancestor, giving the left
     * edge in screen space.
     */
    private short getAbsoluteX() {
        short x = (short)(this.getAlignedX() + this.offsetX);
        for(Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            x = (short)((int)(x + (ancestor.getAlignedX() + ancestor.offsetX + GameApp.toIntLong(0L))));
        }
        return x;
    }

    private short getAbsoluteY() {
        short y = (short)(this.getAlignedY() + this.offsetY);
        for(Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            // Unlike getAbsoluteX, each ancestor's scrollOffset is also added, so scrolling shifts
            // absolute y but never x.
            y = (short)((int)(y + (ancestor.getAlignedY() + ancestor.offsetY + GameApp.toIntLong(ancestor.scrollOffset))));
        }
        return y;
    }

    /**
     * Clearing hiding first stops tick's final check from hiding the widget again.
     */
    public final void show(int delay) {
        this.hiding = false;
        this.visible = true;
        this.transitionIn(delay);
    }

    /**
     * With no out-transition and no child still moving, the widget disappears at once. Otherwise
     * tick clears visible after the transition ends and the children settle.
     */
    public final void hide(int delay) {
        this.hiding = true;
        this.transitionOut(delay);
        if(this.transOutType == 0 && !this.childMoving) {
            this.visible = false;
        }
    }

    /**
     * A positive duration starts a linear tween in fixed point from currentX/currentY plus offset
     * to (x, y). The target is in the same coordinates as currentX/currentY, not screen space. Any
     * other duration jumps straight there by setting the offsets.
     */
    public final void moveTo(int x, int y, long duration) {
        long tweenDuration = duration;
        if(tweenDuration > 0L) {
            this.tween = new InputState(GameApp.toFixed(this.currentX + this.offsetX), GameApp.toFixed(this.currentY + this.offsetY));
            InputState motion = this.tween;
            long now = this.time;
            motion.targetX = GameApp.toFixed(x);
            motion.targetY = GameApp.toFixed(y);
            motion.running = true;
            if(tweenDuration > 0L) {
                // The step is a fixed-point distance per millisecond. Moving 100 px over 200 ms
                // gives half a pixel per ms. Integer division truncates, so tick snaps to the
                // exact target at finishTime.
                motion.stepX = (int)((motion.targetX - motion.x) / tweenDuration);
                motion.stepY = (int)((motion.targetY - motion.y) / tweenDuration);
            } else {
                motion.x = GameApp.toInt(motion.targetX);
                motion.y = GameApp.toInt(motion.targetY);
                motion.running = false;
            }
            // lastStepTime holds the time of the last step and finishTime the end of the move; tick
            // steps from the one towards the other.
            motion.lastStepTime = now;
            motion.finishTime = now + tweenDuration;
            this.tween.running = true;
            // moving makes tick advance the tween and makes isActive report true until the tween
            // ends.
            this.moving = true;
            return;
        }
        this.offsetX = (short)(x - this.currentX);
        this.offsetY = (short)(y - this.currentY);
    }

    /**
     * Adds elapsedMillis to this widget's clock, then runs in order: scroll physics, the moveTo
     * tween, frame or ticker repeat, the transition step, and the children. Children tick before
     * the final hide check, so childMoving reflects this frame.
     */
    public final void tick(int elapsedMillis) {
        this.time += elapsedMillis;
        // Scrolling runs only when the content is taller than the loaded height.
        if(this.enabled && this.scrolling && this.contentHeight > this.height) {
            // scroll values are fixed point with 8 fractional bits
            this.scrollOffset -= this.velocity;
            // Velocity decays to 82% each tick. Example: 1000 becomes 820, then 672.
            this.velocity = this.velocity * 82L / 100L;
            Math.abs(this.velocity);
            // A positive offset means the content was pulled past its top. It springs back by 82%
            // per tick and snaps to 0 once below 256, one whole pixel.
            if(this.scrollOffset > 0L) {
                this.scrollOffset = this.scrollOffset * 82L / 100L;
                if(this.scrollOffset < 256L) {
                    this.scrollOffset = 0L;
                }
            }
            // minOffset is the lowest allowed offset, the height difference shifted into 8
            // fractional bits. Example: height 100 and contentHeight 300 give -200 << 8 = -51200.
            // An overshoot below it shrinks to 82% per tick.
            long minOffset = this.height - this.contentHeight << 8;
            if(this.scrollOffset < minOffset) {
                this.scrollOffset = minOffset - (minOffset - this.scrollOffset) * 82L / 100L;
            }
        }
        if(this.moving) {
            InputState motion = this.tween;
            long now = this.time;
            // step is the number of ms since the last update. The position advances linearly until
            // the finish time, then snaps to the target and clears running, which ends moving.
            int step = (int)(now - motion.lastStepTime);
            if(now < motion.finishTime) {
                motion.x += motion.stepX * step;
                motion.y += motion.stepY * step;
            } else {
                motion.x = motion.targetX;
                motion.y = motion.targetY;
                motion.running = false;
            }
            motion.lastStepTime = now;
            this.offsetX = (short)(GameApp.toInt(this.tween.x) - this.currentX);
            this.offsetY = (short)(GameApp.toInt(this.tween.y) - this.currentY);
            this.moving = this.tween.running;
        }
        // A step happens once the clock passes nextRepeatTime, and the next one is scheduled
        // repeatPeriod ms later.
        if(this.repeating && this.time > this.nextRepeatTime) {
            this.nextRepeatTime = this.time + this.repeatPeriod;
            if(this.type == 3 && this.parent != null) {
                // ticker: scroll left and wrap around to the parent's right edge
                --this.offsetX;
                if(this.offsetX < -this.currentX - this.getWidth()) {
                    this.offsetX = (short)(this.parent.currentX + this.parent.getWidth());
                }
            } else {
                switch(this.repeatMode) {
                // Mode 0 plays forward. A repeatCount of -1 loops forever. Otherwise the count
                // drops on each wrap, and play stops on the last frame when it reaches 0. Example:
                // count 2 loops once, then stops at frameCount - 1.
                case 0:
                    ++this.frame;
                    if(this.frame >= this.frameCount) {
                        if(this.repeatCount == -1 || --this.repeatCount > 0) {
                            this.frame = 0;
                            this.nextRepeatTime = this.nextRepeatTime;
                            break;
                        }
                        this.frame = (short)(this.frameCount - 1);
                        this.repeating = false;
                    }
                    break;
                // Mode 1 plays backward under the same count rules and stops on frame 0.
                case 1:
                    --this.frame;
                    if(this.frame < 0) {
                        if(this.repeatCount == -1 || --this.repeatCount > 0) {
                            this.frame = (short)(this.frameCount - 1);
                            this.nextRepeatTime = this.nextRepeatTime;
                            break;
                        }
                        this.frame = 0;
                        this.repeating = false;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // State 0 comes from transitionIn, 2 from transitionOut and 3 from a plain startMove, and
        // all three animate here. State 1 is idle and is skipped.
        switch(this.transitionState) {
        case 0:
        case 2:
        case 3: {
            int elapsed = (int)(this.time - this.transitionStartTime);
            int remaining = (int)(this.transitionDuration - elapsed);
            // A duration of at least 1 keeps the progress division defined for zero-length
            // transitions.
            int safeDuration = (int)Math.max(this.transitionDuration, 1L);
            // Nothing moves while a delay is pending. Once the delay passes, the start time
            // rebases to now and the delay becomes -1, so this branch is skipped from then on.
            if(this.transitionDelay > 0L) {
                if(elapsed >= this.transitionDelay) {
                    this.transitionStartTime = this.time;
                    this.transitionDelay = -1L;
                }
                break;
            }
            InputState from = new InputState(this.startX, this.startY);
            InputState to = new InputState(this.endX, this.endY);
            int deltaX = from.x - to.x;
            int deltaY = from.y - to.y;
            // distance is the straight-line length from the start point to the end point.
            // travelled below is measured along that line.
            long distance = GameApp.sqrt(deltaX * deltaX + deltaY * deltaY);
            int fromX = from.x;
            int fromY = from.y;
            int toX = to.x;
            int toY = to.y;
            int absX = Math.abs(fromX - toX);
            int absY = Math.abs(fromY - toY);
            // direction in 256 steps per full turn
            int angle;
            // With 256 steps per turn, 64 points down and 192 points up, because screen y grows
            // downward.
            if(absX == 0) {
                angle = toY > fromY ? 64 : (toY < fromY ? 192 : 0);
            } else {
                int baseAngle = GameApp.atan(GameApp.fixedDivide(absY, absX));
                // These branches shift the first-quadrant arctangent into the quadrant of the
                // move: up-right gives 256 - a, up-left a + 128, and down-left 128 - a.
                if(toX >= fromX && toY <= fromY) {
                    baseAngle = 256 - baseAngle;
                } else if(toX < fromX && toY <= fromY) {
                    baseAngle += 128;
                } else if(toX < fromX && toY > fromY) {
                    baseAngle = 128 - baseAngle;
                }
                angle = baseAngle & 255;
            }
            long direction = angle;
            int clamped = Math.min(elapsed, safeDuration);
            int travelled = 0;
            // progress is elapsed over duration as a fixed-point fraction. Example: 50 of 200 ms
            // gives a quarter.
            int progress = (int)GameApp.fixedDivLong(GameApp.toFixed(clamped), GameApp.toFixedLong(safeDuration));
            int half = GameApp.toFixed(1) / 2;
            // ease is easeAmount over 100. The constructor default of 20 gives 0.2 of the
            // distance.
            int ease = GameApp.fixedDivide(GameApp.toFixed(this.easeAmount), GameApp.toFixed(100));
            // The eased step runs while time remains. After that, control falls through to the
            // final snap below.
            if(remaining > 0) {
                switch(this.easing) {
                // Case 0 is linear. Case 1 maps sin from -1 to 1 onto 0..1, which is slow at both
                // ends. Case 2 is sin from -1 to 0 plus 1, which starts slow. Case 3 is sin from 0
                // to 1, which ends slow.
                case 0:
                    travelled = ScreenManager.interpolate(0, (int)distance, progress);
                    break;
                case 1:
                    travelled = GameApp.fixedMul((int)distance, GameApp.fixedMul(half, GameApp.sin(ScreenManager.interpolate(192, 64, progress))) + half);
                    break;
                case 2:
                    travelled = GameApp.fixedMul((int)distance, GameApp.sin(ScreenManager.interpolate(192, 0, progress)) + GameApp.toFixed(1));
                    break;
                case 3:
                    travelled = GameApp.fixedMul((int)distance, GameApp.sin(ScreenManager.interpolate(0, 64, progress)));
                    break;
                // Case 4 first backs away by up to ease times distance over 70% of the time, then
                // moves linearly to the end. Example: distance 100 at the default ease backs off
                // up to 20 px.
                case 4: {
                    int split = GameApp.fixedDivide(GameApp.toFixed(70), GameApp.toFixed(100));
                    if(progress < split) {
                        travelled = (int)GameApp.fixedMulLong(distance, -GameApp.fixedMul(GameApp.sin(ScreenManager.interpolate(0, 128, GameApp.fixedDivide(progress, split))), ease));
                        break;
                    }
                    travelled = ScreenManager.interpolate(0, (int)distance, GameApp.fixedDivide(progress - split, GameApp.toFixed(1) - split));
                    break;
                }
                // Case 5 reaches the full distance linearly in 30% of the time, then overshoots by
                // up to ease times distance and returns.
                case 5: {
                    int split = GameApp.fixedDivide(GameApp.toFixed(30), GameApp.toFixed(100));
                    if(progress < split) {
                        travelled = ScreenManager.interpolate(0, (int)distance, GameApp.fixedDivide(progress, split));
                        break;
                    }
                    travelled = (int)(distance + GameApp.fixedMul((int)distance, GameApp.fixedMul(GameApp.sin(ScreenManager.interpolate(0, 128, GameApp.fixedDivide(progress - split, GameApp.toFixed(1) - split))), ease)));
                    break;
                }
                default:
                    break;
                }
                // Only moving axes get an offset. Zeroing the offset first makes getAbsoluteX
                // return the bare laid-out position, so start plus the travelled vector lands
                // exactly where intended.
                if(this.endX != this.startX) {
                    this.offsetX = 0;
                    this.offsetX = (short)(this.startX - this.getAbsoluteX() + GameApp.toInt(GameApp.fixedMul(travelled, GameApp.cos((int)direction))));
                }
                if(this.endY != this.startY) {
                    this.offsetY = 0;
                    this.offsetY = (short)(this.startY - this.getAbsoluteY() + GameApp.toInt(GameApp.fixedMul(travelled, GameApp.sin((int)direction))));
                }
                break;
            }
            // Alpha jumps to targetAlpha here rather than fading, and the position snaps to the
            // end point.
            this.alpha = this.targetAlpha;
            if(this.relativeMove) {
                // A relative move bakes the whole delta into currentX/currentY. Otherwise the
                // offset alone holds the end point.
                this.currentX = (short)(this.currentX + (this.endX - this.startX));
                this.currentY = (short)(this.currentY + (this.endY - this.startY));
                this.offsetX = 0;
                this.offsetY = 0;
            } else {
                if(this.endX != this.startX) {
                    this.offsetX = 0;
                    this.offsetX = (short)(this.endX - this.getAbsoluteX());
                }
                if(this.endY != this.startY) {
                    this.offsetY = 0;
                    this.offsetY = (short)(this.endY - this.getAbsoluteY());
                }
            }
            // When hiding, the end of an out-transition hides this widget before the state returns
            // to idle.
            if(this.hiding & this.transitionState == 2) {
                this.visible = false;
            }
            this.transitionState = 1;
            break;
        }
        default:
            break;
        }
        // childMoving is rebuilt every tick from the children's isActive.
        this.childMoving = false;
        if(this.children.size() > 0) {
            for(int i = 0; i < this.children.size(); ++i) {
                Widget child;
                (child = (Widget)this.children.elementAt(i)).tick(elapsedMillis);
                this.childMoving |= child.isActive();
            }
        }
        // A pending hide completes only once this widget is idle and no child is still active.
        if(this.hiding && this.transitionState == 1 && !this.childMoving) {
            this.visible = false;
        }
    }

    /**
     * parentX/parentY are the parent's top-left in screen space. The box is that plus
     * currentX/currentY and offset, shifted by alignment. Returns the first child, in list order,
     * that reports a hit (recursively), otherwise this widget when hit, otherwise null.
     */
    public final Widget findTarget(PointerEvent pointerEvent, int parentX, int parentY) {
        int pointerX = pointerEvent.x;
        int pointerY = pointerEvent.y;
        int shiftedX = this.offsetX + parentX;
        int shiftedY = this.offsetY + parentY;
        int left = shiftedX + this.currentX;
        int top = shiftedY + this.currentY;
        if((this.alignment & Graphics.HCENTER) != 0) {
            left -= this.getWidth() / 2;
        } else if((this.alignment & Graphics.RIGHT) != 0) {
            left -= this.getWidth();
        }
        if((this.alignment & Graphics.VCENTER) != 0) {
            top -= this.getHeight() / 2;
        } else if((this.alignment & Graphics.BOTTOM) != 0) {
            top -= this.getHeight();
        }
        // a widget with width but no height is hit-tested as a circle
        int round = this.getWidth() > 0 && this.getHeight() == 0 ? 1 : 0;
        long distanceX = GameApp.toFixed(Math.abs(pointerX - left));
        long distanceY = GameApp.toFixed(Math.abs(pointerY - top));
        long radius = GameApp.toFixed(this.getWidth() / 2);
        int distance = GameApp.roundFixed((int)(GameApp.toIntLong(GameApp.fixedMulLong(distanceX, distanceX)) + GameApp.toIntLong(GameApp.fixedMulLong(distanceY, distanceY))));
        // Only an enabled, idle widget (state 1) can be hit, so a widget mid-transition ignores
        // the pointer.
        if(this.enabled && this.transitionState == 1 && (round == 0 && pointerX >= left && pointerX <= left + this.getWidth() && pointerY >= top && pointerY <= top + this.getHeight() || round != 0 && distance < radius)) {
            // For type 1 events with an earlier sample, the vertical drag becomes velocity with 8
            // fractional bits. Example: the pointer moving 5 px up gives 1280, and tick subtracts
            // that from scrollOffset, so the content scrolls up.
            if(pointerEvent.type == 1 && this.lastPointerX >= 0 && this.lastPointerY >= 0) {
                int dragX = this.lastPointerX - pointerX;
                int dragY = this.lastPointerY - pointerY;
                if(this.transitionState == 1 && this.children.size() > 0 && this.contentHeight > this.getHeight()) {
                    this.velocity = dragY << 8;
                }
            }
            // The sample is kept for the next call. updateLayout resets it to -1.
            this.lastPointerX = (short)pointerX;
            this.lastPointerY = (short)pointerY;
            System.out.println(this.name);
            for(int i = 0; i < this.children.size(); ++i) {
                Widget child;
                Widget target;
                // A child must be visible, enabled and not fully transparent. Its origin includes
                // this widget's scrollOffset in whole pixels.
                if((child = (Widget)this.children.elementAt(i)).visible && child.enabled && child.alpha > 0 && (target = child.findTarget(pointerEvent, left, top + (int)(this.scrollOffset >> 8))) != null) {
                    return target;
                }
            }
            return this;
        }
        return null;
    }

    /**
     * A count of -1 loops forever, and 0 or 1 stops at the first wrap. Mode 0 runs forward, mode 1
     * backward, and other modes leave the frame unchanged. The first step comes repeatPeriod ms
     * after now.
     */
    public final void startRepeat(int mode, int count) {
        this.repeating = true;
        this.repeatMode = (short)mode;
        this.repeatCount = (short)count;
        this.nextRepeatTime = this.time + this.repeatPeriod;
    }

    /**
     * Types 1-3 enter from below the screen, 4-6 from above, 7-9 from the right, 10-12 from the
     * left, and 13 fades in. Children recurse with this widget's delay added, so delays accumulate
     * down the tree.
     */
    public final void transitionIn(long delay) {
        this.velocity = 0L;
        this.hiding = false;
        if(this.transInType != 0) {
            // Offsets are cleared so the end point is the laid-out absolute position.
            this.offsetX = 0;
            this.offsetY = 0;
            this.startX = this.getAbsoluteX();
            this.startY = this.getAbsoluteY();
            this.endX = this.getAbsoluteX();
            this.endY = this.getAbsoluteY();
            switch(this.transInType) {
            case 1:
            case 2:
            case 3:
                this.targetAlpha = 255;
                this.alpha = 255;
                this.startY = (short)this.screen.height;
                break;
            case 4:
            case 5:
            case 6:
                this.targetAlpha = 255;
                this.alpha = 255;
                this.startY = (short)(-this.getHeight());
                break;
            case 7:
            case 8:
            case 9:
                this.targetAlpha = 255;
                this.alpha = 255;
                this.startX = (short)this.screen.width;
                break;
            case 10:
            case 11:
            case 12:
                this.targetAlpha = 255;
                this.alpha = 255;
                this.startX = (short)(-this.getWidth());
                break;
            case 13:
                this.alpha = 0;
                this.targetAlpha = 255;
                break;
            default:
                break;
            }
            // Easing 6 matches no case in tick, so travelled stays 0 for fades and unknown types.
            // Within each group, the first type is linear, the second uses easing 3 and the third
            // uses the overshoot of easing 5.
            int easingType = 6;
            switch(this.transInType) {
            case 1:
            case 4:
            case 7:
            case 10:
                easingType = 0;
                break;
            case 2:
            case 5:
            case 8:
            case 11:
                easingType = 3;
                break;
            case 3:
            case 6:
            case 9:
            case 12:
                easingType = 5;
                break;
            default:
                break;
            }
            this.startMove(easingType, this.startX, this.startY, this.endX, this.endY, this.targetAlpha, this.transInDelay + delay, this.transInDuration, false);
            // State 0 overrides the 3 set by startMove, marking this as an in-transition.
            this.transitionState = 0;
        }
        for(int i = 0; i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).transitionIn(this.transInDelay + delay);
        }
    }

    /**
     * Ancestors are flagged childMoving at once so that their isActive and hide wait for this
     * exit. measure refreshes the computed size used for the off-screen targets. Types 1-3 exit
     * upward, 4-6 downward, 7-9 left, 10-12 right, and 13 fades.
     */
    public final void transitionOut(long delay) {
        if(this.transOutType != 0) {
            for(Widget ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
                ancestor.childMoving = true;
            }
            this.measure();
            this.startX = this.getAbsoluteX();
            this.startY = this.getAbsoluteY();
            this.endX = this.startX;
            this.endY = this.startY;
            this.offsetX = 0;
            this.offsetY = 0;
            this.targetAlpha = this.alpha;
            switch(this.transOutType) {
            case 1:
            case 2:
            case 3:
                // The end is one pixel beyond the edge. Example: computedHeight 50 gives endY -51.
                this.endY = (short)(-this.computedHeight - 1);
                break;
            case 4:
            case 5:
            case 6:
                this.endY = (short)(this.screen.height + 1);
                break;
            case 7:
            case 8:
            case 9:
                this.endX = (short)(-this.computedWidth - 1);
                break;
            case 10:
            case 11:
            case 12:
                this.endX = (short)(this.screen.width + 1);
                break;
            case 13:
                this.targetAlpha = 0;
                break;
            default:
                break;
            }
            // The out-easings are linear, easing 2 (slow start) and easing 4 (back off, then
            // leave).
            int easingType = 6;
            switch(this.transOutType) {
            case 1:
            case 4:
            case 7:
            case 10:
                easingType = 0;
                break;
            case 2:
            case 5:
            case 8:
            case 11:
                easingType = 2;
                break;
            case 3:
            case 6:
            case 9:
            case 12:
                easingType = 4;
                break;
            default:
                break;
            }
            this.startMove(easingType, this.startX, this.startY, this.endX, this.endY, this.targetAlpha, this.transOutDelay + delay, this.transOutDuration, false);
            // State 2 lets tick clear visible at the end when hiding is set.
            this.transitionState = 2;
            this.velocity = 0L;
        }
        for(int i = 0; i < this.children.size(); ++i) {
            ((Widget)this.children.elementAt(i)).transitionOut(this.transOutDelay + delay);
        }
    }

    /**
     * Stores the transition and sets the offsets so the widget's absolute position equals the
     * start point at once. If a transition is already running (state not 1), its current offset is
     * first folded into currentX/currentY, so the new move starts where the widget appears.
     */
    private void startMove(int easingType, int fromX, int fromY, int toX, int toY, int toAlpha, long delay, long duration, boolean relative) {
        if(this.transitionState != 1) {
            this.currentX = (short)(this.currentX + this.offsetX);
            this.currentY = (short)(this.currentY + this.offsetY);
            this.offsetX = 0;
            this.offsetY = 0;
        }
        this.transitionState = 3;
        this.transitionStartTime = this.time;
        this.transitionDelay = delay;
        this.targetAlpha = (short)toAlpha;
        this.relativeMove = false;
        this.easing = (short)easingType;
        this.transitionDuration = duration;
        this.startX = (short)fromX;
        this.startY = (short)fromY;
        this.endX = (short)toX;
        this.endY = (short)toY;
        this.offsetX = 0;
        this.offsetY = 0;
        // The offsets are zeroed just above so that getAbsoluteX and getAbsoluteY measure the bare
        // position.
        this.offsetX = (short)(this.startX - this.getAbsoluteX());
        this.offsetY = (short)(this.startY - this.getAbsoluteY());
    }

    /**
     * The defaults are: enabled and visible, idle state 1, one frame, a 40 ms repeat period,
     * easeAmount 20, and type -1, which matches no type-specific case.
     */
    public Widget(String name) {
        this.name = name;
        this.children = new Vector();
        this.childrenByName = new Hashtable(2);
        this.navSelect = "";
        this.enabled = true;
        this.visible = true;
        this.frame = 0;
        this.activeState = 0;
        this.frameCount = 1;
        this.repeatMode = 0;
        this.repeating = false;
        this.repeatCount = 0;
        this.repeatPeriod = 40;
        this.offsetX = 0;
        this.offsetY = 0;
        this.alpha = 255;
        this.time = 0L;
        this.transitionState = 1;
        this.transInType = 0;
        this.transOutType = 0;
        this.type = -1;
        this.easeAmount = 20;
        this.transform = 0;
    }

    /**
     * Only widgets with allowFocus react, and type 5 moves to activeState 1. Recursion stops at a
     * widget without allowFocus, so its subtree is not focused.
     */
    public final void focus() {
        if(this.allowFocus) {
            this.focused = true;
            switch(this.type) {
            case 5:
                this.activeState = 1;
                break;
            default:
                break;
            }
            int size = this.children.size();
            for(int i = 0; i < size; ++i) {
                ((Widget)this.children.elementAt(i)).focus();
            }
        }
    }

    /**
     * The pressed look: like focus, but type 5 widgets show activeState 2. focus() restores it.
     */
    public final void highlight() {
        if(this.allowFocus) {
            switch(this.type) {
            case 5:
                this.activeState = 2;
                break;
            default:
                break;
            }
            int size = this.children.size();
            for(int i = 0; i < size; ++i) {
                ((Widget)this.children.elementAt(i)).highlight();
            }
        }
    }

    /**
     * Clears focus on the whole subtree regardless of allowFocus. Type 5 drops back to 0 only from
     * state 1, so a pressed state 2 stays.
     */
    public final void unfocus() {
        this.focused = false;
        switch(this.type) {
        case 5:
            if(this.activeState == 1) {
                this.activeState = 0;
            }
            break;
        default:
            break;
        }
        int size = this.children.size();
        for(int i = 0; i < size; ++i) {
            ((Widget)this.children.elementAt(i)).unfocus();
        }
    }

    public Screen screen;
    public String name;
    public String navUp;
    public String navRight;
    public String navDown;
    public String navLeft;
    public String navSelect;
    public String softKey1;
    public String softKey2;
    public String image;
    public com.ea.sdk.Text text;
    public short[] lineOffsets;
    public short transform;
    public short originX;
    /**
     * Loaded y. Bottom anchoring measures from the bottom edge by this amount.
     */
    private short originY;
    public short width;
    public short height;
    private short designWidth;
    private short designHeight;
    public short currentX;
    public short currentY;
    /**
     * Temporary shift added to currentX. Transitions, tweens and tickers write it.
     */
    public short offsetX;
    public short offsetY;
    /**
     * 1 is idle, 0 is entering, 2 is leaving, and 3 is a move that has started but has no
     * direction set yet.
     */
    public short transitionState;
    public short transInType;
    public short transOutType;
    private short repeatMode;
    public short repeatPeriod;
    private short repeatCount;
    private short startX;
    private short startY;
    private short endX;
    private short endY;
    private short easing;
    private short easeAmount;
    public short alpha;
    private short targetAlpha;
    public short type;
    public short frame;
    public short activeState;
    public short frameCount;
    private short anchor;
    public short alignment;
    private short textId;
    private short lastPointerX;
    private short lastPointerY;
    public short contentWidth;
    public short contentHeight;
    private short computedWidth;
    private short computedHeight;
    int colorValue;
    /**
     * Scroll speed per tick with 8 fractional bits. It is subtracted from scrollOffset and decays
     * each tick.
     */
    public long velocity;
    public long scrollDelta;
    /**
     * Scroll position with 8 fractional bits. 0 is the top, and it goes negative as content
     * scrolls up.
     */
    public long scrollOffset;
    /**
     * Milliseconds summed from tick. Every delay, repeat and tween time is compared against this
     * clock.
     */
    private long time;
    private long nextRepeatTime;
    private long transitionStartTime;
    /**
     * Pending delay in ms. It becomes -1 once the delay has passed.
     */
    private long transitionDelay;
    private long transInDelay;
    private long transOutDelay;
    private long transInDuration;
    private long transOutDuration;
    private long transitionDuration;
    public boolean moving;
    public boolean enabled;
    public boolean visible;
    private boolean visibleFlag;
    public boolean hiding;
    public boolean scrolling;
    public boolean allowFocus;
    public boolean focused;
    public boolean mask;
    public boolean drawTiled;
    public boolean repeating;
    private boolean relativeMove;
    /**
     * True while any child is active, or while a descendant's out-transition has flagged this
     * widget.
     */
    private boolean childMoving;
    public Widget previousActive;
    /**
     * Fixed-point position, target and step of the running moveTo tween.
     */
    private InputState tween;
    public com.ea.sdk.ImageWrapper content;
    public PackedImage grid;
    public ObjectHolder font;
    public Widget parent;
    /**
     * Child widgets. Their order is the order of measuring, ticking and hit testing.
     */
    public Vector children;
    public Hashtable childrenByName;
}
