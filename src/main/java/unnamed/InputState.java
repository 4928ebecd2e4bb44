package unnamed;

/**
 * Both constructors leave dragging false; the cell, start and time fields begin at zero.
 */
public final class InputState {
    int originX;
    int originY;
    int cellWidth;
    int cellHeight;
    int startX;
    int startY;
    boolean dragging;
    long startTime;
    long endTime;

    InputState() {
        this.dragging = false;
    }

    InputState(int x, int y) {
        this.originX = x;
        this.originY = y;
        this.dragging = false;
    }
}
