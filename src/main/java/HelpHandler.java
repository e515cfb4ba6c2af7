/**
 * Chain of handlers: handleHelp passes the call to the successor and stops when none is set.
 */
public abstract class HelpHandler {
    private HelpHandler successor;

    public void handleHelp() {
        if (successor!=null)
            successor.handleHelp();
    }

    public HelpHandler getSuccessorHelpHandler() { return successor; }
    public void setSuccessorHelpHandler(HelpHandler h) { successor = h; }
}
