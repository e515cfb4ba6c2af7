// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Splits GML text into tokens: keys, integers, reals, quoted strings, "[" and "]". The stream is
 * read as ISO-8859-1. In strings, &quot; and &amp; stand for '"' and '&'.
 */
public class GMLlexer {
    static final int EOF = 0, KEY = 1, INTEGER = 2, REAL = 3, STRING = 4, OPEN = 5, CLOSE = 6;

    private final Reader in_;
    private int peek_ = -2;

    /** The text of the last KEY, INTEGER, REAL or STRING token. */
    String text;

    public GMLlexer(InputStream in) {
        in_ = new InputStreamReader(in, StandardCharsets.ISO_8859_1);
    }

    private int read() throws IOException {
        if (peek_ != -2) {
            int c = peek_;
            peek_ = -2;
            return c;
        }
        return in_.read();
    }

    /** Reads the next token and returns its kind. */
    int next() throws IOException {
        int c = read();
        while (c != -1 && Character.isWhitespace((char) c)) {
            c = read();
        }
        if (c == -1) {
            return EOF;
        }
        if (c == '[') {
            return OPEN;
        }
        if (c == ']') {
            return CLOSE;
        }
        StringBuilder sb = new StringBuilder();
        if (c == '"') {
            for (c = read(); c != '"'; c = read()) {
                if (c == -1) {
                    throw new IOException("GML: unterminated string");
                }
                sb.append((char) c);
            }
            text = sb.toString().replace("&quot;", "\"").replace("&amp;", "&");
            return STRING;
        }
        while (c != -1 && !Character.isWhitespace((char) c) && c != '[' && c != ']' && c != '"') {
            sb.append((char) c);
            c = read();
        }
        peek_ = c;
        text = sb.toString();
        char first = text.charAt(0);
        if (Character.isLetter(first) || first == '_') {
            return KEY;
        }
        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return REAL;
        }
        return INTEGER;
    }
}
