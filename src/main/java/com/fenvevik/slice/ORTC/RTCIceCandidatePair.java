package com.fenvevik.slice.ORTC;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A remote candidate checked from the local socket, with the transaction id of its binding
 * requests (each retransmission reuses it).
 */
public class RTCIceCandidatePair {

    final RTCIceCandidate remote;
    final byte[] txid = new byte[12];

    RTCIceCandidatePair(RTCIceCandidate remote, SecureRandom rand) {
        this.remote = remote;
        rand.nextBytes(txid);
    }

    boolean answers(byte[] id) {
        return Arrays.equals(txid, id);
    }
}
