package unnamed;

/**
 * Cache entry holding either an image alone or a font sprite with its sheet.
 */
public final class CachedImage implements Config {
    public com.ea.sdk.e image;
    public ObjectHolder sprite;

    public CachedImage(com.ea.sdk.e image) {
        this.image = image;
    }

    public CachedImage(ObjectHolder sprite, com.ea.sdk.e image) {
        this.sprite = sprite;
        this.image = image;
    }
}
