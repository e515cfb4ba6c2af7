/**
 * An element that calls back a ModelVisitor's method for its own type.
 */
public interface VisitedElement {
    public void acceptModelVisitor(ModelVisitor v);
}
