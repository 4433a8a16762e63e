import javax.microedition.lcdui.Graphics;

public final class Sprite {
	static int counter;
	static boolean shaking;
	static int mode;
	static Sprite hudSprite;
	static boolean picking;
	static int gauge;
	static int weaponEnergy;
	static int charge;
	static int stock;
	static int goalCount;
	static Sprite blockers;
	static byte[] sharedData;
	static Sprite[] pool = new Sprite[10];

	/**
	 * Positions and velocities are in 1/256 pixel; posX >> 8 is the pixel.
	 */
	public int posX, posY, velX, velY;
	/**
	 * 0-3 are the box and 4-5 the point, relative to the position.
	 */
	public int[] anchor = new int[6];
	public int type;
	public int kind;
	public byte index;
	public boolean active, dismissed, closeable;
	public int nextState, phase, step, maxStep, energy;
	public boolean grounded;
	public Sprite carried;
	public boolean overlay;
	public int frame;
	public SpriteFrames frames;
	public boolean hasWeapon;

	// record flags (bit 0 faces left), animation element and its ticks left, record parameters
	private int flags, element, elementTicks, p0, p1, p2;
	// frames counted by the kind's behaviour: grace after a hit, laser period, projectile age
	private int timer;
	private short[] bounds;

	static final int FIRE = 1048576;
	private static final int RELOAD_FULL = 10;

	public Sprite() {
	}

	public Sprite(int index) {
		this.index = (byte) index;
	}

	/** Reads the level record at offset: kind, type, flags, base point and parameters. */
	public final void load(byte[] data, int offset) {
		kind = data[offset + 2];
		flags = data[offset + 4];
		frames = GameScreen.spriteDefs[kind];
		posX = baseX(data, offset) << 8;
		posY = baseY(data, offset) << 8;
		velX = velY = 0;
		// bounds are looked up by index, so the sprite must be made with its index before load.
		bounds = GameScreen.spriteBounds[index];
		p0 = data[offset + 13] & 0xff;
		p1 = data[offset + 14] & 0xff;
		p2 = data[offset + 15] & 0xff;
		overlay = (flags & 0x10) != 0;
		closeable = (flags & 0x20) != 0;
		active = GameScreen.clearedFlags[index] == 0;
		// setAnimation ends in updateAnchor, which reads bounds, flags, kind and p0 through
		// isDoor, so those are loaded first.
		setAnimation(data[offset + 3]);
		if (kind == 8) {
			startLevel(data);
		} else if (isDoor()) {
			GameScreen.doorBounds = bounds;
			if (!active) {
				// an opened door stays open on a retry
				GameScreen.doorClosed = false;
				GameScreen.mapDirty = true;
			}
		}
	}

	// the player's record starts the level's statics
	private void startLevel(byte[] data) {
		energy = p0;
		hasWeapon = p2 == 1;
		charge = hasWeapon ? 9 : 0;
		weaponEnergy = hasWeapon ? RELOAD_FULL : 0;
		stock = hasWeapon ? 3 : 0;
		if (p1 > 0) {
			// p1 seconds from the clock at the start: 0 fresh, where it failed on a retry
			GameScreen.countdownEnd = p1 + (GameScreen.segmentStartTime - GameScreen.elapsedBase) / 1000L;
		}
		if ((flags & 0x40) != 0) {
			GameScreen.cameraMode = 1;
		}
		mode = 0;
		gauge = 0;
		picking = false;
		shaking = false;
		// goalCount is zeroed before the checkpoint count below rebuilds it.
		goalCount = 0;
		blockers = null;
		hudSprite = null;
		if (GameScreen.retryAtCheckpoint && GameScreen.checkpoint > 0) {
			// a retry starts at the checkpoint with the goal items already cleared
			int record = GameScreen.spriteDataOffsets[GameScreen.checkpoint - 1];
			posX = baseX(data, record) << 8;
			posY = baseY(data, record) << 8;
			for (int i = 0; i < GameScreen.spriteCount; i++) {
				int o = GameScreen.spriteDataOffsets[i];
				if (data[o + 2] == 2 && data[o + 3] == 3 && GameScreen.clearedFlags[i] != 0) {
					goalCount++;
				}
			}
		}
		updateAnchor();
	}

	// 12-bit x and y share their high nibbles in one byte
	private static int baseX(byte[] data, int offset) {
		// Bytes 0x21, 0x34 and 0x50 give x 0x134 (308) and y 0x250 (592).
		return ((data[offset + 6] & 0xf) << 8) + (data[offset + 7] & 0xff);
	}

	private static int baseY(byte[] data, int offset) {
		// & 0xf drops the sign that >> carries from a negative byte.
		return ((data[offset + 6] >> 4 & 0xf) << 8) + (data[offset + 8] & 0xff);
	}

	/** Writes kind, flags and position back; a sprite that went inactive loses its present bit. */
	public final void store(byte[] data, int offset) {
		int x = posX >> 8, y = posY >> 8;
		data[offset + 2] = (byte) kind;
		// Keeps the other bits of byte 4 and rewrites only bit 0, the facing, and bit 3, the
		// present bit.
		data[offset + 4] = (byte) (data[offset + 4] & ~0x09 | flags & 1 | (active ? 8 : 0));
		// Only the low 12 bits of each pixel coordinate are kept.
		data[offset + 6] = (byte) ((x >> 8 & 0xf) | (y >> 8 & 0xf) << 4);
		data[offset + 7] = (byte) x;
		data[offset + 8] = (byte) y;
	}

	public final void reset() {
		// A removed laser must not stay the blocker.
		if (blockers == this) {
			blockers = null;
		}
		GameScreen.sprites[index] = null;
	}

	static final Sprite create(int kind, int type, int param) {
		// Slots below spriteCount belong to level records, so made sprites take only later slots.
		// Returns null when all are taken.
		for (int i = GameScreen.spriteCount; i < GameScreen.sprites.length; i++) {
			if (GameScreen.sprites[i] == null) {
				Sprite s = make(i, kind, type);
				s.step = param;
				GameScreen.sprites[i] = s;
				return s;
			}
		}
		return null;
	}

	private static Sprite make(int index, int kind, int type) {
		Sprite s = new Sprite(index);
		s.kind = kind;
		s.frames = GameScreen.spriteDefs[kind];
		s.active = true;
		s.setAnimation(type);
		return s;
	}

	/** Creates a sprite at this one's frame point, moving as this animation's extras say. */
	public final Sprite spawn(int kind, int type, int param) {
		Sprite s = create(kind, type, param);
		if (s != null) {
			int side = (flags & 1) != 0 ? -1 : 1;
			// Takes the point from the current frame and the velocity from this animation's
			// extras, so callers set the animation first. After setAnimation(35), frame 4 starts a
			// throw 8 pixels ahead and 14 up at 3 pixels per tick.
			s.posX = posX + side * frames.cellFlags[frame * 8 + 4] * 256;
			s.posY = posY + frames.cellFlags[frame * 8 + 5] * 256;
			s.velX = side * frames.extras[this.type * 4];
			s.velY = frames.extras[this.type * 4 + 1];
			s.flags = flags & 1;
			s.updateAnchor();
		}
		return s;
	}

	public final void setAnimation(int type) {
		this.type = type;
		element = 0;
		frame = frames.partData[type][0];
		elementTicks = frames.partData[type][1] & 0xff;
		updateAnchor();
	}

	/** One animation tick: each element lasts its ticks, then offsets names the next animation. */
	public final void tick() {
		// Ticks are counted down before the check, so an element of n ticks shows for n calls, and
		// one of 0 ticks for one call.
		if (--elementTicks > 0) {
			return;
		}
		if (++element >= frames.partCounts[type]) {
			// After the last element, the animation named in offsets starts; a looping one names
			// itself.
			setAnimation(frames.offsets[type] & 0xff);
			return;
		}
		frame = frames.partData[type][element * 2];
		elementTicks = frames.partData[type][element * 2 + 1] & 0xff;
		updateAnchor();
	}

	private boolean isDoor() {
		return kind == 2 && type <= 2 && p0 > 0;
	}

	// the box and map point of the current frame, mirrored when facing left; a trigger's, laser's
	// or door's box is its bounds
	private void updateAnchor() {
		if (bounds != null && (kind == 1 || kind == 5 || isDoor())) {
			anchor[0] = bounds[0] - (posX >> 8);
			anchor[1] = bounds[1] - (posY >> 8);
			anchor[2] = bounds[2] - (posX >> 8);
			anchor[3] = bounds[3] - (posY >> 8);
			return;
		}
		// Frame -1 keeps the last box until update deactivates the sprite.
		if (frame < 0) {
			return;
		}
		byte[] c = frames.cellFlags;
		int f = frame * 8;
		boolean left = (flags & 1) != 0;
		// Facing left mirrors the box and the point: a box from -5 to 5 stays so, a point 8 ahead
		// becomes -8.
		anchor[0] = left ? -c[f + 2] : c[f];
		anchor[1] = c[f + 1];
		anchor[2] = left ? -c[f] : c[f + 2];
		anchor[3] = c[f + 3];
		anchor[4] = left ? -c[f + 4] : c[f + 4];
		anchor[5] = c[f + 5];
	}

	public final void draw(int camX, int camY) {
		frames.drawFrame(frame, (posX >> 8) - camX, (posY >> 8) - camY, (flags & 1) != 0, false);
	}

	public final boolean collidesWith(Sprite o) {
		if (o == null || !o.active) {
			return false;
		}
		int x = posX >> 8, y = posY >> 8, ox = o.posX >> 8, oy = o.posY >> 8;
		// Edges count, so boxes that share a column or row collide.
		return x + anchor[0] <= ox + o.anchor[2] && ox + o.anchor[0] <= x + anchor[2]
		  && y + anchor[1] <= oy + o.anchor[3] && oy + o.anchor[1] <= y + anchor[3];
	}

	public final void update() {
		Sprite player = GameScreen.player;
		switch (kind) {
		case 8:
			updatePlayer();
			break;
		case 0:
		case 18:
			updateGuard(player);
			break;
		case 9:
			if (player.carried == this) {
				// rides on the player's shoulder
				posX = player.posX;
				posY = player.posY - (12 << 8);
				flags = player.flags;
			} else {
				moveVertical();
			}
			break;
		case 13:
			updateProjectile();
			break;
		case 5:
			updateLaser();
			break;
		case 2:
			// a goal item counts towards the level's goal and flashes the bonus bar
			if (type == 3 && collidesWith(player)) {
				goalCount++;
				clear();
				GameScreen.bonusBarLevel = 4;
				GameScreen.bonusStartTick = GameScreen.stateTicks;
			}
			break;
		case 1:
			if (GameScreen.state == 11 && collidesWith(player)) {
				updateTrigger();
			}
			break;
		case 17:
			if (!dismissed && GameScreen.state == 11 && collidesWith(player)) {
				openDialog();
			}
			break;
		default:
			break;
		}
		tick();
		// the alert marker and effects play their animation once; frame -1 ends it
		if (frame < 0 && (kind == 14 || kind == 16)) {
			active = false;
		}
	}

	private void updatePlayer() {
		if (timer > 0) {
			timer--;
		}
		// the screen shakes for the first frames of the grace after a hit
		shaking = timer > 18;
		if (GameScreen.state == 20) {
			// a cutscene sets the animations; the player only falls
			moveVertical();
			return;
		}
		if (GameScreen.isKeyPressed(16)) {
			mode ^= 1;
			GameScreen.hudDirtyFlags |= 1;
		}
		// Energy refills by one per frame and a shot needs it full, so shots are at least 10
		// frames apart.
		if (hasWeapon && weaponEnergy < RELOAD_FULL) {
			weaponEnergy++;
			GameScreen.hudDirtyFlags |= 1;
		}
		int base = carried != null ? 45 : 0;
		// A throw or shot is not replaced by movement until its own next animation brings it back
		// to 0 or 45.
		boolean acting = type == 35 || type == 36 || type == 52;
		Sprite door = touching(2, 2);
		if (door != null && door.isDoor() && GameScreen.isKeyDown(FIRE) && carried == null) {
			pickLock(door);
		} else {
			if (picking) {
				stopPicking();
			}
			if (GameScreen.isKeyPressed(FIRE)) {
				fire(base);
			}
		}
		int walk = 0;
		if (GameScreen.isKeyDown(4)) {
			walk = -1;
		} else if (GameScreen.isKeyDown(8)) {
			walk = 1;
		} else if (GameScreen.autoPlay) {
			walk = (flags & 1) != 0 ? -1 : 1;
		}
		if (walk != 0) {
			flags = walk < 0 ? flags | 1 : flags & ~1;
		}
		boolean crouch = grounded && GameScreen.isKeyDown(2);
		if (crouch || picking) {
			walk = 0;
		}
		// in the air the player keeps its way unless a key turns it
		if (grounded || walk != 0) {
			velX = walk * 0x300;
		}
		if (grounded && GameScreen.isKeyPressed(1)) {
			// A jump starts at 5 pixels per frame upward. Gravity takes 0x60 a frame, so it rises
			// for about 13 frames.
			velY = -0x500;
		}
		moveHorizontal(velX >> 8);
		moveVertical();
		if (!acting) {
			int next = base + (!grounded ? 2 : crouch ? 3 : walk != 0 ? 1 : 0);
			// setAnimation restarts at the first element, so calling it every frame would hold the
			// walk on one frame.
			if (next != type) {
				setAnimation(next);
			}
		}
		// a background tile with attribute 3 is a shadow that hides the player
		boolean hidden = GameScreen.getTileAttribute(((posX >> 8) + anchor[4]) / 8, ((posY >> 8) + anchor[5]) / 8) == 3;
		// dismissed marks the player hidden, and guards leave a hidden player alone.
		if (hidden != dismissed) {
			dismissed = hidden;
			GameScreen.hudDirtyFlags |= 0x20;
		}
	}

	// fire: drop the body, pick one up, throw a gadget, shoot, or knock out a guard in reach
	private void fire(int base) {
		Sprite body = touching(9, 9);
		Sprite guard = touching(0, 18);
		// One action per press, in this order: drop, pick up, throw, shoot, knock out.
		if (carried != null) {
			// A dropped body falls from rest.
			carried.velY = 0;
			carried = null;
		} else if (body != null) {
			carried = body;
			// a carried body goes wherever the player goes
			body.keepLoaded();
		} else if (mode == 1 && stock > 0) {
			// The animation is set first because spawn reads its frame and extras.
			setAnimation(base == 45 ? 52 : 35);
			spawn(13, 1, 0);
			stock--;
			count(3);
		} else if (mode == 0 && hasWeapon && charge > 0 && weaponEnergy == RELOAD_FULL) {
			setAnimation(36);
			spawn(13, 0, 0);
			charge--;
			weaponEnergy = 0;
			count(1);
		} else if (guard != null) {
			guard.knockOut();
		}
		GameScreen.hudDirtyFlags |= 1;
	}

	// holding fire at the door fills the gauge; a full gauge opens it
	private void pickLock(Sprite door) {
		if (!picking) {
			picking = true;
			// the door shows highlighted from doorImage while its lock is picked
			Graphics g = GameScreen.doorImage.getGraphics();
			g.setColor(0xf0e020);
			g.fillRect(0, 0, GameScreen.doorImage.getWidth(), GameScreen.doorImage.getHeight());
			GameScreen.highlightIndex = GameScreen.activeSpriteIndex = door.index;
		}
		gauge++;
		GameScreen.hudDirtyFlags |= 0x10;
		// The gauge gains one per frame held, so the lock takes 43 frames.
		if (gauge >= 43) {
			door.clear();
			GameScreen.doorClosed = false;
			stopPicking();
		}
	}

	private void stopPicking() {
		picking = false;
		gauge = 0;
		GameScreen.highlightIndex = GameScreen.activeSpriteIndex = -1;
		GameScreen.mapDirty = true;
		GameScreen.hudDirtyFlags |= 2;
	}

	// sets the always-active bit of its record
	private void keepLoaded() {
		// Only level records have a data byte to mark.
		if (index < GameScreen.spriteCount) {
			GameScreen.levelData[GameScreen.spriteDataOffsets[index] + 4] |= 4;
		}
	}

	// gone for good: its mark is kept for a retry from the next checkpoint
	private void clear() {
		// Only the snapshot is marked. clearedFlags take it at the next checkpoint, so a retry
		// restores the marks made up to then.
		GameScreen.clearedFlagsSnapshot[index] = 1;
		active = false;
	}

	private static void count(int part) {
		GameScreen.scoreParts[part]++;
		GameScreen.scoreChanged = true;
	}

	private void hurt() {
		if (timer > 0) {
			return;
		}
		energy--;
		count(4);
		timer = 24;
		GameScreen.hudDirtyFlags |= 0x42;
		if (energy <= 0) {
			GameScreen.state = 13;
			GameScreen.stateTicks = -1;
		}
	}

	private void knockOut() {
		// The kind changes in place, so the guard keeps its slot and can then be carried. frames
		// are swapped before setAnimation, which reads them.
		kind = 9;
		frames = GameScreen.spriteDefs[9];
		velX = 0;
		setAnimation(0);
		count(2);
	}

	private void updateGuard(Sprite player) {
		moveVertical();
		if (!grounded) {
			return;
		}
		// Made sprites have no bounds from a record.
		if (bounds == null) {
			// one that dropped in patrols step tiles either side of where it landed
			int x = posX >> 8;
			bounds = new short[] {(short) (x - step * 8), 0, (short) (x + step * 8), 0};
			p0 = 1;
		}
		int side = (flags & 1) != 0 ? -1 : 1;
		int front = side < 0 ? anchor[0] - 1 : anchor[2] + 1;
		// p0 is the step in pixels per frame.
		int x = (posX >> 8) + side * p0;
		// turns at walls, edges and the ends of its bounds
		if (blocked(front) || !solidAt(front, 1) || x < bounds[0] || x > bounds[2]) {
			flags ^= 1;
			// The box mirrors with the facing, so the anchor is rebuilt at once.
			updateAnchor();
		} else {
			posX = x << 8;
		}
		if (!player.dismissed && collidesWith(player)) {
			player.hurt();
			// At most one alert marker at a time, held only in hudSprite and not in sprites.
			if (hudSprite == null || !hudSprite.active) {
				hudSprite = make(0, 14, 0);
				hudSprite.posX = posX;
				hudSprite.posY = posY;
			}
		}
	}

	private void updateProjectile() {
		if (type == 1) {
			velY += 0x40;
		}
		posX += velX;
		posY += velY;
		// the aim preview (step -1) moves but touches nothing
		if (step == -1) {
			return;
		}
		Sprite guard = touching(0, 18);
		if (guard != null) {
			guard.knockOut();
			active = false;
		} else if (++timer > 40 || GameScreen.collidesWithMap(this)) {
			active = false;
		}
	}

	// on for p0 frames, off for p1; while on it blocks and raises the alarm
	private void updateLaser() {
		// timer runs 1 to p0 + p1: with p0 30 and p1 20 the laser is on 30 frames, then off 20.
		if (++timer > p0 + p1) {
			timer = 1;
		}
		if (timer <= p0) {
			// Only one laser is held, the last one on in this frame.
			blockers = this;
			int x = (bounds[0] + bounds[2]) / 2 - GameScreen.cameraX;
			GameScreen.addLine(0xff0000, x, bounds[1] - GameScreen.cameraY, x, bounds[3] - GameScreen.cameraY);
		} else if (blockers == this) {
			blockers = null;
		}
	}

	private void updateTrigger() {
		// Types 3 to 8 do nothing here.
		if (type == 0) {
			GameScreen.showHint(p0);
			active = false;
		} else if (type == 1) {
			// a retry starts here with the marks made so far
			GameScreen.checkpoint = index + 1;
			clear();
			System.arraycopy(GameScreen.clearedFlagsSnapshot, 0, GameScreen.clearedFlags, 0, 96);
		} else if (type == 2) {
			// Levels 4 and 6 need 6 and 2 goal items to leave; other levels need none.
			int goal = GameScreen.currentLevel == 4 ? 6 : GameScreen.currentLevel == 6 ? 2 : 0;
			if (goalCount >= goal) {
				GameScreen.resumeRequested = true;
			} else {
				GameScreen.showHint(p0);
			}
		} else if (type >= 9 && GameScreen.pendingSprite == null) {
			// kept loaded while the cutscene's camera looks elsewhere
			keepLoaded();
			GameScreen.pendingSprite = this;
			phase = p0;
			GameScreen.state = 20;
		}
	}

	// strings p0..p1, then state p2
	private void openDialog() {
		GameScreen.dialogSprite = this;
		GameScreen.dialogPhase = 0;
		GameScreen.textPos = GameScreen.textTarget = 0;
		GameScreen.animStartTick = 0;
		GameScreen.segmentStartTime = GameScreen.frameTimeMillis;
		phase = 0;
		step = p0;
		maxStep = p1;
		nextState = p2;
		GameScreen.state = 19;
	}

	private Sprite touching(int kindA, int kindB) {
		for (int i = 0; i < GameScreen.sprites.length; i++) {
			Sprite s = GameScreen.sprites[i];
			// The first match in slot order wins. The carried body is skipped.
			if (s != null && s != this && s != carried && (s.kind == kindA || s.kind == kindB) && collidesWith(s)) {
				return s;
			}
		}
		return null;
	}

	// map collision at a point relative to the position, through GameScreen.collidesWithMap
	private boolean solidAt(int dx, int dy) {
		int x = anchor[4], y = anchor[5];
		anchor[4] = dx;
		anchor[5] = dy;
		boolean solid = GameScreen.collidesWithMap(this);
		// collidesWithMap reads anchor 4 and 5, so the point is put back after the test.
		anchor[4] = x;
		anchor[5] = y;
		return solid;
	}

	private boolean blocked(int dx) {
		// Tests the leading edge at three heights: a box whose top is -20 checks -2, -10 and -19.
		return solidAt(dx, -2) || solidAt(dx, anchor[1] / 2) || solidAt(dx, anchor[1] + 1);
	}

	private boolean onFloor() {
		// Tests one pixel below the feet, 2 pixels in from each side.
		return solidAt(anchor[0] + 2, 1) || solidAt(anchor[2] - 2, 1);
	}

	private void moveHorizontal(int dx) {
		int side = dx < 0 ? -1 : 1;
		// Moves one pixel at a time and stops at the first blocked one; dx 0 does nothing.
		for (; dx != 0 && !blocked(side < 0 ? anchor[0] - 1 : anchor[2] + 1); dx -= side) {
			posX += side << 8;
		}
	}

	// gravity, pixel by pixel: the feet stop on the floor and the head under a ceiling
	private void moveVertical() {
		// Gravity stops adding once velY reaches 0x600, about 6 pixels per frame.
		if (velY < 0x600) {
			velY += 0x60;
		}
		int dy = velY >> 8;
		for (; dy > 0 && !onFloor(); dy--) {
			posY += 0x100;
		}
		for (; dy < 0; dy++) {
			// Rising stops, with velY zeroed, at a solid pixel just above the head.
			if (solidAt(0, anchor[1] - 1)) {
				velY = 0;
				break;
			}
			posY -= 0x100;
		}
		// Grounded only when not rising, so the first frame of a jump is not cancelled.
		grounded = velY >= 0 && onFloor();
		if (grounded) {
			velY = 0;
		}
	}
}
