package pe.pi.client.av;

import com.phono.srtplight.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A mux fed with the H.264 byte stream of a camera device (or pipe, or file): NAL units are found
 * by their start codes, packetised as RFC 6184 and stamped at 90 kHz from the clock; the last
 * packet of each picture is marked.
 */
public class V4l2InAVMux extends AbstractAVMux {

    static final int MTU = 1200;
    protected final String device;
    private long seqno;
    private long stamp = -1;

    public V4l2InAVMux(String device) {
        this.device = device;
    }

    /**
     * Reads NAL units (without their start codes) until the end of the stream.
     */
    public static void readNals(InputStream in, Consumer<byte[]> onNal) throws IOException {
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        int zeros = 0;
        for (int b; (b = in.read()) >= 0; ) {
            if (b == 0) {
                zeros++;
                continue;
            }
            if (b == 1 && zeros >= 2) {
                if (nal.size() > 0) {
                    onNal.accept(nal.toByteArray());
                }
                nal.reset();
            } else {
                for (; zeros > 0; zeros--) {
                    nal.write(0);
                }
                nal.write(b);
            }
            zeros = 0;
        }
        if (nal.size() > 0) {
            onNal.accept(nal.toByteArray());
        }
    }

    /**
     * @return the RTP payloads of one NAL unit: itself, or FU-A fragments when it is longer than
     * the MTU
     */
    public static List<byte[]> packetise(byte[] nal) {
        List<byte[]> ret = new ArrayList<>();
        if (nal.length <= MTU) {
            ret.add(nal);
            return ret;
        }
        for (int off = 1; off < nal.length; off += MTU - 2) {
            int end = Math.min(nal.length, off + MTU - 2);
            byte[] p = new byte[2 + end - off];
            p[0] = (byte) ((nal[0] & 0xe0) | 28);
            p[1] = (byte) ((nal[0] & 0x1f) | (off == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0));
            System.arraycopy(nal, off, p, 2, end - off);
            ret.add(p);
        }
        return ret;
    }

    /**
     * @return true for a slice, the end of a picture here
     */
    public static boolean isPictureEnd(byte[] nal) {
        int type = nal[0] & 0x1f;
        return type >= 1 && type <= 5;
    }

    private void onNal(byte[] nal) {
        if (stamp < 0) {
            stamp = System.nanoTime() * 9 / 100000;
        }
        List<byte[]> packets = packetise(nal);
        for (int i = 0; i < packets.size(); i++) {
            int mark = (isPictureEnd(nal) && i == packets.size() - 1) ? 1 : 0;
            vDeliverPayload(packets.get(i), stamp, 0, seqno++, mark);
        }
        if (isPictureEnd(nal)) {
            stamp = -1;
        }
    }

    @Override
    public void startListeningV() {
        Thread t = new Thread(() -> {
            try (InputStream in = new BufferedInputStream(new FileInputStream(device))) {
                readNals(in, this::onNal);
            } catch (IOException x) {
                Log.error("can't read video from " + device + " " + x.getMessage());
            }
            Log.warn("end of video from " + device);
        }, "V4l2InAVMux");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void startListeningA(boolean ec) throws com.phono.audio.AudioException {
    }

    @Override
    public void audioSink(String id, byte[] payload, long stamp, long seqno) {
        for (RTPMarkedDataSink s : aall) {
            s.dataPacketReceived(payload, stamp, seqno, 0);
        }
    }

    @Override
    public String getAudioSampleRate() {
        return null;
    }

    @Override
    public String getAudioPtime() {
        return null;
    }
}
