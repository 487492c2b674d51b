/*
 * Runs the game's frame loop on its own thread and collects key input from the canvas callbacks.
 * Each pass measures the real frame time, copies the keys gathered since the last pass into the
 * state the frame reads, calls the subclass's update, then repaints and waits for the paint to
 * finish before sleeping out the rest of frameDelay. The key callbacks and the loop share the key
 * fields under the class lock. paint stores the Graphics before calling paintOverlay, so drawText
 * only works during a paint. The loop runs until exitGame makes runState negative, then it ends
 * the MIDlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The engine base: the frame loop, the clock, the keys and the drawing helpers the game shares.
public abstract class GameUtil extends Canvas implements Runnable {
	static Graphics graphics;
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int frameTime;
	static long gameTime;
	static int frameCount;
	// the frame period in ms, and so the animation step of one frame
	static int frameDelay = 70;
	static boolean running;
	static int runState;
	static int pressedKeys;

	// keys pressed since the last frame, and the ones the current frame reads
	private static int incomingKeys;
	private static int incomingKey = -1;
	private static int latchedKeys;
	private static int pendingKey = -1;
	private static int[] boundCodes = new int[16];
	private static int[] boundIds = new int[16];
	private static int boundCount;
	private static int alphaColor;
	private static int[] alphaRow = new int[0];
	private static Random random = new Random();

	protected GameUtil(Object midlet, Object param) {
		setFullScreenMode(true);
	}

	abstract void update();

	abstract void paintOverlay();

	public void onPause() {
		resetKeys();
	}

	public void onResume() {
		running = true;
	}

	protected final void hideNotify() {
		onPause();
	}

	protected final void showNotify() {
		onResume();
	}

	public final void paint(Graphics g) {
		graphics = g;
		paintOverlay();
	}

	public final void run() {
		gameTime = System.currentTimeMillis();
		while (runState >= 0) {
			long now = System.currentTimeMillis();
			// This is the real elapsed time, not frameDelay: if the last frame started at 1000 ms
			// and this one at 1075 ms, frameTime is 75.
			frameTime = (int) (now - gameTime);
			gameTime = now;
			// keyPressed takes the same lock, so a press cannot arrive between the copy and the
			// clear and be lost.
			synchronized (GameUtil.class) {
				latchedKeys = incomingKeys;
				pendingKey = incomingKey;
				incomingKeys = 0;
				incomingKey = -1;
			}
			update();
			repaint();
			serviceRepaints();
			frameCount++;
			// A frame that took 20 ms sleeps 50 ms to fill the 70 ms period; a frame that overran
			// still sleeps 1 ms.
			long rest = frameDelay - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		// Reached only after exitGame has set runState to -1.
		JMIDlet.instance.quit();
	}

	static void exitGame() {
		runState = -1;
	}

	// key ids: 1-4 up, down, left, right; 5 fire; 6-15 the digits 0-9; 18, 19 the soft keys
	private int keyId(int keyCode) {
		for (int i = 0; i < boundCount; i++) {
			if (boundCodes[i] == keyCode) {
				return boundIds[i];
			}
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// KEY_NUM0 is 48, so the digit 0 maps to 6 and the digit 9 (57) maps to 15.
			return keyCode - 42;
		}
		// These two codes are checked before getGameAction, so they always map to the soft key
		// ids.
		if (keyCode == -6) {
			return 18;
		}
		if (keyCode == -7) {
			return 19;
		}
		int action;
		try {
			// getGameAction throws for a code the device does not know, which is treated as no
			// key.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return -1;
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		return -1;
	}

	protected final void keyPressed(int keyCode) {
		int id = keyId(keyCode);
		if (id < 0) {
			return;
		}
		synchronized (GameUtil.class) {
			// pressedKeys holds the key until release, while incomingKeys keeps a tap seen even if
			// it is released before the next frame; incomingKey keeps only the last id.
			pressedKeys |= 1 << id;
			incomingKeys |= 1 << id;
			incomingKey = id;
		}
	}

	protected final void keyReleased(int keyCode) {
		int id = keyId(keyCode);
		if (id >= 0) {
			// Releases only clear the held bit; a press already latched for this frame still reads
			// as pressed.
			pressedKeys &= ~(1 << id);
		}
	}

	static void bindKey(boolean replace, int keyCode, int id) {
		int i = 0;
		// A binding for the same code is overwritten, otherwise appended; keyId checks bindings
		// before the built-in mapping. The arrays hold 16 entries.
		while (i < boundCount && boundCodes[i] != keyCode) {
			i++;
		}
		if (i == boundCount) {
			boundCount++;
		}
		boundCodes[i] = keyCode;
		boundIds[i] = id;
	}

	static boolean isKeyDown(int id) {
		// True while held, or if pressed at any time since the previous frame.
		return ((pressedKeys | latchedKeys) & (1 << id)) != 0;
	}

	static boolean isKeyPressed(int id) {
		return (latchedKeys & (1 << id)) != 0;
	}

	static int getKeyPressed() {
		return pendingKey;
	}

	static void resetKeys() {
		synchronized (GameUtil.class) {
			pressedKeys = 0;
			latchedKeys = 0;
			incomingKeys = 0;
			pendingKey = -1;
			incomingKey = -1;
		}
	}

	static int toPixel(int value) {
		// The arithmetic shift floors: 896 (3.5) gives 3, and -1 gives -1.
		return value >> 8;
	}

	// square root in 8.8 fixed point
	static int sqrt(int value) {
		// Shifting by 8 makes the integer root come out in 8.8: 4.0 is 1024, n is 262144, and the
		// Newton steps settle at 512, which is 2.0.
		long n = (long) value << 8;
		if (n <= 0) {
			return 0;
		}
		long x = n;
		long y = (x + 1) >> 1;
		while (y < x) {
			x = y;
			y = (x + n / x) >> 1;
		}
		return (int) x;
	}

	// a 20-bit key that keeps the order of 8.8 positions, for the depth sort
	static int pack(int value) {
		// Dropping the fraction and adding 0x80000 makes negative positions sort below positive
		// ones: -2.0 (-512) gives 524286.
		int key = (value >> 8) + 0x80000;
		return key < 0 ? 0 : key > 0xFFFFF ? 0xFFFFF : key;
	}

	static int randomInt(int low, int high) {
		if (high <= low) {
			return low;
		}
		// The unsigned shift makes the draw non-negative, so the result lies in [low, high).
		return low + (random.nextInt() >>> 1) % (high - low);
	}

	static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
	}

	static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return intersects(x1, y1, x1 + w1, y1 + h1, x2, y2, x2 + w2, y2 + h2);
	}

	static void setAlphaColor(int argb) {
		alphaColor = argb;
	}

	static void fillAlphaRect(Graphics g, int x, int y, int width, int height) {
		// Clipping first keeps drawRGB to visible rows and sizes the row buffer to the visible
		// width.
		int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
		x = Math.max(x, g.getClipX());
		y = Math.max(y, g.getClipY());
		width = right - x;
		height = bottom - y;
		if (width <= 0 || height <= 0) {
			return;
		}
		// The buffer is rebuilt when it is too short or the color has changed. Only element 0 is
		// compared with the color. The buffer grows and never shrinks.
		if (alphaRow.length < width || alphaRow[0] != alphaColor) {
			alphaRow = new int[Math.max(width, alphaRow.length)];
			for (int i = 0; i < alphaRow.length; i++) {
				alphaRow[i] = alphaColor;
			}
		}
		for (int row = 0; row < height; row++) {
			// One scanline per row from the same buffer; the alpha flag makes drawRGB blend the
			// color over the screen.
			g.drawRGB(alphaRow, 0, width, x, y + row, width, 1, true);
		}
	}

	static void drawText(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	static Image createImage(int[] argb, int width, int height, boolean alpha) {
		return Image.createRGBImage(argb, width, height, alpha);
	}

	static void drawRGB(Graphics g, int[] argb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha, int unused) {
		g.drawRGB(argb, offset, scanLength, x, y, width, height, alpha);
	}

	// the whole resource in memory, so that every read gets all the bytes it asks for
	static InputStream openResource(String name) {
		InputStream is = GameUtil.class.getResourceAsStream(name);
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			is.close();
			return new ByteArrayInputStream(bytes.toByteArray());
		} catch (IOException e) {
			// A read error returns null, the same result as a missing resource.
			return null;
		}
	}
}
