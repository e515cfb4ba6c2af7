/**
 * Declares acceptMyVisitor, through which an element receives a MyVisitor.
 */
public interface ElementMyVisitor {
    public void acceptMyVisitor(MyVisitor v);
}
