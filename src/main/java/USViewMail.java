/*
 * Lets each email operation run only for a caller of a certain class, found by reading a fresh
 * stack trace. Route, approval and delivery need a class named System. Content, receiver,
 * originator, send and reply need one named User. A refused call prints to standard error and does
 * nothing.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class USViewMail extends AbstractEmail {
    public boolean systemView() {
        String callerName = "", temp;
        Exception e = new Exception();
        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        try {
            e.printStackTrace(p);
            p.flush();
            p.close();

            BufferedReader b = new BufferedReader(new StringReader(s.toString()));
            // Skips the exception line and the frames of systemView and of the guarded method that
            // called it, so the fourth line is that method's caller.
            b.readLine();
            b.readLine();
            b.readLine();
            temp = b.readLine();
            // A frame such as "at pkg.Caller.run(Caller.java:5)" keeps the text between "at " and
            // '(', or up to the end when there is no '('.
            if (temp.indexOf('(') != -1)
                temp = temp.substring(temp.indexOf("at ")+3, temp.indexOf('('));
            else
                temp = temp.substring(temp.indexOf("at ")+3);
            // Keeps the text before the last '.': "pkg.Caller.run" becomes "pkg.Caller".
            callerName = temp.substring(0, temp.lastIndexOf('.'));
        }
        catch (IOException ee) {
            // If reading fails, callerName stays empty, so the check returns false.
            ee.printStackTrace();
        }
        // The full class name must be exactly System, so a class named x.System fails.
        return (callerName.equals("System"));
    }

    /**
     * Same stack walk as systemView, but the caller's full class name must be User.
     */
    public boolean userView() {
        String callerName = "", temp;
        Exception e = new Exception();
        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        try {
            e.printStackTrace(p);
            p.flush();
            p.close();

            BufferedReader b = new BufferedReader(new StringReader(s.toString()));
            b.readLine();
            b.readLine();
            b.readLine();
            temp = b.readLine();
            if (temp.indexOf('(') != -1)
                temp = temp.substring(temp.indexOf("at ")+3, temp.indexOf('('));
            else
                temp = temp.substring(temp.indexOf("at ")+3);
            callerName = temp.substring(0, temp.lastIndexOf('.'));
        }
        catch (IOException ee) {
            ee.printStackTrace();
        }
        return (callerName.equals("User"));
    }

    /**
     * A refused call leaves the route unchanged.
     */
    public void setRoute(String s) {
        if (systemView())
            super.setRoute(s);
        else
            System.err.println("setRoute not allowed");
    }

    public void approve() {
        if (systemView())
            super.approve();
        else
            System.err.println("approve not allowed");
    }

    public void deliver() {
        if (systemView())
            super.deliver();
        else
            System.err.println("deliver not allowed");
    }

    /**
     * A refused read returns null, the same as content that was never set.
     */
    public String getContent() {
        if (userView())
            return super.getContent();
        else {
            System.err.println("getContent not allowed");
            return null;
        }
    }

    public void setReceiver(String s) {
        if (userView())
            super.setReceiver(s);
        else
            System.err.println("setReceiver not allowed");
    }

    public void setContent(String s) {
        if (userView())
            super.setContent(s);
        else
            System.err.println("setContent not allowed");
    }

    public void send() {
        if (userView())
            super.send();
        else
            System.err.println("send not allowed");
    }

    public void setOriginator(String s) {
        if (userView())
            super.setOriginator(s);
        else
            System.err.println("setOriginator not allowed");
    }

    public void reply() {
        if (userView())
            super.reply();
        else
            System.err.println("reply not allowed");
    }
}
