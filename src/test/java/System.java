/**
 * Test caller named System: USViewMail lets it route, approve and deliver. It hides
 * java.lang.System in the default-package tests.
 */
public class System {
    static void deliver(USViewMail m) {
        m.setRoute("r1");
        m.approve();
        m.deliver();
    }
}
