package pe.pi.client.base.dataChannel;

import com.fenvevik.slice.ORTC.RTCIceCandidate;
import com.fenvevik.slice.ORTC.RTCIceGatherCandidate;
import com.fenvevik.slice.ORTC.RTCIceTransport;
import com.phono.srtplight.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.RDVSocket;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * One data-channel session: the offer/answer/candidate JSON with a minimal SDP, ICE over the
 * project's transport, DTLS with the device's key, then the association. The offerer is ICE
 * controlling and DTLS server. The far certificate must match the SDP fingerprint and the far
 * address, else the state becomes failed.
 */
public class IceConnectJSON {

    public String _session;
    public PropertyChangeListener onPropertyChange;
    private final JksCertMaker cert;
    private final String myAddress;
    private final String ufrag;
    private final String pwd;
    private final JcaTlsCrypto crypto = (JcaTlsCrypto) new JcaTlsCryptoProvider().create(new SecureRandom());
    private String mid = "data";
    private String farAddress;
    private String nonsense;
    private String farUfrag;
    private String farPwd;
    private String farFingerprint;
    private boolean offerer;
    private final List<String> pendingCandidates = new ArrayList<>();
    private RTCIceTransport ice;
    private AssociationListener al;
    private volatile Association association;
    private volatile X509Certificate farCert;
    private Runnable cleanup;
    private String state = "new";

    public IceConnectJSON(JksCertMaker cert) {
        this.cert = cert;
        myAddress = cert.getPrint(false);
        ufrag = random(4);
        pwd = random(12);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return pe.pi.util.Hexer.getHex(b);
    }

    public void setMid(String m) {
        mid = m;
    }

    private JsonObjectBuilder message(String type) {
        JsonObjectBuilder b = Json.createObjectBuilder().add("type", type).add("to", farAddress)
                .add("from", myAddress).add("session", _session);
        if (nonsense != null) {
            b.add("nonsense", nonsense);
        }
        return b;
    }

    private String sdp() throws Exception {
        return "v=0\r\no=- " + _session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd + "\r\n"
                + "a=fingerprint:sha-256 " + JksCertMaker.getPrint(cert.getCertificate(), true) + "\r\n"
                + "a=setup:" + (offerer ? "actpass" : "active") + "\r\na=mid:" + mid + "\r\n";
    }

    private void readSdp(JsonObject message) {
        farAddress = message.getString("from");
        _session = message.getString("session");
        for (String line : message.getString("sdp").split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) {
                farUfrag = line.substring(12).trim();
            } else if (line.startsWith("a=ice-pwd:")) {
                farPwd = line.substring(10).trim();
            } else if (line.startsWith("a=fingerprint:sha-256 ")) {
                farFingerprint = line.substring(22).trim();
            }
        }
    }

    /**
     * @param pairId ADDRESS:NONCE of the device to pair with, as its invite shows them
     */
    public JsonObject mkOffer(String pairId, Long daysRemaining) throws Exception {
        String[] bits = pairId.split(":");
        offerer = true;
        farAddress = bits[0];
        _session = random(8);
        if (bits.length > 1) {
            nonsense = RDVSocket.mkNonsense(farAddress, myAddress, bits[1]);
        }
        return message("offer").add("sdp", sdp()).add("daysRemaining", daysRemaining).build();
    }

    public void setOffer(JsonObject offer) {
        readSdp(offer);
    }

    /**
     * @param cinfo what we know of the caller's certificate, or null for a stranger
     */
    public JsonObject mkAnswer(JksCertMaker.CertProps cinfo) throws Exception {
        JsonObjectBuilder b = message("answer").add("sdp", sdp())
                .add("page", System.getProperty("pe.pi.client.small.defaultPage", ""));
        if (cinfo != null) {
            b.add("daysRemaining", cinfo.daysRemaining);
        }
        return b.build();
    }

    public void setAnswer(JsonObject answer) {
        readSdp(answer);
    }

    /**
     * Candidates that come before ICE starts are kept until it does.
     */
    public synchronized void addRemoteCandidate(JsonObject message) throws Exception {
        String line = message.getJsonObject("candidate").getString("candidate");
        if (ice == null) {
            pendingCandidates.add(line);
        } else {
            ice.addRemoteCandidate(RTCIceCandidate.parse(line));
        }
    }

    public void setAssociationListener(AssociationListener l) {
        al = l;
    }

    public void setCleanupCB(Runnable r) {
        cleanup = r;
    }

    public boolean isAssociated() {
        return association != null && association.isOpen();
    }

    public JksCertMaker getCertMaker() {
        return cert;
    }

    /**
     * @return the far side's certificate once DTLS has checked it
     */
    public X509Certificate getFarCertificate() {
        return farCert;
    }

    private void setState(String s) {
        String old;
        synchronized (this) {
            if ("closed".equals(state)) {
                return;
            }
            old = state;
            state = s;
        }
        Log.debug("session " + _session + " " + old + " -> " + s);
        if (onPropertyChange != null) {
            onPropertyChange.propertyChange(new PropertyChangeEvent(this, "state", old, s));
        }
    }

    /**
     * Gathers, sends the local candidates through the screen when it is a CandidateSender, runs
     * the checks, DTLS and then the association, all off the caller's thread.
     */
    public void startIce(SmallScreen sq) {
        new Thread(() -> connect(sq), "ice " + _session).start();
    }

    private void connect(SmallScreen sq) {
        try {
            setState("checking");
            RTCIceTransport t = new RTCIceTransport(offerer, ufrag, pwd);
            t.setRemoteParameters(farUfrag, farPwd);
            synchronized (this) {
                ice = t;
                for (String c : pendingCandidates) {
                    t.addRemoteCandidate(RTCIceCandidate.parse(c));
                }
                pendingCandidates.clear();
            }
            if (sq instanceof CandidateSender) {
                for (RTCIceGatherCandidate c : t.getLocalCandidates()) {
                    ((CandidateSender) sq).sendCandidate(message("candidate").add("candidate", Json.createObjectBuilder()
                            .add("candidate", c.toString()).add("sdpMid", mid).add("sdpMLineIndex", 0)).build());
                }
            }
            if (t.start(30000) == null) {
                throw new IOException("no candidate pair answered");
            }
            Certificate[] far = new Certificate[1];
            DatagramTransport dtls = offerer ? new DTLSServerProtocol().accept(new Server(far), t)
                    : new DTLSClientProtocol().connect(new Client(far), t);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(far[0].getCertificateAt(0).getEncoded()));
            String print = JksCertMaker.getPrint(x509, false);
            if (farFingerprint == null || !print.equalsIgnoreCase(farFingerprint.replace(":", ""))
                    || !print.equalsIgnoreCase(farAddress)) {
                dtls.close();
                throw new CertificateException("far certificate " + print + " does not match its fingerprint and address");
            }
            farCert = x509;
            setState("connected");
            association = new Association(dtls, new AssociationListener() {
                public void onAssociated(Association a) {
                    al.onAssociated(a);
                }

                public void onDisAssociated(Association a) {
                    al.onDisAssociated(a);
                    stop();
                }

                public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
                    al.onDCEPStream(s, label, type);
                }
            }, !offerer);
        } catch (Exception x) {
            Log.error("session " + _session + " failed: " + x);
            setState("failed");
            if (ice != null) {
                ice.close();
            }
        }
    }

    /**
     * Ends the association and the transport, and runs the cleanup callback.
     */
    public void stop() {
        synchronized (this) {
            if ("closed".equals(state)) {
                return;
            }
        }
        if (association != null) {
            association.close();
        }
        if (ice != null) {
            ice.close();
        }
        setState("closed");
        if (cleanup != null) {
            cleanup.run();
        }
    }

    private TlsCredentialedSigner signer(TlsContext context) throws IOException {
        try {
            Certificate chain = new Certificate(new TlsCertificate[]{crypto.createCertificate(cert.getCertificate().getEncoded())});
            PrivateKey key = cert.getKey();
            return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, key, chain,
                    new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.ecdsa));
        } catch (Exception x) {
            throw new IOException(x);
        }
    }

    private class Server extends DefaultTlsServer {
        private final Certificate[] far;

        Server(Certificate[] far) {
            super(crypto);
            this.far = far;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return 20000;
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return new int[]{CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256};
        }

        @Override
        protected TlsCredentialedSigner getECDSASignerCredentials() throws IOException {
            return signer(context);
        }

        @Override
        public CertificateRequest getCertificateRequest() {
            return new CertificateRequest(new short[]{ClientCertificateType.ecdsa_sign},
                    TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
        }

        @Override
        public void notifyClientCertificate(Certificate c) {
            far[0] = c;
        }
    }

    private class Client extends DefaultTlsClient {
        private final Certificate[] far;

        Client(Certificate[] far) {
            super(crypto);
            this.far = far;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.DTLSv12.only();
        }

        @Override
        public int getHandshakeTimeoutMillis() {
            return 20000;
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                public void notifyServerCertificate(TlsServerCertificate sc) {
                    far[0] = sc.getCertificate();
                }

                public TlsCredentials getClientCredentials(CertificateRequest cr) throws IOException {
                    return signer(context);
                }
            };
        }
    }
}
