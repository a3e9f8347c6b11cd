/*
 * Controls the camera's H.264 encoder by running v4l2-ctl on /dev/video0. sendBwe clamps the
 * requested rate, records it, passes it in bit/s to the driver, and shows it on the screen under
 * key B. Each control runs as a separate process that is not waited for.
 */
package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.IOException;

import pe.pi.client.endpoints.rtmedia.BweSetter;
import pe.pi.client.small.screen.SmallScreen;

/**
 * Sets the Pi camera's H.264 bitrate, kept within [min, max] kbit/s, and asks it for key frames,
 * with v4l2-ctl.
 */
public class PiBWEProc implements BweSetter {

    private final int max;
    private final int min;
    private final SmallScreen screen;
    /**
     * Starts at max, so getEffectiveBWE reports the ceiling until the first sendBwe.
     */
    private int bwe;

    public PiBWEProc(int max, int min, SmallScreen screen) {
        this.max = max;
        this.min = min;
        this.screen = screen;
        bwe = max;
    }

    private void ctl(String control) {
        try {
            // Not waited for; a failed start is only logged, and bwe keeps the new value either
            // way.
            new ProcessBuilder("v4l2-ctl", "-d", "/dev/video0", "--set-ctrl=" + control).inheritIO().start();
        } catch (IOException x) {
            Log.error("can't run v4l2-ctl " + x.getMessage());
        }
    }

    @Override
    public void sendBwe(int kbps) {
        // With min 250 and max 1000, 5000 gives 1000, 10 gives 250 and 600 stays 600.
        bwe = Math.max(min, Math.min(max, kbps));
        // kbit/s to bit/s: 600 becomes video_bitrate=600000.
        ctl("video_bitrate=" + bwe * 1000);
        if (screen != null) {
            screen.setStatus("B", "" + bwe);
        }
    }

    @Override
    public void requestKeyFrame() {
        ctl("force_key_frame=1");
    }

    @Override
    public long getEffectiveBWE() {
        return bwe;
    }

    @Override
    public long getDefaultBwe() {
        return max;
    }
}
