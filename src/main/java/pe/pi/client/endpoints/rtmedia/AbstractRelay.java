package pe.pi.client.endpoints.rtmedia;

/**
 * Rules shared by the relays that send a mux's media to a peer.
 */
public abstract class AbstractRelay {

    /**
     * @return the 16-bit RTP sequence number of an extended one
     */
    public static int shortSeq(long seqno) {
        return (int) (seqno & 0xffff);
    }

    /**
     * @param bwe the far side's estimate
     * @param effectiveBwe our current estimate, in the same unit; 0 or less when we have none yet
     * @param loss the far side's packet loss in percent
     * @return the new estimate: with none of our own yet the far side's, otherwise ours lowered
     * by half the loss above 10 % or raised by a tenth below 2 %; never above the far side's
     */
    public static long recalcBwe(long bwe, long effectiveBwe, long loss) {
        if (effectiveBwe <= 0) {
            return bwe;
        }
        if (loss > 10) {
            effectiveBwe = effectiveBwe * (200 - loss) / 200;
        } else if (loss < 2) {
            effectiveBwe = effectiveBwe * 110 / 100;
        }
        return Math.min(bwe, effectiveBwe);
    }
}
