/*
 * Scans one frame's packets for the start of partition 0 and skips the payload descriptor. If the
 * VP8 header marks a key frame, it records the width and height and returns the whole map;
 * otherwise it returns null.
 */
package pe.pi.client.av.keyframes;

import java.util.HashMap;

import pe.pi.client.av.Pkt;

/**
 * Finds VP8 key frames (RFC 7741 payloads) and their size.
 */
public class VP8KeyFrameHolder extends KeyFrameHolder {

    VP8KeyFrameHolder(String codec, int ptype) {
        super(codec, ptype);
    }

    @Override
    HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> packets) {
        for (Pkt p : packets.values()) {
            byte[] d = p.payload;
            // start of partition 0 only
            if (d.length < 1 || (d[0] & 0x17) != 0x10) {
                continue;
            }
            int off = 1;
            // The extended descriptor adds a picture id of one or two bytes, then one byte each
            // for TL0PICIDX and for TID/KEYIDX when they are present.
            if ((d[0] & 0x80) != 0) {
                int x = d[off++];
                if ((x & 0x80) != 0) {
                    off += ((d[off] & 0x80) != 0) ? 2 : 1;
                }
                off += ((x & 0x40) != 0) ? 1 : 0;
                off += ((x & 0x30) != 0) ? 1 : 0;
            }
            // Bit 0 clear marks a key frame. Its size fields follow a 3-byte start code at bytes 6
            // to 9, 14 bits each, with the top two scale bits dropped.
            if (d.length >= off + 10 && (d[off] & 1) == 0) {
                setGeom(((d[off + 7] & 0x3f) << 8) | (d[off + 6] & 0xff), ((d[off + 9] & 0x3f) << 8) | (d[off + 8] & 0xff));
                return packets;
            }
        }
        return null;
    }
}
