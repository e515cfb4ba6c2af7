/**
 * The state an AnOriginator keeps in its mementos.
 */
public class SomeState {
}
