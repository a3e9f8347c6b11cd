/*
 * Decides from one frame's packets whether it is a key frame, by looking for an SPS (type 7) or an
 * IDR slice (type 5) in single-NAL, STAP-A or FU-A payloads. Any SPS found also updates the
 * profile string and the geometry. The geometry comes from an Exp-Golomb bit reader that skips the
 * SPS fields ahead of the size.
 */
package pe.pi.client.av.keyframes;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import pe.pi.client.av.Pkt;

/**
 * Finds H.264 key frames (RFC 6184 payloads: single NAL, STAP-A, FU-A): a frame that holds an SPS
 * or an IDR slice. The SPS gives the size and the profile-level-id.
 */
public class H264KeyFrameHolder extends KeyFrameHolder {

    /**
     * Hex of the latest SPS's profile bytes; null until one is seen.
     */
    private String profile;

    H264KeyFrameHolder(String codec, int ptype) {
        super(codec, ptype);
    }

    /**
     * @return true when the payload holds an SPS or an IDR slice, or starts the fragments of one
     */
    public static boolean isKey(byte[] p) {
        return nal(p, 7) != null || nal(p, 5) != null;
    }

    /**
     * @return the NAL unit of the type in the payload (for FU-A, the start fragment's header), or
     * null
     */
    static byte[] nal(byte[] p, int type) {
        // A payload of one byte is never matched, since t is then 0.
        int t = p.length > 1 ? p[0] & 0x1f : 0;
        if (t == 24) {
            // Each aggregated unit is preceded by a 2-byte big-endian size, and a unit longer than
            // the payload is clipped at its end.
            for (int off = 1; off + 2 < p.length; ) {
                int len = ((p[off] & 0xff) << 8) | (p[off + 1] & 0xff);
                if (off + 2 < p.length && (p[off + 2] & 0x1f) == type) {
                    return java.util.Arrays.copyOfRange(p, off + 2, Math.min(p.length, off + 2 + len));
                }
                off += 2 + len;
            }
        } else if (t == 28 && (p[1] & 0x80) != 0 && (p[1] & 0x1f) == type) {
            byte[] ret = java.util.Arrays.copyOfRange(p, 1, p.length);
            ret[0] = (byte) ((p[0] & 0xe0) | type);
            return ret;
        } else if (t == type) {
            // Returned as is, not copied.
            return p;
        }
        return null;
    }

    @Override
    HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> packets) {
        boolean key = false;
        for (Pkt p : packets.values()) {
            byte[] sps = nal(p.payload, 7);
            if (sps != null && sps.length > 4) {
                // Formats the three bytes after the NAL header, so 0x42, 0xE0, 0x1F give "42e01f".
                profile = String.format("%02x%02x%02x", sps[1], sps[2], sps[3]);
                // A malformed or truncated SPS makes the bit reader run off its array and throw
                // out of this method.
                int[] wh = geometry(sps);
                setGeom(wh[0], wh[1]);
            }
            // Every packet is still scanned, so an SPS later in the frame also updates the
            // geometry.
            key |= isKey(p.payload);
        }
        return key ? packets : null;
    }

    @Override
    public String getVProfile() {
        return profile;
    }

    /**
     * Reads the bits of an SPS, emulation prevention bytes removed.
     */
    static class Bits {
        final byte[] d;
        /**
         * Starts past the NAL header byte and the three profile bytes.
         */
        int pos = 32;

        Bits(byte[] sps) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < sps.length; i++) {
                // Drops each 0x03 that follows two zero bytes, the emulation prevention byte.
                if (i > 1 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0) {
                    continue;
                }
                out.write(sps[i]);
            }
            d = out.toByteArray();
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) {
                // Reads bits most significant first.
                v = (v << 1) | ((d[pos >> 3] >> (7 - (pos & 7))) & 1);
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0) {
                zeros++;
            }
            // Exp-Golomb: the bits 00111 give 2 zeros and a suffix of 3, so the value is 4 - 1 + 3
            // = 6.
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int v = ue();
            // Maps 1, 2, 3, 4 to 1, -1, 2, -2.
            return ((v & 1) == 1) ? (v + 1) / 2 : -(v / 2);
        }
    }

    static int[] geometry(byte[] sps) {
        Bits b = new Bits(sps);
        int profileIdc = sps[1] & 0xff;
        // Skips seq_parameter_set_id.
        b.ue();
        // Profiles outside the set use 4:2:0 chroma (value 1) and have none of the fields this
        // block skips.
        int chroma = 1;
        if (java.util.Set.of(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profileIdc)) {
            chroma = b.ue();
            if (chroma == 3) {
                b.u(1);
            }
            b.ue();
            b.ue();
            b.u(1);
            if (b.u(1) == 1) {
                for (int i = 0; i < ((chroma != 3) ? 8 : 12); i++) {
                    if (b.u(1) == 1) {
                        // The first six scaling lists have 16 entries and the rest 64; a delta is
                        // read only while next is non-zero.
                        for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64); j++) {
                            if (next != 0) {
                                next = (last + b.se() + 256) % 256;
                            }
                            last = (next == 0) ? last : next;
                        }
                    }
                }
            }
        }
        // Skips log2_max_frame_num.
        b.ue();
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.u(1);
            b.se();
            b.se();
            for (int n = b.ue(); n > 0; n--) {
                b.se();
            }
        }
        b.ue();
        b.u(1);
        // Width in macroblocks and height in map units, each stored minus one.
        int w = b.ue() + 1;
        int h = b.ue() + 1;
        int frameMbsOnly = b.u(1);
        if (frameMbsOnly == 0) {
            b.u(1);
        }
        b.u(1);
        int[] crop = new int[4];
        if (b.u(1) == 1) {
            for (int i = 0; i < 4; i++) {
                crop[i] = b.ue();
            }
        }
        // Crop units run one luma sample across for monochrome or 4:4:4, else two; down, two for
        // 4:2:0, doubled when fields are coded.
        int cx = (chroma == 0 || chroma == 3) ? 1 : 2;
        int cy = ((chroma == 1) ? 2 : 1) * (2 - frameMbsOnly);
        // Example: 120 by 68 units, frame_mbs_only 1, 4:2:0 and a bottom crop of 4 give 120·16 =
        // 1920 by 68·16 − 4·2 = 1080.
        return new int[]{w * 16 - (crop[0] + crop[1]) * cx, (2 - frameMbsOnly) * h * 16 - (crop[2] + crop[3]) * cy};
    }
}
