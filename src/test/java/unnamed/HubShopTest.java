/*
 * Plays the start of a campaign through the real screens: a new profile goes through the story
 * intro into level 0, a ranked profile opens the mission hub, and the hub's workshop opens the
 * item shop. The helpers set rank and energon on the main menu before FIRE, because the screen
 * FIRE opens depends on them. loadingLevel reads the stage GameApp has built in state 5, and
 * onlyPrompt checks the shop's four prompts and the focus together.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import com.ea.sdk.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** New game, story intro, mission hub and item shop, through the screens as GameApp joins them. */
public class HubShopTest {

	/**
	 * Compared with text(String) to check that a widget shows a given resource string.
	 */
	private static String text(int id) {
		return ResourceManager.getString(id, null).toString();
	}

	private static String text(String widget) {
		return widget(widget).text.toString();
	}

	/** Play on a profile with this rank and energon: the hub. */
	private static GameHarness atHub(int rank, int energon) throws Exception {
		// In these tests a new profile's rank of -1 leads to the story, while ranks 0 and 8 lead
		// to the hub; the rank must be set before FIRE reads it.
		GameHarness h = toMainMenu(true);
		h.app.progress.levelReached = rank;
		h.app.progress.energon = energon;
		return h.press(FIRE).waitFor("hub", 300);
	}

	/** From the hub's arrow groups down to the workshop button, which opens the shop. */
	private static GameHarness atShop(int energon) throws Exception {
		// Rank 0 is enough to reach the shop; only the energon differs between the shop tests.
		return atHub(0, energon).press(DOWN, DOWN, FIRE).waitFor("shop", 300);
	}

	/** The level that is loading: GameApp state 5 with the stage made for it. */
	private static int loadingLevel(GameHarness h) {
		// Valid only while the level is loading; the assertion fails once GameApp has left state
		// 5.
		assertEquals(5, h.app.getState());
		return h.app.getStage().levelIndex;
	}

	private static boolean[] owned(GameHarness h) {
		return h.app.progress.upgrades.unlocked;
	}

	/** Only the named prompt shows, and it holds the focus. */
	private static void onlyPrompt(String shown) {
		// Each prompt must be visible exactly when it is the named one; null means no prompt is
		// visible.
		String[] prompts = { "already_purchased", "req_missing_prompt", "not_enough_energon", "buy_item_prompt" };
		for (int i = 0; i < prompts.length; i++)
			assertEquals(prompts[i], prompts[i].equals(shown), widget(prompts[i]).visible);
		// With no prompt showing, the focus goes back to the widget named arrows.
		assertEquals(shown == null ? "arrows" : shown, screen().activeChild.name);
	}

	@Test
	public void newProfileStoryScrollsFasterDownSlowerUpThenLoadsLevelZero() throws Exception {
		GameHarness h = toMainMenu(true);
		// A new profile has rank -1; entering the story sets it to 0.
		assertEquals(-1, h.app.progress.levelReached);
		h.press(FIRE).waitFor("story_intro", 300);
		assertEquals(0, h.app.progress.levelReached);
		assertEquals(text(157), text("storyintro_text"));
		Widget box = widget("textbox");
		int y = box.currentY;
		// Thirteen frames of plain scrolling give the reference distance. Holding DOWN must scroll
		// more than twice as far in 12 frames, and holding UP less than plain scrolling but still
		// forward.
		h.run(13);
		int normal = y - box.currentY;
		y = box.currentY;
		h.hold(DOWN, 12);
		int down = y - box.currentY;
		y = box.currentY;
		h.hold(UP, 12);
		int up = y - box.currentY;
		assertTrue(normal + " " + down + " " + up, down > 2 * normal && normal > up && up > 0);
		// Frames of 250 ms let the rest of the story finish within 400 frames, when GameApp
		// reaches state 5.
		h.step = 250;
		for (int i = 0; i < 400 && h.app.getState() != 5; i++)
			h.run(1);
		assertTrue(box.currentY < -box.getHeight());
		assertEquals(0, loadingLevel(h));
		// By then progress has been saved: the record's second int, after one skipped int, is 0.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(0)));
		saved.readInt();
		assertEquals(0, saved.readInt());
	}

	@Test
	public void storyRightKeyPausesAndFireSkipsToLevelZero() throws Exception {
		GameHarness h = toMainMenu(true).press(FIRE).waitFor("story_intro", 300);
		h.press(RSK).waitFor("pause", 300);
		// While paused, the story screen lies under the pause screen on the stack, so its textbox
		// is taken from there.
		Widget box = (Widget) ((Screen) manager().screenStack.peek()).childrenByName.get("textbox");
		int y = box.currentY;
		// Twenty-four paused frames leave the textbox where it was; six frames after resuming move
		// it up.
		h.run(24);
		assertEquals(y, box.currentY);
		h.press(RSK).waitFor("story_intro", 300).run(6);
		assertTrue(box.currentY < y);
		// GameApp stays in state 2 during the story; FIRE skips straight to loading level 0.
		assertEquals(2, h.app.getState());
		h.press(FIRE);
		assertEquals(0, loadingLevel(h));
	}

	@Test
	public void rankedProfileOpensTheHubWhoseRollOutLoadsTheChosenLevel() throws Exception {
		// Rank 8 opens on its own mission: map child 8 is shown and child 7 is hidden.
		GameHarness h = atHub(8, 0);
		assertEquals(text(92), text("MISSION HUB"));
		assertEquals(text(239), text("AREA VARIABLE"));
		assertEquals(text(241), text("Mission Name variable"));
		assertEquals(text(56), text("Mission Description Variable"));
		assertTrue(((Widget) widget("map").children.elementAt(8)).visible);
		assertFalse(((Widget) widget("map").children.elementAt(7)).visible);
		assertTrue(((Widget) widget("map-back").children.elementAt(3)).visible);
		// LEFT on the area row, then DOWN to the level row and RIGHT, change both area and mission
		// texts; LSK then loads level 6.
		h.press(LEFT, DOWN, RIGHT);
		assertEquals(text(20), text("AREA VARIABLE"));
		assertEquals(text(15), text("Mission Name variable"));
		h.press(LSK);
		assertEquals(6, loadingLevel(h));
	}

	@Test
	public void hubBrowsesNoFurtherThanTheRankAndGoesBackToTheMainMenu() throws Exception {
		GameHarness h = atHub(8, 0);
		Widget areaRight = (Widget) widget("higher_arrows").childrenByName.get("arrow_r");
		Widget levelRight = (Widget) widget("lower_arrows").childrenByName.get("arrow_r");
		// At rank 8 neither right arrow shows its head, and RIGHT presses leave the area and
		// mission unchanged.
		assertFalse(((Widget) areaRight.childrenByName.get("head")).visible);
		assertFalse(((Widget) levelRight.childrenByName.get("head")).visible);
		h.press(RIGHT, DOWN, RIGHT, RIGHT);
		assertEquals(text(239), text("AREA VARIABLE"));
		assertEquals(text(241), text("Mission Name variable"));
		// Browsing by another path also stops at rank 8's mission.
		h.press(UP, LEFT, RIGHT, DOWN, RIGHT, RIGHT, RIGHT);
		assertEquals(text(241), text("Mission Name variable"));
		h.press(RSK).waitFor("main", 300);
		// With the rank lowered before FIRE, the hub reopens at rank 0, where the same presses
		// show other texts.
		h.app.progress.levelReached = 0;
		h.press(FIRE).waitFor("hub", 300).press(RIGHT, DOWN, RIGHT);
		assertEquals(text(38), text("AREA VARIABLE"));
		assertEquals(text(47), text("Mission Name variable"));
	}

	@Test
	public void shopBuysWithConfirmationAndTheUpgradeOutlivesARestart() throws Exception {
		GameHarness h = atShop(1000);
		assertEquals(text(199), text("Item name variable"));
		assertEquals(text(204), text("Item Description Variable"));
		// The first item costs 180 against 1000 energon.
		assertEquals(text(181) + " 180", text("Cost:"));
		assertEquals(text(209) + " 1000", text("TOTAL ENERGON:"));
		h.press(FIRE);
		onlyPrompt("buy_item_prompt");
		assertEquals(text(28) + "180", text("buy_text"));
		// RSK cancels without buying; the two LSK presses then buy the item, leaving 1000 - 180 =
		// 820.
		h.press(RSK);
		onlyPrompt(null);
		assertFalse(owned(h)[0]);
		h.press(LSK, LSK);
		onlyPrompt(null);
		assertTrue(owned(h)[0]);
		assertEquals(820, h.app.progress.energon);
		assertEquals(text(209) + " 820", text("TOTAL ENERGON:"));
		// Once item 0 is owned, the first dot shows frame 1.
		assertEquals(1, ((Widget) widget("dots").children.elementAt(0)).frame);

		// restart keeps the records, so the language is not asked again, and the upgrade and
		// energon come back from the store.
		h = h.restart().waitFor("soundprompt", 300).press(LSK).waitFor("main", 300);
		assertTrue(owned(h)[0]);
		assertEquals(820, h.app.progress.energon);
		h.press(FIRE).waitFor("hub", 300).press(DOWN, DOWN, FIRE).waitFor("shop", 300);
		// An owned item shows a single space as its cost.
		assertEquals(" ", text("Cost:"));
		h.press(RSK).waitFor("hub", 300).press(RSK).waitFor("main", 300);
	}

	@Test
	public void shopRefusesOwnedItemsMissingPredecessorsAndShortEnergon() throws Exception {
		GameHarness h = atShop(100);
		// With item 0 marked owned, FIRE answers with already_purchased, and the right soft key
		// stays inactive until the prompt closes.
		owned(h)[0] = true;
		h.press(FIRE);
		onlyPrompt("already_purchased");
		assertFalse(SoftKeyScreen.rightKeyActive);
		h.press(FIRE);
		onlyPrompt(null);
		// Two RIGHT presses reach item 2, whose predecessor is not owned; its text joins resources
		// 198 and 200.
		h.press(RIGHT, RIGHT, LSK);
		onlyPrompt("req_missing_prompt");
		assertEquals(text(198) + text(200), text("req_missing_text"));
		// Three more RIGHT presses reach item 5, which 100 energon cannot buy.
		h.press(LSK, RIGHT, RIGHT, RIGHT, FIRE);
		onlyPrompt("not_enough_energon");
		h.press(LSK);
		onlyPrompt(null);
		assertTrue(SoftKeyScreen.rightKeyActive);
		// None of the refusals spent energon or unlocked items 2 or 5.
		assertEquals(100, h.app.progress.energon);
		assertFalse(owned(h)[2] || owned(h)[5]);
	}
}
