/**
 * Holds a copied int array and a copied string array, and pools up to 8 instances. obtain pops
 * from the pool or allocates a new record. recycle clears both arrays and pushes the record back
 * while there is room, otherwise dropping it. The setters ignore null and keep the old contents;
 * acquire and release only forward to obtain and recycle.
 */
public final class Record {
	int[] values;
	private String[] strings;
	private static Record[] pool = new Record[8];
	private static int poolSize = 0;

	protected Record() {
	}

	public final void setValues(int[] arr) {
		if (arr == null) {
			return;
		}
		this.values = new int[arr.length];
		System.arraycopy(arr, 0, this.values, 0, arr.length);
	}

	public final void setStrings(String[] arr) {
		if (arr == null) {
			return;
		}
		this.strings = new String[arr.length];
		System.arraycopy(arr, 0, this.strings, 0, arr.length);
	}

	public static void initPool() {
		for (int i = 0; i < 8; i++) {
			Record.pool[i] = new Record();
		}
		Record.poolSize = 8;
	}

	public static Record obtain() {
		Record r;
		if (Record.poolSize > 0) {
			r = Record.pool[Record.poolSize - 1];
			Record.pool[Record.poolSize - 1] = null;
			Record.poolSize--;
		} else {
			r = new Record();
		}
		return r;
	}

	public static void recycle(Record r) {
		if (r == null) {
			return;
		}
		r.values = null;
		r.strings = null;
		if (Record.poolSize < 8) {
			Record.pool[Record.poolSize] = r;
			Record.poolSize++;
		}
	}

	public static Record acquire() {
		return Record.obtain();
	}

	public static void release(Record r) {
		if (r == null) {
			return;
		}
		Record.recycle(r);
	}
}
