/*
 * Attaches a listener to each data channel the far side opens. The mapper chosen with setFunMapper
 * turns the channel's label into a listener, which receives the screen first if it wants one;
 * subclasses supply the association callbacks.
 */
package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.util.function.BiFunction;

import pe.pi.client.small.screen.NeedsScreen;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * Turns each channel that the far side opens into an endpoint through the program's mapper; a
 * channel with no endpoint is closed.
 */
public abstract class ApplicationEndpointMaker implements AssociationListener {

    protected final SmallScreen screen;
    private BiFunction<String, SCTPStream, SCTPStreamListener> mapper;

    protected ApplicationEndpointMaker(SmallScreen screen) {
        this.screen = screen;
    }

    public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapFun) {
        mapper = mapFun;
    }

    @Override
    public void onDCEPStream(SCTPStream s, String label, int type) throws Exception {
        // With no mapper set, or one that returns null, the channel is logged and closed.
        SCTPStreamListener l = (mapper == null) ? null : mapper.apply(label, s);
        if (l == null) {
            Log.warn("no endpoint for " + label);
            s.close();
            return;
        }
        // The screen is handed over before the listener is attached to the stream.
        if (l instanceof NeedsScreen) {
            ((NeedsScreen) l).setScreen(screen);
        }
        s.setSCTPStreamListener(l);
    }
}
