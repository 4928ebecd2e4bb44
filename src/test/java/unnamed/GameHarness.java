package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ea.sdk.Device;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.Storage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The whole program, headless, as the midlet joins it: SDKMIDlet's canvas builds GameApp, and each
 * frame replays the queued keys, advances game time by step ms and draws into an offscreen image.
 */
public final class GameHarness {
	/** MIDP key codes as GameCanvas maps them: arrows, fire, soft keys, clear. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, CLEAR = -8;

	public final GameCanvas canvas;
	public final GameApp app;
	public final Image image = Image.createImage(240, 320);
	private final Graphics g = image.getGraphics();
	public long time = 100000;
	public int step = 83;

	private GameHarness(GameCanvas canvas) {
		this.canvas = canvas;
		this.app = GameApp.gameManager.app;
	}

	/** Starts the program; with keepRecords false every record store is deleted first. */
	public static GameHarness start(boolean keepRecords) throws Exception {
		Device.setUp();
		if (!keepRecords) {
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++)
				RecordStore.deleteRecordStore(stores[i]);
		}
		// the flags a new process starts with (GameApp's font and SoundManager stay)
		SoftKeyScreen.rightKeyActive = true;
		GameEngine.dialogOpen = false;
		HudScreen.tutorialActive = false;
		return new GameHarness(Device.startGame());
	}

	/** A new phone taken to the main menu: the first language, then sound on or off at the prompt. */
	public static GameHarness toMainMenu(boolean sound) throws Exception {
		return start(false).waitFor("language", 200).press(FIRE).waitFor("soundprompt", 200).press(sound ? LSK : RSK)
				.waitFor("main", 300);
	}

	/** A new start of the program on the records this one saved. */
	public GameHarness restart() throws Exception {
		app.onExit();
		return start(true);
	}

	public GameHarness run(int frames) {
		for (int i = 0; i < frames; i++) {
			time += step;
			Device.frame(canvas, time, g);
		}
		return this;
	}

	/** Each key pressed for one frame, then released for one frame. */
	public GameHarness press(int... keyCodes) {
		for (int i = 0; i < keyCodes.length; i++) {
			Device.key(canvas, keyCodes[i], true);
			run(1);
			Device.key(canvas, keyCodes[i], false);
			run(1);
		}
		return this;
	}

	/** The key held down for that many frames, then released for one frame. */
	public GameHarness hold(int keyCode, int frames) {
		Device.key(canvas, keyCode, true);
		run(frames);
		Device.key(canvas, keyCode, false);
		return run(1);
	}

	/** The phone's own pause ("pauseApp", MicroEmulator's window iconified) or resume ("startApp", restored). */
	public GameHarness phone(String call) throws Exception {
		Method m = SDKMIDlet.class.getDeclaredMethod(call);
		m.setAccessible(true);
		m.invoke(SDKMIDlet.instance);
		return this;
	}

	/** A private field, made accessible. */
	public static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The display's current screen once it is of that class (MicroEmulator sets it on its event thread). */
	public static Object shown(Class c) throws Exception {
		Display display = Display.getDisplay(SDKMIDlet.instance);
		for (int i = 0; i < 300 && !c.isInstance(display.getCurrent()); i++)
			Thread.sleep(20);
		assertTrue(c.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	public static ScreenManager manager() {
		return GameApp.gameManager;
	}

	public static Screen screen() {
		return manager().currentScreen;
	}

	public static Widget widget(String name) {
		return (Widget) screen().childrenByName.get(name);
	}

	/** Saved bytes of slot 0 (progress) or 1 (settings); null when none. */
	public static byte[] record(int slot) {
		return Storage.load(slot);
	}

	/** True when the current screen has this name or class name and has settled (takes keys). */
	public static boolean at(String screen) {
		Screen s = screen();
		return s != null && (screen.equals(s.name) || screen.equals(s.getClass().getSimpleName())) && s.stage == 1
				&& manager().pendingScreen == null && manager().nextScreenName == null;
	}

	/** Runs frames until at(screen), failing after maxFrames. */
	public GameHarness waitFor(String screen, int maxFrames) {
		for (int i = 0; i < maxFrames && !at(screen); i++)
			run(1);
		if (!at(screen)) {
			Screen s = screen();
			fail("not at " + screen + " after " + maxFrames + " frames: state " + app.getState() + ", screen "
					+ (s == null ? null : s.name + " stage " + s.stage) + ", next " + manager().nextScreenName);
		}
		return this;
	}

	/**
	 * waitFor, returning the screens set up on the way (ScreenManager.showScreen's "Setting"
	 * lines, which are kept off the output), space-separated: also those current for less than a frame.
	 */
	public String shownUntil(String screen, int maxFrames) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			waitFor(screen, maxFrames);
		} finally {
			System.setOut(out);
		}
		StringBuilder shown = new StringBuilder();
		String[] lines = bytes.toString().split("\r?\n");
		for (int i = 0; i < lines.length; i++)
			if (lines[i].startsWith("Setting "))
				shown.append(shown.length() > 0 ? " " : "").append(lines[i].substring(8));
		return shown.toString();
	}
}
