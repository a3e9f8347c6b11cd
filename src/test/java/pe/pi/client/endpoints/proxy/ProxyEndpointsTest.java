/*
 * Tests the proxy endpoints against two local Lan HTTP servers that are started once for the
 * class, talking to them through an in-memory ChannelPair. Requests travel as JSON with an id,
 * method, path, headers and a Base64 body. Replies come back as JSON with the same id, a status,
 * lower-case headers and a Base64 body. One test has a plain proxy and a mangling proxy share one
 * cookie store, so a login made through one carries over to the other. The remaining tests check a
 * terminal channel running a shell, and a websocket channel that relays both ways or closes when
 * it cannot connect.
 */
package pe.pi.client.endpoints.proxy;

import static org.junit.jupiter.api.Assertions.*;

import biz.source_code.base64Coder.Base64Coder;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.testutil.ChannelPair;
import pe.pi.util.BodyRewriter;
import standin.Lan;

class ProxyEndpointsTest {

    static Lan router;
    static Lan app;
    static String routerUrl;
    static String appUrl;

    @BeforeAll
    static void lan() throws Exception {
        router = new Lan("127.0.0.1", 0, false);
        router.start(5000, true);
        app = new Lan("127.0.0.1", 0, true);
        app.start(0, true);
        // The URLs use the port each server reports once started.
        routerUrl = "http://127.0.0.1:" + router.getListeningPort();
        appUrl = "http://127.0.0.1:" + app.getListeningPort();
    }

    @AfterAll
    static void stop() {
        router.stop();
        app.stop();
    }

    /**
     * Sends one request with a JSON content type and the body Base64-encoded, then takes the next
     * queued reply; its id must match, so the replies in these tests must arrive in the order the
     * requests were sent.
     */
    static JsonObject request(ChannelPair pair, SCTPStream s, int id, String method, String path, String body) throws Exception {
        s.send(Json.createObjectBuilder().add("id", id).add("method", method).add("path", path)
                .add("headers", Json.createObjectBuilder().add("Content-Type", "application/json"))
                .add("body", new String(Base64Coder.encode(body.getBytes()))).build().toString());
        JsonObject reply = Json.createReader(new StringReader((String) pair.next())).readObject();
        assertEquals(id, reply.getInt("id"));
        return reply;
    }

    static String body(JsonObject reply) {
        return new String(Base64Coder.decode(reply.getString("body")));
    }

    @Test
    void httpProxiesShareTheLoginSession() throws Exception {
        // One store object is given to both proxies, so a cookie that the router login sets can
        // also be sent by the app proxy.
        Object store = HttpProxyMangleEndpoint.makeCookieStore();
        // A one-slot array lets the lambda hand the router proxy out to the test, because locals
        // captured by a lambda must be effectively final.
        HttpProxyEndpoint[] routerProxy = new HttpProxyEndpoint[1];
        ChannelPair pair = new ChannelPair((l, s) -> {
            // Channels labelled router get the plain proxy; any other label gets the mangling
            // proxy for the app server.
            if (l.equals("router")) {
                routerProxy[0] = new HttpProxyEndpoint(s, routerUrl, null);
                routerProxy[0].setSharedCookieStore(store);
                return routerProxy[0];
            }
            HttpProxyMangleEndpoint p = new HttpProxyMangleEndpoint(s, appUrl, null);
            p.setSharedCookieStore(store);
            p.setInheritSession(true);
            // Replaces new WebSocket(path) with PipeWs.x() in the app's main.min.js; as the page
            // check below shows, it also puts a script tag for /innerpipe.js in front of that
            // script's tag.
            p.addRewriter(new BodyRewriter(appUrl + "/red/main.min.js", "new WebSocket(path)", "PipeWs.x()", "/innerpipe.js"));
            return p;
        });
        SCTPStream r = pair.open("router");
        JsonObject login = request(pair, r, 1, "POST", "/api/login", "{\"user\":\"u\"}");
        assertEquals(200, login.getInt("status"));
        assertEquals("application/json", login.getJsonObject("headers").getString("content-type"));
        assertEquals("{\"login\":\"ok\",\"posted\":{\"user\":\"u\"}}", body(login));
        // Keeps only the name=value part of Set-Cookie, dropping the attributes after the first
        // semicolon; the next GET through the same proxy must send that cookie back.
        String cookie = login.getJsonObject("headers").getString("set-cookie").split(";")[0];
        assertTrue(body(request(pair, r, 2, "GET", "/", "")).contains("cookie: " + cookie));
        // Calls prePost directly on the proxy, outside the channel; the body it returns must
        // contain the posted JSON.
        assertTrue(body(routerProxy[0].prePost("/api/login", "{\"a\":1}", "application/json", "Session=1")).contains("{\"a\":1}"));

        SCTPStream a = pair.open("app");
        // The rewritten script must differ from what the server sends only by the one replacement.
        assertEquals("var path = \"/comms\"; var ws = PipeWs.x();\n", body(request(pair, a, 3, "GET", "/red/main.min.js", "")));
        String page = body(request(pair, a, 4, "GET", "/", ""));
        assertTrue(page.contains("<script src=\"/innerpipe.js\"></script><script src=\"/red/main.min.js\">"), page);
        assertTrue(page.contains("cookie: session="), page);
    }

    @Test
    void terminalRunsAShell() throws Exception {
        // assertDoesNotThrow wraps the constructor because the mapper lambda cannot throw checked
        // exceptions.
        ChannelPair pair = new ChannelPair((l, s) -> assertDoesNotThrow(() -> new TermEndpoint(l, s)));
        SCTPStream s = pair.open("term");
        // Only a real shell turns $((6*7)) into 42; an echo of the typed line still reads
        // $((6*7)), so it cannot match.
        s.send("echo hi-$((6*7))\n");
        String out = "";
        // Shell output may arrive split across several messages, so the messages are joined until
        // the result appears.
        while (!out.contains("hi-42")) {
            out += pair.next();
        }
        s.send("exit\n");
        // After exit, any remaining output is skipped until the channel reports closed.
        while (!"closed".equals(pair.next())) {
            assertNotNull(pair.received);
        }
    }

    @Test
    void websocketRelaysBothWaysFromTheStart() throws Exception {
        ChannelPair pair = new ChannelPair((l, s) -> assertDoesNotThrow(() -> new WebsocketEndpoint(l, s)));
        // The label is the websocket URL; the test relies on the app server's /comms path sending
        // back what it receives.
        SCTPStream s = pair.open("ws://127.0.0.1:" + app.getListeningPort() + "/comms");
        // These are sent right after the channel opens, so the endpoint must keep them until its
        // websocket is up and then relay them in order.
        s.send("early");
        s.send(new byte[]{1, 2, 3});
        assertEquals("early", pair.next());
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) pair.next());
        s.send("later");
        assertEquals("later", pair.next());
        // Fifty quick messages check that none is lost or reordered on the way through.
        for (int i = 0; i < 50; i++) {
            s.send("m" + i);
        }
        for (int i = 0; i < 50; i++) {
            assertEquals("m" + i, pair.next(), "each message arrives, in order");
        }
    }

    @Test
    void websocketThatCannotConnectClosesItsChannel() throws Exception {
        ChannelPair pair = new ChannelPair((l, s) -> assertDoesNotThrow(() -> new WebsocketEndpoint(l, s)));
        // Nothing is expected to accept on this port, so the endpoint must close the channel,
        // which the collector queues as closed.
        pair.open("ws://127.0.0.1:9/comms");
        assertEquals("closed", pair.next());
    }
}
