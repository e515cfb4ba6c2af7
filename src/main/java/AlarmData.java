/**
 * Class for generating specific entity objects representing an Alarm occurrence.
 */
public class AlarmData extends TimeData {
    /**
     * The unique identification string of the <code>AlarmData</code> object's corresponding camera.
     */
    private ID cameraID = null;

    /**
     * An alarm description.
     */
    private String description = null;

    /**
     * Class for generating AlarmData objects.
     *
     * @see TimeData
     */
    public AlarmData() { }

    /**
     * Constructor for specifying a time object with
     * the stored and capable of further specialization.
     *
     * @param td <code>TimeData</code> object
     * @param camera <code>ID</code> specifying the originator camera
     * @param description <code>String</code> describing the alarm
     */
    public AlarmData(TimeData td, ID camera, String description) {
        // The time fields come from td through TimeData; the camera and description are set
        // afterwards.
        super(td);
        setCameraID(camera);
        setDescription(description);
    }

    /**
     * Constructor for hard-coding time values and storing.
     *
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @param second
     * @param milli milliseconds
     * @param camera <code>ID</code> specifying the originator camera
     * @param description <code>String</code> describing the alarm
     */
    public AlarmData(int year, int month, int day, int hour, int minute, int second, int milli, ID camera, String description) {
        // Month and the other values are passed to TimeData unchanged; their ranges are whatever
        // TimeData accepts.
        super(year, month, day, hour, minute, second, milli);
        setCameraID(camera);
        setDescription(description);
    }

    public void setDescription(String newDescription) {
        description = newDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setCameraID(ID id) {
        cameraID = id;
    }

    public ID getCameraID() {
        return cameraID;
    }

    public ID getID() {
        // Builds a key of the form camera-timestamp-millis, e.g. "cam1-<timestamp>-250". It throws
        // NullPointerException if no camera ID is set. DatabaseListener stores this key as the
        // row's first column.
        return new ID(getCameraID().getIDstring() + "-" + getTimestamp() + "-" + getMilliSec());
    }
}
