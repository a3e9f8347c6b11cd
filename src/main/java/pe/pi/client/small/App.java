package pe.pi.client.small;

import java.awt.GraphicsEnvironment;
import java.util.function.BiFunction;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.client.small.screen.WindowScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * Start-up of a device program: its identity, and its connection to the rendezvous server.
 */
public class App {

    /**
     * The rendezvous server's WebSocket URI, to which the device's own print is appended.
     */
    public static String WSURI = "";
    public static String prefixUrl = "";
    /**
     * The device's identity; when no program set one, a JksCertMaker on the home directory.
     */
    public static JksCertMaker certMaker;

    public static RDVSocket connectOnce(SmallScreen screen, BiFunction<String, SCTPStream, SCTPStreamListener> mapper,
            String homedir, boolean allowPublic) throws Exception {
        return connect(screen, mapper, homedir, allowPublic, null, null);
    }

    /**
     * Connects and pairs out to the device named by pairId ("ADDRESS:NONCE"); al, when not null,
     * is told the association events too.
     */
    public static RDVSocket connectToPair(SmallScreen screen, BiFunction<String, SCTPStream, SCTPStreamListener> mapper,
            String homedir, AssociationListener al, String pairId) throws Exception {
        return connect(screen, mapper, homedir, false, al, pairId);
    }

    static RDVSocket connect(SmallScreen screen, BiFunction<String, SCTPStream, SCTPStreamListener> mapper,
            String homedir, boolean allowPublic, AssociationListener al, String pairId) throws Exception {
        JksCertMaker.setAllowsPublic(allowPublic);
        if (certMaker == null) {
            certMaker = new JksCertMaker(homedir);
        }
        JksCertMaker cert = certMaker;
        RDVSocket rdv = new RDVSocket(screen, cert) {
            @Override
            public IceConnectJSON mkIce(SmallScreen sq) {
                return new IceConnectJSON(cert);
            }

            @Override
            public AssociationListener mkAssociationListener(Session s) {
                AssociationListener usual = super.mkAssociationListener(s);
                return (al == null) ? usual : new AssociationListener() {
                    public void onAssociated(Association a) {
                        usual.onAssociated(a);
                        al.onAssociated(a);
                    }

                    public void onDisAssociated(Association a) {
                        usual.onDisAssociated(a);
                        al.onDisAssociated(a);
                    }

                    public void onDCEPStream(SCTPStream st, String label, int type) throws Exception {
                        usual.onDCEPStream(st, label, type);
                    }
                };
            }
        };
        rdv.setFunMapper(mapper);
        rdv.setPrefixUrl(prefixUrl);
        if (pairId != null) {
            rdv.connectTo(pairId);
        }
        rdv.makeWs(WSURI + cert.getPrint(false));
        return rdv;
    }

    /**
     * @return a window where a display exists, else a screen that logs
     */
    public static SmallScreen mkScreen() {
        return GraphicsEnvironment.isHeadless() ? new DummyScreen() : new WindowScreen();
    }
}
