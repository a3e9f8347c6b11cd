/*
 * Parses one host candidate line into a socket address and a priority, and writes one back in the
 * same field order. The foundation it writes comes from the address text, so equal addresses give
 * equal foundations.
 */
package com.fenvevik.slice.ORTC;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * A host candidate: "candidate:foundation 1 udp priority address port typ host".
 */
public class RTCIceCandidate implements RTCIceGatherCandidate {

    public final InetSocketAddress address;
    final long priority;

    RTCIceCandidate(InetSocketAddress address, long priority) {
        this.address = address;
        this.priority = priority;
    }

    public static RTCIceCandidate parse(String line) throws UnknownHostException {
        // Fields, split on runs of spaces, are 0 the candidate tag, 2 the transport, 3 the
        // priority, 4 the address and 5 the port; a host name in field 4 is resolved by lookup.
        String[] f = line.trim().split(" +");
        if (f.length < 8 || !f[0].startsWith("candidate:") || !f[2].equalsIgnoreCase("udp")) {
            throw new IllegalArgumentException("not a udp candidate: " + line);
        }
        return new RTCIceCandidate(new InetSocketAddress(InetAddress.getByName(f[4]), Integer.parseInt(f[5])),
                Long.parseLong(f[3]));
    }

    @Override
    public String toString() {
        // Drops an IPv6 scope suffix such as "%eth0", so the written line carries only the bare
        // address.
        String host = address.getAddress().getHostAddress().replaceAll("%.*", "");
        return "candidate:" + Math.abs(host.hashCode()) + " 1 udp " + priority + " " + host + " "
                + address.getPort() + " typ host";
    }
}
