package pe.pi.client.small.screen;

/**
 * This is a proxy for the SmallScreen; calls are forwarded to the current
 * target, if one is set.
 */
public class SmallScreenProxy implements SmallScreen {

    /**
     * While this is null, every call is dropped silently and nothing is drawn.
     */
    SmallScreen proxy = null;

    /**
     * Passing null detaches the current target, so later calls become no-ops.
     */
    public void setProxy(SmallScreen s) {
        proxy = s;
    }

    public void init() throws java.lang.UnsupportedOperationException {
        if (proxy != null) {
            proxy.init();
        }
    }

    public void clearScreen() {
        if (proxy != null) {
            proxy.clearScreen();
        }
    }

    public void drawQr(String text) {
        if (proxy != null) {
            proxy.drawQr(text);
        }
    }

    public void showMessage(String s) {
        if (proxy != null) {
            proxy.showMessage(s);
        }
    }

    public void setStatus(String key, String value) {
        if (proxy != null) {
            proxy.setStatus(key, value);
        }
    }

}
