/*
 * Stand-in for the outside SCTP library's blocking stream (see Association: not real SCTP): each
 * send returns once the message has been handed to the DTLS transport.
 */
package pe.pi.sctp4j.sctp.small;

import java.nio.charset.StandardCharsets;

import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.SCTPStream;

public class BlockingSCTPStream extends SCTPStream {

    public BlockingSCTPStream(Association a, int num, String label) {
        super(a, num, label);
    }

    @Override
    public void send(String message) throws Exception {
        association.sendFrame(this, Association.TEXT, message.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void send(byte[] message) throws Exception {
        association.sendFrame(this, Association.BINARY, message);
    }
}
