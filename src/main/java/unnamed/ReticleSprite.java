/*
 * A targeting box that chases the player, locks on when close, and after two seconds locked spawns
 * an EnemySprite at its spot. During the boss phase it is a flat square; otherwise it is a wider,
 * slanted parallelogram. isBossPhase picks the branch in the constructor, draw, drawCross and
 * update. update moves the box and drives the lock state and a pickup-style animation. draw clips
 * to four corner cells and calls drawCross in each, so only the corners of the outline show.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;

public final class ReticleSprite extends AttackAbility {
   /**
    * Milliseconds spent locked, summed from frameTime and reset to 0 when the shot fires.
    */
   private int elapsedTime;
   private AnimationPlayer animation;

   ReticleSprite(GameEngine engine) {
      super(engine, null, 13, 0);
      this.kind = 3;
      this.world = engine;
      // In the boss phase the box is a square as big as the player, with offsets that centre it on
      // position. Otherwise it is four player sizes wide and half that tall, offset from the
      // player's own offsets.
      if(this.world.isBossPhase()) {
         this.radius = this.world.getPlayer().size;
         this.size = this.radius;
         this.offsetX = -(this.radius >> 1);
         this.offsetY = this.offsetX;
      } else {
         this.radius = this.world.getPlayer().size << 2;
         this.size = this.radius >> 1;
         this.offsetX = this.world.getPlayer().offsetX - (this.radius >> 1);
         this.offsetY = this.world.getPlayer().offsetY - (this.size >> 1);
      }

      this.animation = new AnimationPlayer();
      this.animation.setFrames(ScaleTables.pickupFrames, engine.powerupEffect.doll);
      // Sequence 6, play once, no loop limit; it ends on its last pose until update restarts it.
      this.animation.start(6, 1, 0);
      // Starts centred horizontally in the view, at the bottom of the visible area and raised by
      // offsetY.
      this.position = new MovingPoint(this.world.viewWidth >> 1, this.world.getCameraPos().getY() + this.world.viewHeight - this.toInt(this.offsetY));
      this.velocity = new MovingPoint(0, 0);
   }

   public final void draw(GraphicsWrapper graphics, MovingPoint camera) {
      int screenX;
      int screenY;
      int clipX;
      int clipY;
      int clipWidth;
      int clipHeight;
      int left;
      int top;
      int cellWidth;
      int cellHeight;
      // the reticle is drawn through four corner clip windows
      if(this.world.isBossPhase()) {
         screenX = this.toInt(this.position.curX - camera.curX);
         screenY = this.toInt(this.position.curY - camera.curY);
         if(!this.isDead()) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            left = screenX + this.toInt(this.offsetX);
            top = screenY + this.toInt(this.offsetY);
            // Each cell is a quarter of the box in each direction. Clips at 0 and 3 cells keep
            // only the four corners, and 4 extra pixels on the far sides stop the right and bottom
            // lines from being cut.
            cellWidth = this.toInt(this.radius >> 2);
            cellHeight = this.toInt(this.size >> 2);
            graphics.setClip(left, top, cellWidth, cellHeight);
            this.drawCross(graphics, camera);
            graphics.setClip(left + cellWidth * 3, top, cellWidth + 4, cellHeight);
            this.drawCross(graphics, camera);
            graphics.setClip(left, top + cellHeight * 3, cellWidth, cellHeight + 4);
            this.drawCross(graphics, camera);
            graphics.setClip(left + cellWidth * 3, top + cellHeight * 3, cellWidth + 4, cellHeight + 4);
            this.drawCross(graphics, camera);
            // Restores the caller's clip before anything else is drawn.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }
      } else {
         screenX = this.toInt(this.position.curX - camera.curX);
         screenY = this.toInt(this.position.curY - camera.curY);
         if(!this.isDead()) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            left = screenX + this.toInt(this.offsetX / 2);
            top = screenY + this.toInt(this.offsetY);
            // Each cell is a third of the box, placed at 0 and 2 cells. The bottom cells sit 10 px
            // left because the outline's lower edge is shifted 10 px left, and the 3 px margins
            // keep the slanted lines inside.
            cellWidth = this.toInt(this.radius / 3);
            cellHeight = this.toInt(this.size / 3);
            graphics.setClip(left - 3, top, cellWidth, cellHeight);
            this.drawCross(graphics, camera);
            graphics.setClip(left + cellWidth * 2, top, cellWidth + 3, cellHeight);
            this.drawCross(graphics, camera);
            graphics.setClip(left - 10, top + cellHeight * 2, cellWidth, cellHeight + 3);
            this.drawCross(graphics, camera);
            graphics.setClip(left + cellWidth * 2 - 10, top + cellHeight * 2, cellWidth + 3, cellHeight + 3);
            this.drawCross(graphics, camera);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // The animation is drawn 30 px below the box position with anchor 3, after the corner
            // clips are lifted.
            this.animation.draw(graphics, screenX, screenY + 30, 3, 0);
         }
      }

   }

   private void drawCross(GraphicsWrapper graphics, MovingPoint camera) {
      graphics.setColor(16776960);
      // && binds tighter than ||, so the box is red from 1000 ms on in any state. Before that it
      // is red only while locked and elapsedTime is even; 250 is even, so % 250 % 2 is just the
      // parity. Otherwise it is yellow.
      if(this.state == 2 && this.elapsedTime < 1000 && this.elapsedTime % 250 % 2 == 0 || this.elapsedTime >= 1000) {
         graphics.setColor(16711680);
      }

      int x;
      int y;
      int width;
      int height;
      if(this.world.isBossPhase()) {
         x = this.toInt(this.position.curX - camera.curX + this.offsetX);
         y = this.toInt(this.position.curY - camera.curY + this.offsetY);
         width = this.toInt(this.radius);
         height = this.toInt(this.size);
         // Outer and inner rectangles 2 px apart, plus an X inset by 7 px.
         graphics.drawRect(x, y, width - 1, height - 1);
         graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
         graphics.drawLine(x + 7, y + 7, x + width - 7, y + height - 7);
         graphics.drawLine(x + width - 7, y + 7, x + 7, y + height - 7);
      } else {
         x = this.toInt(this.position.curX - camera.curX + this.offsetX / 2);
         y = this.toInt(this.position.curY - camera.curY + this.offsetY);
         width = this.toInt(this.radius);
         height = this.toInt(this.size);
         // A parallelogram whose bottom edge sits 10 px left of its top, an inner one about 2 px
         // in, and an X inset by 7 px that follows the slant.
         graphics.drawLine(x, y, x - 10, y + height);
         graphics.drawLine(x, y, x + width, y);
         graphics.drawLine(x - 10, y + height, x - 10 + width, y + height);
         graphics.drawLine(x + width, y, x + width - 10, y + height);
         graphics.drawLine(x + 2, y + 2, x - 10 + 3, y + height - 2);
         graphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
         graphics.drawLine(x - 10 + 2, y + height - 2, x - 10 + width - 2, y + height - 2);
         graphics.drawLine(x + width - 3, y + 2, x + width - 10 - 2, y + height - 2);
         graphics.drawLine(x + 7, y + 7, x + width - 7 - 10, y + height - 7);
         graphics.drawLine(x + width - 7, y + 7, x + 7 - 10, y + height - 7);
      }

   }

   public final void update(long now) {
      if(!this.isDead()) {
         int dx = this.world.getPlayer().position.getX() - this.position.getX();
         int dy = this.world.getPlayer().position.getY() - this.position.getY();
         // Straight-line distance to the player, with GameApp.sqrt applied to the sum of squares.
         int distance = GameApp.sqrt(dx * dx + dy * dy);
         // The cooldown runs down every frame. A lock needs the player within |fastestVelocity| and the
         // cooldown spent, and it then lasts 5500 ms.
         this.cooldownEnd -= this.world.game.frameTime;
         if(Math.abs(distance) < Math.abs(TuningConstants.fastestVelocity) && this.cooldownEnd <= 0L) {
            this.state = 2;
            this.cooldownEnd = 5500L;
         }

         // While unlocked the box retargets the player's position using |fastestVelocity|. While
         // locked it keeps its target outside the boss phase, and in the boss phase it follows
         // only the player's Y.
         if(this.state != 2) {
            this.position.jumpTo(this.world.getPlayer().position.getX(), this.world.getPlayer().position.getY(), Math.abs(TuningConstants.fastestVelocity));
         } else if(this.world.isBossPhase()) {
            this.position.jumpTo(this.position.getX(), this.world.getPlayer().position.getY(), Math.abs(TuningConstants.fastestVelocity));
         }

         this.position.advance();
      } else if(!this.isOnScreen(this.world.getCameraPos())) {
         this.state = 4;
      }

      // Case 2 falls through to default, so the animation advances in every state. elapsedTime
      // counts frameTime, while the animation is given now.
      switch(this.state) {
      case 2:
         this.elapsedTime += this.world.game.frameTime;
         // At 1900 ms the animation restarts with one loop, so it plays once just before the shot.
         if(this.elapsedTime > 1900 && !this.animation.playing) {
            this.animation.start(6, 1, 1);
         }

         if(this.elapsedTime > 2000) {
            // After 2000 ms locked the shot fires and the box returns to state 0. cooldownEnd was
            // set to 5500 at lock time and must run down again before another lock.
            this.trigger();
            this.state = 0;
            this.elapsedTime = 0;
         }
      default:
         this.animation.advanceSeq(now, 0);
      }
   }

   final void trigger() {
      EnemySprite shot;
      (shot = new EnemySprite(this.world, this, (byte)10)).position = this.position.copy();
      shot.velocity = new MovingPoint(0, 0);
      this.world.entities.addElement(shot);
   }

   public final int getBottom() {
      // Returns curY plus offsetY, the same vertical coordinate draw starts the box from.
      return this.position.curY + this.offsetY;
   }
}
