/*
 * Runs WifiCamPi's private connectToMain by reflection on its own thread while QR JPEGs are fed
 * into a camera.mjpeg FIFO in the working directory. Onboarding must keep waiting after invite
 * codes alone, keeping the id and nonce from an invite. It must end once a Wi-Fi JSON code is seen
 * and is stored in wifi.
 */
package pe.pi.webcam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.small.App;
import standin.QrCameraFeed;

class WifiCamPiTest {

    @TempDir
    Path home;

    @Test
    void onboardingWaitsForBothAWifiAndAnInviteQr() throws Exception {
        File pipe = new File("camera.mjpeg");
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        App.certMaker = null;
        // Sets App's certificate holder and rendezvous address before onboarding starts.
        App.WSURI = "ws://127.0.0.1:9/websocket/?finger=";
        WifiCamPi cam = new WifiCamPi();
        Method connectToMain = WifiCamPi.class.getDeclaredMethod("connectToMain", String.class);
        connectToMain.setAccessible(true);
        // A failure inside connectToMain is raised on this thread only, not on the test thread.
        Thread onboarding = new Thread(() -> assertDoesNotThrow(() -> connectToMain.invoke(cam, home.toString())));
        onboarding.start();
        try (OutputStream out = new FileOutputStream(pipe)) {
            // The last code sets ABCD:1234 again, so pairId must read ABCD afterwards.
            for (String qr : new String[]{"ABCD:1234", "https://x#EF:56", "ABCD:1234"}) {
                out.write(QrCameraFeed.qrJpeg(qr));
                out.flush();
                Thread.sleep(400);
            }
            assertTrue(onboarding.isAlive(), "an invite alone is not enough");
            assertEquals("ABCD", WifiCamPi.pairId);
            out.write(QrCameraFeed.qrJpeg("{\"ssid\":\"home\",\"password\":\"pw\"}"));
            out.flush();
            // Waits up to 10 seconds for onboarding to finish after the Wi-Fi code.
            onboarding.join(10000);
        }
        assertFalse(onboarding.isAlive());
        assertEquals("1234", WifiCamPi.pairNonce);
        assertEquals("{\"ssid\":\"home\",\"password\":\"pw\"}", WifiCamPi.wifi);
        pipe.delete();
    }
}
