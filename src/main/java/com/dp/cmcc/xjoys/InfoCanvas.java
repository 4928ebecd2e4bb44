/*
 * A full-screen 240x320 page shown over the game. With a null message it is a fixed exit or
 * leave-game prompt with an image and two labels; otherwise it shows the given message with only a
 * back label. The constructor wraps the text, starts a thread that repaints while the static
 * active flag holds, and makes the page current. Soft-key releases, or taps in the bottom corners
 * routed to those keys, do one of three things: open a URL through PlatformRequestTask and stop
 * the SDK loop, stop the loop directly, or clear active and return to the previous canvas. The
 * static flags active and showingMessage are shared by every instance and decide which keys and
 * labels apply.
 */
package com.dp.cmcc.xjoys;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Screen;
import unnamed.SoftKeyScreen;
import unnamed.GameApp;

public final class InfoCanvas extends Canvas implements Runnable {
	/**
	 * True while the live page shows a passed-in message; it hides the image, disables the left
	 * key and replaces both labels with a single back label.
	 */
	private static boolean showingMessage = false;
	
	/**
	 * Set by a page's constructor and cleared only on the back path of keyReleased; the repaint
	 * thread ends once it goes false.
	 */
	public static boolean active = false;
	
	private Image image;
	
	private String message, leftLabel, rightLabel;
	
	private boolean isExit;
	
	private Display display;
	private Canvas previous;
	
	private Font font;
	
	/**
	 * The message split by wrapText into lines that fit the width less 10 pixels.
	 */
	private Vector lines;
	
	/**
	 * Top of the first text line, centring a block counted as font height plus 10 per line; e.g. a
	 * 16-pixel font and 3 lines give (320 - 78) >> 1 = 121.
	 */
	private int textTop;
	
	public InfoCanvas(Display display, Canvas previous, String message, boolean isExit) {
		// A page that is up keeps the screen: a message page asked for meanwhile (the pause that
		// showing the exit page causes) is left empty and never shown.
		if (active && message != null)
			return;
		active = true;
		setFullScreenMode(true);
		this.display = display;
		this.previous = previous;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try {
			image = Image.createImage("/last.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.isExit = isExit;
		// A null message selects one of the two built-in texts by isExit and turns on the image
		// and both labels.
		if(message == null) {
			
			showingMessage = false;
		
			if(this.isExit)
				this.message = "更多精彩游戏\n尽在游戏频道\nwap.games.example\n";
			else
				this.message = "你确定要访问游戏频\n道，并退出游戏吗？";
		}
		else {
			showingMessage = true;
			this.message = message;
		}
		// Must come after font is set, since wrapText measures characters with it.
		lines = wrapText(this.message, getWidth() - 10);
		textTop = (getHeight() - (font.getHeight() + 10) * lines.size()) >> 1;
		leftLabel = "确定";
		if(this.isExit)
			rightLabel = "退出";
		else
			rightLabel = "返回";
		// This thread repaints every 50 ms while a page is up.
		new Thread(this).start();
		display.setCurrent(this);
	}

	/**
	 * Loops until active is cleared; a page whose constructor returned early never starts this
	 * thread.
	 */
	public final void run() {
		while(active) {
			repaint();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void keyPressed(int key) {
	}
	
	/**
	 * Acts on release, not press; pointerReleased also routes bottom-corner taps here.
	 */
	protected final void keyReleased(int key) {
		// -6 and -7 are the left and right soft keys
		if (key == -6 && !showingMessage) {
			if (isExit)
				openUrl(true, "http://games.example/gamecms/go/jpgd");
			else
				openUrl(true, "http://games.example/gamecms/go/jpgd");
		} else if (key == -7) {
			// On the exit prompt the right key only stops the SDK loop; this page stays current
			// and active.
			if (isExit && !showingMessage) {
				SDKMIDlet.stopLoop();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Dropping the image before gc lets its memory be reclaimed; paint then draws a
				// plain black background.
				image = null;
				System.gc();
			} else {
				active = false;
				// The menu music resumes only when the current screen reports that it can close.
				if (((SoftKeyScreen) GameApp.gameManager.currentScreen).canClose())
					Screen.game.app.resumeMusic();
				// Returns to the canvas passed in; the repaint thread stops at its next check of
				// active.
				display.setCurrent(previous);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				image = null;
				System.gc();
			}
		}
	}

	/**
	 * Fixed sizes drive text wrapping, centring and the corner hit areas, whatever the real screen
	 * size.
	 */
	public final int getWidth() {
		return 240;
	}

	public final int getHeight() {
		return 320;
	}

	/**
	 * Tests the last released pointer position against a 50-pixel square at (x, y), inclusive at
	 * the right edge and exclusive at the bottom; e.g. a tap at (0, 300) hits the square from (0,
	 * 270).
	 */
	private static boolean hitTest(int x, int y, int width, int height) {
		if (pointerX >= x && pointerY >= y && pointerX <= x + 50
				&& pointerY < y + 50)
			return true;
		return false;
	}

	private static int pointerX;
	private static int pointerY;

	protected final void pointerPressed(int x, int y) {
	}

	/**
	 * Stores the position in the static fields before hitTest reads them; bottom-left acts as the
	 * left soft key, bottom-right as the right.
	 */
	protected final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		if (hitTest(0, getHeight() - 50, 50, 50)) {
			keyReleased(-6);
		} else if (hitTest(getWidth() - 50, getHeight() - 50, 50, 50)) {
			keyReleased(-7);
		}
	}
	
	/**
	 * Starts the platform request on its own thread, waits a second, then stops the SDK loop
	 * whether or not the request threw.
	 */
	private void openUrl(boolean closeMIDlet, String url) {
		try { 
			new Thread(new PlatformRequestTask(this, url)).start();
			Thread.sleep(1000);
		} catch (Exception ex) {
		}
		SDKMIDlet.stopLoop();
	}
	
	/**
	 * The image is drawn centred only on prompt pages; message pages get a black background and
	 * just the back label.
	 */
	protected final void paint(Graphics g) {
		if(image != null && !showingMessage) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(image, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setFont(font);
		g.setColor(0xFFFFFFF);
		for (int i = 0; i < lines.size(); i++)
			g.drawString((String)(lines.elementAt(i)), 
							getWidth() >> 1, 
							textTop + i * (font.getHeight() + 5), 
							Graphics.HCENTER | Graphics.TOP);
		if(!showingMessage) {
			g.drawString(leftLabel, 2, getHeight() - 4, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(rightLabel, getWidth() - 2, getHeight() - 4, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawString("返回", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	/**
	 * Greedy wrap: adds character widths until one would pass width or a newline appears, then
	 * starts a new line with that character, dropping newlines. E.g. width 230 and 10-pixel
	 * characters give 23 per line. Null text returns null.
	 */
	private Vector wrapText(String text, int width) {
		if (text == null)
			return null;

		Vector resultLines = new Vector();
		char[] textChars = text.toCharArray();
		int accWidth = 0;
		StringBuffer line = new StringBuffer();

		for (int i = 0; i < textChars.length; ++i) {
			accWidth = accWidth + font.charWidth(textChars[i]);
			if (accWidth <= width && textChars[i] != '\n') {
				line.append(textChars[i]);
			} else {
				resultLines.addElement(line.toString());
				line = new StringBuffer();
				accWidth = font.charWidth(textChars[i]);
				if (textChars[i] != '\n')
					line.append(textChars[i]);
			}
		}

		if (line.length() > 0)
			resultLines.addElement(line.toString());

		return resultLines;
	}
}
