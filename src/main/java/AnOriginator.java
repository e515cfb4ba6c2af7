/**
 * Keeps one state reference, hands it out through a new Mem1 or Mem2, and takes it back in through
 * setMem1 or setMem2.
 */
public abstract class AnOriginator {
    private SomeState internalSomeState;

    public Mem1 createMem1() {
        Mem1 m = new Mem1();
        m.setSomeState(internalSomeState);
        return m;
    }

    public Mem2 createMem2() {
        Mem2 m = new Mem2();
        m.setSomeState(internalSomeState);
        return m;
    }

    public void setMem2(Mem2 m) { internalSomeState = m.getSomeState(); }

    public void setMem1(Mem1 m) { internalSomeState = m.getSomeState(); }
}
