package pe.pi.client;

import biz.source_code.base64Coder.Base64Coder;

import com.phono.srtplight.Log;

import java.security.SecureRandom;
import java.util.function.BiFunction;

import javax.json.JsonObject;

import pe.pi.client.endpoints.proxy.HttpProxyEndpoint;
import pe.pi.client.endpoints.proxy.HttpProxyMangleEndpoint;
import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.endpoints.proxy.WebsocketEndpoint;
import pe.pi.client.small.App;
import pe.pi.client.small.RDVSocket;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.BodyRewriter;

public class HttpProxy {
    private static boolean done = false;
    /**
     * Each name is loaded and initialised by Class.forName in main before connecting, so a missing
     * class aborts startup.
     */
    static final String[] preloads = {"org.bouncycastle.tls.DTLSHandshakeRetransmit",
	"org.bouncycastle.tls.TlsServerCertificate",
	"com.fenvevik.slice.ORTC.RTCIceCandidatePair",
	"com.fenvevik.slice.ORTC.RTCIceTransport",
	"com.fenvevik.slice.stun.StunAttribute",
	"pe.pi.sctp4j.sctp.small.BlockingSCTPStream"
    };


    public static void main(String[] args) throws Exception {
	Log.setLevel(3);
	System.setProperty("pe.pi.client.small.defaultPage","iiindex.html?target=&rdc=http://192.168.1.1/");
		
	SecureRandom rand = new SecureRandom();

	// Random 64-bit value as hex; leading zeros are dropped, so it has at most 16 digits. It is
	// sent as the Session cookie in the login post.
	String session = Long.toHexString(rand.nextLong());

	String homedir = ".";

	SmallScreen screen = new SmallScreen() {

		@Override
		public void init() throws UnsupportedOperationException {
		    Log.debug("inited screen");
		}

		@Override
		public void clearScreen() {
		    Log.debug("Clear screen");
		}

		@Override
		public void drawQr(String finger) {
		    Log.info("Qr would contain " + finger);
		}

		@Override
		public void showMessage(String message) {
		    Log.info("Message ->" + message);
		}

		@Override
		public void setStatus(String m,String f) {
		    Log.info("Status ["+m+"]="+f);
		}
	    };
	App.prefixUrl="https://dev.claimhost.example/claim.html";
	App.WSURI="ws://claimhost.example/websocket/?finger=";
	
	RDVSocket.reTryTime=90000;
	// The same store object is handed to both HTTP proxy endpoints built below.
	Object sharedCookies =HttpProxyMangleEndpoint.makeCookieStore();
	// Maps a data channel label to its endpoint. Returns null for unknown labels and when building
	// the endpoint throws. The exception is logged, not rethrown.
	BiFunction<String, SCTPStream, SCTPStreamListener> mapper = (l, s) -> {
	    Log.info("mapping Datachannel label");

	    SCTPStreamListener ret = null;
	    try {
		// A null label makes this switch throw, which the catch below turns into a null return.
		switch (l) {
		case "http://192.168.1.1:8080/":{
		    Log.warn("Creating " + l);
		    final HttpProxyMangleEndpoint proxy8080 = new HttpProxyMangleEndpoint(s,"http://192.168.1.1:8080", screen);
		    proxy8080.setSharedCookieStore(sharedCookies);
		    proxy8080.setInheritSession(true);
		    proxy8080.addRewriter(new BodyRewriter("http://192.168.1.1:8080/red/main.min.js","new WebSocket(path)","PipeWs.webSocketProxy(\"ws://192.168.1.1:8080/comms\")","/innerpipe.js"));
	    
		    ret = proxy8080;
		    break;

		}
		case "http://192.168.1.1/":{
		    Log.warn("Creating " + l);
		    final HttpProxyEndpoint proxy = new HttpProxyEndpoint(s, "http://192.168.1.1", screen);
		    proxy.setSharedCookieStore(sharedCookies);
		    // The login post runs when this channel opens, before the endpoint is returned.
		    JsonObject rep = proxy.prePost("/api/login", "{\"username\":\"USERNAME\", \"password\":\"PASSWORD\"}",
						   "application/json;charset=UTF-8", "Session="+session);
		    if (rep != null && rep.containsKey("body")) {
			final String body = rep.getString("body");
			// The body arrives Base64 encoded and is decoded with the platform default charset.
			Log.info(" reply " + new String(Base64Coder.decode(body)));
		    }
		    ret = proxy;
		    break;

		}
		case "ws://192.168.1.1:8080/comms":{
		    Log.debug("Creating " + l);
		    ret = new WebsocketEndpoint(l, s);
		    break;
		}
		case "term": {
		    Log.warn("Creating " + l);
		    ret = new TermEndpoint(l, s);
		    break;
		}
		}
	    }
	    catch (Exception x) {
		Log.error("opening label " + l + " caused exception " + x.getMessage());
	    }
	    return ret;
	};
	for (String c : preloads) {
	    Class<?> cl= Class.forName(c);
	    Log.info("preloaded "+cl.getName());
	}

	App.connectOnce(screen, mapper, homedir,false);
	// Keeps the main thread alive and checks the flag every 100 seconds.
	while (!done) {
	    Thread.sleep(100000);
	}
    }
}
