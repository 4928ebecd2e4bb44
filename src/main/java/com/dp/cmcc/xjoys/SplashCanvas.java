/*
 * Shows two logos in turn, each for just over two seconds, then hands over to the SDK startup
 * through CmccMIDlet.startSdk. The constructor loads the images, makes the canvas current and
 * starts a thread. That thread times the stages with the static stage and stageStart fields,
 * repainting and sleeping 15 ms per pass. The exception handler ends the thread by moving the
 * stage past 2.
 */
package com.dp.cmcc.xjoys;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
	private Image[] logos = new Image[2];
	private static final String[] logoNames = new String[] { "logo_ea", "gameLogo" }; 
	private CmccMIDlet midlet;
	/**
	 * 0 and 1 pick a logo, 2 calls startSdk; being static, it persists across instances.
	 */
	private static int stage = 0;
	private volatile Thread thread;
	private int width, height;
	/**
	 * Start of the current stage; zero means unset, and run fills it in on its first pass.
	 */
	private static long stageStart;
	private static boolean running = true;
	
	public SplashCanvas(CmccMIDlet midlet) {
		super();
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		this.midlet = midlet;
		loadLogos();
		Display.getDisplay(this.midlet).setCurrent(this);
		thread = new Thread(this);
		thread.start();
	}

	public final void keyPressed(int key) {
	}

	/**
	 * Restarts the stage timer so each stage gets its own 2000 ms.
	 */
	private static void advanceStage() {
		stageStart = System.currentTimeMillis();
		stage++;
	}

	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		switch (stage) {
		case 0:
			// The logo is drawn centred horizontally and 15 pixels above the vertical centre; from
			// stage 2 on only the black fill is drawn.
			g.drawImage(logos[0], width >> 1, (height >> 1) - 15,
					Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 1:
			g.drawImage(logos[1], width >> 1, (height >> 1) - 15,
					Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
	}

	public final void run() {
		try {
			while (running) {
				if (stageStart == 0)
					stageStart = System.currentTimeMillis();

				switch (stage) {
				case 0:
				case 1:
					if (System.currentTimeMillis() - stageStart > 2000) {
						advanceStage();
					}
					break;
				case 2:
					// logos is cleared here; the next pass throws and ends the loop
					midlet.startSdk();
					for (int i = 0; i < logos.length; ++i)
						logos[i] = null;
					logos = null;
					break;
				}
				repaint();
				// serviceRepaints waits for paint to finish, so each pass shows the stage just
				// chosen.
				serviceRepaints();
				Thread.sleep(15);
			}
		} catch (Exception e) {
			advanceStage();
		}
	}

	/**
	 * Paths are "/" + name + ".png"; loadImage turns a failed load into null, leaving that entry
	 * empty.
	 */
	private void loadLogos() {
		try {
			for (int i = 0; i < logos.length; ++i) {
				logos[i] = loadImage("/" + logoNames[i] + ".png");
			}
		} catch (Exception e) {
		}
	}

	private static Image loadImage(String imgName) {
		try {
			return Image.createImage(imgName);
		} catch (Exception e) {
			return null;
		}
	}
}
