package unnamed;

/**
 * Cache entry holding either an image alone or a font with its sheet.
 */
public final class CachedImage implements TuningConstants {
    public com.ea.sdk.ImageWrapper image;
    public ObjectHolder font;

    public CachedImage(com.ea.sdk.ImageWrapper image) {
        this.image = image;
    }

    public CachedImage(ObjectHolder font, com.ea.sdk.ImageWrapper image) {
        this.font = font;
        this.image = image;
    }
}
