package pe.pi.client.small.screen;

public interface SessionScreen extends SmallScreen {

    /**
     * errorcode is an Integer, so callers may pass null when there is no code.
     */
    public abstract void setSessionStatus(String sessionId, String terminator, Integer errorcode, String errorStr);
}
