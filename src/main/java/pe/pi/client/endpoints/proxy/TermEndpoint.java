package pe.pi.client.endpoints.proxy;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * A shell per channel: text in goes to its input, its output comes back as text. Closing the
 * channel ends the shell, and the end of the shell closes the channel.
 */
public class TermEndpoint implements SCTPStreamListener {

    private final Process shell;
    private final SCTPStream stream;

    public TermEndpoint(String label, SCTPStream s) throws IOException {
        stream = s;
        shell = new ProcessBuilder("/bin/sh", "-i").redirectErrorStream(true).start();
        Thread out = new Thread(this::pump, "term " + label);
        out.setDaemon(true);
        out.start();
    }

    private void pump() {
        byte[] buf = new byte[4096];
        try (InputStream in = shell.getInputStream()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                stream.send(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
            stream.close();
        } catch (Exception x) {
            Log.debug("terminal ends " + x);
        }
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        try {
            OutputStream in = shell.getOutputStream();
            in.write(message.getBytes(StandardCharsets.UTF_8));
            in.flush();
        } catch (IOException x) {
            Log.warn("terminal input failed " + x);
        }
    }

    @Override
    public void close(SCTPStream s) {
        shell.destroy();
    }
}
