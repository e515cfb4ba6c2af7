/**
 * A type that can be named through setName, and nothing more.
 */
public interface AbstractModelElement {
    public void setName(String n);
}
