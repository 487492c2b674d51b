// Stand-in for the payment SDK's result flags, which no registry serves.
// Nothing is ever paid: no purchase succeeds and no option is set unless a test sets one itself.
public class Options {
	static boolean successful;
	static int setMask;

	static boolean wasSuccessful() {
		return successful;
	}

	static boolean isSet(int id) {
		return (setMask & (1 << id)) != 0;
	}
}
