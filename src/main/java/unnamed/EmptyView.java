package unnamed;

/**
 * View whose only override, drawBackground, has an empty body, so it paints nothing.
 */
final class EmptyView extends com.ea.sdk.MoreGames {
    EmptyView(GameApp game, int width, int height) {
        super(width, height);
    }

    protected final void drawBackground(com.ea.sdk.GraphicsWrapper graphics) {
    }
}
