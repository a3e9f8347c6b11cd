package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.FileWriter;
import java.io.IOException;

public class LedEndPoint {

    /**
     * Writes 1 (on) or 0 (off) into the file, as into a sysfs LED or GPIO value.
     */
    public static void writeValue(String path, boolean on) {
        try (FileWriter w = new FileWriter(path)) {
            w.write(on ? "1" : "0");
        } catch (IOException x) {
            Log.warn("can't write " + path + " " + x.getMessage());
        }
    }
}
