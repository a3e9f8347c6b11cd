package pe.pi.client.endpoints.proxy;

import biz.source_code.base64Coder.Base64Coder;

import com.phono.srtplight.Log;

import java.net.CookieHandler;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * Proxies HTTP over a channel to baseUrl: each request {id, method, path, headers, body} is
 * answered with {id, status, headers, body}, bodies in Base64.
 */
public class HttpProxyEndpoint extends JsonEndpoint {

    protected final String baseUrl;
    protected final SmallScreen screen;
    private CookieHandler cookies;
    private HttpClient client;

    public HttpProxyEndpoint(SCTPStream s, String baseUrl, SmallScreen screen) {
        super(s);
        this.baseUrl = baseUrl;
        this.screen = screen;
    }

    public void setSharedCookieStore(Object store) {
        cookies = (CookieHandler) store;
    }

    protected CookieHandler cookieHandler() {
        return cookies;
    }

    private synchronized HttpClient client() {
        if (client == null) {
            HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
            if (cookieHandler() != null) {
                b.cookieHandler(cookieHandler());
            }
            client = b.build();
        }
        return client;
    }

    @Override
    public JsonObject onJsonMessage(JsonObject req) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + req.getString("path", "/")));
        for (Map.Entry<String, JsonValue> h : req.getJsonObject("headers") == null ? Map.<String, JsonValue>of().entrySet()
                : req.getJsonObject("headers").entrySet()) {
            try {
                b.header(h.getKey(), ((javax.json.JsonString) h.getValue()).getString());
            } catch (IllegalArgumentException restricted) {
                Log.debug("not passing header " + h.getKey());
            }
        }
        String body = req.getString("body", "");
        b.method(req.getString("method", "GET"), body.isEmpty() ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(Base64Coder.decode(body)));
        return fetch(b, req.get("id"));
    }

    /**
     * Posts at once, as a login does, and returns the reply.
     */
    public JsonObject prePost(String path, String body, String contentType, String cookie) {
        return fetch(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", contentType)
                .header("Cookie", cookie).POST(HttpRequest.BodyPublishers.ofString(body)), null);
    }

    private JsonObject fetch(HttpRequest.Builder b, JsonValue id) {
        JsonObjectBuilder reply = Json.createObjectBuilder();
        if (id != null) {
            reply.add("id", id);
        }
        try {
            HttpResponse<byte[]> r = client().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            byte[] body = rewrite(r.uri().toString(), r.body(), r.headers().firstValue("content-type").orElse(""));
            JsonObjectBuilder headers = Json.createObjectBuilder();
            r.headers().map().forEach((k, v) -> {
                if (!k.equalsIgnoreCase("content-length")) {
                    headers.add(k, String.join(", ", v));
                }
            });
            if (screen != null) {
                screen.setStatus("H", "" + r.statusCode());
            }
            return reply.add("status", r.statusCode()).add("headers", headers)
                    .add("body", new String(Base64Coder.encode(body))).build();
        } catch (Exception x) {
            Log.error("proxy request failed " + x);
            return reply.add("status", 502).add("headers", JsonValue.EMPTY_JSON_OBJECT)
                    .add("body", new String(Base64Coder.encode(("" + x).getBytes()))).build();
        }
    }

    protected byte[] rewrite(String url, byte[] body, String contentType) {
        return body;
    }
}
