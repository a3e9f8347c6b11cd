/*
 * Handles one session's association events. When a peer associates, it reads the far certificate
 * from the session's ICE connection and, if the device has no master yet, stores it under the
 * alias master. The subclass is then told through setOwnedFlag; channel mapping comes from
 * ApplicationEndpointMaker.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.security.cert.X509Certificate;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;

/**
 * The association listener of a session: maps its channels, and makes the first verified peer of
 * a device that has no master its master.
 */
public abstract class Thing2AssociationListener extends ApplicationEndpointMaker {

    private final IceConnectJSON ice;

    public Thing2AssociationListener(SmallScreen screen, IceConnectJSON ice) {
        super(screen);
        this.ice = ice;
    }

    /**
     * Called with true once a new master has been stored.
     */
    protected abstract void setOwnedFlag(boolean o);

    @Override
    public void onAssociated(Association a) {
        try {
            JksCertMaker cert = ice.getCertMaker();
            X509Certificate far = ice.getFarCertificate();
            // Stores only when there is no master and the far print is not already a friend, so a
            // second peer after the first never becomes master.
            if (!cert.hasMaster() && !cert.isAFriendPrint(JksCertMaker.getPrint(far, true))) {
                Log.warn("storing " + JksCertMaker.getPrint(far, true) + " as master");
                cert.addFriend("master", far);
                setOwnedFlag(true);
            }
        } catch (Exception x) {
            Log.error("can't store master " + x);
        }
    }

    @Override
    public void onDisAssociated(Association a) {
        Log.debug("session " + ice._session + " disassociated");
    }
}
