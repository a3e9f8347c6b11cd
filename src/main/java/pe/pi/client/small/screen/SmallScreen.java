package pe.pi.client.small.screen;

/**
 * The device's small screen: the invite QR code, a message line and status keys.
 */
public interface SmallScreen {

    public void init() throws UnsupportedOperationException;

    public void clearScreen();

    public void drawQr(String text);

    public void showMessage(String message);

    public void setStatus(String key, String value);
}
