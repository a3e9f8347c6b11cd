package pe.pi.client.small.screen;

/**
 * Implemented by components that need to be given a screen to draw on.
 */
public interface NeedsScreen {
    /**
     * Called with the screen the implementer should draw on from then on.
     */
    abstract public void setScreen(SmallScreen s);

}
