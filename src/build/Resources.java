// Build step: writes the game's resource files into the classes folder, from strings.txt and
// levels.txt beside it and from placeholder art made here (flat-colour rectangles, one-note MIDI).
// Run as: java Resources.java <this folder> <output folder>

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public final class Resources {
	// one 16-colour palette for all art; index 0 is the transparent colour of sprite banks
	static final int[] PALETTE = {0x000000, 0xffffff, 0x30e030, 0x107010, 0xe03020, 0x701010, 0x808080,
	  0xf0e020, 0x20d0e0, 0x3050e0, 0xf09020, 0x906030, 0x102040, 0x303030, 0xc0c0c0, 0x8030a0};
	static final int WHITE = 1, GREEN = 2, DARK_GREEN = 3, RED = 4, DARK_RED = 5, GREY = 6, YELLOW = 7,
	  CYAN = 8, BLUE = 9, ORANGE = 10, BROWN = 11, NAVY = 12, DARK_GREY = 13, LIGHT_GREY = 14, PURPLE = 15;

	static File out;

	public static void main(String[] args) throws IOException {
		File src = new File(args[0]);
		// out must be set before any file is written, since write puts every file in it.
		out = new File(args[1]);
		out.mkdirs();
		writeStrings(new File(src, "strings.txt"));
		writeSpriteDefs();
		writeImages();
		writeTilesets();
		writeLevels(new File(src, "levels.txt"));
		writeSounds();
	}

	// s.bin: a count, then the strings, from "index text" lines; indices not given are empty
	static void writeStrings(File file) throws IOException {
		// Indices must be 0-186; a larger one, or a non-number before the space, throws. A
		// repeated index keeps its last text.
		String[] table = new String[187];
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int space = line.indexOf(' ');
			// space > 0 skips blank lines and lines that start with a space. A "//" line has its
			// space further in, so it needs the startsWith check.
			if (space > 0 && !line.startsWith("//")) {
				table[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(table.length);
		for (String s : table) {
			// writeUTF puts a 2-byte length first, so each string must encode to at most 65535
			// bytes.
			o.writeUTF(s == null ? "" : s);
		}
		write("s.bin", bytes.toByteArray());
	}

	// a.bin: one definition per sprite kind, 0-18
	static void writeSpriteDefs() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		int[] none = {0, 0, 0, 0, 0, 0};
		int[][] emptyAnim = {{0, 0, 0, 0, 1}};
		o.writeShort(19);
		for (int kind = 0; kind < 19; kind++) {
			o.writeShort(0);
			switch (kind) {
			case 0:
			case 18:
				// guard: stand and walk
				def(o, 6, new int[][] {{0, 0, 10, 20}},
				  new int[][] {{-5, -20, 5, 0, 0, -10, 0, 0, -5, -20}, {-5, -20, 5, 0, 0, -10, 0, 0, -5, -21}},
				  anims(2, new int[][] {{0, 0, 0, 0, 3, 1, 3}, {1, 0, 0, 0, 1}}));
				break;
			case 2:
				// goal item, the door (drawn by the map) and the goal icons 16 and 28 of the status bar
				int[][] frames = new int[29][];
				for (int i = 0; i < 29; i++) {
					frames[i] = none;
				}
				frames[0] = new int[] {-4, -8, 4, 0, 0, -4, 0, 0, -4, -8};
				frames[16] = new int[] {0, 0, 6, 6, 0, 0, 1, 0, 0, 0};
				frames[28] = new int[] {0, 0, 6, 6, 0, 0, 2, 0, 0, 0};
				def(o, 5, new int[][] {{0, 0, 8, 8}, {8, 0, 6, 6}, {14, 0, 6, 6}}, frames,
				  anims(4, new int[][] {{0, 0, 0, 1, 1}, {1, 0, 0, 1, 1}, {2, 0, 0, 1, 1}, {3, 0, 0, 0, 1}}));
				break;
			case 8:
				writePlayerDef(o);
				break;
			case 9:
				// body
				def(o, 8, new int[][] {{0, 0, 20, 6}}, new int[][] {{-10, -6, 10, 0, 0, -3, 0, 0, -10, -6}},
				  emptyAnim);
				break;
			case 10:
				// decoration: two frames in turn
				def(o, 11, new int[][] {{0, 0, 8, 8}, {8, 0, 8, 8}},
				  new int[][] {{-4, -8, 4, 0, 0, -4, 0, 0, -4, -8}, {-4, -8, 4, 0, 0, -4, 1, 0, -4, -8}},
				  new int[][] {{0, 0, 0, 0, 4, 1, 4}});
				break;
			case 13:
				// projectile: type 0 flies, type 1 falls
				def(o, 16, new int[][] {{0, 0, 3, 3}}, new int[][] {{-1, -1, 1, 1, 0, 0, 0, 0, -1, -1}},
				  new int[][] {{0, 0, 0, 0, 1}, {1, 0, 0, 0, 1}});
				break;
			case 14:
				// alert marker: shown for about a second, then frame -1 ends it
				def(o, 5, new int[][] {{20, 0, 4, 10}}, new int[][] {{-2, -34, 2, -24, 0, 0, 0, 0, -2, -34}},
				  new int[][] {{1, 0, 0, 0, 12}, {1, 0, 0, -1, 1}});
				break;
			case 16:
				// effect: a flash played once
				def(o, 5, new int[][] {{24, 0, 12, 12}}, new int[][] {{-6, -12, 6, 0, 0, -6, 0, 0, -6, -12}},
				  new int[][] {{1, 0, 0, 0, 8}, {1, 0, 0, -1, 1}});
				break;
			case 17:
				// NPC: frames 0 and 1 are the dialog portraits, 2 the one standing in the level
				def(o, 7, new int[][] {{0, 0, 19, 26}, {19, 0, 19, 26}, {38, 0, 10, 20}},
				  new int[][] {{0, 0, 19, 26, 0, 0, 0, 0, 0, 0}, {0, 0, 19, 26, 0, 0, 1, 0, 0, 0},
					{-5, -20, 5, 0, 0, -10, 2, 0, -5, -20}},
				  new int[][] {{0, 0, 0, 2, 1}});
				break;
			default:
				// triggers, lasers and the kinds without behaviour draw nothing; triggers use types
				// up to 15
				def(o, 5, new int[0][], new int[][] {none}, anims(16, emptyAnim));
				break;
			}
		}
		write("a.bin", bytes.toByteArray());
	}

	// the player: 0 stand, 1 walk, 2 jump, 3 crouch, 35 throw, 36 shoot, the same +45 while
	// carrying and 52 the throw while carrying; extras are the spawned projectile's velocity
	static void writePlayerDef(DataOutputStream o) throws IOException {
		int[][] cells = {{0, 0, 10, 20}, {12, 0, 10, 12}, {24, 0, 14, 20}};
		int[][] frames = {{-5, -20, 5, 0, 0, -10, 0, 0, -5, -20}, {-5, -20, 5, 0, 0, -10, 0, 0, -5, -21},
		  {-5, -20, 5, 0, 0, -10, 0, 0, -5, -20}, {-5, -12, 5, 0, 0, -6, 1, 0, -5, -12},
		  {-5, -20, 5, 0, 8, -14, 2, 0, -5, -20}};
		// 53 animations so that 52, the highest type the player uses, exists. Unused ones stand on
		// frame 0.
		int[][] anims = anims(53, new int[][] {{0, 0, 0, 0, 1}});
		int[][] moves = {{0, 0, 0, 0, 1}, {1, 0, 0, 0, 2, 1, 2}, {2, 0, 0, 2, 1}, {3, 0, 0, 3, 1}};
		for (int i = 0; i < 4; i++) {
			anims[i] = moves[i].clone();
			anims[45 + i] = moves[i].clone();
			// The carrying copy loops to itself, not to the animation it was copied from.
			anims[45 + i][0] = 45 + i;
		}
		// Extras are velocities in 1/256 pixel per tick: 0x300 forward and -0x300 up is 3 pixels
		// each way. Frame 4, whose point (8, -14) is where the projectile starts, plays twice
		// before animation 0 returns.
		anims[35] = new int[] {0, 0x300, -0x300, 4, 2, 4, 2};
		anims[36] = new int[] {0, 0x600, 0, 4, 2, 4, 2};
		anims[52] = new int[] {45, 0x300, -0x300, 4, 2, 4, 2};
		def(o, 2, cells, frames, anims);
	}

	// count animations, the given ones first and the rest copies of the last given, each looping
	// to itself
	static int[][] anims(int count, int[][] given) {
		int[][] res = new int[count][];
		for (int i = 0; i < count; i++) {
			// The row is cloned so that setting its next animation never changes the given row or
			// another copy.
			res[i] = given[Math.min(i, given.length - 1)].clone();
			if (i >= given.length) {
				res[i][0] = i;
			}
		}
		return res;
	}

	/**
	 * Writes one SpriteFrames definition drawn from image bank `bank`. A frame is box left, top,
	 * right, bottom, point x, y, then parts of cell, flip, dx, dy. An animation is the next
	 * animation, two extras, then (frame, ticks) elements.
	 */
	static void def(DataOutputStream o, int bank, int[][] cells, int[][] frames, int[][] anims) throws IOException {
		o.writeShort(201 + bank);
		o.writeShort(cells.length);
		for (int[] c : cells) {
			for (int v : c) {
				o.writeByte(v);
			}
		}
		o.writeShort(frames.length);
		for (int[] f : frames) {
			o.writeByte(0);
			o.writeByte(0xc0);
			// A frame of 10 values has one part, and the six-value frame none has no parts.
			o.writeByte((f.length - 6) / 4);
			for (int i = 6; i < f.length; i++) {
				// writeByte keeps the low 8 bits, so -4 is stored as 0xfc and frame -1 as 0xff.
				o.writeByte(f[i]);
			}
			for (int i = 0; i < 6; i++) {
				o.writeByte(f[i]);
			}
			o.writeShort(0);
		}
		o.writeShort(anims.length);
		for (int[] a : anims) {
			int elements = (a.length - 3) / 2;
			// The first byte counts the bytes after it: the element count, two per element, the
			// next animation and two 2-byte extras. {0, 0, 0, 0, 3, 1, 3} gives 10.
			o.writeByte(2 + 2 * elements + 4);
			o.writeByte(elements);
			for (int i = 3; i < a.length; i++) {
				o.writeByte(a[i]);
			}
			o.writeByte(a[0]);
			o.writeShort(a[1]);
			o.writeShort(a[2]);
		}
	}

	// b1.bin: 0 fade bar, 1 menu footer, 2-18 image banks, 19 menu logo, 20 start logo,
	// 21 unused, 22 and 23 splash images
	static void writeImages() throws IOException {
		List<byte[]> e = new ArrayList<>();
		e.add(image(105, 25, false, null, new int[] {0, 0, 105, 3, GREEN, 0, 22, 105, 3, GREEN}));
		e.add(image(62, 9, false, null, new int[] {0, 0, 62, 9, DARK_GREEN}));
		// Two entries come first, so bank n lands at entry n.
		for (int bank = 2; bank <= 18; bank++) {
			e.add(bank(bank));
		}
		e.add(image(154, 163, true, null, new int[] {20, 10, 114, 100, NAVY, 30, 20, 94, 30, CYAN}));
		e.add(image(120, 60, false, null, new int[] {0, 0, 120, 60, NAVY, 10, 20, 100, 20, YELLOW}));
		e.add(image(1, 1, false, null, new int[0]));
		e.add(image(124, 118, false, null, new int[] {0, 0, 124, 118, BLUE, 30, 30, 64, 58, WHITE}));
		e.add(image(106, 80, false, null, new int[] {0, 0, 106, 80, DARK_RED, 20, 20, 66, 40, ORANGE}));
		write("b1.bin", packed(e));
	}

	// the sprite banks, with the cells that writeSpriteDefs names
	static byte[] bank(int bank) {
		switch (bank) {
		case 2:
			// the player, green
			return image(40, 20, true, null, new int[] {0, 0, 10, 20, GREEN, 2, 0, 6, 5, DARK_GREEN,
			  12, 0, 10, 12, GREEN, 24, 0, 10, 20, GREEN, 34, 6, 4, 3, DARK_GREEN});
		case 3:
			return hud();
		case 5:
			// goal item, goal icons, alert marker, effect
			return image(36, 12, true, null, new int[] {0, 0, 8, 8, CYAN, 8, 0, 6, 6, CYAN, 14, 0, 6, 6, YELLOW,
			  20, 0, 4, 10, YELLOW, 24, 0, 12, 12, WHITE});
		case 6:
			// the guards, red
			return image(10, 20, true, null, new int[] {0, 0, 10, 20, RED, 4, 0, 6, 5, DARK_RED});
		case 7:
			// the two portraits and the NPC, blue
			return image(48, 26, true, null, new int[] {0, 0, 19, 26, ORANGE, 19, 0, 19, 26, GREEN,
			  38, 0, 10, 20, BLUE});
		case 8:
			// a body
			return image(20, 6, true, null, new int[] {0, 0, 20, 6, DARK_RED});
		case 10:
		case 11:
			// decorations, with the alternative palettes of categories 1 and 2
			return image(16, 8, true, new int[][] {{CYAN, PURPLE}, {YELLOW, GREY}},
			  new int[] {0, 0, 8, 8, WHITE, 8, 2, 8, 6, LIGHT_GREY});
		case 16:
			return image(3, 3, true, null, new int[] {0, 0, 3, 3, YELLOW});
		case 18:
			// the strip drawn behind background tiles 2-6
			return image(8, 176, false, null, new int[] {0, 0, 8, 176, NAVY});
		default:
			return image(8, 8, true, null, new int[] {0, 0, 8, 8, GREY});
		}
	}

	// bank 3: the status bar (the top 32 rows) and the pieces that it cuts from below
	static byte[] hud() {
		int[] r = {0, 0, 176, 32, DARK_GREY, 1, 1, 19, 26, ORANGE, 24, 5, 43, 6, DARK_RED,
		  24, 12, 43, 13, NAVY, 130, 4, 36, 15, GREY, 0, 33, 19, 26, NAVY, 19, 33, 19, 26, WHITE,
		  81, 32, 43, 6, YELLOW, 81, 40, 43, 6, GREEN, 81, 46, 36, 15, LIGHT_GREY, 117, 46, 10, 15, PURPLE,
		  124, 40, 20, 3, CYAN, 124, 33, 40, 7, WHITE, 11, 59, 30, 5, WHITE, 38, 32, 43, 13, RED,
		  39, 46, 42, 13, ORANGE, 108, 11, 16, 12, CYAN, 127, 45, 16, 12, CYAN, 0, 58, 9, 5, GREEN};
		return image(176, 64, false, null, r);
	}

	// mp.bin: tilesets A (background) and B (front) for levels 0-2, 3-4 and 5-6. A: 0 wall,
	// 1 shadow, 2 window. B: 0 solid, 1 door, 2 platform (lower half)
	static void writeTilesets() throws IOException {
		List<byte[]> e = new ArrayList<>();
		int[] backdrops = {NAVY, DARK_GREEN, PURPLE};
		for (int group = 0; group < 3; group++) {
			e.add(image(24, 8, false, null, new int[] {0, 0, 8, 8, backdrops[group], 8, 0, 8, 8, DARK_GREY,
			  16, 0, 8, 8, backdrops[group], 18, 2, 4, 4, BLUE}));
			e.add(image(24, 8, true, null, new int[] {0, 0, 8, 8, BROWN, 0, 0, 8, 1, LIGHT_GREY,
			  8, 0, 8, 8, DARK_RED, 16, 4, 8, 4, GREY}));
		}
		write("mp.bin", packed(e));
	}

	/**
	 * Packs an image as the game reads it: header, palette, rows (filter byte 0, 4-bit pixels),
	 * Adler-32 and IDAT CRC-32 of the rows as stored and mirrored, then the alternative palettes,
	 * each given as colour replacements for indices 1, 2, ... Rectangles are x, y, w, h, colour.
	 */
	static byte[] image(int w, int h, boolean transparent, int[][] altPalettes, int[] rects) {
		int[] pixels = new int[w * h];
		// Rectangles must lie inside the image. Later ones paint over earlier ones, and untouched
		// pixels keep index 0.
		for (int i = 0; i < rects.length; i += 5) {
			for (int y = rects[i + 1]; y < rects[i + 1] + rects[i + 3]; y++) {
				for (int x = rects[i]; x < rects[i] + rects[i + 2]; x++) {
					pixels[y * w + x] = rects[i + 4];
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Header bits: 30 transparency, 26-28 the depth 4, 17-25 width, 8-16 height, 0-7 the last
		// palette index (15). Width and height must stay under 512 or they spill into the next
		// field. A 176 by 64 image gives 4 << 26 | 176 << 17 | 64 << 8 | 15.
		int header = (transparent ? 1 << 30 : 0) | 4 << 26 | w << 17 | h << 8 | PALETTE.length - 1;
		writeInt(bytes, header);
		writePalette(bytes, PALETTE);
		byte[] rows = rows(pixels, w, h, false);
		bytes.write(rows, 0, rows.length);
		checksums(bytes, rows);
		checksums(bytes, rows(pixels, w, h, true));
		for (int i = 0; altPalettes != null && i < altPalettes.length; i++) {
			int[] palette = PALETTE.clone();
			for (int j = 0; j < altPalettes[i].length; j++) {
				// An alternative palette replaces indices from 1 upward: {CYAN, PURPLE} puts cyan
				// at 1 and purple at 2. Index 0 is never replaced.
				palette[j + 1] = PALETTE[altPalettes[i][j]];
			}
			writePalette(bytes, palette);
		}
		return bytes.toByteArray();
	}

	static byte[] rows(int[] pixels, int w, int h, boolean mirrored) {
		// One filter byte, then two pixels per byte rounded up: width 105 gives 53 + 1 = 54 bytes
		// per row.
		int rowBytes = (w * 4 + 7) / 8 + 1;
		byte[] rows = new byte[rowBytes * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// A mirrored row is read right to left, for drawing the image flipped.
				int p = pixels[y * w + (mirrored ? w - 1 - x : x)];
				// Even x goes in the high nibble. Colours must be 0-15, since a larger value in an
				// odd column spills into its neighbour's nibble.
				rows[y * rowBytes + 1 + x / 2] |= (byte) ((x & 1) == 0 ? p << 4 : p);
			}
		}
		return rows;
	}

	// Adler-32 of the rows, then CRC-32 of the stored-deflate IDAT chunk that the game builds
	static void checksums(ByteArrayOutputStream bytes, byte[] rows) {
		Adler32 adler = new Adler32();
		adler.update(rows);
		int a = (int) adler.getValue();
		int n = rows.length;
		CRC32 crc = new CRC32();
		// The CRC covers the chunk type and the zlib stream: header 0x78 0x9c, then one stored
		// block with its final bit set and its length n and ~n, low byte first. The rows must stay
		// within 65535 bytes to fit that single block.
		crc.update(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0x9c, 1, (byte) n, (byte) (n >> 8),
		  (byte) ~n, (byte) (~n >> 8)});
		crc.update(rows);
		// The Adler-32 closes the zlib stream high byte first, so the CRC covers it too.
		crc.update(new byte[] {(byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a});
		writeInt(bytes, a);
		writeInt(bytes, (int) crc.getValue());
	}

	static void writePalette(ByteArrayOutputStream bytes, int[] palette) {
		for (int c : palette) {
			bytes.write(c >> 16);
			bytes.write(c >> 8);
			bytes.write(c);
		}
	}

	static void writeInt(ByteArrayOutputStream bytes, int v) {
		bytes.write(v >> 24);
		bytes.write(v >> 16);
		bytes.write(v >> 8);
		bytes.write(v);
	}

	/**
	 * levels.txt holds, per level, "level FLAGS", 22 map rows, sprite lines, then "end"; after the
	 * levels, "script N" blocks of 8-byte steps. Map: '#' wall, '.' empty, 's' shadow, 'D' door,
	 * '=' platform, 'w' window; any other character places the sprite whose line starts with it:
	 * "letter kind type flags(hex) left top right bottom p0 p1 p2", bounds in 4-pixel steps from
	 * the point at the bottom middle of its cell. Sprites are numbered by line, then in map order.
	 */
	static void writeLevels(File file) throws IOException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<byte[]> maps = new ArrayList<>(), records = new ArrayList<>();
		List<byte[]> scripts = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			String[] words = lines.get(i).trim().split("\\s+");
			if (words[0].equals("level")) {
				// These 22 rows are a view of lines. i += 23 steps past the level line and the map
				// to the first sprite line.
				List<String> map = lines.subList(i + 1, i + 23);
				i += 23;
				List<String[]> sprites = new ArrayList<>();
				// Every line up to "end" is taken as a sprite line, and a missing "end" throws.
				// The outer loop's i++ then skips the "end".
				for (; !lines.get(i).trim().equals("end"); i++) {
					sprites.add(lines.get(i).trim().split("\\s+"));
				}
				maps.add(map(Integer.parseInt(words[1]), map));
				records.add(records(map, sprites));
			} else if (words[0].equals("script")) {
				ByteArrayOutputStream script = new ByteArrayOutputStream();
				// Only lines that start with a digit or a minus continue a script. The number
				// after "script" is not read, so scripts are numbered by their order in the file.
				// write keeps the low byte, so -1 is stored as 255.
				for (; i + 1 < lines.size() && lines.get(i + 1).matches("\\s*-?\\d.*"); i++) {
					for (String v : lines.get(i + 1).trim().split("\\s+")) {
						script.write(Integer.parseInt(v));
					}
				}
				scripts.add(script.toByteArray());
			}
		}
		// tile attributes: high nibble the collision shape of front tiles, low nibble the
		// attribute of background tiles (3 is a shadow)
		maps.add(new byte[] {0x00, 0x03, 0x20, 0x10});
		// The attribute table goes after the maps, so each map keeps its level's index and the
		// table is the last entry.
		write("p.bin", packed(maps));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(scripts.size());
		for (byte[] s : scripts) {
			o.writeShort(s.length);
			o.write(s);
		}
		// The scripts go last in c.bin, after one record block per level.
		records.add(bytes.toByteArray());
		write("c.bin", packed(records));
	}

	static byte[] map(int flags, List<String> rows) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// The first row sets the width. Every row must be at least that long, and longer rows are
		// cut.
		int w = rows.get(0).length();
		o.writeShort(flags);
		o.writeShort(w);
		o.writeShort(rows.size());
		o.writeByte(7);
		String front = "#D=", back = ".sw";
		for (String row : rows) {
			for (int x = 0; x < w; x++) {
				char c = row.charAt(x);
				// 127 marks no front tile. Characters outside ".sw", '#' and sprite letters among
				// them, get background 0.
				o.writeByte(front.indexOf(c) >= 0 ? front.indexOf(c) : 127);
				o.writeByte(Math.max(back.indexOf(c), 0));
			}
		}
		return bytes.toByteArray();
	}

	static byte[] records(List<String> rows, List<String[]> sprites) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		int count = 0;
		for (String[] s : sprites) {
			for (String row : rows) {
				// This counts every occurrence of each letter, the same way the loop below writes
				// records, so the count matches. A letter given on two lines places one sprite per
				// line at each spot.
				count += row.length() - row.replace(s[0], "").length();
			}
		}
		o.writeShort(count);
		for (String[] s : sprites) {
			for (int y = 0; y < rows.size(); y++) {
				for (int x = rows.get(y).indexOf(s[0]); x >= 0; x = rows.get(y).indexOf(s[0], x + 1)) {
					// The point is the bottom middle of the 8-pixel tile: column 3, row 10 gives
					// (28, 87).
					int px = x * 8 + 4, py = y * 8 + 7;
					// 14 counts the bytes after it, so each record is 16 bytes: kind at 2, type 3,
					// flags 4, position 6-8, bounds 9-12, parameters 13-15, where Sprite.load
					// reads them.
					o.writeShort(14);
					o.writeByte(Integer.parseInt(s[1]));
					o.writeByte(Integer.parseInt(s[2]));
					o.writeByte(Integer.parseInt(s[3], 16));
					o.writeByte(0);
					// The high nibbles of x and y share this byte, so each coordinate must be
					// under 4096.
					o.writeByte(px >> 8 | (py >> 8) << 4);
					o.writeByte(px);
					o.writeByte(py);
					for (int i = 4; i < 11; i++) {
						o.writeByte(Integer.parseInt(s[i]));
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	// sound.bin: 12 one-note MIDI files; 0 is silence, 7 the menu tune, 8 level complete, 9-11
	// level music
	static void writeSounds() throws IOException {
		List<byte[]> e = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bytes);
			// Silence waits 96 ticks and ends. The others play note 48 + 2i (50 to 70) at velocity
			// 100 for 96 ticks. Each delta is one byte, so it must stay under 128.
			byte[] track = i == 0
			  ? new byte[] {0x60, (byte) 0xff, 0x2f, 0}
			  : new byte[] {0, (byte) 0x90, (byte) (48 + i * 2), 100, 0x60, (byte) 0x80, (byte) (48 + i * 2), 0,
				0, (byte) 0xff, 0x2f, 0};
			o.writeBytes("MThd");
			// Format 0, one track, 96 ticks per quarter note.
			o.writeInt(6);
			o.writeShort(0);
			o.writeShort(1);
			o.writeShort(96);
			o.writeBytes("MTrk");
			o.writeInt(track.length);
			o.write(track);
			e.add(bytes.toByteArray());
		}
		write("sound.bin", packed(e));
	}

	// a count, the END offset of each entry from the end of the table, then the entries
	static byte[] packed(List<byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(entries.size());
		int end = 0;
		for (byte[] e : entries) {
			// Offsets are running totals: entries of 10 and 4 bytes give 10, then 14. Each entry
			// starts where the one before ends, the first at 0, just after the 2 + 4n byte table.
			end += e.length;
			o.writeInt(end);
		}
		for (byte[] e : entries) {
			o.write(e);
		}
		return bytes.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
			f.write(data);
		}
	}
}
