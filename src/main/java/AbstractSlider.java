import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps a list of observers and calls updateSlider(this) on each one when notifyObservers() runs.
 */
public abstract class AbstractSlider {
    private Vector observerAbstractSliderCollection = new Vector();

    /**
     * Every element must be an AbstractObserver and this a Slider, or a cast throws
     * ClassCastException.
     * Observers are notified in the order they were added.
     */
    public void notifyObservers() {
        Enumeration e = getObserversAbstractSlider().elements();
        while (e.hasMoreElements())
            ((AbstractObserver) e.nextElement()).updateSlider((Slider) this);
    }

    /**
     * This returns the live Vector, not a copy, so changes made through it affect later
     * notifications.
     */
    public Vector getObserversAbstractSlider() {
        return observerAbstractSliderCollection;
    }

    public void removeObserver(AbstractObserver o) {
        observerAbstractSliderCollection.removeElement(o);
    }

    /**
     * Duplicates are allowed; an observer added twice is notified twice, and removeObserver drops
     * only the first occurrence.
     */
    public void addObserver(AbstractObserver o) {
        observerAbstractSliderCollection.addElement(o);
    }

}
