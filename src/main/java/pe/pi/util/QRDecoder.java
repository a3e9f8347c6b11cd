/*
 * Reads JPEG frames from a camera pipe endpoint, decodes any barcode in them with ZXing, and hands
 * each decoded text to the gotQR callback. scan loops until that callback returns true and then
 * closes the endpoint, while readQR decodes a single frame and returns null when no barcode is
 * found.
 */
package pe.pi.util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.phono.srtplight.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.Function;

import javax.imageio.ImageIO;

import pe.pi.client.endpoints.cam.JpegPipeCameraEndpoint;

public class QRDecoder {

    JpegPipeCameraEndpoint qrreader;

    public static void main(String[] argv) {
        Log.setLevel(4);
        QRDecoder decoder = new QRDecoder();
        // gotQR is never set here, so enough stays false and this scans until the process is
        // stopped, only logging each result.
        decoder.scan();
    }
    boolean enough = false;
    public Function<String, Boolean> gotQR;

    public QRDecoder() {
        qrreader = new JpegPipeCameraEndpoint(null, "camera.mjpeg", null) {
            @Override
            protected void setFrame(byte[] frame, int length) {
                super.setFrame(frame, length);
                Log.verb("Frame was " + length);
            }
        };
    }

    public void scan() {
        // An error from any frame, including a frame ImageIO cannot parse, is logged and the loop
        // goes on to the next frame.
        while (!enough) {
            try {
                byte[] frame = qrreader.getFrame();
                Log.verb("got frame");
                if (frame != null) {
                    String q = readQR(frame);
                    if (gotQR != null && q != null) {
                        enough = gotQR.apply(q);
                    }
                    Log.debug("qr " + q);
                }
            } catch (Throwable ex) {
                Log.error(ex.toString());
            }
        }
        qrreader.close(null);
    }

    public String readQR(byte[] imageBytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));

        LuminanceSource source = new BufferedImageLuminanceSource(image);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        // decode the barcode
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        Result results;

        try {
            // Passing null hints makes the reader try its default set of formats.
            results = multiFormatReader.decode(bitmap, null);
        } catch (NotFoundException ignored) {
            Log.verb(": No barcode found");
            return null;
        }
        return results.getText();
    }
}
