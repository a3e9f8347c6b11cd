/*
 * Opens a socket at construction whose daemon reader thread sorts each arriving datagram: STUN
 * goes to onStun, everything else is queued for receive(). The local candidates advertise that
 * socket's one port. Each remote candidate becomes a pair, and start() on the controlling side
 * repeats a signed binding request to every pair until the reader thread sets selected. start()
 * returns that address, and send() needs it. setRemoteParameters must come before start() on the
 * controlling side, because the username and the key come from it.
 */
package com.fenvevik.slice.ORTC;

import com.fenvevik.slice.stun.StunAttribute;
import com.phono.srtplight.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DatagramTransport;

/**
 * ICE over one UDP socket: host candidates, STUN binding checks and the selected pair. Every
 * datagram that is not STUN is handed on through the DatagramTransport interface (to DTLS).
 * The controlling side checks each remote candidate and keeps the first pair that answers; the
 * controlled side takes the source of the first valid check it gets.
 */
public class RTCIceTransport implements DatagramTransport {

    /**
     * System property: comma-separated local addresses for host candidates. Default: every
     * non-loopback address of every interface that is up.
     */
    public static final String ADDRESSES = "com.fenvevik.slice.addresses";

    private final DatagramSocket socket;
    private final boolean controlling;
    private final String localUfrag;
    private final byte[] localPwd;
    private String remoteUfrag;
    private byte[] remotePwd;
    /**
     * Copy-on-write, so start() can iterate while addRemoteCandidate appends from another thread;
     * a new pair joins the next round.
     */
    private final List<RTCIceCandidatePair> pairs = new CopyOnWriteArrayList<>();
    /**
     * Unbounded queue of non-STUN datagrams, filled by the reader thread and drained by receive().
     */
    private final BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    private final SecureRandom rand = new SecureRandom();
    /**
     * Set only by the reader thread, and only while null; read by start() and send().
     */
    private volatile InetSocketAddress selected;

    public RTCIceTransport(boolean controlling, String localUfrag, String localPwd) throws IOException {
        this.controlling = controlling;
        this.localUfrag = localUfrag;
        this.localPwd = localPwd.getBytes(StandardCharsets.UTF_8);
        // Port 0 binds an ephemeral port, and every local candidate advertises that port.
        socket = new DatagramSocket(0);
        // The reader starts at once, so checks and data that arrive before start() are still
        // handled.
        Thread reader = new Thread(this::read, "RTCIceTransport " + socket.getLocalPort());
        reader.setDaemon(true);
        reader.start();
    }

    public void setRemoteParameters(String ufrag, String pwd) {
        remoteUfrag = ufrag;
        remotePwd = pwd.getBytes(StandardCharsets.UTF_8);
    }

    public List<RTCIceGatherCandidate> getLocalCandidates() throws IOException {
        List<InetAddress> addrs = new ArrayList<>();
        String prop = System.getProperty(ADDRESSES);
        if (prop != null) {
            for (String a : prop.split(",")) {
                addrs.add(InetAddress.getByName(a.trim()));
            }
        } else {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    addrs.addAll(Collections.list(ni.getInetAddresses()));
                }
            }
        }
        List<RTCIceGatherCandidate> ret = new ArrayList<>();
        // Each address gets a priority one below the one before, so the first address listed ranks
        // highest.
        long priority = 2130706431L;
        for (InetAddress a : addrs) {
            ret.add(new RTCIceCandidate(new InetSocketAddress(a, socket.getLocalPort()), priority--));
        }
        return ret;
    }

    public void addRemoteCandidate(RTCIceCandidate c) {
        pairs.add(new RTCIceCandidatePair(c, rand));
    }

    /**
     * Runs the checks until a pair is selected or the time is up.
     *
     * @return the selected remote address, or null
     */
    public InetSocketAddress start(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (selected == null && System.currentTimeMillis() < end && !socket.isClosed()) {
            if (controlling) {
                for (RTCIceCandidatePair p : pairs) {
                    // The peer accepts a request only if the username starts with its own ufrag
                    // and a colon, so the remote ufrag goes first. The request is keyed by the
                    // remote password, which the peer holds as its local one.
                    byte[] user = (remoteUfrag + ":" + localUfrag).getBytes(StandardCharsets.UTF_8);
                    // Each retransmission reuses the pair's transaction id, so a response to any
                    // of them matches the pair in onStun.
                    sendTo(StunAttribute.message(StunAttribute.BINDING_REQUEST, p.txid, remotePwd,
                            new StunAttribute(StunAttribute.USERNAME, user)), p.remote.address);
                }
            }
            // The controlled side sends nothing here and only waits at this pace for onStun to set
            // selected.
            Thread.sleep(50);
        }
        return selected;
    }

    private void sendTo(byte[] d, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(d, d.length, to));
        } catch (IOException x) {
            // A failure is only logged, so one unreachable candidate does not stop the round of
            // checks.
            Log.debug("can't send to " + to + " " + x.getMessage());
        }
    }

    private void read() {
        byte[] buf = new byte[2048];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        try {
            while (true) {
                // receive() shrinks the packet length to the last datagram, so it is reset before
                // each read; longer datagrams are cut to 2048 bytes.
                dp.setLength(buf.length);
                socket.receive(dp);
                InetSocketAddress from = (InetSocketAddress) dp.getSocketAddress();
                if (StunAttribute.isStun(buf, dp.getLength())) {
                    // The data is copied because buf is reused by the next receive.
                    onStun(Arrays.copyOf(buf, dp.getLength()), from);
                } else {
                    inbound.add(Arrays.copyOf(buf, dp.getLength()));
                }
            }
        } catch (IOException x) {
            // Closing the socket makes receive throw, and that ends this thread.
            Log.debug("ice socket closed " + x.getMessage());
        }
    }

    private void onStun(byte[] d, InetSocketAddress from) {
        int type = StunAttribute.getType(d);
        byte[] txid = StunAttribute.getTransactionId(d);
        if (type == StunAttribute.BINDING_REQUEST) {
            // attrs is null when MESSAGE-INTEGRITY is missing or was not keyed by the local
            // password.
            Map<Integer, StunAttribute> attrs = StunAttribute.parse(d, d.length, localPwd);
            StunAttribute user = (attrs == null) ? null : attrs.get(StunAttribute.USERNAME);
            if (user == null || !new String(user.value, StandardCharsets.UTF_8).startsWith(localUfrag + ":")) {
                Log.debug("bad binding request from " + from);
                return;
            }
            // The response echoes the request's transaction id and reports the source address seen
            // here, keyed by the local password.
            sendTo(StunAttribute.message(StunAttribute.BINDING_RESPONSE, txid, localPwd,
                    StunAttribute.xorMappedAddress(from, txid)), from);
            // The controlled side keeps the first verified source; later requests are still
            // answered but change nothing.
            if (!controlling && selected == null) {
                selected = from;
                Log.debug("selected " + from);
            }
        } else if (type == StunAttribute.BINDING_RESPONSE && controlling && selected == null && remotePwd != null
                && StunAttribute.parse(d, d.length, remotePwd) != null) {
            for (RTCIceCandidatePair p : pairs) {
                // A response selects the pair whose transaction id it echoes.
                if (p.answers(txid)) {
                    selected = p.remote.address;
                    Log.debug("selected " + selected);
                }
            }
        }
    }

    @Override
    public int getReceiveLimit() {
        return 2048;
    }

    @Override
    public int getSendLimit() {
        return 1200;
    }

    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        try {
            // On timeout it returns -1, which tells DTLS that nothing arrived within waitMillis.
            byte[] d = inbound.poll(waitMillis, TimeUnit.MILLISECONDS);
            if (d == null) {
                // Once the socket is closed and the queue is empty, DTLS gets an error instead of
                // endless timeouts; data queued before the close is still handed over first.
                if (socket.isClosed()) {
                    throw new IOException("ice transport closed");
                }
                return -1;
            }
            // A datagram longer than len is cut to len, and the rest is lost.
            int n = Math.min(len, d.length);
            System.arraycopy(d, 0, buf, off, n);
            return n;
        } catch (InterruptedException x) {
            // An interrupt surfaces as IOException, the only checked exception this method
            // declares.
            throw new IOException(x);
        }
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        if (selected == null) {
            throw new IOException("no selected candidate pair");
        }
        socket.send(new DatagramPacket(buf, off, len, selected));
    }

    @Override
    public void close() {
        // This also ends the reader thread, stops start() at its next loop test, and makes
        // receive() fail once the queue is empty.
        socket.close();
    }
}
