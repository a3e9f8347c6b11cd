/*
 * Stand-in for the outside SCTP library's stream (see Association: not real SCTP). A labelled,
 * numbered channel of an Association; inbound messages go to its listener.
 */
package pe.pi.sctp4j.sctp;

public abstract class SCTPStream {

    protected final Association association;
    private final int num;
    private final String label;
    private SCTPStreamListener listener;
    private volatile boolean outboundOpen = true;

    protected SCTPStream(Association a, int num, String label) {
        association = a;
        this.num = num;
        this.label = label;
    }

    public int getNum() {
        return num;
    }

    public void setSCTPStreamListener(SCTPStreamListener l) {
        listener = l;
    }

    public boolean OutboundIsOpen() {
        return outboundOpen && association.isOpen();
    }

    public abstract void send(String message) throws Exception;

    public abstract void send(byte[] message) throws Exception;

    /**
     * Tells the far side that this stream is closed; nothing more is sent on it.
     */
    public void close() throws Exception {
        if (outboundOpen) {
            outboundOpen = false;
            association.sendFrame(this, Association.CLOSE, new byte[0]);
        }
    }

    void deliver(int kind, byte[] payload) {
        SCTPStreamListener l = listener;
        if (kind == Association.CLOSE) {
            outboundOpen = false;
            if (l != null) {
                l.close(this);
            }
        } else if (kind == Association.TEXT && l != null) {
            l.onMessage(this, new String(payload, java.nio.charset.StandardCharsets.UTF_8));
        } else if (kind == Association.BINARY && l instanceof SCTPByteStreamListener) {
            ((SCTPByteStreamListener) l).onMessage(this, payload);
        }
    }

    @Override
    public String toString() {
        return "SCTPStream " + num + " " + label;
    }
}
