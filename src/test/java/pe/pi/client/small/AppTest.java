/*
 * Runs the small client App end to end against a local Rendezvous websocket server, with the
 * device screen replaced by a DummyScreen that queues QR texts and messages. startDevice brings up
 * a device whose channels echo back and records their labels. pair brings up a peer that dials a
 * pair id; once associated, the peer opens a chat channel and sends hi. The tests check that only
 * a peer holding the device's nonce becomes master, that a dropped websocket still leads to a
 * single offer, and that the device reconnects after the server restarts. App's static fields are
 * set on each run, so every test in this class shares them.
 */
package pe.pi.client.small;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.testutil.ChannelPair;
import standin.Rendezvous;

class AppTest {

    /**
     * Temporary home that gets one subdirectory per device or peer.
     */
    @TempDir
    Path home;
    /**
     * Found by opening and then closing a ServerSocket on port 0; Rendezvous is then started on
     * that number.
     */
    int port;
    /**
     * QR texts, prefixed with qr, and plain messages from the device screen, in the order shown.
     */
    final BlockingQueue<String> shown = new LinkedBlockingQueue<>();
    /**
     * Labels of the channels the device was asked to map.
     */
    final BlockingQueue<String> labels = new LinkedBlockingQueue<>();

    final DummyScreen deviceScreen = new DummyScreen() {
        @Override
        public void drawQr(String text) {
            shown.add("qr " + text);
        }

        @Override
        public void showMessage(String message) {
            shown.add(message);
        }
    };

    Rendezvous server;

    @BeforeEach
    void rendezvous() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new Rendezvous(port);
        server.start();
        // Points App at the local server and sets the RDVSocket retry time to 500 so reconnect
        // tests finish quickly; these static values stay set for later tests.
        App.WSURI = "ws://127.0.0.1:" + port + "/websocket/?finger=";
        App.prefixUrl = "https://dev.claimhost.example/claim.html";
        RDVSocket.reTryTime = 500;
    }

    JksCertMaker startDevice() throws Exception {
        // certMaker is cleared so that connectOnce creates a fresh one, which is returned as the
        // device's; pair clears it again, so callers must keep this reference.
        App.certMaker = null;
        // Every channel the device is given gets a new ChannelPair.Echo, and its label is
        // recorded.
        App.connectOnce(deviceScreen, (label, s) -> {
            labels.add(label);
            return new ChannelPair.Echo();
        }, Files.createDirectory(home.resolve("device")).toString(), false);
        return App.certMaker;
    }

    /**
     * Pairs a peer out to pairId; what its "chat" channel gets comes into got.
     */
    BlockingQueue<Object> pair(String name, String pairId) throws Exception {
        BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        App.certMaker = null;
        // The peer's mapper returns null, so it sets no listener on channels opened toward it; it
        // only talks through the chat stream it makes itself.
        App.connectToPair(new DummyScreen(), (l, s) -> null, Files.createDirectory(home.resolve(name)).toString(),
                new AssociationListener() {
                    public void onAssociated(Association a) {
                        // Runs on the association's callback thread, so a failure here does not
                        // fail the test directly; the test only sees an empty queue.
                        assertDoesNotThrow(() -> {
                            SCTPStream s = a.mkStream("chat");
                            s.setSCTPStreamListener(ChannelPair.collector(got));
                            s.send("hi");
                        });
                    }

                    public void onDisAssociated(Association a) {
                    }

                    public void onDCEPStream(SCTPStream s, String label, int type) {
                    }
                }, pairId);
        return got;
    }

    @Test
    void onlyAPeerThatReadTheInviteBecomesMaster() throws Exception {
        JksCertMaker device = startDevice();
        // Skips plain messages until the first QR text; a 10-second poll that gets nothing returns
        // null and ends the loop, leaving the assert below to fail.
        String qr = shown.poll(10, TimeUnit.SECONDS);
        while (qr != null && !qr.startsWith("qr ")) {
            qr = shown.poll(10, TimeUnit.SECONDS);
        }
        // The expected invite is the device print taken with false, a colon, and the hex of its
        // nonce; the QR must show the prefix URL, a #, and then this invite.
        String invite = device.getPrint(false) + ":" + pe.pi.util.Hexer.getHex(device.getNonce());
        assertEquals("qr " + App.prefixUrl + "#" + invite, qr);

        // Same print but a nonce that does not match: no chat reply may come within 4 seconds, and
        // the device must still have no master.
        BlockingQueue<Object> wrong = pair("wrongnonce", device.getPrint(false) + ":00112233");
        assertNull(wrong.poll(4, TimeUnit.SECONDS));
        assertFalse(device.hasMaster());

        BlockingQueue<Object> owner = pair("owner", invite);
        // Getting echo hi back proves the chat channel reached the device's Echo endpoint.
        assertEquals("echo hi", owner.poll(15, TimeUnit.SECONDS));
        assertEquals("chat", labels.poll());
        // pair set App.certMaker last for the owner peer, so the owner's print taken with true
        // must be the device's master print.
        assertEquals(App.certMaker.getPrint(true), device.getMasterPrint());
        // The test expects a file named owned in the working directory, not in home, holding 0.
        assertEquals("0", Files.readString(Path.of("owned")));

        // A bare print with no nonce must not get a channel either, now that the device has a
        // master.
        BlockingQueue<Object> stranger = pair("stranger", device.getPrint(false));
        assertNull(stranger.poll(4, TimeUnit.SECONDS));
        // No new label means the device mapped no new channel.
        assertNull(labels.poll());
    }

    /**
     * Drains shown until the exact message turns up; each wait lasts up to 10 seconds, and a
     * longer gap fails the test.
     */
    void await(String message) throws InterruptedException {
        for (String m = ""; !message.equals(m); ) {
            m = shown.poll(10, TimeUnit.SECONDS);
            assertNotNull(m, "waiting for " + message);
        }
    }

    @Test
    void pairingSendsOneOfferAfterAReconnect() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // A second client joins the rendezvous as AB and records the type of every JSON text it
        // receives, calling request(1) each time so that more messages keep coming.
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(App.WSURI + "AB"), new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                got.add(Json.createReader(new java.io.StringReader(data.toString())).readObject().getString("type"));
                ws.request(1);
                return null;
            }
        }).join();
        App.certMaker = null;
        // The device dials AB with the nonce 00; the tests treat the |pipe| message as the sign
        // that the device reached the server.
        RDVSocket device = App.connectToPair(deviceScreen, (l, s) -> null, home.toString(), null, "AB:00");
        await("|pipe|");
        // Drops the device's websocket and waits for |pipe| again after the reconnect.
        device.dropWs();
        await("|pipe|");
        // Allows two seconds for any extra offer before counting; exactly one offer must have
        // reached AB.
        Thread.sleep(2000);
        assertEquals(1, got.stream().filter("offer"::equals).count(), "a reconnect replaces the pairing task");
    }

    @Test
    void reconnectsWhenTheServerComesBack() throws Exception {
        startDevice();
        await("|pipe|");
        // Stops the server, then starts a new one on the same port; the device must retry until it
        // shows |pipe| again.
        server.stop(1000);
        server = new Rendezvous(port);
        server.start();
        await("|pipe|");
    }
}
