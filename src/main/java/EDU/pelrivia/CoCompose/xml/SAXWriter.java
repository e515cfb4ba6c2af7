package EDU.pelrivia.CoCompose.xml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes SAX events back out as indented XML. Each tag is printed without its final '>', and the
 * next event supplies it. This lets an element with no content end as "/>". setOutputStream must
 * be called before any event.
 */
public class SAXWriter extends DefaultHandler {
    private int indent = 0;
    // The name of a start tag still waiting for its '>'. An end tag, declaration or processing
    // instruction still waiting for it is marked by a string that no element name can equal,
    // and null means nothing is waiting, as after text.
    private String lastElement = null;
    private PrintWriter out;
    private String charset = "UTF-8";

    /**
     * Receive notification of a processing instruction.
     */
    public void processingInstruction(String target, String data) {
        closePending();
        printIndent();
        out.print("<?" + target);
        if (data != null && data.length() > 0) {
            out.print(' ' + data);
        }
        out.print('?');
        out.flush();
        lastElement = "?" + target;
    }

    /**
     * Receive notification of the beginning of the document.
     */
    public void startDocument() {
        // The declaration is left open, and the next event prints its '>'.
        out.print("<?xml version=\"1.0\" encoding=\"" + getCharset() + "\"?");
        out.flush();
        lastElement = "?xml";
    }

    /**
     * Receive notification of the beginning of an element.
     */
    public void startElement(String uri, String local, String raw,
                             Attributes attrs) {
        closePending();
        printIndent();
        out.print('<' + raw);
        printAttributes(attrs);
        out.flush();
        indent++;
        lastElement = raw;
    }

    /**
     * Receive notification of character data inside an element.
     */
    public void characters(char ch[], int start, int length) {
        // A start tag is still pending, so close it before the text.
        if (lastElement != null) {
            out.println('>');
            printIndent();
            lastElement = null;
        }
        out.print(normalize(new String(ch, start, length)));
        out.flush();
    }

    /**
     * Receive notification of ignorable whitespace in element content.
     */
    public void ignorableWhitespace(char ch[], int start, int length) {
        characters(ch, start, length);
    }

    /**
     * Receive notification of the end of an element.
     */
    public void endElement(String uri, String local, String raw) {
        indent--;

        if (lastElement != null) {
            // No content came since the start tag, so '/' turns it into an empty element.
            if (lastElement.equals(raw)) {
                out.print('/');
            } else {
                out.println('>');
                printIndent();
                out.print("</" + raw);
            }
        } else {
            // The last output was text, so the end tag goes on a new line.
            out.println();
            printIndent();
            out.print("</" + raw);
        }
        lastElement = "/" + raw;
        out.flush();
    }

    /**
     * Receive notification of the end of the document.
     */
    public void endDocument() {
        // Supplies the '>' still pending after the last end tag.
        indent--;
        if (lastElement != null) {
            out.println('>');
            out.flush();
        }
    }

    /**
     * Receive notification of a notation declaration.
     */
    public void notationDecl(String name, String pubid, String sysid) {
        closePending();
        printIndent();
        out.print("<!DOCTYPE " + name);
        if (pubid != null) {
            out.print(" PUBLIC \"" + pubid + "\"");
        }
        if (sysid != null) {
            // After a public id the system id follows without a keyword.
            out.print((pubid != null ? " \"" : " SYSTEM \"") + sysid + "\"");
        }
        out.flush();
        lastElement = "!DOCTYPE";
    }

    /**
     * Supplies the '>' of a tag or declaration that is still pending, then starts a new line.
     */
    private void closePending() {
        if (lastElement != null) {
            out.print('>');
        }
        out.println();
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String s) throws UnsupportedEncodingException {
        // throws if the charset is not supported
        new OutputStreamWriter(new ByteArrayOutputStream(), s);
        charset = s;
    }

    public void setOutputStream(OutputStream outputStream) {
        try {
            // getCharset is either UTF-8, which every Java platform supports, or a value that
            // setCharset has checked.
            out = new PrintWriter(new OutputStreamWriter(outputStream, getCharset()));
        } catch (UnsupportedEncodingException e) { /* Should never happen */ }
    }

    private void printIndent() {
        for (int i = 0; i < indent; i++) {
            out.print("  ");
        }
    }

    /**
     * Normalize the string
     */
    private String normalize(String s) {
        // Escapes the markup characters and the double quote used around attribute values. A null
        // string gives "".
        StringBuffer str = new StringBuffer();

        int len = (s != null) ? s.length() : 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': {
                    str.append("&lt;");
                    break;
                }
                case '>': {
                    str.append("&gt;");
                    break;
                }
                case '&': {
                    str.append("&amp;");
                    break;
                }
                case '"': {
                    str.append("&quot;");
                    break;
                }
                case '\r':
                case '\n': {
                    // CR and LF become numeric references so that line breaks in attribute values
                    // survive parsing. For example, '\n' becomes "&#10;".
                    str.append("&#");
                    str.append(Integer.toString(ch));
                    str.append(';');
                    break;
                }
                default: {
                    str.append(ch);
                }
            }
        }
        return str.toString();
    }

    private void printAttributes(Attributes attrs) {
        if (attrs != null) {
            int len = attrs.getLength();
            for (int i = 0; i < len; i++) {
                printAttribute(attrs.getQName(i), attrs.getValue(i));
            }
        }
    }

    private void printAttribute(String name, String value) {
        out.print(' ' + name + "=\"" + normalize(value) + '"');
    }
}
