/*
 * Sets the name, then fires a "name" property change with null as the old value.
 */
import java.beans.PropertyChangeEvent;

public class ObservedModelElement extends ModelElement implements AbstractModelElement {
    public void setName(String n) {
        super.setName(n);
        firePropertyChange(new PropertyChangeEvent(this, "name", null, n));
    }
}
