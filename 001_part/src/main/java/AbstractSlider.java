import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps a list of observers and calls update(this) on each one when notifyObservers() runs.
 */
public abstract class AbstractSlider {
    private Vector observerAbstractSliderCollection = new Vector();

    /**
     * Every element must be an ObserverAbstractSlider, or the cast throws ClassCastException.
     * Observers are notified in the order they were added.
     */
    public void notifyObservers() {
        Enumeration e = getObserversAbstractSlider().elements();
        while (e.hasMoreElements())
            ((ObserverAbstractSlider) e.nextElement()).update(this);
    }

    /**
     * This returns the live Vector, not a copy, so changes made through it affect later
     * notifications.
     */
    public Vector getObserversAbstractSlider() {
        return observerAbstractSliderCollection;
    }

    public void removeObserver(ObserverAbstractSlider o) {
        observerAbstractSliderCollection.removeElement(o);
    }

    /**
     * Duplicates are allowed; an observer added twice is notified twice, and removeObserver drops
     * only the first occurrence.
     */
    public void addObserver(ObserverAbstractSlider o) {
        observerAbstractSliderCollection.addElement(o);
    }

}
