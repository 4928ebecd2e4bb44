/*
 * Abstract base for every world object, holding a fixed-point position and a per-frame velocity as
 * MovingPoint, a box or circle hit shape, health, state and the engine reference `world`. The
 * collision tests add velocity to position before comparing, so a test made before applyVelocity
 * checks where both objects will be once this frame's move is applied. The visibility tests
 * compare positions against world's fixed-point view size. drawBelow and drawAbove turn an edge of
 * the object into an integer screen y and pass it to drawAt, which subclasses override. State 3
 * and state 4 both count as dead.
 */
package unnamed;

public abstract class GameObject implements TuningConstants {
    /**
     * The collision code checks only the values 0 and 128 here; 128 also shifts the attack box
     * left by half its width.
     */
    public int facing;
    public int kind;
    public int state;
    protected GameEngine world;
    public MovingPoint position;
    public MovingPoint velocity;
    public int height;
    public int width;
    public int health;
    public int maxHealth;
    public int maxSpeed;
    public int speed;
    public int acceleration;
    public int animTime;
    public int shape;
    public int offsetX;
    public int offsetY;
    /**
     * For shape 0 the radius acts as the box width and size as the box height; for shape 1 the
     * radius is the circle's radius.
     */
    public int radius;
    public int size;
    /**
     * hitWidth, hitTop and hitBottom shape the attack box used only by collidesDirectional; the
     * other collision tests ignore them.
     */
    public int hitWidth;
    public int hitTop;
    public int hitBottom;
    public boolean visible;
    public GameObject target;
    public boolean active;
    public int pathIndex;
    public int barWidth;

    public abstract void draw(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera);

    /**
     * Box tests use strict comparisons, so boxes that only touch do not collide: own box at x 0
     * with width 10 against another at x 10 gives 10 > 10, which is false.
     */
    public final boolean collidesWith(GameObject other) {
        int ownWidth = this.radius;
        int ownHeight = this.size;
        int otherWidth = other.radius;
        int otherHeight = other.size;
        int ownX = this.position.curX + this.velocity.curX + this.offsetX;
        int ownY = this.position.curY + this.velocity.curY + this.offsetY;
        int otherX = other.position.curX + other.velocity.curX + other.offsetX;
        int otherY = other.position.curY + other.velocity.curY + other.offsetY;
        // shape 0 is a box, shape 1 a circle
        switch(this.shape) {
        case 0:
            switch(other.shape) {
            case 0:
                if (ownX < otherX + otherWidth && ownX + ownWidth > otherX && ownY < otherY + otherHeight && ownY + ownHeight > otherY) {
                    return true;
                }
                return false;
            case 1:
                // Against a box, a circle is treated as a square reaching one radius out from its
                // point on every side, not as a true circle.
                if (otherX + otherWidth > ownX && otherX - otherWidth < ownX + ownWidth && otherY + otherWidth > ownY && otherY - otherWidth < ownY + ownHeight) {
                    return true;
                }
                return false;
            default:
                return false;
            }
        case 1:
            switch(other.shape) {
            case 0:
                if (ownX + this.radius > otherX && ownX - this.radius < otherX + otherWidth && ownY + this.radius > otherY && ownY - this.radius < otherY + otherHeight) {
                    return true;
                }
                return false;
            case 1:
                int radiusSum = this.radius + other.radius;
                // Circles hit when the result of GameEngine.approxDistance between the two points
                // is strictly below the sum of the radii.
                if (GameEngine.approxDistance(ownX, ownY, otherX, otherY) < radiusSum) {
                    return true;
                }
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * A target behind the facing side is ignored unless it is a Vehicle with enemyType 14. Every kind
     * 1 object must be a Vehicle, or the cast fails. dx 0 counts as in front.
     */
    public final boolean collidesDirectional(GameObject other) {
        // dx uses the raw positions, without velocity or offsets, so the front-or-behind check can
        // differ from the box comparison below.
        int dx;
        // only hits in front of the facing direction, except vehicles of kind 14
        if ((dx = other.position.curX - this.position.curX) > 0 && this.facing == 128 || dx < 0 && this.facing == 0) {
            if (other.kind != 1) {
                return false;
            }

            if (((Vehicle)other).enemyType != 14) {
                return false;
            }
        }

        // The attack box is hitWidth wide and size + hitBottom tall, with its top hitBottom above
        // position + hitTop.
        int hitW = this.hitWidth;
        int hitH = this.size + this.hitBottom;
        int otherWidth = other.radius;
        int otherHeight = other.size;
        int hitX = this.position.curX + this.velocity.curX + this.offsetX;
        // With hitWidth 20 and x 100, facing 128 gives a box from 90 to 110, while facing 0 gives
        // one from 100 to 120.
        if (this.facing == 128) {
            hitX -= this.hitWidth >> 1;
        }

        int hitY = this.position.curY + this.velocity.curY + this.hitTop - this.hitBottom;
        int otherX = other.position.curX + other.velocity.curX + other.offsetX;
        int otherY = other.position.curY + other.velocity.curY + other.offsetY;
        switch(this.shape) {
        case 0:
            switch(other.shape) {
            case 0:
                if (hitX < otherX + otherWidth && hitX + hitW > otherX && hitY < otherY + otherHeight && hitY + hitH > otherY) {
                    return true;
                }

                return false;
            case 1:
                if (otherX + otherWidth > hitX && otherX - otherWidth < hitX + hitW && otherY + otherWidth > hitY && otherY - otherWidth < hitY + hitH) {
                    return true;
                }

                return false;
            default:
                return false;
            }
        case 1:
            switch(other.shape) {
            case 0:
                if (hitX + this.radius > otherX && hitX - this.radius < otherX + otherWidth && hitY + this.radius > otherY && hitY - this.radius < otherY + otherHeight) {
                    return true;
                }

                return false;
            case 1:
                int radiusSum = this.radius + other.radius;
                if (GameEngine.approxDistance(hitX, hitY, otherX, otherY) < radiusSum) {
                    return true;
                }

                return false;
            }
        default:
            return false;
        }
    }

    /**
     * Velocity is added once and left as it is, so calling this twice in a frame moves the object
     * twice.
     */
    public final void applyVelocity() {
        this.position.curX += this.velocity.curX;
        this.position.curY += this.velocity.curY;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Same bottom edge that drawBelow turns into a screen y, kept here in fixed point.
     */
    public int getBottom() {
        return this.position.curY + this.offsetY + this.size;
    }

	/**
	 * Width and height are treated as full extents centred on the position, so only half of each
	 * is added on either side.
	 */
	public boolean isOnScreen(MovingPoint cameraPos) {
		int x = this.position.curX - cameraPos.curX;
		int y = this.position.curY - cameraPos.curY;
		int w = this.width >> 1;
		int h = this.height >> 1;
		// Compares half the width and height around the position against the view size in fixed point.
		if ((x + w) < 0 || (x - w) > world.viewWidthFixed || (y + h) < 0 || (y - h) > world.viewHeightFixed) {
			return false;
		}
		return true;
	}

	public boolean isNearScreen(MovingPoint cameraPos) {
		// Widens the window by half the view width and a quarter of its height. With
		// viewWidthFixed 176, x is measured from camera - 88 and accepted up to 528.
		int extraW = world.viewWidthFixed >> 1;
	    int extraH = world.viewHeightFixed >> 2;
	    int x = this.position.curX - (cameraPos.curX - extraW);
	    int y = this.position.curY - (cameraPos.curY - extraH);
	    int w = this.width;
	    int h = this.height;
	    // The far bounds are (view + extra) doubled, measured from a start already moved back by
	    // extra, so the window extends past the view on both sides.
	    if (x + w < 0 || x - w > (world.viewWidthFixed + extraW) << 1 || y + h < 0 || y - h > (world.viewHeightFixed + extraH) << 1) {
	      return false;
	    }
	    return true;
	}

	public void update(long elapsed) {
	}

    public void onOverlap(GameObject other) {
    	
    }

    public void onHit(GameObject other) {
    	
    }

    /**
     * Vehicle overrides this to set state 3 instead; isDead accepts both.
     */
    public void destroy() {
        this.state = 4;
    }

    public final boolean isDead() {
        return this.state == 4 || this.state == 3;
    }

    public void onAdded() {
    	
    }

    protected int toInt(int value) {
        return GameApp.toInt(value);
    }

    protected int toFixed(int value) {
        return GameApp.toFixed(value);
    }

    protected int fixedMul(int value, int factor) {
        return GameApp.fixedMul(value, factor);
    }

    protected int sin(int angle) {
        return GameApp.sin(angle);
    }

    protected int cos(int angle) {
        return GameApp.cos(angle);
    }

    final void updateBarWidth() {
        // maxHealth must not be zero. With a 40-wide bar, health 5 and maxHealth 10, the result
        // is 20.
        this.barWidth = this.world.healthBarImage.cellWidth[0] * this.health / this.maxHealth;
    }

    void drawAt(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera, int y) {
    }

    final void drawBelow(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera) {
        // The y passed in is the object's bottom edge relative to the camera, converted to whole
        // units.
        this.drawAt(graphics, camera, this.toInt(this.position.curY - camera.curY + this.offsetY + this.size));
    }

    final void drawAbove(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera) {
        // The y passed in is height above the top of the hit box, relative to the camera.
        this.drawAt(graphics, camera, this.toInt(this.position.curY - camera.curY + this.offsetY - this.height));
    }
}
