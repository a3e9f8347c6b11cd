/*
 * Connects a device to a rendezvous server over a WebSocket, keeps that link alive, and turns the
 * server's JSON messages into ICE sessions that carry the data channel. One single-threaded
 * scheduled executor runs every periodic job: the reconnect loop, a self-ping watchdog, the
 * dead-session cleaner and a periodic gc. It also runs each parsed inbound message and each
 * outbound send, so in the shown code the sessions map is touched only from that thread. An
 * inbound message is assembled in onText, then textMessageTask checks the sender against friends,
 * the pairing target or a nonsense hash, and routes offers, answers and candidates to a Session
 * keyed by its session id. Nothing connects until makeWs(destUri) is called after construction.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.bouncycastle.crypto.digests.SHA256Digest;

import pe.pi.client.base.certHolders.CertHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.CandidateSender;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SessionScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.client.small.screen.SmallScreenProxy;
import pe.pi.clients.endpoints.sensor.LedEndPoint;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.Hexer;

/**
 * This is the websocket to the rendezvous server.
 *
 * It gets a JksCertMaker used to build names and check friends etc.
 *
 * This layer has intelligence to know who is a friend and who is a DDoS caller.
 * Messages from friends (or from the device we are pairing with) are accepted. If there is no master,
 * or public mode is allowed, a caller is accepted only if it presents a valid nonsense hash built from our nonce.
 */
public abstract class RDVSocket implements WebSocket.Listener {
    /**
     * Our own certificate print; inbound messages whose from equals it (case-insensitively) are
     * our own pings echoed back.
     */
    private final String myAddress;
    private final JksCertMaker cert;
    private SmallScreen screen;
    /**
     * Random value taken from the cert maker; it appears in the QR text and Bluetooth strings as
     * hex, and new callers must fold it into their nonsense hash.
     */
    private byte[] nonce;
    /**
     * Set only in onOpen, and cleared by dropWs, onClose for this socket and onConnectError; the
     * reconnect loop treats null or input-closed as a reason to reconnect.
     */
    private WebSocket ws;
    private BiFunction<String, SCTPStream, SCTPStreamListener> mapper;
    private String prefixUrl = "";
    /**
     * Counts failed reconnect attempts; it feeds the status display and the logged retry figure.
     */
    private int fails = 0;
    /**
     * Base period in ms: it is the reconnect loop's rate, the send timeout, twice it pads the ping
     * watchdog, and half of it is the connect timeout.
     */
    public static long reTryTime = 10000;
    /**
     * Time of the last self-ping seen echoed back, in the sender's clock; onOpen also resets it so
     * a fresh link is not dropped at once.
     */
    private long pingSeen;
    private long pingInterval = 30000;
    /**
     * Upper-cased target for outbound pairing; only the part before the first colon is matched
     * against senders.
     */
    private String pairId;
    private final ScheduledExecutorService ex_service;
    /**
     * Handle of the repeating pairing task so a reconnect can cancel the previous one before
     * scheduling another.
     */
    private ScheduledFuture<?> pairing;
    /**
     * Future handed back to the WebSocket for every fragment of the message being assembled; it
     * completes only when the last fragment arrives, so none of the buffered CharSequences are
     * released before they are joined.
     */
    CompletableFuture<?> accumulatedString = new CompletableFuture<>();
    /**
     * Fragments of the text message in progress, replaced by a fresh list after each complete
     * message.
     */
    ArrayList<CharSequence> stringList = new ArrayList<>();
    private WebSocket.Builder wsbuilder;
    private URI uri;

    /**
     * Live ICE sessions keyed by the server's session id; entries come from outboundToPair and
     * from new offers, and leave through the session cleaner.
     */
    private HashMap<String, Session> sessions = new HashMap<>();

    public RDVSocket(SmallScreen ss, CertHolder c) throws IOException {
        // The cast fails with ClassCastException for any CertHolder that is not a JksCertMaker.
        cert = (JksCertMaker) c;
        myAddress = c.getPrint(false);

        nonce = cert.getNonce();
        screen = ss;
        screen.showMessage("connecting...");
        screen.setStatus("I", "0");
        // setOwned(false) writes true to the owned file, so the inverted value starts as not owned
        // until onOpen finds a master or the association listener reports one.
        setOwned(false);

        // Must be created before the three scheduling calls below, which all queue work on it.
        ex_service = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "WebsocketExec"));
        sessionCleaner();
        doGcs();
        // The ping task does nothing while ws is null, so it is harmless before makeWs(destUri)
        // starts the connection loop.
        pollWebSocket();
    }

    public String getPrefixUrl() {
        return prefixUrl;
    }

    public void setPrefixUrl(String p) {
        prefixUrl = p;
    }

    public void onClose(int statusCode, String reason) {
        screen.setStatus("I", "0");
        Log.warn("websocket closed unexpectedly ");
    }

    /**
     * Builds the pairing string, for example with prefix P, address A and nonce bytes 0x0a 0x0b
     * this gives P#A:hex, where hex is Hexer's rendering of those bytes; with an empty prefix the
     * "P#" part is left off.
     */
    String buildQRText() {
        // myAddress + ":" + hexNonce
        String all = myAddress + ":" + Hexer.getHex(nonce);
        if (prefixUrl.length() > 0) {
            all = prefixUrl + "#" + all;
        }
        return all;
    }

    /**
     * Returns null once a master exists; otherwise the address split at character 32, the hex
     * nonce and the prefix, so a 64-character print yields two 32-character halves.
     */
    String[] getBTchars() {
        String[] ret = null;
        try {
            if (!cert.hasMaster()) {
                ret = new String[prefixUrl == null ? 3 : 4];
                ret[0] = myAddress.substring(0, 32);
                ret[1] = myAddress.substring(32);
                ret[2] = Hexer.getHex(nonce);
                if (prefixUrl != null) {
                    ret[3] = prefixUrl;
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends a normal close only while both directions are still open, then forgets the socket so
     * the reconnect loop will build a new one.
     */
    void dropWs() {
        if (ws != null && !ws.isInputClosed() && !ws.isOutputClosed()) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }
        ws = null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        Log.warn("Lost websocket try = " + fails);
        // Only the current socket is cleared, so a late close from a replaced socket cannot null
        // out a newer connection.
        if (webSocket == ws) {
            ws = null;
        }
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        Log.warn("RDVWebSocket OnOpen.");
        // This is the only place ws is assigned; makeWs itself does not keep the built socket.
        ws = webSocket;
        pingSeen = System.currentTimeMillis();
        screen.showMessage("|pipe|");
        screen.setStatus("I", "1");
        try {
            boolean hasMaster = cert.hasMaster();
            // The QR stays on screen while we have no master, or when public mode lets strangers
            // join with a nonsense hash.
            if (!hasMaster || JksCertMaker.allowsPublic()) {
                ex_service.execute(() -> {
                    screen.clearScreen();
                    String text = buildQRText();
                    screen.drawQr(text);
                    Log.debug("------> QR " + text);
                });
            }
            if (hasMaster) {
                setOwned(true);
                Log.verb("have master " + cert.getMasterPrint());
                cert.listFriends();
            }
            // With a pairing target, an unowned device retries the offer on a schedule until it
            // gains a master, while an owned device sends a single offer on this connection.
            if (pairId != null) {
                if (! hasMaster) {
                    // Captured hasMaster is false here, so attempts repeat every 40 s, first after
                    // 1 s, only while no master exists. After pairing gives us a master each run
                    // does nothing. A reconnect replaces the task of the connection before.
                    if (pairing != null) {
                        pairing.cancel(false);
                    }
                    pairing = ex_service.scheduleWithFixedDelay(()->{
                        try {
                            if (hasMaster || !cert.hasMaster()) outboundToPair();
                        } catch (Exception x) {
                            Log.warn("cant pair with " + pairId + " because " + x.toString());
                            if (Log.getLevel() >= 4) {
                                x.printStackTrace();
                            }
                        }
                    },1,40, TimeUnit.SECONDS);
                } else {
                    // A single attempt: on failure it only logs, and the next try comes with the
                    // next reconnect.
                    ex_service.execute(() -> {
                        try {
                            outboundToPair();
                        } catch (Exception x) {
                            Log.warn("cant pair with " + pairId + " because " + x.toString());
                        }
                    });
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        WebSocket.Listener.super.onOpen(webSocket);
    }

    @Override
    public void onError(WebSocket websocket, Throwable cause) {
        Log.error("got error " + cause.toString());
        if (Log.getLevel() >= 4) {
            cause.printStackTrace();
        }
        screen.setStatus("I", "E");
        WebSocket.Listener.super.onError(websocket, cause);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        // Asks for the next frame straight away; the returned future still keeps this fragment
        // alive until the message is complete.
        webSocket.request(1);
        Log.debug("got text " + (last ? "last" : "partial") + " on websocket :" + data.toString());
        stringList.add(data);
        if (last) {
            StringBuilder msg = new StringBuilder();
            for (CharSequence cs : stringList) {
                msg.append(cs);
            }
            // Parsing and handling run on the executor, so the WebSocket callback thread returns
            // at once and messages are handled in arrival order.
            ex_service.execute(() -> textMessageTask(msg.toString()));

            stringList = new ArrayList<>();
            // Completing the old future and swapping in a new one releases this message's
            // fragments while fragments of the next message get a fresh pending future.
            accumulatedString.complete(null);
            CompletionStage<?> cf = accumulatedString;
            accumulatedString = new CompletableFuture<>();
            return cf;
        }
        Log.debug("partial websocket text message!" + data);
        return accumulatedString;
    }

    protected void outboundToPair() throws Exception {
        Log.info("pairing with " + pairId + " hasMaster="+ cert.hasMaster());

        // Defaults to one day when our certificate details cannot be read or are absent.
        Long daysRemaining = 1L;
        try {
            pe.pi.client.base.certHolders.JksCertMaker.CertProps cinfo = cert.getMyInfo();
            if (cinfo != null)
                daysRemaining = cinfo.daysRemaining;
        } catch (Exception x) {
            Log.error("Can't get my cert info " + x.toString());
        }
        // The session id is only known after mkOffer, so the ICE object is built against a proxy
        // screen which is pointed at the new Session once that exists.
        SmallScreenProxy proxy = new SmallScreenProxy();
        IceConnectJSON ic = mkIce(proxy);
        ic.setMid("data");
        JsonObject offer = ic.mkOffer(pairId, daysRemaining);
        String sess =offer.getString("session");
        Session s = new Session(sess, screen);
        s.setIce(ic);
        sessions.put(sess, s);
        proxy.setProxy(s);
        sendJson(offer, s);
    }

    protected void setOwned(boolean v) {
        // Writes the inverse of v to a file named owned in the working directory.
        File owned = new File("owned");
        LedEndPoint.writeValue(owned.getAbsolutePath(), !v);
    }

    public void sendSessionCandidate(JsonObject jc, SmallScreen sq) {
        sendJson(jc, sq);
    }

    public void sendJson(JsonObject jo, SmallScreen sq) {
        StringWriter stWriter = new StringWriter();
        try (JsonWriter jsonWriter = Json.createWriter(stWriter)) {
            jsonWriter.writeObject(jo);
        }
        String jsonData = stWriter.toString();
        Log.debug("sending : " + jsonData);
        // The first letter of the message type, lower-cased, becomes the S status, for example
        // offer gives o; a missing type gives z, and pings leave the status alone.
        String tx = ""+jo.getString("type", "z").toLowerCase().charAt(0);
        if (tx.equalsIgnoreCase("p")) {
            // pings are boring, do nothing
        }
        else {
            sq.setStatus("S", tx);
        }
        // The send is queued on the executor and waits up to reTryTime ms, blocking that single
        // thread meanwhile; ws is read when the task runs, and any failure, including no socket by
        // then, is only logged.
        ex_service.execute(() -> {
            try {
                ws.sendText(jsonData, true).get(reTryTime, TimeUnit.MILLISECONDS);
            } catch (Exception x) {
                Log.warn("could not send " + jsonData + " " + x);
            }
        });
    }

    public abstract IceConnectJSON mkIce(SmallScreen sq) throws Exception;

    public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapFun) {
        mapper = mapFun;
    }

    public AssociationListener mkAssociationListener(Session s) {
        // The anonymous subclass routes the listener's owned flag to setOwned, so the owned file
        // follows what the association decides.
        ApplicationEndpointMaker al = new Thing2AssociationListener(s, s.ice) {
            @Override
            protected void setOwnedFlag(boolean o) {
                RDVSocket.this.setOwned(o);
            }
        };
        al.setFunMapper(mapper);
        return al;
    }

    void textMessageTask(String msg) {
        Log.debug("inbound websocket message: " + msg);
        StringReader s = new StringReader(msg);
        JsonReader reader = Json.createReader(s);
        JsonObject message = (JsonObject) reader.read();
        String from = message.getString("from", "unknown");
        // insert : into from
        StringBuffer fc = new StringBuffer();
        for (int j = 0; j < from.length(); j++) {
            if ((j % 2) == 0 && j > 0 && j < from.length() - 1) {
                fc.append(":");
            }
            fc.append(from.charAt(j));
        }
        String far = fc.toString();
        String type = message.getString("type", "unknown");
        try {
            // Our own echoed ping only refreshes pingSeen with the time we sent; any other
            // self-addressed type is ignored.
            if (from.equalsIgnoreCase(myAddress)) {
                if (type.equalsIgnoreCase("ping")) {
                    pingSeen = message.getJsonNumber("time").longValue();
                    Log.debug("saw ping " + pingSeen);
                }
            } else {
                boolean isFromPair = false;
                if (pairId!=null) { // maybe an unmanaged execution we are seeding with a token.
                    String pair = pairId;
                    if (pairId.contains(":")) {
                        String [] bits = pairId.split(":");

                        pair = bits[0];

                    }
                    // Offers are never taken as from the pair, so an offer from that device must
                    // still pass the friend or nonsense check.
                    isFromPair = pair.equals(from) && !type.equals("offer");
                    Log.debug("isFromPair = " + isFromPair + " type="+type+" from="+from+" pair="+pair);
                }

                boolean from_friend = isFromPair || cert.isAFriendPrint(far);
                if (!from_friend) {
                    // An owned device outside public mode rejects strangers outright; the
                    // exception ends handling at the outer catch, which logs it.
                    if (cert.hasMaster() && !JksCertMaker.allowsPublic()) {
                        Log.debug("Ignore this - not from a friend and we have a master.");
                        throw new IllegalArgumentException("not from a friend and we have a master.");
                    } else {

                        Log.verb("Just hatched or in 'public' mode");
                        // An unowned or public device accepts a stranger only with a nonsense hash
                        // that matches one built from our current nonce.
                        if (message.containsKey("nonsense")) {
                            // check nonsense word it must match a hash including my nonce our cert id and their cert id
                            if (!checkNonsense(message)) {
                                Log.debug("Nonsense is wrong");
                                throw new IllegalArgumentException("Nonsense is wrong and needs to be correct");
                            }
                            from_friend = true;
                        } else {
                            Log.debug("Expected a nonsense field from a new master or public");
                            Log.verb("message " + msg);
                            throw new IllegalArgumentException("Expected a nonsense field from a new master/public");
                        }
                    }
                }
                if (from_friend) { // NB cant be elseif becasue we set this var in this path too
                    if (message.containsKey("session")) {
                        // Throws for a non-offer on an unknown session or a second offer on a
                        // known one; both end up logged by the outer catch.
                        Session sq = getICESession(message, type);
                        IceConnectJSON ic = sq!=null ? sq.ice : null;
                        Log.info("got type " + type + " for " + (ic == null ? "new session" : ic._session));
                        if (ic != null) {
                            if (message.containsKey("sdp")) {
                                // Maps each ICE state change to the C status by the first
                                // character of the new value.
                                ic.onPropertyChange = evt -> {
                                    char status = evt.getNewValue().toString().charAt(0);
                                    sq.setStatus("C", ""+status);
                                };
                                Runnable clean = () -> {
                                    Log.debug("Releasing port :");
                                    sq.setStatus("I", "1");
                                    sq.setStatus("S", "");
                                };
                                ic.setCleanupCB(clean);

                                if (type.equalsIgnoreCase("offer")) {
                                    sq.setStatus("S", "O");
                                    ic.setOffer(message);
                                    pe.pi.client.base.certHolders.JksCertMaker.CertProps cinfo = null;
                                    try {
                                         // A failure here leaves cinfo null, and the answer is
                                         // still built and sent with null details.
                                         cinfo = cert.getFriendInfo(from);
                                    } catch (Throwable t) {
                                        Log.error("from cert info failed "+t);
                                    }
                                    JsonObject answer = ic.mkAnswer(cinfo);
                                    sendJson(answer, sq);
                                }
                                if (type.equalsIgnoreCase("answer")) {
                                    ic.setAnswer(message);
                                    sq.setStatus("S", "A");
                                }
                                Log.info("scheduling  ice start");
                                // ICE starts in a later executor task, after this message's
                                // handling has finished.
                                ex_service.execute(() -> {
                                    Log.info("starting ice");
                                    AssociationListener al = mkAssociationListener(sq);
                                    ic.setAssociationListener(al);
                                    ic.startIce(sq);
                                });
                            }
                            // A candidate can be handled before ICE starts, since the start task
                            // is queued behind this one.
                            if (type.equalsIgnoreCase("candidate")) {
                                try {
                                    // can happen before offer getting to executor, handle it.
                                    ic.addRemoteCandidate(message);
                                    sq.setStatus("S", "C");
                                } catch (Exception ex) {
                                    Log.error("problem with candidate " + ex.toString());
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            Log.verb("dropping message on floor .");

                        }
                    }
                } else {

                    Log.verb("ignoring Ddos message");
                }
            }
        } catch (Exception ex) {
            Log.error("problem handling message from rendezvous server " + ex.toString() + "\n message was \n" + msg);
            ex.printStackTrace();
        }
    }

    /**
     * For example to T, nonce N and from F hash the bytes of T:N:F; both sides must use the same
     * order of fields.
     */
    public static String mkNonsense(String to, String from, String nonceS) {
        // SHA-256 over to:nonce:from, hex encoded
        String sense = to + ":" + nonceS + ":" + from;
        Log.debug("My sense " + sense);
        // getBytes uses the platform default charset, so both ends must agree on it for non-ASCII
        // input.
        byte[] enc = sense.getBytes();
        SHA256Digest d = new SHA256Digest();
        d.update(enc, 0, enc.length);
        byte[] result = new byte[d.getDigestSize()];
        d.doFinal(result, 0);
        return Hexer.getHex(result);
    }

    private boolean checkNonsense(JsonObject message) {
        // getString throws when a field is missing, which textMessageTask's outer catch then logs.
        String to = message.getString("to");
        String from = message.getString("from");
        String nonsense = message.getString("nonsense");
        String nonceS = Hexer.getHex(nonce);
        String myNonsense = mkNonsense(to, from, nonceS);
        Log.debug("Your Nonsense "+nonsense);
        Log.debug("My   Nonsense "+myNonsense);
        // Shows M on a match and X on a mismatch, so the screen reflects each attempt.
        boolean ret = myNonsense.equals(nonsense);
        if (ret) {
            screen.setStatus("S", "M");
        } else {
            screen.setStatus("S", "X");
        }
        return ret;
    }
    void connectTo(String fid) throws Exception {
        // Upper-casing lets the stored target match the form of the server's from field.
        pairId = fid.toUpperCase();
    }

    public void onConnectError(WebSocket websocket, Throwable cause) {
        // Clearing ws makes the reconnect loop try again on its next tick.
        ws = null;
        screen.setStatus("I", "0");
    }

    private Session getICESession(JsonObject message, String type) throws Exception {
        String sess = message.getString("session");
        Session session = sessions.get(sess);

        if (session==null) {
            // A new session is created only for an offer that carries sdp; an offer without sdp on
            // an unknown id is refused.
            if ("offer".equalsIgnoreCase(type) && message.containsKey("sdp")) {
                session = new Session(sess, screen);
                IceConnectJSON ic = mkIce(session);
                session.setIce(ic);
                sessions.put(sess, session);
            } else {
                throw new IllegalStateException("No matching session and this isn't an offer.");
            }
        } else if ("offer".equalsIgnoreCase(type)) {
            throw new IllegalStateException("Second offer to an existing session isn't acceptable");
        }
        return session;
    }

    private void sessionCleaner() {
        // Every 40 s it collects the names of dead sessions first and then removes and stops them,
        // so the map is not altered while it is being streamed; errors are logged and the next run
        // goes ahead.
        ex_service.scheduleWithFixedDelay(() -> {
            Log.debug("Session Cleaner");
            try {
                Object[] remove = sessions.values().stream()
                        .filter(session -> session != null && session.isDead())
                        .map(s -> s.name).toArray();
                for (Object o : remove) {
                    Session m = sessions.remove(o);
                    if (m != null) {
                        m.stop();
                    }
                }
            } catch (Throwable t) {
                Log.error("Session cleaner threw " + t.getMessage());
            }
        }, 40, 40, TimeUnit.SECONDS);
    }

    private void doGcs() {
        // Asks for a collection every five minutes, starting five minutes in.
        ex_service.scheduleWithFixedDelay(() -> {
            Log.debug("Requesting a gc");
            System.gc();
        }, 5, 5, TimeUnit.MINUTES);
    }

    void makeWs(String destUri) throws Exception {
        uri = new URI(destUri);

        // Checks every reTryTime ms, first after 10 ms, and reconnects when there is no socket or
        // its input is closed.
        ex_service.scheduleAtFixedRate(
                () -> {
                    if (ws==null  || ws.isInputClosed()) {
                        // After two failures this gives (10 + 2) * 10000 = 120000 ms, a figure
                        // that only appears in the log; the loop still runs at its fixed rate.
                        long retry = (10 + fails) * reTryTime;
                        try {
                            makeWs();

                        } catch (Exception ex) {
                            fails++;
                            screen.setStatus("I", ("-" + fails));
                            Log.warn("failed to reconnect" + ex);
                            if (Log.getLevel() >= 4) {
                                ex.printStackTrace();
                            }
                            Log.warn("Connect re-try in = " + retry);
                        }
                    }
                },
                10,
                reTryTime,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Refuses to go on if our certificate, or the master's once one exists, has no start time or
     * starts in the future, which points to a wrong clock; makeWs runs this first, so each such
     * attempt counts as a failure.
     */
    void checkTime() throws CertificateException, KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException {

        pe.pi.client.base.certHolders.JksCertMaker.CertProps certinfo = cert.getMyInfo();

        long now = System.currentTimeMillis();
        if (certinfo != null) {
            Log.info("My Certificate " + certinfo.notBefore + " " + now + " " + certinfo.notAfter);
            if (certinfo.notBefore == null || (now < certinfo.notBefore)) {
                Log.error("Certificate problem - clock wrong hopefully?");
                throw new CertificateException("My certificate not valid yet?");
            }
            Log.info("My Certificate ok ");
        } else {
            Log.info("My Certificate missing ");
        }
        certinfo = cert.getFriendInfo("master");
        if (certinfo != null) {
            Log.info("main Certificate" + certinfo.notBefore + " " + now + " " + certinfo.notAfter);
            if (certinfo.notBefore == null || (now < certinfo.notBefore)) {
                Log.error("Certificate problem - clock wrong hopefully?");
                throw new CertificateException("main certificate not valid yet?");
            }
            Log.info("main Certificate ok ");
        } else {
            Log.info("no main Certificate yet ");
        }
    }

    void makeWs() throws URISyntaxException, KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException {
        checkTime();

        // One builder is made on first use and then reused by every reconnect.
        if (wsbuilder == null) {
            wsbuilder = HttpClient.newHttpClient().newWebSocketBuilder();
        }

        // Any older socket is closed first so two connections are never open at once.
        if (ws != null) {
            dropWs();
        }
        Log.debug("ws URI is : " + uri.toASCIIString());

        // The connect timeout is half of reTryTime, 5000 ms by default, and shorter than the
        // loop's period; success is seen through onOpen, while failure goes to onConnectError.
        wsbuilder
                .connectTimeout(Duration.ofMillis(reTryTime / 2))
                .buildAsync(uri, this)
                .whenCompleteAsync((result, ex) -> {
                    if (ex != null) {
                        Log.error("open failed on " + uri.toASCIIString() + " because " + ex.getMessage());
                        RDVSocket.this.onConnectError(result, ex);

                    } else {
                        Log.debug("connected on " + uri.toASCIIString());
                    }

                })
        ;
        Log.debug("Started Connect to : "+ uri.toASCIIString());

    }

    void pollWebSocket() {
        // Every 30 s it sends a ping addressed to ourselves; the echo updates pingSeen in
        // textMessageTask.
        ex_service.scheduleAtFixedRate(
                ()->{
                    if (ws != null && !ws.isInputClosed() && !ws.isOutputClosed()) {
                        long now = System.currentTimeMillis();

                        JsonObject pjo = Json.createObjectBuilder()
                                .add("to", myAddress)
                                .add("from", myAddress)
                                .add("type", "ping")
                                .add("time", now)
                                .build();
                        sendJson(pjo,screen);
                        // With defaults the link is dropped when no echo has come for more than 2
                        // * 10000 + 30000 = 50000 ms, and the reconnect loop then builds a new
                        // one.
                        if ((now - pingSeen) > (2*reTryTime + pingInterval)) {
                            Log.error("Lost websocket " + now + " vs " + pingSeen);
                            dropWs(); // will hopefully re-connect.
                        }
                    }
                }, pingInterval,pingInterval, TimeUnit.MILLISECONDS
        );

    }

    /**
     * Numbers sessions in creation order so a SessionScreen can tell their statuses apart.
     */
    int sessionCounter = 0;
    /**
     * Wraps the shared screen for a single session, and sends this session's ICE candidates back
     * through the rendezvous socket.
     */
    class Session implements SmallScreen, CandidateSender {
        private IceConnectJSON ice;
        private String name;
        private Long startedAt;
        private SmallScreen ss;
        private int sessionNo;

        Session(String n, SmallScreen ss)  {
            sessionNo = sessionCounter++;
            name = n;
            startedAt = System.currentTimeMillis();
            this.ss = ss;
            // Marks the session as started; the status is routed with this session's number and
            // name when the screen supports that.
            setStatus("S", "S");
        }

        /**
         * A session is dead once it is more than 40000 ms old and still not associated; with the
         * cleaner's 40 s period that means it is stopped 40 to 80 s after creation.
         */
        boolean isDead() {
            // ice is not checked for null here, which holds because in the shown code every
            // session gets its ICE object before it enters the map.
            return ! ice.isAssociated() &&
                    System.currentTimeMillis() - startedAt > 40000;
        }

        private void stop() {
            setStatus("S", "E" );
            if (ice!=null) ice.stop();
        }

        @Override
        public void init() throws UnsupportedOperationException  {
            ss.init();
        }

        @Override
        public void clearScreen() {
            ss.clearScreen();
        }

        @Override
        public void drawQr(String finger) {
            ss.drawQr(finger);
        }

        @Override
        public void showMessage(String message) {
            ss.showMessage(message);
        }

        @Override
        public void setStatus(String key, String value) {
            // A SessionScreen gets the status tagged with sessionNo and name; any other screen
            // gets it as is.
            if (ss instanceof SessionScreen) {
                ((SessionScreen)ss).setSessionStatus(key, value, sessionNo, name);
            } else {
                ss.setStatus(key, value);
            }
        }

        @Override
        public void sendCandidate(JsonObject j) {
            // Goes through sendSessionCandidate so that a candidate is sent the same way as any
            // other JSON message, with this session's status updated.
            RDVSocket.this.sendSessionCandidate(j, this);
        }

        void setIce(IceConnectJSON ic) {
            ice = ic;
        }
        IceConnectJSON getIce() {
            return ice;
        }
    }
}
