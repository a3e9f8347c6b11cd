package pe.pi.client.base.certHolders;

import com.phono.srtplight.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pe.pi.util.Hexer;

/**
 * Keeps the device's EC key and self-signed certificate, and the certificates of its friends
 * (trusted-cert entries; "master" is the owner), in a JKS keystore in the home directory.
 */
public class JksCertMaker implements CertHolder {

    static final String STORE = "device.jks";
    static final String ME = "me";
    static final String MASTER = "master";
    private static String keystorePass = "";
    private static boolean allowPublic = false;

    private final File file;
    private final KeyStore ks;
    private final byte[] nonce = new byte[16];

    public static class CertProps {
        public final Long notBefore;
        public final Long notAfter;
        public final Long daysRemaining;
        public final String print;

        CertProps(X509Certificate c) {
            notBefore = c.getNotBefore().getTime();
            notAfter = c.getNotAfter().getTime();
            daysRemaining = (notAfter - System.currentTimeMillis()) / 86400000L;
            print = getPrint(c, true);
        }
    }

    public static void setKeystorePass(String pass) {
        keystorePass = pass;
    }

    public static boolean allowsPublic() {
        return allowPublic;
    }

    public static void setAllowsPublic(boolean p) {
        allowPublic = p;
    }

    /**
     * Loads the keystore in homedir, or makes it with a new key and certificate.
     */
    public JksCertMaker(String homedir) throws Exception {
        new SecureRandom().nextBytes(nonce);
        file = new File(homedir, STORE);
        ks = KeyStore.getInstance("JKS");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, keystorePass.toCharArray());
            }
        } else {
            ks.load(null, null);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=" + makeCn());
            long now = System.currentTimeMillis();
            Date notAfter = new Date(now + getLifespan() * 86400000L);
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now), notAfter, name, kp.getPublic());
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
            ks.setKeyEntry(ME, kp.getPrivate(), keystorePass.toCharArray(), new Certificate[]{cert});
            save();
        }
    }

    protected String makeCn() {
        return "device" + Long.toHexString(new SecureRandom().nextLong());
    }

    /**
     * @return the days a new certificate is valid for
     */
    protected int getLifespan() {
        return 365;
    }

    private void save() throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, keystorePass.toCharArray());
        }
    }

    public static String getPrint(Certificate c, boolean colons) {
        try {
            String hex = Hexer.getHex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
            return colons ? hex.replaceAll("(..)(?!$)", "$1:") : hex;
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    public X509Certificate getCertificate() throws KeyStoreException {
        return (X509Certificate) ks.getCertificate(ME);
    }

    public PrivateKey getKey() throws Exception {
        return (PrivateKey) ks.getKey(ME, keystorePass.toCharArray());
    }

    @Override
    public String getPrint(boolean colons) {
        try {
            return getPrint(getCertificate(), colons);
        } catch (KeyStoreException x) {
            throw new IllegalStateException(x);
        }
    }

    public byte[] getNonce() {
        return nonce;
    }

    public CertProps getMyInfo() throws KeyStoreException {
        return new CertProps(getCertificate());
    }

    /**
     * Stores a friend's certificate under the alias; "master" makes it the owner.
     */
    public void addFriend(String alias, X509Certificate c) throws Exception {
        ks.setCertificateEntry(alias, c);
        save();
    }

    public boolean hasMaster() throws KeyStoreException {
        return ks.isCertificateEntry(MASTER);
    }

    public String getMasterPrint() throws KeyStoreException {
        return hasMaster() ? getPrint(ks.getCertificate(MASTER), true) : null;
    }

    public List<String> listFriends() throws KeyStoreException {
        List<String> ret = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isCertificateEntry(alias)) {
                Log.verb("friend " + alias + " " + getPrint(ks.getCertificate(alias), true));
                ret.add(alias);
            }
        }
        return ret;
    }

    public boolean isAFriendPrint(String colonPrint) throws KeyStoreException {
        return findFriend(colonPrint) != null;
    }

    /**
     * @param who an alias, or a print with or without colons
     * @return null when no friend matches
     */
    public CertProps getFriendInfo(String who) throws KeyStoreException {
        X509Certificate c = findFriend(who);
        return (c == null) ? null : new CertProps(c);
    }

    X509Certificate findFriend(String who) throws KeyStoreException {
        if (ks.isCertificateEntry(who)) {
            return (X509Certificate) ks.getCertificate(who);
        }
        String print = who.replace(":", "");
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isCertificateEntry(alias) && getPrint(ks.getCertificate(alias), false).equals(print)) {
                return (X509Certificate) ks.getCertificate(alias);
            }
        }
        return null;
    }
}
