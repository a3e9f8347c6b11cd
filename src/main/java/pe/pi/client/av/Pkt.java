/*
 * Carries one RTP packet's fields as a mux parsed them, and sorting orders packets by seqno alone.
 */
package pe.pi.client.av;

/**
 * One RTP packet's payload and header values, ordered by sequence number.
 */
public class Pkt implements Comparable<Pkt> {

    public final byte[] payload;
    public final long stamp;
    public final int ssrc;
    public final long seqno;
    public final int ptype;
    public final int mark;

    public Pkt(byte[] payload, long stamp, int ssrc, long seqno, int ptype, int mark) {
        this.payload = payload;
        this.stamp = stamp;
        this.ssrc = ssrc;
        this.seqno = seqno;
        this.ptype = ptype;
        this.mark = mark;
    }

    @Override
    public int compareTo(Pkt o) {
        // Packets with equal seqno compare equal whatever their other fields; seqno is a long, so
        // extended counters keep their order across 16-bit wraps.
        return Long.compare(seqno, o.seqno);
    }
}
