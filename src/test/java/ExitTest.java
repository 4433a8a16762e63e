/*
 * Walks the real game from the main menu to its last item and checks that leaving asks first, that
 * the right soft key backs out to the menu, and that the left soft key stops the game loop and the
 * host drops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksFirstThenEndsTheMIDlet() throws Exception {
		Game.toMenu();
		Object midlet = Game.get("SC3", "instance");
		// From the first item, UP wraps round to the last one, item 6.
		Game.press(Game.UP);
		assertEquals(6, Game.getInt("menuCursor"));
		Game.press(Game.FIRE);
		assertEquals(114, Game.getInt("popupId"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(5, Game.state());
		Game.press(Game.FIRE);
		Game.press(Game.LEFT_SOFT);
		assertFalse((Boolean) Game.get("GameScreen", "running"));
		// the frame loop ends and the MIDlet tells the host it is destroyed
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(20);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
