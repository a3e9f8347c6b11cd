package pe.pi.client.small.screen;

/**
 * A screen that can also show a camera image.
 */
public interface ImageScreen extends SmallScreen {

    /**
     * @param dataUrl the image as a data: URL, such as data:image/jpeg;base64,...
     */
    public void showImage(String dataUrl);
}
