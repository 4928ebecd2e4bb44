package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import com.ea.sdk.Device;
import com.ea.sdk.ImageWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The side-scrolling levels and the ending, through GameApp and the engine as the
 * program runs them (a level entered as the hub's roll-out does: loadStage + openOptions).
 */
public class SideLevelTest {
	private GameHarness h;
	private GameEngine level;
	private GameActor player;

	/** Rolls out into the level and skips its intro dialog: play with the HUD. */
	private void play(int index) throws Exception {
		h = toMainMenu(false);
		h.app.loadStage(index);
		h.app.openOptions();
		h.waitFor("dialog", 600).press(RSK).waitFor("ingame", 300);
		level = h.app.getStage();
		player = level.getPlayer();
	}

	/** Holds the key until the condition holds; tutorial pop-ups on the way are closed with LSK. */
	private void walk(int key, int max, Callable<Boolean> until) throws Exception {
		for (int i = 0; i < level.entities.size(); i++) // the enemies met on the way, not the boss nor the warlord (enemyType 12) waiting his turn
			if (((GameObject) level.entities.elementAt(i)).kind == 1 && level.entities.elementAt(i) != level.currentBoss
					&& ((Vehicle) level.entities.elementAt(i)).enemyType != 12)
				((GameObject) level.entities.elementAt(i)).state = 4;
		for (int i = 0; i < max && !until.call(); i++)
			if (level.state == 11)
				h.press(LSK);
			else
				h.hold(key, 1);
		assertTrue("walked " + max + " frames", until.call());
	}

	/** Puts the player's feet box on the object's box. */
	private void stepOn(GameObject o) {
		player.position.curX = o.position.curX + o.offsetX + o.radius / 2 - player.offsetX - player.radius / 2;
		player.position.curY = o.position.curY + o.offsetY + o.size / 2 - player.offsetY - player.size / 2;
	}

	private EnemyUnit placed(int behavior) {
		for (int i = 0; i < level.level.listedPlacements.size(); i++) {
			EnemyUnit u = (EnemyUnit) level.level.listedPlacements.elementAt(i);
			if (u.behavior == behavior && u.state == 0)
				return u;
		}
		return null;
	}

	/** Every side-scrolling level loads, shows its banner and intro dialog, then plays. */
	@Test
	public void everyLevelLoadsIntoPlay() throws Exception {
		int[] levels = { 2, 3, 4, 8, 9, 11, 12, 13 }, dialogs = { 3, 6, 7, 13, 14, 18, 19, 23 };
		h = toMainMenu(false);
		// level 0 from a new profile's story intro
		h.press(FIRE).waitFor("story_intro", 200).press(LSK).waitFor("level_intro", 600).waitFor("dialog", 300);
		assertEquals(0, h.app.getStage().nextScreen);
		// its placements, from definitions without a Collision Type (the imageless pickup proxy
		// among them), all load
		ResourceBank bank = new ResourceBank(138);
		for (int i = 0; i < bank.objects.length; i++)
			bank.objects[i].hasCollisionType = false;
		PlacementMap map = new PlacementMap(h.app.getStage(), 145, bank);
		PlacementMap plain = new PlacementMap(h.app.getStage(), 145, new ResourceBank(138));
		assertEquals(plain.primaryPlacements.size() + plain.secondaryPlacements.size(),
				map.primaryPlacements.size() + map.secondaryPlacements.size());
		for (int i = 0; i < levels.length; i++) {
			h = toMainMenu(false);
			h.app.loadStage(levels[i]);
			h.app.openOptions();
			h.waitFor("level_intro", 600).waitFor("dialog", 300);
			level = h.app.getStage();
			assertEquals(dialogs[i], level.nextScreen);
			assertEquals(levels[i] == 3 || levels[i] == 11 ? 1 : 0, level.getPlayer().type);
			h.press(RSK).waitFor("ingame", 300);
			assertEquals(2, level.state);
		}
	}

	/** Moving four ways, a tutorial pop-up, combos and a shot that take health, the special, pickups. */
	@Test
	public void moveFightSpecialAndPickups() throws Exception {
		play(0);
		int x0 = player.position.curX, y0 = player.position.curY;
		h.hold(RIGHT, 3);
		assertTrue(player.position.curX > x0);
		h.hold(UP, 3);
		assertTrue(player.position.curY < y0);
		h.hold(DOWN, 6).hold(LEFT, 3);
		assertTrue(player.position.curY > y0);
		// the first tutorial trigger opens HUD event 0; LSK closes it
		for (int i = 0; i < 60 && level.state != 11; i++)
			h.hold(RIGHT, 1);
		assertTrue(widget("tutorial_box").visible);
		assertEquals("Use 2, 4, 6 and 8 to move.", widget("tutorial_text").text.toString());
		h.press(LSK).run(2);
		assertEquals(2, level.state);
		// pickups: energon fills a quarter of the meter, stealth energon counts 10, a spark heals
		stepOn(placed(4));
		h.run(2);
		assertEquals(10000, player.power);
		stepOn(placed(5));
		h.run(2);
		assertEquals(10, level.stats.energon);
		assertEquals("0", widget("eng_hundreds").frame + "");
		assertEquals(1, widget("eng_tens").frame);
		// a brawler: the combo and the charge shot both take its health
		Vehicle enemy = null;
		for (int i = 0; enemy == null; i++)
			if (((GameObject) level.entities.elementAt(i)).kind == 1)
				enemy = (Vehicle) level.entities.elementAt(i);
		enemy.health = enemy.maxHealth = 1000;
		for (int shot = 0; shot < 2; shot++) {
			player.position.curY = enemy.position.curY + enemy.offsetY - player.offsetY;
			player.position.curX = enemy.position.curX - (50 << 8);
			player.facing = 0;
			h.run(1);
			if (level.state == 11) // a tutorial trigger stands there
				h.press(LSK);
			int hp = enemy.health;
			for (int i = 0; i < 20 && enemy.health == hp; i++)
				if (shot == 0)
					h.press(FIRE);
				else
					h.hold('*', 3);
			assertTrue("shot " + shot, enemy.health < hp);
			h.run(15);
		}
		// the special: a full meter and '*'
		player.power = 40000;
		h.run(1);
		if (level.state == 11) // level 0 explains the special the first time the meter fills
			h.press(LSK);
		h.press('*');
		assertEquals(6, player.stance);
		assertEquals(0, player.power);
	}

	/** A creature of that type hunting the player, its feet dx, dy pixels from the player's. */
	private Creature creature(int type, int dx, int dy) {
		Creature c = new Creature(level, new Door(), player.position.getX() + dx, (player.getBottom() >> 8) + dy, type);
		c.onAdded();
		c.target = player;
		level.entities.addElement(c);
		return c;
	}

	/** Creatures: a wanderer closes on its wander point, a chaser that bumps another heads away from it, a dasher's dash hits once. */
	@Test
	public void creaturesWanderEvadeAndDashOnce() throws Exception {
		play(0);
		walk(RIGHT, 1, () -> true); // no other enemies
		player.position.curX = 1640 << 8; // open floor up to the level end at x 1860
		h.run(20);
		Method setAiState = Creature.class.getDeclaredMethod("setAiState", int.class);
		setAiState.setAccessible(true);
		Field aiState = field(Creature.class, "aiState"), moving = field(Creature.class, "movingVertically"), goal = field(Creature.class, "wanderPoint");
		Creature wanderer = creature(2, 60, -40);
		setAiState.invoke(wanderer, 11);
		MovingPoint to = (MovingPoint) goal.get(wanderer);
		for (int i = 0; i < 30 && moving.getBoolean(wanderer); i++)
			h.run(1);
		int gap = Math.abs(to.curX - wanderer.position.curX);
		h.run(3);
		assertEquals(11, aiState.getInt(wanderer));
		assertTrue(Math.abs(to.curX - wanderer.position.curX) < gap);
		level.entities.removeElement(wanderer);
		// the chaser, with the player to its left and another creature on it from the right
		Creature chaser = creature(1, 150, 0), other = creature(1, 160, 0);
		setAiState.invoke(chaser, 3);
		for (int i = 0; i < 5 && aiState.getInt(chaser) != 9; i++)
			h.run(1);
		assertEquals(9, aiState.getInt(chaser));
		assertTrue(chaser.velocity.curX < 0);
		level.entities.removeElement(chaser);
		level.entities.removeElement(other);
		Creature dasher = creature(10, 30, 0);
		dasher.facing = 128;
		setAiState.invoke(dasher, 4);
		Field slot = field(GameEngine.class, "nextEffectSlot");
		int effects = 0;
		for (int i = 0, s = slot.getInt(level); i < 40 && aiState.getInt(dasher) == 4; i++, s = slot.getInt(level)) {
			h.run(1);
			if (slot.getInt(level) != s)
				effects++;
		}
		assertEquals(1, effects);
	}

	/** Rules: a wave locks the camera until beaten; a checkpoint is where a respawn starts; death ends in the lost state. */
	@Test
	public void waveCheckpointAndDeath() throws Exception {
		play(0);
		walk(RIGHT, 500, () -> level.inGame);
		int lock = level.getCameraPos().curX;
		h.hold(RIGHT, 30);
		assertTrue(level.getCameraPos().curX - lock <= 80 << 8);
		assertFalse(level.pendingRemovals.isEmpty());
		for (int i = 0; i < 200 && level.inGame; i++) {
			for (int j = 0; j < level.pendingRemovals.size(); j++)
				((GameObject) level.pendingRemovals.elementAt(j)).state = 4;
			h.run(1);
		}
		assertTrue(level.warningActive);
		walk(RIGHT, 300, () -> player.position.curX > 1270 << 8);
		Vehicle hit = new Vehicle();
		hit.animTime = 20;
		int hp = player.health;
		player.onHit(hit);
		assertEquals(hp - 20, player.health);
		h.run(10);
		hit.animTime = 100000;
		player.onHit(hit);
		assertEquals(8, level.state);
		h.waitFor("gameover", 200);
		assertEquals(10, level.state);
		h.press(FIRE).run(2);
		assertEquals(1, level.state);
		assertTrue(player.position.curX > 1190 << 8 && player.position.curX < 1260 << 8); // the checkpoint, x 1240
		assertEquals(player.maxHealth, player.health);
	}

	/** A boss and its dialog: the rival waits for dialog 15 and its steps, then fights, deals damage, falls. */
	@Test
	public void bossDialogAndDamage() throws Exception {
		play(9);
		walk(RIGHT, 400, () -> level.state == 3);
		h.waitFor("dialog", 100);
		assertEquals(15, level.nextScreen);
		assertTrue(widget("bottom_box").visible);
		h.press(FIRE).run(30).press(FIRE).run(60).press(FIRE).waitFor("ingame", 200);
		Vehicle boss = level.currentBoss;
		assertTrue(level.cleared && !boss.active);
		assertTrue(drawnByLowerEdge(boss, 42));
		h.run(2);
		assertTrue(widget("boss_bar").visible);
		int hp = player.health;
		for (int i = 0; i < 600 && player.health == hp; i++)
			h.run(1);
		assertTrue(player.health < hp);
		beat(boss);
		h.waitFor("levelend", 400);
		assertEquals(9, level.state);
	}

	/** True when the boss is drawn with only the lowest 3 px of its doll (animation set) in view. */
	private boolean drawnByLowerEdge(Vehicle boss, int doll) {
		return boss.isOnScreen(new MovingPoint(boss.position.getX() - 120, boss.position.getY() + level.createAnimationSet(doll).height / 2 - 3));
	}

	/** Brings the boss to its last hit point and strikes it from its left until it falls. */
	private void beat(Vehicle boss) {
		boss.health = 1;
		for (int i = 0; i < 100 && boss.health > 0; i++) {
			player.health = player.maxHealth;
			player.position.curX = boss.position.curX - (60 << 8);
			player.position.curY = boss.position.curY + boss.offsetY - player.offsetY;
			player.facing = 0;
			h.press(FIRE);
		}
	}

	/** Level 13: losing to the warlord, the retry starts before the rival's trigger; both fights come again; stunned against the parked car, the warlord falls, a late shot leaves him down, and the level ends. */
	@Test
	public void level13RetryBringsBothFights() throws Exception {
		play(13);
		for (int round = 0; round < 2; round++) {
			for (int dialog = 24; dialog <= 25; dialog++) {
				final int next = dialog;
				walk(RIGHT, 600, () -> level.nextScreen == next);
				h.waitFor("dialog", 100);
				for (int i = 0; i < 20 && !at("ingame"); i++)
					h.press(FIRE).run(30);
				h.waitFor("ingame", 200);
				if (dialog == 24) { // the rival falls and hands the fight to the warlord
					beat(level.currentBoss);
					for (int i = 0; i < 300 && level.currentBoss.enemyType != 12; i++)
						h.run(1);
					h.hold(UP, 30); // round the rival and the parked car at x 1290
				}
			}
			if (round == 0) {
				Vehicle hit = new Vehicle();
				hit.animTime = 100000;
				player.onHit(hit);
				h.waitFor("gameover", 200).press(FIRE).waitFor("dialog", 600).press(RSK).waitFor("ingame", 300);
				assertTrue(player.position.curX < 760 << 8);
			}
		}
		assertTrue(widget("boss_bar").visible);
		assertTrue(drawnByLowerEdge(level.currentBoss, 61));
		// on the parked car's row (x 1290..1354, y 228..256), right of it: the warlord's dash ends
		// stunned against the car, and only then do strikes hurt him
		Field aiState = field(ChaseBehavior.class, "aiState");
		player.position.curX = 1380 << 8;
		player.position.curY = (242 << 8) - player.offsetY - player.size / 2;
		for (int i = 0; i < 600 && aiState.getInt(level.currentBoss) != 11; i++) {
			player.health = player.maxHealth;
			h.run(1);
		}
		beat(level.currentBoss);
		for (int i = 0; i < 100 && aiState.getInt(level.currentBoss) != 14; i++)
			h.run(1);
		// a shot still on its way when he has fallen: he stays down
		level.currentBoss.onHit(new EnemySprite(level, new AttackAbility(level, player, 5, 0), (byte) 1));
		assertEquals(14, aiState.getInt(level.currentBoss));
		h.waitFor("levelend", 400);
	}

	/** A foe aims along the diagonal to its target: 32 of 256 down-right, folded to the other quadrants. */
	@Test
	public void aimOnTheDiagonal() {
		MovingPoint from = new MovingPoint(10, 10);
		assertEquals(32, GameEngine.directionAngle(from, new MovingPoint(20, 20)));
		assertEquals(-32, GameEngine.directionAngle(from, new MovingPoint(20, 0)));
	}

	/**
	 * As the driller's sprite: a sheet of 48 colours recoloured from pals.bin, framed by the given
	 * .pck (a 4x2 cut at 1, 2 of an 8x8 frame), drawn turned: each transform puts the cut where it
	 * lies in the turned frame.
	 */
	@Test
	public void aRecolouredFrameDrawsTurnedInItsPlace() throws Exception {
		Device.setUp();
		String png = Assets.assetNames[74], pck = Assets.assetNames[77];
		Assets.assetNames[74] = "unnamed/colours48.png";
		Assets.assetNames[77] = "unnamed/frame.pck";
		try {
			PackedImage sprite = new PackedImage(GameApp.loadPngWithPalette(74, 4, 3), 77);
			int[][] at = { { 7, 4, 3 }, { 4, 2, 1 } }; // transform, then x, y of the turned 2x4 cut
			for (int i = 0; i < at.length; i++) {
				Image image = Image.createImage(8, 8);
				ImageWrapper target = new ImageWrapper();
				target.setSource(image);
				sprite.drawTransformed(target.getGraphics(), 0, 0, 0, 0, 0, 20, at[i][0]);
				int[] rgb = new int[64];
				image.getRGB(rgb, 0, 8, 0, 0, 8, 8);
				for (int p = 0; p < 64; p++) {
					int x = p % 8 - at[i][1], y = p / 8 - at[i][2];
					assertEquals("transform " + at[i][0] + " at " + p, x >= 0 && x < 2 && y >= 0 && y < 4 ? 0x40c0ff : 0xffffff, rgb[p] & 0xffffff);
				}
			}
		} finally {
			Assets.assetNames[74] = png;
			Assets.assetNames[77] = pck;
		}
	}

	/** The ending shows dialog 28 with its camera jump, then the hub. */
	@Test
	public void endingThenHub() throws Exception {
		h = toMainMenu(false);
		h.app.loadStage(14);
		h.app.openOptions();
		h.waitFor("dialog", 600);
		GameEngine ending = h.app.getStage();
		assertEquals(28, ending.nextScreen);
		int camera = ending.getCameraPos().curX;
		h.press(FIRE).run(3);
		assertTrue(ending.getCameraPos().curX != camera);
		h.press(FIRE).run(3).press(FIRE).waitFor("hub", 300);
	}
}
