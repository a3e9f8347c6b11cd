/*
 * Checks the camera muxes against recorded and stubbed input. The H.264 test reads a sample stream
 * and checks the packets that reach a subscriber: where they start, how many carry the marker bit,
 * the fragment sizes and the picture width. The audio test decodes the Opus packets that come out
 * of the microphone path. The last test checks PiBWEProc's bounds without a device.
 */
package pe.pi.client.av;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pe.pi.util.PiBWEProc;

/**
 * The Pi camera's muxes as WebCamEvaluationPi and AudioVideoCamEvaluationPi join them.
 */
class CameraMuxTest {

    /**
     * Records a copy of each payload and its mark, in arrival order, for checks on the test
     * thread.
     */
    static class Sink implements RTPMarkedDataSink {
        final BlockingQueue<byte[]> payloads = new LinkedBlockingQueue<>();
        final List<Integer> marks = new CopyOnWriteArrayList<>();

        public void dataPacketReceived(byte[] payload, long stamp, long seqno, int mark) {
            payloads.add(payload.clone());
            marks.add(mark);
        }

        public Map getStatsMap() {
            return null;
        }
    }

    @Test
    void h264StreamBecomesRtpPayloadsFromItsKeyFrame() throws Exception {
        V4l2InAVMux mux = new V4l2InAVMux("../stubs/data/sample.h264");
        mux.pollBwe(new PiBWEProc(1000, 250, null));
        // Registered first and always throws, so the checks below also show that the next
        // subscriber still gets packets.
        mux.addVideoSub(new Sink() {
            public void dataPacketReceived(byte[] payload, long stamp, long seqno, int mark) {
                throw new IllegalStateException("a sink that fails");
            }
        });
        Sink sink = new Sink();
        mux.addVideoSub(sink);
        mux.startListeningV();
        // The low 5 bits of the first byte are the H.264 NAL type.
        assertEquals(7, sink.payloads.poll(5, TimeUnit.SECONDS)[0] & 0x1f, "the key frame's SPS comes first");
        Thread.sleep(1000);
        assertEquals(20, sink.marks.stream().filter(m -> m == 1).count(), "one marked packet a picture");
        // At least one FU-A fragment (type 28) exists, and it fits within the mux's MTU.
        assertTrue(sink.payloads.stream().anyMatch(p -> (p[0] & 0x1f) == 28 && p.length <= V4l2InAVMux.MTU));
        assertEquals(320, mux.getVWidth());
    }

    @Test
    void microphonePcmBecomesOpusForAnAudioSubscriber() throws Exception {
        V4l2AlsaAVMux mux = new V4l2AlsaAVMux("/dev/null");
        Sink sink = new Sink();
        mux.addAudioSub(sink);
        mux.startListeningA(false);
        // 48 kHz mono: 960 samples a packet are 20 ms of audio.
        OpusDecoder decoder = new OpusDecoder(48000, 1);
        for (int i = 0; i < 5; i++) {
            byte[] opus = sink.payloads.poll(5, TimeUnit.SECONDS);
            assertNotNull(opus);
            assertEquals(960, decoder.decode(opus, 0, opus.length, new short[960], 0, 960, false));
        }
        // The mux's audio payload type.
        assertEquals(111, mux.getAtype());
    }

    @Test
    void piBitrateStaysWithinItsBounds() {
        PiBWEProc bwe = new PiBWEProc(1000, 250, null);
        bwe.sendBwe(5000);
        assertEquals(1000, bwe.getEffectiveBWE());
        bwe.sendBwe(10);
        assertEquals(250, bwe.getEffectiveBWE());
        bwe.sendBwe(600);
        assertEquals(600, bwe.getEffectiveBWE());
    }
}
