/*
 * Builds an in-memory link for SCTP tests out of two queues, each carrying packets one way, with
 * each association's transport reading one queue and writing the other. The far association asks
 * the test's mapper for a listener on each channel that reaches it. Everything that comes back on
 * channels opened through open is collected in the shared received queue, which next polls. Echo
 * is a ready-made far-side endpoint.
 */
package pe.pi.testutil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.bouncycastle.tls.DatagramTransport;

import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * Two associations joined in memory: channels opened on the near one reach the mapper on the far
 * one, and what comes back on them is queued.
 */
public class ChannelPair {

    /**
     * Replies from every channel opened with open, in arrival order; tests take from it with next
     * or clear it.
     */
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    /**
     * The association created with true, on which open makes channels; the far association is not
     * stored.
     */
    private final Association near;

    /**
     * DatagramTransport over two queues: receive takes packets from in and send puts copies on
     * out, so two instances with the queues swapped form a link.
     */
    static class QueueTransport implements DatagramTransport {
        final BlockingQueue<byte[]> in;
        final BlockingQueue<byte[]> out;

        QueueTransport(BlockingQueue<byte[]> in, BlockingQueue<byte[]> out) {
            this.in = in;
            this.out = out;
        }

        /**
         * Both limits are 1500 bytes, the largest packet the associations are told they may send
         * or receive.
         */
        public int getReceiveLimit() {
            return 1500;
        }

        public int getSendLimit() {
            return 1500;
        }

        /**
         * Waits up to waitMillis for a packet and copies the whole packet into buf at off,
         * returning its length; it returns -1 on a timeout or an interrupt.
         */
        public int receive(byte[] buf, int off, int len, int waitMillis) {
            try {
                byte[] d = in.poll(waitMillis, TimeUnit.MILLISECONDS);
                if (d == null) {
                    return -1;
                }
                System.arraycopy(d, 0, buf, off, d.length);
                return d.length;
            } catch (InterruptedException x) {
                return -1;
            }
        }

        public void send(byte[] buf, int off, int len) {
            // Copies the slice so the caller can reuse buf without changing the queued packet.
            byte[] d = new byte[len];
            System.arraycopy(buf, off, d, 0, len);
            out.add(d);
        }

        public void close() {
        }
    }

    /**
     * Ignores association events; for each channel the other side opens, it sets the stream's
     * listener to whatever mapper returns for that label, including null.
     */
    public static AssociationListener mapping(BiFunction<String, SCTPStream, SCTPStreamListener> mapper) {
        return new AssociationListener() {
            public void onAssociated(Association a) {
            }

            public void onDisAssociated(Association a) {
            }

            public void onDCEPStream(SCTPStream s, String label, int type) {
                s.setSCTPStreamListener(mapper.apply(label, s));
            }
        };
    }

    public ChannelPair(BiFunction<String, SCTPStream, SCTPStreamListener> mapper) {
        BlockingQueue<byte[]> a = new LinkedBlockingQueue<>();
        BlockingQueue<byte[]> b = new LinkedBlockingQueue<>();
        // Queue a carries packets toward near and b carries them away; the far side swaps them.
        // near's mapper returns null, so channels opened toward it get no listener.
        near = new Association(new QueueTransport(a, b), mapping((l, s) -> null), true);
        new Association(new QueueTransport(b, a), mapping(mapper), false);
    }

    /**
     * Opens a channel whose replies (String, byte[], or "closed") go to received.
     */
    public SCTPStream open(String label) throws Exception {
        // All channels opened here share the one received queue, so replies from several channels
        // interleave in it.
        SCTPStream s = near.mkStream(label);
        s.setSCTPStreamListener(collector(received));
        return s;
    }

    /**
     * Queues text as a String, binary as a byte[], and a close as the string closed, so a text
     * message reading closed cannot be told apart from a close.
     */
    public static SCTPByteStreamListener collector(BlockingQueue<Object> q) {
        return new SCTPByteStreamListener() {
            public void onMessage(SCTPStream s, String message) {
                q.add(message);
            }

            public void onMessage(SCTPStream s, byte[] message) {
                q.add(message);
            }

            public void close(SCTPStream s) {
                q.add("closed");
            }
        };
    }

    /**
     * An endpoint that queues what it gets and sends it back, text with "echo " in front.
     */
    public static class Echo implements SCTPByteStreamListener {
        public final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        public void onMessage(SCTPStream s, String message) {
            got.add(message);
            send(s, "echo " + message);
        }

        public void onMessage(SCTPStream s, byte[] message) {
            got.add(message);
            send(s, message);
        }

        /**
         * A failed send is queued in got rather than thrown, so the callback returns normally.
         */
        private void send(SCTPStream s, Object m) {
            try {
                if (m instanceof String) {
                    s.send((String) m);
                } else {
                    s.send((byte[]) m);
                }
            } catch (Exception x) {
                got.add(x);
            }
        }

        public void close(SCTPStream s) {
            got.add("closed");
        }
    }

    /**
     * Waits up to 10 seconds and returns null if nothing arrives.
     */
    public Object next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }
}
