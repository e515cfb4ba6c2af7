/**
 * Test caller named User: USViewMail lets it write, send and read the content.
 */
public class User {
    static String write(USViewMail m) {
        m.setContent("hello");
        m.setReceiver("bob");
        m.send();
        return m.getContent();
    }
}
