/*
 * Plays the driving levels through GameHarness. drive starts a blank profile at the main menu,
 * loads a stage as the hub does, and clicks through its intro dialog until the level plays. The
 * tests then move the player directly through its fixed-point position and advance frames one at a
 * time. Each drive call rebuilds the program, so h, level and player always refer to the latest
 * call and must not be used before one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.Test;

/** The driving levels 1, 5, 6, 7 and 10 (LevelScreen), rolled out as the hub does. */
public class DriveLevelTest {
	private GameHarness h;
	private GameEngine level;
	private HeroSprite player;

	/** From the main menu into the level (the hub's roll-out), through its intro and intro dialog. */
	private void drive(int lvl) throws Exception {
		// toMainMenu starts with stored records deleted, so every drive begins from a new profile.
		h = toMainMenu(true);
		h.app.loadStage(lvl);
		h.app.openOptions();
		h.waitFor("level_intro", 300);
		level = h.app.getStage();
		player = (HeroSprite) level.getPlayer();
		// The tests expect state 1 while the intro runs, 3 while the intro dialog is open and 2
		// during play.
		assertEquals(1, level.state);
		h.waitFor("dialog", 100);
		// Each LSK press moves the dialog on; at most ten presses, stopping as soon as the state
		// leaves 3.
		for (int i = 0; i < 10 && level.state == 3; i++)
			h.press(LSK);
		h.waitFor("ingame", 100);
	}

	/** Puts the player at x, y (pixels; the camera follows it). */
	private void moveTo(int x, int y) {
		// Positions carry 8 fractional bits: moveTo(120, 2800) stores curX 30720 and curY 716800.
		player.position.curX = x << 8;
		player.position.curY = y << 8;
	}

	/** The n-th placement of that kind the player can touch. */
	private Door placement(int behavior, int n) {
		Vector all = level.level.scaledPlacements;
		// Because && short-circuits, n is decremented only on matching behaviors: n 0 returns the
		// first match, n 1 the second, and fewer matches give null.
		for (int i = 0; i < all.size(); i++)
			if (((Door) all.elementAt(i)).behavior == behavior && n-- == 0)
				return (Door) all.elementAt(i);
		return null;
	}

	/** The player placed just below a placement, driving on until it has touched or passed it. */
	private void driveInto(Door d) {
		// + binds tighter than >>, so y is (curY + size) >> 8, the placement's lower edge in
		// pixels, plus 35 px; x adds half the radius to the placement's x.
		moveTo((d.position.curX + d.radius / 2) >> 8, (d.position.curY + d.size >> 8) + 35);
		// The player travels toward smaller y. Frames stop after 30, once the placement is dead,
		// once play leaves state 2, or once the player's y minus 30 px is no longer below the
		// placement's y.
		for (int i = 0; i < 30 && !d.isDead() && level.state == 2 && player.position.curY - (30 << 8) > d.position.curY; i++)
			h.run(1);
	}

	/**
	 * The first vehicle of that enemyType among the stage's entities, or null.
	 */
	private Vehicle vehicle(int enemyType) {
		for (int i = 0; i < level.entities.size(); i++) {
			Object o = level.entities.elementAt(i);
			if (o instanceof Vehicle && ((Vehicle) o).enemyType == enemyType)
				return (Vehicle) o;
		}
		return null;
	}

	/** The enemy alone, parked at dx, dy from the player and attacking; the first health the player loses. */
	private int firstHit(Vehicle enemy, int dx, int dy) {
		// Only the player and this enemy are left, so no other entity can cause the measured
		// damage; the removed entities are not put back.
		level.entities.removeAllElements();
		level.entities.addElement(player);
		level.entities.addElement(enemy);
		// Both links are cleared before the enemy is parked at its offset.
		enemy.leader.anchor = enemy.nextNode = null;
		enemy.position.curX = player.position.curX + (dx << 8);
		enemy.position.curY = player.position.curY + (dy << 8);
		// Boss ships start from state 0 and other vehicles from state 2; the tests treat this as
		// attacking.
		enemy.setState(enemy instanceof BossShip ? 0 : 2);
		int hit = 0;
		// hp is re-read after every frame, so hit is the loss within a single frame; after 60
		// frames with no loss the result is 0.
		for (int i = 0, hp = player.health; i < 60 && hit == 0; i++, hp = player.health) {
			h.run(1);
			hit = hp - player.health;
		}
		// Only the enemy leaves; callers add it back if they keep using it.
		level.entities.removeElement(enemy);
		return hit;
	}

	private void noVehicles() {
		// removeElementAt(i--) rechecks index i, which now holds the element that shifted down, so
		// adjacent vehicles are not skipped.
		for (int i = 0; i < level.entities.size(); i++)
			if (level.entities.elementAt(i) instanceof Vehicle)
				level.entities.removeElementAt(i--);
	}

	@Test
	public void eachLevelLoadsFromTheRollOutWithIntroDialogAndHud() throws Exception {
		// Each row holds the level index, the expected nextScreen, the expected player type, and
		// then the enemyTypes that must be present.
		int[][] levels = { { 1, 2, 0, 6, 7 }, { 5, 9, 1, 8, 6 }, { 6, 10, 1, 7, 8 }, { 7, 12, 0, 6, 9 }, { 10, 17, 0, 6, 7, 8, 9 } };
		for (int[] l : levels) {
			drive(l[0]);
			assertTrue(level instanceof LevelScreen);
			assertEquals(l[1], level.nextScreen);
			assertEquals(2, level.state);
			assertSame(screen(), level.hud);
			assertEquals(l[2], player.type);
			assertEquals(120, player.position.getX());
			for (int i = 3; i < l.length; i++)
				assertNotNull("level " + l[0] + " enemyType " + l[i], vehicle(l[i]));
		}
		drive(1); // the driving tutorial: its first pop-up soon after the start, closed with LSK
		for (int i = 0; i < 30 && level.state == 2; i++)
			h.run(1);
		// The tutorial pop-up shows as state 11 and must appear within 30 frames.
		assertEquals(11, level.state);
		assertTrue(widget("tutorial_box").visible);
		h.press(LSK);
		assertEquals(2, level.state);
	}

	@Test
	public void theRoadScrollsAndThePlayerSteersSpeedsAndKeepsToIt() throws Exception {
		drive(5);
		// On level 5 the player and the camera each move 6 px up per frame: after 10 frames both y
		// values are 60 less.
		int y = player.position.getY(), camera = level.cameraPos.getY();
		h.run(10);
		assertEquals(y - 60, player.position.getY());
		assertEquals(camera - 60, level.cameraPos.getY());
		// Held long enough, steering stops at a limit: 32 + 14 = 46 px on the left, 208 - 14 = 194
		// px on the right.
		h.hold(LEFT, 40);
		assertEquals(32 + 14, player.position.getX());
		h.hold(RIGHT, 60);
		assertEquals(208 - 14, player.position.getX());
		h.hold(UP, 10);
		// UP and DOWN move the vertical velocity off cruiseVelocity, but keep it within
		// fastestVelocity and slowestVelocity respectively.
		assertTrue(player.velocity.curY < TuningConstants.cruiseVelocity && player.velocity.curY >= TuningConstants.fastestVelocity);
		h.hold(DOWN, 10);
		assertTrue(player.velocity.curY > TuningConstants.cruiseVelocity && player.velocity.curY <= TuningConstants.slowestVelocity);
	}

	@Test
	public void theSpecialNeedsAFullMeterAndTheBoostDrainsIt() throws Exception {
		drive(7);
		// A meter of 30000 is refused; at 39990 and one more frame, the next press turns the
		// special on.
		player.power = 30000;
		h.press('*');
		assertFalse(player.poweredUp);
		player.power = 39990;
		h.run(1).press('*');
		assertTrue(player.poweredUp);
		int meter = player.power;
		h.run(10);
		// The boost drains 4 per millisecond of game time: 10 frames of 83 ms take 3320.
		assertEquals(meter - 10 * 4 * h.step, player.power);
		// Allows up to 200 frames for the meter to run out, which ends poweredUp with power at
		// exactly 0.
		for (int i = 0; i < 200 && player.poweredUp; i++)
			h.run(1);
		assertEquals(0, player.power);
	}

	@Test
	public void aHitByEachEnemyKindTakesHealth() throws Exception {
		drive(10);
		// The enemies are fetched before noVehicles clears every vehicle; firstHit then adds each
		// back on its own.
		Vehicle[] enemies = { vehicle(6), vehicle(7), vehicle(8), vehicle(9) };
		noVehicles();
		// Each row gives dx and dy in pixels from the player, then the health the first hit must
		// take.
		int[][] at = { { 0, -200, 5 }, { 0, -250, 10 }, { 30, -40, 8 }, { 0, -200, 6 } };
		for (int i = 0; i < 4; i++) { // gun SUV shot, mine, spike, the ship's two columns: ranged_damage each
			// Reset before each enemy, so every hit is measured from the same spot.
			moveTo(120, 2800);
			assertEquals("enemyType " + enemies[i].enemyType, at[i][2], firstHit(enemies[i], at[i][0], at[i][1]));
		}
	}

	@Test
	public void thePlayerPushesSuvsAndRamsThemToScrap() throws Exception {
		drive(10);
		moveTo(120, 2800);
		Vehicle suv = vehicle(6), spiked = vehicle(8);
		// y is 80 px above the player, where firstHit parks the SUV; a smaller curY later means
		// the SUV has been pushed further up.
		int kills = level.stats.kills, hp = player.health, y = player.position.curY - (80 << 8);
		assertEquals(2, firstHit(suv, 0, -80)); // contact: a twentieth of the SUV's health
		// firstHit removed the SUV, so it is added back for ramming.
		level.entities.addElement(suv);
		assertTrue(suv.position.curY < y);
		// Thirty frames of ramming must destroy the SUV, count one kill and cost the player
		// health.
		h.run(30);
		assertTrue(suv.isDead());
		assertEquals(kills + 1, level.stats.kills);
		assertTrue(player.health < hp);
		Door drop = (Door) level.level.scaledPlacements.lastElement();
		assertEquals(4, drop.behavior); // it drops an energon, at its vertical centre
		assertEquals(suv.position.getY() + (suv.offsetY >> 8) + (suv.size >> 9), drop.position.getY());
		level.entities.addElement(suv = spiked);
		// The spiked vehicle is unlinked and parked 32 px right of the player at the same height,
		// so steering right pushes it.
		suv.leader.anchor = suv.nextNode = null;
		moveTo(120, 2800);
		suv.position.curX = player.position.curX + (32 << 8);
		suv.position.curY = player.position.curY;
		int x = suv.position.getX();
		h.hold(RIGHT, 3);
		assertTrue(suv.position.getX() > x);
		// a wreck clear of the player: its drop is drawn while any of it shows
		suv.destroy();
		moveTo(40, 2800);
		// Waits up to 60 frames for the wreck's drop to be appended to the placements.
		for (int i = 0; i < 60 && level.level.scaledPlacements.lastElement() == drop; i++)
			h.run(1);
		drop = (Door) level.level.scaledPlacements.lastElement();
		// A point 3 px below the drop's position must still count as on screen.
		assertTrue(drop.isOnScreen(new MovingPoint(drop.position.getX(), drop.position.getY() + 3)));
	}

	@Test
	public void pickupsAndTurnSigns() throws Exception {
		drive(5);
		// With no vehicles left, nothing can hit the player between pickups.
		noVehicles();
		player.power = 0;
		// Behavior 4 adds at least 10000 power, 7 heals a fifth of maxHealth (50 would become 70
		// if maxHealth were 100), 5 adds 10 energon and 46 shows the left warning arrow.
		driveInto(placement(4, 0));
		assertTrue(player.power >= 10000);
		player.health = 50;
		driveInto(placement(7, 0));
		assertEquals(50 + player.maxHealth / 5, player.health);
		int energon = level.stats.energon;
		driveInto(placement(5, 0));
		assertEquals(energon + 10, level.stats.energon);
		driveInto(placement(46, 0));
		assertTrue(widget("warning_arrow_left").visible);
	}

	@Test
	public void theLevelEndWinsTheLevelAndOnLevel6AfterItsDialog() throws Exception {
		drive(1);
		// Behavior 18 ends the level; on level 1 it goes straight to state 7.
		driveInto(placement(18, 0));
		assertEquals(7, level.state);
		h.waitFor("levelend", 100);
		drive(6);
		driveInto(placement(18, 0));
		// On level 6 the end first sets nextScreen to 11 and opens a dialog; state 7 follows only
		// once LSK has closed the dialog.
		assertEquals(11, level.nextScreen);
		h.waitFor("dialog", 100);
		for (int i = 0; i < 10 && level.state == 3; i++)
			h.press(LSK);
		assertEquals(7, level.state);
	}

	@Test
	public void barriersBreakAndTakeHealthTillGameOver() throws Exception {
		drive(6);
		int hp = player.health;
		Door barrier = placement(9, 0);
		driveInto(barrier);
		assertTrue(barrier.isDead());
		// The barrier breaks on contact and costs a fifth of playerAttributes[1][0].
		assertEquals(hp - level.playerAttributes[1][0] / 5, player.health);
		// At 1 health, the second barrier brings health to 0 and state 8; the gameover screen then
		// leaves the stage in state 10.
		player.health = 1;
		driveInto(placement(9, 1));
		assertEquals(0, player.health);
		assertEquals(8, level.state);
		h.waitFor("gameover", 100);
		assertEquals(10, level.state);
	}
}
