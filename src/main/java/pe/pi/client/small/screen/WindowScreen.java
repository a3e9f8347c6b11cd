/*
 * Shows the device's screen as a Swing window. Each update builds its values on the calling thread
 * and then passes only the finished icon or text to the event thread through invokeLater. Status
 * keys accumulate in a sorted map, and the whole map is shown as one line.
 */
package pe.pi.client.small.screen;

import biz.source_code.base64Coder.Base64Coder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.phono.srtplight.Log;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The small screen as a window: the invite QR code, the message, the status keys with their
 * latest values, and the last camera image.
 */
public class WindowScreen implements ImageScreen {

    private final JFrame frame = new JFrame("device");
    private final JLabel qr = new JLabel();
    private final JLabel message = new JLabel(" ");
    private final JLabel status = new JLabel(" ");
    private final JLabel image = new JLabel();
    /**
     * Sorted by key, so the status line reads in a steady order, e.g. {A=1, B=600}.
     */
    private final Map<String, String> statuses = new TreeMap<>();

    public WindowScreen() {
        // The window is built and shown as soon as the object is constructed.
        init();
    }

    @Override
    public void init() throws UnsupportedOperationException {
        // Swing components are touched only on the event thread.
        SwingUtilities.invokeLater(() -> {
            frame.add(message, BorderLayout.NORTH);
            frame.add(qr, BorderLayout.CENTER);
            frame.add(image, BorderLayout.EAST);
            frame.add(status, BorderLayout.SOUTH);
            frame.setSize(640, 400);
            // Closing the window ends the whole program.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }

    @Override
    public void clearScreen() {
        SwingUtilities.invokeLater(() -> qr.setIcon(null));
    }

    @Override
    public void drawQr(String text) {
        Log.info("Qr would contain " + text);
        try {
            // Encoding runs on the caller's thread at 300x300; on failure the error is logged and
            // the previous QR stays.
            ImageIcon icon = new ImageIcon(MatrixToImageWriter.toBufferedImage(
                    new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)));
            SwingUtilities.invokeLater(() -> qr.setIcon(icon));
        } catch (Exception x) {
            Log.error("can't draw qr " + x);
        }
    }

    @Override
    public void showMessage(String m) {
        SwingUtilities.invokeLater(() -> message.setText(m));
    }

    /**
     * Synchronized because the TreeMap is not thread-safe; the text is taken inside the lock, so
     * the event thread gets a fixed string.
     */
    @Override
    public synchronized void setStatus(String key, String value) {
        statuses.put(key, value);
        String all = statuses.toString();
        SwingUtilities.invokeLater(() -> status.setText(all));
    }

    @Override
    public void showImage(String dataUrl) {
        try {
            // Decodes what follows the first comma; with no comma, indexOf gives -1 and the whole
            // string is decoded.
            byte[] jpeg = Base64Coder.decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
            ImageIcon icon = new ImageIcon(ImageIO.read(new ByteArrayInputStream(jpeg)));
            SwingUtilities.invokeLater(() -> image.setIcon(icon));
        } catch (Exception x) {
            Log.error("can't show image " + x);
        }
    }
}
