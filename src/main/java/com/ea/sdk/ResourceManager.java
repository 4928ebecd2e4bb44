package com.ea.sdk;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Strings in five languages (0 English, 1 French, 2 Italian, 3 German, 4 Spanish), read from
 * the packs that /hdr names; images; and the SDK's own cell fonts, used for text until a
 * BitmapFont takes over.
 */
public final class ResourceManager {
	private static final String[] LOCALES = { "en", "fr", "it", "de", "es" };

	private static int languageCount;
	private static String[] packNames = new String[0];
	private static boolean[] packLoaded = new boolean[0];
	/** strings[language][id] */
	private static String[][] strings = new String[0][];
	private static int language;

	private static Glyphs font;
	private static GraphicsWrapper graphics;

	/**
	 * A cell font: glyph i of the .rff's range sits in cell i of the sheet, row by row.
	 */
	static final class Glyphs {
		ImageWrapper sheet;
		int width, height, first, count;
	}

	/**
	 * /hdr: u8 language count, u8 pack count, then each pack's resource name (UTF). Bytes after
	 * the header are not read.
	 */
	public static void loadHeader(byte[] header) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
			languageCount = in.readUnsignedByte();
			int count = in.readUnsignedByte();
			packNames = new String[count];
			packLoaded = new boolean[count];
			for (int i = 0; i < count; i++)
				packNames[i] = in.readUTF();
			strings = new String[languageCount][0];
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pack n (1-based): u16 first id, u16 count, then for each language count strings (UTF).
	 * A pack that can't be read is printed and stays unloaded.
	 */
	public static void loadPack(int pack) {
		try {
			InputStream stream = ResourceManager.class.getResourceAsStream(packNames[pack - 1]);
			if (stream == null)
				throw new IOException("missing pack " + packNames[pack - 1]);
			DataInputStream in = new DataInputStream(stream);
			int first = in.readUnsignedShort();
			int count = in.readUnsignedShort();
			for (int lang = 0; lang < languageCount; lang++) {
				if (strings[lang].length < first + count) {
					String[] grown = new String[first + count];
					System.arraycopy(strings[lang], 0, grown, 0, strings[lang].length);
					strings[lang] = grown;
				}
				for (int i = 0; i < count; i++)
					strings[lang][first + i] = in.readUTF();
			}
			in.close();
			packLoaded[pack - 1] = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isPackLoaded(int pack) {
		return pack >= 1 && pack <= packLoaded.length && packLoaded[pack - 1];
	}

	/**
	 * String id in the current language, put into reuse (which is returned) or into a new Text.
	 * An id no loaded pack holds gives empty text.
	 */
	public static Text getString(int id, Text reuse) {
		String s = null;
		if (language >= 0 && language < strings.length && id >= 0 && id < strings[language].length)
			s = strings[language][id];
		if (s == null)
			s = "";
		if (reuse != null)
			return reuse.set(s);
		return new Text(s);
	}

	/**
	 * Asked with none chosen (-1): the device's language from the microedition.locale property
	 * (en, fr, it, de, es), or -1 (English suggested only, encoded -1 - lang) when it names none
	 * of them.
	 */
	public static int getLanguage(int chosen) {
		String locale = System.getProperty("microedition.locale");
		for (int i = 0; locale != null && i < LOCALES.length; i++) {
			if (locale.toLowerCase().startsWith(LOCALES[i]))
				return i;
		}
		return -1;
	}

	public static void setLanguage(int lang) {
		language = lang;
	}

	/**
	 * Decodes a PNG; null (printed) when the bytes are no image.
	 */
	public static ImageWrapper createImage(byte[] data, int offset, int length) {
		try {
			return wrap(Image.createImage(data, offset, length));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A blank mutable image, drawn on through getGraphics.
	 */
	public static ImageWrapper createImage(int width, int height) {
		return wrap(Image.createImage(width, height));
	}

	private static ImageWrapper wrap(Image image) {
		ImageWrapper wrapper = new ImageWrapper();
		wrapper.setSource(image);
		return wrapper;
	}

	/**
	 * .rff: u8 cell width, u8 cell height, u16 first char, u16 char count. Null (printed) when the
	 * metrics can't be read.
	 */
	public static Object createFont(ImageWrapper sheet, byte[] rff) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rff));
			Glyphs glyphs = new Glyphs();
			glyphs.sheet = sheet;
			glyphs.width = in.readUnsignedByte();
			glyphs.height = in.readUnsignedByte();
			glyphs.first = in.readUnsignedShort();
			glyphs.count = in.readUnsignedShort();
			return glyphs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A font from createFont; anything else selects the device font.
	 */
	public static void setFont(Object selected) {
		font = selected instanceof Glyphs ? (Glyphs) selected : null;
	}

	public static void setGraphics(GraphicsWrapper target) {
		graphics = target;
	}

	public static void drawText(Text text, int x, int y, int anchor) {
		drawString(font, graphics, text.toString(), x, y, anchor);
	}

	/**
	 * Draws count lines from index first of lines (the layout wrapText makes), one line height
	 * apart, without the newline chars.
	 */
	public static void drawWrapped(Text text, short[] lines, int first, int count, int x, int y, int anchor) {
		String s = text.toString();
		char newline = (char) lines[lines[0] + 2];
		int lineHeight = getLineHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= count * lineHeight / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * lineHeight;
			anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
		}
		for (int i = 0; i < count; i++) {
			String line = s.substring(lines[first + i], lines[first + i + 1]);
			if (line.length() > 0 && line.charAt(line.length() - 1) == newline)
				line = line.substring(0, line.length() - 1);
			drawString(font, graphics, line, x, y, anchor);
			y += lineHeight;
		}
	}

	/**
	 * Breaks text after each newline char and before a char that would pass width. Layout, as
	 * BitmapFont.wrapText: [n, start of each of the n lines, end of text, newline char]; null for
	 * empty text. The second argument is not read.
	 */
	public static short[] wrapText(Text text, short[] unused, int width, short newline) {
		String s = text.toString();
		if (s.length() == 0)
			return null;
		Vector starts = new Vector();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (i > start && s.charAt(i - 1) == newline) {
				starts.addElement(new Integer(start));
				start = i;
			} else if (i > start && textWidth(font, s.substring(start, i + 1)) > width) {
				starts.addElement(new Integer(start));
				start = i;
			}
		}
		starts.addElement(new Integer(start));
		int n = starts.size();
		short[] lines = new short[n + 3];
		lines[0] = (short) n;
		for (int i = 0; i < n; i++)
			lines[i + 1] = (short) ((Integer) starts.elementAt(i)).intValue();
		lines[n + 1] = (short) s.length();
		lines[n + 2] = newline;
		return lines;
	}

	public static int getTextWidth(Text text) {
		return textWidth(font, text.toString());
	}

	public static int getTextWidth(Text text, int offset, int length) {
		return textWidth(font, text.toString().substring(offset, offset + length));
	}

	public static int getLineHeight() {
		return lineHeight(font);
	}

	static int lineHeight(Object selected) {
		if (selected instanceof Glyphs)
			return ((Glyphs) selected).height;
		return Font.getDefaultFont().getHeight();
	}

	static int textWidth(Object selected, String s) {
		if (selected instanceof Glyphs)
			return s.length() * ((Glyphs) selected).width;
		return Font.getDefaultFont().stringWidth(s);
	}

	/**
	 * Draws s with a font from createFont (glyph cells from its sheet), or with the device font
	 * for any other object.
	 */
	static void drawString(Object selected, GraphicsWrapper g, String s, int x, int y, int anchor) {
		Glyphs f = selected instanceof Glyphs ? (Glyphs) selected : null;
		int height = lineHeight(f);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= textWidth(f, s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= textWidth(f, s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= height;
		if (f == null) {
			g.graphics.setFont(Font.getDefaultFont());
			g.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int columns = f.sheet.getWidth() / f.width;
		for (int i = 0; i < s.length(); i++) {
			int cell = s.charAt(i) - f.first;
			if (cell >= 0 && cell < f.count)
				g.drawRegion(f.sheet, cell % columns * f.width, cell / columns * f.height, f.width, f.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += f.width;
		}
	}
}
