/*
 * Plays one range of poses from a paper-doll animation over time and draws the current pose. Each
 * entry in frameRanges is a pair of absolute pose indices, first and last. start picks one pair
 * and keeps frameIndex relative to its first pose, and currentFrame adds the two back together.
 * advanceSeq steps frames as pose durations pass and applies the play mode at the ends of the
 * range. A range must be set with setFrames or setSequence before start is called.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;

public final class AnimationPlayer {
   public PaperDoll doll = new PaperDoll();
   /**
    * One pair per sequence: the first and last absolute pose index.
    */
   public short[][] frameRanges;
   public byte currentSeq;
   public short frameIndex;
   private long elapsed;
   public short minIndex;
   public short maxIndex;
   public byte direction;
   private byte mode;
   private byte loopsLeft;
   public short startIndex;
   public boolean playing;
   public MovingPoint offset = new MovingPoint();

   /**
    * Copies playback state into a fresh doll that shares the other doll's animation and sprite
    * references. The outer frameRanges array is copied but its pairs are shared, and offset keeps
    * this player's own value.
    */
   public final void copyFrom(AnimationPlayer other) {
      this.doll = new PaperDoll();
      this.doll.width = other.doll.width;
      this.doll.height = other.doll.height;
      this.doll.maxParts = other.doll.maxParts;
      this.doll.animations = other.doll.animations;
      this.doll.spriteMap = other.doll.spriteMap;
      this.doll.symbolNames = other.doll.symbolNames;
      if(other.frameRanges != null) {
         this.frameRanges = new short[other.frameRanges.length][];
         System.arraycopy(other.frameRanges, 0, this.frameRanges, 0, other.frameRanges.length);
      }

      this.currentSeq = other.currentSeq;
      this.frameIndex = other.frameIndex;
      this.elapsed = other.elapsed;
      this.minIndex = other.minIndex;
      this.maxIndex = other.maxIndex;
      this.direction = other.direction;
      this.mode = other.mode;
      this.loopsLeft = other.loopsLeft;
      this.startIndex = other.startIndex;
      this.playing = other.playing;
   }

   public final void setFrames(short[][] ranges, PaperDoll doll) {
      this.frameRanges = ranges;
      this.doll = doll;
   }

   public final void setSequence(PaperDoll doll) {
      this.frameRanges = new short[1][];
      this.frameRanges[0] = new short[2];
      this.frameRanges[0][0] = 0;
      // One range covering every pose of animation 0; for example, 8 poses give {0, 7}.
      this.frameRanges[0][1] = (short)(doll.animations[0].poses.length - 1);
      this.doll = doll;
   }

   public final void start(int seq, int playMode, int loops) {
      this.currentSeq = (byte)seq;
      this.elapsed = 0L;
      this.frameIndex = 0;
      this.minIndex = 0;
      // maxIndex is the range length minus one, so range {4, 9} gives frames 0..5, which are poses
      // 4..9. startIndex equals maxIndex, so a finished play-once run rests on the last pose.
      this.maxIndex = (short)(this.frameRanges[this.currentSeq][1] - this.frameRanges[this.currentSeq][0]);
      this.mode = (byte)playMode;
      this.loopsLeft = (byte)loops;
      this.playing = true;
      this.direction = 1;
      this.startIndex = this.maxIndex;
   }

   public final void advance(long delta) {
      this.advanceSeq(delta, 0);
   }

   public final void advanceSeq(long delta, int animIndex) {
      if(this.playing) {
         this.elapsed += delta;
         // A step happens once elapsed exceeds the current pose's duration. elapsed then restarts
         // at 0, so any overshoot is dropped and at most one frame is stepped per call.
         if(this.elapsed > this.doll.animations[animIndex].poses[(short)(this.frameRanges[this.currentSeq][0] + this.frameIndex)].duration) {
            this.elapsed = 0L;
            this.frameIndex += this.direction;
            if(this.frameIndex < this.minIndex || this.frameIndex > this.maxIndex) {
               // 1: play once, 2: loop, 3: ping-pong
               switch(this.mode) {
               case 1:
                  this.frameIndex = this.startIndex;
                  this.playing = false;
                  break;
               case 2:
                  this.frameIndex = this.minIndex;
                  break;
               case 3:
                  this.direction = (byte)(-this.direction);
                  // Ping-pong bounces back from the end: with maxIndex 3, index 4 turns with
                  // direction -1 to 4 - 2 = 2. The clamps keep one-frame ranges in bounds.
                  this.frameIndex = (short)(this.frameIndex + (this.direction << 1));
                  this.frameIndex = (short)Math.max(this.frameIndex, this.minIndex);
                  this.frameIndex = (short)Math.min(this.frameIndex, this.maxIndex);
               }

               // A positive loop count is spent once at each range end, and 0 means no limit.
               // Reaching zero stops playback on startIndex.
               if(this.loopsLeft > 0) {
                  --this.loopsLeft;
                  if(this.loopsLeft <= 0) {
                     this.mode = 0;
                     this.frameIndex = this.startIndex;
                     this.playing = false;
                  }
               }

            }
         }
      }
   }

   public final int currentFrame() {
      return this.frameRanges[this.currentSeq][0] + this.frameIndex;
   }

   /**
    * Always draws animation 0 and passes 0 as flags; drawAt lets the caller choose both.
    */
   public final void draw(GraphicsWrapper graphics, int x, int y, int anchor, int flags) {
      this.doll.draw(graphics, 0, this.currentFrame(), x, y, anchor, 0);
   }

   public final void drawAt(GraphicsWrapper graphics, int animIndex, int x, int y, int anchor, int flags) {
      this.doll.draw(graphics, animIndex, this.currentFrame(), x, y, anchor, flags);
   }
}
