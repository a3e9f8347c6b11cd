package pe.pi.util;

import com.phono.srtplight.Log;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Joins the Wi-Fi network that a QR code's JSON names ({"ssid": .., "password": ..}), with nmcli.
 */
public class AddWifi {

    public void addWifi(String json) {
        try {
            JsonObject wifi = Json.createReader(new StringReader(json)).readObject();
            int rc = new ProcessBuilder("nmcli", "device", "wifi", "connect", wifi.getString("ssid"),
                    "password", wifi.getString("password", "")).inheritIO().start().waitFor();
            Log.info("nmcli answered " + rc);
        } catch (Exception x) {
            Log.error("can't join wifi " + x);
        }
    }
}
