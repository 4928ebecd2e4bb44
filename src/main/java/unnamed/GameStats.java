package unnamed;

/**
 * Per-level tallies. energon, destroyed and kills feed the level score; timeLeft counts down in
 * milliseconds; health and power are the checkpoint values that resetLevel restores.
 */
public final class GameStats {
    public int energon;
    public int destroyed;
    public int kills;
    public int timeLeft;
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
