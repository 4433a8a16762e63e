/*
 * Checks the main menu and the screens reached from it, through the real game driven by Game:
 * cursor wrapping and Continue being skipped, the 1973 keys, new game and the challenge rules,
 * Continue's level list, help, options and saved records, the best-score table, about, the pause
 * menu, the failure screen's retry and quit, and the last level's ending. Tests reach a screen
 * with choose or Game.level, then assert on GameScreen's statics by name; state 5 is the menu, 11
 * play and 12 pause. Statics a test changes that later tests rely on, cheatEnabled and
 * hintsEnabled, are put back at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	private static int[] bestScores() throws Exception {
		return (int[]) Game.get("GameScreen", "bestScores");
	}

	// the menu item under the cursor, from item 0
	private static void choose(int item) throws Exception {
		Game.toMenu();
		// Only ends on an item the cursor can land on; with highestLevel 0 the menu passes over
		// item 1.
		while (Game.getInt("menuCursor") != item) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
	}

	@Test
	public void theMainMenuWrapsAndSkipsContinueUntilALevelIsReached() throws Exception {
		Game.toMenu();
		// With highestLevel 0, DOWN from item 0 jumps over Continue (1) to 2, and UP from 0 wraps
		// to the last item, 6.
		Game.set("GameScreen", "highestLevel", 0);
		Game.press(Game.DOWN);
		assertEquals(2, Game.getInt("menuCursor"));
		Game.press(Game.UP);
		assertEquals(0, Game.getInt("menuCursor"));
		Game.press(Game.UP);
		assertEquals(6, Game.getInt("menuCursor"));
		Game.press(Game.DOWN);
		// Back at 0 with a level reached, DOWN now stops on Continue, 1.
		Game.set("GameScreen", "highestLevel", 1);
		Game.press(Game.DOWN);
		assertEquals(1, Game.getInt("menuCursor"));
	}

	@Test
	public void keys1973OnTheMenuLetNineOpenEveryLevel() throws Exception {
		Game.toMenu();
		Game.set("GameScreen", "highestLevel", 1);
		// Key codes 49, 57, 55 and 51 are the digit keys 1, 9, 7 and 3.
		for (int key : new int[] {49, 57, 55, 51}) {
			Game.press(key);
		}
		assertTrue((Boolean) Game.get("GameScreen", "cheatEnabled"));
		choose(1);
		// Continue opens the level select, state 17, where key 57, the 9, sets highestLevel to all
		// seven levels.
		assertEquals(17, Game.state());
		Game.press(57);
		assertEquals(7, Game.getInt("highestLevel"));
		// Put back so later tests don't run with the cheat on.
		Game.set("GameScreen", "cheatEnabled", false);
	}

	@Test
	public void newGameAsksBeforeLosingProgressThenStartsTheChosenMode() throws Exception {
		Game.toMenu();
		// With progress to lose, New game first asks in popup 181, and the right soft key declines
		// back to the menu.
		Game.set("GameScreen", "highestLevel", 2);
		choose(0);
		assertEquals(181, Game.getInt("popupId"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
		// Going through with it in challenge mode resets highestLevel to 0.
		Game.newGame(2);
		assertEquals(2, Game.getInt("gameMode"));
		assertEquals(0, Game.getInt("highestLevel"));
		// challenge: level 1 timed, level 2 autoplay, level 6 both
		int[][] rules = {{0, 1}, {1, 0}, {5, 2}};
		for (int[] rule : rules) {
			Game.level(rule[0], 2);
			// difficultyVariant 0 gives autoplay only, 1 timed only and 2 both: autoplay is on
			// unless it is 1, timed unless it is 0.
			assertEquals(rule[1], Game.getInt("difficultyVariant"));
			assertEquals(rule[1] != 1, Game.get("GameScreen", "autoPlay"));
			assertEquals(rule[1] != 0, Game.get("GameScreen", "timedMode"));
		}
	}

	@Test
	public void continueOffersTheReachedLevelsAndTheNext() throws Exception {
		Game.toMenu();
		// highestLevel 2 offers three entries, the reached levels 0 and 1 plus the next, 2.
		Game.set("GameScreen", "highestLevel", 2);
		choose(1);
		// three entries: up from the first wraps to the third
		Game.press(Game.UP);
		assertEquals(2, Game.getInt("menuCursor"));
		Game.press(Game.FIRE);
		assertTrue(Game.until(11, 200));
		// The third entry loads level index 2.
		assertEquals(2, Game.getInt("currentLevel"));
	}

	@Test
	public void helpPagesUpAndDownAndGoesBackWhereItWasOpened() throws Exception {
		choose(2);
		assertEquals(15, Game.state());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(2, Game.getInt("helpPage"));
		Game.press(Game.UP);
		assertEquals(1, Game.getInt("helpPage"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
		Game.level(0);
		// Help opened from item 1 of the pause menu goes back to pause, state 12, not to the main
		// menu.
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(15, Game.state());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(12, Game.state());
	}

	@Test
	public void optionsToggleWhatTheyNameAndLeavingSavesTheRecords() throws Exception {
		choose(3);
		assertEquals(8, Game.state());
		boolean sfx = (Boolean) Game.get("GameScreen", "sfxEnabled");
		Game.press(Game.FIRE);
		assertEquals(!sfx, Game.get("GameScreen", "sfxEnabled"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(true, Game.get("GameScreen", "musicEnabled"));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(false, Game.get("GameScreen", "hintsEnabled"));
		// A best score changed only in memory; leaving options saves the records, so zeroing it
		// and loading them back gives 1234.
		bestScores()[3] = 1234;
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
		bestScores()[3] = 0;
		Game.loadRecords();
		assertEquals(1234, bestScores()[3]);
		// Hints were turned off above; put back for later tests.
		Game.set("GameScreen", "hintsEnabled", true);
	}

	@Test
	public void bestScoresListEachReachedLevel() throws Exception {
		Game.toMenu();
		Game.set("GameScreen", "highestLevel", 2);
		// Set negative so the table's drawing can be seen to clamp it.
		bestScores()[1] = -5;
		choose(4);
		assertEquals(23, Game.state());
		Game.frames(6);
		// a negative score shows, and stays, as 0
		assertEquals(0, bestScores()[1]);
		// a row for each of the two levels, then the total
		int y = 15 + (7 - 2 + 2) * 14 / 2 + 6;
		assertTrue(Game.lit(10, y, 160, 12) > 0);
		assertTrue(Game.lit(10, y + 16, 160, 12) > 0);
		assertEquals(0, Game.lit(10, y + 32, 160, 12));
		assertTrue(Game.lit(10, 167, 160, 12) > 0);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
	}

	@Test
	public void aboutScrollsItsTextAndGoesBackByItself() throws Exception {
		choose(5);
		assertEquals(6, Game.state());
		Game.frames(40);
		assertTrue(Game.getInt("timerBarLength") > 0);
		assertTrue(Game.until(5, 400));
	}

	@Test
	public void thePauseMenuResumesWithoutCountingThePauseAndRestartsOrQuits() throws Exception {
		Game.level(0);
		Game.frames(2);
		// Resuming must move elapsedBase forward by at least the 1200 ms slept while paused, so
		// the pause isn't counted as play.
		long base = (Long) Game.get("GameScreen", "elapsedBase");
		Game.press(Game.LEFT_SOFT);
		assertEquals(12, Game.state());
		Thread.sleep(1200);
		Game.press(Game.FIRE);
		assertEquals(11, Game.state());
		assertTrue((Long) Game.get("GameScreen", "elapsedBase") >= base + 1200);
		Game.press(Game.LEFT_SOFT);
		// Two DOWNs from the top of the pause menu reach options, state 8, whose back key returns
		// to pause.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(8, Game.state());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(12, Game.state());
		Game.press(Game.FIRE);
		// hiding the screen pauses too
		Game.canvas.getClass().getMethod("hideNotify").invoke(Game.canvas);
		assertEquals(12, Game.state());
		// Keeps the game's own loop stopped, as Game.start does, so only frames painted by hand
		// run.
		Game.set("GameScreen", "paused", true);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		// Item 3 of the pause menu asks to restart in popup 182, and item 4 asks to quit in popup
		// 183; yes to quitting leaves no player loaded.
		assertEquals(182, Game.getInt("popupId"));
		Game.press(Game.LEFT_SOFT);
		assertTrue(Game.until(11, 200));
		Game.frames(8);
		Game.press(Game.LEFT_SOFT);
		for (int i = 0; i < 4; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		assertEquals(183, Game.getInt("popupId"));
		Game.press(Game.LEFT_SOFT);
		assertEquals(5, Game.state());
		assertEquals(null, Game.player());
	}

	// walks into level 1's guard with one unit of energy left, up to the failure screen's keys
	private static void fail() throws Exception {
		Game.walkTo(190, 300);
		Object player = Game.player();
		player.getClass().getField("energy").setInt(player, 1);
		assertTrue(Game.walk(Game.RIGHT, 13, 300));
		Game.frames(10);
	}

	@Test
	public void failureOffersRetryAndQuit() throws Exception {
		Game.level(0);
		fail();
		Game.press(Game.LEFT_SOFT);
		assertTrue(Game.until(11, 200));
		// After one retry, slot 14 of scoreParts is 1 and the player is back at the level's start,
		// x 36.
		assertEquals(1, ((int[]) Game.get("GameScreen", "scoreParts"))[14]);
		assertEquals(36, Game.playerX());
		Game.frames(8);
		fail();
		// RIGHT_SOFT on the failure screen quits to the menu.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
	}

	@Test
	public void theLastLevelsDialogEndsTheGameInTheCredits() throws Exception {
		Game.level(6);
		// walk stops as soon as the state is 19, the NPC dialog, so it never gets to skip it.
		Game.walk(Game.RIGHT, 19, 300);
		for (int i = 0; i < 200 && Game.state() == 19; i++) {
			Game.press(Game.FIRE);
		}
		// Closing the last dialog goes straight to the score table, state 18, with currentLevel 7,
		// one past the last level index 6.
		assertTrue(Game.until(18, 10));
		assertEquals(7, Game.getInt("currentLevel"));
		Game.frames(30);
		Game.press(Game.FIRE);
		// FIRE on that table ends in state 6, the scrolling screen the about test reaches.
		assertTrue(Game.until(6, 20));
	}
}
