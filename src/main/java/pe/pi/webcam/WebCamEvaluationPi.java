/*
 * Starts the video-only camera client. checkPi confirms the board from /proc/cpuinfo and sets SN
 * from its hex serial, and main builds the websocket URI from SN. The constructor opens the V4L2
 * capture mux, builds the label-to-listener mapper and picks a screen; with no DISPLAY set, the
 * screen is a DummyScreen that also passes each QR text it is asked to draw to Bluetooth pairing.
 * connect installs a certificate maker whose common name embeds SN and then calls connectOnce with
 * the screen and mapper.
 */
package pe.pi.webcam;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiFunction;

import pe.pi.client.av.V4l2InAVMux;
import pe.pi.client.av.keyframes.KeyFrameHolder;
import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.endpoints.proxy.TermEndpoint;
import pe.pi.client.endpoints.rtmedia.AudioVideoRelayMux;
import pe.pi.client.small.App;
import pe.pi.client.small.BTPairing;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.PiBWEProc;

public class WebCamEvaluationPi extends App {

    private static Long SN;
    private BiFunction<String, SCTPStream, SCTPStreamListener> mapper;
    private SmallScreen screen;

    public static final void checkPi() {
        Path cpuinfo = Paths.get("/proc/cpuinfo");
        if (Files.isReadable(cpuinfo)) {
            try {
                String[] keys = {"Serial", "Model"};
                String device = "Raspberry Pi";
                List<String> targs = Arrays.asList(keys);
                HashMap<String, String> res = new HashMap<>();
                // Only lines that split into exactly one key and one value are kept, and both
                // parts are trimmed before being matched against Serial and Model.
                Files.readAllLines(cpuinfo).stream()
                        .map(line -> line.split(":"))
                        .filter(kv -> kv.length == 2)
                        .map((String[] kv) -> {
                            kv[0] = kv[0].trim();
                            kv[1] = kv[1].trim();
                            return kv;
                        })
                        .filter(kv -> targs.contains(kv[0]))
                        .forEach((String[] kv) -> res.put(kv[0], kv[1]));
                String model = res.get(keys[1]);
                String serial = res.getOrDefault(keys[0], "0");
                // The serial is parsed as base 16; text that is not hex, or more than 16 hex
                // digits, throws NumberFormatException, which the IOException catch does not
                // handle.
                SN = Long.parseLong(serial, 16);
                if (model == null || !model.startsWith(device)) {
                    // Clearing bit 31 keeps the status non-negative; for example SN 0xabcd1234
                    // exits with 0x2bcd1234.
                    System.exit(0x7fffffff & SN.intValue());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // An unreadable /proc/cpuinfo ends the program with status 0.
            System.exit(0);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        Log.setLevel(3);
        Log.warn("Running WebCamEvaluationPi - copyright Example Corp - all rights reserved");
        String debugS = System.getProperty("pi.pe.client.debug", "3");
        int debugLevel = Integer.parseInt(debugS);
        Log.warn("setting debug level to " + debugLevel);
        Log.setLevel(debugLevel);
        // SN has to be set here before the URI below reads it.
        checkPi();
        WSURI = "wss://camhub.example/websocket/?pid=" + SN + "&finger=";
        Log.debug("URI is " + WSURI);
        String homedir = ".";

        System.setProperty("pe.pi.client.small.defaultPage", "pi2.html");
        WebCamEvaluationPi app = new WebCamEvaluationPi();
        app.connect(homedir);

    }

    private class PiCertMaker extends JksCertMaker {

        PiCertMaker(String homedir) throws Exception {
            super(homedir);
        }

        @Override
        protected String makeCn() {
            Log.warn("Making a new unique certificate for " + SN + " this may take a minute...");
            String ret = "pi" + SN + "L";
            Log.debug("cn = " + ret);
            return ret;
        }

        @Override
        protected int getLifespan() {
            return 180;
        }
    }

    public WebCamEvaluationPi() throws Exception {
	prefixUrl =  "https://dev.camhub.example/claim.html";
        KeyFrameHolder.LOGKEYFRAMES = false;

        V4l2InAVMux avmux = new V4l2InAVMux("/dev/video0");
	// NAP is static, so this value applies to every AudioVideoRelayMux in the process.
	AudioVideoRelayMux.NAP = 5l;

        mapper = (String label, SCTPStream stream) -> {
            Log.info("mapping Datachannel label");
            SCTPStreamListener ret = null;

            try {
                switch (label) {
				case "videorelay":
				// Both labels get an AudioVideoRelayMux over the same capture mux.
				case "avrelay":
                        Log.debug("Creating " + label);
                        ret = new AudioVideoRelayMux(stream, label, screen, avmux);
                        break;
                    case "term":
                        Log.debug("Creating " + label);
                        ret = new TermEndpoint(label, stream);
                        break;
                    default:
                        break;
                }
            } catch (Exception x) {
                Log.error("opening label " + label + " caused exception " + x.getMessage());
            }
            // Unknown labels, or a listener that throws while being built, give null.
            return ret;
        };

        // With DISPLAY set (for example ":0") a real screen is built by mkScreen; otherwise QR
        // text goes to Bluetooth pairing instead of a display.
        String display = System.getenv("DISPLAY");
        if (display != null) {
            screen = mkScreen();
        } else {
            screen= new DummyScreen() {
                @Override
                public void drawQr(String q) {
                    super.drawQr(q);
                    // tryToPair takes an array, so the single QR text is wrapped in one.
                    String[] btc = {q};
                    BTPairing.tryToPair(btc);
                }
            };
        }
        PiBWEProc bwSetter = new PiBWEProc(1000, 250, screen);
        avmux.pollBwe(bwSetter);
        // Listening starts only after the bandwidth setter has been handed to the mux.
        avmux.startListeningV();
    }

    private void connect(String homedir) throws Exception {
        PiCertMaker.setKeystorePass("KEYSTORE_PASSWORD_PLACEHOLDER");
        certMaker = new PiCertMaker(homedir);
        connectOnce(screen, mapper, homedir, false);
    }

}
