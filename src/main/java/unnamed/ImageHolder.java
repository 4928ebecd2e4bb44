package unnamed;

final class ImageHolder implements TuningConstants {
    GameApp app;
    com.ea.sdk.SoundManager manager;
    /**
     * The looping and the one-shot sound id; both start at -1 until a sound plays.
     */
    int loopingId;
    int oneShotId;

    ImageHolder(GameApp app) {
        this.app = app;
        manager = com.ea.sdk.SoundManager.getInstance();
        loopingId = -1;
        oneShotId = -1;
    }
}
