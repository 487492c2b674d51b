// Stand-in for the payment SDK's settings wrapper, which no registry serves.
// Its settings come from /jy.ini through the game's own ini loader; that file has no PAYn
// section, so no purchase switch is ever on (PaymentForm.isPurchased stays false).
public class JYWrapper {
	static ResourceLoader2 config;
	static JYWrapper instance = new JYWrapper();

	final String getValue(String section, String key) {
		if (config == null) {
			config = new ResourceLoader2();
			try {
				config.load(GameUtil.openResource("/jy.ini"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return config.getValue(section, key);
	}
}
