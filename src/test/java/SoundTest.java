/*
 * Answers Yes to the start-up sound question and checks, through the states of
 * javax.microedition.media players, that the menu tune (player 7) and the first level's tune
 * (player 9) start, and that hiding and then showing the canvas stops and restarts the level tune.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class SoundTest {
	private static int playerState(int index) throws Exception {
		Object player = ((Object[]) Game.get("GameScreen", "soundPlayers"))[index];
		assertNotNull(player);
		Method getState = Game.loader.loadClass("javax.microedition.media.Player").getMethod("getState");
		return (Integer) getState.invoke(player);
	}

	@Test
	public void yesToTheSoundQuestionStartsTheMenuAndLevelTunesFromSoundBin() throws Exception {
		Game.start();
		// until doesn't fail when state 30, the sound question, never comes, so the test relies on
		// the game still being before that question.
		Game.until(30, 400);
		Game.press(Game.LEFT_SOFT);
		assertTrue((Boolean) Game.get("GameScreen", "sfxEnabled"));
		assertTrue((Boolean) Game.get("GameScreen", "musicEnabled"));
		assertTrue(Game.until(5, 100));
		Game.frames(3);
		// Player.STARTED
		assertEquals(400, playerState(7));
		Game.newGame(0);
		assertEquals(400, playerState(9));
		// hiding the game stops the level music, and showing it again starts the music again
		Game.canvas.getClass().getMethod("hideNotify").invoke(Game.canvas);
		assertTrue(playerState(9) != 400);
		Game.canvas.getClass().getMethod("showNotify").invoke(Game.canvas);
		assertEquals(400, playerState(9));
	}
}
