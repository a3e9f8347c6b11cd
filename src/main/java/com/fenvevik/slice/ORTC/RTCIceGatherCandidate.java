package com.fenvevik.slice.ORTC;

/**
 * Marker interface with no members; it only supplies a type.
 */
public interface RTCIceGatherCandidate {
}
