package pe.pi.client.device.endpoints.core;

import com.phono.srtplight.Log;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * An endpoint that speaks JSON: each text message is parsed and handed to onJsonMessage, and a
 * non-null reply is sent back as text.
 */
public abstract class JsonEndpoint implements SCTPStreamListener {

    protected final SCTPStream stream;

    public JsonEndpoint(SCTPStream s) {
        stream = s;
    }

    public abstract JsonObject onJsonMessage(JsonObject jo);

    @Override
    public void onMessage(SCTPStream s, String message) {
        try (JsonReader reader = Json.createReader(new StringReader(message))) {
            JsonObject reply = onJsonMessage(reader.readObject());
            if (reply != null) {
                s.send(reply.toString());
            }
        } catch (Exception x) {
            Log.error("can't handle " + message + " " + x);
        }
    }

    @Override
    public void close(SCTPStream s) {
        Log.debug("json endpoint closed");
    }
}
