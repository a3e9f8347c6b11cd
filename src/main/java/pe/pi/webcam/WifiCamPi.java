/*
 * Starts a Raspberry Pi camera client. main checks the hardware through /proc/cpuinfo and records
 * its serial, which is then built into the websocket address and the certificate common name. If
 * the keystore has no master yet, QR codes are scanned for Wi-Fi settings and a pairing id and
 * nonce, Wi-Fi is configured and pairing is tried. Otherwise the stored certificate is used to
 * connect once. Incoming data channels are mapped by label to a shared camera relay or a terminal
 * endpoint, and the camera is opened only when the first relay channel appears.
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
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;
import pe.pi.util.AddWifi;
import pe.pi.util.PiBWEProc;
import pe.pi.util.QRDecoder;

public class WifiCamPi extends App {
    /**
     * Serial number parsed by checkPi; it stays null until checkPi has parsed it, and is read by
     * main and makeCn.
     */
    private static Long SN;    
    /**
     * Turns a data channel label and its stream into a listener; it is passed to both connect
     * paths.
     */
    private BiFunction<String, SCTPStream, SCTPStreamListener> mapper;

    // Reads serial and model from /proc/cpuinfo and exits unless running on a Raspberry Pi.
    public static final void checkPi() {
        Path cpuinfo = Paths.get("/proc/cpuinfo");
        if (Files.isReadable(cpuinfo)) {
            try {            
                String kvsep = ":";
                String[] keys = new String[] {"Serial", "Model"};
                String device = "Raspberry Pi";
                
                List<String> targs = Arrays.asList(keys);
                HashMap<String, String> res = new HashMap<>();
                
                // Lines are split on every colon, so a line with more or fewer than one colon is
                // dropped. Keys and values are trimmed, only Serial and Model are kept, and a
                // later duplicate overwrites an earlier one.
                Files.readAllLines(cpuinfo).stream()
                        .map(l -> l.split(kvsep))
                        .filter(kv -> kv.length == 2)
                        .map(kv -> {
                            kv[0] = kv[0].trim();
                            kv[1] = kv[1].trim();
                            return kv;
                        })
                        .filter(kv -> targs.contains(kv[0]))
                        .forEach( kv ->
                        res.put(kv[0], kv[1])
                );
                String m = res.get(keys[1]);
                String s = res.getOrDefault(keys[0], "0");
                // Serial is hex, so "00000000a1b2c3d4" becomes 2712847316. A missing Serial line
                // gives 0.
                SN = Long.parseLong(s, 16);
                if (m == null || !m.startsWith(device)) {
                    // The exit status is the low 31 bits of the serial, so it is never negative;
                    // e.g. serial 2712847316 (0xa1b2c3d4) gives 565363668 (0x21b2c3d4).
                    System.exit((int)(0x7fffffffL & SN) );
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // With no readable cpuinfo the process exits with status 0 before any serial is set.
            System.exit(0);
        }
    }
    /**
     * These three values are filled in by the QR callback, possibly from separate codes, and are
     * read afterwards by connectToMain.
     */
    static String pairId = null;
    static String pairNonce = null;
    static String wifi = null;
    private SmallScreen screen; 
    
    public static void main(String[] args) throws Exception {
        // Logging is set to level 3 first so the startup messages appear. It is then replaced by
        // the pi.pe.client.debug property, which must parse as an integer.
        Log.setLevel(3);
        Log.warn("Running WebCamEvaluationPi - copyright Example Corp - all rights reserved");
        String debugS = System.getProperty("pi.pe.client.debug","3");
        int debugLevel = Integer.parseInt(debugS);
        Log.warn("setting debug level to "+debugLevel);
        Log.setLevel(debugLevel);
        // checkPi must run before the URI is built, since the URI embeds SN.
        checkPi();
        WSURI = "wss://service.example/websocket/?pid="+SN+"&finger=";
        Log.debug("URI is "+WSURI);

        String homedir = ".";
        System.setProperty("pe.pi.client.small.defaultPage", "pi.html" );
        WifiCamPi app = new WifiCamPi();
        
        PiCertMaker.setKeystorePass("KEYSTORE_PASSWORD_PLACEHOLDER");
        PiCertMaker certholder = new PiCertMaker(homedir);
  
        // Without a master in the keystore the device goes through the QR pairing path.
        if (!certholder.hasMaster()) {
            app.connectToMain(homedir);           
        } else {
            app.connect(homedir);
        }
        
    }
    private void connectToMain(String homedir) {
        QRDecoder qreader = new QRDecoder();
         // A QR starting with '{' is stored as Wi-Fi data; any other text must be exactly id:nonce
         // or it is ignored. The callback returns true only once all three values are present, so
         // Wi-Fi and pairing may come from different codes, and a later code replaces an earlier
         // one.
         qreader.gotQR =  qr -> {
            Log.info("QR: "+qr);
            if (qr.startsWith("{")) {
                wifi = qr;
            } else {
                String bits[] = qr.split(":");
                if (bits.length == 2) {
                    pairId = bits[0];
                    pairNonce = bits[1];
                }
            }
            return pairId != null && pairNonce != null && wifi != null;
        };
        
        Log.warn("No master - looking for QR");
        qreader.scan();
        Log.warn("add/change wifi");
        AddWifi addwifi = new AddWifi();
        addwifi.addWifi(wifi);  
        Log.warn("saw suitable QR - trying to connect");
        try {
            // The pair string is rebuilt as id:nonce; a failure is logged and the method returns
            // without retrying.
            connectToPair(screen,mapper, homedir,  null, pairId + ":"+pairNonce);
        } catch(Exception ex) {
            Log.error("cant connect to main "+ex.getMessage());
        }
    }
      
    private static class PiCertMaker extends JksCertMaker {
        PiCertMaker(String homedir) throws Exception {
            super(homedir);
        }        
        @Override
        protected String makeCn() {
            Log.warn("Making a new unique certificate for "+ WifiCamPi.SN  + " this may take a minute...");
            // e.g. serial 2712847316 gives the common name pi2712847316L.
            String ret = "pi"+SN + "L";
            Log.debug("cn = "+ret);
            return ret;
        }       
        @Override
        protected int getLifespan() {
            return 180;
        }
    }
    V4l2InAVMux avmux = null;

    public WifiCamPi() throws Exception {
        super();
        prefixUrl = "https://dev.service.example/claim.html";
        KeyFrameHolder.LOGKEYFRAMES = false;
        // Labels videorelay and avrelay share a single camera mux created on first use; term opens
        // a terminal endpoint, and any other label yields null. Exceptions while building a
        // listener are logged and also yield null. The lambda reads screen when it runs, so it
        // uses the value assigned below.
        mapper = (l, s) -> {
            Log.info("mapping Datachannel label");
            SCTPStreamListener ret = null;

            try {
                switch (l) {
                    case "videorelay":
                    case "avrelay":
                        if (avmux == null) {
                            makeavmux();
                            avmux.startListeningV();
                        }
                        Log.debug("Creating "+l);
                        ret = new AudioVideoRelayMux(s, l, screen, avmux);
                        break;
                    case "term":
                        Log.debug("Creating "+l);
                        ret = new TermEndpoint(l, s);
                        break;
                }
            } catch (Exception x) {
                Log.error("opening label " + l + " caused exception "+x.getMessage());
            }
            return ret;
        };
        screen = mkScreen();

    }
    void makeavmux() {
        // Opens the first V4L2 video device and starts polling bandwidth estimates into a
        // PiBWEProc built with 1000, 250 and the screen. It also sets the relay's static NAP to 5,
        // which applies to every relay.
        avmux = new V4l2InAVMux("/dev/video0");
        PiBWEProc bwSetter = new PiBWEProc( 1000, 250, screen);
        AudioVideoRelayMux.NAP = 5L;
        avmux.pollBwe(bwSetter);
    }
      
    private void connect(String homedir) throws Exception {
        // The keystore password is set before the cert maker is built, as in main.
        PiCertMaker.setKeystorePass("KEYSTORE_PASSWORD_PLACEHOLDER");
        certMaker = new PiCertMaker(homedir);
        connectOnce(screen, mapper, homedir, false);
    }
}
