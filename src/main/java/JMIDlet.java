import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The program's start: creates the game once, shows it full screen and runs its loop.
public class JMIDlet extends MIDlet {
	static JMIDlet instance;
	private GameFlow game;

	public JMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (game == null) {
			game = new GameFlow(this, null);
			game.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		} else {
			Display.getDisplay(this).setCurrent(game);
		}
	}

	protected void pauseApp() {
		SoundPlayer.pauseSound();
	}

	protected void destroyApp(boolean unconditional) {
		SoundPlayer.stopSound();
	}

	// the loop has ended: the MIDlet ends with it
	final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
