package unnamed;

/**
 * Cache entry holding either an image alone or a font sprite with its sheet.
 */
public final class CachedImage implements TuningConstants {
    public com.ea.sdk.ImageWrapper image;
    public ObjectHolder sprite;

    public CachedImage(com.ea.sdk.ImageWrapper image) {
        this.image = image;
    }

    public CachedImage(ObjectHolder sprite, com.ea.sdk.ImageWrapper image) {
        this.sprite = sprite;
        this.image = image;
    }
}
