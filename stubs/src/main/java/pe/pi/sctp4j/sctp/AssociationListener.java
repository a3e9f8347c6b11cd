/*
 * Stand-in for the outside SCTP library's association listener (see Association).
 */
package pe.pi.sctp4j.sctp;

public interface AssociationListener {

    public void onAssociated(Association a);

    public void onDisAssociated(Association a);

    /**
     * The far side opened a stream with this label.
     */
    public void onDCEPStream(SCTPStream s, String label, int type) throws Exception;
}
