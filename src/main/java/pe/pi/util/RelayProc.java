package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.IOException;

/**
 * Starts the named relay process (found on the PATH) with the port it sends to.
 */
public class RelayProc {

    protected Process proc;

    public RelayProc(int port, String name) {
        try {
            proc = new ProcessBuilder(name, "" + port).inheritIO().start();
        } catch (IOException x) {
            Log.error("can't start " + name + " " + x.getMessage());
        }
    }
}
