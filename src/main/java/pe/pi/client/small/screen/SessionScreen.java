package pe.pi.client.small.screen;

public interface SessionScreen extends SmallScreen {

    /**
     * A status key and value, tagged with the number and name of the session that set it.
     */
    public abstract void setSessionStatus(String key, String value, Integer sessionNo, String sessionName);
}
