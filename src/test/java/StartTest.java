import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startUpReachesTheMainMenuWithTheStringsLoaded() throws Exception {
		Game.toMenu();
		assertEquals(5, Game.state());
		String[] strings = (String[]) Game.get("GameScreen", "stringTable");
		assertEquals("New game", strings[121]);
		assertTrue(strings[110].contains("1.0.0"));
	}
}
