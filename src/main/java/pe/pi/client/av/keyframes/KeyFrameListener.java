/*
 * Callback that KeyFrameHolder invokes each time it accepts a key frame.
 */
package pe.pi.client.av.keyframes;

public interface KeyFrameListener {
    public void keyframeReceived();
}
