package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offers the invite to a phone over Bluetooth, through the device's pairing helper process
 * ("btpair" on the PATH), which is given the strings as its arguments.
 */
public class BTPairing {

    public static void tryToPair(String[] strings) {
        List<String> cmd = new ArrayList<>(List.of("btpair"));
        cmd.addAll(Arrays.asList(strings));
        try {
            new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException x) {
            Log.warn("no bluetooth pairing: " + x.getMessage());
        }
    }
}
