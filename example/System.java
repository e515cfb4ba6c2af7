/**
 * The system side of the mail example: USViewMail lets a class named System route, approve and
 * deliver. Compiled apart from the library, since it hides java.lang.System.
 */
public class System {
    static void deliver(USViewMail m) {
        m.setRoute("mailhost");
        m.approve();
        m.deliver();
    }
}
