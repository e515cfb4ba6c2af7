/**
 * The user side of the mail example: USViewMail lets a class named User write and send.
 */
public class User {
    static String write(USViewMail m, String text) {
        m.setContent(text);
        m.setReceiver("bob");
        m.setOriginator("ann");
        m.send();
        return m.getContent();
    }
}
