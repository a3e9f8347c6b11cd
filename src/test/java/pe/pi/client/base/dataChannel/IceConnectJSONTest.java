/*
 * Runs a caller session and a device session against each other in one JVM, handing ICE candidates
 * across directly where a rendezvous server would relay them. connect sets the caller's mid, makes
 * its offer for the device, lets tamper edit it, sets the device's answer on the caller, installs
 * the listeners and then starts ICE on both. One test carries text and binary over a channel and
 * checks that the caller becomes the device's master. The other changes the offer's from field or
 * the SDP fingerprint so they no longer match the caller's certificate, and expects ICE to fail.
 */
package pe.pi.client.base.dataChannel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.Thing2AssociationListener;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.testutil.ChannelPair;
import pe.pi.util.Hexer;

class IceConnectJSONTest {

    @TempDir
    Path home;

    /**
     * A session screen that hands its candidates to the far session, as the rendezvous server
     * does.
     */
    static class Relay extends DummyScreen implements CandidateSender {
        /**
         * The session that receives this screen's candidates.
         */
        IceConnectJSON far;

        public void sendCandidate(JsonObject candidate) {
            try {
                far.addRemoteCandidate(candidate);
            } catch (Exception x) {
                // Any error adding a candidate fails the test.
                fail(x);
            }
        }
    }

    /**
     * The device's endpoint for every channel; the assertions show it records what arrives and
     * answers text with "echo " prefixed.
     */
    final ChannelPair.Echo echo = new ChannelPair.Echo();
    /**
     * Gets the caller's stream first, then each message that comes back on it.
     */
    final BlockingQueue<Object> callerGot = new LinkedBlockingQueue<>();
    /**
     * The device session's state changes in order, e.g. checking then failed.
     */
    final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    final BlockingQueue<String> labels = new LinkedBlockingQueue<>();
    volatile boolean owned;
    volatile boolean deviceAssociated;

    JksCertMaker maker(String name) throws Exception {
        // Each identity gets its own subdirectory, so device, caller and stranger keep separate
        // key stores.
        home.resolve(name).toFile().mkdirs();
        return new JksCertMaker(home.resolve(name).toString());
    }

    /**
     * Joins a caller and a device session as RDVSocket joins them; tamper may change the offer.
     */
    IceConnectJSON[] connect(JksCertMaker device, JksCertMaker caller, java.util.function.UnaryOperator<JsonObject> tamper)
            throws Exception {
        IceConnectJSON callerIce = new IceConnectJSON(caller);
        IceConnectJSON deviceIce = new IceConnectJSON(device);
        deviceIce.onPropertyChange = e -> states.add(e.getNewValue().toString());
        callerIce.setMid("data");
        // The offer is addressed to the device's print and its nonce in upper-case hex, joined by
        // a colon.
        JsonObject offer = tamper.apply(callerIce.mkOffer(device.getPrint(false) + ":" + Hexer.getHex(device.getNonce()), 1L));
        deviceIce.setOffer(offer);
        callerIce.setAnswer(deviceIce.mkAnswer(null));
        Thing2AssociationListener deviceListener = new Thing2AssociationListener(new DummyScreen(), deviceIce) {
            // Records ownership so the test can check setOwnedFlag was called.
            @Override
            protected void setOwnedFlag(boolean o) {
                owned = o;
            }

            @Override
            public void onAssociated(Association a) {
                // Set before super runs, so the failure test can see that association never
                // happened.
                deviceAssociated = true;
                super.onAssociated(a);
            }
        };
        // Accepts every label, records it, and attaches the echo endpoint.
        deviceListener.setFunMapper((label, s) -> {
            labels.add(label);
            return echo;
        });
        deviceIce.setAssociationListener(deviceListener);
        callerIce.setAssociationListener(new AssociationListener() {
            public void onAssociated(Association a) {
                try {
                    // The caller opens the channel as soon as it associates; the device sees it
                    // through onDCEPStream and its mapper.
                    SCTPStream s = a.mkStream("chat");
                    s.setSCTPStreamListener(ChannelPair.collector(callerGot));
                    callerGot.add(s);
                } catch (Exception x) {
                    fail(x);
                }
            }

            public void onDisAssociated(Association a) {
            }

            public void onDCEPStream(SCTPStream s, String label, int type) {
            }
        });
        // Crossed: the device's candidates go to the caller session and the caller's to the device
        // session.
        Relay toDevice = new Relay();
        toDevice.far = deviceIce;
        Relay toCaller = new Relay();
        toCaller.far = callerIce;
        deviceIce.startIce(toCaller);
        callerIce.startIce(toDevice);
        return new IceConnectJSON[]{callerIce, deviceIce};
    }

    @Test
    void channelReachesTheDeviceMapperAndCarriesTextAndBinary() throws Exception {
        JksCertMaker device = maker("device");
        JksCertMaker caller = maker("caller");
        IceConnectJSON[] both = connect(device, caller, o -> o);
        SCTPStream s = (SCTPStream) callerGot.poll(20, TimeUnit.SECONDS);
        assertNotNull(s);
        assertEquals("chat", labels.poll(10, TimeUnit.SECONDS));
        s.send("hello");
        // 3000 bytes is more than a typical single packet payload, so the message has to cross in
        // several packets.
        s.send(new byte[3000]);
        assertEquals("hello", echo.got.poll(10, TimeUnit.SECONDS));
        assertEquals(3000, ((byte[]) echo.got.poll(10, TimeUnit.SECONDS)).length);
        assertEquals("echo hello", callerGot.poll(10, TimeUnit.SECONDS));
        assertEquals(3000, ((byte[]) callerGot.poll(10, TimeUnit.SECONDS)).length);
        assertTrue(both[1].isAssociated());
        // The first verified peer, the caller, became the device's master.
        assertTrue(device.hasMaster());
        assertEquals(caller.getPrint(true), device.getMasterPrint());
        assertTrue(owned);
        // Stopping the caller ends its association.
        both[0].stop();
        assertFalse(both[0].isAssociated());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aCertificateThatIsNotTheOfferedOneFails(boolean wrongFrom) throws Exception {
        JksCertMaker device = maker("device");
        JksCertMaker caller = maker("caller");
        JksCertMaker stranger = maker("stranger");
        // Either the from field or the SDP fingerprint now names the stranger, while the caller
        // still presents its own certificate.
        connect(device, caller, o -> wrongFrom ? Json.createObjectBuilder(o).add("from", stranger.getPrint(false)).build()
                : Json.createObjectBuilder(o).add("sdp", o.getString("sdp").replace(caller.getPrint(true), stranger.getPrint(true))).build());
        assertEquals("checking", states.poll(10, TimeUnit.SECONDS));
        // Within 20 s the device session reports failed after checking.
        assertEquals("failed", states.poll(20, TimeUnit.SECONDS));
        assertFalse(deviceAssociated);
        // No association means no master is stored.
        assertFalse(device.hasMaster());
    }
}
