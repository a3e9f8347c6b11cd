/*
 * Stand-in for the browser of the device's owner. Given the device's QR text and a channel
 * label, it pairs with the device through App.connectToPair, opens that channel, sends each line
 * of its standard input as text (with its newline), and prints each message that comes back (binary ones as their
 * length and leading bytes in hex).
 * usage: BrowserPeer wsUri qrText label homedir
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import pe.pi.client.small.App;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPByteStreamListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.util.Hexer;

public class BrowserPeer {

    public static void main(String[] args) throws Exception {
        String label = args[2];
        App.WSURI = args[0];
        AssociationListener al = new AssociationListener() {
            public void onAssociated(Association a) {
                try {
                    SCTPStream s = a.mkStream(label);
                    s.setSCTPStreamListener(new SCTPByteStreamListener() {
                        public void onMessage(SCTPStream st, String m) {
                            System.out.println(m);
                        }

                        public void onMessage(SCTPStream st, byte[] m) {
                            System.out.println(m.length + " bytes " + Hexer.getHex(Arrays.copyOf(m, Math.min(16, m.length))));
                        }

                        public void close(SCTPStream st) {
                            System.out.println("channel closed");
                            System.exit(0);
                        }
                    });
                    System.out.println("channel " + label + " open");
                    new Thread(() -> {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                            for (String line; (line = in.readLine()) != null; ) {
                                s.send(line + "\n");
                            }
                        } catch (Exception x) {
                            System.out.println("send failed " + x);
                        }
                    }).start();
                } catch (Exception x) {
                    System.out.println("channel failed " + x);
                }
            }

            public void onDisAssociated(Association a) {
                System.out.println("disassociated");
                System.exit(0);
            }

            public void onDCEPStream(SCTPStream s, String l, int type) {
            }
        };
        App.connectToPair(new DummyScreen(), (l, s) -> null, args[3], al, args[1].substring(args[1].indexOf('#') + 1));
    }
}
