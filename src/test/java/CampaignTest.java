/*
 * Plays whole campaign flows in the emulator. Each test starts at the main menu (screen 5, state
 * 1) and presses keys and soft keys through Phone. It then waits until the game's screen and
 * sub-state reach an expected pair. Battle setups are edited while the battle is paused: the tests
 * write RadarView.targets slots and battle counters directly, then resume so the game loop acts on
 * them. Most battle tests end by abandoning to the main menu, which leaves the shared game where
 * the next setup expects it. The transition test instead draws sequence frames into an off-screen
 * image and checks pixel colours.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Briefing, battle, clear, failure, pause, sub menu, sequences and the end, played in the emulator. */
public class CampaignTest
{
	/**
	 * Phone.start creates this instance once, so every test works on the same running game.
	 */
	MetalCombat game;

	@Before
	public void toMainMenu() throws Exception {
		game = Phone.mainMenu();
	}

	/** PLAY from the main menu into the battle of a mission whose briefing was seen. */
	void battle(int mission) throws Exception {
		// Setting briefedMission equal to mission makes PLAY skip the briefing, as the first
		// test's second PLAY shows.
		game.gameState.mission = mission;
		game.gameState.briefedMission = mission;
		// The left soft key on the main menu is PLAY; the battle runs as screen 25, state 4.
		Phone.softKeyTo(true, 25, 4);
	}

	/** Abandons the battle from the sub menu, back to the main menu. */
	void abandon() throws Exception {
		// Key code 35 ('#') opens the sub menu (13, 1), and '4' (52) there abandons to the main
		// menu (5, 1).
		Phone.keyTo(35, 13, 1);
		Phone.keyTo(52, 5, 1);
	}

	/** Pauses the battle, lets the test change it, and resumes. */
	void whilePaused(Runnable change) throws Exception {
		// '*' (42) pauses into screen 14, state 0; the edit runs while the game loop is held, and
		// '#' resumes without waiting for a screen.
		Phone.keyTo(42, 14, 0);
		change.run();
		Phone.key(35);
	}

	/**
	 * Scans the shared targets array in order and fails the test if every slot is in use.
	 */
	static Target freeSlot() {
		for (Target target : RadarView.targets)
			if (target.state == 0)
				return target;
		throw new AssertionError("no free slot");
	}

	/** Puts a still enemy (or its wreck) in the first free slot, 1152 ahead of the player. */
	Target placeEnemy(int state, int damage, int timer) {
		Target enemy = freeSlot();
		enemy.x = 0;
		enemy.y = 1152;
		enemy.vx = enemy.vy = 0;
		enemy.damage = damage;
		enemy.timer = timer;
		// The battle's active count is raised by hand, because the slot is filled directly rather
		// than by the game.
		game.battle.activeCount++;
		// State is written last, so the slot only becomes live once its position, speed, damage
		// and timer are set.
		enemy.state = state;
		return enemy;
	}

	@Test
	public void playBriefsMissionOneOnceAndStartsItsBattle() throws Exception {
		// briefedMission -1 means no briefing has been seen, so PLAY opens the briefing (8, 11)
		// instead of the battle.
		game.gameState.mission = 0;
		game.gameState.briefedMission = -1;
		Phone.softKeyTo(true, 8, 11);
		assertEquals("Border Patrol", game.battle.title);
		// Each -5 moves on one step: from the page to state 998, then into the battle.
		Phone.keyTo(-5, 8, 998);
		Phone.keyTo(-5, 25, 4);
		assertEquals(0, game.gameState.briefedMission);
		assertEquals(3, game.battle.bomberKillGoal);
		assertEquals(1, game.battle.bomberImageSet);
		assertEquals(0, game.battle.turretImageSet);
		abandon();
		// menuTop is set to -1 as a marker; a briefing page drawn by the second PLAY would
		// overwrite it.
		game.gameCanvas.menuTop = -1;
		Phone.softKeyTo(true, 25, 4);
		assertEquals("no briefing page was drawn", -1, game.gameCanvas.menuTop);
		abandon();
	}

	@Test
	public void briefingShowsThePagesAndReturnsToTheMenu() throws Exception {
		game.gameState.mission = 1;
		// Each -2 moves the highlight one entry; the loop stops at Continue's neighbour, entry 1.
		while (game.selectedIndex != 1)
			Phone.key(-2);
		Phone.softKeyTo(false, 9, 11);
		assertEquals("Gun Line", game.battle.title);
		Phone.keyTo(-5, 9, 998);
		assertEquals(12, game.gameCanvas.menuState);
		Phone.keyTo(-5, 5, 1);
		assertEquals(1, game.gameState.briefedMission);
	}

	@Test
	public void battleKeysSteerFireAndSwitchAutoFire() throws Exception {
		battle(0);
		// Holding '2' builds speed; the release sets speedDelta back to 0.
		Phone.display().keyPressed(50);
		Phone.waitFor("thrust", () -> game.battle.speed > 0);
		Phone.display().keyReleased(50);
		Phone.waitFor("the release stops the thrust", () -> game.battle.speedDelta == 0);
		Phone.display().keyPressed(52);
		// '4' turns with a step of -4, which moves the heading off its starting 90.
		Phone.waitFor("a turn", () -> game.battle.turnStep == -4 && game.battle.heading != 90);
		Phone.display().keyReleased(52);
		Phone.display().keyPressed(49);
		Phone.waitFor("a strafe", () -> game.battle.strafeX != 0 || game.battle.strafeY != 0);
		Phone.display().keyReleased(49);
		Phone.waitFor("the release stops the strafe", () -> game.battle.strafeX == 0 && game.battle.strafeY == 0);
		// The missile key is only pressed once the cooldown has run out, so the shot is not lost.
		Phone.waitFor("the missile is ready", () -> game.battle.fireCooldown < 0);
		Phone.key(53);
		// The default loadout holds 8 missiles, so one shot leaves 7.
		Phone.waitFor("a missile is fired", () -> game.gameState.missiles == 7);
		// '7' switches auto-fire on, and the gun then spends from its 200 bullets.
		Phone.key(55);
		assertTrue(game.battle.autoFire);
		Phone.waitFor("the gun fires", () -> game.gameState.bullets < 200);
		abandon();
	}

	@Test
	public void aKillGoalWinsAndTheClearPaysOutThenBriefsTheNextMission() throws Exception {
		int money = game.gameState.money;
		battle(0);
		whilePaused(() -> {
			// One kill short of the goal, so destroying the placed enemy wins the mission.
			game.battle.bomberKills = game.battle.bomberKillGoal - 1;
			placeEnemy(13, 1, 1000);
		});
		// '7' turns auto-fire on, and the gun shoots the still enemy 1152 ahead until it dies;
		// screen 6, state 4 is the clear.
		Phone.key(55);
		Phone.waitForScreen(6, 4);
		Loadout state = game.gameState;
		RadarView battle = game.battle;
		// The clear pays the bomber bounty per kill, less the cost of repairing the hull and
		// refilling bullets and missiles, plus compensation.
		int payout = battle.bomberHitPoints * battle.bomberKills - state.repairPrice * (state.maxHull - state.hull)
			- state.bulletPrice * (state.maxBullets - state.bullets) - state.missilePrice * (state.maxMissiles - state.missiles)
			+ battle.compensation;
		assertEquals(3, battle.bomberKills);
		assertEquals(money + payout, state.money);
		// From the clear, -5 moves to mission 1 and opens its briefing.
		Phone.keyTo(-5, 8, 11);
		assertEquals(1, state.mission);
		assertEquals("Gun Line", battle.title);
	}

	@Test
	public void aMissileReachingATurretWreckLeavesItATurretKill() throws Exception {
		battle(0);
		whilePaused(() -> {
			// A state-7 wreck with a short timer, hit by a state-11 missile locked onto its slot
			// index, must be counted as a turret kill.
			Target turret = placeEnemy(7, 0, 10);
			Target missile = freeSlot();
			missile.x = turret.x;
			missile.y = turret.y;
			missile.vx = missile.vy = 0;
			missile.lockIndex = java.util.Arrays.asList(RadarView.targets).indexOf(turret);
			missile.timer = 30;
			missile.state = 11;
		});
		Phone.waitFor("the wreck is counted", () -> game.battle.turretKills + game.battle.bomberKills > 0);
		assertEquals(1, game.battle.turretKills);
		assertEquals(0, game.battle.bomberKills);
		abandon();
	}

	@Test
	public void hullZeroLosesAndRetryRestartsTheBattle() throws Exception {
		battle(0);
		whilePaused(() -> {
			Target missile = freeSlot();
			missile.x = 0;
			missile.y = 50;
			missile.vx = missile.vy = 0;
			// A state-12 missile at distance 50 with damage 1000, twice the default hull of 500,
			// drops the hull to 0 or below.
			missile.distance = 50;
			missile.damage = 1000;
			missile.timer = 30;
			game.battle.activeMissiles++;
			missile.state = 12;
		});
		Phone.waitForScreen(7, 1);
		assertTrue(game.gameState.hull <= 0);
		// '1' on the failure screen (7, 1) retries, restoring the hull to maxHull.
		Phone.keyTo(49, 25, 4);
		assertEquals(game.gameState.maxHull, game.gameState.hull);
		abandon();
	}

	@Test
	public void timeUpHasItsOwnTextAndLeadsBackToTheMenu() throws Exception {
		battle(0);
		// A countdown of 1 ends on the next tick, giving the time-up variant (7, 3); '2' there
		// returns to the main menu.
		whilePaused(() -> game.battle.countdown = 1);
		Phone.waitForScreen(7, 3);
		Phone.keyTo(50, 5, 1);
	}

	@Test
	public void pauseAndResumeKeepTheBattle() throws Exception {
		battle(0);
		Phone.waitFor("the battle runs", () -> game.battle.tick > 5);
		Phone.softKeyTo(true, 14, 0);
		int tick = game.battle.tick;
		// The tick is frozen while paused; after 300 ms it must still equal the value read on
		// pausing.
		Thread.sleep(300);
		assertEquals(tick, game.battle.tick);
		Phone.softKeyTo(false, 25, 4);
		Phone.waitFor("the same battle goes on", () -> game.battle.tick > tick + 2);
		abandon();
	}

	@Test
	public void subMenuResumesTogglesAndAbandons() throws Exception {
		battle(0);
		Phone.waitFor("the battle runs", () -> game.battle.tick > 5);
		// The right soft key opens the sub menu, and '1' resumes the same battle.
		Phone.softKeyTo(false, 13, 1);
		int tick = game.battle.tick;
		Phone.keyTo(49, 25, 4);
		assertTrue(game.battle.tick >= tick);
		Phone.keyTo(35, 13, 1);
		int music = game.musicOn;
		int difficulty = game.difficulty;
		// '2' flips musicOn and '3' flips difficulty, each between 0 and 1.
		Phone.keyTo(50, 13, 1);
		assertEquals(1 - music, game.musicOn);
		Phone.keyTo(51, 13, 1);
		assertEquals(1 - difficulty, game.difficulty);
		Phone.key(54);
		Phone.key(57);
		// '6' and '9' have no entry, so the sub menu stays in state 1.
		assertEquals(1, game.subState);
		Phone.keyTo(52, 5, 1);
		// After abandoning, '3' on the main menu leaves it at (5, 1).
		Phone.keyTo(51, 5, 1);
	}

	@Test
	public void continueOpensTheSavedMissionsBriefing() throws Exception {
		game.gameState.mission = 4;
		game.gameState.briefedMission = 3;
		// The save holds mission 4 with briefedMission 3. Only the in-memory mission is then
		// reset, so Continue must restore 4 from the store.
		game.saveGame();
		game.gameState.mission = 0;
		game.screenId = 3;
		Phone.toStartChoice();
		while (game.selectedIndex != 1)
			Phone.key(-2);
		Phone.softKeyTo(false, 8, 11);
		assertEquals(4, game.gameState.mission);
		// The saved briefedMission is not 4, so Continue opens mission 4's briefing.
		assertEquals("Red Dawn", game.battle.title);
	}

	@Test
	public void afterMissionThirtySixTheEndPlaysAndAKeyReturnsToTheStartMenu() throws Exception {
		// Index 35 is the thirty-sixth and last mission.
		battle(35);
		whilePaused(() -> {
			// Slot 0 is moved 600 ahead, so thrusting into it clears the mission (6, 2).
			RadarView.targets[0].x = 0;
			RadarView.targets[0].y = 600;
		});
		Phone.display().keyPressed(50);
		Phone.waitForScreen(6, 2);
		Phone.display().keyReleased(50);
		Phone.key(-5);
		Phone.waitFor("the end sequence", () -> game.screenId == 27 && game.subState == 1);
		Phone.waitForScreen(27, 2);
		// The end sequence (27) must have reached at least page 4 before a key returns to the
		// start menu.
		assertTrue(game.gameCanvas.pageIndex >= 4);
		Phone.key(-5);
		Phone.waitFor("the start menu", () -> game.screenId == 3 && game.previousScreen == 3);
	}

	@Test
	public void sequenceTransitionsCoverTheBackgroundByTheirLevel() throws Exception {
		Image image = Image.createImage(128, 127);
		Graphics g = image.getGraphics();
		int[] pixel = new int[1];
		// The sequence and page at which transition types 1 to 4 appear, in order.
		int[][] pages = {{3, 0}, {3, 1}, {7, 0}, {7, 1}};
		for (int type = 1; type <= 4; ++type) {
			game.gameCanvas.startSequence(pages[type - 1][0]);
			// Frames are drawn until the wanted page is reached and its frame timer is 0, when the
			// transition starts.
			while (game.gameCanvas.pageIndex < pages[type - 1][1] || game.gameCanvas.frameTimer != 0)
				game.gameCanvas.drawSlideshow(g);
			assertEquals(type, game.gameCanvas.transitionType);
			for (int step = 0; step <= 4; ++step) {
				if (step > 0)
					game.gameCanvas.drawSlideshow(g);
				// Odd types shrink the level from 8 to 0 over the steps and even types grow it
				// from 0 to 8; step 1 gives 6 or 2.
				int level = type % 2 == 1 ? 8 - 2 * step : 2 * step;
				// Types 1 and 2 cover the top rows of the 45-row area, 3 and 4 its left columns.
				int edge = type <= 2 ? 30 + 45 * level / 8 : 128 * level / 8;
				// The pixels just before and at the edge are checked. For type 1 at level 6 the
				// edge is row 30 + 270/8 = 63, so row 62 must be black and row 63 must not.
				for (int at = edge - 1; at <= edge; ++at) {
					// Pixels outside rows 30 to 74 or columns 4 to 123 are skipped.
					if (type <= 2 ? at < 30 || at >= 75 : at < 4 || at >= 124)
						continue;
					image.getRGB(pixel, 0, 1, type <= 2 ? 60 : at, type <= 2 ? at : 50, 1, 1);
					// Only the low 24 colour bits are compared, so alpha is ignored; black marks
					// covered pixels.
					assertEquals("type " + type + " level " + level + " at " + at, at < edge, (pixel[0] & 0xFFFFFF) == 0);
				}
			}
		}
	}

	@Test
	public void theHostsPauseClearsTheHeldMotion() throws Exception {
		battle(0);
		Phone.display().keyPressed(52);
		Phone.display().keyPressed(50);
		// With '4' and '2' held, speedDelta is 20 and turnStep -4.
		Phone.waitFor("thrust and turn", () -> game.battle.speedDelta == 20 && game.battle.turnStep == -4);
		// The host's pause must clear both at once, without a key release.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		assertEquals(0, game.battle.speedDelta);
		assertEquals(0, game.battle.turnStep);
		Phone.display().keyReleased(50);
		Phone.display().keyReleased(52);
		Object canvas = game.gameCanvas;
		Thread thread = game.gameThread;
		// The host's resume must reuse the existing canvas and game thread.
		MIDletBridge.getMIDletAccess(game).startApp();
		assertSame("the resume keeps the canvas", canvas, game.gameCanvas);
		assertSame("the resume starts no second game thread", thread, game.gameThread);
	}
}
