package unnamed;

final class ImageHolder implements TuningConstants {
    GameApp owner;
    com.ea.sdk.SoundManager handle;
    /**
     * Both start at -1 until something is selected.
     */
    int selection;
    int lastSelection;

    ImageHolder(GameApp owner) {
        this.owner = owner;
        handle = com.ea.sdk.SoundManager.getInstance();
        selection = -1;
        lastSelection = -1;
    }
}
