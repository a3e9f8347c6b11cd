/*
 * Receives a picture's new width and height when a caller reports a change.
 */
package pe.pi.client.endpoints.rtmedia.util;

public interface GeometryChangedListener {

    public void onGeometryChange(int width, int height);
}
