/*
 * Stand-in for the outside SCTP library's association. Not real SCTP: each message travels over
 * the DTLS transport in frames of [kind | more-flag][stream number, 2 bytes][payload], where kind
 * is open (payload: the label), text, binary or close, and the more-flag marks a frame that the
 * next one continues. No retransmission: it relies on a transport that keeps datagrams in order.
 */
package pe.pi.sctp4j.sctp;

import com.phono.srtplight.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.tls.DatagramTransport;

import pe.pi.sctp4j.sctp.small.BlockingSCTPStream;

public class Association {

    public static final int OPEN = 0;
    public static final int TEXT = 1;
    public static final int BINARY = 2;
    public static final int CLOSE = 3;
    private static final int MORE = 0x80;

    private final DatagramTransport transport;
    private final AssociationListener listener;
    private final Map<Integer, SCTPStream> streams = new ConcurrentHashMap<>();
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    private int nextNum;
    private volatile boolean open = true;

    /**
     * Starts reading at once; the DTLS client numbers its streams even, the server odd.
     */
    public Association(DatagramTransport t, AssociationListener al, boolean client) {
        transport = t;
        listener = al;
        nextNum = client ? 0 : 1;
        Thread reader = new Thread(this::run, "Association");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized SCTPStream mkStream(String label) throws IOException {
        SCTPStream s = new BlockingSCTPStream(this, nextNum, label);
        nextNum += 2;
        streams.put(s.getNum(), s);
        sendFrame(s, OPEN, label.getBytes(StandardCharsets.UTF_8));
        return s;
    }

    public synchronized void sendFrame(SCTPStream s, int kind, byte[] payload) throws IOException {
        if (!open) {
            throw new IOException("association is closed");
        }
        int room = transport.getSendLimit() - 3;
        int off = 0;
        do {
            int len = Math.min(room, payload.length - off);
            byte[] frame = new byte[len + 3];
            frame[0] = (byte) (kind | ((off + len < payload.length) ? MORE : 0));
            frame[1] = (byte) (s.getNum() >> 8);
            frame[2] = (byte) s.getNum();
            System.arraycopy(payload, off, frame, 3, len);
            transport.send(frame, 0, frame.length);
            off += len;
        } while (off < payload.length);
    }

    private void run() {
        listener.onAssociated(this);
        try {
            byte[] buf = new byte[transport.getReceiveLimit()];
            while (open) {
                int n = transport.receive(buf, 0, buf.length, 1000);
                if (n >= 3) {
                    onFrame(buf, n);
                }
            }
        } catch (Exception x) {
            Log.debug("association ends: " + x);
        }
        close();
    }

    private void onFrame(byte[] buf, int n) {
        int kind = buf[0] & 0x7f;
        int num = ((buf[1] & 0xff) << 8) | (buf[2] & 0xff);
        ByteArrayOutputStream acc = partial.computeIfAbsent(num, k -> new ByteArrayOutputStream());
        acc.write(buf, 3, n - 3);
        if ((buf[0] & MORE) != 0) {
            return;
        }
        partial.remove(num);
        byte[] payload = acc.toByteArray();
        // An open from the far side gets no reply here, unlike WebRTC's DCEP, where the receiver
        // of a DATA_CHANNEL_OPEN answers with a DATA_CHANNEL_ACK.
        if (kind == OPEN) {
            String label = new String(payload, StandardCharsets.UTF_8);
            SCTPStream s = new BlockingSCTPStream(this, num, label);
            streams.put(num, s);
            try {
                listener.onDCEPStream(s, label, 0);
            } catch (Exception x) {
                Log.error("opening stream " + label + " failed " + x);
            }
        } else {
            SCTPStream s = (kind == CLOSE) ? streams.remove(num) : streams.get(num);
            try {
                if (s != null) {
                    s.deliver(kind, payload);
                }
            } catch (RuntimeException x) {
                Log.error("stream listener failed " + x);
            }
        }
    }

    /**
     * Ends every stream and the transport.
     */
    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
        }
        streams.values().forEach(s -> s.deliver(CLOSE, new byte[0]));
        streams.clear();
        try {
            transport.close();
        } catch (IOException x) {
            Log.debug("closing transport " + x);
        }
        listener.onDisAssociated(this);
    }
}
