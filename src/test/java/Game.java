import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode. The frame loop is stopped and each frame
 * is painted by hand, so a test takes no wall-clock time per frame. The game's statics live in
 * the MIDlet's class loader and are reached by name.
 */
final class Game {
	/**
	 * Key codes as the canvas receives them. Digit keys arrive as their character codes, so 48 is
	 * '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Object canvas;
	static ClassLoader loader;
	static Object screen, graphics;
	static Method paint, keyPressed, keyReleased;

	static void start() throws Exception {
		// All tests share one emulator and one MIDlet, so game statics carry over from test to
		// test; start runs only once.
		if (canvas != null) {
			return;
		}
		// Headless.main returns before the MIDlet exists, so the loop below polls for it, for up
		// to 200 x 50 ms = 10 s.
		Headless.main(new String[] {"--appclasspath", "target/classes", "SC3", "--propertiesjad", "target/SC3.jad"});
		for (int i = 0; i < 200 && canvas == null; i++) {
			Thread.sleep(50);
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				// Must be set before get(), because field() loads the game's classes through this
				// loader.
				loader = midlet.getClass().getClassLoader();
				canvas = get("SC3", "canvas");
			}
		}
		// the loop runs on by itself until it is paused here
		while (((Integer) get("GameScreen", "stateTicks")) < 2) {
			// Gives the game's own loop two ticks before it is paused.
			Thread.sleep(20);
		}
		set("GameScreen", "paused", true);
		// Lets a frame already running on the game's own thread finish before this thread paints.
		Thread.sleep(300);
		Class<?> c = canvas.getClass();
		// Graphics comes from the MIDlet's loader, because the same class from the test's loader
		// would not match the parameter type.
		paint = method(c, "paint", loader.loadClass("javax.microedition.lcdui.Graphics"));
		keyPressed = method(c, "keyPressed", int.class);
		keyReleased = method(c, "keyReleased", int.class);
		Class<?> image = loader.loadClass("javax.microedition.lcdui.Image");
		// paint draws into this 176x208 image, so lit() can read its pixels back.
		screen = image.getMethod("createImage", int.class, int.class).invoke(null, 176, 208);
		graphics = image.getMethod("getGraphics").invoke(screen);
	}

	private static Method method(Class<?> c, String name, Class<?> arg) throws Exception {
		Method m = c.getDeclaredMethod(name, arg);
		m.setAccessible(true);
		return m;
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get("GameScreen", name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	/** How many pixels of the rectangle on the screen are not black. */
	static int lit(int x, int y, int w, int h) throws Exception {
		int[] rgb = new int[w * h];
		screen.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class,
		  int.class).invoke(screen, rgb, 0, w, x, y, w, h);
		int n = 0;
		for (int c : rgb) {
			// Alpha is masked off, so an opaque black pixel such as 0xff000000 counts as unlit.
			n += (c & 0xffffff) != 0 ? 1 : 0;
		}
		return n;
	}

	static int state() throws Exception {
		return getInt("state");
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			set("GameScreen", "frameTimeMillis", System.currentTimeMillis());
			paint.invoke(canvas, graphics);
		}
	}

	/** Runs frames until the game is in the state, at most max of them; false if it never was. */
	static boolean until(int state, int max) throws Exception {
		// Checks before painting, so it returns true at once, with no frame, when already in the
		// state; one last check follows max frames.
		for (int i = 0; i < max; i++) {
			if (state() == state) {
				return true;
			}
			frames(1);
		}
		return state() == state;
	}

	static void hold(int key) throws Exception {
		keyPressed.invoke(canvas, key);
	}

	static void release(int key) throws Exception {
		keyReleased.invoke(canvas, key);
	}

	/** A press that lasts one frame, then a frame with the key up. */
	static void press(int key) throws Exception {
		// Every press costs two frames.
		hold(key);
		frames(1);
		release(key);
		frames(1);
	}

	static Object spriteField(Object sprite, String name) throws Exception {
		Field f = sprite.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(sprite);
	}

	static int spriteInt(Object sprite, String name) throws Exception {
		return ((Number) spriteField(sprite, name)).intValue();
	}

	static void openPopup(int text) throws Exception {
		Method m = loader.loadClass("GameScreen").getDeclaredMethod("openPopup", int.class);
		m.setAccessible(true);
		m.invoke(null, text);
	}

	/** Reads the saved records back into the game, as start-up does. */
	static void loadRecords() throws Exception {
		Method m = loader.loadClass("GameScreen").getDeclaredMethod("loadRecords");
		m.setAccessible(true);
		m.invoke(null);
	}

	/**
	 * To the main menu: through the start-up screens the first time (the sound question answered
	 * No), else through the pause menu's quit question while a level is loaded.
	 */
	static void toMenu() throws Exception {
		start();
		// A loaded level is left through the quit question (183), which LEFT_SOFT confirms.
		if (get("GameScreen", "player") != null) {
			openPopup(183);
			press(LEFT_SOFT);
		}
		// Once strings and sound players exist, start-up is over, so the menu state 5 is set
		// directly and redrawn.
		if (get("GameScreen", "stringTable") != null && get("GameScreen", "soundPlayers") != null) {
			set("GameScreen", "state", 5);
			set("GameScreen", "redrawNeeded", true);
		}
		set("GameScreen", "lastMenuCursor", 0);
		// The cursor starts on item 0, which choose() and the DOWN counts in tests rely on.
		for (int i = 0; i < 400 && state() != 5; i++) {
			// State 30 is the sound question; RIGHT_SOFT answers No.
			if (state() == 30) {
				press(RIGHT_SOFT);
			}
			frames(1);
		}
		frames(1);
	}

	/** New game in the mode (0 normal, 1 hard, 2 challenge), up to where play takes keys. */
	static void newGame(int mode) throws Exception {
		toMenu();
		press(FIRE);
		// With progress to lose the game asks first; LEFT_SOFT accepts.
		if (state() == 30) {
			press(LEFT_SOFT);
		}
		// The mode is the number of DOWN presses from the first entry.
		for (int i = 0; i < mode; i++) {
			press(DOWN);
		}
		press(FIRE);
		// The result is ignored; callers check the state themselves.
		until(11, 200);
		// the opening wipe swallows keys
		frames(8);
	}

	static void level(int level) throws Exception {
		level(level, 0);
	}

	/**
	 * Loads the level (0-6) through Continue and the level select, with every level open and the
	 * mode as a saved game gives it.
	 */
	static void level(int level, int mode) throws Exception {
		toMenu();
		set("GameScreen", "highestLevel", 7);
		set("GameScreen", "gameMode", mode);
		set("GameScreen", "menuCursor", 1);
		set("GameScreen", "lastMenuCursor", 1);
		// highestLevel 7 opens every level, and the cursor values put FIRE on Continue.
		press(FIRE);
		// The level index is the number of DOWN presses from the first entry of the level select.
		for (int i = 0; i < level; i++) {
			press(DOWN);
		}
		press(FIRE);
		until(11, 200);
		frames(8);
	}

	/**
	 * Holds the key for at most max frames or until the game is in the state, pressing it again
	 * each frame as a phone's key repeat does; dialogs are skipped.
	 */
	static boolean walk(int key, int state, int max) throws Exception {
		for (int i = 0; i < max && state() != state; i++) {
			if (state() == 19) {
				press(RIGHT_SOFT);
			}
			hold(key);
			frames(1);
		}
		// Runs even when max is 0 or the state was already reached, so the key is never left held.
		release(key);
		return state() == state;
	}

	static Object player() throws Exception {
		return get("GameScreen", "player");
	}

	static int playerX() throws Exception {
		// posX has 8 fraction bits: 0x2400 >> 8 = 36 pixels.
		return spriteInt(player(), "posX") >> 8;
	}

	/** The first active sprite of the kind, or null. */
	static Object find(int kind) throws Exception {
		for (Object s : (Object[]) get("GameScreen", "sprites")) {
			if (s != null && spriteInt(s, "kind") == kind && (Boolean) spriteField(s, "active")) {
				return s;
			}
		}
		return null;
	}

	/** Walks right until the player has passed x, at most max frames. */
	static void walkTo(int x, int max) throws Exception {
		for (int i = 0; i < max && playerX() < x; i++) {
			// -1 serves as no target state, so each call holds RIGHT for one frame.
			walk(RIGHT, -1, 1);
		}
	}

	/** Walks right through the level until it is complete. */
	static boolean walkToExit() throws Exception {
		// State 18 is the score table shown at the exit.
		return walk(RIGHT, 18, 2000);
	}
}
