/*
 * Keeps one shared set of sections that fills up over every loadIni call, so a section named in
 * several files merges, and a later value replaces an earlier one for the same key. Readers then
 * fetch strings or ints by section and key. The static helpers split, parse and strip those
 * strings. release drops one section; freeAll empties them all.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// The ini loader: "//" comments, ":NAME" starts a section, "key,value" split at the first comma;
// lines before the first header form section "". A section is a Hashtable of String to String.
final class ResourceLoader2 {
	private static ResourceLoader2 instance;
	private Hashtable sections = new Hashtable();

	static ResourceLoader2 getInstance() {
		if (instance == null) {
			instance = new ResourceLoader2();
		}
		return instance;
	}

	static void loadIni(String path) {
		try {
			// A missing file gives null here, which ends in the catch below with the tables
			// unchanged.
			InputStream is = GameUtil.openResource(path);
			getInstance().load(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void load(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		String text = new String(bytes.toByteArray(), "UTF-8");
		Hashtable section = getTable("");
		int start = text.length() > 0 && text.charAt(0) == '\ufeff' ? 1 : 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			// Strips the carriage return of CRLF files so that keys and values do not end with it.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.startsWith("//")) {
				continue;
			}
			if (line.startsWith(":")) {
				// A repeated header returns the existing table, so its entries merge.
				section = getTable(line.substring(1).trim());
				continue;
			}
			int comma = line.indexOf(',');
			if (comma >= 0) {
				// Only the key is trimmed: "hp, 10" stores " 10", and getInt trims it. Lines with
				// no comma, blank ones included, are ignored.
				section.put(line.substring(0, comma).trim(), line.substring(comma + 1));
			}
		}
	}

	// never null: a missing section reads as empty
	Hashtable getTable(String name) {
		// An unknown name creates and stores an empty table, so even lookups add sections.
		Hashtable table = (Hashtable) sections.get(name);
		if (table == null) {
			table = new Hashtable();
			sections.put(name, table);
		}
		return table;
	}

	String getValue(String section, String key) {
		return (String) getTable(section).get(key);
	}

	int getInt(String section, String key) {
		// A missing key throws here, since trim is called on null.
		return Integer.parseInt(getValue(section, key).trim());
	}

	void release(String name) {
		sections.remove(name);
	}

	static void freeAll() {
		if (instance != null) {
			instance.sections.clear();
		}
	}

	static String[] split(String s, int start, String separator) {
		if (s == null) {
			return null;
		}
		Vector parts = new Vector();
		int from = start;
		while (true) {
			// Empty parts are kept: "1,,2" gives "1", "", "2", and a trailing separator gives a
			// trailing "". start skips a prefix.
			int at = s.indexOf(separator, from);
			if (at < 0) {
				parts.addElement(s.substring(from));
				break;
			}
			parts.addElement(s.substring(from, at));
			from = at + separator.length();
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// at least n values: missing ones read as 0
	static int[] parseInts(String s, int start, String separator, int n) {
		String[] parts = split(s, start, separator);
		if (parts == null) {
			return null;
		}
		// "5,,7" with n 4 gives 5, 0, 7, 0.
		int[] values = new int[Math.max(parts.length, n)];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			values[i] = part.length() == 0 ? 0 : Integer.parseInt(part);
		}
		return values;
	}

	// drops the blanks a table row may carry
	static String clean(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Drops spaces, tabs and every other control character.
			if (c > ' ') {
				out.append(c);
			}
		}
		return out.toString();
	}
}
