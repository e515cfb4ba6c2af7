/**
 * Callback contract whose one method, visitNamespace, receives a Namespace to handle.
 */
public interface ModelVisitor {
    public void visitNamespace(Namespace n);
}
