/**
 * Passes itself to visitFirstElement, so the visitor gets the concrete element type.
 */
public abstract class FirstElement implements ElementMyVisitor {
//Referenz auf Visitor wird hier nötig weil doppelte Delegierung nutzen
    public void acceptMyVisitor(MyVisitor v) {
        v.visitFirstElement(this);
    }

}
