package unnamed;

/**
 * One step of a dialog script, built by TutorialScreen and read by GameEngine.processStep.
 * text is the string id. boxType 0 uses the top box, 1 the bottom box, anything else the narrator
 * box. pictureIndex is the speaker picture shown in that box. type 0 does nothing in the engine;
 * 1 pans the camera with panToSpeaker(value), 2 calls onPlayerHit(2), 3 calls panToSpeaker(-1).
 * value is the speaker index: 0 and 1 pan to the player, any other to the boss or spawn point.
 */
public final class Step {
    public int text;
    public int boxType;
    public int pictureIndex;
    public int type;
    public int value;

    public Step(int text, int boxType) {
        this.text = text;
        this.boxType = boxType;
    }

    public Step(int pictureIndex, int text, int boxType) {
        this(text, boxType);
        this.pictureIndex = pictureIndex;
        this.value = pictureIndex;
    }

    public Step(int pictureIndex, int text, int boxType, int type) {
        this(pictureIndex, text, boxType);
        this.type = type;
    }
}
