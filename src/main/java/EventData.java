/**
 * Class for generating specific entity objects representing an Event occurrence.
 */
public class EventData extends TimeData {
    /**
     * The unique identification string of the <code>EventData</code> object's corresponding component.
     */
    private ID componentID = null;

    /**
     * An event comment.
     */
    private String comment = null;

    /**
     * Class for generating EventData objects.
     *
     * @see TimeData
     */
    public EventData() { }

    /**
     * Constructor for specifying a time object with 
     * the stored and capable of further specialization.
     * 
     * @param td <code>TimeData</code> object
     * @param component <code>ID</code> specifying the originator component
     * @param comment <code>String</code> describing the event
     */
    public EventData(TimeData td, ID component, String comment) {
        super(td);
        setComment(comment);
        setComponentID(component);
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
     * @param component <code>ID</code> specifying the originator component
     * @param comment <code>String</code> describing the event
     */
    public EventData(int year, int month, int day, int hour, int minute, int second, int milli, ID component, String comment) {
        super(year, month, day, hour, minute, second, milli);
        setComment(comment);
        setComponentID(component);
    }

    public void setComment(String newComment) {
        comment = newComment;
    }

    public String getComment() {
        return comment;
    }

    public void setComponentID(ID id) {
        componentID = id;
    }

    public ID getComponentID() {
        return componentID;
    }

    public ID getID() {
        return new ID(getComponentID().getIDstring() + "-" + getTimestamp() + "-" + getMilliSec());
    }
}
