/*
 * Model element that keeps a list of observed elements and calls visitNamespace with itself when
 * visited. Duplicates may be added, and removeElement drops only the first match.
 */
import java.util.Vector;

public abstract class Namespace extends ObservedModelElement implements VisitedElement {
    private Vector observedModelElementCollection = new Vector();

    public void acceptModelVisitor(ModelVisitor v) {
        v.visitNamespace(this);
    }

    public Vector getElements() { return observedModelElementCollection; }

    public void addElement(ObservedModelElement o) {
        observedModelElementCollection.addElement(o);
    }

    public void removeElement(ObservedModelElement o) {
        observedModelElementCollection.removeElement(o);
    }

}
