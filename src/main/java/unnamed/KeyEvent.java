package unnamed;

/**
 * A mapped key code and whether the key went down (action 0) or up (action 1).
 */
public final class KeyEvent {
    public int keyCode;
    public int action;

    public KeyEvent(int keyCode, int action) {
        this.keyCode = keyCode;
        this.action = action;
    }
}
