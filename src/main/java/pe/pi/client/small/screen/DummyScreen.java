package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

/**
 * The screen of a device without a display: it logs what it is asked to show.
 */
public class DummyScreen implements SmallScreen {

    @Override
    public void init() throws UnsupportedOperationException {
        Log.debug("inited screen");
    }

    @Override
    public void clearScreen() {
        Log.debug("Clear screen");
    }

    @Override
    public void drawQr(String text) {
        Log.info("Qr would contain " + text);
    }

    @Override
    public void showMessage(String message) {
        Log.info("Message ->" + message);
    }

    @Override
    public void setStatus(String key, String value) {
        Log.info("Status [" + key + "]=" + value);
    }
}
