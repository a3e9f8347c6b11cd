package pe.pi.client.endpoints.rtmedia;

/**
 * Sets the encoder's bandwidth (kbit/s) and asks it for key frames.
 */
public interface BweSetter {

    public void sendBwe(int kbps);

    public void requestKeyFrame();

    public long getEffectiveBWE();

    public long getDefaultBwe();
}
