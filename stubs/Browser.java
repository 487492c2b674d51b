import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// Stand-in for the payment SDK's browser launcher, which no registry serves.
// A purchase shows a short notice and comes back to the game unpaid; a link goes to the
// phone's browser through MIDP's platformRequest.
public class Browser {
	static void open(MIDlet midlet, int payId) {
		Display display = Display.getDisplay(midlet);
		Displayable game = display.getCurrent();
		Alert notice = new Alert("PAY" + payId, "not paid", null, AlertType.ERROR);
		notice.setTimeout(1000);
		display.setCurrent(notice, game);
	}

	static void open(Object owner, Object parameter, int kind, String url) {
		try {
			JMIDlet.instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
