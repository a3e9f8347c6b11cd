/*
 * Relays a mux's media to one SCTP channel as RTP packets. The mux calls dataPacketReceived
 * (video) and the inner audio sink on its own threads, and each packet becomes a complete RTP
 * packet in the bounded queue out. One daemon thread drains that queue and sends one packet every
 * NAP ms. JSON text from the peer goes the other way, through onMessage, into the stats map that
 * both sinks report. close stops the sender loop and unsubscribes both sinks, and the sender calls
 * it itself when sending fails.
 */
package pe.pi.client.endpoints.rtmedia;

import com.phono.srtplight.Log;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonObject;

import pe.pi.client.av.AbstractAVMux;
import pe.pi.client.av.RTPMarkedDataSink;
import pe.pi.client.av.keyframes.H264KeyFrameHolder;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * Relays a mux's video (from its first key frame on) and audio to a channel, each packet as an
 * RTP packet in a binary message, NAP ms apart. JSON statistics that the peer sends (such as
 * bwe and packetloss) become its stats map and update the mux's bandwidth.
 */
public class AudioVideoRelayMux extends AbstractRelay implements RTPMarkedDataSink, SCTPStreamListener {

    /**
     * Pause after each sent packet, in ms; at 5 the sender sends at most about 200 packets a
     * second, however fast the mux produces them.
     */
    public static long NAP = 5;
    private final SCTPStream stream;
    private final AbstractAVMux mux;
    /**
     * Holds at most 1000 packets; offer drops new packets once it is full, so a stalled channel
     * never blocks the mux's thread.
     */
    private final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>(1000);
    /**
     * A random SSRC, fixed for the life of this relay and shared by video and audio packets.
     */
    private final int ssrc = new SecureRandom().nextInt();
    /**
     * Replaced as a whole by onMessage, never changed in place, so readers on other threads see
     * either the old map or the new one.
     */
    private volatile Map<String, Long> stats;
    private volatile boolean open = true;
    private boolean started;

    /**
     * The audio subscriber shares the queue, the SSRC and the stats with the video path and
     * differs only in the payload type it stamps.
     */
    private final RTPMarkedDataSink audio = new RTPMarkedDataSink() {
        public void dataPacketReceived(byte[] payload, long stamp, long seqno, int mark) {
            queue(mux.getAtype(), payload, stamp, seqno, mark);
        }

        public Map getStatsMap() {
            return stats;
        }
    };

    public AudioVideoRelayMux(SCTPStream s, String label, SmallScreen screen, AbstractAVMux mux) throws Exception {
        stream = s;
        this.mux = mux;
        // Started before subscribing, so packets queued by the mux's first callbacks already have
        // a consumer; as a daemon thread it does not keep the JVM alive.
        Thread sender = new Thread(this::send, "relay " + label);
        sender.setDaemon(true);
        sender.start();
        mux.addVideoSub(this);
        // Audio is subscribed only when the mux reports a sample rate.
        if (mux.getAudioSampleRate() != null) {
            mux.addAudioSub(audio);
        }
    }

    @Override
    public void dataPacketReceived(byte[] payload, long stamp, long seqno, int mark) {
        // Latches: once set by a non-H.264 codec or by the first key frame, it is never cleared,
        // so every later packet passes.
        started |= !AbstractAVMux.H264.equals(mux.getVcodec()) || H264KeyFrameHolder.isKey(payload);
        if (started) {
            queue(mux.getVtype(), payload, stamp, seqno, mark);
        }
    }

    private void queue(int ptype, byte[] payload, long stamp, long seqno, int mark) {
        // The extended sequence number is cut to its low 16 bits, e.g. 70000 becomes 4464.
        out.offer(rtp(ptype, payload, stamp, shortSeq(seqno), mark, ssrc));
    }

    /**
     * @return an RTP packet (version 2, no extensions) holding the payload
     */
    public static byte[] rtp(int ptype, byte[] payload, long stamp, int seq, int mark, int ssrc) {
        byte[] p = new byte[12 + payload.length];
        // 0x80 is version 2 with no padding, extension or CSRCs, so the header is exactly 12
        // bytes.
        p[0] = (byte) 0x80;
        // Marker in the top bit and payload type in the low 7 bits, so ptype must be below 128.
        p[1] = (byte) ((mark != 0 ? 0x80 : 0) | ptype);
        // Big-endian: seq 0x1234 gives bytes 0x12, 0x34.
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            // Low 32 bits of the timestamp and the SSRC, big-endian, at offsets 4 and 8.
            p[4 + i] = (byte) (stamp >> (24 - 8 * i));
            p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, p, 12, payload.length);
        return p;
    }

    private void send() {
        try {
            while (open) {
                byte[] p = out.poll(1, TimeUnit.SECONDS);
                // A packet taken while the outbound side is closed is dropped, not kept for later;
                // a null poll just rechecks open about once a second.
                if (p != null && stream.OutboundIsOpen()) {
                    stream.send(p);
                    Thread.sleep(NAP);
                }
            }
        } catch (Exception x) {
            Log.warn("relay stops " + x);
            close(stream);
        }
    }

    @Override
    public Map getStatsMap() {
        return stats;
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        try {
            // Only numeric members are kept, truncated to long, e.g.
            // {"bwe":800,"packetloss":2.7,"name":"x"} gives {bwe=800, packetloss=2}.
            JsonObject jo = Json.createReader(new StringReader(message)).readObject();
            Map<String, Long> st = new HashMap<>();
            jo.forEach((k, v) -> {
                if (v instanceof JsonNumber) {
                    st.put(k, ((JsonNumber) v).longValue());
                }
            });
            stats = st;
            mux.updateBWE();
        } catch (RuntimeException x) {
            Log.warn("bad stats " + message + " " + x);
        }
    }

    @Override
    public void close(SCTPStream s) {
        // Clearing open makes the sender's loop end within about a second.
        open = false;
        mux.removeVideoSub(this);
        mux.removeAudioSub(audio);
    }
}
