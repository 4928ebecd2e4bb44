/*
 * Routes text drawing, line wrapping, width and height measuring, font loading and the graphics
 * target to one of two back ends. The back end is chosen by setRenderer. canvas, renderer and
 * rendererSet are static, so one switch changes the back end for every caller. setCanvas must run
 * after setRenderer for a BitmapFont to get a graphics target, because before the switch the
 * graphics go to ResourceManager instead.
 */
package unnamed;

/**
 * Text calls go to a BitmapFont once setRenderer has accepted one, and to ResourceManager until
 * then. rendererSet is never cleared, so after the switch no call reaches ResourceManager again.
 */
public final class FontBridge {
    /**
     * The graphics target handed to the BitmapFont on each draw. Only setCanvas assigns it, and
     * only once rendererSet is true.
     */
    private static com.ea.sdk.GraphicsWrapper canvas;
    private static BitmapFont renderer;
    private static boolean rendererSet;

    public static void drawText(com.ea.sdk.Text str, int x, int y, int anchor) {
        if (rendererSet) {
            if (renderer != null) {
                renderer.drawString(canvas, str.toString(), x, y, anchor);
                return;
            }
            return;
        }
        com.ea.sdk.ResourceManager.drawText(str, x, y, anchor);
    }

    public static void drawWrapped(com.ea.sdk.Text str, short[] lineData, int firstLine, int lineCount, int x, int y, int anchor) {
        if (rendererSet) {
            if (renderer != null) {
                renderer.drawWrapped(canvas, str.toString(), lineData, 1, lineCount, x, y, anchor);
                return;
            }
            return;
        }
        com.ea.sdk.ResourceManager.drawWrapped(str, lineData, 1, lineCount, x, y, anchor);
    }

    public static short[] wrapText(com.ea.sdk.Text str, short[] unused, int width, short newline) {
        if (rendererSet) {
            if (renderer != null) {
                // The renderer's own newline char is saved and restored around wrapping, so the
                // temporary '|' applies to this call only. The ResourceManager path also breaks on
                // '|', passed as code 124.
                char oldNewline = renderer.getNewlineChar();
                renderer.setNewlineChar('|');
                short[] breaks = renderer.wrapText(str.toString(), width, true);
                renderer.setNewlineChar(oldNewline);
                return breaks;
            }
            return null;
        }
        return com.ea.sdk.ResourceManager.wrapText(str, null, width, (short) 124);
    }

    public static int measureText(com.ea.sdk.Text str) {
        if (rendererSet) {
            if (renderer != null) {
                return renderer.getStringWidth(str.toString());
            }
            return 0;
        }
        return com.ea.sdk.ResourceManager.getTextWidth(str);
    }

    public static int measureSubstring(com.ea.sdk.Text str, int offset, int length) {
        if (rendererSet) {
            if (renderer != null) {
                // substring takes an exclusive end index, so offset + length ends the range. A
                // range past the end of the string throws StringIndexOutOfBoundsException.
                return renderer.getStringWidth(str.toString().substring(offset, offset + length));
            }
            return 0;
        }
        return com.ea.sdk.ResourceManager.getTextWidth(str, offset, length);
    }

    public static void setRenderer(Object font) {
        // Only a BitmapFont switches the bridge over; any other object goes to ResourceManager and
        // leaves rendererSet false.
        if (font instanceof BitmapFont) {
            rendererSet = true;
            renderer = (BitmapFont) font;
        } else {
            com.ea.sdk.ResourceManager.setFont(font);
        }
    }

    public static int lineHeight() {
        if (rendererSet) {
            if (renderer != null) {
                return renderer.getLineHeight();
            }
            return 0;
        }
        return com.ea.sdk.ResourceManager.getLineHeight();
    }

    public static Object loadFont(com.ea.sdk.ImageWrapper spritesheet, byte[] fntData) {
        if (rendererSet) {
            // After the switch no new font is built: the spritesheet and fntData arguments are
            // ignored and the active BitmapFont is returned.
            return renderer;
        }
        return com.ea.sdk.ResourceManager.createFont(spritesheet, fntData);
    }

    public static void setCanvas(com.ea.sdk.GraphicsWrapper graphics) {
        if (rendererSet) {
            // Graphics passed here before the switch went to ResourceManager and were not stored
            // in canvas, so setCanvas has to be called again after setRenderer.
            canvas = graphics;
        } else {
            com.ea.sdk.ResourceManager.setGraphics(graphics);
        }
    }
}
