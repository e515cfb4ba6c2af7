/**
 * Callback contract whose one method, visitFirstElement, receives a FirstElement to handle.
 */
public interface MyVisitor {
    public void visitFirstElement(FirstElement e);
}
