/*
 * Checks QRDecoder: readQR on a single JPEG returns the QR text, or null for a blank image. scan
 * reads frames from a camera.mjpeg FIFO in the working directory and hands each text to gotQR,
 * stopping once gotQR returns true.
 */
package pe.pi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import standin.QrCameraFeed;

class QRDecoderTest {

    @Test
    void readQRFindsTheTextOrNull() throws Exception {
        QRDecoder decoder = new QRDecoder();
        assertEquals("ABCD:1234", decoder.readQR(QrCameraFeed.qrJpeg("ABCD:1234")));
        ByteArrayOutputStream blank = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all black, so this 64 by 64 JPEG holds no code.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", blank);
        assertNull(decoder.readQR(blank.toByteArray()));
        decoder.qrreader.close(null);
    }

    @Test
    void scanStopsOnceGotQRAccepts() throws Exception {
        File pipe = new File("camera.mjpeg");
        // Removes any leftover file so mkfifo can create the pipe.
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        QRDecoder decoder = new QRDecoder();
        List<String> seen = new ArrayList<>();
        // List.add returns true, so each text is recorded and only two is accepted.
        decoder.gotQR = q -> seen.add(q) && q.equals("two");
        Thread feed = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                for (String t : new String[]{"one", "two"}) {
                    out.write(QrCameraFeed.qrJpeg(t));
                    out.flush();
                    Thread.sleep(300);
                }
                // Holds the pipe open after the last frame, so scan must stop by accepting two
                // rather than by reaching the end of input.
                Thread.sleep(5000);
            } catch (Exception x) {
                // the decoder stopped reading
            }
        });
        feed.start();
        // scan must return within 10 seconds, with one seen first and two seen last.
        assertTimeoutPreemptively(Duration.ofSeconds(10), decoder::scan);
        assertEquals("one", seen.get(0));
        assertEquals("two", seen.get(seen.size() - 1));
        pipe.delete();
    }
}
