/*
 * Stand-in for the LAN that HttpProxy serves, not the real devices: the router on port 80 (a page
 * at / and /api/login, which answers the posted JSON and sets a session cookie) and the app on
 * port 8080 (a page that loads /red/main.min.js, which holds "new WebSocket(path)", and a
 * WebSocket at /comms that echoes). Pages show the Cookie header they were sent.
 * usage: Lan address
 */
package standin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Lan extends NanoWSD {

    private final boolean app;

    public Lan(String address, int port, boolean app) {
        super(address, port);
        this.app = app;
    }

    static String page(IHTTPSession s, String title, String script) {
        return "<html><head><title>" + title + "</title>" + script + "</head><body><p>cookie: "
                + s.getHeaders().get("cookie") + "</p></body></html>";
    }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        String uri = s.getUri();
        if (app) {
            if (uri.equals("/red/main.min.js")) {
                return newFixedLengthResponse(Response.Status.OK, "application/javascript",
                        "var path = \"/comms\"; var ws = new WebSocket(path);\n");
            }
            return newFixedLengthResponse(Response.Status.OK, "text/html",
                    page(s, "app", "<script src=\"/red/main.min.js\"></script>"));
        }
        if (uri.equals("/api/login") && s.getMethod() == Method.POST) {
            Map<String, String> body = new HashMap<>();
            try {
                s.parseBody(body);
            } catch (IOException | ResponseException x) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", x.toString());
            }
            Response r = newFixedLengthResponse(Response.Status.OK, "application/json",
                    "{\"login\":\"ok\",\"posted\":" + body.get("postData") + "}");
            r.addHeader("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
            return r;
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html", page(s, "router", ""));
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            protected void onOpen() {
            }

            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            }

            protected void onMessage(WebSocketFrame m) {
                try {
                    if (m.getOpCode() == WebSocketFrame.OpCode.Binary) {
                        send(m.getBinaryPayload());
                    } else {
                        send(m.getTextPayload());
                    }
                } catch (IOException x) {
                    System.err.println("lan: " + x);
                }
            }

            protected void onPong(WebSocketFrame pong) {
            }

            protected void onException(IOException x) {
            }
        };
    }

    public static void main(String[] args) throws IOException {
        new Lan(args[0], 80, false).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        new Lan(args[0], 8080, true).start(0, false);
    }
}
