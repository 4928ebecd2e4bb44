package com.ea.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The "more games" list. load reads /moregames: UTF-8 text, one `name|url` entry a line. show
 * opens the list; up and down move, fire or the left soft key opens the chosen entry's url
 * through the MIDlet's platformRequest, and the right soft key closes the list. drawBackground(g)
 * draws the backdrop under the list.
 */
public abstract class MoreGames {
	private int width, height;
	private String[] names = new String[0];
	private String[] urls = new String[0];
	/** The fonts the list draws with: [1] for the entries, [2] for the chosen one. */
	private Object[] itemFonts;
	private int selected;
	private boolean busy;

	protected MoreGames(int width, int height) {
		this.width = width;
		this.height = height;
	}

	protected abstract void drawBackground(GraphicsWrapper g);

	/**
	 * Lines without a '|' are skipped; null or empty data leaves no entries.
	 */
	public void load(byte[] data) {
		Vector entries = new Vector();
		if (data != null) {
			String text;
			try {
				text = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				text = new String(data);
			}
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				String line = text.substring(start, end).trim();
				if (line.indexOf('|') > 0)
					entries.addElement(line);
				start = end + 1;
			}
		}
		names = new String[entries.size()];
		urls = new String[entries.size()];
		for (int i = 0; i < names.length; i++) {
			String line = (String) entries.elementAt(i);
			names[i] = line.substring(0, line.indexOf('|'));
			urls[i] = line.substring(line.indexOf('|') + 1);
		}
	}

	public boolean isAvailable() {
		return names.length > 0;
	}

	public void setMenuName(String name) {
	}

	/**
	 * Opens the list at its first entry, when there are entries.
	 */
	public void show(String name) {
		selected = 0;
		busy = isAvailable();
	}

	public void setItemFonts(Object[] fonts) {
		itemFonts = fonts;
	}

	/**
	 * Key bits as the screens get them: 1 up, 2 down, 16 fire, 32 left soft key, 64 right soft key.
	 */
	public void press(int key) {
		if (!busy)
			return;
		if (key == 1)
			selected = (selected + names.length - 1) % names.length;
		else if (key == 2)
			selected = (selected + 1) % names.length;
		else if (key == 16 || key == 32)
			open(selected);
		else if (key == 64)
			busy = false;
	}

	/**
	 * A touch on an entry opens it; a touch in the bottom right corner closes the list.
	 */
	public void touch(int x, int y) {
		if (!busy)
			return;
		if (x >= width - 50 && y >= height - 50) {
			busy = false;
			return;
		}
		int row = (y - top()) / rowHeight();
		if (y >= top() && row < names.length) {
			selected = row;
			open(row);
		}
	}

	public boolean isBusy() {
		return busy;
	}

	public void update() {
	}

	public void draw(GraphicsWrapper g) {
		drawBackground(g);
		for (int i = 0; i < names.length; i++) {
			Object font = itemFont(i == selected ? 2 : 1);
			g.setColor(i == selected ? 0xFFFF00 : 0xFFFFFF);
			ResourceManager.drawString(font, g, names[i], width >> 1, top() + i * rowHeight(), Graphics.HCENTER | Graphics.TOP);
		}
	}

	private Object itemFont(int index) {
		return itemFonts != null && index < itemFonts.length ? itemFonts[index] : null;
	}

	private int rowHeight() {
		return ResourceManager.lineHeight(itemFont(1)) + 8;
	}

	private int top() {
		return (height - names.length * rowHeight()) >> 1;
	}

	private void open(int index) {
		try {
			MidletContext.getMidlet().platformRequest(urls[index]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
