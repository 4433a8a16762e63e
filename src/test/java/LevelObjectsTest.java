/*
 * Exercises the objects inside levels of the real game through the Game helper: guards and their
 * bodies, shots and thrown gadgets, lasers, doors, goal items, checkpoints, hints, cutscenes, NPC
 * dialogs, shadows, level six's countdown and challenge autoplay. Each test loads a level through
 * the menu with Game.level, so the player's place doesn't carry over from the test before. It then
 * moves with walks or presses that each paint whole frames by hand, and reads GameScreen's and
 * Sprite's statics and the sprites' own fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelObjectsTest {
	/**
	 * Slots 2 and 10 are summed below, so a knockout counts whichever of the two the game raises.
	 */
	private static int[] scores() throws Exception {
		return (int[]) Game.get("GameScreen", "scoreParts");
	}

	// level 1's guard patrols the second screen
	private static Object guard() throws Exception {
		Game.level(0);
		Game.walkTo(190, 300);
		// Kind 0 is the guard; find gives the first active one, or null if none is active by x
		// 190.
		return Game.find(0);
	}

	// walks on until the player touches the sprite
	private static void meet(Object sprite) throws Exception {
		Object player = Game.player();
		// Uses the player sprite's own collidesWith, looked up on its class; one walk frame right
		// per step, and after 300 steps the loop just stops without failing.
		for (int i = 0; i < 300 && !(Boolean) player.getClass().getMethod("collidesWith", player.getClass())
		  .invoke(player, sprite); i++) {
			Game.walk(Game.RIGHT, -1, 1);
		}
	}

	// waits until the laser on the screen turns on
	private static void laserOn() throws Exception {
		// The first loop waits out any on phase already running, so the second one stops on the
		// first frame of a fresh one and the caller gets the whole on time.
		while (Game.get("Sprite", "blockers") != null) {
			Game.frames(1);
		}
		while (Game.get("Sprite", "blockers") == null) {
			Game.frames(1);
		}
	}

	@Test
	public void guardsPatrolHurtTheUnhiddenPlayerAndAreKnockedOutIntoBodies() throws Exception {
		Object guard = guard();
		// Raw positions carry eight fraction bits, so any change in the raw value counts as
		// movement.
		int x = Game.spriteInt(guard, "posX");
		Game.frames(5);
		assertTrue(Game.spriteInt(guard, "posX") != x);
		meet(guard);
		Game.frames(1);
		assertEquals(8, Game.spriteInt(Game.player(), "energy"));
		assertTrue((Boolean) Game.get("Sprite", "shaking"));
		assertEquals(14, Game.spriteInt(Game.get("Sprite", "hudSprite"), "kind"));
		// Taken before FIRE so the knockout must add exactly one to the sum.
		int knockouts = scores()[2] + scores()[10];
		Game.press(Game.FIRE);
		Game.frames(3);
		// The knocked-out guard turns into a body, kind 9, which the next test carries.
		assertEquals(9, Game.spriteInt(guard, "kind"));
		assertEquals(knockouts + 1, scores()[2] + scores()[10]);
	}

	@Test
	public void bodiesArePickedUpCarriedAndDropped() throws Exception {
		// After the first FIRE knocks the guard out, the same sprite serves as the body.
		Object body = guard();
		meet(body);
		Game.press(Game.FIRE);
		// Ten frames let the knockout finish before the second FIRE picks the body up.
		Game.frames(10);
		Game.press(Game.FIRE);
		assertSame(body, Game.spriteField(Game.player(), "carried"));
		assertTrue(Game.spriteInt(Game.player(), "type") >= 45);
		Game.walk(Game.RIGHT, -1, 10);
		// While carried, the body follows the player's raw x exactly.
		assertEquals(Game.spriteInt(Game.player(), "posX"), Game.spriteInt(body, "posX"));
		Game.press(Game.FIRE);
		Game.frames(10);
		assertNull(Game.spriteField(Game.player(), "carried"));
		// Once dropped, the body lands on floor row 159, the row the player stands on.
		assertEquals(159, Game.spriteInt(body, "posY") >> 8);
	}

	@Test
	public void zeroSwitchesBetweenShotsAndThrownGadgets() throws Exception {
		Game.level(0);
		// Key code 48 is the 0 key; it flips Sprite.mode between 0, shots, and 1, thrown gadgets.
		Game.press(48);
		assertEquals(1, Game.get("Sprite", "mode"));
		Game.press(Game.FIRE);
		// The throw uses one from the stock, leaving 2.
		assertEquals(2, Game.get("Sprite", "stock"));
		Object gadget = Game.find(13);
		assertEquals(1, Game.spriteInt(gadget, "type"));
		// Forty frames let the thrown gadget finish, so the find after the switch meets the shot
		// and not it.
		Game.frames(40);
		Game.press(48);
		assertEquals(0, Game.get("Sprite", "mode"));
		Game.press(Game.FIRE);
		assertEquals(8, Game.get("Sprite", "charge"));
		Object shot = Game.find(13);
		assertEquals(0, Game.spriteInt(shot, "type"));
		assertTrue(Game.spriteInt(shot, "velX") > 0);
		// the reload bar must fill before the next shot
		Game.press(Game.FIRE);
		assertEquals(8, Game.get("Sprite", "charge"));
	}

	@Test
	public void aLaserThatIsOnBlocksTheWayAndRaisesTheAlarm() throws Exception {
		Game.level(1);
		// From x 110 the walk after the laser comes on stays short of x 128.
		Game.walkTo(110, 100);
		laserOn();
		Game.walk(Game.RIGHT, -1, 20);
		assertTrue(Game.playerX() < 128);
		// The alarm shows as a running timer bar and as pure red, 0xff0000, in the first entry of
		// the line buffer.
		assertTrue(Game.getInt("timerBarLength") > 0);
		assertEquals(0xff0000, ((int[]) Game.get("GameScreen", "lineBuffer"))[0]);
	}

	@Test
	public void anAlarmInATimedChallengeLevelFailsIt() throws Exception {
		// Level index 2 in mode 2, challenge, which runs this level timed.
		Game.level(2, 2);
		assertTrue((Boolean) Game.get("GameScreen", "timedMode"));
		Game.walkTo(80, 100);
		laserOn();
		// State 13 is the failure screen: the alarm alone fails the level here, with no loss of
		// energy.
		assertTrue(Game.walk(Game.RIGHT, 13, 60));
	}

	@Test
	public void holdingFireAtTheDoorPicksItsLockAndOpensIt() throws Exception {
		Game.level(2);
		// At x 234 the player stands at this level's door, sprite kind 2.
		Game.walkTo(234, 400);
		Object door = Game.find(2);
		// FIRE is held, not pressed, since the test name ties picking the lock to holding fire.
		Game.hold(Game.FIRE);
		Game.frames(10);
		assertTrue((Boolean) Game.get("Sprite", "picking"));
		// After 10 held frames the gauge reads 10, one step per frame.
		assertEquals(10, Game.get("Sprite", "gauge"));
		// While being picked, the door is both the highlighted and the active sprite.
		assertEquals(Game.spriteInt(door, "index"), Game.getInt("highlightIndex"));
		assertEquals(Game.getInt("highlightIndex"), Game.getInt("activeSpriteIndex"));
		// Forty more frames, fifty in all, finish the pick; the door then stops being active and
		// the way to the exit is open.
		Game.frames(40);
		Game.release(Game.FIRE);
		assertFalse((Boolean) Game.get("GameScreen", "doorClosed"));
		assertFalse((Boolean) Game.spriteField(door, "active"));
		assertTrue(Game.walkToExit());
	}

	@Test
	public void theExitWaitsForAllGoalItems() throws Exception {
		Game.level(4);
		// One walk frame at a time until the first goal item is counted.
		while ((Integer) Game.get("Sprite", "goalCount") == 0) {
			Game.walk(Game.RIGHT, -1, 1);
		}
		assertEquals(4, Game.getInt("bonusBarLevel"));
		// the sixth item hangs over the way, out of reach of a walk
		Game.walk(Game.RIGHT, 18, 400);
		// The walk doesn't reach state 18, the score table, because the exit waits for all six
		// items: play (11) goes on with five, showing hint 23.
		assertEquals(11, Game.state());
		assertEquals(5, Game.get("Sprite", "goalCount"));
		assertEquals(23, Game.getInt("hintIndex"));
		// Back left to x 436 or less, under the hanging item, where one frame of UP collects it.
		while (Game.playerX() > 436) {
			Game.walk(Game.LEFT, -1, 1);
		}
		Game.walk(Game.UP, -1, 1);
		Game.frames(20);
		assertEquals(6, Game.get("Sprite", "goalCount"));
		assertTrue(Game.walkToExit());
	}

	@Test
	public void aRetryStartsAtTheCheckpointWithTheItemsItHad() throws Exception {
		Game.level(4);
		// By x 320 a checkpoint has been passed; the retry below puts the player back at x 308.
		Game.walkTo(320, 300);
		assertTrue(Game.getInt("checkpoint") > 0);
		Object player = Game.player();
		// With energy 1 the next hit fails the level, state 13.
		player.getClass().getField("energy").setInt(player, 1);
		assertTrue(Game.walk(Game.RIGHT, 13, 300));
		// Ten frames before LEFT_SOFT, the retry key on the failure screen.
		Game.frames(10);
		Game.press(Game.LEFT_SOFT);
		assertTrue(Game.until(11, 200));
		assertEquals(308, Game.playerX());
		// The four goal items held at the checkpoint are back after the retry.
		assertEquals(4, Game.get("Sprite", "goalCount"));
	}

	@Test
	public void hintsAndTheCutsceneOfLevelThreeShowWhatTheyName() throws Exception {
		Game.level(0);
		// Passing x 106 on the first level shows hint 20.
		Game.walkTo(106, 100);
		assertEquals(20, Game.getInt("hintIndex"));
		Game.level(2);
		// State 20 is the cutscene; 12 frames in it centres on pixel x 224, and the focus is back
		// at -1 once play resumes.
		assertTrue(Game.walk(Game.RIGHT, 20, 200));
		Game.frames(12);
		assertEquals(224, Game.getInt("focusPixelX"));
		assertTrue(Game.until(11, 100));
		assertEquals(-1, Game.getInt("focusPixelX"));
		// Walking on to x 200 after the cutscene stays in play, state 11.
		Game.walkTo(200, 100);
		assertEquals(11, Game.state());
	}

	@Test
	public void anNpcOpensItsDialogAndStaysStandingWhenCloseable() throws Exception {
		Game.level(0);
		// A raw hold and frame rather than Game.walk, which presses RIGHT_SOFT in state 19 and
		// would skip the dialog under test.
		for (int i = 0; i < 50 && Game.state() != 19; i++) {
			Game.hold(Game.RIGHT);
			Game.frames(1);
		}
		Game.release(Game.RIGHT);
		assertEquals(19, Game.state());
		Object npc = Game.get("GameScreen", "dialogSprite");
		// Each FIRE moves the dialog on, up to 200 presses, until play resumes.
		for (int i = 0; i < 200 && Game.state() == 19; i++) {
			Game.press(Game.FIRE);
		}
		assertEquals(11, Game.state());
		// The NPC stays active after its dialog, only marked dismissed.
		assertTrue((Boolean) Game.spriteField(npc, "active"));
		assertTrue((Boolean) Game.spriteField(npc, "dismissed"));
	}

	@Test
	public void cutscenesTwelveAndFifteenEndInAnEffectAndADroppingGuard() throws Exception {
		Game.level(3);
		assertTrue(Game.walk(Game.RIGHT, 20, 200));
		// Eight frames into cutscene twelve the player's type is 3.
		Game.frames(8);
		assertEquals(3, Game.spriteInt(Game.player(), "type"));
		assertTrue(Game.until(11, 100));
		// Kind 16 is the effect that cutscene twelve leaves behind.
		assertNotNull(Game.find(16));
		Game.level(5);
		assertTrue(Game.walk(Game.RIGHT, 20, 200));
		assertTrue(Game.until(11, 100));
		// Kind 18 is the guard that drops in cutscene fifteen; in 40 frames it lands on floor row
		// 159 and has hurt the player.
		Object guard = Game.find(18);
		Game.frames(40);
		assertEquals(159, Game.spriteInt(guard, "posY") >> 8);
		assertTrue(Game.spriteInt(Game.player(), "energy") < 9);
	}

	@Test
	public void shadowsHideThePlayerAndOverlaysAreFlagged() throws Exception {
		Game.level(0);
		// At x 160 on the first level the player stands in a shadow, shown by the player's
		// dismissed flag, and by x 190 is out of it again.
		Game.walkTo(160, 300);
		assertTrue((Boolean) Game.spriteField(Game.player(), "dismissed"));
		Game.walkTo(190, 30);
		assertFalse((Boolean) Game.spriteField(Game.player(), "dismissed"));
		Game.level(3);
		Game.frames(2);
		// On level index 3, two frames in, a kind 10 sprite carries the overlay flag.
		assertTrue((Boolean) Game.spriteField(Game.find(10), "overlay"));
	}

	@Test
	public void levelSixCountsDownAndScrollsFreely() throws Exception {
		Game.level(5);
		// countdownEnd holds the level's ninety seconds, and cameraMode 1 is the free scrolling
		// this level uses.
		assertEquals(90L, Game.get("GameScreen", "countdownEnd"));
		assertEquals(1, Game.getInt("cameraMode"));
		Game.walkTo(120, 100);
		// A camera x that is no multiple of 176, the screen width, shows the view isn't moving
		// screen by screen.
		assertTrue(Game.getInt("cameraX") % 176 != 0);
		// ninety seconds later
		Game.set("GameScreen", "elapsedBase", System.currentTimeMillis() - 90000L);
		// Two frames for the clock to be read and the failure screen, state 13, entered.
		Game.frames(2);
		assertEquals(13, Game.state());
		// a retry runs the whole countdown again from the clock where the level failed
		Game.frames(10);
		Game.press(Game.LEFT_SOFT);
		assertTrue(Game.until(11, 200));
		Game.frames(30);
		assertEquals(11, Game.state());
		// Thirty frames into the retry the seconds shown still sit a full 90 below countdownEnd,
		// so no time from before the failure counts.
		assertEquals(90, Game.getInt("countdownEnd") - Game.getInt("lastShownSeconds"));
	}

	@Test
	public void challengeAutoplayWalksThePlayerOn() throws Exception {
		Game.level(1, 2);
		// Level index 1 in challenge mode turns autoplay on, so ten frames with no key held move
		// the player more than 20 pixels.
		assertTrue((Boolean) Game.get("GameScreen", "autoPlay"));
		int x = Game.playerX();
		Game.frames(10);
		assertTrue(Game.playerX() > x + 20);
	}
}
