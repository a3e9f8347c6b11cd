/*
 * Checks that JksCertMaker keeps one identity per directory. A second maker on the same directory
 * loads the first one's certificate instead of making a new one. A subclass sets the certificate's
 * common name and lifespan through the makeCn and getLifespan hooks. Friends added with addFriend
 * persist and are found both by alias and by print.
 */
package pe.pi.client.base.certHolders;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JksCertMakerTest {

    @TempDir
    Path home;

    /**
     * Overrides the two hooks the maker consults when it creates a certificate.
     */
    static class NamedCertMaker extends JksCertMaker {
        NamedCertMaker(String homedir) throws Exception {
            super(homedir);
        }

        @Override
        protected String makeCn() {
            return "pi255L";
        }

        @Override
        protected int getLifespan() {
            return 180;
        }
    }

    @Test
    void identityIsMadeOnceAndLoadedAgain() throws Exception {
        JksCertMaker first = new JksCertMaker(home.toString());
        JksCertMaker again = new JksCertMaker(home.toString());
        // The same print on both proves that the second maker loaded the stored identity.
        assertEquals(first.getPrint(false), again.getPrint(false));
        // 64 upper-case hex digits are 32 bytes; getPrint(true) is the same digits with colons.
        assertTrue(first.getPrint(false).matches("[0-9A-F]{64}"));
        assertEquals(first.getPrint(false), first.getPrint(true).replace(":", ""));
        // checkValidity throws if the stored certificate is expired or not yet valid.
        again.getCertificate().checkValidity();
    }

    @Test
    void subclassNamesAndLifespanShowInTheCertificate() throws Exception {
        JksCertMaker maker = new NamedCertMaker(home.toString());
        assertEquals("CN=pi255L", maker.getCertificate().getSubjectX500Principal().getName());
        JksCertMaker.CertProps info = maker.getMyInfo();
        assertTrue(info.notBefore <= System.currentTimeMillis());
        // 180 days are 180 × 86,400,000 = 15,552,000,000 ms, with a tolerance of 1 s.
        assertEquals(180L * 86400000L, info.notAfter - info.notBefore, 1000);
        // A certificate made just now reports one day fewer than its lifespan.
        assertEquals(179L, (long) info.daysRemaining);
    }

    @Test
    void masterIsAFriendFoundByAliasAndPrint() throws Exception {
        JksCertMaker device = new JksCertMaker(home.toString());
        Path other = Files.createDirectory(home.resolve("owner"));
        JksCertMaker owner = new JksCertMaker(other.toString());
        assertFalse(device.hasMaster());
        assertNull(device.getFriendInfo("master"));

        // A new maker reloads from disk, so these checks show the friend was persisted.
        device.addFriend("master", owner.getCertificate());
        JksCertMaker reloaded = new JksCertMaker(home.toString());
        assertTrue(reloaded.hasMaster());
        assertTrue(reloaded.isAFriendPrint(owner.getPrint(true)));
        assertEquals(owner.getPrint(true), reloaded.getFriendInfo("master").print);
        // The friend is also found under its compact print, and the device's own print is not a
        // friend.
        assertEquals(owner.getPrint(true), reloaded.getFriendInfo(owner.getPrint(false)).print);
        assertFalse(reloaded.isAFriendPrint(device.getPrint(true)));
        assertNull(reloaded.getFriendInfo(device.getPrint(false)));
    }
}
