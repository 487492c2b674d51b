/*
 * Loads the MENUITEM table once into a static map from item id to its int fields, and builds menu
 * items from that map; draw renders an item as text.
 */
import java.util.Hashtable;

public class MenuItem {

	private static Hashtable itemTable;
	private Record data;
	private int category = 0;
	int minValue = 0;
	int maxValue = 0;
	private int labelIndex = 0;
	boolean numericLabel = true;

	static void loadItemTable() {
		if (itemTable == null) {
			itemTable = new Hashtable();
			ResourceLoader2 loader = ResourceLoader2.getInstance();
			Hashtable raw = loader.getTable("MENUITEM");
			String countStr = (String) raw.get("");
			int count = Integer.parseInt(countStr);
			for (int i = 0; i < count; i++) {
				String entry = (String) raw.get("" + (i + 1));
				int[] fields = ResourceLoader2.parseInts(entry, 0, ",", 0);
				// The stored array still starts with the id. fromId therefore reads the id as
				// category, and fields 1 to 3 as label index, minimum and maximum.
				itemTable.put(new Integer(fields[0]), fields);
			}
			loader.release("MENUITEM");
		}
	}

	/**
	 * loadItemTable must have run first.
	 */
	public static MenuItem fromId(int id) {
		MenuItem mi = new MenuItem();
		mi.data = Record.obtain();
		int[] attrs = (int[]) itemTable.get(new Integer(id));
		if (attrs == null) {
			new StringBuffer().append("").append(id);
		}
		mi.data.setValues(attrs);
		mi.category = mi.data.values[0];
		mi.labelIndex = mi.data.values[1];
		mi.minValue = mi.data.values[2];
		mi.maxValue = mi.data.values[3];
		return mi;
	}

	public final void draw(int x, int y, int flag) {
		if (numericLabel) {
			// Category 500 shows maxValue as a number, while non-numeric labels ignore x and start
			// at x 14.
			if (category == 500) {
				ScrollText.drawTextWithFont(GameUtil.graphics, String.valueOf(maxValue), x, y, flag, 3);
			} else {
				String label = ResourceLoader.getText(labelIndex);
				ScrollText.drawTextWithFont(GameUtil.graphics, label, x, y, flag, 3);
			}
		} else {
			String label = ResourceLoader.getText(labelIndex);
			int leftX = 14;
			ScrollText.drawTextWithFont(GameUtil.graphics, label, leftX, y, flag, 3);
		}
	}
}
