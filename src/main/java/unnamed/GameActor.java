/*
 * Serves as the base for actors. Every hook is an empty default for subclasses to override, and
 * the public fields hold state that other classes read directly. For example, type and level index
 * playerAttributes, and EnemyShip checks stance for 1.
 */
package unnamed;

import java.util.Vector;

public abstract class GameActor extends GameObject {
    /**
     * Returns 1 for types 3, 5, 6 and 11 and 0 for every other type, as an int rather than a
     * boolean.
     */
    public static int isLargeType(int type) {
        boolean large;
        switch (type) {
            case 3:
            case 5:
            case 6:
            case 11:
                large = true;
                break;
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                large = false;
        }

        return large ? 1 : 0;
    }

    public void draw(com.ea.sdk.GraphicsWrapper graphics, MovingPoint camera) {
    }

    public void update(long time) {
    }

    public void reset() {
    }

    void onSpawn() {
    }

    void setVisible(boolean visible) {
    }

    public void onOverlap(GameObject other) {
    }

    public void onHit(GameObject source) {
    }

    public void onAdded() {
    }

    public void postUpdate() {
    }

    /**
     * position must already exist, because the start point is copied into it rather than assigned.
     */
    public void init(MovingPoint start, int health, int power) {
        position.copyFrom(start);
        this.health = health;
        this.power = power;
    }

    public int type;
    public int level;
    public int variant;
    public int stance;
    public PaperDoll sprite;
    public AnimationPlayer animation;
    public boolean dead;
    public boolean attackFired;
    public Vector children;
    public boolean poweredUp;
    public int power;
    public int lastDirection;
    public boolean invulnerable;
    public EnemyUnit hazardTarget;
    public int scoreValue;
    public Vector projectiles;
    public int cooldown;
}
