// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A GML key with its value: an integer, a real, a string, or a list of further GML objects.
 * A parsed root object has no key and holds the top-level pairs.
 */
public class GMLobject {
    public static final int GMLinteger = 1, GMLreal = 2, GMLlist = 3, GMLstring = 4;

    private final String key_;
    private final int type_;
    private Object value_;

    /** An empty object; a list when type is 3. */
    public GMLobject(String key, int type) {
        key_ = key;
        type_ = type;
        if (type == GMLlist) {
            value_ = new ArrayList<GMLobject>();
        }
    }

    /**
     * Parses key-value pairs into a list: up to the end of input for a root object (parent null),
     * or up to the closing "]" of a nested list.
     */
    public GMLobject(GMLlexer lexer, GMLobject parent) throws IOException {
        this(null, GMLlist);
        parse(lexer, parent != null);
    }

    private void parse(GMLlexer lexer, boolean nested) throws IOException {
        while (true) {
            int token = lexer.next();
            if (token == GMLlexer.EOF || token == GMLlexer.CLOSE) {
                if (nested != (token == GMLlexer.CLOSE)) {
                    throw new IOException("GML: unbalanced brackets");
                }
                return;
            }
            if (token != GMLlexer.KEY) {
                throw new IOException("GML: key expected before " + lexer.text);
            }
            String key = lexer.text;
            GMLobject child;
            token = lexer.next();
            if (token == GMLlexer.INTEGER) {
                child = new GMLobject(key, GMLinteger);
                child.value_ = Integer.valueOf(lexer.text);
            } else if (token == GMLlexer.REAL) {
                child = new GMLobject(key, GMLreal);
                child.value_ = Double.valueOf(lexer.text);
            } else if (token == GMLlexer.STRING) {
                child = new GMLobject(key, GMLstring);
                child.value_ = lexer.text;
            } else if (token == GMLlexer.OPEN) {
                child = new GMLobject(key, GMLlist);
                child.parse(lexer, true);
            } else {
                throw new IOException("GML: value expected for " + key);
            }
            children().add(child);
        }
    }

    @SuppressWarnings("unchecked")
    List<GMLobject> children() {
        return (List<GMLobject>) value_;
    }

    /**
     * The first direct child with this key and type. When there is none, a new empty one is
     * appended if create is true, else null is returned.
     */
    public GMLobject getGMLSubObject(String key, int type, boolean create) {
        for (GMLobject child : children()) {
            if (child.type_ == type && key.equals(child.key_)) {
                return child;
            }
        }
        return create ? add(key, type, null) : null;
    }

    /** Appends a child with the given key, type and value (ignored for lists). */
    GMLobject add(String key, int type, Object value) {
        GMLobject child = new GMLobject(key, type);
        if (type != GMLlist) {
            child.value_ = value;
        }
        children().add(child);
        return child;
    }

    /** The number held by the first integer or real child with this key, or dflt. */
    double getNumber(String key, double dflt) {
        for (GMLobject child : children()) {
            if (key.equals(child.key_) && (child.type_ == GMLinteger || child.type_ == GMLreal)) {
                return ((Number) child.value_).doubleValue();
            }
        }
        return dflt;
    }

    /** The text of the first string child with this key, or dflt. */
    String getString(String key, String dflt) {
        GMLobject child = getGMLSubObject(key, GMLstring, false);
        return child == null ? dflt : (String) child.value_;
    }

    /** This object as GML text, its own key included, starting at the given indentation. */
    public String toString(int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, indent);
        return sb.toString();
    }

    public String toString() {
        return toString(0);
    }

    private void write(StringBuilder sb, int indent) {
        if (key_ == null) {
            for (GMLobject child : children()) {
                child.write(sb, indent);
            }
            return;
        }
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
        sb.append(key_).append(' ');
        if (type_ == GMLlist) {
            sb.append("[\n");
            for (GMLobject child : children()) {
                child.write(sb, indent + 1);
            }
            for (int i = 0; i < indent; i++) {
                sb.append("  ");
            }
            sb.append("]");
        } else if (type_ == GMLstring) {
            sb.append('"').append(((String) value_).replace("&", "&amp;").replace("\"", "&quot;")).append('"');
        } else {
            sb.append(value_);
        }
        sb.append('\n');
    }
}
