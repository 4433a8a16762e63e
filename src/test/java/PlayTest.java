/*
 * Starts a normal new game from the menu and checks level one from start to end: the player stands
 * on the floor and walks right, and reaching the exit shows the score table, saves a best score
 * that loading the records gives back, and moves on to level two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	@Test
	public void aNewGameLoadsLevelOneWhereThePlayerWalksOnTheFloor() throws Exception {
		Game.newGame(0);
		assertEquals(0, Game.getInt("currentLevel"));
		Object player = Game.get("GameScreen", "player");
		// Positions are fixed point; shifting right by 8 drops the fraction bits to whole pixels.
		int x = Game.spriteInt(player, "posX") >> 8;
		// the floor's top row is 20: the feet stand on the pixel row above it
		assertEquals(159, Game.spriteInt(player, "posY") >> 8);
		assertTrue((Boolean) Game.spriteField(player, "grounded"));
		Game.hold(Game.RIGHT);
		Game.frames(10);
		Game.release(Game.RIGHT);
		Game.frames(2);
		assertTrue(Game.spriteInt(player, "posX") >> 8 > x + 20);
		assertEquals(159, Game.spriteInt(player, "posY") >> 8);
	}

	@Test
	public void reachingTheExitShowsTheScoreTableSavesTheBestScoreAndOffersTheNextLevel() throws Exception {
		Game.newGame(0);
		assertTrue(Game.walkToExit());
		Game.frames(30);
		assertEquals(18, Game.state());
		int[] bestScores = (int[]) Game.get("GameScreen", "bestScores");
		int best = bestScores[0];
		assertTrue(best > 0);
		assertEquals(1, Game.getInt("highestLevel"));
		// the records saved by the table give the score back
		bestScores[0] = 0;
		Game.loadRecords();
		assertEquals(best, bestScores[0]);
		Game.press(Game.FIRE);
		assertTrue(Game.until(11, 200));
		assertEquals(1, Game.getInt("currentLevel"));
	}
}
