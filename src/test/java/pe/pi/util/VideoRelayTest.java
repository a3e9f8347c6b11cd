/*
 * Joins an RTPAVMux listening on a free UDP port to AMLMemProc, which is set as the mux's
 * bandwidth setter and whose shmem holds two control bytes. The mux serves AudioVideoRelayMux
 * endpoints over in-memory channel pairs. One test checks the first packet a channel gets, and how
 * bandwidth reports and direct sendBwe calls change the control bytes. It also checks that closing
 * a channel removes its stats entry and stops its packets. The other test runs
 * WebCamEvaluationVim3 in a child JVM and expects exit code 0.
 */
package pe.pi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;

import org.junit.jupiter.api.Test;

import pe.pi.client.av.RTPAVMux;
import pe.pi.client.endpoints.rtmedia.AudioVideoRelayMux;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.testutil.ChannelPair;

/**
 * The VIM3 pipeline as WebCamEvaluationVim3 joins it: the videorelay stand-in, RTPAVMux,
 * AMLMemProc and a relay per channel.
 */
class VideoRelayTest {

    /**
     * Calls sendBwe with the given value and returns the first two bytes of shmem as they stand
     * afterwards.
     */
    static byte[] control(AMLMemProc aml, int bwe) {
        aml.sendBwe(bwe);
        return new byte[]{aml.shmem.get(0), aml.shmem.get(1)};
    }

    @Test
    void relaysFromAKeyFrameAndSteersTheEncoder() throws Exception {
        int port;
        // The socket is opened and closed only to learn a free UDP port for the mux and
        // AMLMemProc.
        try (DatagramSocket s = new DatagramSocket()) {
            port = s.getLocalPort();
        }
        RTPAVMux mux = new RTPAVMux(port, 0);
        AMLMemProc aml = new AMLMemProc(port, 4000, 1000, 100, null);
        try {
            mux.setBweSetter(aml);
            mux.startListeningV();
            // Every channel gets its own relay over the same shared mux.
            ChannelPair pair = new ChannelPair((l, s) -> assertDoesNotThrow(() -> new AudioVideoRelayMux(s, l, null, mux)));
            SCTPStream one = pair.open("videorelay");
            byte[] first = (byte[]) pair.next();
            assertNotNull(first);
            // Checks the first RTP header byte and payload type 96 in the low seven bits of the
            // second byte; the low five bits of the byte after the 12-byte header must be 7.
            assertEquals(0x80, first[0] & 0xff);
            assertEquals(96, first[1] & 0x7f);
            assertEquals(7, first[12] & 0x1f, "a key frame comes first");
            // The width is only known once the mux has seen the stream, so it is polled for up to
            // 2 seconds.
            for (int i = 0; i < 20 && mux.getVWidth() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(320, mux.getVWidth());
            assertEquals("42c01e", mux.getVProfile());

            // A peer report as JSON with bwe and packetloss; the 500 ms pause lets it reach
            // AMLMemProc before shmem is read.
            one.send("{\"bwe\":3000000,\"packetloss\":0}");
            Thread.sleep(500);
            assertEquals(30, aml.shmem.get(1), "with no estimate of its own the peer's is taken");
            // Direct sendBwe calls are expected to map 5000 to 40, 500 to 10 and 3050 to 30 in the
            // second byte, with the first byte 1 each time.
            assertArrayEquals(new byte[]{1, 40}, control(aml, 5000));
            assertArrayEquals(new byte[]{1, 10}, control(aml, 500));
            one.send("{\"bwe\":3000000,\"packetloss\":0}");
            Thread.sleep(500);
            assertEquals(11, aml.shmem.get(1), "a good report climbs from the floor");
            assertArrayEquals(new byte[]{1, 30}, control(aml, 3050));

            // A second pair on the same mux sends a lower report; with both reports in, the second
            // byte must be 18, and the mux must hold one stats entry per channel.
            ChannelPair other = new ChannelPair((l, s) -> assertDoesNotThrow(() -> new AudioVideoRelayMux(s, l, null, mux)));
            other.open("videorelay").send("{\"bwe\":1800000,\"packetloss\":0}");
            one.send("{\"bwe\":2500000,\"packetloss\":0}");
            Thread.sleep(500);
            assertEquals(18, aml.shmem.get(1));
            assertEquals(2, mux.getVStats().length);
            // Closing the first channel must drop its stats entry; after its queue is cleared, no
            // further packets may arrive on it.
            one.close();
            Thread.sleep(500);
            assertEquals(1, mux.getVStats().length);
            Thread.sleep(200);
            pair.received.clear();
            Thread.sleep(300);
            assertTrue(pair.received.isEmpty());
        } finally {
            aml.proc.destroy();
        }
    }

    @Test
    void vim3ProgramExitsCleanlyOnOtherHardware() throws Exception {
        // this machine's /proc/cpuinfo has neither a Serial nor a Hardware line
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getenv("CP"),
                "pe.pi.webcam.WebCamEvaluationVim3").inheritIO().start();
        // The class path comes from the CP environment variable, so it must be set when the tests
        // run; the child inherits the test's input and output.
        assertEquals(0, p.waitFor());
    }
}
