/*
 * Example, not part of the product and not a stand-in: the host's part for the camera endpoint.
 * It connects as the device programs do and maps the channel camera.mjpeg (the label names the
 * pipe the camera writes into) to a JpegSnapper, which answers read and snap; other labels get
 * no endpoint. Snaps go into snaps/ of the working directory, which must exist.
 * usage: SnapCamera
 */
package example;

import com.phono.srtplight.Log;

import pe.pi.client.endpoints.cam.JpegSnapper;
import pe.pi.client.small.App;
import pe.pi.client.small.screen.SmallScreen;

public class SnapCamera {

    public static void main(String[] args) throws Exception {
        Log.setLevel(3);
        App.WSURI = "ws://claimhost.example/websocket/?finger=";
        SmallScreen screen = App.mkScreen();
        App.connectOnce(screen, (l, s) -> l.equals("camera.mjpeg") ? new JpegSnapper(s, l, screen) : null, ".", false);
    }
}
