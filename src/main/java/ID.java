/*
 * Serializable holder for one identifier string, which is null unless given to the constructor or
 * set later.
 */
import java.io.Serializable;

public class ID implements Serializable {
    private String iDstring = null;

    public ID() { }

    public ID(String newIDstring) {
        iDstring = newIDstring;
    }

    public void setIDstring(String newIDstring) {
        iDstring = newIDstring;
    }

    public String getIDstring() {
        return iDstring;
    }
}
