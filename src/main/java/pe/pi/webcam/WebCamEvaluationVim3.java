/*
 * Starts the camera client on a board identified by its Hardware line. checkVim reads
 * /proc/cpuinfo, keeps the last 10 hex digits of the serial as SN, and exits unless the Hardware
 * value starts with the expected device name; main builds the websocket URI from SN, connects, and
 * then parks the main thread. The constructor builds an RTPAVMux with port 1234 and registers with
 * it, through setBweSetter, an AMLMemProc on the same port that clamps bandwidth to 1000 to 4000
 * in steps of 100. The screen is always a DummyScreen that forwards QR text to Bluetooth pairing.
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

import pe.pi.client.av.RTPAVMux;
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
import pe.pi.util.AMLMemProc;

public class WebCamEvaluationVim3 extends App {

    private static Long SN;
    private BiFunction<String, SCTPStream, SCTPStreamListener> mapper;
    private SmallScreen screen;

    public static final void checkVim() {
        Path cpuinfo = Paths.get("/proc/cpuinfo");
        if (Files.isReadable(cpuinfo)) {
            try {
                String[] keys = {"Serial", "Hardware"};
                String device = "Khadas VIM3";
                List<String> targs = Arrays.asList(keys);
                HashMap<String, String> res = new HashMap<>();
                // Lines with more or fewer than one colon are dropped, and keys and values are
                // trimmed before being matched against Serial and Hardware.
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
                // keep only the last 10 hex digits so the serial fits in a long
                int len=serial.length();
                if (len>10) {
                // Example: "0123456789abcdef" becomes "6789abcdef", giving SN 0x6789abcdef.
                serial = serial.substring(len-10);
                }
                SN = Long.parseLong(serial, 16);
                if (model == null || !model.startsWith(device)) {
                    // Bit 31 of the low word is cleared, so the exit status is never negative.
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
        // Level 4 holds only until the pi.pe.client.debug property, default "3", is applied below.
        Log.setLevel(4);
        Log.warn("Running WebCamEvaluationVim3 - copyright Example Corp - all rights reserved");
        String debugS = System.getProperty("pi.pe.client.debug", "3");
        int debugLevel = Integer.parseInt(debugS);
        Log.warn("setting debug level to " + debugLevel);
        Log.setLevel(debugLevel);
        // SN must be set before the URI below is built from it.
        checkVim();
        WSURI = "wss://camhub.example/websocket/?pid=" + SN + "&finger=";
        Log.debug("URI is " + WSURI);
        String homedir = ".";

        System.setProperty("pe.pi.client.small.defaultPage", "pi2.html");
        WebCamEvaluationVim3 app = new WebCamEvaluationVim3();
        app.connect(homedir);
        // Once connect returns, the main thread sleeps forever; any exception, such as an
        // interrupt, is swallowed and the sleeping resumes.
        while (true) {
            try {
                while (true) {
                    Thread.sleep(10000l);
                }
            } catch (Exception e) {
            }
        }

    }

    private class VIMCertMaker extends JksCertMaker {

        VIMCertMaker(String homedir) throws Exception {
            super(homedir);
        }

        @Override
        protected String makeCn() {
            Log.warn("Making a new unique certificate for " + SN + " this may take a minute...");
            // SN is printed in decimal between the "VIM" prefix and the "L" suffix.
            String ret = "VIM" + SN + "L";
            Log.debug("cn = " + ret);
            return ret;
        }

        @Override
        protected int getLifespan() {
            return 180;
        }
    }

    public WebCamEvaluationVim3() throws Exception {
        prefixUrl = "https://dev.camhub.example/claim.html";
        KeyFrameHolder.LOGKEYFRAMES = true;

        RTPAVMux avmux = new RTPAVMux(1234, 0);
	// Pins the video profile to the mux's own default profile.
	avmux.fixedVProfile =  avmux.defaultVProfile;
        // NAP is static, so zero applies to every AudioVideoRelayMux in the process.
        AudioVideoRelayMux.NAP = 0l;

        mapper = (String label, SCTPStream stream) -> {
            Log.info("mapping Datachannel label");
            SCTPStreamListener ret = null;

            try {
                switch (label) {
				case "videorelay":
				case "avrelay":
                        Log.debug("Creating " + label);
                        // Both labels share the one RTPAVMux; unknown labels and failures give
                        // null.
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
            return ret;
        };

        // Unlike the display check elsewhere, this always uses the dummy screen, so each QR text
        // goes to Bluetooth pairing.
        screen = new DummyScreen() {
            @Override
            public void drawQr(String q) {
                super.drawQr(q);
                String[] btc = {q};
                BTPairing.tryToPair(btc);
            }
        };
        // The port matches the RTPAVMux's port; a requested 3456 becomes 3400, and 5000 is capped
        // at 4000.
        AMLMemProc bwSetter = new AMLMemProc(1234, 4000, 1000, 100, screen);
        avmux.setBweSetter(bwSetter);
        // Video listening starts only after the bandwidth setter is registered.
        avmux.startListeningV();
    }

    private void connect(String homedir) throws Exception {
        VIMCertMaker.setKeystorePass("KEYSTORE_PASSWORD_PLACEHOLDER");
        certMaker = new VIMCertMaker(homedir);
        connectOnce(screen, mapper, homedir, false);
    }

}
