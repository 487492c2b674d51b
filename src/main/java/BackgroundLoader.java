// Loads the rest of the preloaded sprites while the title menu shows.
final class BackgroundLoader extends Thread {
	public void run() {
		GameFlow.loadAll(false);
		GameFlow.loadRequested = false;
		GameFlow.worker = null;
	}
}
