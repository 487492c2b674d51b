/*
 * Parses a sprite bank once with loadFromBytes and builds its images lazily: applyFrame turns one
 * palette's indexed module pixels into ARGB images, and currentImages builds the selected palette
 * on first draw. A frame is a list of modules placed at offsets, and an action is a list of
 * (frame, ms) pairs that Renderer steps through with getActionLength, getFrameTime and
 * getFrameIndex. drawFrame and getFrameBounds share the same mirroring rule, so drawn pixels and
 * reported boxes agree. After compact, palettes not yet built can no longer be made.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A sprite bank read from a sprite file (little-endian):
// u8 palettes, u8 colours, palettes*colours u32 ARGB;
// u16 modules, each u8 w, u8 h, w*h u8 colour index;
// u16 frames, each u8 n, n * (u16 module, s16 dx, s16 dy, u8 flags: 1 mirror);
// u16 actions, each u8 n, n * (u16 frame, u16 ms).
final class SpriteBank {
	/**
	 * Number of palettes; images has one entry per palette.
	 */
	int count;
	private int[][] palettes;
	private int[] moduleWidths;
	private int[] moduleHeights;
	private byte[][] modulePixels;
	private Image[][] images;
	private short[][] frames;
	private short[][] actions;
	private int palette;
	private int position;
	private byte[] data;

	private int readByte() {
		return data[position++] & 0xFF;
	}

	private int readShort() {
		// Little-endian and sign-extended, so counts read through it are masked with 0xFFFF.
		return (short) (readByte() | readByte() << 8);
	}

	void loadFromBytes(byte[] bytes, int offset) {
		data = bytes;
		position = offset;
		count = readByte();
		int colours = readByte();
		palettes = new int[count][colours];
		for (int p = 0; p < count; p++) {
			for (int c = 0; c < colours; c++) {
				// Colour bytes are little-endian, so the fourth byte is alpha.
				palettes[p][c] = readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
			}
		}
		int modules = readShort() & 0xFFFF;
		moduleWidths = new int[modules];
		moduleHeights = new int[modules];
		modulePixels = new byte[modules][];
		for (int m = 0; m < modules; m++) {
			moduleWidths[m] = readByte();
			moduleHeights[m] = readByte();
			modulePixels[m] = new byte[moduleWidths[m] * moduleHeights[m]];
			// Pixels are copied out because data is dropped at the end of the load.
			System.arraycopy(data, position, modulePixels[m], 0, modulePixels[m].length);
			position += modulePixels[m].length;
		}
		frames = new short[readShort() & 0xFFFF][];
		for (int f = 0; f < frames.length; f++) {
			// Each part takes four shorts: module, dx, dy and flags.
			frames[f] = new short[readByte() * 4];
			for (int i = 0; i < frames[f].length; i += 4) {
				frames[f][i] = (short) readShort();
				frames[f][i + 1] = (short) readShort();
				frames[f][i + 2] = (short) readShort();
				frames[f][i + 3] = (short) readByte();
			}
		}
		actions = new short[readShort() & 0xFFFF][];
		for (int a = 0; a < actions.length; a++) {
			// Each entry takes two shorts, the frame index and then the ms, so an action's length
			// is half its array.
			actions[a] = new short[readByte() * 2];
			for (int i = 0; i < actions[a].length; i++) {
				actions[a][i] = (short) readShort();
			}
		}
		images = new Image[count][];
		data = null;
	}

	// builds the module images of one palette
	void applyFrame(int pal, int unusedA, int unusedB, int unusedC) {
		// Does nothing for a palette out of range, for one already built, or after compact.
		if (pal < 0 || pal >= count || images[pal] != null || modulePixels == null) {
			return;
		}
		Image[] built = new Image[moduleWidths.length];
		for (int m = 0; m < built.length; m++) {
			int size = moduleWidths[m] * moduleHeights[m];
			// An empty module gets no image, and drawModule skips it.
			if (size == 0) {
				continue;
			}
			int[] argb = new int[size];
			for (int i = 0; i < size; i++) {
				argb[i] = palettes[pal][modulePixels[m][i] & 0xFF];
			}
			built[m] = Image.createRGBImage(argb, moduleWidths[m], moduleHeights[m], true);
		}
		images[pal] = built;
	}

	// drops the raw pixels once the images are built
	void compact() {
		modulePixels = null;
	}

	void setPalette(int pal) {
		palette = pal;
	}

	private Image[] currentImages() {
		// An out-of-range palette falls back to 0. If the chosen palette cannot be built, the
		// first built palette is used, and the result is null when none is built.
		int pal = palette >= 0 && palette < count ? palette : 0;
		applyFrame(pal, 0, -1, -1);
		if (images[pal] == null) {
			for (pal = 0; pal < count && images[pal] == null; pal++) {
			}
		}
		return pal < count ? images[pal] : null;
	}

	void drawModule(Graphics g, int module, int x, int y, int flags, int unusedA, int unusedB) {
		Image[] built = currentImages();
		if (built == null || module < 0 || module >= built.length || built[module] == null) {
			return;
		}
		int transform = (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(built[module], 0, 0, moduleWidths[module], moduleHeights[module], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
		if (frame < 0 || frame >= frames.length) {
			return;
		}
		short[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 4) {
			int module = parts[i];
			int partFlags = parts[i + 3] ^ flags;
			// Mirroring flips the offset about the origin: dx 4 with width 10 draws from -14 to
			// -4. The part's own flags are XORed with the frame's, so a mirrored part in a
			// mirrored frame draws unmirrored.
			int dx = (flags & 1) != 0 ? -parts[i + 1] - moduleWidths[module] : parts[i + 1];
			drawModule(g, module, x + dx, y + parts[i + 2], partFlags, 0, 0);
		}
	}

	// [x1, y1, x2, y2] of a frame drawn at x, y
	void getFrameBounds(int[] box, int frame, int x, int y, int flags) {
		// The box starts inverted so that the first part sets it; an empty or unknown frame gives
		// a zero-size box at x, y.
		box[0] = box[1] = Integer.MAX_VALUE;
		box[2] = box[3] = Integer.MIN_VALUE;
		short[] parts = frame >= 0 && frame < frames.length ? frames[frame] : new short[0];
		for (int i = 0; i < parts.length; i += 4) {
			int module = parts[i];
			int left = (flags & 1) != 0 ? -parts[i + 1] - moduleWidths[module] : parts[i + 1];
			box[0] = Math.min(box[0], x + left);
			box[1] = Math.min(box[1], y + parts[i + 2]);
			box[2] = Math.max(box[2], x + left + moduleWidths[module]);
			box[3] = Math.max(box[3], y + parts[i + 2] + moduleHeights[module]);
		}
		if (parts.length == 0) {
			box[0] = box[2] = x;
			box[1] = box[3] = y;
		}
	}

	void getFrameBounds(int[] box, int action, int actionFrame, int x, int y, int flags) {
		getFrameBounds(box, getFrameIndex(action, actionFrame), x, y, flags);
	}

	// [x, y, w, h] of an action's frame, relative to its origin
	void fillBounds(int action, int actionFrame, int unused, int[] box, int offset, boolean relative) {
		int[] corners = new int[4];
		getFrameBounds(corners, action, actionFrame, 0, 0, 0);
		box[offset] = corners[0];
		box[offset + 1] = corners[1];
		// Corners become width and height: corners -8, -16, 8, 0 give a 16 by 16 box at -8, -16.
		box[offset + 2] = corners[2] - corners[0];
		box[offset + 3] = corners[3] - corners[1];
	}

	int getFrameWidth(int frame) {
		int[] box = new int[4];
		getFrameBounds(box, frame, 0, 0, 0);
		return box[2] - box[0];
	}

	int getFrameHeight(int frame) {
		int[] box = new int[4];
		getFrameBounds(box, frame, 0, 0, 0);
		return box[3] - box[1];
	}

	int getFrameIndex(int action, int actionFrame) {
		// Returns -1 when the action or frame does not exist, and drawFrame then draws nothing.
		if (action < 0 || action >= actions.length || actionFrame * 2 >= actions[action].length) {
			return -1;
		}
		return actions[action][actionFrame * 2];
	}

	int getActionLength(int action) {
		return action >= 0 && action < actions.length ? actions[action].length >> 1 : 0;
	}

	int getFrameTime(int action, int actionFrame) {
		// No range check here: callers must pass a valid action and frame, as Renderer.update does
		// after getActionLength.
		return actions[action][actionFrame * 2 + 1];
	}

	void getModuleBounds(int[] box, int module, int x, int y, int flags) {
		box[0] = x;
		box[1] = y;
		box[2] = x + moduleWidths[module];
		box[3] = y + moduleHeights[module];
	}

	int getModuleWidth(int module) {
		return moduleWidths[module];
	}
}
