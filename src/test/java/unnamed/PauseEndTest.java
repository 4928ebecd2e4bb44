package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SoundManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The pause menu and the phone's pause, level end, game over, saved progress, sound and vibration,
 * through the screens and the engine as GameApp joins them.
 */
public class PauseEndTest {
	/** Sound ids that SoundManager starts, and vibration lengths, in order. */
	private static final StringBuffer played = new StringBuffer(), vibrated = new StringBuffer();
	private static Device realDevice;
	private static Object realPlayers;

	/** Records what SoundManager starts (its players replaced) and the MIDP vibrate from here on. */
	private static void listen() throws Exception {
		played.setLength(0);
		vibrated.setLength(0);
		realPlayers = realPlayers != null ? realPlayers : field(SoundManager.class, "players").get(SoundManager.getInstance());
		field(SoundManager.class, "players").set(SoundManager.getInstance(), new Hashtable() {
			public synchronized boolean containsKey(Object id) {
				return true;
			}

			public synchronized Object get(final Object id) {
				return recorder(Player.class, new StringBuffer(), "start", played, id);
			}
		});
		// as SDKMIDlet.startApp does, so that SoundManager.vibrate finds the midlet's display
		field(Class.forName("com.ea.sdk.MidletContext"), "midlet").set(null, SDKMIDlet.instance);
		realDevice = realDevice != null ? realDevice : DeviceFactory.getDevice();
		field(DeviceFactory.class, "device").set(null, recorder(Device.class, realDevice, "vibrate", vibrated, null));
	}

	/** An object of interface type that appends what (or its first argument) to log on each call of method. */
	private static Object recorder(Class type, final Object real, final String method, final StringBuffer log, final Object what) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) throws Throwable {
				if (m.getName().equals(method))
					log.append(what != null ? what : a[0]).append(' ');
				if (real instanceof StringBuffer)
					return m.getReturnType() == long.class ? (Object) new Long(0) : m.getReturnType() == int.class ? new Integer(0) : null;
				return m.invoke(real, a);
			}
		});
	}

	@After
	public void unlisten() throws Exception {
		if (realDevice != null)
			field(DeviceFactory.class, "device").set(null, realDevice);
		if (realPlayers != null)
			field(SoundManager.class, "players").set(SoundManager.getInstance(), realPlayers);
	}

	/** The pause menu over the story intro: sound and vibration, help, quit prompt, resume with the menu music. */
	@Test
	public void pauseOverTheStoryIntro() throws Exception {
		GameHarness h = toMainMenu(true).press(FIRE).waitFor("story_intro", 200);
		listen();
		h.press(RSK).waitFor("pause", 200);
		assertEquals("SOUND: ON", widget("Sound").text.toString());
		assertEquals("VIBRATION: ON", widget("Vibration").text.toString());
		// sound off: nothing plays; on again: effect 435
		h.press(DOWN, DOWN, FIRE);
		assertEquals("SOUND: OFF", widget("Sound").text.toString());
		assertFalse(h.app.settings.soundOn);
		assertEquals("", played.toString());
		h.press(FIRE);
		assertEquals("435 ", played.toString());
		// vibration off: no vibration, saved; on: vibrates
		h.press(DOWN, FIRE);
		assertEquals("VIBRATION: OFF", widget("Vibration").text.toString());
		assertEquals(0, record(1)[0]);
		assertEquals("", vibrated.toString());
		h.press(FIRE);
		assertEquals("100 ", vibrated.toString());
		// help, and back to the menu
		h.press(DOWN, FIRE).waitFor("helpabout", 200).press(RSK).waitFor("pause", 200);
		assertSame(widget("btn_help"), screen().activeChild);
		// quit asks first; the right soft key keeps the menu
		h.press(DOWN, FIRE);
		assertTrue(widget("quitprompt").visible);
		h.press(RSK).run(10);
		assertFalse(widget("quitprompt").visible);
		assertSame(widget("btn_exit"), screen().activeChild);
		// resume goes back to the story with the menu music
		played.setLength(0);
		h.press(DOWN, FIRE).waitFor("story_intro", 200);
		assertEquals("432 ", played.toString());
		h.press(RSK).waitFor("pause", 200).press(UP, FIRE, LSK).waitFor("MainMenuScreen", 200);
	}

	/** From the main menu of a new profile into level 0, past its opening dialog, in play. */
	private static GameHarness toLevel0(GameHarness h) {
		h.press(FIRE).waitFor("story_intro", 200).press(LSK).waitFor("dialog", 600).press(RSK).waitFor("ingame", 300);
		assertEquals(2, h.app.getStage().state);
		return h;
	}

	/** Pause in a level: resume, the phone's pause, restart and quit, each with its music. */
	@Test
	public void pauseInALevel() throws Exception {
		GameHarness h = toLevel0(toMainMenu(true));
		GameEngine level = h.app.getStage();
		listen();
		h.press(RSK).waitFor("pause", 200);
		assertEquals(6, level.state);
		h.press(FIRE).waitFor("ingame", 200);
		assertEquals(2, level.state);
		assertSame(screen(), level.hud);
		assertEquals("429 ", played.toString());
		// the phone pauses the program: the pause menu is there on return
		h.phone("pauseApp").phone("startApp").waitFor("pause", 200);
		// sound off: no effect; restart asks first, then plays the level again from its start
		played.setLength(0);
		h.press(DOWN, DOWN, FIRE);
		int startX = level.getPlayer().position.curX;
		level.getPlayer().position.curX += 1 << 16;
		h.press(UP, FIRE, LSK).run(2);
		assertEquals(1, level.state);
		assertEquals(startX, level.getPlayer().position.curX);
		h.waitFor("dialog", 300).press(RSK).waitFor("ingame", 300).press(RSK).waitFor("pause", 200);
		// quit asks first, then the main menu, silent with sound off
		h.press(UP, FIRE, FIRE).waitFor("MainMenuScreen", 200);
		assertEquals(2, h.app.getState());
		assertNull(h.app.getStage());
		assertEquals("", played.toString());
	}

	/** Level end, with the score rule and caps: a won level counts up, saves its score, then the hub. */
	@Test
	public void levelEnd() throws Exception {
		GameHarness h = toLevel0(toMainMenu(true));
		GameEngine level = h.app.getStage();
		ScoreTable profile = h.app.progress;
		profile.scores[0] = new int[] { 900, 800, 300, 200, 100 };
		profile.energon = 990;
		level.stats.energon = 12;
		level.stats.destroyed = 30;
		level.stats.kills = 4;
		level.getPlayer().health = level.getPlayer().maxHealth / 2;
		// as the level's end door does, soon after the start: 12 + 30 + 40 + 250 + the seconds
		// left of the time allowance + no boss bonus
		level.setState(7);
		int seconds = level.stats.timeLeft / 1000, total = 332 + seconds;
		assertTrue(seconds > 0 && seconds < GameStats.TIME_ALLOWANCE / 1000);
		assertArrayEquals(new int[] { 900, 800, total, 300, 200 }, profile.scores[0]);
		assertEquals(999, profile.energon);
		assertEquals(1, profile.levelReached);
		assertArrayEquals(record(0), save(profile));
		h.waitFor("levelend", 400);
		assertFalse(widget("Boss PTS").visible);
		assertEquals("" + seconds, widget("Time PTS").text.toString());
		h.run(3);
		int counted = Integer.parseInt(widget("Total PTS").text.toString());
		assertTrue(counted > 0 && counted < total);
		// a key skips the count; the next opens the prompt; right soft key: the hub
		h.press(FIRE).run(2);
		assertEquals("" + total, widget("Total PTS").text.toString());
		assertEquals("0", widget("Enemies PTS").text.toString());
		h.press(FIRE).run(10);
		assertTrue(widget("shopprompt").visible);
		h.press(RSK).waitFor("hub", 300);
		assertEquals(2, h.app.getState());
	}

	/** Level end after the last level: its boss row, the rank kept at 13, then the ending (level 14). */
	@Test
	public void lastLevelEndsInTheEnding() throws Exception {
		GameHarness h = toMainMenu(true);
		h.app.progress.levelReached = 13;
		h.press(FIRE).waitFor("hub", 300).press(LSK).waitFor("dialog", 900).press(RSK).waitFor("ingame", 300);
		GameEngine level = h.app.getStage();
		assertEquals(13, level.levelIndex);
		level.setState(7);
		assertEquals(13, h.app.progress.levelReached);
		h.waitFor("levelend", 400);
		assertEquals("Warlord bonus", widget("[Boss] Bonus").text.toString());
		assertTrue(widget("Boss PTS").visible);
		h.press(FIRE).run(2).press(FIRE).run(2);
		assertEquals(14, h.app.getStage().levelIndex);
		h.waitFor("dialog", 900);
	}

	private static byte[] save(ScoreTable t) {
		t.save();
		return record(0);
	}

	/** Game over: a hit vibrates only with vibration on; the right soft key leaves the lost level for the hub. */
	@Test
	public void gameOver() throws Exception {
		GameHarness h = toLevel0(toMainMenu(true));
		Fighter player = (Fighter) h.app.getStage().getPlayer();
		listen();
		Vehicle enemy = new Vehicle();
		enemy.animTime = 1;
		player.onHit(enemy);
		assertEquals("100 ", vibrated.toString());
		h.app.settings.vibrationOn = false;
		h.run(40);
		enemy.animTime = 100000;
		player.onHit(enemy);
		assertEquals("100 ", vibrated.toString());
		h.waitFor("gameover", 200).press(RSK).waitFor("hub", 300);
	}

	/** Saved state: language, vibration, energon, rank, upgrades and scores come back on the next start. */
	@Test
	public void savedStateSurvivesARestart() throws Exception {
		GameHarness h = GameHarness.start(false).waitFor("language", 200).press(DOWN, FIRE).waitFor("soundprompt", 200)
				.press(LSK).waitFor("MainMenuScreen", 400);
		GameEngine level = toLevel0(h).app.getStage();
		// vibration off in the pause menu, then the level won (full health: 500, and the seconds left)
		// and item 0 bought (180)
		h.press(RSK).waitFor("pause", 200).press(DOWN, DOWN, DOWN, FIRE, RSK).waitFor("ingame", 200);
		level.setState(7);
		int won = 500 + level.getBonusSeconds();
		h.waitFor("levelend", 400).press(FIRE, FIRE).run(10).press(LSK).waitFor("shop", 300).press(LSK, LSK);
		assertEquals(won - 180, h.app.progress.energon);
		h = h.restart().waitFor("soundprompt", 300);
		assertEquals("SON", widget("SOUND").text.toString());
		assertFalse(h.app.settings.vibrationOn);
		h.press(LSK).waitFor("MainMenuScreen", 300);
		ScoreTable profile = h.app.progress;
		assertEquals(won - 180, profile.energon);
		assertEquals(1, profile.levelReached);
		assertTrue(profile.upgrades.unlocked[0]);
		assertArrayEquals(new int[] { won, 0, 0, 0, 0 }, profile.scores[0]);
		h.press(DOWN, DOWN, DOWN, DOWN, FIRE).waitFor("highscores", 300);
		assertEquals("1. " + won, widget("rank1").text.toString());
	}
}
