/*
 * A MIDlet base that runs the game loop on its own thread; the first startApp creates the
 * GameCanvas and the thread, and later calls resume. Frames are paced to about 83 ms: drain input,
 * advance the listener on a clock that excludes paused time, then repaint and wait for it. While
 * paused, the loop idles in 500 ms sleeps. Clearing the static running flag through stopLoop or
 * destroyApp ends the loop, which calls onExit and, unless a destroy was requested, destroyApp
 * itself.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SDKMIDlet extends MIDlet implements Runnable {
	/**
	 * Static so stopLoop needs no instance; volatile so the loop thread sees the change.
	 */
	private static volatile boolean running = false;
	private static String appProperty = null;
	/**
	 * Set by the loop thread after onExit; destroyApp spins until it is true.
	 */
	private volatile boolean finished = false;
	private boolean destroyRequested = false;
	private GameCanvas gameCanvas = null;
	private long startTime = System.currentTimeMillis();
	private long lastTime = 0;
	private short tick = 0;
	long frameTime = 0;
	volatile boolean paused = false;
	private long pauseStart = 0;
	/**
	 * Total paused time, subtracted from event and frame times; e.g. a pause from 10000 to 13000
	 * adds 3000, so a frame at 20000 is seen as 17000.
	 */
	long pausedTotal = 0;
	private boolean initialized = false;

	public static SDKMIDlet instance;

	public SDKMIDlet() {
		instance = this;
	}

	/**
	 * When the loop is live, stops it and yields until the loop thread has run onExit, so onExit
	 * precedes notifyDestroyed.
	 */
	protected void destroyApp(boolean unconditional) {
		if (gameCanvas != null && running) {
			running = false;
			// Keeps the loop from calling destroyApp again once it ends.
			destroyRequested = true;

			while (!finished) {
				Thread.yield();
			}
		}
		notifyDestroyed();
	}

	protected void pauseApp() {
		if (gameCanvas != null)
			pause();
	}

	protected void startApp() {
		if (gameCanvas == null) {
			MidletContext.setMidlet(this);
			gameCanvas = new GameCanvas();
			gameCanvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(this).start();
		} else {
			resume();
		}
	}

	final void resume() {
		if(paused) {
			// Adds this pause's length and clears input gathered while hidden before the listener
			// resumes.
			pausedTotal += System.currentTimeMillis() - pauseStart;
			GameCanvas.reset(0);
			gameCanvas.listener.onResume();
			paused = false;
		}
	}

	final void pause() {
		if(!paused) {
			pauseStart = System.currentTimeMillis();
			if(gameCanvas.listener != null)
				gameCanvas.listener.onPause();
			paused = true;
			
			PauseHandler.getInstance().onPause();
		}
	}

	public void run() {
		// Canvas init runs here on the loop thread, not in startApp, and only once.
		if(!initialized) {
			initialized = true;
			gameCanvas.init();
			running = true;
			finished = false;
			destroyRequested = false;
		}
		while(running) {		
			if(paused) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				continue;
			}
			// each frame lasts about 83 ms
			long frameStart;
			long frameEnd = ((frameStart = System.currentTimeMillis())
						+ 83L);
			gameCanvas.processEvents();
			try {
				gameCanvas.listener.advanceTime(frameStart - pausedTotal);
			} catch(Exception e) {
			}
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			// Sleeps out the rest of the frame, at least 1 ms; a frame that took 100 ms still
			// sleeps 1 ms.
			long timeDiff = frameEnd - System.currentTimeMillis();
			try {
				Thread.sleep(timeDiff > 1 ? timeDiff : 1);
			} catch (InterruptedException e) {
			}
		}
		gameCanvas.listener.onExit();
		finished = true;
		if(!destroyRequested)
			destroyApp(false);
	}

	public static String getProperty(String key) {
		return instance.getAppProperty(key);
	}

	public static void stopLoop() {
		running = false;
	}
}
