/**
 * Memento of an AnOriginator; holds the state reference, not a copy.
 */
public class Mem1 {
    private SomeState state;

    public SomeState getSomeState() { return state; }
    public void setSomeState(SomeState s) { state = s; }
}
