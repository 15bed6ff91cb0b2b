/*
 * Drives the start menu, the main menu and its shop, info and system screens through Phone. Each
 * test starts at the main menu and checks the game's own fields and the saved record. The screen
 * with code 8 + index is the one reached from entry index of the main menu. savedInt reads the
 * saved game straight from the record store, so save, exit and destroy tests can compare stored
 * values.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** New game, the main menu and the system, shop and info screens, played from the start menu. */
public class MenusTest
{
	MetalCombat game;

	@Before
	public void toMainMenu() throws Exception {
		game = Phone.mainMenu();
	}

	/** Moves the main menu's highlight to entry index and opens it with the OK soft key. */
	void open(int index, int state) throws Exception {
		// Each -2 moves the highlight one entry; the right soft key then opens the highlighted
		// one, e.g. open(4, 1) reaches screen 12, state 1.
		while (game.selectedIndex != index)
			Phone.key(-2);
		Phone.softKeyTo(false, 8 + index, state);
	}

	static int savedInt(int index) throws Exception {
		RecordStore store = RecordStore.openRecordStore("ZRGD", false);
		// The save is record 1 of the store "ZRGD"; the store is opened without creating it, so a
		// missing save throws.
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		int at = index * 4;
		// Reads a little-endian int at bytes index*4 to index*4+3, e.g. index 6 reads bytes 24 to
		// 27. The top byte is left unmasked, so its sign carries into the result.
		return (record[at] & 0xFF) | (record[at + 1] & 0xFF) << 8 | (record[at + 2] & 0xFF) << 16 | record[at + 3] << 24;
	}

	@Test
	public void newGameGivesTheDefaultLoadout() throws Exception {
		// reloadAssets and screenId 3 send the game back to the start menu, where a new game is
		// chosen.
		game.reloadAssets = true;
		game.screenId = 3;
		Phone.toStartChoice();
		Phone.newGame();
		Loadout state = game.gameState;
		assertEquals(1000, state.money);
		assertEquals(0, state.mission);
		assertEquals(-1, state.briefedMission);
		assertEquals(1, state.gunId);
		assertEquals(1, state.missileId);
		assertEquals(1, state.armorId);
		assertEquals("VULCAN", state.gunLabel);
		assertEquals(200, state.maxBullets);
		assertEquals(8, state.maxMissiles);
		assertEquals(500, state.maxHull);
		assertEquals(5, state.armDefense);
	}

	@Test
	public void mainMenuOpensItsEntriesAndPlay() throws Exception {
		open(1, 11);
		Phone.keyTo(-5, 9, 998);
		Phone.key(-5);
		Phone.waitForScreen(5, 1);
		open(2, 2);
		Phone.keyTo(-5, 5, 1);
		open(3, 5);
		Phone.softKeyTo(true, 5, 1);
		open(4, 1);
		Phone.softKeyTo(true, 5, 1);
		// Screen 9 briefed mission 1, so PLAY goes straight into its battle.
		Phone.softKeyTo(true, 25, 4);
		Phone.keyTo(35, 13, 1);
		Phone.keyTo(52, 5, 1);
	}

	@Test
	public void systemSavesAndLoadsTheGame() throws Exception {
		game.gameState.money = 4321;
		open(4, 1);
		// '1' opens the save prompt (10), and a second '1' saves (12); the saved int 6 holds the
		// difficulty.
		Phone.keyTo(49, 12, 10);
		Phone.keyTo(49, 12, 12);
		assertEquals(4321, savedInt(0));
		assertEquals(game.difficulty, savedInt(6));
		game.gameState.money = 5;
		Phone.keyTo(49, 12, 1);
		// '2' opens load (20), and '1' restores the saved 4321 over the in-memory 5.
		Phone.keyTo(50, 12, 20);
		Phone.keyTo(49, 12, 22);
		assertEquals(4321, game.gameState.money);
		assertEquals(500, game.gameState.maxHull);
		Phone.softKeyTo(true, 12, 1);
		Phone.softKeyTo(true, 5, 1);
	}

	@Test
	public void loadWithoutASaveSaysSoAndADigitWithoutAnItemDoesNothing() throws Exception {
		try {
			// deleteRecordStore throws when no store exists, and either way there is no save left.
			RecordStore.deleteRecordStore("ZRGD");
		} catch (Exception none) {}
		open(4, 1);
		// '8' has no item on the system menu, so the state stays 1.
		Phone.key(56);
		assertEquals(1, game.subState);
		Phone.keyTo(50, 12, 20);
		// With no save, load shows state 23 instead of restoring.
		Phone.keyTo(49, 12, 23);
		Phone.keyTo(49, 12, 1);
		Phone.softKeyTo(true, 5, 1);
	}

	@Test
	public void systemTogglesSoundAndDifficulty() throws Exception {
		open(4, 1);
		// '3' opens the sound page (32), and '1' there switches music off and drops the player.
		Phone.keyTo(51, 12, 32);
		Phone.keyTo(49, 12, 31);
		assertEquals(0, game.musicOn);
		assertNull(game.musicPlayer);
		Phone.keyTo(49, 12, 32);
		assertEquals(1, game.musicOn);
		Phone.keyTo(50, 12, 1);
		int difficulty = game.difficulty;
		// '4' opens the difficulty page as 41 + difficulty, and '1' flips it: difficulty 0 goes
		// through 41 to 42.
		Phone.keyTo(52, 12, 41 + difficulty);
		Phone.keyTo(49, 12, 42 - difficulty);
		assertEquals(1 - difficulty, game.difficulty);
		Phone.softKeyTo(true, 12, 1);
		Phone.softKeyTo(true, 5, 1);
	}

	@Test
	public void helpPagesThroughAChapterAndBack() throws Exception {
		open(4, 1);
		Phone.keyTo(53, 12, 51);
		// '2' opens chapter pages 200 to 202. The right soft key pages forward and the left one
		// back, down to the chapter list (51).
		Phone.keyTo(50, 12, 200);
		Phone.softKeyTo(false, 12, 201);
		Phone.softKeyTo(false, 12, 202);
		Phone.softKeyTo(true, 12, 201);
		Phone.softKeyTo(true, 12, 200);
		Phone.softKeyTo(true, 12, 51);
		Phone.keyTo(52, 12, 400);
		for (int page = 401; page <= 406; ++page) {
			Phone.softKeyTo(false, 12, page);
		}
		// The right soft key on the last page, 406, returns to the chapter list.
		Phone.softKeyTo(false, 12, 51);
		Phone.softKeyTo(true, 12, 1);
		Phone.softKeyTo(true, 5, 1);
	}

	@Test
	public void aRecordOnTheLastLineWithoutANewlineIsRead() throws Exception {
		TextScript text = new TextScript(game.sprites);
		// Both strings hold record 2, "<2+7+8": once as the last line with no newline after it,
		// once followed by line B.
		for (String data : new String[] {"<1+5\nA\n<2+7+8", "<1+5\n<2+7+8\nB"}) {
			byte[] bytes = data.getBytes("US-ASCII");
			// The text is written into the script's own buffer with length set by hand, so no
			// resource is loaded.
			System.arraycopy(bytes, 0, text.buffer, 0, bytes.length);
			text.length = bytes.length;
			assertTrue(text.seekKey(2));
			assertEquals(7, text.values[0]);
			assertEquals(8, text.lastValue);
			// After the record, readLine gives the following line, or null where the record ends
			// the text.
			assertEquals(data.endsWith("B") ? "B" : null, text.readLine());
		}
	}

	@Test
	public void shopShowsItsNoticeBeforeMissionFour() throws Exception {
		// Mission 2 is before the shop's opening, so the shop shows its notice (state 2) and the
		// right soft key returns to the main menu.
		game.gameState.mission = 2;
		open(2, 2);
		Phone.softKeyTo(false, 5, 1);
	}

	@Test
	public void shopBuysAnItemAndRefusesTheSameOneAndOneTooDear() throws Exception {
		game.gameState.mission = 3;
		open(2, 1);
		// '1' opens the item list (100). Two -2 presses move the highlight to item 3, and the
		// right soft key opens its page (103).
		Phone.keyTo(49, 10, 100);
		Phone.key(-2);
		Phone.key(-2);
		Phone.waitFor("item 3 is highlighted", () -> game.scripts.selectedItem == 3 && game.menuIndex == 3);
		Phone.softKeyTo(false, 10, 103);
		// '1' buys: money goes from 1000 to 300, and gun 3 gives damage 20 and resale 1000.
		Phone.keyTo(49, 10, 111);
		assertEquals(1000 + 300 - 1000, game.gameState.money);
		assertEquals(3, game.gameState.gunId);
		assertEquals(20, game.gameState.gunDamage);
		assertEquals(1000, game.gameState.gunResale);
		Phone.keyTo(49, 10, 100);
		// Buying item 3 again and then item 7, which costs more than 300, each reach the result
		// state 111 but leave money and gun unchanged.
		Phone.keyTo(51, 10, 103);
		Phone.keyTo(49, 10, 111);
		assertEquals(300, game.gameState.money);
		Phone.keyTo(49, 10, 100);
		Phone.keyTo(55, 10, 107);
		Phone.keyTo(49, 10, 111);
		assertEquals(300, game.gameState.money);
		assertEquals(3, game.gameState.gunId);
		Phone.keyTo(49, 10, 100);
		// '8' leaves the list for the shop menu (1), and '3' from there reaches state 300.
		Phone.keyTo(56, 10, 1);
		Phone.keyTo(51, 10, 300);
		Phone.softKeyTo(true, 10, 1);
		Phone.softKeyTo(true, 5, 1);
	}

	@Test
	public void infoShowsTheOverviewAndEachDetail() throws Exception {
		open(3, 5);
		// Keys '1' to '3' open details 10, 20 and 30, and the left soft key returns to the
		// overview (5). Detail 1 loads script key 1.
		Phone.keyTo(49, 11, 10);
		assertEquals(1, game.gameCanvas.infoScript.currentKey);
		Phone.softKeyTo(true, 11, 5);
		Phone.keyTo(50, 11, 20);
		Phone.softKeyTo(true, 11, 5);
		Phone.keyTo(51, 11, 30);
		Phone.softKeyTo(true, 11, 5);
		Phone.softKeyTo(true, 5, 1);
	}
}
