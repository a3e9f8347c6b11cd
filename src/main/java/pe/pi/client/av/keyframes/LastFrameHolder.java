package pe.pi.client.av.keyframes;

import java.util.HashMap;

import pe.pi.client.av.Pkt;

/**
 * For codecs it cannot parse: every frame counts as a key frame.
 */
public class LastFrameHolder extends KeyFrameHolder {

    LastFrameHolder(String codec, int ptype) {
        super(codec, ptype);
    }

    @Override
    HashMap<Long, Pkt> filterKeyFrame(HashMap<Long, Pkt> packets) {
        return packets;
    }
}
