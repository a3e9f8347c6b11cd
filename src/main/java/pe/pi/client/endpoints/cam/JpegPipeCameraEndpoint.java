package pe.pi.client.endpoints.cam;

import com.phono.srtplight.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * A camera whose frames are JPEG images written one after another into the pipe (or file) named
 * by the label, as an MJPEG camera process does.
 */
public class JpegPipeCameraEndpoint extends BaseCameraEndPoint {

    private volatile boolean running = true;

    public JpegPipeCameraEndpoint(SCTPStream s, String label, SmallScreen lcd) {
        super(s, label, lcd);
        Thread reader = new Thread(this::readPipe, "JpegPipe " + label);
        reader.setDaemon(true);
        reader.start();
    }

    private void readPipe() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        while (running) {
            // A pipe gives end of file when its writer goes; it is opened again for the next one.
            try (InputStream in = new BufferedInputStream(new FileInputStream(_label))) {
                while (running && readJpeg(in, jpeg)) {
                    setFrame(jpeg.toByteArray(), jpeg.size());
                }
                Thread.sleep(100);
            } catch (IOException | InterruptedException x) {
                Log.warn("camera pipe " + _label + " " + x.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Reads the next whole JPEG image, from its start-of-image marker to its end-of-image marker.
     * Marker segments are skipped by their length, so an embedded thumbnail does not end it.
     *
     * @return false at end of input
     */
    static boolean readJpeg(InputStream in, ByteArrayOutputStream out) throws IOException {
        int prev = -1;
        int b;
        while ((b = in.read()) >= 0 && !(prev == 0xFF && b == 0xD8)) {
            prev = b;
        }
        out.reset();
        out.write(0xFF);
        out.write(0xD8);
        while (b >= 0) {
            b = in.read();
            out.write(b);
            if (b != 0xFF) {
                continue;
            }
            int m;
            do {
                m = in.read();
                out.write(m);
            } while (m == 0xFF);
            if (m == 0xD9) {
                return true;
            }
            // stuffed byte, restart and TEM markers have no length
            if (m > 0x01 && (m < 0xD0 || m > 0xD7)) {
                int len = (in.read() << 8) | in.read();
                if (len < 2) {
                    return false;
                }
                byte[] seg = in.readNBytes(len - 2);
                out.write(len >> 8);
                out.write(len);
                out.write(seg);
                b = (seg.length == len - 2) ? 0 : -1;
            } else {
                b = m;
            }
        }
        return false;
    }

    @Override
    public void close(SCTPStream s) {
        running = false;
        super.close(s);
    }
}
