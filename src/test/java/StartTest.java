/*
 * Records each state start-up passes through until the sound question, pressing FIRE five ticks
 * into the fade to skip it, then answers No through Game.toMenu and checks that both sounds are
 * off and the string table is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startUpShowsEachScreenInTurnAndReachesTheMenuWithTheStringsLoaded() throws Exception {
		Game.start();
		StringBuilder states = new StringBuilder();
		for (int i = 0; i < 400 && Game.state() != 30; i++) {
			// Appends a state only when it differs from the last one, so each screen shows once
			// however many frames it lasts.
			if (!states.toString().endsWith(" " + Game.state())) {
				states.append(" " + Game.state());
			}
			// a key skips the fade
			if (Game.state() == 0 && Game.getInt("stateTicks") == 5) {
				Game.press(Game.FIRE);
				assertEquals(1, Game.state());
			}
			Game.frames(1);
		}
		// splashes, fade, start texts, logo, then the sound question
		assertEquals(" 32 31 0 1 26", states.toString());
		assertEquals(3, Game.getInt("popupId"));
		Game.toMenu();
		assertEquals(5, Game.state());
		assertFalse((Boolean) Game.get("GameScreen", "sfxEnabled"));
		assertFalse((Boolean) Game.get("GameScreen", "musicEnabled"));
		String[] strings = (String[]) Game.get("GameScreen", "stringTable");
		assertEquals("New game", strings[121]);
		assertTrue(strings[110].contains("1.0.0"));
	}
}
