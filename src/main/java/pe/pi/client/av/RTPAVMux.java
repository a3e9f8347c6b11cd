/*
 * Receives RTP on loopback UDP ports with one daemon thread per port. It strips the header,
 * extension and padding, then passes the payload with its timestamp, SSRC, extended sequence
 * number and marker: video goes through vDeliverPayload, audio to every audio sink. The audio rate
 * and ptime reported are fixed, or null when there is no audio.
 */
package pe.pi.client.av;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A mux fed with RTP on UDP ports on loopback, as an encoder process sends it. Audio port 0 means
 * no audio.
 */
public class RTPAVMux extends AbstractAVMux {

    private final int videoPort;
    private final int audioPort;

    public RTPAVMux(int videoPort, int audioPort) {
        this.videoPort = videoPort;
        this.audioPort = audioPort;
    }

    @Override
    public void startListeningV() throws SocketException {
        listen(videoPort, true);
    }

    @Override
    public void startListeningA(boolean ec) throws SocketException {
        if (audioPort != 0) {
            listen(audioPort, false);
        }
    }

    private void listen(int port, boolean video) throws SocketException {
        // Bound to loopback, so only packets sent from this host arrive; a port already in use
        // throws SocketException to the caller.
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            // -1 means no packet yet, so the first sequence number is taken as it stands.
            long seqno = -1;
            try {
                while (true) {
                    dp.setLength(buf.length);
                    s.receive(dp);
                    int len = dp.getLength();
                    // The header is 12 bytes plus 4 for each CSRC, counted in the low four bits of
                    // the first byte.
                    int off = 12 + 4 * (buf[0] & 0x0f);
                    if ((buf[0] & 0x10) != 0) {
                        // With the extension bit set, skips the 4-byte extension header and its
                        // length in 32-bit words, read from that header's last two bytes.
                        off += 4 + 4 * (((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff));
                    }
                    if ((buf[0] & 0x20) != 0) {
                        // With the padding bit set, the last byte counts the padding bytes to
                        // drop.
                        len -= buf[len - 1] & 0xff;
                    }
                    // Example: after 65535, a packet with 0 gives the short delta 1, so seqno
                    // becomes 65536; a late packet reads as a small negative delta.
                    int seq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
                    // extends the 16-bit sequence number across wraps
                    seqno = (seqno < 0) ? seq : seqno + (short) (seq - (int) seqno);
                    // The timestamp is unsigned 32-bit, so the top byte is widened to long before
                    // the shift.
                    long stamp = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                    int ssrc = ((buf[8] & 0xff) << 24) | ((buf[9] & 0xff) << 16) | ((buf[10] & 0xff) << 8) | (buf[11] & 0xff);
                    byte[] payload = Arrays.copyOfRange(buf, off, len);
                    if (video) {
                        // The marker bit, as 0 or 1.
                        vDeliverPayload(payload, stamp, ssrc, seqno, (buf[1] & 0x80) >> 7);
                    } else {
                        // The SSRC goes as a signed decimal id, which audioSink here ignores.
                        audioSink("" + ssrc, payload, stamp, seqno);
                    }
                }
            } catch (IOException x) {
                Log.warn("rtp port " + port + " closed " + x);
            }
        }, "RTPAVMux " + port);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void audioSink(String id, byte[] payload, long stamp, long seqno) {
        for (RTPMarkedDataSink s : aall) {
            // Every sink gets the same payload array, marked 0.
            s.dataPacketReceived(payload, stamp, seqno, 0);
        }
    }

    @Override
    public String getAudioSampleRate() {
        return (audioPort == 0) ? null : "48000";
    }

    @Override
    public String getAudioPtime() {
        return (audioPort == 0) ? null : "20";
    }
}
