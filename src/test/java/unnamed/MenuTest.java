package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import com.dp.cmcc.xjoys.InfoCanvas;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.ResourceManager;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SoundManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Options, help and about, high scores, more games, the exit page and the phone's pause page in the
 * menus, from the main menu through the screens as GameApp joins them.
 */
public class MenuTest {
	/** Player starts/stops by sound id, vibrations, and addresses opened (platformRequest), in order. */
	private static final StringBuffer log = new StringBuffer();
	private static Object players, device, emulator;

	/** An object of interface type that logs "name arg" for the calls named in logged, else calls real. */
	private static Object spy(Class type, final Object real, final String logged, final Object tag) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				if (logged.indexOf(m.getName()) >= 0)
					log.append(m.getName()).append(' ').append(tag != null ? tag : a[0]).append(", ");
				if (m.getName().equals("getAppProperty") && "MIDlet-Version".equals(a[0]))
					return "1.0.0"; // as the JAD gives it
				if (real != null)
					return m.invoke(real, a);
				return m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null;
			}
		});
	}

	/** A new profile at the main menu, sound on, with sound, vibration and platformRequest logged. */
	private static GameHarness toMain() throws Exception {
		GameHarness h = toMainMenu(true);
		Field p = field(SoundManager.class, "players"), d = field(DeviceFactory.class, "device"), e = field(MIDletBridge.class, "emulator");
		players = players != null ? players : p.get(SoundManager.getInstance());
		device = device != null ? device : d.get(null);
		emulator = emulator != null ? emulator : e.get(null);
		p.set(SoundManager.getInstance(), new Hashtable() {
			public synchronized boolean containsKey(Object id) {
				return true;
			}

			public synchronized Object get(Object id) {
				return spy(Player.class, null, "start stop", id);
			}
		});
		d.set(null, spy(Device.class, device, "vibrate", null));
		e.set(null, spy(MicroEmulator.class, emulator, "platformRequest", null));
		field(Class.forName("com.ea.sdk.MidletContext"), "midlet").set(null, SDKMIDlet.instance);
		log.setLength(0);
		return h;
	}

	@After
	public void restore() throws Exception {
		if (players != null)
			field(SoundManager.class, "players").set(SoundManager.getInstance(), players);
		if (device != null)
			field(DeviceFactory.class, "device").set(null, device);
		if (emulator != null)
			field(MIDletBridge.class, "emulator").set(null, emulator);
		ResourceManager.setLanguage(0);
		InfoCanvas.active = false;
		field(SDKMIDlet.class, "running").set(null, false);
	}

	private static String text(String widget) {
		return widget(widget).text.toString();
	}

	private static String string(int id) {
		return ResourceManager.getString(id, null).toString();
	}

	/** The threads that run a page's repaint loop. */
	private static int pageThreads() {
		int n = 0;
		for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
			for (StackTraceElement e : trace)
				if (e.getClassName().equals(InfoCanvas.class.getName()))
					n++;
		return n;
	}

	/** The saved record as ScoreTable wrote it. */
	private static String saved() {
		return Arrays.toString(record(0));
	}

	@Test
	public void mainMenuButtonsOpenTheirScreensAndBackReturns() throws Exception {
		GameHarness h = toMain();
		String[] screens = { "moregames", "options", "helpabout", "highscores" };
		for (int i = 0; i < screens.length; i++)
			h.press(DOWN, FIRE).waitFor(screens[i], 200).press(RSK).waitFor("main", 200);
		assertSame(widget("highscore_btn"), screen().activeChild);
		h.press(RSK).run(5);
		assertTrue(widget("exitprompt").visible);
		assertSame(widget("exitprompt"), screen().activeChild);
	}

	@Test
	public void optionsSoundVibrationAndLanguage() throws Exception {
		GameHarness h = toMain().press(DOWN, DOWN, FIRE).waitFor("options", 200);
		assertEquals("SOUND: ON", text("SOUND"));
		h.press(FIRE);
		assertEquals("SOUND: OFF", text("SOUND"));
		h.press(FIRE);
		assertEquals("SOUND: ON", text("SOUND"));
		assertEquals("stop 432, stop -1, start 432, ", log.toString());
		log.setLength(0);
		h.press(DOWN, FIRE);
		assertEquals("VIBRATION: OFF", text("VIBRATION"));
		assertEquals(0, record(1)[0]);
		h.press(FIRE);
		assertEquals("VIBRATION: ON", text("VIBRATION"));
		assertEquals(1, record(1)[0]);
		assertEquals("vibrate 100, ", log.toString());
		// the chooser comes back to the options, which read in the new language
		h.press(DOWN, FIRE).waitFor("language", 200).press(DOWN, FIRE).waitFor("options", 200);
		assertEquals(1, record(1)[4]);
		assertEquals(string(217), text("SOUND"));
		assertEquals("SON : OUI", text("SOUND"));
		assertEquals(string(79), text("LANGUAGE"));
		h.press(RSK).waitFor("main", 200);
		assertEquals(string(124), ((Widget) widget("options_btn").children.elementAt(0)).text.toString());
	}

	@Test
	public void resetGameAsksFirstThenClearsAndSaves() throws Exception {
		GameHarness h = toMain();
		ScoreTable progress = h.app.progress;
		progress.levelReached = 5;
		progress.scores[3][0] = 1234;
		progress.save();
		h.app.settings.toggleVibration();
		String before = saved();
		h.press(DOWN, DOWN, FIRE).waitFor("options", 200).press(UP, FIRE).run(5);
		assertSame(widget("resetprompt"), screen().activeChild);
		h.press(RSK).run(5);
		assertFalse(widget("resetprompt").visible);
		assertEquals(before, saved());
		assertEquals(5, progress.levelReached);
		assertEquals(0, record(1)[0]);
		h.press(FIRE, LSK).run(5);
		assertFalse(widget("resetprompt").visible);
		assertEquals(-1, progress.levelReached);
		assertEquals(0, progress.scores[3][0]);
		assertNotEquals(before, saved());
		assertTrue(progress.load());
		assertEquals(-1, progress.levelReached);
		assertEquals(1, record(1)[0]);
	}

	@Test
	public void helpScrollsAndSwitchesToAboutWithTheVersion() throws Exception {
		GameHarness h = toMain().press(DOWN, DOWN, DOWN, FIRE).waitFor("helpabout", 200);
		Widget page = widget("fnt_sml"), box = widget("textbox");
		assertEquals(string(6), page.text.toString());
		assertEquals(string(72), text("HELP/ABOUT"));
		// the measured height is the height drawn: lines 3 px apart
		FontBridge.setRenderer(page.font.getValue());
		assertEquals(page.lineOffsets[0] * (FontBridge.lineHeight() + 3) - 3, page.getDrawHeight());
		h.hold(DOWN, 5);
		assertTrue(box.scrollOffset < 0);
		h.hold(DOWN, 200);
		assertEquals(box.height - page.getDrawHeight(), GameApp.toIntLong(box.scrollOffset));
		h.hold(UP, 200);
		assertEquals(0, box.scrollOffset);
		h.press(RIGHT);
		assertEquals(string(5) + "1.0.0", page.text.toString());
		assertEquals(string(12), text("HELP/ABOUT"));
		h.press(LEFT);
		assertEquals(string(6), page.text.toString());
		h.press(CLEAR).waitFor("main", 200);
	}

	/** Layout attributes and actions that the menus may use, on the main menu's own widgets. */
	@Test
	public void widgetTransitionsMovesLayoutAndSelectFollowTheirValues() throws Exception {
		GameHarness h = toMain();
		Widget title = widget("title");
		// an exit fade alone: shown while it fades, hidden once it has
		title.applyAttribute(new SaveField("trans_out", 13));
		title.applyAttribute(new SaveField("trans_out_duration", 300));
		title.hide(0);
		assertTrue(title.visible);
		h.run(5);
		assertFalse(title.visible);
		// an entry with no duration ends at once; a move of no duration places at once
		title.applyAttribute(new SaveField("trans_in", 13));
		title.show(0);
		h.run(1);
		assertFalse(title.isActive());
		assertEquals(255, title.alpha);
		title.moveTo(20, 30, 0L);
		assertEquals(20, title.currentX + title.offsetX);
		assertEquals(30, title.currentY + title.offsetY);
		// a box that keeps its margins on a screen taller than its layout, laid out twice
		Screen tall = new Screen(manager());
		tall.width = tall.contentWidth = tall.contentHeight = 240;
		tall.height = 320;
		Widget box = new Widget("box");
		box.screen = tall;
		box.applyAttribute(new SaveField("anchor", 48));
		box.applyAttribute(new SaveField("y", 20));
		box.applyAttribute(new SaveField("height", 100));
		box.updateLayout();
		box.updateLayout();
		assertEquals(180, box.height);
		// a select with nothing focused, after a touch on an empty spot
		screen().handleTouch(new PointerEvent(5, 150, 0, 0L));
		assertNull(screen().activeChild);
		manager().runActions(screen(), null, "select options_btn");
		assertSame(widget("options_btn"), screen().activeChild);
		assertEquals(1, widget("options_btn").activeState);
	}

	/** The level name and the five rows of the score group on screen. */
	private static String rows() {
		Widget group = widget("Scores group 1").visible ? widget("Scores group 1") : widget("Scores group 2");
		StringBuffer s = new StringBuffer(((Widget) ((Widget) group.childrenByName.get("level mask")).childrenByName.get("LEVEL NAME")).text + ": ");
		for (int i = 0; i < 5; i++)
			s.append(((Widget) ((Widget) group.childrenByName.get("scores")).children.elementAt(i)).text).append(' ');
		return s.toString();
	}

	@Test
	public void highScoresPerLevelAndResetWithConfirmation() throws Exception {
		GameHarness h = toMain();
		ScoreTable progress = h.app.progress;
		progress.scores[0] = new int[] { 900, 800, 700, 600, 500 };
		progress.scores[1][0] = 42;
		progress.save();
		String before = saved();
		h.press(UP, UP, FIRE).waitFor("highscores", 200);
		assertEquals("Reactor Ruins: 1. 900 2. 800 3. 700 4. 600 5. 500 ", rows());
		h.press(RIGHT).run(10);
		assertEquals("Convoy Run: 1. 42 2. 0 3. 0 4. 0 5. 0 ", rows());
		assertTrue(widget("Scores group 2").visible);
		h.press(LEFT, LEFT).run(10);
		assertEquals("Reactor Ruins: 1. 900 2. 800 3. 700 4. 600 5. 500 ", rows());
		assertFalse(((Widget) widget("arrow_l").childrenByName.get("head")).visible);
		// reset: cancelled changes nothing; confirmed clears and saves
		h.press(LSK).run(5);
		assertSame(widget("reset_scores_prompt"), screen().activeChild);
		h.press(RSK).run(5);
		assertFalse(widget("reset_scores_prompt").visible);
		assertEquals(before, saved());
		h.press(FIRE, LSK).run(5);
		assertEquals("Reactor Ruins: 1. 0 2. 0 3. 0 4. 0 5. 0 ", rows());
		assertEquals(0, progress.scores[1][0]);
		assertTrue(progress.load());
		assertEquals(0, progress.scores[0][0]);
		h.press(RSK).waitFor("main", 200);
	}

	@Test
	public void moreGamesOpensTheChosenAddress() throws Exception {
		GameHarness h = toMain().press(DOWN, FIRE).waitFor("moregames", 200);
		assertTrue(h.app.moreGames.isBusy());
		h.press(DOWN, DOWN, UP, FIRE);
		assertEquals("platformRequest http://www.example.com/games/road-race, ", log.toString());
		h.press(RSK).waitFor("main", 200);
		// with no entries the main menu has no more-games button
		h.app.moreGames.load(new byte[0]);
		manager().goToMainMenu();
		h.waitFor("main_nomg", 200);
		assertNull(widget("moregames_btn"));
		h.press(DOWN).run(2);
		assertSame(widget("options_btn"), screen().activeChild);
	}

	@Test
	public void exitPageOpensTheChannelOrEnds() throws Exception {
		toMain().press(RSK, LSK);
		InfoCanvas page = (InfoCanvas) shown(InfoCanvas.class);
		// the page hides the canvas, which pauses the program; its pause page must not take the exit page's place
		Field paused = field(SDKMIDlet.class, "paused");
		for (int i = 0; i < 100 && !paused.getBoolean(SDKMIDlet.instance); i++)
			Thread.sleep(20);
		assertTrue(paused.getBoolean(SDKMIDlet.instance));
		assertSame(page, shown(InfoCanvas.class));
		Method key = InfoCanvas.class.getDeclaredMethod("keyReleased", int.class);
		key.setAccessible(true);
		Field running = field(SDKMIDlet.class, "running");
		running.set(null, true);
		key.invoke(page, -7);
		assertFalse((Boolean) running.get(null));
		running.set(null, true);
		key.invoke(page, -6);
		assertFalse((Boolean) running.get(null));
		assertEquals("platformRequest http://games.example/gamecms/go/jpgd, ", log.toString());
	}

	@Test
	public void phonePauseInTheMenusShowsThePausePage() throws Exception {
		GameHarness h = toMain().phone("pauseApp");
		InfoCanvas page = (InfoCanvas) shown(InfoCanvas.class);
		h.phone("startApp");
		assertSame(page, shown(InfoCanvas.class));
		log.setLength(0);
		Method key = InfoCanvas.class.getDeclaredMethod("keyReleased", int.class);
		key.setAccessible(true);
		key.invoke(page, -7);
		assertSame(h.canvas, shown(GameCanvas.class));
		assertTrue(log.toString().indexOf("start 432") >= 0);
		// the closed page's repaint thread ends
		for (int i = 0; i < 50 && pageThreads() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, pageThreads());
		h.press(DOWN).run(2);
		assertSame(widget("moregames_btn"), screen().activeChild);
	}
}
