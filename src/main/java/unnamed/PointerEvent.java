package unnamed;

/**
 * A pointer position with its type (0 down, 1 drag, 2 up) and the time it happened.
 */
public final class PointerEvent {
    public int x;
    public int y;
    public int type;
    public long time;

    public PointerEvent(int x, int y, int type, long time) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.time = time;
    }
}
