/*
 * Stand-in for the camera process that writes MJPEG into a pipe: it writes a JPEG image of a QR
 * code for each text given, one after another, every 200 ms, into the named pipe (made with
 * mkfifo when it is missing).
 * usage: QrCameraFeed pipe text...
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class QrCameraFeed {

    public static byte[] qrJpeg(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(MatrixToImageWriter.toBufferedImage(
                new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320)), "jpg", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        File pipe = new File(args[0]);
        if (!pipe.exists()) {
            new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().waitFor();
        }
        List<byte[]> frames = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            frames.add(qrJpeg(args[i]));
        }
        while (true) {
            try (OutputStream out = new FileOutputStream(pipe)) {
                for (int i = 0; ; i = (i + 1) % frames.size()) {
                    out.write(frames.get(i));
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (IOException x) {
                System.err.println("camera feed: " + x.getMessage());
                Thread.sleep(1000);
            }
        }
    }
}
