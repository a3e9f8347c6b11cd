/*
 * Stand-in for the outside SCTP library's listener for binary messages (see Association).
 */
package pe.pi.sctp4j.sctp;

public interface SCTPByteStreamListener extends SCTPStreamListener {

    public void onMessage(SCTPStream s, byte[] message);
}
