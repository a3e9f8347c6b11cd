/*
 * Checks how KeyFrameHolder finds key frames in RTP payloads. H.264 NAL units from the sample
 * stream are fed to it as single NALs, as a STAP-A aggregate and as FU-A fragments from
 * V4l2InAVMux.packetise. The test checks the recorded key-frame sequence number and the geometry
 * and profile read from the SPS. A hand-made VP8 key frame is checked the same way.
 */
package pe.pi.client.av.keyframes;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pe.pi.client.av.V4l2InAVMux;

class KeyFrameHolderTest {

    /**
     * readNals hands each NAL unit of the file to the callback in file order.
     */
    static List<byte[]> sample() throws Exception {
        List<byte[]> nals = new ArrayList<>();
        try (FileInputStream in = new FileInputStream("../stubs/data/sample.h264")) {
            V4l2InAVMux.readNals(in, nals::add);
        }
        return nals;
    }

    /**
     * STAP-A: a type byte of 24, then each NAL after a 16-bit big-endian length; NALs of 10 and 4
     * bytes give 1+2+10+2+4 = 19 bytes.
     */
    static byte[] stapA(byte[]... nals) {
        List<Byte> out = new ArrayList<>(List.of((byte) 24));
        for (byte[] n : nals) {
            out.add((byte) (n.length >> 8));
            out.add((byte) n.length);
            for (byte b : n) {
                out.add(b);
            }
        }
        byte[] ret = new byte[out.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = out.get(i);
        }
        return ret;
    }

    @Test
    void h264KeyFramesAreFoundInEachPacketisation() throws Exception {
        List<byte[]> nals = sample();
        byte[] sps = nals.get(0);
        byte[] pps = nals.get(1);
        byte[] idr = nals.get(3);
        byte[] slice = nals.get(4);
        assertEquals(5, idr[0] & 0x1f);
        assertEquals(1, slice[0] & 0x1f);
        KeyFrameHolder h = KeyFrameHolder.makeKeyFrameHolder("H264", 96);
        // Before any capture there is no packet to give back.
        assertNull(h.getSinglePacket(10, 7), "no packet to resend before a key frame");
        // The fourth argument is the sequence number that getKeyframeSeqNo reports, the fifth the
        // marker.
        h.capture(slice, 1, 7, 10, 1);
        assertEquals(0, h.getKeyframeSeqNo(), "a plain slice is no key frame");
        // The SPS and PPS in a STAP-A at 20, then an IDR slice at 21 (0x65 & 0x1f = 5): the key
        // frame is recorded at 20, its first packet.
        h.capture(stapA(sps, pps), 2, 7, 20, 0);
        h.capture(new byte[]{(byte) 0x65, 1, 2}, 2, 7, 21, 1);
        assertEquals(20, h.getKeyframeSeqNo());
        assertEquals(320, h.getWidth());
        assertEquals(240, h.getHeight());
        assertEquals("42c01e", h.getVProfile());
        // Fragmented IDR: the key frame moves to 30, the first fragment's sequence number.
        List<byte[]> fu = V4l2InAVMux.packetise(idr);
        assertTrue(fu.size() > 1);
        for (int i = 0; i < fu.size(); i++) {
            h.capture(fu.get(i), 3, 7, 30 + i, i == fu.size() - 1 ? 1 : 0);
        }
        assertEquals(30, h.getKeyframeSeqNo());
        // A later plain slice leaves the recorded key frame unchanged.
        h.capture(slice, 4, 7, 40, 1);
        assertEquals(30, h.getKeyframeSeqNo());
    }

    @Test
    void vp8KeyFrameGivesItsSize() {
        KeyFrameHolder h = KeyFrameHolder.makeKeyFrameHolder("VP8", 100);
        // descriptor with a 15-bit picture id, then a key frame header of 640x360
        h.capture(new byte[]{(byte) 0x90, (byte) 0x80, (byte) 0x81, 0x23, 0x10, 0x02, 0x00, (byte) 0x9d, 0x01, 0x2a,
            (byte) 0x80, 0x02, 0x68, 0x01}, 1, 7, 5, 1);
        assertEquals(5, h.getKeyframeSeqNo());
        assertEquals(640, h.getWidth());
        assertEquals(360, h.getHeight());
        // A packet that is not a key frame keeps the key frame at 5.
        h.capture(new byte[]{0x10, 0x01, 0x00, 0x00}, 2, 7, 6, 1);
        assertEquals(5, h.getKeyframeSeqNo());
    }
}
