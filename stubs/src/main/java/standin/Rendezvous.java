/*
 * Stand-in for the rendezvous server: a WebSocket relay, not the real service. A client is known
 * by the "finger" query parameter of its URI; each JSON text goes to the client whose finger
 * equals its "to", ignoring case (so a device's own pings come back). Nothing else.
 * usage: Rendezvous wsPort [wssPort trustStoreFile]  - for wss:// it makes its own certificate
 * for the names the programs use, and writes it into the trust store file (password "changeit").
 */
package standin;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class Rendezvous extends WebSocketServer {

    static final String[] NAMES = {"claimhost.example", "camhub.example", "service.example", "localhost"};
    private static final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public Rendezvous(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        for (String kv : (query == null ? "" : query).split("&")) {
            if (kv.startsWith("finger=")) {
                String finger = kv.substring(7).toUpperCase();
                conn.setAttachment(finger);
                clients.put(finger, conn);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() != null) {
            clients.remove(conn.getAttachment(), conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            String to = Json.createReader(new java.io.StringReader(message)).readObject().getString("to");
            WebSocket dest = clients.get(to.toUpperCase());
            if (dest != null && dest.isOpen()) {
                dest.send(message);
            }
        } catch (RuntimeException x) {
            System.err.println("rendezvous: dropped " + x);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("rendezvous: " + ex);
    }

    @Override
    public void onStart() {
    }

    static SSLContext tls(String trustStoreFile) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=rendezvous stand-in");
        long now = System.currentTimeMillis();
        GeneralName[] alt = new GeneralName[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            alt[i] = new GeneralName(GeneralName.dNSName, NAMES[i]);
        }
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L * 30), name, kp.getPublic());
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alt));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", kp.getPrivate(), pass, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("rendezvous", cert);
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            trust.store(out, pass);
        }
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        new Rendezvous(Integer.parseInt(args[0])).start();
        if (args.length > 2) {
            Rendezvous secure = new Rendezvous(Integer.parseInt(args[1]));
            secure.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls(args[2])));
            secure.start();
        }
    }
}
