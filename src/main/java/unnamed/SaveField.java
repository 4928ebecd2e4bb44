package unnamed;

/**
 * One named, typed value. Each constructor fills only its own value field (a long goes in
 * intValue, as an int does); the reader sets type afterwards.
 */
public final class SaveField {
    String name;
    String type;
    boolean booleanValue;
    int intValue;
    String stringValue;

    SaveField(String key, boolean value) {
        this.name = key;
        this.booleanValue = value;
    }

    SaveField(String key, int value) {
        this.name = key;
        this.intValue = value;
    }

    SaveField(String key, long value) {
        this.name = key;
        this.intValue = (int) value;
    }

    public SaveField(String key, String value) {
        this.name = key;
        this.stringValue = value;
    }
}
