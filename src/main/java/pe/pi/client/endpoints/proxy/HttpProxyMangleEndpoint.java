package pe.pi.client.endpoints.proxy;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.util.BodyRewriter;

/**
 * An HTTP proxy that rewrites the bodies it passes on, and that uses the shared cookie store
 * (with the session of a login made through another proxy) only when it inherits the session.
 */
public class HttpProxyMangleEndpoint extends HttpProxyEndpoint {

    private final List<BodyRewriter> rewriters = new ArrayList<>();
    private final CookieHandler own = makeCookieStore();
    private boolean inheritSession;

    public HttpProxyMangleEndpoint(SCTPStream s, String baseUrl, SmallScreen screen) {
        super(s, baseUrl, screen);
    }

    public static CookieManager makeCookieStore() {
        return new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    }

    public void setInheritSession(boolean inherit) {
        inheritSession = inherit;
    }

    @Override
    protected CookieHandler cookieHandler() {
        return inheritSession ? super.cookieHandler() : own;
    }

    public void addRewriter(BodyRewriter r) {
        rewriters.add(r);
    }

    @Override
    protected byte[] rewrite(String url, byte[] body, String contentType) {
        for (BodyRewriter r : rewriters) {
            body = r.rewrite(url, body, contentType);
        }
        return body;
    }
}
