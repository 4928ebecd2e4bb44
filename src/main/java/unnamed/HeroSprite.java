/*
 * Runs the player hero: it reads input, moves, animates, attacks and takes damage. The constructor
 * sets up its geometry, speed limits and three AttackAbility children. onSpawn creates the sprite
 * and the animation player; this class assigns animation nowhere else, so onSpawn has to run
 * before draw, update, setState or init. Each update ticks the children, reads keys through reset
 * unless input is blocked, moves power toward drain or refill, grows or trims the trail points,
 * and then runs the stance machine. Stance 0 is idle and stance 2 is attacking. onOverlap reacts
 * to touched objects and usually passes them on to onHit, which applies damage and can end the
 * level.
 */
package unnamed;

import com.ea.sdk.GraphicsWrapper;
import java.util.Vector;

public final class HeroSprite extends GameActor
{
  /**
   * Counts down by frameTime while in stance 2 and never goes below zero. setState(2) sets it to
   * 1700, so a hero that is not powered up returns to stance 0 1700 time units after the last fire
   * press.
   */
  private int attackTimer;
  /**
   * Row of ScaleTables.bobOffsets added to the drawn position during the idle sequences. It wraps
   * to zero after the last row.
   */
  private int bobIndex;
  /**
   * Time, on the same clock as update's now, at which bobIndex next advances.
   */
  private long nextBobTime;
  /**
   * Set to 1000 after a damaging hit from a side obstacle (behaviour 20 or 34). While it is above
   * zero, further hits of that kind deal no damage.
   */
  private int cooldownTimer;

  public HeroSprite(final GameEngine engine)
  {
    this.kind = 0;
    this.stance = 0;
    this.world = engine;
    // Starts at a quarter of the view width and height.
    this.position = new MovingPoint(this.world.viewWidth >> 2, this.world.viewHeight >> 2);
    this.maxSpeed = Math.abs(TuningConstants.fastestVelocity);
    this.variant = 0;
    this.velocity = new MovingPoint(0, toInt(TuningConstants.cruiseVelocity));
    // The collision box is 28 by 60 in fixed point. The negative half-size offsets centre it on
    // position, so the left edge is position.curX + offsetX.
    this.width = toFixed(28);
    this.height = toFixed(60);
    this.offsetX = -(this.width >> 1);
    this.offsetY = -(this.height >> 1);
    // radius and size act as the box's width and height wherever this class computes edges.
    this.radius = this.width;
    this.size = this.height;
    this.facing = 192;
    this.poweredUp = false;
    // Each of the three abilities gets the same upgrade level. Index 1 is the only one update
    // triggers when the hero is not powered up.
    final int upgradeLevel = this.world.game.progress.upgrades.countGroup16To17();
    this.children = new Vector<>();
    this.children.addElement(new AttackAbility(this.world, this, 0, upgradeLevel));
    this.children.addElement(new AttackAbility(this.world, this, 1, upgradeLevel));
    this.children.addElement(new AttackAbility(this.world, this, 2, upgradeLevel));
    // Amount added to or taken from a velocity component on each update while a direction key is
    // held.
    this.acceleration = 256;
    this.lastDirection = 0;
    this.attackTimer = 0;
    this.projectiles = new Vector<>();
  }

  public final void onSpawn()
  {
    // The level chooses between two sprite sets. type becomes 0 or 1, and onHit uses it as the row
    // of world.playerAttributes.
    if (GameActor.isLargeType(world.levelIndex) == 0)
    {
      this.sprite = new PaperDoll(106);
      this.sprite.addSprite("OptimusTD", new PackedImage(107, 108));
      this.type = 0;
    }
    else
    {
      this.sprite = new PaperDoll(109);
      this.sprite.addSprite("bumblebeeTD", new PackedImage(110, 111));
      this.type = 1;
    }
    this.animation = new AnimationPlayer();
    this.animation.setFrames(ScaleTables.heroDriveFrames, this.sprite);
    this.animation.start(0, 1, 1);
  }

  public final void draw(final GraphicsWrapper graphics, final MovingPoint camera)
  {
    // Screen position is the world position minus the camera, converted from fixed point.
    int screenX = toInt(this.position.curX - camera.curX);
    int screenY = toInt(this.position.curY - camera.curY);
    // Idle animations bob the sprite using the offset table
    if (this.animation.currentSeq == 0 || this.animation.currentSeq == 6)
    {
      screenX += ScaleTables.bobOffsets[this.bobIndex][0];
      screenY += ScaleTables.bobOffsets[this.bobIndex][1];
    }
    // The children are drawn before the hero sprite, so the hero appears on top of its attacks.
    for (int i = 0; i < this.children.size(); ++i)
    {
      ((AttackAbility) this.children.elementAt(i)).draw(graphics, camera);
    }
    // Trail lines are drawn only in sequences 1 and 5, the ones postUpdate starts. Each point
    // becomes a 30-pixel vertical line shifted by the camera's Y alone.
    if (this.animation.currentSeq == 1 || this.animation.currentSeq == 5)
    {
      graphics.setColor(10066329);
      for (int i = 0; i < this.projectiles.size(); ++i)
      {
        final MovingPoint point = (MovingPoint) this.projectiles.elementAt(i);
        graphics.drawLine(point.getX(), point.getY() - this.world.getCameraPos().getY(), point.getX(), point.getY() - this.world.getCameraPos().getY() + 30);
      }
    }
    this.sprite.draw(graphics, 0, this.animation.currentFrame(), screenX, screenY, 3, 0);
  }

  public final void update(final long now)
  {
    for (int i = 0; i < this.children.size(); ++i)
    {
      ((AttackAbility) this.children.elementAt(i)).update(now);
    }
    if (!this.invulnerable)
    {
      // Input is read only while invulnerable is false; setVisible sets that flag.
      this.reset();
    }
    if (world.state == 2)
    {
      // In world state 2, curY can be no larger than slowestVelocity, the same upper bound reset
      // applies.
      this.velocity.curY = Math.min(this.velocity.curY, TuningConstants.slowestVelocity);
    }
    if (this.poweredUp)
    {
      // While poweredUp, power drains at four times the frame delta. When it reaches zero, poweredUp
      // ends and sequence 8 plays. For example, from the 40000 cap with a delta of 50 it empties
      // in 200 updates.
      this.power = (int) Math.max(0L, this.power - (this.world.game.frameTime << 2));
      if (this.power == 0)
      {
        this.poweredUp = false;
        this.animation.start(8, 1, -1);
      }
    }
    else
    {
      // When not poweredUp, power refills at one times the frame delta and is capped at 40000. At a
      // delta of 50, a full refill takes 800 updates.
      this.power = (int) Math.min(40000L, this.power + this.world.game.frameTime);
    }
    this.animation.advanceSeq(this.world.game.frameTime, 0);
    if (this.animation.currentSeq == 4)
    {
      // Sequence 4 lowers velocity.curY by one unit per update, stopping at fastestVelocity.
      this.velocity.curY = Math.max(TuningConstants.fastestVelocity, this.velocity.curY - (toFixed(1)));
    }
    if (this.animation.currentSeq == 1 || this.animation.currentSeq == 5)
    {
      // Add new trail points once the last one is far enough below the hero
      boolean spawn = false;
      // With no points yet, a pair spawns at once. Otherwise a pair spawns only after the newest
      // point is more than 30 below the hero.
      if (this.projectiles.size() == 0)
      {
        spawn = true;
      }
      else
      {
        MovingPoint last;
        if ((last = (MovingPoint) this.projectiles.elementAt(this.projectiles.size() - 1)).getY() > this.position.getY() + 30)
        {
          spawn = true;
        }
      }
      if (spawn)
      {
        final int startX = toInt(this.position.curX + this.offsetX);
        for (int n = 0; n < 2; ++n)
        {
          // With radius 28 the modulus is 27, so each point lands 0 to 26 pixels right of the
          // hero's left edge. Its Y is the bottom edge, curY + offsetY + size.
          final int offset = Math.abs(this.world.game.random.nextInt()) % (toInt(this.radius) - 1);
          final MovingPoint point = new MovingPoint(startX + offset, toInt(this.position.curY + this.offsetY + this.size));
          this.projectiles.addElement(point);
        }
      }
      // Drop points that have left the bottom of the view
      for (int i = 0; i < this.projectiles.size(); ++i)
      {
        MovingPoint point;
        if ((point = (MovingPoint) this.projectiles.elementAt(i)).getY() > this.world.getCameraPos().getY() + this.world.viewHeight)
        {
          // Stepping i back keeps the loop on the element that moved into the removed slot.
          this.projectiles.removeElementAt(i);
          --i;
        }
      }
    }
    // Stance 3 is set on death and has no case here, so a dead hero only updates its children,
    // power and animation.
    switch (this.stance)
    {
      case 0:
        if (!this.animation.playing)
        {
          this.animation.start(this.poweredUp ? 6 : 0, 2, -1);
        }
        if (nextBobTime < now)
        {
          // As a worked case, when curY minus slowestVelocity equals fastestVelocity, the wait
          // below drops from 300 to 100.
          bobIndex = ((bobIndex + 1) % ScaleTables.bobOffsets.length);
          // now is the running time. The bob waits 300 units when
          // velocity.curY equals slowestVelocity, and the wait changes with vertical speed through integer
          // division by fastestVelocity.
          nextBobTime = now + 300L - (200 * (velocity.curY - TuningConstants.slowestVelocity)) / TuningConstants.fastestVelocity;
        }
        break;
      case 2:
        for (int i = 0; i < this.children.size(); ++i)
        {
          final AttackAbility ability = (AttackAbility) this.children.elementAt(i);
          // A powered-up hero fires all three abilities each update, and otherwise only ability 1
          // fires.
          if (this.poweredUp || i == 1)
          {
            ability.trigger();
          }
        }
        if (!this.animation.playing)
        {
          this.animation.start(this.poweredUp ? 7 : 2, 2, -1);
        }
        this.attackTimer = (int) Math.max(0L, this.attackTimer - world.game.frameTime);
        if (this.attackTimer == 0)
        {
          // A powered-up hero stays in the attack stance after the timer ends.
          if (!this.poweredUp)
          {
            this.setState(0);
          }
        }
        break;
    }
    if (this.cooldownTimer > 0)
    {
      // The timer can end below zero, and onHit treats any value at or below zero as ready.
      this.cooldownTimer -= this.world.game.frameTime;
    }
  }

  // Reads directional and fire input and updates velocity and animation
  public final void reset()
  {
    // The up key moves curY toward fastestVelocity and the down key toward slowestVelocity, by
    // acceleration on each update, each clamped at its bound.
    if (GameApp.isKeyDown(1793))
    {
      this.velocity.curY -= (this.acceleration);
      // fastestVelocity is the lower bound of velocity.curY, and slowestVelocity is the upper bound.
      this.velocity.curY = Math.max(TuningConstants.fastestVelocity, this.velocity.curY);
    }
    else if (GameApp.isKeyDown(114690))
    {
      this.velocity.curY += (this.acceleration);
      this.velocity.curY = Math.min(TuningConstants.slowestVelocity, this.velocity.curY);
    }
    if (GameApp.isKeyDown(18692))
    {
      // When the previous direction was right, or one of the other listed codes, curX is zeroed
      // first so the turn is immediate rather than braked.
      if (this.lastDirection == 8 || this.lastDirection == 8192 || this.lastDirection == 1024 || this.lastDirection == 65536)
      {
        this.velocity.curX = 0;
      }
      this.facing = 128;
      this.velocity.curX -= (this.acceleration);
      // The left speed limit depends on vertical speed. For example, with curY of -1200 and
      // maxSpeed of 1200, curX can fall no lower than -400 - 300 = -700.
      this.velocity.curX = Math.max(this.velocity.curY / 3 - this.maxSpeed / 4, this.velocity.curX);
      this.lastDirection = 4;
      // The side-drive animation does not replace a playing hit reaction (sequence 3).
      if (this.animation.currentSeq != 3)
      {
        if (this.poweredUp)
        {
          this.animation.start(11, 1, -1);
        }
        else
        {
          this.animation.start(9, 1, -1);
        }
      }
    }
    else if (GameApp.isKeyDown(74760))
    {
      if (this.lastDirection == 4 || this.lastDirection == 2048 || this.lastDirection == 256 || this.lastDirection == 16384)
      {
        this.velocity.curX = 0;
      }
      this.facing = 0;
      this.velocity.curX += (this.acceleration);
      // This mirrors the left limit. With the same numbers, curX can rise to at most 400 + 300 =
      // 700.
      this.velocity.curX = Math.min(-this.velocity.curY / 3 + this.maxSpeed / 4, this.velocity.curX);
      this.lastDirection = 8;
      if (this.animation.currentSeq != 3)
      {
        if (this.poweredUp)
        {
          this.animation.start(12, 1, -1);
        }
        else
        {
          this.animation.start(10, 1, -1);
        }
      }
    }
    else
    {
      // Without a horizontal key, sideways motion stops at once, with no deceleration.
      this.velocity.curX = 0;
    }
    if (GameApp.isKeyDown(16) || GameApp.isKeyDown(4096))
    {
      // This is called on every update while fire is held, so each call resets attackTimer to 1700
      // and holding fire keeps the attack stance.
      this.setState(2);
    }
  }

  /**
   * Starts the animation for the new stance, then records it. Values other than 0 and 2, such as
   * 3, only change stance.
   */
  public final void setState(final int newState)
  {
    switch (newState)
    {
      case 0:
        this.animation.start(this.poweredUp ? 6 : 0, 2, -1);
        break;
      case 2:
        this.attackTimer = 1700;
        if (!this.poweredUp)
        {
          // The attack animation restarts only when it is not already the current sequence, so
          // repeated fire presses do not restart it.
          if (this.animation.currentSeq != 2)
          {
            this.animation.start(2, 2, -1);
          }
          break;
        }
        else
        {
          if (this.animation.currentSeq != 7)
          {
            this.animation.start(7, 2, -1);
            break;
          }
          break;
        }
    }
    this.stance = newState;
  }

  public final void onOverlap(final GameObject other)
  {
    if (!this.isDead())
    {
      switch (other.kind)
      {
        case 1:
          if (!other.isDead())
          {
            final Vehicle vehicle;
            // Only enemyType 4 vehicles react on contact: they damage the hero through onHit and
            // are then destroyed.
            if ((vehicle = (Vehicle) other).enemyType == 4)
            {
              this.onHit(other);
              vehicle.destroy();
              return;
            }
          }
          break;
        case 4:
          final Door entity;
          switch ((entity = (Door) other).behavior)
          {
            case 20:
            {
              // Push the hero out to the side of the obstacle
              if (this.position.getX() < this.world.viewWidth >> 1)
              {
                final int edge = entity.position.curX + entity.offsetX + entity.radius;
                this.position.curX = edge - this.offsetX;
              }
              else if (this.position.getX() > this.world.viewWidth >> 1)
              {
                final int edge = entity.position.curX + entity.offsetX;
                this.position.curX = edge - this.radius - this.offsetX;
              }
              this.velocity.curX = 0;
              this.onHit(other);
              return;
            }
            case 31:
            case 33:
            {
              // Nudges curY toward fastestVelocity. It is not clamped here.
              this.velocity.curY -= (toFixed(1));
              this.onHit(other);
              return;
            }
            case 32:
            {
              this.onHit(other);
              return;
            }
            case 34:
            {
              // Compares the two box centres, then places the hero flush against whichever side of
              // the obstacle it is nearer.
              if (this.position.curX + this.offsetX + (this.radius >> 1) < other.position.curX + other.offsetX + (other.radius >> 1))
              {
                this.position.curX = other.position.curX + other.offsetX - this.offsetX - this.radius;
              }
              else
              {
                this.position.curX = other.position.curX + other.offsetX + other.radius - this.offsetX;
              }
              this.onHit(other);
              return;
            }
            case 39:
            {
              final ReticleSprite reticle;
              (reticle = new ReticleSprite(this.world)).damage = entity.rangedDamage;
              this.world.entities.addElement(reticle);
              other.destroy();
              return;
            }
            case 40:
            {
              // Every world AttackAbility with attackKind 13 is removed, not only the one overlapped.
              for (int i = 0; i < this.world.entities.size(); ++i)
              {
                final GameObject object;
                // Kind 3 objects are cast to AttackAbility before their attackKind is read.
                if ((object = (GameObject) this.world.entities.elementAt(i)).kind == 3)
                {
                  final AttackAbility ability;
                  if ((ability = (AttackAbility) object).attackKind == 13)
                  {
                    this.world.entities.removeElementAt(i);
                    --i;
                  }
                }
              }
              other.destroy();
              break;
            }
          }
          break;
      }
    }
  }

  public final void onHit(final GameObject other)
  {
    if (!this.isDead())
    {
      // A powered-up hero takes no damage and plays no hit reaction.
      if (this.poweredUp)
      {
        return;
      }
      // Column 0 of the hero's attribute row is the base for most damage amounts below.
      final int baseStat = this.world.playerAttributes[this.type][0];
      switch (other.kind)
      {
        case 1:
        {
          final Vehicle vehicle;
          if ((vehicle = (Vehicle) other).enemyType == 4)
          {
            // Damage scales with the vehicle's remaining health. A base stat of 500 against a
            // vehicle at half health gives 500/5 * 50/100 = 50. The hit also pushes curY one unit
            // toward slowestVelocity.
            final int percent = other.health * 100 / other.maxHealth;
            health = Math.max(0, health - ((baseStat / 5) * percent / 100));
            velocity.curY = Math.min(TuningConstants.slowestVelocity, velocity.curY + (toFixed(1)));
            break;
          }
          health = Math.max(0, health - (other.maxHealth / 20));
          break;
        }
        case 2:
        {
          final EnemySprite enemy;
          // An enemy sprite's damage is its animTime value.
          final int damage = (enemy = (EnemySprite) other).animTime;
          health = Math.max(0, health - damage);
          break;
        }
        case 4:
        {
          final Door entity;
          switch ((entity = (Door) other).behavior)
          {
            case 9:
            case 10:
            {
              final int percent = other.health * 100 / other.maxHealth;
              health = Math.max(0, health - ((baseStat / 5) * percent / 100));
              velocity.curY = Math.min(TuningConstants.slowestVelocity, velocity.curY + (toFixed(1)));
              break;
            }
            case 20:
            case 34:
            {
              if (this.cooldownTimer <= 0)
              {
                // Damage is applied at most once per 1000-unit cooldown. The hit effect is drawn
                // on the hero's edge that faces the obstacle.
                health = Math.max(0, health - (baseStat / 20));
                if (this.position.curX > other.position.curX)
                {
                  this.world.playMeleeHit(this.position.curX + this.offsetX, this.position.curY + this.offsetY);
                }
                else
                {
                  this.world.playMeleeHit(this.position.curX + this.offsetX + this.radius, this.position.curY + this.offsetY);
                }
                this.cooldownTimer = 1000;
              }
              break;
            }
            case 31:
            case 33:
            {
              // These obstacles have no cooldown, so they deal damage on every overlap.
              health = Math.max(0, health - (baseStat / 20));
              break;
            }
            case 32:
            {
              health = Math.max(0, health - (baseStat / 4));
              break;
            }
          }
          break;
        }
      }
      // Health is clamped at zero. A killed hero moves the world to state 8 and skips the hit
      // reaction.
      if (health <= 0)
      {
        world.setState(8);
        stance = 3;
        return;
      }
      // The reaction and vibration also play when the cooldown or an unmatched kind left health
      // unchanged.
      animation.start(3, 1, 1);
      world.game.vibrate(100);
    }
  }

  public final void setVisible(final boolean inputBlocked)
  {
    // The flag also stops update from calling reset, so keys are ignored while it is true.
    this.invulnerable = inputBlocked;
  }

  /**
   * Starts the trail sequence that draw and update look for: 5 when powered up, 1 otherwise.
   */
  public final void postUpdate()
  {
    if (this.poweredUp)
    {
      this.animation.start(5, 1, -1);
      return;
    }
    this.animation.start(1, 1, -1);
  }

  public final void init(final MovingPoint start, final int health, final int power)
  {
    super.init(start, health, power);
    // Re-initialising restores full health and clears poweredUp.
    this.health = this.maxHealth;
    this.poweredUp = false;
    // setState(0) starts the idle animation, so onSpawn must already have created animation.
    this.setState(0);
  }
}
