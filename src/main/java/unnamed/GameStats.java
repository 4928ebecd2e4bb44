package unnamed;

/**
 * Per-level tallies. energon, destroyed and kills feed the level score; timeLeft counts down in
 * milliseconds; health and power are the checkpoint values that resetLevel restores.
 */
public final class GameStats {
    public int energon;
    public int destroyed;
    public int kills;
    /** A level's time allowance in milliseconds; each whole second of it left at the level end is a point. */
    public static final int TIME_ALLOWANCE = 180000;
    public int timeLeft = TIME_ALLOWANCE;
    public int health;
    public int power;

    public final void copyFrom(GameStats other) {
        this.energon = other.energon;
        this.destroyed = other.destroyed;
        this.kills = other.kills;
        this.timeLeft = other.timeLeft;
        this.health = other.health;
        this.power = other.power;
    }
}
