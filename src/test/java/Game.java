import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode with a 240x320 screen, presses the
// phone's keys on it and reads what the game holds. The game runs in the emulator's own
// class loader, as on the phone, so its classes are reached by name.
final class Game {
	/**
	 * Negative codes for arrows, fire and soft keys, as the canvas receives them. Digit keys pass
	 * as their character, as '1' does.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Time in ms the helpers allow for one game frame.
	 */
	static final int FRAME = 70;
	private static Object canvas;

	/**
	 * The emulator starts once per JVM. Later calls reuse the canvas found here.
	 */
	static synchronized void start() throws Exception {
		if (canvas == null) {
			// Record stores are kept in memory, so each run starts with no save.
			Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "JMIDlet" });
			waitFor("the game is shown", new Condition() {
				public boolean holds() throws Exception {
					MIDlet midlet = MIDletBridge.getCurrentMIDlet();
					return midlet != null && Display.getDisplay(midlet).getCurrent() != null
							&& Display.getDisplay(midlet).getCurrent().getClass().getName().equals("GameFlow");
				}
			});
			canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, canvas.getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so superclasses are searched in turn.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}

	// "Class.field.field[index]..." read from the game
	static Object get(String path) throws Exception {
		// The first part names a class, the next a static field of it, and later parts fields of
		// the value before. "name[3]" takes an array element.
		String[] parts = path.split("\\.");
		Object value = null;
		Class<?> c = type(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			String name = parts[i];
			int index = -1;
			if (name.endsWith("]")) {
				index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
				name = name.substring(0, name.indexOf('['));
			}
			// value is null only at the first field, which therefore reads the static.
			value = field(c, name).get(value);
			if (index >= 0) {
				value = java.lang.reflect.Array.get(value, index);
			}
			c = value == null ? null : value.getClass();
		}
		return value;
	}

	static int getInt(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	static void set(String className, String name, Object value) throws Exception {
		field(type(className), name).set(null, value);
	}

	// a static method of the game, or a method of one of its objects
	static Object call(Object target, String name, Object... args) throws Exception {
		// A String target names a class and calls a static. The first method with that name and
		// argument count wins, so overloads of equal count are not told apart.
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	// 1 sound prompt, 2 title, 3 main menu, 4 loading, 5 in a stage
	static int state() throws Exception {
		return getInt("GameFlow.state");
	}

	static void waitForState(final int wanted) throws Exception {
		waitFor("state " + wanted, new Condition() {
			public boolean holds() throws Exception {
				return state() == wanted;
			}
		});
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polled every 20 ms for at most 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			Thread.sleep(20);
		}
	}

	// a key down for one frame, then released
	static void press(int keyCode) throws Exception {
		// Held ten ms past one frame so at least one tick sees the key.
		hold(keyCode, FRAME + 10);
	}

	static void hold(int keyCode, long ms) throws Exception {
		call(canvas, "keyPressed", keyCode);
		Thread.sleep(ms);
		call(canvas, "keyReleased", keyCode);
		// Two frames after the release let the game take it before the next key.
		Thread.sleep(2 * FRAME);
	}

	static void frames(int n) throws Exception {
		Thread.sleep(n * FRAME);
	}
}
