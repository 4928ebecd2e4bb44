package com.ea.sdk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.Assets;

/**
 * Test helper: a headless MicroEmulator device with in-memory RMS, set up once, so that MIDP
 * classes (Image, RecordStore) work; chunk names pointed at test data for one test; and the
 * game's canvas driven as SDKMIDlet's loop drives it (for unnamed.GameHarness).
 */
public final class Device {
	private static boolean ready;

	public static synchronized void setUp() throws Exception {
		if (ready)
			return;
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		Common common = (Common) emulator.get(new Headless());
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		ready = true;
	}

	/**
	 * Points chunk id at a test file and returns the old name, for restoreChunk.
	 */
	static String useChunk(int id, String path) {
		String old = Assets.assetNames[id];
		Assets.assetNames[id] = path;
		return old;
	}

	static void restoreChunk(int id, String name) {
		Assets.assetNames[id] = name;
	}

	/**
	 * As SDKMIDlet.startApp and its loop thread: a new midlet (given to MidletContext) that holds its canvas, the canvas shown,
	 * and the canvas's init, which builds GameApp and runs its update. Input left from an earlier start is dropped.
	 */
	public static GameCanvas startGame() throws Exception {
		setUp();
		SDKMIDlet midlet = new SDKMIDlet();
		MidletContext.setMidlet(midlet);
		GameCanvas canvas = new GameCanvas();
		Field held = SDKMIDlet.class.getDeclaredField("gameCanvas");
		held.setAccessible(true);
		held.set(midlet, canvas);
		Display.getDisplay(midlet).setCurrent(canvas);
		GameCanvas.reset(0);
		canvas.init();
		return canvas;
	}

	/**
	 * One turn of SDKMIDlet.run at game time: queued input, advanceTime, then paint into g.
	 */
	public static void frame(GameCanvas canvas, long time, Graphics g) {
		canvas.processEvents();
		canvas.listener.advanceTime(time);
		canvas.paint(g);
	}

	/**
	 * A MIDP key code (Canvas.UP = -1 ... soft keys -6/-7, '0'..'9') pressed or released on the canvas.
	 */
	public static void key(GameCanvas canvas, int keyCode, boolean down) {
		if (down)
			canvas.keyPressed(keyCode);
		else
			canvas.keyReleased(keyCode);
	}
}
