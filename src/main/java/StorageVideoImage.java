import java.awt.Image;

/**
 * A camera image as DatabaseListener stores it: a row keyed by getID() and a file of that name.
 */
public class StorageVideoImage extends VideoImage {
    public StorageVideoImage(TimeData td, ID camera, Image image) {
        super(td, camera, image);
    }

    /**
     * Key of the form camera-timestamp-millis, as in AlarmData.
     */
    public ID getID() {
        return new ID(getCameraID().getIDstring() + "-" + getTimestamp() + "-" + getMilliSec());
    }
}
