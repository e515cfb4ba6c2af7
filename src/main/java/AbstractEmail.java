/**
 * Holds an email's route, receiver, originator and content in plain fields with getters and
 * setters. approve and deliver each set their own flag to true and print one line, while send and
 * reply only print. No setter checks its input, so null is stored as given.
 */
public abstract class AbstractEmail {
    private String route, receiver, originator;
    /**
     * Both flags start false, and no method here sets them back, so once set they stay true.
     */
    private boolean approved, delivered;
    private String content;
    
    public void setContent(String content) { this.content = content; }
    public String  getContent() { return content; }
    public boolean isApproved() { return approved; }
    public boolean isDelivered() { return delivered; }
    public void send() { System.out.println("Message sent"); }
    public void approve() { approved = true; System.out.println("Message approved"); }
    public void deliver() { delivered = true; System.out.println("Message delivered"); }
    public void reply() { System.out.println("Message replied"); }
    public String getOriginator() { return originator; }
    public void setOriginator(String originator) { this.originator = originator; }
    public void setReceiver(String receiver) { this.receiver = receiver; }
    public String getReceiver() { return receiver; }
    public String getRoute() { return route; }
    public void setRoute(String route) { this.route = route; }
}
