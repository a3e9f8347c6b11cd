/*
 * Stand-in for the outside SCTP library's stream listener (see Association: not real SCTP).
 */
package pe.pi.sctp4j.sctp;

public interface SCTPStreamListener {

    public void onMessage(SCTPStream s, String message);

    public void close(SCTPStream s);
}
