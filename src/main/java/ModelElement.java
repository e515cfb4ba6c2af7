import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A named model element that announces its changes to property change listeners.
 */
public class ModelElement {
    private String name;
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public void setName(String n) { name = n; }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    protected void firePropertyChange(PropertyChangeEvent e) {
        changes.firePropertyChange(e);
    }
}
