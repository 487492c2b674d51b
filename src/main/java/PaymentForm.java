/*
 * A Form subclass holding a shared focus index and reporting whether a payment switch is on.
 */
import javax.microedition.lcdui.Form;

class PaymentForm extends Form{

    protected static int focusIndex = 0;

    public PaymentForm(String title) {
        super(title);
    }

    public static int getFocusIndex() {
        return focusIndex;
    }

    /**
     * True only when JYWrapper.config has a value for "PAY" plus the id and "SWITCH" that parses
     * to 1; no config or no value gives false.
     */
    public static boolean isPurchased(int payId) {
        if (JYWrapper.config != null) {
            String s = JYWrapper.config.getValue("PAY" + payId, "SWITCH");
            if (s != null) {
                if (Integer.parseInt(s) == 1)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }
}
