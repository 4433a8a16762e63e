/*
 * Runs the whole game on one full-screen canvas. A thread asks for a repaint about every 80 ms.
 * Each paint reads the keys, runs one step of a state machine selected by state, then advances
 * stateTicks. States cover splash and boot loading, menus, options, help, credits, level play,
 * pause, dialogs, cutscenes and score tables. A level is loaded over several frames from packed
 * resource files. drawWorld then scrolls a tile map cached in a wrap-around off-screen buffer,
 * updates and draws sprites and paints the HUD. Images are stored in a compact form and rebuilt as
 * PNG bytes at load time, optionally with another palette or mirrored.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


/**
 * Only the canvas callbacks, the constructor and run are instance methods; everything else is
 * static state and helpers that Sprite and SpriteFrames read and write directly.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private static int mapFlags;
    /**
     * Map tile sheets: renderTiles draws byte 1 of a cell from tilesetA and byte 0 from tilesetB.
     * The matching Flipped images, built mirrored at load, serve cells whose high bit is set.
     */
    static Image tilesetA, tilesetB;
    /**
     * Tiles per sheet row (sheet width / 8), used to turn a tile number into its 8x8 source
     * position; tile 19 on a 16-column sheet sits at x 24, y 8.
     */
    private static int tilesetAColumns, tilesetBColumns;
    static Image doorImage;
    /**
     * Two bytes per map cell, row by row, indexed through tileOffset; the low 7 bits pick a tile,
     * 127 means empty and the high bit mirrors the tile.
     */
    public static byte[] mapCells;
    /**
     * Indexed by tile number: the high nibble is the collision shape read by collidesWithMap, the
     * low nibble the value getTileAttribute returns.
     */
    public static byte[] tileAttributes;
    static int mapWidth, mapHeight;
    /**
     * 184x184 wrap-around cache of map tiles, one tile wider and taller than the 176-pixel view,
     * so a scroll needs only the newly exposed row or column drawn. drawMenuItems also borrows it
     * for pre-drawn menu entries, which is why it sets mapDirty.
     */
    private static Image frameBuffer;
    private static Graphics bufferGraphics;
    private static int bufferWidth, bufferHeight;
    /**
     * Inclusive tile rectangle currently held in frameBuffer; drawMap compares it with the
     * camera's rectangle to find what to render.
     */
    private static int cachedTileX0, cachedTileY0, cachedTileX1, cachedTileY1;
    /**
     * When set, the next drawMap renders the whole visible tile range again instead of only the
     * scrolled edges.
     */
    static boolean mapDirty;
    /**
     * Rectangle in map pixels (left, top, right, bottom); layer-0 tiles strictly inside it are
     * neither drawn nor solid unless doorClosed is set.
     */
    static short[] doorBounds;
    static boolean doorClosed = true;
    /**
     * drawMap paints doorImage only while highlightIndex and activeSpriteIndex are equal and not
     * -1; drawWorld sets activeSpriteIndex back to -1 when that sprite is stored away.
     */
    static int highlightIndex = -1;
    static int activeSpriteIndex = -1;
    /**
     * Picked by drawWrappedText from the position of textColorImage inside textColorImages; those
     * images are only compared, never drawn.
     */
    static final int[] colorPalette = {60928, 11847093, 16711680, 3158064, 1};
    static boolean paused;

    public static int currentLevel;
    static byte[] levelData;
    static int spriteCount;
    /**
     * Slots below spriteCount belong to the level's sprite records and are filled and emptied as
     * sprites enter and leave the view. drawWorld updates the 15 extra slots after them and resets
     * each one once it goes inactive.
     */
    static Sprite sprites[];
    static short[][] spriteBounds;
    /**
     * Start of each sprite's record in levelData; Sprite.load and Sprite.store use it so a
     * sprite's state survives being dropped out of view.
     */
    static int[] spriteDataOffsets;
    static int gameMode;

	static boolean musicEnabled, sfxEnabled = true, hintsEnabled = true;
	static int menuCursor, lastMenuCursor;
	/**
	 * The clock shows (frameTimeMillis - elapsedBase) / 1000. While play is held, segmentStartTime
	 * marks the start of the hold, and elapsedBase is moved forward by the held time on return, so
	 * pauses, dialogs and cutscenes do not count.
	 */
	static long elapsedBase,
	  segmentStartTime;
	static int lastShownSeconds;

	/**
	 * One best score per level, stored as 16-bit values, low byte first, in saveBuffer bytes 0 to
	 * 13.
	 */
	public static int[] bestScores = new int[7];
	public static int hintTicks;
	public static int checkpoint;
	public static int comboCount;
	public static int bonusCount;
	public static int scoreBuffer;
	/**
	 * One flag per sprite index; a set flag makes playCutscene skip that sprite's script.
	 * playCutscene writes the snapshot, and updateLoading copies the live array into it at level
	 * start.
	 */
	public static byte[] clearedFlags = new byte[96];
	public static byte[] clearedFlagsSnapshot = new byte[96];
	public static boolean retryAtCheckpoint;
	/**
	 * Clock second at which the level is lost; -1 turns the countdown off.
	 */
	public static long countdownEnd;
	public static int loadProgress;
	public static int highestLevel;
	public static boolean autoPlay;
	public static boolean timedMode;
	public static int timeRemaining;
	public static int difficultyVariant;
	public static boolean cheatEnabled;
	public static int cheatKeyIndex;
	// key sequence that unlocks the cheat mode on the main menu
	public static final int[] cheatKeyMasks = {32, 8192, 2048, 128};

	public static Graphics screenGraphics;
	static boolean running = true;
	/**
	 * Transitions set stateTicks to -1 because paint adds one after updateState, so the new state
	 * first runs with 0.
	 */
	static int stateTicks, previousStateTicks;
	public static long frameTimeMillis;
	/**
	 * Boot runs 32, 31, 0, 1, 26, then popup 3, then loading state 2, then the main menu 5.
	 */
	public static int state = 32;
	public static int returnState;
	public static int pausedState;
	public static boolean cutsceneActive;
	public static boolean resumeRequested;
	static Image splashImage;
	static int popupId;

	private static int helpPage;
	private static int creditsPage;

	static boolean cameraFree = false;
	public static Sprite cameraTarget;

	public static int cameraMode = 0;
	public static int cameraX = -1, cameraY = -1;
	public static boolean cameraMoved;
	/**
	 * -1 makes updateCamera follow cameraTarget; otherwise the view's top-left sits on this map
	 * pixel, which cutscene scripts set from tile coordinates.
	 */
	private static int focusPixelX = -1, focusPixelY;

	public static Sprite pendingSprite;

	private static short eventCount;
	private static byte[][] eventScripts;
	private static byte[] currentScript;
	/**
	 * Number of the first script entry not yet used up; each entry is 8 bytes.
	 */
	private static int scriptPos = 0;

	public static boolean restoring;
	static Sprite player;

	private static int shakeOffset, pulseFrame;

	public static Image fadeImage;

	/**
	 * Multiplied by the totals in scoreParts 8 to 15 to give the score table rows; only the last
	 * row adds points.
	 */
	static final int[] scoreWeights = {-1, -3, -6, -5, -10, -15, -100, 10};
	/**
	 * Slots 0 to 7 collect changes during play; case 11 adds them into slots 8 to 15, which the
	 * score table reads.
	 */
	public static int[] scoreParts = new int[16];
	public static boolean scoreChanged;
	/**
	 * 10 * 9 = 90: the time row of the score table does not go below -90.
	 */
	public static final int scoreCap = scoreWeights[7] * 9;

	public static Sprite dialogSprite;
	public static int dialogPhase;
	/**
	 * textPos counts the characters of the current dialog string already paged past;
	 * drawWrappedText sets textTarget to where the next page starts.
	 */
	public static int textPos, textTarget;

	static int hintTimer, hintIndex;

	public static int animStartTick;
	public static int textRenderMode;
	static final Font font = Font.getFont(
	  Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private static boolean redrawNeeded;

	private static int flashPhase, markerX, markerScreenX, markerScreenY;
	static Image logoImage, footerImage;
	/**
	 * Bit set of HUD parts drawStatusBar must redraw; it clears them after drawing. 175 is the
	 * value used to ask for a full redraw, and it also forces the clock digits.
	 */
	public static int hudDirtyFlags;
	static int bonusBarLevel;
	static long bonusStartTick;
	static int flashTicks;
	static boolean hudDrawing;
	public static Image hudImage;

	public static Image textColorImage;
	public static Image[] textColorImages;
	static byte[] imageData;
	/**
	 * 23 banks of decoded sprite images, filled by loadNextResource; a bank holds up to three
	 * palette variants, each followed by its mirror when the bank asks for one.
	 */
	public static Image[][] spriteImageBank = new Image[23][];

	/**
	 * Per-bank load rules read by loadNextResource. Bit 31 adds mirrored copies, bits 24 to 30
	 * give the bank and bits 16 to 18 which palette variants to decode. Bits 8 to 15 set the
	 * bank's array length. The low byte is 0xff for banks loaded at boot, or a mask of levels
	 * otherwise.
	 */
	static final int[] bankEnableFlags = {-1962735873, -1962670568, -1979513089, -1979447784, -2113862913, 50397951,
	  83952383, 67174945, -2046754049, 117506815, -2013199617, -1996422538, -1946090910, -1929313684, -1912536552,
	  -1895759358, -1878981889, -1862204925, 302056071};
	static SpriteFrames[] spriteDefs;
	static byte[] typeCounts;
	private static final int FADE_LINE_COUNT = 24;
	/**
	 * 48 frames: 24 for each sweep of drawFade.
	 */
	private static final int FADE_TOTAL_TICKS = FADE_LINE_COUNT * 2;
	public static String[] stringTable;
	/**
	 * Record layout: bytes 0 to 13 best scores, 14 highest level, 15 game mode, 16 set once the
	 * last level is reached; all 800 bytes are written.
	 */
	public static byte[] saveBuffer = new byte[800];

	public static int keysDown;
	public static int keysPressedNow;
	public static int keysReleasedNow;
	public static int tapKeys;
	/**
	 * Double-tap tracking: lastTapMask is the last pressed mask, tapTicks counts frames since it,
	 * prevKeysDown is last frame's keysDown.
	 */
	private static int lastTapMask, prevKeysDown, tapTicks;
	public static boolean cheatActive = false;
	static int timerBarLength;
	/**
	 * Up to five queued lines of five ints each: colour, x1, y1, x2, y2.
	 */
	public static int[] lineBuffer = new int[25];
	public static int lineCount;
	/**
	 * Cumulative end offsets of the entries in the packed file opened last; valid only until
	 * closeStream clears it.
	 */
	static byte[] offsetTable;
	static int tableEntryCount = 0;
	static Player[] soundPlayers = null;
	static int currentSoundIndex = -1;
	// the track hideNotify stopped, started again by showNotify
	static int resumeSoundIndex = -1;
	static Image tilesetAFlipped, tilesetBFlipped;

	// state of the PNG encoder
	static int pngWidth = 0, pngHeight = 0, bitDepth = 0, paletteSize = 0, hasTransparency = 0;
	static int imageDataSize = 0, transChunkSize = 0, pngSize = 0, trailerOffset = 0, writePos = 0;
	static int[] crcTable;
	static byte[] pngBuffer = null;

	public GameScreen() {
		Sprite.counter = 0;
	}


	/**
	 * Keys are sampled before the state step, so a press shows in keysPressedNow for one step
	 * only. stateTicks grows after the step, so states that set it to -1 start at 0.
	 */
	protected final void paint(Graphics g) {
		screenGraphics = g;
		updateKeys();
		updateState();
		stateTicks++;
	}

	/**
	 * Each frame starts at frameTimeMillis and waits until 80 ms have passed, about 12 frames a
	 * second. The loop ends when running is cleared by the quit popup, then
	 * SC3.instance.destroyApp(true) is called.
	 */
	public final void run() {
		while (running) {
			if (paused) {
				Thread.yield();
			} else {
				frameTimeMillis = System.currentTimeMillis();
				repaint();
				do {
					Thread.yield();
				} while (System.currentTimeMillis() < frameTimeMillis + 80);
			}
		}
		SC3.instance.destroyApp(true);
	}

	/**
	 * Mask 5 holds the bits mapKey gives codes -1/1/50 and -3/2/52 and moves up; mask 10 those of
	 * -2/6/56 and -4/5/54 and moves down. Adding itemCount before the modulo wraps -1 to the last
	 * item: 0 - 1 + 7 = 6 with seven items.
	 */
	private static void moveMenuCursor(int itemCount) {
		int moveDir = -1;
		if (isKeyPressed(5)) {
			menuCursor--;
		} else if (isKeyPressed(10)) {
			menuCursor++;
			moveDir = 1;
		}
		// On the main menu with no level reached, item 1 is stepped over in the direction of
		// travel. With no key pressed moveDir stays -1, so a cursor resting on 1 moves to 0.
		if (state == 5 && highestLevel == 0 && menuCursor == 1) {
			menuCursor += moveDir;
		}
		menuCursor += itemCount;
		menuCursor %= itemCount;
	}

	/**
	 * case 30 returns to returnState when the second choice is taken.
	 */
	private static void openPopup(int textIndex) {
		popupId = textIndex;
		returnState = state;
		state = 30;
	}

	/**
	 * Runs one frame of the current screen. Most screens switch by setting state and stateTicks =
	 * -1, so the next screen starts at tick 0.
	 */
	private static void updateState() {
		final int oldState = state;
		switch (state) {
		// When drawFade reports done, the text screen follows.
		case 0:
			if (drawFade(stateTicks)) {
				redrawNeeded = true;
				state = 1;
				stateTicks = -1;
			}
			break;

		case 1:
			// The six 1x1 images serve only as colour tokens for drawWrappedText. Strings and
			// sprite definitions are loaded here because every later screen reads them.
			if (stateTicks == 0) {
				textColorImages = new Image[6];
				for (int i = 0; i < 6; i++) {
					textColorImages[i] = Image.createImage(1, 1);
				}
				textColorImage = textColorImages[0];
				if (stringTable == null) {
					loadStrings();
				}
				loadSpriteDefs();
			} else if (stateTicks == 1) {
				loadProgress = 100;
				drawProgressBar();
				logoImage = loadImageStrip("/b1.bin", 20, 1, false)[0];
				redrawNeeded = true;
			} else if (redrawNeeded) {
				clearScreen();
				if (stateTicks < 30) {
					drawWrappedText(stringTable[0], 20, 20, 136, 2);
				} else {
					drawWrappedText(stringTable[1], 20, 20, 136, 2);
					redrawNeeded = false;
				}
			}
			if (stateTicks >= 59) {
				state = 26;
				stateTicks = -1;
				redrawNeeded = true;
			}
			break;
		// Boot loading does one step per frame, so the progress bar updates between steps.
		case 2:
			try {
				screenGraphics.drawString("" + loadProgress, 0, 0, 0);

				if (redrawNeeded) {
					clearScreen();
					drawFade(FADE_TOTAL_TICKS);
					redrawNeeded = false;
				}
				System.gc();
				if (stateTicks == 0) {
					loadProgress = 0;
				} else if (stateTicks == 1) {
					bufferWidth = 184;
					bufferHeight = 184;
					frameBuffer = Image.createImage(bufferWidth, bufferHeight);
					bufferGraphics = frameBuffer.getGraphics();
					loadProgress = 15;
				} else if (stateTicks == 2) {
					loadSounds();
					loadRecords();
					loadProgress = 20;
					Sprite.counter = 0;
				} else if (stateTicks == 3) {
					// Tick 3 repeats: stateTicks-- cancels paint's increment until
					// loadNextResource reports every boot bank decoded. Each call decodes one
					// image, and Sprite.counter counts the calls.
					if (!loadNextResource()) {
						loadProgress += 3;
						stateTicks--;
					}
					Sprite.counter++;
				} else if (stateTicks == 4) {
					loadProgress = 90;
				} else if (stateTicks == 5) {
					state = 5;
					stateTicks = -1;
					redrawNeeded = true;
					if (logoImage == null) {
						logoImage = loadImageStrip("/b1.bin", 19, 1, false)[0];
					}
					loadProgress = 100;
				}
				drawWrappedText(stringTable[186], 63, 163, 176, 1);
				drawProgressBar();
				System.gc();
			} catch (Exception e) {
			}
			break;
		case 5:
			if (stateTicks == 2) {
				playSound(7);
			}
			drawMenuItems(178, 7, 121, 70);
			// The four keys in cheatKeyMasks must be pressed in order; any other key restarts the
			// sequence.
			if (isKeyPressed(cheatKeyMasks[cheatKeyIndex])) {
				cheatKeyIndex++;
				if (cheatKeyIndex >= 4) {
					cheatKeyIndex = 0;
					cheatEnabled = true;
					playSound(0);
				}
			} else if (anyKeyPressed()) {
				cheatKeyIndex = 0;
			}
			cheatActive = cheatEnabled;
			if (isKeyPressed(1179648)) {
				redrawNeeded = true;
				switch (menuCursor) {
				case 0:
					// Once a level has been reached, starting a new game asks first through popup
					// 181, because case 21 resets highestLevel.
					if (highestLevel > 0) {
						openPopup(181);
						break;
					}
					state = 21;
					retryAtCheckpoint = false;
					break;
				case 1:
					state = 17;
					break;
				case 2:
					returnState = 5;
					state = 15;
					break;
				case 3:
					if (soundPlayers != null) {
						stopSounds();
					}
					returnState = state;
					state = 8;
					break;
				case 4:
					state = 23;
					stateTicks = -1;
					break;
				// Starts the credits scroll with the text top at y 15.
				case 5:
					state = 6;
					redrawNeeded = true;
					bonusBarLevel = 15;
					timerBarLength = 0;
					loadProgress = 0;
					stateTicks = 0;
					break;
				case 6:
					openPopup(114);
					break;
				}
				playSound(0);
			} else {
				moveMenuCursor(7);
			}
			lastMenuCursor = menuCursor;
			break;
		case 6:
			{
				if (! redrawNeeded) {
					loadProgress++;
				}
				// stateTicks rises here and again in paint, so a page lasts about 16 frames; each
				// page moves the text 182 pixels up.
				stateTicks++;
				if (stateTicks > 30 || isKeyPressed(1179650)) {
					timerBarLength += 182;
					redrawNeeded = true;
					loadProgress = 0;
					creditsPage++;
					stateTicks = 0;
				}
				if (redrawNeeded) {
					redrawNeeded = false;
					clearScreen();
					flashTicks = drawWrappedText(stringTable[110], 0,
					  bonusBarLevel - timerBarLength, 176, 2) >> 16;
				}

				// The high half of drawWrappedText's result is the y below the last line. Once
				// that reaches 15 or less, after page 9 or on the back key, the credits end.
				if (isKeyPressed(65536) ||
					flashTicks <= bonusBarLevel ||
					creditsPage > 9) {
					state = 5;
					redrawNeeded = true;
					screenGraphics.setClip(0, 0, 176, 208);
					clearScreen();
					screenGraphics.setColor(60928);
					creditsPage = 0;
				}

				// Black bands over the top 15 and bottom 11 pixels hide text scrolled into them.
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 15);
				screenGraphics.setClip(0, 197, 176, 11);
				screenGraphics.fillRect(0, 197, 176, 11);
				screenGraphics.setColor(65280);
				break;
			}

		case 8:
			drawMenuItems(30, 3, 129, 176);
			if (isKeyPressed(1179648)) {
				redrawNeeded = true;
				if (menuCursor == 0) {
					sfxEnabled = ! sfxEnabled;
					if (! sfxEnabled) {
						try {
							if (soundPlayers != null) {
								stopSounds();
								if (soundPlayers[0] != null) {
									if (0 != currentSoundIndex) {
										soundPlayers[0].start();
										currentSoundIndex = 0;
									}
									soundPlayers[0].start();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						currentSoundIndex = -1;
					} else if (player == null) {
						playSound(7);
					}
				} else if (menuCursor == 1) {
					musicEnabled = !musicEnabled;
					playSound(0);
				} else if (menuCursor == 2) {
					hintsEnabled = ! hintsEnabled;
				}
			} else if (isKeyPressed(65536)) {
				// Leaving options goes to the main menu outside a level and to the pause menu
				// inside one, and writes the record store.
				state = player == null ? 5 : 12;
				redrawNeeded = true;
				saveRecords();
			} else {
				moveMenuCursor(3);
			}
			break;
		case 10:
			updateLoading();
			break;

		case 11:
			// In timed mode timeRemaining counts down one per frame once raiseAlarm sets it. The
			// frame whose old value is 1 ends the level, so 20 gives 20 frames.
			if (timedMode && timeRemaining > 0 && timeRemaining-- == 1) {
				state = 13;
				stateTicks = -1;
				break;
			}
			if (resumeRequested) {
				resumeRequested = false;
				stateTicks = - 1;
				state = 14;
			} else {
				drawWorld();
				// On the first play frame the loading time since segmentStartTime is added to
				// elapsedBase, so the clock starts at zero after loading.
				if (stateTicks == 0) {
					elapsedBase += frameTimeMillis
					  - segmentStartTime;
				}
				playWipe(true);
			}
			// The 131072 key (codes -6 and 21) opens the pause menu and remembers the state and
			// tick to resume.
			if (stateTicks > 1 && isKeyPressed(131072)) {
				pausedState = state;
				previousStateTicks = stateTicks;
				state = 12;
				redrawNeeded = true;
				segmentStartTime = frameTimeMillis;
			}
			// With the cheat on, a double tap of the 8192 key (code 57) finishes the level.
			if (cheatEnabled && wasKeyDoubleTapped(8192)) {
				stateTicks = - 1;
				state = 14;
			}

			// Per-frame score changes are folded into the totals only when something changed or
			// the level is ending. Slot 15 then holds the current energy and slot 8 the shown
			// seconds rather than sums.
			if (!scoreChanged && state != 14) {
				break;
			}
			for (int i = 0; i < 8; i++) {
				scoreParts[i + 8] += scoreParts[i];
				scoreParts[i] = 0;
			}
			scoreParts[15] = player.energy;
			scoreParts[8] = lastShownSeconds;
			scoreChanged = false;
			break;
		case 12:
			drawMenuItems(30, 6, 162, 176);
			if (gameMode == 2) {
				screenGraphics.setClip(0, 0, 176, 176);
				drawWrappedText(stringTable[178 + difficultyVariant],
				  0, 142, 176, 2);
			}

			// The 65536 key (codes -7 and 22) is turned into item 0 with Sprite.FIRE as the
			// pressed key.
			if (isKeyPressed(65536)) {
				menuCursor = 0;
				keysPressedNow = Sprite.FIRE;
			}

			if (isKeyPressed(1179648)) {
				redrawNeeded = true;
				if (menuCursor == 0) {
					// previousStateTicks - 1 offsets paint's increment, so play resumes at the
					// tick it left; the held time is added to elapsedBase so it does not count.
					stateTicks = previousStateTicks - 1;
					state = pausedState;
					hudDirtyFlags = 175;
					if (pausedState == 11) {
						if (stateTicks < 0) {
							elapsedBase = segmentStartTime;
						} else {
							elapsedBase += frameTimeMillis - segmentStartTime;
						}
					}
				} else if (menuCursor == 2) {
					returnState = state;
					state = 8;
					menuCursor = 0;
				} else if (menuCursor == 1) {
					returnState = state;
					state = 15;
				} else if (menuCursor == 3) {
					returnState = state;
					openPopup(182);
				} else if (menuCursor == 4) {
					openPopup(183);
				} else if (menuCursor == 5) {
					openPopup(114);
				}
			} else {
				moveMenuCursor(6);
			}
			break;
		case 13:
			if (stateTicks == 0) {
				segmentStartTime = frameTimeMillis;
			}
			// Nothing else runs during the 8-frame wipe; after it the level is released, and
			// player becomes null so this happens once.
			if (playWipe(false)) {
				break;
			}
			if (player != null) {
				loadProgress = 0;
				releaseLevel();
				System.gc();
				Thread.yield();
			}
			if (stateTicks >= 8) {
				clearScreen();
				drawWrappedText(stringTable[144], 0, 30, 176, 2);
			}
			if (isKeyPressed(131072)) {
				// A retry starts at the checkpoint only while one is set. restoring keeps the score
				// totals through the reload.
				retryAtCheckpoint = checkpoint > 0;
				stateTicks = -1;
				// scoreParts[14] counts retries, each costing 100 points in the score table.
				scoreParts[14]++;
				restoring = true;
				clearScreen();
				drawWrappedText(stringTable[186], 0, 165, 176, 2);
				screenGraphics.setClip(0, 0, 176, 176);
				state = 10;
				redrawNeeded = false;
				break;
			}
			if (isKeyPressed(65536)) {
				state = 5;
				stateTicks = -1;
				redrawNeeded = true;
				retryAtCheckpoint = false;
			}
			break;
		case 14:
			// Runs for one frame: frees the level, raises highestLevel if needed and moves on to
			// the score table.
			playSound(8);
			releaseLevel();
			currentLevel++;
			if (highestLevel < currentLevel) {
				highestLevel = currentLevel;
			}
			state = 18;
			stateTicks = -1;
			menuCursor++;
			break;
		case 15:
			{
				clearScreen();
				if (isKeyPressed(65536)) {
					helpPage = 0;
					state = returnState;
				} else {
					if (isKeyPressed(131074)) {
						helpPage++;
					} else if (isKeyPressed(1)) {
						helpPage--;
					}
					// Three help pages, 0 to 2, clamped; the arrows show which directions still
					// have pages.
					if (helpPage < 0) {
						helpPage = 0;
					}
					if (helpPage > 2) {
						helpPage = 2;
					}
					drawWrappedText(stringTable[111 + helpPage],
					  10, 4, 176, 1);
					if (helpPage > 0) {
						drawArrow(80, 194, 1);
					}
					if (helpPage < 2) {
						drawArrow(80, 202, 2);
					}
				}
				break;
			}
		case 17:
			retryAtCheckpoint = false;
			// Entries are the reached levels plus the next one, up to 7.
			drawMenuItems(30, highestLevel + (
			  (highestLevel < 7) ? 1 : 0), 132, 176);
			if (isKeyPressed(65536)) {
				state = 5;
				redrawNeeded = true;
			} else if (isKeyPressed(1179648)) {
				state = 10;
				redrawNeeded = true;
				currentLevel = menuCursor;
				stateTicks = - 1;
				playSound(0);
				clearScreen();
			} else {
				// With the cheat on, the 8192 key unlocks all seven levels.
				if (cheatEnabled && isKeyPressed(8192)) {
					highestLevel = 7;
					redrawNeeded = true;
				}
				moveMenuCursor(highestLevel + (
				  (highestLevel < 7) ? 1 : 0));
			}
			break;

		case 18:
			// Saving at tick 12 comes after the wipe, once drawScoreTable has updated bestScores
			// for the finished level.
			if (stateTicks == 12) {
				saveRecords();
			}
			if (playWipe(false)) {
				break;
			}
			drawScoreTable();
			// After the last level any key goes to the ending. Otherwise the level menu runs at
			// once in this frame on the new level, with Sprite.FIRE as the pressed key.
			if (anyKeyPressed()) {
				if (currentLevel >= 7) {
					stateTicks = -1;
					state = 22;
					break;
				}
				state = 17;
				menuCursor = currentLevel;
				redrawNeeded = false;
				keysPressedNow = Sprite.FIRE;
				updateState();
			}
			break;
		case 19:
			drawDialog();
			// When the dialog closes, play continues in nextState. State 14 becomes a resume
			// request, so the level-end path runs through state 11 and its score fold. The clock
			// keeps holding only when a cutscene (20) follows.
			if (! dialogSprite.active) {
				state = dialogSprite.nextState;
				if (state != 20) {
					elapsedBase += frameTimeMillis - segmentStartTime;
				}
				if (state == 14) {
					state = 11;
					resumeRequested = true;
				}
				hudDirtyFlags = 175;
				if (dialogSprite.closeable) {
					dialogSprite.active = true;
					dialogSprite.dismissed = true;
				}
				dialogSprite = null;
			} else if (isKeyPressed(65536)) {
				dialogSprite.phase = 4;
				textTarget = textPos = 0;
			} else if (dialogSprite.phase == 3 && anyKeyPressed()) {
				animStartTick = 0;
				redrawNeeded = true;
				if (textPos == textTarget) {
					dialogSprite.step++;
					textTarget = textPos = 0;
				} else {
					textPos = textTarget;
				}
				if (dialogSprite.step > dialogSprite.maxStep) {
					dialogSprite.phase = 4;
				}
			}
			break;

		case 20:
			// The back key sets cutsceneActive, and the loop below then runs playCutscene until
			// the script ends, all within this frame, with text drawing switched off.
			if (isKeyPressed(65536)) {
				cutsceneActive = true;
			}
			do {
				playCutscene();
			} while (cutsceneActive);
			break;
		case 21:
			drawMenuItems(30, 3, 133, 176);
			if (isKeyPressed(65536)) {
				state = 5;
				redrawNeeded = true;
			} else if (isKeyPressed(1179648)) {
				// Starting a mode resets highestLevel to 0 and begins at level 0.
				gameMode = menuCursor;
				currentLevel = 0;
				stateTicks = - 1;
				state = 10;
				redrawNeeded = true;
				playSound(0);
				highestLevel = 0;
			} else {
				moveMenuCursor(3);
			}
			break;
		case 22:
			if (player != null) {
				releaseLevel();
				System.gc();
				Thread.yield();
			}
			// The ending frees the level, then at tick 6 starts the credits with music.
			if (stateTicks == 6) {
				state = 6;
				redrawNeeded = true;
				bonusBarLevel = 15;
				timerBarLength = 0;
				loadProgress = 0;
				stateTicks = 0;
				playSound(7);
			}
			break;
		case 23:
			drawBestScores();
			if (isKeyPressed(65536)) {
				state = 5;
				redrawNeeded = true;
			}
			break;
		case 26:
			if (redrawNeeded) {
				redrawNeeded = false;
				clearScreen();
				screenGraphics.
				  drawImage(logoImage,
				  (176 - logoImage.getWidth()) /
				  2, (208 -
					  logoImage.getHeight()) / 2,
				  20);
			}
			if (stateTicks > 30) {
				logoImage = null;
				stateTicks = -1;
				redrawNeeded = true;
				openPopup(3);
			}
			break;
		case 27:
			if (redrawNeeded) {
				redrawNeeded = false;
				clearScreen();
				drawWrappedText(stringTable[2], 20, 30, 136, 2);
			}
			if (stateTicks > 30) {
				openPopup(3);
			}
			break;
		case 30:
			clearScreen();
			drawWrappedText(stringTable[popupId], 0, 69, 176, 2);
			// Keys 131072 and 65536 answer the popup, 131072 being the first choice.
			if (isKeyPressed(196608)) {
				boolean mainChoice = isKeyPressed(131072);
				// Popup 3 asks at boot whether sound should be on and sets both flags from the
				// answer; the other popups return on the second choice.
				if (popupId == 3) {
					clearScreen();
					state = 2;
					redrawNeeded = true;
					stateTicks = -1;
					musicEnabled = mainChoice;
					sfxEnabled = musicEnabled;
				} else if (!mainChoice) {
					state = returnState;
					redrawNeeded = true;
				} else {
					playSound(0);
					if (popupId == 181) {
						state = 21;
						retryAtCheckpoint = false;
					} else if (popupId == 182) {
						releaseLevel();
						state = 10;
						retryAtCheckpoint = false;
						redrawNeeded = true;
						stateTicks = -1;
					} else if (popupId == 183) {
						releaseLevel();
						state = 5;
						stateTicks = -1;
					} else if (popupId == 114) {
						// Clearing running ends the frame loop in run.
						running = false;
					}
				}
			}
			break;
		case 31:
			if (splashImage == null) {
				splashImage =
				  loadImageStrip("/b1.bin", 22, 1, false)[0];
			}
			screenGraphics.setColor(0xffffff);
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.fillRect(0, 0, 176, 208);
			screenGraphics.drawImage(splashImage, 26, 45, 0);
			if (stateTicks > 20) {
				splashImage = null;
				state = 0;
				stateTicks = -1;
			}
			break;
		case 32:
			if (splashImage == null) {
				splashImage =
				  loadImageStrip("/b1.bin", 23, 1, false)[0];
			}
			screenGraphics.setColor(0xffffff);
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.fillRect(0, 0, 176, 208);
			screenGraphics.drawImage(splashImage, 35, 64, 0);
			if (stateTicks > 10) {
				splashImage = null;
				state = 31;
				stateTicks = -1;
			}
			break;
		default:
			break;
		}
		// Soft-key labels are drawn only when the state did not change this frame, so a new screen
		// does not get the old screen's labels.
		if (oldState == state) {
			drawStateSoftKeys();
		}
	}

	/**
	 * Draws a double-stroke chevron 11 pixels wide and 6 tall at (x, y): direction 1 points up, 2
	 * down, other values draw nothing. The previous colour is restored.
	 */
	public final static void drawArrow(int x, int y, int direction) {
		int prevColor = screenGraphics.getColor();
		screenGraphics.setColor(0xff00);
		switch (direction) {
		case 1:
			screenGraphics.drawLine(x + 5, y, x, y + 5);
			screenGraphics.drawLine(x + 5, y + 2, x + 2, y + 5);
			screenGraphics.drawLine(x + 5, y, x + 5 + 5, y + 5);
			screenGraphics.drawLine(x + 5, y + 2, x + 5 + 5 - 2, y + 5);
			break;
		case 2:
			screenGraphics.drawLine(x, y, x + 5, y + 5);
			screenGraphics.drawLine(x + 2, y, x + 5, y + 5 - 2);
			screenGraphics.drawLine(x + 5 + 5, y, x + 5, y + 5);
			screenGraphics.drawLine(x + 5 + 5 - 2, y, x + 5, y + 5 - 2);
			break;
		default:
			break;
		}
		screenGraphics.setColor(prevColor);
	}


	/**
	 * The target point is cameraTarget's position (8.8 fixed point, hence >> 8) plus anchor 4 and
	 * 5, or the focus pixel plus half the view (88), so the view's top-left lands on it. One
	 * specific Sprite.counter value makes it return without change.
	 */
	public static final void updateCamera(boolean noDelay) {
		if (Sprite.counter == -48879) {
			return;
		}
		int targetX = focusPixelX + 176 / 2, targetY = focusPixelY + 176 / 2;
		if (focusPixelX == - 1) {
			targetX = (cameraTarget.posX >> 8) + cameraTarget.anchor[4];
			targetY = (cameraTarget.posY >> 8) + cameraTarget.anchor[5];
		}
		// noDelay snaps to the 176-pixel page holding the target: a target at x 400 gives cameraX
		// 400 - 48 = 352.
		if (noDelay) {
			cameraX = targetX - (targetX % 176);
			cameraY = targetY - (targetY % 176);
			mapDirty = true;
			return;
		}
		int left = 0, top = 0;
		int oldX = cameraX, oldY = cameraY;
		int right, bottom;
		// flag selects free scrolling, clamped to the map (width * 8 - 176). Otherwise left equals
		// right, so the camera is locked to the target's page; it jumps a page at a time, and the
		// map is redrawn when the page changes.
		boolean flag = (focusPixelX >= 0 && !cameraFree) ||
		  (cameraMode == 1);

		if (!flag) {
			if (cameraX / 176 != targetX / 176 ||
				cameraY / 176 != targetY / 176) {
				mapDirty = true;
			}
			left = targetX - targetX % 176;
			top = targetY - targetY % 176;
			right = left;
			bottom = top;
		} else {
			right = mapWidth * 8 - 176;
			bottom = mapHeight * 8 - 176;
		}
		int dx = targetX - (cameraX + 176 / 2);
		int dy = targetY - (cameraY + 176 / 2);

		int cy0 = cameraY - (cameraY % 176) + 176;
		// For the player some types shift the look point. Types 45 and up look 12 pixels lower
		// unless near the page bottom. Types 3, 4, 47 and 48 drift with Sprite.counter, from -24
		// at 0 to 0 at 90.
		if (cameraTarget == player && state != 20) {
			if (player.type >= 45 && dy < cy0 - 13) {
				dy += 12;
			}
			if (player.type == 3 || player.type == 4 || player.type == 47 ||
				player.type == 48) {
				dy += (Sprite.counter - 90) * 24 / 90;
			}
		}
		cameraX += cameraStep(dx, cameraTarget.velX >> 8);
		// Vertical following is skipped for player types 11 to 13, 17 and a grounded type 34,
		// except in a cutscene without cameraFree.
		if (cameraTarget != player || (state == 20 && !cameraFree) ||
			((player.type < 11 || player.type > 13) &&
				player.type != 17 &&
				(player.type != 34 || !player.grounded))) {
			cameraY += cameraStep(dy, cameraTarget.velY >> 8);
		}
		if (cameraX < left) {
			cameraX = left;
		} else if ( cameraX > right) {
			cameraX = right;
		}
		if (cameraY < top) {
			cameraY = top;
		} else if (cameraY > bottom) {
			cameraY = bottom;
		}
		// cameraMoved tells drawWorld to check again which sprites are in view.
		cameraMoved = (cameraX != oldX || cameraY != oldY);
	}

	/**
	 * Moves part of the way to the target, first removing the target's own velocity when both
	 * point the same way, then adding it back. For delta 50 with velocity 4: 46, capped to 16,
	 * plus 4 gives 20. With no velocity, delta 20 gives 10 and delta 1 gives 1. When |delta| is
	 * not above |velCancel| the full delta is returned.
	 */
	private static int cameraStep(int delta, int velCancel) {
		int absDelta = Math.abs(delta), absVelCancel =
		  Math.abs(velCancel);
		if (absDelta > absVelCancel) {
			if (absVelCancel != 0 &&
				delta / velCancel > 0) {
				delta -= velCancel;
			}
			int sign = delta > 0 ? 1 : -1;
			absDelta = Math.abs(delta);
			if (absDelta < 2) {
				delta = sign;
			} else if (absDelta < 32) {
				delta /= 2;
			} else {
				delta = sign * 16;
			}
			if (velCancel * sign > 0) {
				delta += velCancel;
			}
		}
		return delta;
	}

	/**
	 * Draws an 8-frame stripe wipe at stateTicks 0 to 7: 11 black stripes every 16 pixels, 2 * (8
	 * - t) wide when in is true and 2 * t when false. Keys are cleared each of those frames so
	 * input during the wipe is dropped; returns true while it runs.
	 */
	private static boolean playWipe(boolean in) {
		if (stateTicks >= 0 && stateTicks < 8) {
			if (stateTicks == 0) {
				System.gc();
			}
			hudDirtyFlags = 175;
			keysPressedNow = 0;
			keysDown = 0;
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.setColor(0);
			int width = in ? 8 - stateTicks : stateTicks;
			for (int x = 0; x < 11; x++) {
				screenGraphics.fillRect(x * 16, 0, width * 2, 208);
			}
			return true;
		}
		return false;
	}

	/**
	 * Draws the w x h part of image at (sx, sy) with its top-left at (dx, dy), by clipping to the
	 * destination and offsetting the whole image. Regions wholly outside the 176-pixel view, or
	 * the 208-pixel screen while the HUD is drawn, are skipped.
	 */
	public static final void drawImageRegion(Graphics g,
									  Image image,
									  int sx,
									  int sy,
									  int w,
									  int h,
									  int transform,
									  int dx, int dy,
									  int anchor) {

		if (
		  dx > 176 || dx + w < 0 || dy > (hudDrawing
												 ? 208
												 : 176) ||
		  dy + h < 0) {
			return;
		}
		// Parts off the left or top are trimmed by moving the source start: dx -3 with w 8 gives w
		// 5, sx + 3, dx 0.
		if (dx < 0) {
			w += dx;
			sx -= dx;
			dx = 0;
		}
		if (dy < 0) {
			h += dy;
			sy -= dy;
			dy = 0;
		}

		if (image == null) {
			return;
		}
		g.setClip(dx, dy, w, h);
		g.drawImage(image, dx - sx, dy - sy, anchor);
	}

	/**
	 * Entry 7 of c.bin holds a count, then each script as a length-prefixed byte array;
	 * playCutscene indexes them by sprite type minus 9.
	 */
	private static void loadEventScripts() {
		try {
			DataInputStream is =
			  openStream("/c.bin", 7);
			eventCount = is.readShort();
			eventScripts = new byte[eventCount][];
			for (int i = 0; i < eventCount; i++) {
				short size = is.readShort();
				eventScripts[i] = new byte[size];
				is.readFully(eventScripts[i], 0, size);
			}
			closeStream(is);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one frame of the pending sprite's script with input cleared. Entries are 8 bytes. Byte
	 * 0 is 0 for a camera focus, else a sprite animation. Byte 1 is 0 for an entry that starts a
	 * step, negative for one that runs on after the entry before it, and -2 once run. Byte 2
	 * counts frames the entry stays. Bytes 3 and 4 are tile x and y, or sprite index and
	 * animation.
	 */
	private static void playCutscene() {
		keysDown = 0;
		keysPressedNow = 0;
		keysReleasedNow = 0;
		tapKeys = 0;
		if (currentScript == null) {
			if (eventScripts == null) {
				return;
			}
			if (pendingSprite == null) {
				return;
			}
			currentScript = eventScripts[pendingSprite.type - 9];
			scriptPos = 0;
			loadProgress = 0;
			segmentStartTime = frameTimeMillis;
		}
		// each script entry is 8 bytes; skip the ones already used up
		int scriptOffset;
		for (scriptOffset = scriptPos * 8; scriptOffset < currentScript.length
			 && currentScript[scriptOffset + 2] == 0; scriptOffset += 8) {
			scriptPos++;
		}
		// A script already seen (clearedFlags set) ends at once. Otherwise player.tick runs on the
		// first frame, and types above 14 skip the growing bars.
		if (clearedFlags[pendingSprite.index] != 0) {
			scriptOffset = currentScript.length;
		} else if (loadProgress == 0) {
			player.tick();
			if (pendingSprite.type > 14) {
				loadProgress = 5;
			}
		}
		// At the end the sprite is marked in the snapshot, the type's follow-up is spawned and the
		// sprite released. Play resumes, with the held time added to elapsedBase.
		if (scriptOffset >= currentScript.length) {
			clearedFlagsSnapshot[pendingSprite.index] = 1;
			if (pendingSprite.type == 12) {
				player.spawn(16, 0, 0);
			} else {
				Sprite lc;
				if (pendingSprite.type == 15 && (lc = Sprite.create(18, 0, 8)) != null) {
					lc.posX = player.posX;
				}
			}
			cutsceneActive = false;
			focusPixelX = -1;
			currentScript = null;
			timerBarLength = pendingSprite.phase;
			state = 11;
			pendingSprite
			  .active = false;
			pendingSprite = null;
			hudDirtyFlags = 175;
			elapsedBase += frameTimeMillis - segmentStartTime;
			return;
		}
		// Entries run only once the bars are at 40 pixels (8 * 5 >= 34). A step that has run comes
		// back here each frame until byte 2 reaches 0; sprite entries then skip setAnimation
		// because byte 1 is -2.
		for (int frame = 0; scriptOffset < currentScript.length
			 && (currentScript[scriptOffset + 1] == frame || currentScript[scriptOffset + 1] <= -1)
			 && 8 * loadProgress >= 34; frame = -1, scriptOffset += 8) {
			if (currentScript[scriptOffset] == 0) {
				if (currentScript[scriptOffset + 3] == - 1) {
					focusPixelX = -1;
				} else {
					// The x byte is read as unsigned except for -1, so -2 gives tile 254; y is
					// read signed, and both are scaled by 8 to pixels.
					focusPixelX = currentScript[scriptOffset + 3];
					if (focusPixelX < -1) {
						focusPixelX += 0x100;
					}
					focusPixelX *= 8;
					focusPixelY = currentScript[scriptOffset + 4] * 8;
				}
			} else {
				byte bankIndex = currentScript[scriptOffset + 3];
				if (currentScript[scriptOffset + 1] > -2 &&
					sprites[bankIndex] != null &&
					(!cutsceneActive || sprites[bankIndex].kind != 17)) {
					sprites[bankIndex].setAnimation(currentScript[scriptOffset + 4]);
					if (sprites[bankIndex].kind == 8 &&
						sprites[bankIndex].type == 11) {
						sprites[bankIndex].step = sprites[bankIndex].posY;
					}
				}
			}
			currentScript[scriptOffset + 2]--;
			currentScript[scriptOffset + 1] = -2;
		}

		drawWorld();
		playWipe(true);
		screenGraphics.setColor(0);
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.
		  fillRect(0, 0, 176, 8 * loadProgress);
		screenGraphics.fillRect(0,
		  208 - 8 * loadProgress,
		  176, 8 * loadProgress);
		drawSoftKeys(null, stringTable[142]);
		// The bars grow 8 pixels per frame from top and bottom, and scriptPos is reset while they
		// grow.
		if (8 * loadProgress < 34) {
			loadProgress++;
			scriptPos = 0;
		}
	}

	/**
	 * Loads a level over seven steps of stateTicks, drawing the title and progress bar each frame,
	 * then enters play. Step 0 resets per-level state; when restoring after a game over, the score
	 * totals and the clock base are kept.
	 */
	private static void updateLoading() {
		if (stateTicks == 0) {
			dialogSprite = null;
			logoImage = null;
			cameraMode = 0;
			timerBarLength = 0;
			timeRemaining = 0;
			bonusStartTick = 0L;
			countdownEnd = -1L;
			hintTicks = 0;
			flashTicks = 0;
			hintTimer = 0;
			Sprite.counter = 0;
			if (! restoring) {
				elapsedBase = frameTimeMillis;
				segmentStartTime = frameTimeMillis;
			}

			for (int i = 0; i < 8; i++) {
				scoreParts[i] = 0;
				if (! restoring) {
					scoreParts[i + 8] = 0;
				}
			}

			restoring = false;
			loadProgress = 10;

			timedMode = false;
			autoPlay = false;
			// Mode 2 varies the rules by level. Levels 5 and up get autoPlay with a time limit
			// (variant 2), odd levels autoPlay (variant 0), even levels a time limit (variant 1);
			// level 3 gives variant 0.
			if (gameMode == 2) {
				if (currentLevel >= 5) {
					autoPlay = true;
					timedMode = true;
					difficultyVariant = 2;
				} else if (currentLevel != 7 && ((currentLevel & 1) != 0)) {
					autoPlay = true;
					difficultyVariant = 0;
				} else {
					timedMode = true;
					difficultyVariant = 1;
				}
			}

			Sprite.counter = 0;
		}
		// Step 1 repeats, as at boot, until every bank the level needs is decoded; the map is read
		// on its first call.
		if (stateTicks == 1) {
			if (Sprite.counter == 0 && mapCells == null) {
				loadMap();
			}
			if (!loadNextResource()) {
				loadProgress += 2;
				stateTicks--;
			}
			Sprite.counter++;
		}
		// Steps 2 and 3 both call loadMapImages, which loads only the sheets still missing.
		if (stateTicks == 2 || stateTicks == 3) {
			if (tilesetA == null || tilesetB == null) {
				loadMapImages();
			}
			loadProgress += 20;
		}
		if (stateTicks == 4) {
			loadLevelData();
			loadProgress = 75;
		}
		if (stateTicks == 5) {
			createSprites();
			loadProgress = 85;
		}
		if (stateTicks == 6) {
			loadEventScripts();
			initSprites();
			loadProgress = 100;
			// Only a fresh start clears checkpoint and the cleared flags; a checkpoint retry keeps
			// them.
			if (!retryAtCheckpoint) {
				checkpoint = 0;
				for (int i = 0; i < 96; i++) {
					clearedFlags[i] = 0;
					clearedFlagsSnapshot[i] = 0;
				}
			}

			stateTicks = - 1;
			hudDirtyFlags = 175;
			bonusBarLevel = 0;
			redrawNeeded = false;

			// Cleared flags are snapshotted at level start; retries at a checkpoint start from this
			// copy.
			System.arraycopy(clearedFlags, 0, clearedFlagsSnapshot, 0, 96);
			state = 11;
		}

		if (redrawNeeded) {
			clearScreen();
			drawWrappedText(stringTable[170 + currentLevel],
			  0, 30, 176, 2);
			if (gameMode == 2 && currentLevel < 7) {
				if (currentLevel != 5 && currentLevel != 6) {
					drawWrappedText(stringTable[178 +
												   difficultyVariant],
					  22, 144, 132, 2);
				} else {
					drawWrappedText(stringTable[178 +
												   difficultyVariant],
					  0, 144, 176, 2);
				}
			}
			redrawNeeded = false;
		}
		drawProgressBar();
		System.gc();
	}

	/**
	 * Draws one play frame in this order: camera, streaming sprites in and out of view, map,
	 * sprite updates then draws, queued lines, the aiming preview, HUD and hint. Every sprite is
	 * updated before any is drawn. The shake translation is undone before the HUD so the HUD stays
	 * still.
	 */
	private static void drawWorld() {
		int tailIndex = sprites.length;
		// While Sprite.shaking is set the view alternates between 0 and 1 pixel down each frame.
		// The HUD is redrawn because the shift would smear it.
		shakeOffset = Sprite.shaking ? 1 - shakeOffset : 0;
		screenGraphics.translate(0, shakeOffset);
		if (shakeOffset != 0) {
			hudDirtyFlags = 175;
		}
		updateCamera(false);

		// After camera movement, level sprites flagged 8 in record byte 4 are created as they
		// enter view. Any live one that left the view or went inactive is stored back into
		// levelData, so its state returns with it.
		if (cameraMoved || stateTicks == 0) {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] == null &&
					isInView(cameraX, cameraY, i) &&
					(levelData[spriteDataOffsets[i] + 4] & 0x8) != 0) {
					sprites[i] = new Sprite(i);
					sprites[i].load(levelData, spriteDataOffsets[i]);
				} else if (sprites[i] != null &&
					(!sprites[i].active ||
						!isInView(cameraX, cameraY, i))) {
					sprites[i].store(levelData, spriteDataOffsets[i]);
					if (i == activeSpriteIndex) {
						activeSpriteIndex = -1;
					}
					sprites[i].reset();
				}
			}
		}

		if (!cutsceneActive) {
			drawMap(screenGraphics, cameraX, cameraY);
		}
		// The player updates first, so the others see its new position.
		player.update();
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i] != player &&
				sprites[i].active) {
				sprites[i].update();
			}
		}
		for (int i = spriteCount; i < tailIndex; i++) {
			if (sprites[i] != null) {
				if (sprites[i].active) {
					sprites[i].update();
				} else {
					sprites[i].reset();
				}
			}
		}
		// On levels 3 and 4 overlay sprites are drawn before the rest, so they lie beneath them.
		if (currentLevel >= 3 && currentLevel <= 4) {
			for (int i = 0; i < tailIndex; i++) {
				if (sprites[i] != null && sprites[i].active && sprites[i].overlay) {
					sprites[i].draw(cameraX, cameraY);
				}
			}
		}

		// the carried sprite is drawn right after the player
		boolean dd = player.carried != null && player.carried.kind == 9;
		for (int i = 0; i < tailIndex; i++) {
			if (sprites[i] != null && sprites[i].active &&
				!sprites[i].overlay &&
				(sprites[i] != player || player.type != 17) &&
				(!dd || sprites[i] != player.carried)) {
				sprites[i].draw(cameraX, cameraY);
				if (dd && sprites[i] == player) {
					player.carried.draw(cameraX, cameraY);
				}
			}
		}

		// Player type 17 is drawn last, above every other sprite.
		if (player.type == 17) {
			player.draw(cameraX, cameraY);
		}
		if (Sprite.hudSprite != null) {
			Sprite.hudSprite.update();
			Sprite.hudSprite.draw(cameraX, cameraY);
		}

		screenGraphics.setClip(0, 0, 176, 175);
		// Drains the queue filled by addLine, newest first.
		while (lineCount > 0) {
			lineCount--;
			screenGraphics.setColor(lineBuffer[lineCount * 5]);
			screenGraphics.
			  drawLine(lineBuffer[lineCount * 5 + 1],
					   lineBuffer[lineCount * 5 + 2],
					   lineBuffer[lineCount * 5 + 3],
					   lineBuffer[lineCount * 5 + 4]);
		}
		// aiming preview: simulate a probe shot and draw its trail
		if (Sprite.mode != 0 && (player.type == 0 ||
								 player.type == 6 ||
								 player.type == 33 ||
								 player.type == 45)) {
			// The probe is spawned as if the player had the aiming type and frame, which are then
			// restored. It is stepped up to 10 times, and only steps from pulseFrame on are
			// marked; pulseFrame cycles 0 to 9, so the marks travel along the path.
			int prevPlayerType = player.type;
			int prevPlayerFrame = player.frame;

			player.type =
			  player.type >= 45 ? 52 : 35;
			player.frame = player.frames.partData[
			  player.type][2];
			Sprite lc = player.spawn(13, 1, 0);
			player.type = prevPlayerType;
			player.frame = prevPlayerFrame;
			if (lc != null) {
				lc.step = -1;
				screenGraphics.setClip(0, 0, 176, 176);
				screenGraphics.setColor(0xff00);
				for (int i = 0; i < 10 && i <= pulseFrame + 4; i++) {
					lc.update();
					if (i >= pulseFrame) {
						int x0 = (lc.posX >> 8) - cameraX;
						int y0 = (lc.posY >> 8) - cameraY;
						screenGraphics.drawLine(x0,
						  y0, lc.velX > 0 ? x0 - 2 : x0 + 2, y0);
						screenGraphics.drawLine(x0,
						  y0, x0, lc.velY > 0 ? y0 - 2 : y0 + 2);
					}
				}
				pulseFrame = (pulseFrame + 1) % 10;
				lc.active = false;
				// The prompt blinks, shown two frames out of every four.
				if (stateTicks % 4 < 2) {
					drawWrappedText(stringTable[169],
									   (player.posX >> 8) +
									   player.anchor[0] - cameraX - 10,
									   (player.posY >> 8) +
									   player.anchor[1] - cameraY - 16, 20,
									   2);
				}
			}
		}
		screenGraphics.translate(0, -shakeOffset);

		if (state == 11 || state == 13) {
			drawStatusBar();
		}

		if (hintIndex >= 0 && hintTimer > 0 && hintsEnabled) {
			hintTimer--;
			screenGraphics.setClip(0, 0, 176, 176);
			drawTextWithShadow(stringTable[hintIndex], 2, 2, 144, 1);
		}
	}


	/**
	 * Returns true once ticks reaches 48, or at once on any key. Ticks 0 to 23 put the split at 25
	 * - ticks, ticks 24 to 47 at ticks - 24. The bands above and below the split get two colours
	 * under the image at (35, 91).
	 */
	private static boolean drawFade(int ticks) {
		if (fadeImage == null) {
			fadeImage = loadImageStrip("/b1.bin", 0, 1, false)[0];
		}
		screenGraphics.setClip(0, 0, 176, 208);
		if (ticks == 0 || redrawNeeded) {
			screenGraphics.setColor(0x0);
			screenGraphics.fillRect(0, 0, 176, 208);
		}
		if (anyKeyPressed()) {
			ticks = FADE_TOTAL_TICKS;
		}
		int progress = ticks % FADE_LINE_COUNT;
		if (ticks < FADE_LINE_COUNT) {
			progress = FADE_LINE_COUNT + 1 - ticks;
		}
		screenGraphics.setColor(-8455042);
		screenGraphics.fillRect(35, 91, 105, progress);
		screenGraphics.setColor(462343);
		screenGraphics.fillRect(35, 91 + progress, 105, FADE_LINE_COUNT + 1 - progress);
		screenGraphics.drawImage(fadeImage, 35, 91, 20);
		if (ticks >= FADE_TOTAL_TICKS) {
			fadeImage = null;
			return true;
		}
		return false;
	}

	/**
	 * setColor ignores the top byte, so this fills the whole 176x208 screen black.
	 */
	public static final void clearScreen() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * The fill is loadProgress percent of 50 pixels: 20 gives 10.
	 */
	public static final void drawProgressBar() {
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(4161087);
		screenGraphics.
		  fillRect(63, 188, loadProgress * 50 / 100, 6);
		screenGraphics.setColor(8322174);
		screenGraphics.drawRect(63, 188, 50, 6);
	}

	/**
	 * Computes every row each frame but reveals them one per tick: lines at tick 8, headings at 9,
	 * row i at 10 + i, the total at 18 and its label at 19.
	 */
	static final void drawScoreTable() {
		int totalScore = 0, i;
		if (stateTicks == 8) {
			clearScreen();
			screenGraphics.setColor(4358214);
			screenGraphics.drawLine(0, 20, 176, 20);
			screenGraphics.drawLine(0, 172, 176, 172);
		}
		if (stateTicks == 8 + 1) {
			drawWrappedText(currentLevel <= 6
							   ? stringTable[147] : stringTable[148], 0,
			  6, 176, 2);
			drawWrappedText(stringTable[149], 0, 25, 176, 2);
		}
		int scoreY = 42;

		for (i = 0; i < 8; i++) {
			int count = scoreParts[i + 8] * scoreWeights[i];
			// Row 0 is time: 1500 minus the seconds, not below -90, so 300 seconds gives 1200.
			// Every row is floored at -1500.
			if (i == 0) {
				count += 1500;
				if (count < -scoreCap) {
					count = -scoreCap;
				}
			}
			if (count < -1500) {
				count = -1500;
			}
			totalScore += count;
			if (stateTicks == 8 + i + 2) {
				drawWrappedText(stringTable[i + 150],
				  8, scoreY, 80, 1);
				drawWrappedText("" + scoreParts[i + 8],
				  66, scoreY, 52, 3);
				drawWrappedText("" + count,
				  128, scoreY, 42, 3);
			}
			scoreY += 14;
		}
		if (stateTicks == 8 + i + 3) {
			drawWrappedText(stringTable[159], 8, 174, 80, 1);
		}
		if (totalScore < 0) {
			totalScore = 0;
		}
		// currentLevel was already advanced by case 14, so index currentLevel - 1 is the level
		// just finished; a negative total counts as 0.
		if (bestScores[currentLevel - 1] < totalScore) {
			bestScores[currentLevel - 1] = totalScore;
		}
		if (stateTicks == 8 + i + 2) {
			drawWrappedText(stringTable[158], 66, 174, 52, 3);
			drawWrappedText("" + totalScore, 128, 174, 42, 3);
		}
	}

	/**
	 * Shows one level row per tick, then the rule, label and total on the next three ticks.
	 */
	public static final void drawBestScores() {
		if (stateTicks == 0) {
			clearScreen();
		}
		int y, total = 0, level;
		screenGraphics.setClip(0, 0, 176, 208);
		drawWrappedText(stringTable[125], 0, 15, 176, 2);
		// The first row is placed to centre the list: with 7 levels it starts at y 15 + (2 * 14 /
		// 2 + 6) = 35, each row 16 pixels lower.
		y = 15 + ((7 - highestLevel + 2) * 14 / 2 + 6);
		for (level = 0; level < highestLevel; level++) {
			if (stateTicks == level) {
				drawWrappedText(stringTable[132]
								   + ' ' + (level + 1),
				  10, y, 176, 1);

				if (bestScores[level] < 0) {
					bestScores[level] = 0;
				}
				drawWrappedText("" + bestScores[level],
				  100, y, 60, 3);
			}

			y += 16;
			total += bestScores[level];
		}
		screenGraphics.setColor(4358214);
		if (stateTicks == highestLevel + 1) {
			screenGraphics.drawLine(0, 160, 176, 160);
		}
		if (stateTicks == highestLevel + 2) {
			drawWrappedText(stringTable[160], 10, 167, 176, 1);
		}
		if (stateTicks == highestLevel + 3) {
			drawWrappedText(total + "", 100, 167, 60, 3);
		}
	}

	/**
	 * Draws the two-speaker dialog frame; the boxes grow and shrink in sixths of full size as
	 * dialogPhase moves between 0 and 6.
	 */
	public static final void drawDialog() {
		if (redrawNeeded) {
			clearScreen();
			screenGraphics.setColor(4358214);

			screenGraphics.drawLine(2, 7, 174, 7);
			screenGraphics.drawLine(2, 90, 174, 90);
			screenGraphics.drawLine(2, 101, 174, 101);
			screenGraphics.drawLine(2, 184, 174, 184);

			screenGraphics.drawLine(6, 4, 6, 93);
			screenGraphics.drawLine(170, 4, 170, 93);
			screenGraphics.drawLine(6, 98, 6, 187);
			screenGraphics.drawLine(170, 98, 170, 187);

			screenGraphics.drawRect(144, 10, 23, 28);
			screenGraphics.drawRect(9, 104, 23, 28);
			screenGraphics.drawRect(9, 10,
			  132 * dialogPhase / 6,
			  77 * dialogPhase / 6);
			screenGraphics.drawRect(35, 104,
			  132 * dialogPhase / 6,
			  77 * dialogPhase / 6);
			spriteDefs[17].drawFrame(0, 146, 12, false, false);
			spriteDefs[17].drawFrame(1, 11, 106, false, false);
			redrawNeeded = false;
		}
		screenGraphics.setClip(0, 0, 176, 208);
		if (dialogSprite.phase == 3) {
			String text = stringTable[dialogSprite.step];
			// Keeps the two-character prefix and drops the textPos characters already paged past.
			String part =
			  text.substring(0, 2) +
			  text.substring(2 + textPos);
			textRenderMode = 3;
			// the first letter tells which speaker box the line goes into
			if (part.charAt(0) == 'L') {
				drawWrappedText(part.substring(2), 14, 14, 120, 1);
			} else {
				drawWrappedText(part.substring(2), 40, 108, 120, 1);
			}
			textRenderMode = 0;
		}

		// While the sprite's phase is 2 or less the boxes open one step a frame, switching to text
		// (phase 3) when dialogPhase passes 5.
		if (dialogSprite.phase <= 2) {
			if (dialogPhase == 5) {
				dialogSprite.phase = 3;
				animStartTick = 0;
			}
			dialogPhase++;
			redrawNeeded = true;
		}
		// Phase 4 closes the boxes and deactivates the sprite when dialogPhase reaches 0.
		if (dialogSprite.phase == 4) {
			if (dialogPhase == 0) {
				dialogSprite.active = false;
			}
			dialogPhase--;
			redrawNeeded = true;
		}
	}

	/**
	 * drawWorld shows string id for 50 frames if hints are on.
	 */
	static final void showHint(int id) {
		hintIndex = id;
		hintTimer = 50;
	}

	/**
	 * Draws the text with colour image 4 one pixel right and down, then in the current colour on
	 * top.
	 */
	public static final void drawTextWithShadow(String text, int x, int y,
	  int w, int flag) {
		Image prevColorImage = textColorImage;
		textColorImage = textColorImages[4];
		drawWrappedText(text, x + 1, y + 1, w, flag);
		textColorImage = prevColorImage;
		drawWrappedText(text, x, y, w, flag);
	}

	/**
	 * Draws text wrapped to the given width. '^' breaks a line, "#+nn"/"#-nn" and "$+nn"/"$-nn"
	 * shift a line horizontally or vertically. Returns the end y in the high half and the left
	 * edge of the last drawn line in the low half.
	 */
	public static final int drawWrappedText(String text, int tx, int ty,
	  int tw, int format) {
		// Returns ty unshifted when nothing is drawn, as during a skipped cutscene.
		if (text == null || cutsceneActive) {
			return ty;
		}
		// With textRenderMode above 0 the first call records the starting frame. Line i is then
		// drawn only on frame animStartTick + textRenderMode * i, so a screen left uncleared
		// builds up line by line.
		if (animStartTick == 0 && textRenderMode > 0) {
			animStartTick = stateTicks;
		}
		int lineLeft = tx;
		int lineIndex = 0;
		int textCount = text.length();
		int lineStart = 0;
		int lineEnd = 0;
		while (lineStart < textCount) {
			int xx = 0, yy = 0;
			for (int i = 0; i < 2; i++) {
				try {
					char marker;
					if (lineStart + 1 <= text.length() &&
						((marker = text.charAt(lineStart)) == '$' || marker == '#')) {
						int value = 10 *
						  Integer.parseInt(String.valueOf(text.charAt(lineStart + 2))) +
						  Integer.parseInt(String.valueOf(text.charAt(lineStart + 3)));
						char opCode = text.charAt(lineStart + 1);
						if (opCode == '-') {
							if (text.charAt(lineStart) == '#') {
								xx -= value;
							} else {
								yy -= value;
							}
						} else if (opCode == '+') {
							if (text.charAt(lineStart) == '#') {
								xx += value;
							} else {
								yy += value;
							}
						}
						lineStart += 4;
					}
				} catch (Exception e) {
					System.out.println(
					  "ERROR format words wrong!!!");
				}
			}

			int lineX = 0;
			int lastSpace = -1;
			int widthAtSpace = 0;
			// Breaks after the last space that fits in tw. A word with no space before it on the
			// line is not split and may run over. With tw 40 and 8-pixel letters, "ab cdef" breaks
			// after "ab ".
			while (lineEnd < textCount) {
				char atChar = text.charAt(lineEnd);
				if (atChar == '^') {
					lineEnd++;
					break;
				}
				int charWidth = font.charWidth(atChar);
				if (lineX + charWidth <= tw || lastSpace < 0) {
					lineX += charWidth;
					if (atChar == ' ') {
						lastSpace = lineEnd;
						widthAtSpace = lineX;
					}
					lineEnd++;
					continue;
				}
				lineEnd = lastSpace;
				if (lastSpace > 0) {
					lineEnd++;
				}
				lineX = widthAtSpace;
				break;
			}

			if (ty >= 0 && ty <= 208 && (textRenderMode == 0 ||
				textRenderMode > 0 && animStartTick + textRenderMode * lineIndex == stateTicks)) {
				int x = tx + xx;
				// Format 3 right-aligns with a 4-pixel margin and 2 centres; others align left.
				if (format == 3) {
					x += tw - lineX - 4;
				} else if (format == 2) {
					x += (tw - lineX) / 2;
				}
				lineLeft = x - 3;
				screenGraphics.setClip(0, 0, 176, 208);
				if (textColorImage.equals(textColorImages[0])) {
					screenGraphics.setColor(colorPalette[0]);
				} else if (textColorImage.equals(textColorImages[1])) {
					screenGraphics.setColor(colorPalette[1]);
				} else if (textColorImage.equals(textColorImages[2])) {
					screenGraphics.setColor(colorPalette[2]);
				} else if (textColorImage.equals(textColorImages[3])) {
					screenGraphics.setColor(colorPalette[3]);
				} else if (textColorImage.equals(textColorImages[4])) {
					screenGraphics.setColor(colorPalette[4]);
				} else {
					screenGraphics.setColor(colorPalette[0]);
				}
				screenGraphics.setFont(font);
				for (int p = lineStart; p < lineEnd; p++) {
					char px = text.charAt(p);
					if (px == '^') {
						continue;
					}
					// '%' draws ©. '{' and '}' draw solid triangles 7 pixels wide pointing left
					// and right.
					if (px == '%') {
						screenGraphics.drawChar('\u00a9', x, ty, 0);
						x += font.charWidth(px);
					} else if (px == '{') {
						for (int k = 0; k < 7; k++) {
							screenGraphics.drawLine(x - k, ty + k, x - k, ty + 14 - k);
						}
					} else if (px == '}') {
						for (int k = 0; k < 7; k++) {
							screenGraphics.drawLine(x + k, ty + k, x + k, ty + 14 - k);
						}
					} else {
						screenGraphics.drawChar(px, x, ty + yy, 0);
						x += font.charWidth(px);
					}
				}
			}
			lineStart = lineEnd;
			if (lineEnd < textCount) {
				lineIndex++;
			}

			// A dialog page holds five lines; the offset where the rest starts goes into
			// textTarget, and 0 is returned.
			if (state == 19 && lineIndex >= 5) {
				textTarget = textPos + lineStart;
				return 0;
			}

			// Line spacing depends on the state: 18 in the credits, 16 in states 1 and 7,
			// otherwise 15; a '$' offset adds to it.
			if (state == 6) {
				ty += 18;
			} else if (state == 7) {
				ty += 16;
			} else if (state == 1) {
				ty += 16;
			} else {
				ty += 15;
			}
			ty += yy;
		}

		if (lineLeft < 0) {
			lineLeft = 0;
		}
		// Text ending at y 60 whose last line starts at x 20 returns (60 << 16) | 17.
		return (ty << 16) | lineLeft;
	}


	/**
	 * Draws itemCount strings from titleId, 17 pixels apart from y top. Outside the main menu the
	 * entries are drawn once in colour 1 into frameBuffer. That buffer is copied each frame, with
	 * the selected entry redrawn in colour 0 and crosshair lines easing toward it.
	 */
	private static void drawMenuItems(final int top,
	  final int itemCount, final int titleId, int w) {
		if (redrawNeeded) {
			mapDirty = true;
			// menuCursor is reset on entering a menu, except that options keep it and the main
			// menu restores lastMenuCursor.
			if (state != 5) {
				if (state != 8) {
					menuCursor = 0;
				}
				Graphics prevG = screenGraphics;
				screenGraphics = bufferGraphics;
				clearScreen();
				for (int i = 0; i < itemCount; i++) {
					drawMenuEntry(top + i * 17, titleId, i, w, 1);
				}
				screenGraphics = prevG;
			} else {
				menuCursor = lastMenuCursor;
				stateTicks = 0;
				if (logoImage == null) {
					logoImage = loadImageStrip("/b1.bin", 19, 1, false)[0];
				}
				if (footerImage == null) {
					footerImage = loadImageStrip("/b1.bin", 1, 1, false)[0];
				}
			}
			textColorImage = textColorImages[0];
		}
		clearScreen();
		// The main menu shows one item at a time between arrows whose offset follows stateTicks %
		// 3.
		if (state == 5) {
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(0, 0, 1, 2);
			screenGraphics.fillRect(0, 2, 5, 132);
			screenGraphics.fillRect(0, 134, 38, 206);
			textColorImage = textColorImages[5];
			drawWrappedText(stringTable[184], 0, 120, 176, 2);
			if (logoImage != null) {
				screenGraphics.drawRegion(logoImage, 0, 0, 154, 163, 0, 12, 10, 0);
			}
			if (footerImage != null) {
				screenGraphics.drawImage(footerImage, 57, 197, 0);
			}
			flashPhase = stateTicks % 3;
			// four offset passes draw the outline, the last one the text itself
			for (int i = 0; i < 5; i++) {
				markerScreenY = 0;
				markerScreenX = 0;
				if (i == 0) {
					markerScreenX = -1;
				} else if (i == 1) {
					markerScreenX = 1;
				} else if (i == 2) {
					markerScreenY = -1;
				} else if (i == 3) {
					markerScreenY = 1;
				} else if (i == 4) {
					textColorImage = textColorImages[4];
				}
				drawWrappedText("<", markerScreenX + flashPhase - 45,
				  178 + markerScreenY, 176, 2);
				drawWrappedText(">", markerScreenX - flashPhase + 45,
				  178 + markerScreenY, 176, 2);
				drawWrappedText(stringTable[titleId + menuCursor],
				  markerScreenX, 178 + markerScreenY, 176, 2);
			}
			textColorImage = textColorImages[0];
			redrawNeeded = false;
			return;
		}
		screenGraphics.drawImage(frameBuffer, 0, 0, 20);

		markerX = top + 17 * menuCursor;
		// The low half of drawWrappedText's result is the entry's left edge. Through cameraStep
		// the vertical line eases to it and the horizontal line to 14 pixels below the entry.
		flashPhase = drawMenuEntry(markerX, titleId, menuCursor, w, 0) & 0xffff;
		if (redrawNeeded) {
			redrawNeeded = false;
			markerScreenX = flashPhase;
			markerScreenY = markerX + 14;
		}
		markerScreenX += cameraStep(flashPhase - markerScreenX, 0);
		markerScreenY +=
		  cameraStep(markerX + 14 - markerScreenY, 0);
		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.
		  setColor(4358214 / (stateTicks % 2 + 1));

		screenGraphics.
		  drawLine(markerScreenX, 0, markerScreenX, bufferHeight);
		screenGraphics.
		  drawLine(0, markerScreenY, 176, markerScreenY);

		// Short dashes in three shades run along both lines, moving 4 pixels per frame.
		flashPhase = stateTicks % 44 * 4;
		markerX = stateTicks % (bufferHeight / 4) * 4;
		screenGraphics.setColor(4358214);
		screenGraphics.drawLine(markerScreenX, markerX - 8, markerScreenX, markerX + 1);
		screenGraphics.drawLine(flashPhase - 8, markerScreenY, flashPhase + 1, markerScreenY);
		screenGraphics.setColor(6537065);
		screenGraphics.drawLine(markerScreenX, markerX - 5, markerScreenX, markerX + 1);
		screenGraphics.drawLine(flashPhase - 5, markerScreenY, flashPhase + 1, markerScreenY);
		screenGraphics.setColor(8715916);
		screenGraphics.drawLine(markerScreenX, markerX - 2, markerScreenX, markerX);
		screenGraphics.drawLine(flashPhase - 2, markerScreenY, flashPhase, markerScreenY);
	}

	/**
	 * Level select labels entries with text 132 plus the level number, and options append the on
	 * or off string to each setting. Returns drawWrappedText's packed result.
	 */
	static final int drawMenuEntry(int y, int title, int index,
	  int w, int color) {
		textColorImage = textColorImages[color];
		if (state == 17) {
			return drawWrappedText(stringTable[132] + (index + 1), 66, y, w, 1);
		}
		String text = stringTable[index + title];
		if (state == 8) {
			if (index == 0) {
				text += sfxEnabled
						? stringTable[136]
						: stringTable[137];
			} else if (index == 1) {
				text += musicEnabled
						? stringTable[136]
						: stringTable[137];
			} else if (index == 2) {
				text += hintsEnabled
						? stringTable[136]
						: stringTable[137];
			}
		}
		if (state == 5) {
			return drawWrappedText(text, 25, y, w, 2);
		}
		return drawWrappedText(text, 0, y, w, 2);
	}

	/**
	 * Labels the soft keys in the bottom 19 pixels, the left label left-aligned and the right one
	 * right-aligned; null skips a label.
	 */
	private static void drawSoftKeys(String leftKey, String rightKey) {
		screenGraphics.setClip(0, 189, 176, 19);
		if (leftKey != null) {
			drawWrappedText(leftKey, 3, 191, 173, 1);
		}
		if (rightKey != null) {
			drawWrappedText(rightKey, 3, 191, 173, 3);
		}
	}

	/**
	 * Play shows no labels, and game over waits until its wipe is over.
	 */
	public static final void drawStateSoftKeys() {
		switch (state) {
		case 5:
			drawSoftKeys(stringTable[139], "");
			break;
		case 6:
		case 15:
		case 23:
			drawSoftKeys("", stringTable[140]);
			if (state == 6) {
				drawArrow(80, 196, 2);
			}
			break;
		case 8:
			drawSoftKeys(stringTable[141], stringTable[140]);
			break;
		case 9:
		case 24:
		case 25:
		case 30:
			drawSoftKeys(stringTable[5], stringTable[4]);
			break;
		case 11:
			break;
		case 12:
		case 17:
		case 21:
			drawSoftKeys(stringTable[139], stringTable[138]);
			break;
		case 13:
			if (stateTicks >= 8) {
				drawSoftKeys(stringTable[146], stringTable[145]);
			}
			break;
		case 19:
			drawSoftKeys(stringTable[143], stringTable[142]);
			break;
		case 20:
			drawSoftKeys("", stringTable[142]);
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws only the HUD parts flagged in hudDirtyFlags, then clears the flags; the clock and
	 * countdown are checked every frame. hudDrawing widens drawImageRegion's culling to the full
	 * 208-pixel screen.
	 */
	public static final void drawStatusBar() {
		hudDrawing = true;
		screenGraphics.setClip(0, 0, 176, 208);

		if ((hudDirtyFlags & 0x80) != 0) {
			drawImageRegion(screenGraphics, hudImage, 0, 0, 176, 32, 0, 0, 176, 20);
		}

		// Flag 0x40 starts a 12-frame flash of the portrait, shown on frames where flashTicks & 3
		// is 3.
		if ((hudDirtyFlags & 0x20) != 0 ||
			(hudDirtyFlags & 0x40) != 0 || flashTicks > 0) {

			if ((hudDirtyFlags & 0x40) != 0) {
				flashTicks = 12;
			}
			if (flashTicks > 0) {
				flashTicks--;
			}
			if (flashTicks > 0 && (flashTicks & 3) > 2) {
				drawImageRegion(screenGraphics, hudImage, 19, 33, 19, 26, 0, 1, 179, 20);
			} else if (!player.dismissed) {
				drawImageRegion(screenGraphics, hudImage, 1, 1, 19, 26, 0, 1, 177, 20);
			} else {
				drawImageRegion(screenGraphics, hudImage, 0, 33, 19, 26, 0, 1, 179, 20);
			}
			drawImageRegion(screenGraphics, hudImage, 0, 58, 9, 5, 0, 0, 199, 20);
		}

		// While timerBarLength is above 1 it drops by one per frame. The bar shows its share of 43
		// pixels out of 100, or 150 in modes 1 and up, and the view border flashes red.
		if (timerBarLength > 1) {
			if (stateTicks % 4 >= 2 && (hudDirtyFlags & 0x80) == 0) {
				drawImageRegion(screenGraphics, hudImage, 39, 46,
				  43 * timerBarLength / (gameMode >= 1 ? 150 : 100), 13, 0, 24, 189, 20);
			} else {
				drawImageRegion(screenGraphics, hudImage, 38, 32, 43, 13, 0, 24, 189, 20);
			}
			screenGraphics.setColor((stateTicks / 3 & 1) == 0 ? 9043968 : 16711680);
			screenGraphics.setClip(0, 0, 176, 176);
			screenGraphics.drawRect(0, 0, 175, 175);
			screenGraphics.drawRect(1, 1, 173, 173);
			timerBarLength--;
		}

		if (timerBarLength == 1) {
			timerBarLength = 0;
			drawImageRegion(screenGraphics, hudImage, 24, 12, 43, 13, 0, 24, 189, 20);
		}
		// Energy bar: 43 * energy / 9 pixels, so energy 9 fills it.
		if ((hudDirtyFlags & 2) != 0 && !Sprite.picking) {
			drawImageRegion(screenGraphics, hudImage, 24, 5, 43, 6, 0, 24, 182, 20);
			drawImageRegion(screenGraphics, hudImage, 81, 40, 43 * player.energy / 9, 6, 0, 24, 182, 20);
		}

		if ((hudDirtyFlags & 0x10) != 0 && Sprite.picking) {
			drawImageRegion(screenGraphics, hudImage, 24, 5, 43, 6, 0, 24, 182, 20);
			drawImageRegion(screenGraphics, hudImage, 81, 32, 43 * Sprite.gauge / 43, 6, 0, 24, 182, 20);
		}

		if ((hudDirtyFlags & 1) != 0) {
			drawImageRegion(screenGraphics, hudImage, 130, 4, 36, 15, 0, 135, 184, 20);

			if (Sprite.mode == 0 && player.hasWeapon) {
				drawImageRegion(screenGraphics, hudImage, 81, 46, 36, 15, 0, 135, 184, 20);
				drawImageRegion(screenGraphics, hudImage, 124, 40, 2 * Sprite.weaponEnergy, 3, 0, 150, 193, 20);
				drawImageRegion(screenGraphics, hudImage, 11 + Sprite.charge * 3, 59, 3, 5, 0, 166, 191, 20);
			} else if (Sprite.mode == 1) {
				drawImageRegion(screenGraphics, hudImage, 117, 46, 10, 15, 0, 135, 184, 20);
				drawImageRegion(screenGraphics, hudImage, 11 + Sprite.stock * 3, 59, 3, 5, 0, 166, 191, 20);
			} else {
				screenGraphics.setClip(100, 191, 3, 5);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(100, 191, 3, 5);
			}
		}

		// A positive bonusBarLevel shows a bonus graphic sized by it, cleared 5 frames after
		// bonusStartTick.
		if (bonusBarLevel > 0) {
			int x = (int) (stateTicks - bonusStartTick);
			if (x > bonusBarLevel) {
				x = 0;
			}
			drawImageRegion(screenGraphics, hudImage, 108, 11 + (4 - bonusBarLevel) * 3,
			  4 * bonusBarLevel, 3 * bonusBarLevel, 0, 108, 187 + (4 - bonusBarLevel) * 3, 20);
			drawImageRegion(screenGraphics, hudImage, 127, 45 + (4 - x) * 3,
			  4 * bonusBarLevel - 1, 3 * x, 0, 108, 187 + (4 - x) * 3, 20);
			if (stateTicks - bonusStartTick > 4L) {
				bonusBarLevel = 0;
			}
		}
		// 754 seconds shows 12:34; each digit is a 4-pixel cell at x 124 + 4 * digit in hudImage,
		// capped at 99:59.
		int seconds = (int) ((frameTimeMillis - elapsedBase) / 1000L);

		if (hudDirtyFlags == 175 || lastShownSeconds != seconds) {
			lastShownSeconds = seconds;
			if (seconds > 5999) {
				seconds = 5999;
			}
			final int minutes = (seconds / 60) % 100;
			final int secs = seconds % 60;
			drawImageRegion(screenGraphics, hudImage, 124 + minutes / 10 * 4, 33, 4, 7, 0, 77, 189, 20);
			drawImageRegion(screenGraphics, hudImage, 124 + minutes % 10 * 4, 33, 4, 7, 0, 82, 189, 20);
			drawImageRegion(screenGraphics, hudImage, 124 + secs / 10 * 4, 33, 4, 7, 0, 89, 189, 20);
			drawImageRegion(screenGraphics, hudImage, 124 + secs % 10 * 4, 33, 4, 7, 0, 94, 189, 20);
		}

		screenGraphics.setClip(0, 0, 176, 176);
		// The countdown shows countdownEnd minus the clock seconds, blinking below 30; at 0 the
		// level is lost. Otherwise levels 4 and 6 show a goal counter out of 6 or 2.
		if (countdownEnd >= 0L) {
			int x = (int) (countdownEnd - seconds);
			if (x >= 30 || stateTicks % 6 < 3) {
				textColorImage = textColorImages[2];
				drawWrappedText(x / 60 + ":" +
								   x % 60 / 10 +
								   x % 60 % 10,
								   144, 9, 88, 1);
				textColorImage = textColorImages[0];
			}
			if (x == 0) {
				state = 13;
				stateTicks = -1;
			}
		} else if (currentLevel == 4 || currentLevel == 6) {
			int goal = currentLevel == 4 ? 6 : 2;
			drawTextWithShadow(Sprite.goalCount + "/" + goal, 152, 9, 88, 1);
			spriteDefs[2].drawFrame(currentLevel == 4 ? 16 : 28, 144, 15, false, false);
		}
		hudDirtyFlags = 0;

		hudDrawing = false;
	}

	/** Decodes one pending sprite image per call; returns true once every bank is loaded. */
	private static boolean loadNextResource() {
		try {
			// Call 0 reads the whole image file, up to the end of its last entry, into one buffer
			// that later calls decode from.
			if (Sprite.counter == 0) {
				DataInputStream is = openStream("/b1.bin", 0);
				imageData = new byte[61440];
				// the data ends where the table's last entry ends
				is.readFully(imageData, 0, readBigEndian(offsetTable, (tableEntryCount - 1) * 4, 4, true));
				is.close();
				return false;
			}
			for (int i = 0; i < bankEnableFlags.length; i++) {
				boolean hasValidBank = false;
				int bankInfo = bankEnableFlags[i];
				int bankCount = (bankInfo >>> 31) + 1;
				int bankIndex = (bankInfo >> 24) & 0x7f;
				if (spriteImageBank[bankIndex] == null) {
					spriteImageBank[bankIndex] =
					  new Image[(bankInfo >> 8) & 0xff];
				}

				// At boot (state 2) banks with low byte 0xff load; in a level, banks whose low
				// byte has the bit for currentLevel.
				if (state == 2 &&
					(bankInfo & 0xff) == 0xff) {
					hasValidBank = true;
				} else if (state != 2 &&
					(bankInfo & 0xff) != 0xff &&
					(bankInfo & (1 << currentLevel)) != 0) {
					hasValidBank = true;
				}

				if (hasValidBank) {
					// Bank n's data starts where entry n - 1 ends.
					int dataOffset = 0;
					if (bankIndex > 0) {
						dataOffset = readBigEndian(offsetTable, ((bankIndex - 1) * 4), 4, true);
					}
					// Palette variant cat goes to slot cat * bankCount and its mirror to the next
					// slot; each call decodes one missing image and returns.
					for (int cat = 0; cat < 3; cat++) {
						if ((bankInfo & (1 << (cat + 16))) != 0) {
							if (spriteImageBank[bankIndex][cat * bankCount] == null) {
								spriteImageBank[bankIndex][cat * bankCount] =
								  decodeImage(imageData, dataOffset, cat);
								return false;
							}
							if (bankCount > 1 &&
								spriteImageBank[bankIndex][cat * bankCount + 1] == null) {
								spriteImageBank[bankIndex][cat * bankCount + 1] =
								  decodeFlippedImage(imageData, dataOffset, cat);
								return false;
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Sprite.counter counts calls, so true comes only once it exceeds the number of bank
		// entries; then the buffer is freed and bank 3's first image becomes the HUD sheet.
		if (Sprite.counter <= bankEnableFlags.length) {
			return false;
		}
		imageData = null;
		hudImage = spriteImageBank[3][0];
		return true;
	}

	/**
	 * Reads entry idx of path and decodes bankCount images, image i with palette i (0 is the
	 * stored one). With b set each is followed by its mirrored copy. Any failure returns null.
	 */
	public static final Image[] loadImageStrip(String path, int idx, int bankCount, boolean b) {
		int perFrame = b ? 2 : 1;
		Image[] res = new Image[bankCount * perFrame];
		try {
			DataInputStream is = openStream(path, idx);
			byte[] raw = new byte[getEntrySize(idx)];
			is.readFully(raw);
			closeStream(is);
			for (int i = 0; i < bankCount * perFrame; i++) {
				res[i] = decodeImage(raw, 0, i / perFrame);
				if (b) {
					i++;
					res[i] = decodeFlippedImage(raw, 0, i / perFrame);
				}
			}
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * levelData starts with a 2-byte record count, and each record with a 2-byte length not
	 * counting itself. Kind byte 8 (offset 2) makes the player, created here; drawWorld creates
	 * the others when they come into view.
	 */
	public static final void createSprites() {
		spriteCount = readBigEndian(levelData, 0, 2, true);
		spriteBounds = new short[spriteCount][];
		sprites = new Sprite[spriteCount + 15];
		spriteDataOffsets = new int[spriteCount];
		int offset = 2;
		int length = typeCounts.length;
		for (int i = 0; i < length; i++) {
			typeCounts[i] = 0;
		}
		for (int i = 0; i < spriteCount; i++) {
			spriteDataOffsets[i] = offset;
			// Each kind is counted at index kind + 1; the prefix sum below turns typeCounts[k]
			// into the number of sprites of kind below k.
			typeCounts[levelData[offset + 2] + 1]++;
			if (levelData[offset + 2] == 8) {
				player = new Sprite();
				player.index = (byte) i;
				sprites[i] = player;
				cameraTarget = player;
			}
			spriteBounds[i] = new short[4];
			// 12-bit x and y share their high nibbles in one byte
			byte packed = levelData[offset + 6];
			int baseX = ((packed & 0xf) << 8) + (levelData[offset + 6 + 1] & 0xff);
			int baseY = ((packed >> 4 & 0xf) << 8) + (levelData[offset + 6 + 2] & 0xff);
			// Bounds are the base point plus signed byte offsets times 4; packed 0x21 with bytes
			// 0x40 and 0x10 gives base (320, 528).
			spriteBounds[i][0] = (short) (baseX + levelData[offset + 6 + 3] * 4);
			spriteBounds[i][1] = (short) (baseY + levelData[offset + 6 + 4] * 4);
			spriteBounds[i][2] = (short) (baseX + levelData[offset + 6 + 5] * 4);
			spriteBounds[i][3] = (short) (baseY + levelData[offset + 6 + 6] * 4);
			// A kind-2 record with byte 3 at most 2 and a positive byte 13 gets an off-screen
			// image the size of its bounds, which drawMap uses as the door overlay.
			if (levelData[offset + 2] == 2 && levelData[offset + 3] <= 2 && levelData[offset + 13] > 0) {
				doorImage = Image.createImage(spriteBounds[i][2] - spriteBounds[i][0],
				  spriteBounds[i][3] - spriteBounds[i][1]);
			}
			offset += 2 + readBigEndian(levelData, offset, 2, true);
		}
		for (int i = 1; i < length; i++) {
			typeCounts[i] += typeCounts[i - 1];
		}
	}

	/**
	 * a.bin holds a count, then per definition a skipped 2-byte value and the SpriteFrames data.
	 * typeCounts gets one extra slot for createSprites' shifted counts.
	 */
	private static void loadSpriteDefs() {
		try {
			DataInputStream is = new DataInputStream(SC3.instance.getClass()
			  .getResourceAsStream("/a.bin"));
			int count = is.readUnsignedShort();
			spriteDefs = new SpriteFrames[count];
			typeCounts = new byte[count + 1];
			for (int i = 0; i < count; i++) {
				is.readUnsignedShort();
				SpriteFrames def = new SpriteFrames();
				spriteDefs[i] = def;
				def.load(is);
			}
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sprite records are read from and written back into this array in place.
	 */
	private static void loadLevelData() {
		try {
			DataInputStream is = openStream("/c.bin", currentLevel);
			int size = getEntrySize(currentLevel);
			levelData = new byte[size];
			is.readFully(levelData, 0, size);
			closeStream(is);
		} catch (Exception e) {
		}
	}

	/**
	 * s.bin holds a count, then strings in readUTF format.
	 */
	static final void loadStrings() {
		try {
			DataInputStream is = new DataInputStream(SC3.instance.getClass()
			  .getResourceAsStream("/s.bin"));
			int count = is.readUnsignedShort();
			stringTable = new String[count];
			for (int i = 0; i < count; i++) {
				stringTable[i] = is.readUTF();
			}
			is.close();
			// '|' in this text is replaced by the application version
			int split = stringTable[110].indexOf("|");
			stringTable[110] = stringTable[110].substring(0, split)
			  + SC3.instance.getAppProperty("MIDlet-Version")
			  + stringTable[110].substring(split + 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs after createSprites. It resolves definition images, loads the sprites already created
	 * from their records, snaps the camera and starts track 9 + currentLevel / 2 (level 3 gives
	 * 10).
	 */
	public static final void initSprites() {
		try {
			for (int i = 0; i < spriteDefs.length; i++) {
				spriteDefs[i].resolveImages();
			}
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null) {
					sprites[i].load(levelData, spriteDataOffsets[i]);
				}
			}
			updateCamera(true);
			doorClosed = true;
			if (currentLevel < 7) {
				playSound(9 + currentLevel / 2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops everything the level owns so the System.gc call at the end can reclaim it.
	 */
	public static final void releaseLevel() {
		tilesetA = null;
		tilesetB = null;
		tileAttributes = null;
		mapCells = null;
		if (state == 42) {
			return;
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].reset();
			}
			if (i < spriteCount) {
				spriteBounds[i] = null;
			}
		}
		sprites = null;
		spriteBounds = null;
		spriteDataOffsets = null;
		player = null;
		cameraTarget = null;
		levelData = null;
		doorBounds = null;
		Sprite.blockers = null;
		Sprite.hudSprite = null;
		Sprite.sharedData = null;
		for (int i = 0; i < spriteDefs.length; i++) {
			spriteDefs[i].image = null;
		}
		pendingSprite = null;
		cutsceneActive = false;
		currentScript = null;
		for (int i = 0; i < 10; i++) {
			Sprite.pool[i] = null;
		}
		eventScripts = null;
		dialogSprite = null;
		focusPixelX = -1;
		doorBounds = null;
		doorImage = null;
		activeSpriteIndex = -1;
		highlightIndex = -1;
		// After a game over (state 13) the level-specific image banks are kept for a retry.
		if (state != 13) {
			spriteImageBank[18] = null;
			spriteImageBank[15] = null;
			spriteImageBank[12] = null;
			spriteImageBank[13] = null;
			spriteImageBank[4] = null;
			spriteImageBank[9] = null;
			spriteImageBank[14] = null;
			spriteImageBank[11][4] = null;
			spriteImageBank[11][5] = null;
			spriteImageBank[10][4] = null;
			spriteImageBank[10][5] = null;
		}
		System.gc();
	}

	/**
	 * Record byte 4 bit 4 keeps a sprite in view. Otherwise its bounds are tested against the
	 * 176-pixel page holding (x, y), or against the exact camera rectangle in free scrolling or a
	 * cutscene. A camera at 200 tests the page from 176 to 352.
	 */
	private static boolean isInView(int x, int y, int index) {
		if ((levelData[spriteDataOffsets[index] + 4] & 4) != 0) {
			return true;
		}
		int left = x - x % 176;
		int top = y - y % 176;
		if (cameraMode == 1 || state == 20) {
			left = x;
			top = y;
		}
		return left <= spriteBounds[index][2] && top <= spriteBounds[index][3]
		  && left + 176 >= spriteBounds[index][0] && top + 176 >= spriteBounds[index][1];
	}

	/**
	 * Restarts the remembered track and forces a redraw. Tick-driven screens are rewound so their
	 * step-by-step drawing repeats: the score table to tick 8, where it clears, and best scores to
	 * 0.
	 */
	public final void showNotify() {
		playSound(0);
		if (resumeSoundIndex > 0) {
			playSound(resumeSoundIndex);
		}
		redrawNeeded = true;
		if (state == 18) {
			stateTicks = 8;
		}
		if (state == 23) {
			stateTicks = 0;
		}
		if (pausedState == 19) {
			animStartTick = 0;
		}
		paused = false;
	}

	/**
	 * Stops sound, remembering a track that was playing, and drops all key state. Play, dialog and
	 * cutscene turn into the pause menu, so the game comes back paused; for play, segmentStartTime
	 * marks the hold for the clock.
	 */
	public final void hideNotify() {
		if (soundPlayers != null) {
			resumeSoundIndex = -1;
			if (currentSoundIndex >= 0 && soundPlayers[currentSoundIndex].getState() == Player.STARTED) {
				resumeSoundIndex = currentSoundIndex;
			}
			stopSounds();
		}
		paused = true;
		keysDown = 0;
		keysPressedNow = 0;
		tapKeys = 0;
		keysReleasedNow = 0;
		tapTicks = 0;
		lastTapMask = 0;
		if (soundPlayers != null && currentSoundIndex >= 0 && soundPlayers[currentSoundIndex] != null) {
			currentSoundIndex = 0;
			playSound(currentSoundIndex);
			currentSoundIndex = -1;
		}
		if (state == 11 || state == 20 || state == 19) {
			if (state == 11) {
				segmentStartTime = frameTimeMillis;
			}
			pausedState = state;
			state = 12;
			previousStateTicks = stateTicks;
		}
	}

	private static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("SC3CT", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}
			store.getRecord(1, saveBuffer, 0);
			store.closeRecordStore();
			for (int i = 0; i < 7; i++) {
				// Scores are stored low byte first: bytes 0x2C, 0x01 give 300.
				bestScores[i] = (saveBuffer[(i << 1) + 1] << 8) + (saveBuffer[i << 1] & 0xff);
			}
			highestLevel = saveBuffer[14];
			gameMode = saveBuffer[15];
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the record the first time, then overwrites record 1.
	 */
	public static final void saveRecords() {
		for (int i = 0; i < 7; i++) {
			saveBuffer[i << 1] = (byte) bestScores[i];
			saveBuffer[(i << 1) + 1] = (byte) ((bestScores[i] & 0xff00) >> 8);
		}
		saveBuffer[14] = (byte) highestLevel;
		saveBuffer[15] = (byte) gameMode;
		if (currentLevel == 7) {
			saveBuffer[16] = 1;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("SC3CT", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(saveBuffer, 0, 800);
			} else {
				store.setRecord(1, saveBuffer, 0, 800);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads count bytes most significant first: 0x01, 0x2C gives 300.
	 */
	static final int readBigEndian(byte[] data, int offset, int count, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = value << 8 | data[offset + i] & 0xff;
		}
		return value;
	}

	/**
	 * A bit set now but not last frame counts as pressed, the reverse as released. The same mask
	 * pressed within 4 frames of the last press sets tapKeys for that frame: presses of 8 on
	 * frames 10 and 12 set tapKeys to 8 on frame 12.
	 */
	private static void updateKeys() {
		tapTicks++;
		keysPressedNow = ~prevKeysDown & keysDown;
		keysReleasedNow = prevKeysDown & ~keysDown;
		prevKeysDown = keysDown;
		if (keysPressedNow != 0) {
			// the same key pressed twice within a few frames counts as a double tap
			if (lastTapMask != 0 && tapTicks < 4 && lastTapMask == keysPressedNow) {
				tapKeys = keysPressedNow;
				lastTapMask = 0;
				return;
			}
			tapTicks = 0;
			tapKeys = 0;
			lastTapMask = keysPressedNow;
			return;
		}
		if (tapKeys != 0) {
			tapKeys = 0;
		}
	}

	/**
	 * A press replaces keysDown with this key's mask alone, so the latest key is the one held.
	 */
	protected final void keyPressed(int keyCode) {
		keysDown = mapKey(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		keysDown = mapKey(keyCode);
	}

	/**
	 * A release clears only this key's bit.
	 */
	protected final void keyReleased(int keyCode) {
		keysDown &= ~mapKey(keyCode);
		keysReleasedNow |= mapKey(keyCode);
	}

	static final boolean anyKeyPressed() {
		return keysPressedNow != 0;
	}

	static final boolean isKeyDown(int mask) {
		return (keysDown & mask) != 0;
	}

	static final boolean wasKeyDoubleTapped(int mask) {
		return (tapKeys & mask) != 0;
	}

	static final boolean isKeyPressed(int mask) {
		return (keysPressedNow & mask) != 0;
	}

	/**
	 * Maps device key codes to the bit masks used across the game; 48 to 57 are the digit
	 * characters '0' to '9', and unknown codes give 0.
	 */
	private static int mapKey(int keyCode) {
		switch (keyCode) {
		case -7:
		case 22:
			return 65536;
		case -6:
		case 21:
			return 131072;
		case -5:
		case 8:
		case 53:
			return Sprite.FIRE;
		case -4:
		case 5:
		case 54:
			return 8;
		case -3:
		case 2:
		case 52:
			return 4;
		case -2:
		case 6:
		case 56:
			return 2;
		case -1:
		case 1:
		case 50:
			return 1;
		case 23:
			return 262144;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 51:
			return 128;
		case 55:
			return 2048;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	static final void raiseAlarm() {
		if (timerBarLength == 0) {
			scoreParts[5]++;
		}
		// Every hit refills the bar. The alarm counter only increases when the bar was empty, so a
		// run of hits counts once.
		timerBarLength = gameMode >= 1 ? 150 : 100;
		// In timed mode this starts case 11's 20-frame countdown, which is not restarted while it
		// runs.
		if (timeRemaining == 0) {
			timeRemaining = 20;
		}
	}

	/**
	 * Lines beyond five in one frame are dropped; drawWorld draws and empties the queue.
	 */
	public static final void addLine(int color, int x1, int y1, int x2, int y2) {
		if (lineCount < 5) {
			lineBuffer[lineCount * 5] = color;
			lineBuffer[lineCount * 5 + 1] = x1;
			lineBuffer[lineCount * 5 + 2] = y1;
			lineBuffer[lineCount * 5 + 3] = x2;
			lineBuffer[lineCount * 5 + 4] = y2;
			lineCount++;
		}
	}

	/** Opens a packed resource and skips to the entry with the given index. */
	static final DataInputStream openStream(String path, int index) throws Exception {
		DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));
		// A 2-byte count, then count 4-byte end offsets measured from the end of the table, then
		// the entries. Entry i spans end(i - 1) to end(i), and entry 0 starts at 0.
		tableEntryCount = is.readUnsignedShort();
		offsetTable = new byte[tableEntryCount * 4];
		is.readFully(offsetTable, 0, tableEntryCount * 4);
		int skip = 0;
		if (index > 0) {
			skip = readBigEndian(offsetTable, (index - 1) * 4, 4, true);
		}
		is.skip(skip);
		return is;
	}

	/**
	 * Needs the table from the last openStream: ends 100 and 250 give entry 1 a size of 150.
	 */
	static final int getEntrySize(int index) {
		int start = 0;
		if (index > 0) {
			start = readBigEndian(offsetTable, (index - 1) * 4, 4, true);
		}
		return readBigEndian(offsetTable, index * 4, 4, true) - start;
	}

	/**
	 * Clearing offsetTable means sizes must be read before closing.
	 */
	static final void closeStream(DataInputStream is) throws Exception {
		is.close();
		offsetTable = null;
		System.gc();
	}

	/**
	 * Builds 12 MIDI players from consecutive entries of sound.bin, realizing and prefetching each
	 * up front; a failure leaves the remaining players unset.
	 */
	static final void loadSounds() {
		try {
			DataInputStream is = openStream("/sound.bin", 0);
			if (soundPlayers == null) {
				soundPlayers = new Player[12];
			}
			for (int i = 0; i < 12; i++) {
				byte[] data = new byte[getEntrySize(i)];
				is.readFully(data);
				ByteArrayInputStream in = new ByteArrayInputStream(data);
				soundPlayers[i] = Manager.createPlayer(in, "audio/midi");
				soundPlayers[i].realize();
				soundPlayers[i].prefetch();
			}
			closeStream(is);
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Indices 7 and up play only with sfxEnabled, lower ones only with musicEnabled. A player
	 * already started is left alone; otherwise the current one is stopped and this one started and
	 * marked current. Index 7 is set to play three times.
	 */
	static final void playSound(int index) {
		if (index >= 7 && !sfxEnabled || index < 7 && !musicEnabled) {
			return;
		}
		if (soundPlayers != null && soundPlayers[index] != null
			&& soundPlayers[index].getState() != Player.STARTED) {
			try {
				if (soundPlayers != null && index >= 0) {
					if (currentSoundIndex >= 0 && soundPlayers[currentSoundIndex].getState() == Player.STARTED) {
						soundPlayers[currentSoundIndex].stop();
					}
					if (soundPlayers[index] != null) {
						if (index != currentSoundIndex) {
							currentSoundIndex = index;
						}
						if (index == 7) {
							soundPlayers[index].setLoopCount(3);
						}
						soundPlayers[index].start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static final void stopSounds() {
		for (int i = 0; i < 12; i++) {
			if (soundPlayers[i] != null) {
				try {
					// Every player is stopped while one is marked current, which is cleared after.
					if (currentSoundIndex >= 0) {
						soundPlayers[i].stop();
					}
				} catch (Exception e) {
				}
			}
		}
		currentSoundIndex = -1;
	}

	/**
	 * Levels 3 and 4 use sheet entries 2 and 3, levels 5 and 6 entries 4 and 5, others 0 and 1;
	 * each sheet is loaded with a mirrored copy.
	 */
	public static final void loadMapImages() {
		try {
			int index = 0;
			if (currentLevel == 3 || currentLevel == 4) {
				index = 2;
			}
			if (currentLevel == 5 || currentLevel == 6) {
				index = 4;
			}
			if (tilesetA == null) {
				Image[] images = loadImageStrip("/mp.bin", index, 1, true);
				tilesetA = images[0];
				tilesetAFlipped = images[1];
				tilesetAColumns = tilesetA.getWidth() / 8;
			}
			if (tilesetB == null) {
				Image[] images = loadImageStrip("/mp.bin", index + 1, 1, true);
				tilesetB = images[0];
				tilesetBFlipped = images[1];
				tilesetBColumns = tilesetB.getWidth() / 8;
			}
			mapDirty = true;
		} catch (Exception e) {
		}
	}

	/**
	 * The level's entry of p.bin holds 7 header bytes (three 2-byte values and the attribute entry
	 * number), then the cells.
	 */
	public static final void loadMap() {
		try {
			int level = currentLevel;
			DataInputStream is = openStream("/p.bin", level);
			int size = getEntrySize(level) - 7;
			mapFlags = is.readUnsignedShort();
			mapWidth = is.readUnsignedShort();
			mapHeight = is.readUnsignedShort();
			byte attributeEntry = is.readByte();
			mapCells = new byte[size];
			is.readFully(mapCells, 0, size);
			// The attribute table is another entry of the same file, reached by skipping from the
			// end of this entry to its start, so it must come later in the file.
			is.skip(readBigEndian(offsetTable, (attributeEntry - 1) * 4, 4, true)
			  - readBigEndian(offsetTable, level * 4, 4, true));
			int attributeSize = readBigEndian(offsetTable, attributeEntry * 4, 4, true)
			  - readBigEndian(offsetTable, (attributeEntry - 1) * 4, 4, true);
			tileAttributes = new byte[attributeSize];
			is.readFully(tileAttributes, 0, attributeSize);
			closeStream(is);
		} catch (Exception e) {
		}
	}

	/** Draws the visible map area, redrawing only the tile rows and columns that scrolled into view. */
	static final void drawMap(Graphics g, int x, int y) {
		// The view is drawn normally first with doorClosed off, then the door image is painted
		// over its rectangle. The flag is restored afterwards.
		if (doorClosed && highlightIndex >= 0 && highlightIndex == activeSpriteIndex
			&& g == screenGraphics && doorImage != null && state == 11) {
			doorClosed = false;
			drawMap(g, x, y);
			doorClosed = true;
			// The overlay goes at the top-left of the active sprite's bounds and is cut off at the
			// bottom of the 176-pixel view.
			int sx = spriteBounds[activeSpriteIndex][0] - cameraX;
			int sy = spriteBounds[activeSpriteIndex][1] - cameraY;
			int h = doorBounds[3] - doorBounds[1];
			if (h + sy > 176) {
				h = 176 - sy;
			}
			g.setClip(sx, sy, doorBounds[2] - doorBounds[0], h);
			g.drawImage(doorImage, sx, sy, 20);
			return;
		}
		// The view spans 23 tiles each way, x / 8 to x / 8 + 22, because an unaligned 176-pixel
		// view touches 23 tiles.
		int tileX0 = x / 8;
		int tileX1 = tileX0 + 22;
		int tileY0 = y / 8;
		int tileY1 = tileY0 + 22;
		if (mapDirty) {
			mapDirty = false;
			renderTiles(tileX0, tileY0, tileX1, tileY1);
			cachedTileX0 = tileX0;
			cachedTileY0 = tileY0;
			cachedTileX1 = tileX1;
			cachedTileY1 = tileY1;
		}
		// Only the exposed strip is rendered: moving from x 0 to 8 gives tileX0 1 and renders
		// column 23 into the buffer place column 0 used.
		if (cachedTileX0 != tileX0) {
			int from;
			int to;
			if (cachedTileX0 < tileX0) {
				from = cachedTileX1 + 1;
				to = tileX1;
			} else {
				from = tileX0;
				to = cachedTileX0 - 1;
			}
			renderTiles(from, tileY0, to, tileY1);
			cachedTileX0 = tileX0;
			cachedTileX1 = tileX1;
		}
		if (cachedTileY0 != tileY0 || cachedTileY1 != tileY1) {
			int from;
			int to;
			if (cachedTileY0 < tileY0) {
				from = cachedTileY1 + 1;
				to = tileY1;
			} else {
				from = tileY0;
				to = cachedTileY0 - 1;
			}
			renderTiles(tileX0, from, tileX1, to);
			cachedTileY0 = tileY0;
			cachedTileY1 = tileY1;
		}
		// the buffer wraps around, so the view may need up to four pieces
		int srcX = x % bufferWidth;
		int srcY = y % bufferHeight;
		int endX = (x + 176) % bufferWidth;
		int endY = (y + 176) % bufferHeight;
		// x 16 gives srcX 16 and endX 8: a 168-pixel piece from x 16, then an 8-pixel piece from 0
		// placed at 168.
		if (endX > srcX) {
			if (endY > srcY) {
				blitBuffer(g, srcX, srcY, 176, 176, 0, 0);
				return;
			}
			blitBuffer(g, srcX, srcY, 176, 176 - endY, 0, 0);
			blitBuffer(g, srcX, 0, 176, endY, 0, 176 - endY);
			return;
		}
		if (endY > srcY) {
			blitBuffer(g, srcX, srcY, 176 - endX, 176, 0, 0);
			blitBuffer(g, 0, srcY, endX, 176, 176 - endX, 0);
			return;
		}
		blitBuffer(g, srcX, srcY, 176 - endX, 176 - endY, 0, 0);
		blitBuffer(g, srcX, 0, 176 - endX, endY, 0, 176 - endY);
		blitBuffer(g, 0, srcY, endX, 176 - endY, 176 - endX, 0);
		blitBuffer(g, 0, 0, endX, endY, 176 - endX, 176 - endY);
	}

	/**
	 * Draws the inclusive tile range into frameBuffer at positions wrapped modulo its size, one
	 * clipped 8x8 cell at a time. Layer 1 comes first from tilesetA, over bank 18 strips for tiles
	 * 2 to 6. Layer 0 from tilesetB goes on top, skipped inside an open door.
	 */
	private static void renderTiles(int x0, int y0, int x1, int y1) {
		int bufY = y0 * 8 % bufferHeight;
		for (int ty = y0; ty <= y1; ty++) {
			int bufX = x0 * 8 % bufferWidth;
			for (int tx = x0; tx <= x1; tx++) {
				int cell = tileOffset(tx, ty);
				bufferGraphics.setClip(bufX, bufY, 8, 8);
				if (cell >= 0) {
					for (byte layer = 1; layer >= 0; layer--) {
						int tile = mapCells[cell + layer] & 0x7f;
						if (tile != 127) {
							int columns = layer == 1 ? tilesetAColumns : tilesetBColumns;
							int srcY = tile / columns * 8;
							int srcX = tile % columns * 8;
							int transform = 0;
							if ((mapCells[cell + layer] & 0x80) != 0) {
								transform = 2;
							}
							if (layer > 0) {
								int tileA = mapCells[cell + layer] & 0x7f;
								if (spriteImageBank[18] != null && tileA > 1 && tileA < 7 && ty % 22 < 22) {
									drawImageRegion(bufferGraphics, spriteImageBank[18][0], 0, ty % 22 * 8, 8, 8, 0, bufX, bufY, 20);
								}
								if (transform == 0) {
									drawImageRegion(bufferGraphics, tilesetA, srcX, srcY, 8, 8, transform, bufX, bufY, 20);
								} else {
									// A mirrored sheet has its columns reversed, so x 24 on a
									// 16-column sheet becomes 120 - 24 = 96.
									drawImageRegion(bufferGraphics, tilesetAFlipped, (tilesetAColumns - 1) * 8 - srcX, srcY,
									  8, 8, transform, bufX, bufY, 20);
								}
							} else if (!inDoorBounds(tx * 8, ty * 8) || doorClosed) {
								if (transform == 0) {
									drawImageRegion(bufferGraphics, tilesetB, srcX, srcY, 8, 8, transform, bufX, bufY, 20);
								} else {
									drawImageRegion(bufferGraphics, tilesetBFlipped, (tilesetBColumns - 1) * 8 - srcX, srcY,
									  8, 8, transform, bufX, bufY, 20);
								}
							}
						}
					}
				}
				bufX += 8;
				if (bufX >= bufferWidth) {
					bufX -= bufferWidth;
				}
			}
			bufY += 8;
			if (bufY >= bufferHeight) {
				bufY -= bufferHeight;
			}
		}
	}

	/**
	 * Copies a w x h part of frameBuffer at (srcX, srcY) to (dstX, dstY) by clipping and
	 * offsetting.
	 */
	private static void blitBuffer(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		g.setClip(dstX, dstY, w, h);
		g.drawImage(frameBuffer, dstX - srcX, dstY - srcY, 20);
	}

	/**
	 * The comparisons are strict, so a tile whose corner lies exactly on the rectangle edge counts
	 * as outside.
	 */
	private static boolean inDoorBounds(int x, int y) {
		return doorBounds != null && x > doorBounds[0] && y > doorBounds[1]
		  && x < doorBounds[2] && y < doorBounds[3];
	}

	public static final boolean collidesWithMap(Sprite sprite) {
		// A hit on a blocker counts as a map collision. Only the camera target raises the alarm.
		if (Sprite.blockers != null && sprite.collidesWith(Sprite.blockers)) {
			if (sprite == cameraTarget) {
				raiseAlarm();
			}
			return true;
		}
		// One point is tested, the sprite's position plus anchor 4 and 5, against layer 0 of its
		// cell; off-map points are not solid.
		int px = (sprite.posX >> 8) + sprite.anchor[4];
		int py = (sprite.posY >> 8) + sprite.anchor[5];
		int tx = px / 8;
		int ty = py / 8;
		int cell = tileOffset(tx, ty);
		if (cell < 0) {
			return false;
		}
		byte tile = mapCells[cell];
		if (tile != -1 && tile != 127) {
			// Mirrored tiles flip the local x: 2 becomes 6.
			int localX = px % 8;
			if ((tile & 0x80) != 0) {
				localX = 8 - localX;
			}
			int localY = py % 8;
			// high nibble of the tile attribute is its collision shape
			int shape = tileAttributes[tile & 0x7f] >> 4 & 0xf;
			boolean solid = false;
			// Shape 0 is solid, 2 the lower half, 3 the upper half, 4 to 7 diagonal halves, others
			// empty. Shape 4 at local (6, 3) is solid because 3 <= 6.
			switch (shape) {
			case 0:
				solid = true;
				break;
			case 2:
				solid = localY >= 4;
				break;
			case 3:
				solid = localY <= 4;
				break;
			case 4:
				solid = localY <= localX;
				break;
			case 5:
				solid = localY >= localX;
				break;
			case 6:
				solid = localY >= 8 - localX;
				break;
			case 7:
				solid = localY <= 8 - localX;
				break;
			default:
				break;
			}
			// Tiles inside doorBounds are skipped unless doorClosed is set, matching
			// renderTiles, which does not draw them either.
			return solid && (!inDoorBounds(tx * 8, ty * 8) || doorClosed);
		}
		return false;
	}

	/**
	 * Takes tile coordinates and reads layer 1: off-map or empty cells give 1, attribute 15 gives
	 * 0, else the low nibble.
	 */
	public static final int getTileAttribute(int x, int y) {
		int cell = tileOffset(x, y);
		if (cell < 0) {
			return 1;
		}
		byte tile = mapCells[cell + 1];
		if (tile == -1 || tile == 127) {
			return 1;
		}
		int attribute = tileAttributes[tile & 0x7f] & 0xf;
		if (attribute == 15) {
			return 0;
		}
		return attribute;
	}

	/**
	 * The shift binds looser than +, so this is (y * mapWidth + x) * 2: width 100 at (3, 2) gives
	 * 406.
	 */
	public static final int tileOffset(int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return y * mapWidth + x << 1;
		}
		return -1;
	}

	/**
	 * Builds PNG bytes in the shared pngBuffer and lets the platform decode them, so two builds
	 * must not overlap; any failure gives null.
	 */
	public static final Image createPng(byte[] data, int offset) {
		try {
			pngBuffer = null;
			buildPng(data, offset);
			Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
			pngBuffer = null;
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public static final Image createFlippedPng(byte[] data, int offset) throws Exception {
		pngBuffer = null;
		buildFlippedPng(data, offset, -1);
		Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
		pngBuffer = null;
		return image;
	}

	/** Decodes an image, using the alternative palette with the given number when it is above 0. */
	public static final Image decodeImage(byte[] data, int offset, int palette) throws Exception {
		if (palette <= 0) {
			return createPng(data, offset);
		}
		readImageHeader(data, offset);
		// After the pixel rows come 16 checksum bytes, for the plain image then the mirrored one,
		// then the alternative palettes. The chosen palette is copied over the stored one for the
		// build, and the original is put back because other variants read the same data.
		int pixelBytes = ((pngWidth * bitDepth + 7) / 8 + 1) * pngHeight;
		byte[] savedPalette = new byte[paletteSize];
		System.arraycopy(data, offset + 4, savedPalette, 0, paletteSize);
		System.arraycopy(data, offset + 4 + pixelBytes + 16 + paletteSize * palette, data, offset + 4, paletteSize);
		Image image = createPng(data, offset);
		System.arraycopy(savedPalette, 0, data, offset + 4, paletteSize);
		return image;
	}

	public static final Image decodeFlippedImage(byte[] data, int offset, int palette) throws Exception {
		if (palette <= 0) {
			return createFlippedPng(data, offset);
		}
		readImageHeader(data, offset);
		int pixelBytes = ((pngWidth * bitDepth + 7) / 8 + 1) * pngHeight;
		byte[] savedPalette = new byte[paletteSize];
		System.arraycopy(data, offset + 4, savedPalette, 0, paletteSize);
		System.arraycopy(data, offset + 4 + pixelBytes + 16 + paletteSize * palette, data, offset + 4, paletteSize);
		Image image = createFlippedPng(data, offset);
		System.arraycopy(savedPalette, 0, data, offset + 4, paletteSize);
		return image;
	}

	/**
	 * Writes the low count bytes of value most significant first: (0x1234, 2) gives 0x12, 0x34.
	 */
	private static void writeBytes(int value, int count) {
		for (; count > 0; count--) {
			pngBuffer[writePos++] = (byte) (value >> (count - 1) * 8);
		}
	}

	/**
	 * Builds the standard CRC-32 table once; the conditional shifts clear the sign bit and so act
	 * as unsigned shifts.
	 */
	private static void initCrcTable() {
		if (crcTable != null) {
			return;
		}
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
				} else {
					c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
				}
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Table-driven CRC-32 over length bytes; starting from -1, the result is the CRC a PNG chunk
	 * stores.
	 */
	private static int crc32(int crc, byte[] data, int offset, int length) {
		int c = crc;
		initCrcTable();
		for (int i = 0; i < length; i++) {
			int shifted;
			if (c >= 0) {
				shifted = c >> 8;
			} else {
				shifted = (c ^ 0x80000000) >> 8 | 0x800000;
			}
			int tableIndex = (c ^ data[offset + i]) & 0xff;
			c = crcTable[tableIndex] ^ shifted;
		}
		return ~c;
	}

	// tRNS chunk: every palette entry opaque except the last one
	private static void writeTransparencyChunk(int count) {
		// writePngHeader calls it with 1, so only palette entry 0 is listed, with alpha 0; the
		// chunk takes 13 bytes with its length, type and CRC.
		writeBytes(count, 4);
		int chunkStart = writePos;
		writeBytes(1951551059, 4);
		for (int i = 0; i < count - 1; i++) {
			writeBytes(255, 1);
		}
		writeBytes(0, 1);
		writeBytes(crc32(-1, pngBuffer, chunkStart, count + 4), 4);
	}

	/**
	 * Bit 30 is transparency, bits 26 to 29 the bit depth, bits 17 to 25 the width, bits 8 to 16
	 * the height. The low byte is the palette entry count minus one: 15 gives 16 entries, 48
	 * bytes.
	 */
	private static void readImageHeader(byte[] data, int offset) {
		int header = readBigEndian(data, offset, 4, true);
		hasTransparency = header >> 30 & 1;
		bitDepth = header >> 26 & 0xf;
		paletteSize = ((header & 0xff) + 1) * 3;
		pngHeight = header >> 8 & 0x1ff;
		pngWidth = header >> 17 & 0x1ff;
	}

	/**
	 * Each row is rowBytes plus a filter byte: width 20 at depth 4 is 10 + 1 = 11 bytes. pngSize
	 * adds signature and header chunk (33), the palette chunk, the optional 13-byte transparency
	 * chunk, the data chunk with 11 wrapping bytes, and a 12-byte end chunk.
	 */
	private static int computePngSizes(int width, int height, int depth, int palette, int transparent) {
		int rowBytes = (width * depth + 7) / 8;
		transChunkSize = transparent == 0 ? 0 : 13;
		imageDataSize = (rowBytes + 1) * height;
		pngSize = 33 + (palette + 12) + transChunkSize + (imageDataSize + 11 + 12) + 12;
		trailerOffset = 33 + palette + 12 + transChunkSize + 4;
		return rowBytes;
	}

	// writes the PNG signature, IHDR, PLTE, optional tRNS and the start of an uncompressed IDAT
	private static void writePngHeader(byte[] data, int width, int height, int depth, int palette,
	  int paletteOffset, int transparent, int dataSize) {
		// Each chunk is length, type, data and a CRC over type and data; the header CRC covers
		// bytes 12 to 28, and the palette CRC starts at 37.
		pngBuffer = new byte[pngSize];
		writePos = 0;
		writeBytes(-1991225785, 4);
		writeBytes(218765834, 4);
		writeBytes(13, 4);
		writeBytes(1229472850, 4);
		writeBytes(width, 4);
		writeBytes(height, 4);
		writeBytes(depth, 1);
		writeBytes(50331648, 4);
		writeBytes(crc32(-1, pngBuffer, 12, 17), 4);
		writeBytes(palette, 4);
		writeBytes(1347179589, 4);
		System.arraycopy(data, paletteOffset, pngBuffer, writePos, palette);
		writePos += palette;
		writeBytes(crc32(-1, pngBuffer, 37, palette + 4), 4);
		if (transparent != 0) {
			writeTransparencyChunk(1);
		}
		// The data chunk holds uncompressed pixels after three constant bytes. The block length
		// follows low byte first with its complement, so pixel data must fit in 65535 bytes;
		// dataSize 0x0123 is written 0x23, 0x01.
		writeBytes(11 + dataSize, 4);
		writeBytes(1229209940, 4);
		writeBytes(7904257, 3);
		int length = (dataSize << 8 | dataSize >> 8 & 0xff) & 0xffff;
		writeBytes(length, 2);
		writeBytes(~length, 2);
	}

	// writes the checksums stored after the pixel data and the IEND chunk
	private static void writePngTrailer(int dataOffset, int dataSize, byte[] data, int offset) {
		// Skips past the pixel bytes already in place, copies the two checksums stored with the
		// image at offset, and ends with the fixed end chunk.
		int adler = readBigEndian(data, offset, 4, true);
		writePos += dataSize;
		writeBytes(adler, 4);
		writeBytes(readBigEndian(data, offset + 4, 4, true), 4);
		writeBytes(0, 4);
		writeBytes(1229278788, 4);
		writeBytes(-1371381630, 4);
	}

	/** Builds a PNG whose rows are mirrored horizontally. */
	private static void buildFlippedPng(byte[] data, int offset, int rows) {
		// rows below 0 means the full height. Each row's filter byte is copied, then each pixel
		// moves from column col to width - 1 - col.
		int pos = offset;
		readImageHeader(data, pos);
		int width = pngWidth;
		if (rows < 0) {
			rows = pngHeight;
		}
		int height = rows;
		computePngSizes(width, height, bitDepth, paletteSize, hasTransparency);
		pos += 4;
		writePngHeader(data, width, height, bitDepth, paletteSize, pos, hasTransparency, imageDataSize);
		int pixelStart = pos + paletteSize;
		int rowBytes = (width * bitDepth + 7) / 8;
		int shift;
		// shift is log2 of bitDepth, so col << shift is a pixel's bit offset; depth 4 gives shift
		// 2.
		for (shift = 0; 1 << shift < bitDepth; shift++) {
		}
		byte spare = (byte) (8 - bitDepth);
		byte highMask = (byte) (255 << spare);
		byte lowMask = (byte) ~(255 << bitDepth);
		int rowPos = 0;
		for (int row = 0; row < height; row++) {
			pngBuffer[writePos + rowPos] = data[pixelStart + rowPos];
			rowPos++;
			for (int col = 0; col < width; col++) {
				int srcBit = col << shift;
				byte srcByte = data[pixelStart + (rowPos + (srcBit >> 3))];
				int srcShift = srcBit & 7;
				// The pixel is the bitDepth bits at srcShift from the byte's top. The mask keeps
				// the destination byte's other bits, and pngBuffer starts zeroed.
				byte pixel = (byte) ((srcByte & highMask >> srcShift) >> spare - srcShift);
				int dstBit = width - col - 1 << shift;
				int dstIndex = rowPos + (dstBit >> 3);
				byte dstByte = pngBuffer[writePos + dstIndex];
				int dstShift = dstBit & 7;
				pngBuffer[writePos + dstIndex] = (byte) (dstByte & (255 << 8 - dstShift | 255 >> dstShift + bitDepth)
				  | (pixel & lowMask) << spare - dstShift);
			}
			rowPos += rowBytes;
		}
		writePngTrailer(trailerOffset, imageDataSize, data, pixelStart + imageDataSize + 8);
	}

	/**
	 * Copies the stored rows unchanged and uses the first 8 checksum bytes after them.
	 */
	private static void buildPng(byte[] data, int offset) {
		int pos = offset;
		readImageHeader(data, pos);
		int width = pngWidth;
		int height = pngHeight;
		computePngSizes(width, height, bitDepth, paletteSize, hasTransparency);
		pos += 4;
		writePngHeader(data, width, height, bitDepth, paletteSize, pos, hasTransparency, imageDataSize);
		int pixelStart = pos + paletteSize;
		System.arraycopy(data, pixelStart, pngBuffer, writePos, imageDataSize);
		writePngTrailer(trailerOffset, imageDataSize, data, pixelStart + imageDataSize);
	}
}
