/*
 * Holds the latest camera frame set by a capture source and answers JSON "read" commands with it
 * as base64. setFrame copies each frame in and wakes readers. getFrame waits up to 100 ms for a
 * fresh frame, then returns whatever is stored, which may be null or the previous frame. Replies
 * carry a per-reply framecount, a capcount of frames stored so far and the response name, which is
 * "unknown command error" for anything but "read".
 */
package pe.pi.client.endpoints.cam;

import biz.source_code.base64Coder.Base64Coder;

import com.phono.srtplight.Log;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import pe.pi.client.device.endpoints.core.JsonEndpoint;
import pe.pi.client.small.screen.ImageScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.SCTPStream;

/**
 * superclass for camera endpoints. Handles the read command and frame
 * caching
 */
public class BaseCameraEndPoint extends JsonEndpoint {

    protected SmallScreen _lcd;
    protected final String _label;
    private byte[] _framedata;
    /**
     * Set by setFrame and cleared by getFrame, both under this object's monitor.
     */
    boolean newFrame = false;
    long framecount = 0;
    long capcount =0;

    public BaseCameraEndPoint(SCTPStream s, String label, SmallScreen lcd) {
        this(s,label);
        _lcd = lcd;
        Log.debug("Base camera");
    }

    public BaseCameraEndPoint(SCTPStream s, String label) {
        super(s);
        _label = label;
    }

    void finalze() {
    }

    @Override
    public JsonObject onJsonMessage(JsonObject jo) {
        String resp = "unknown command error";
        JsonObjectBuilder ret = Json.createObjectBuilder();
        String command = jo.getString("command", "none");
        switch (command) {
            case "read":
                String bframe = readFrameB64();
                // A screen able to show images also displays the frame as a JPEG data URI.
                if (_lcd instanceof ImageScreen) {
                    ((ImageScreen)_lcd).showImage("data:image/jpeg;base64,"+bframe);
                }
                Log.debug("sending framecount = "+framecount);
                ret.add("framecount",framecount++);
                ret.add("capcount",capcount);
                ret.add("frame", bframe);
                resp = command;
                break;
        }
        ret.add("response", resp);
        return ret.build();
    }

    void setFrame(byte[] frame) {
        setFrame(frame,frame.length);
    }
    
    protected synchronized void setFrame(byte[] frame, int length) {
        _framedata = new byte[length];
        newFrame = true;
        // Waking waiters before the copy works because they cannot return from wait until this
        // synchronized method exits.
        notifyAll();
        System.arraycopy(frame, 0, _framedata, 0, length);
        capcount++;
    }

    public synchronized byte[] getFrame() {
        if (!newFrame) {
            try {
                this.wait(100); // wait at most 100mS for new frame.
            } catch (InterruptedException e) {
            }
        }
        newFrame = false;
        return _framedata;
    }

    protected String readFrameB64() {
        byte[] frame = getFrame();
        // A missing frame is sent as an empty string.
        String ret = (frame == null) ? "" : new String(Base64Coder.encode(frame));
        return ret;
    }
}
