package pe.pi.client.av;

import java.util.Map;

/**
 * Takes the RTP packets of a mux, with their marker bit.
 */
public interface RTPMarkedDataSink {

    public void dataPacketReceived(byte[] payload, long stamp, long seqno, int mark);

    /**
     * @return the far side's statistics (such as "bwe" and "packetloss", as Long), or null
     */
    public Map getStatsMap();
}
