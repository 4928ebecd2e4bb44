package unnamed;

/**
 * A point or size (x, y) that can move towards a target: stepX and stepY are added per
 * millisecond until finishTime. Both constructors leave running false; the target, step and time
 * fields begin at zero.
 */
public final class InputState {
    int x;
    int y;
    int targetX;
    int targetY;
    int stepX;
    int stepY;
    boolean running;
    long finishTime;
    long lastStepTime;

    InputState() {
        this.running = false;
    }

    InputState(int x, int y) {
        this.x = x;
        this.y = y;
        this.running = false;
    }
}
