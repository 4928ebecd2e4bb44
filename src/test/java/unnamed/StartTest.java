/*
 * Drives the game from a phone's first start to its main menu through GameHarness, checking the
 * named screens shown, the saved settings record and pixels of the drawn frame. Most tests start
 * the harness, press keys and wait for a screen by name, then read record 1 through settings() to
 * see what was stored. The device locale is a JVM-wide property set by one test and cleared after
 * each, so the other starts still reach the chooser or use the saved language. The font test
 * builds its font bytes by hand and checks single drawn pixels.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import com.dp.cmcc.xjoys.CmccMIDlet;
import com.dp.cmcc.xjoys.SplashCanvas;
import com.ea.sdk.Device;
import com.ea.sdk.GameCanvas;
import com.ea.sdk.ImageWrapper;
import com.ea.sdk.ResourceManager;
import com.ea.sdk.Storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the start (the logos, then the game's loop) to the main menu: language, sound prompt, loading, menu keys. */
public class StartTest {

	/**
	 * System properties outlive a test, so without this every later start would take the German
	 * locale and skip the chooser.
	 */
	@After
	public void noDeviceLocale() {
		System.clearProperty("microedition.locale");
	}

	private static String text(int id) {
		return ResourceManager.getString(id, null).toString();
	}

	/** The settings record: {enabled, language}. */
	private static int[] settings() throws Exception {
		// Record 1 is a boolean followed by an int language index; the index is -1 until a
		// language is chosen.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(1)));
		return new int[] { in.readBoolean() ? 1 : 0, in.readInt() };
	}

	/** True when the row band y0..y1 of the drawn frame holds white (text) pixels. */
	private static boolean textIn(Image image, int y0, int y1) {
		// The buffer holds 240 pixels for each row of the band, so the frame must be at least 240
		// wide; for 236..258 that is 22 rows, 5280 pixels.
		int[] rgb = new int[240 * (y1 - y0)];
		image.getRGB(rgb, 0, 240, 0, y0, 240, y1 - y0);
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) == 0xffffff)
				return true;
		return false;
	}

	private static GameHarness atSoundPrompt(int... chooserKeys) throws Exception {
		return GameHarness.start(false).waitFor("language", 300).press(chooserKeys).waitFor("soundprompt", 300);
	}

	private static String focused() {
		return screen().activeChild.name;
	}

	/** The phone starts the midlet: two logos of over 2 s each, then the game's loop, at a new phone's chooser. */
	@Test
	public void logosThenTheGameStarts() throws Exception {
		GameHarness.start(false); // a new phone: no records
		// Time is taken before both shown() waits, so two logos of over 2 s each make the total
		// exceed 4000 ms.
		long start = System.currentTimeMillis();
		CmccMIDlet midlet = new CmccMIDlet();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		shown(SplashCanvas.class);
		shown(GameCanvas.class);
		assertTrue(System.currentTimeMillis() - start > 4000);
		// Polls for the chooser for up to about 10 s (500 tries of 20 ms).
		for (int i = 0; i < 500 && !at("language"); i++)
			Thread.sleep(20);
		assertTrue(at("language"));
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	@Test
	public void emptyStoreOpensTheChooserWithNoWayBack() throws Exception {
		GameHarness h = GameHarness.start(false);
		assertTrue(ResourceManager.isPackLoaded(1));
		// Even before any choice the record already exists, enabled, with language -1.
		assertArrayEquals(new int[] { 1, -1 }, settings());
		assertEquals("language", h.shownUntil("language", 300));
		assertEquals(1, h.app.getState());
		assertEquals("btn_english", focused());
		// Neither the right soft key nor CLEAR leaves the chooser, and no language is saved.
		h.press(RSK, CLEAR).run(10);
		assertTrue(at("language"));
		assertEquals(-1, settings()[1]);
	}

	@Test
	public void chosenLanguageRelabelsIsSavedAndLeadsToTheSoundPrompt() throws Exception {
		GameHarness h = GameHarness.start(false).waitFor("language", 300);
		String english = text(89);
		// DOWN moves focus from English to the next button; choosing it saves language 1 and
		// reloads the strings, so text 89 changes.
		h.press(DOWN, FIRE);
		assertEquals(1, settings()[1]);
		assertNotEquals(english, text(89));
		assertEquals("frontend soundprompt", h.shownUntil("soundprompt", 300));
		assertEquals(text(215), widget("SOUND").text.toString());
	}

	@Test
	public void soundAnswerThenLoadingStepsReachTheMainMenu() throws Exception {
		GameHarness h = atSoundPrompt(FIRE);
		// The 236..258 band is empty at the prompt and holds text once LSK starts the loading
		// state 4.
		assertFalse(textIn(h.image, 236, 258));
		h.press(LSK);
		assertTrue(h.app.settings.soundOn);
		assertEquals(4, h.app.getState());
		assertTrue(textIn(h.image, 236, 258));
		h.waitFor("main", 300);
		assertEquals(2, h.app.getState());
		assertNotNull(h.app.progress);
		assertNotNull(record(0));
		assertTrue(ResourceManager.isPackLoaded(2));
	}

	@Test
	public void secondStartGoesToTheSoundPromptInTheSavedLanguage() throws Exception {
		// UP from the first button reaches the language that is saved as 4.
		GameHarness h = atSoundPrompt(UP, FIRE);
		String spanish = text(89);
		h = h.restart();
		assertEquals("soundprompt", h.shownUntil("soundprompt", 300));
		assertEquals(4, settings()[1]);
		assertEquals(spanish, text(89));
		h.press(RSK).waitFor("main", 300);
		assertFalse(h.app.settings.soundOn);
	}

	@Test
	public void mainMenuMovesTheFocusAndOpensAndClosesTheExitPrompt() throws Exception {
		GameHarness h = toMainMenu(true);
		Widget play = widget("newgame_btn");
		assertEquals(text(126), ((Widget) play.children.elementAt(0)).text.toString());
		assertEquals("newgame_btn", focused());
		// Two DOWNs then UP leave focus on moregames_btn; two UPs then pass newgame_btn and land
		// on exit_btn, so focus wraps from the top to the bottom.
		h.press(DOWN, DOWN, UP);
		assertEquals("moregames_btn", focused());
		h.press(UP, UP);
		assertEquals("exit_btn", focused());
		Widget prompt = widget("exitprompt");
		h.press(RSK).run(10);
		assertTrue(prompt.visible);
		assertSame(prompt, screen().activeChild);
		h.press(DOWN, RSK).run(10);
		assertFalse(prompt.visible);
		assertEquals("exit_btn", focused());
		assertTrue(at("main"));
	}

	/**
	 * The font reader: type 0 holds three metrics a character (the advance last); type 1 draws
	 * 'A' as one pixel at its cell's top left, and wrapped lines are spaced as set.
	 */
	@Test
	public void fontsReadTheirMetricsAndSpaceWrappedLines() throws Exception {
		Device.setUp();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0); // type, 1 character 'A', unused, line height 4, flags 0, then 3 bytes
		out.writeShort(1);
		out.writeChar('A');
		out.writeInt(4);
		out.write(new byte[] { 0, 1, 2, 7 });
		BitmapFont font = new BitmapFont();
		font.load(new ByteArrayInputStream(bytes.toByteArray()));
		// The advance, the last metric, is 7 for each 'A'; the space, which has no entry, counts
		// 5, giving 19.
		assertEquals(7 + 5 + 7, font.getStringWidth("A A"));
		bytes.reset();
		out.writeByte(1); // type, 'A', unused, line height 4, colour, width 1, narrow, 1 stroke: cell 0, run 1
		out.writeShort(1);
		out.writeChar('A');
		out.writeInt(4);
		out.writeInt(0xff0000);
		out.write(new byte[] { 1, 0, 1, 0, 1 });
		font = new BitmapFont();
		font.load(new ByteArrayInputStream(bytes.toByteArray()));
		font.setNewlineChar('|');
		font.setLineSpacing(5);
		Image image = Image.createImage(1, 12);
		ImageWrapper target = new ImageWrapper();
		target.setSource(image);
		// With line height 4 and spacing 5, the second line's 'A' lands at row 4 + 5 = 9; every
		// other row keeps the white fill.
		font.drawWrapped(target.getGraphics(), "A|A", font.wrapText("A|A", 100, true), 1, 2, 0, 0, 20);
		int[] rgb = new int[12];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 12);
		for (int y = 0; y < 12; y++)
			assertEquals("row " + y, y == 0 || y == 4 + 5 ? 0xff0000 : 0xffffff, rgb[y] & 0xffffff);
	}

	@Test
	public void deviceLocaleIsTakenWithoutTheChooser() throws Exception {
		// A "de-DE" locale is stored as language 3 and the chooser is never shown.
		System.setProperty("microedition.locale", "de-DE");
		GameHarness h = GameHarness.start(false);
		assertEquals("frontend soundprompt", h.shownUntil("soundprompt", 300));
		assertEquals(3, settings()[1]);
	}

	@Test
	public void brokenSettingsRecordCountsAsNone() throws Exception {
		GameHarness.start(false);
		// Two bytes are too short for the boolean and int, so the next start treats the record as
		// absent and writes {1, -1} again.
		Storage.save(1, new byte[] { 0, 0 });
		GameHarness.start(true).waitFor("language", 300);
		assertArrayEquals(new int[] { 1, -1 }, settings());
	}
}
