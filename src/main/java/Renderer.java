/*
 * Plays and draws animations, and draws tile maps. A sprite instance counts elapsed ms in update
 * to step through its action, and draw shows the current frame from its bank; setAction resets the
 * timing. The map side keeps up to eight layers in static arrays filled by loadLayer. scrollLayer
 * moves a layer's camera, and paintMap draws every visible layer from a given index, clipped to
 * the view set by initView, which must run first.
 */
import javax.microedition.lcdui.Graphics;

// An instance is one animated sprite: a bank, the action it plays and where it is drawn.
// The statics are the tile-map engine: layers of tiles drawn from a tileset bank, each with
// its own camera. Map layer files: u16 columns, u16 rows; the tiles, columns*rows u8
// (255 = empty); optional flips, columns*rows u8 (1 = mirror).
final class Renderer {
	SpriteBank layer;
	private int x;
	private int y;
	private int action = -1;
	private int frame;
	private int elapsed;
	private int loops;
	private boolean finished;

	private static final int MAX_LAYERS = 8;
	private static int viewWidth;
	private static int viewHeight;
	private static int tileWidth;
	private static int tileHeight;
	private static int[] columns = new int[MAX_LAYERS];
	private static int[] rows = new int[MAX_LAYERS];
	private static byte[][] tiles = new byte[MAX_LAYERS][];
	private static byte[][] flips = new byte[MAX_LAYERS][];
	private static SpriteBank[] tilesets = new SpriteBank[MAX_LAYERS];
	private static boolean[] visible = new boolean[MAX_LAYERS];
	private static int[] cameraX = new int[MAX_LAYERS];
	private static int[] cameraY = new int[MAX_LAYERS];

	Renderer() {
	}

	Renderer(SpriteBank layer, int x, int y) {
		this.layer = layer;
		this.x = x;
		this.y = y;
	}

	void setLayer(SpriteBank layer) {
		this.layer = layer;
	}

	void setAction(int action) {
		setAction(action, -1, false);
	}

	void setAction(int action, int loops) {
		setAction(action, loops, false);
	}

	// loops: -1 plays forever; the same action restarts only when asked
	void setAction(int action, int loops, boolean restart) {
		// Calling with the current action keeps its frame and timer running.
		if (!restart && action == this.action) {
			return;
		}
		this.action = action;
		this.loops = loops;
		frame = 0;
		elapsed = 0;
		finished = false;
	}

	void update() {
		update(GameUtil.frameTime);
	}

	void update(int ms) {
		if (layer == null || finished) {
			return;
		}
		int length = layer.getActionLength(action);
		if (length == 0) {
			return;
		}
		elapsed += ms;
		int time;
		// Frames advance while the elapsed time covers the frame's ms, so one long update can pass
		// several frames, and a frame time of 0 or less holds that frame. With loops 2 and 3
		// frames, the first wrap goes back to frame 0 and the second stops on frame 2 with
		// finished set.
		while (!finished && (time = layer.getFrameTime(action, frame)) > 0 && elapsed >= time) {
			elapsed -= time;
			if (++frame >= length) {
				if (loops > 0 && --loops == 0) {
					frame = length - 1;
					finished = true;
				} else {
					frame = 0;
				}
			}
		}
	}

	void draw() {
		if (layer != null) {
			layer.drawFrame(GameUtil.graphics, layer.getFrameIndex(action, frame), x, y, 0, 0, 0);
		}
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	int getAction() {
		return action;
	}

	int getFrame() {
		return frame;
	}

	boolean isFinished() {
		// A missing bank or an empty action also counts as finished, so PlayerActor.update does
		// not wait on an animation that cannot play.
		return finished || layer == null || layer.getActionLength(action) == 0;
	}

	static void initView(int width, int height, int tileW, int tileH) {
		viewWidth = width;
		viewHeight = height;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	static void loadLayer(int n, byte[] sizes, byte[] tileData, byte[] flipData, SpriteBank tileset, int unusedA, int unusedB, int unusedC, int unusedD) {
		// Columns and rows are little-endian u16s taken from sizes[0..3].
		columns[n] = (sizes[0] & 0xFF) | (sizes[1] & 0xFF) << 8;
		rows[n] = (sizes[2] & 0xFF) | (sizes[3] & 0xFF) << 8;
		tiles[n] = tileData;
		flips[n] = flipData;
		tilesets[n] = tileset;
		visible[n] = true;
	}

	static int getTile(int n, int column, int row) {
		// Tiles are stored row by row.
		return tiles[n][row * columns[n] + column] & 0xFF;
	}

	static int getColumns(int n) {
		return columns[n];
	}

	static int getRows(int n) {
		return rows[n];
	}

	static int getLayerWidth(int n) {
		return columns[n] * tileWidth;
	}

	static int getLayerHeight(int n) {
		return rows[n] * tileHeight;
	}

	static void setLayerVisible(int n, boolean show) {
		visible[n] = show;
	}

	static void unloadLayer(int n) {
		tiles[n] = null;
		flips[n] = null;
		tilesets[n] = null;
	}

	static void scrollLayer(int n, int x, int y) {
		cameraX[n] = x;
		cameraY[n] = y;
	}

	// draws the visible layers from n up, each from its camera, at dx, dy on the screen
	static void paintMap(Graphics g, int dx, int dy, int n) {
		if (tileWidth <= 0 || tileHeight <= 0) {
			return;
		}
		g.setClip(dx, dy, viewWidth, viewHeight);
		for (int l = n; l < MAX_LAYERS; l++) {
			if (!visible[l] || tiles[l] == null || tilesets[l] == null) {
				continue;
			}
			// Only tiles touching the view are drawn: cameraX 40, tileWidth 16 and viewWidth 176
			// give columns 2 to 13, clamped to the layer.
			int firstColumn = Math.max(0, cameraX[l] / tileWidth);
			int firstRow = Math.max(0, cameraY[l] / tileHeight);
			int lastColumn = Math.min(columns[l] - 1, (cameraX[l] + viewWidth) / tileWidth);
			int lastRow = Math.min(rows[l] - 1, (cameraY[l] + viewHeight) / tileHeight);
			for (int row = firstRow; row <= lastRow; row++) {
				for (int column = firstColumn; column <= lastColumn; column++) {
					int index = row * columns[l] + column;
					int tile = tiles[l][index] & 0xFF;
					if (tile != 255) {
						// Each flip byte is passed to drawFrame as its flags, where bit 1 mirrors
						// the tile.
						int flip = flips[l] != null ? flips[l][index] : 0;
						tilesets[l].drawFrame(g, tile, dx + column * tileWidth - cameraX[l], dy + row * tileHeight - cameraY[l], flip, 0, 0);
					}
				}
			}
		}
		// The clip goes back to the whole screen so that later drawing is not cut to the view.
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
	}
}
