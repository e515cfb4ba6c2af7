import java.awt.Image;

/**
 * A camera image taken at a given time.
 */
public class VideoImage extends TimeData {
    private ID cameraID;
    private Image image;

    public VideoImage(TimeData td, ID camera, Image image) {
        super(td);
        cameraID = camera;
        this.image = image;
    }

    public ID getCameraID() { return cameraID; }
    public Image getImage() { return image; }
}
