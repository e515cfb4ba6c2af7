// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.util.regex.Pattern;

import EDU.auburn.VGJ.util.DDimension;
import EDU.auburn.VGJ.util.DDimension3;
import EDU.auburn.VGJ.util.DPoint;
import EDU.auburn.VGJ.util.DPoint3;
import EDU.auburn.VGJ.util.Matrix44;

/**
 * A graph node: an id, an index in its graph, a label, a centre position, a bounding box, a shape
 * (0 oval, 1 rectangle), a label position (0 below, 1 inside, 2 centred) and the set of indices of
 * the nodes linked to it (its children).
 * <p>
 * Getters hand out fresh copies and setters copy values. The constructors, copyAttributes and the
 * GML code write the fields directly and call no overridable method, since subclasses are not
 * initialised yet (or not yet in a graph) when they run.
 */
public class Node {
    private static final Pattern LINE_BREAK = Pattern.compile(Pattern.quote("\\n"));

    /** The prototype that new nodes take their size, shape and label position from. */
    public static Node defaults = new Node();

    /** The label split into lines at each two-character sequence backslash n; never null. */
    protected String[] label_;
    protected double width_, height_;
    protected boolean isGroup_, groupActive_, inActiveGroup_;

    private double depth_;
    private Integer id_;
    int index_ = -1;
    private String label_text_ = "";
    private double x_, y_, z_;
    private int shape_;
    private int labelPosition_;
    private boolean selected_;
    private final Set children_ = new Set();
    private int lastChild_ = -1;
    private DPoint3 savedPosition_;
    private DDimension3 savedBox_;

    /** A node at the origin, not in a graph, with no id, an empty label and the default size. */
    public Node() {
        label_ = LINE_BREAK.split("", -1);
        if (defaults == null) {
            width_ = height_ = depth_ = 20.0;
        } else {
            width_ = defaults.width_;
            height_ = defaults.height_;
            depth_ = defaults.depth_;
            shape_ = defaults.shape_;
            labelPosition_ = defaults.labelPosition_;
        }
    }

    /** A node read from the attributes of a GML node list (as written by setGMLvalues). */
    public Node(GMLobject gml) {
        this();
        double id = gml.getNumber("id", -1);
        if (id >= 0) {
            id_ = Integer.valueOf((int) id);
        }
        label_text_ = gml.getString("label", "");
        label_ = LINE_BREAK.split(label_text_, -1);
        labelPosition_ = (int) gml.getNumber("labelPosition", labelPosition_);
        GMLobject graphics = gml.getGMLSubObject("graphics", GMLobject.GMLlist, false);
        if (graphics != null) {
            x_ = graphics.getNumber("x", x_);
            y_ = graphics.getNumber("y", y_);
            z_ = graphics.getNumber("z", z_);
            width_ = graphics.getNumber("w", width_);
            height_ = graphics.getNumber("h", height_);
            depth_ = graphics.getNumber("d", depth_);
            String type = graphics.getString("type", null);
            if (type != null) {
                shape_ = type.equals("rectangle") ? 1 : 0;
            }
        }
    }

    /** Writes id, label, label position, position, size and shape into a GML node list. */
    public void setGMLvalues(GMLobject gml) {
        if (id_ != null) {
            gml.add("id", GMLobject.GMLinteger, id_);
        }
        gml.add("label", GMLobject.GMLstring, label_text_);
        gml.add("labelPosition", GMLobject.GMLinteger, Integer.valueOf(labelPosition_));
        GMLobject graphics = gml.add("graphics", GMLobject.GMLlist, null);
        graphics.add("x", GMLobject.GMLreal, Double.valueOf(x_));
        graphics.add("y", GMLobject.GMLreal, Double.valueOf(y_));
        graphics.add("z", GMLobject.GMLreal, Double.valueOf(z_));
        graphics.add("w", GMLobject.GMLreal, Double.valueOf(width_));
        graphics.add("h", GMLobject.GMLreal, Double.valueOf(height_));
        graphics.add("d", GMLobject.GMLreal, Double.valueOf(depth_));
        graphics.add("type", GMLobject.GMLstring, shape_ == 1 ? "rectangle" : "oval");
    }

    /**
     * Copies position, size, shape and label position from another node. The id, index, label,
     * children and selection stay as they are.
     */
    public void copyAttributes(Node from) {
        x_ = from.x_;
        y_ = from.y_;
        z_ = from.z_;
        width_ = from.width_;
        height_ = from.height_;
        depth_ = from.depth_;
        shape_ = from.shape_;
        labelPosition_ = from.labelPosition_;
    }

    // ---- identity, index and label

    /** The id, or -1 when none has been set. */
    public int getId() {
        return id_ == null ? -1 : id_.intValue();
    }

    public void setId(int id) {
        id_ = Integer.valueOf(id);
    }

    /** The id, or null when none has been set. */
    public Integer getIdObject() {
        return id_;
    }

    /** The index in the graph's node list (-1 before insertion); kept after removal. */
    public int getIndex() {
        return index_;
    }

    /** The label as set, line breaks still written as backslash n. */
    public String getLabel() {
        return label_text_;
    }

    public void setLabel(String label) {
        label_text_ = label == null ? "" : label;
        label_ = LINE_BREAK.split(label_text_, -1);
    }

    // ---- geometry

    public DPoint getPosition() {
        return new DPoint(x_, y_);
    }

    public DPoint3 getPosition3() {
        return new DPoint3(x_, y_, z_);
    }

    /** Sets x and y; z is kept. */
    public void setPosition(DPoint p) {
        x_ = p.x;
        y_ = p.y;
    }

    public void setPosition(DPoint3 p) {
        x_ = p.x;
        y_ = p.y;
        z_ = p.z;
    }

    /** Sets x and y; z is kept. */
    public void setPosition(double x, double y) {
        x_ = x;
        y_ = y;
    }

    /** The size in model units. */
    public DDimension getBoundingBox() {
        return new DDimension(width_, height_);
    }

    public DDimension3 getBoundingBox3() {
        return new DDimension3(width_, height_, depth_);
    }

    /** Sets width and height; the depth is kept. */
    public void setBoundingBox(double width, double height) {
        width_ = width;
        height_ = height;
    }

    public void setBoundingBox(DDimension3 box) {
        width_ = box.width;
        height_ = box.height;
        depth_ = box.depth;
    }

    /** 0 for an oval, 1 for a rectangle. */
    public int getShape() {
        return shape_;
    }

    public void setShape(int shape) {
        shape_ = shape;
    }

    /** 0 below the shape, 1 inside it, 2 centred on the node. */
    public int getLabelPosition() {
        return labelPosition_;
    }

    /** Sets the label position by name: "Below", "Inside" or "Center"; other names are ignored. */
    public void setLabelPosition(String position) {
        if ("Below".equalsIgnoreCase(position)) {
            labelPosition_ = 0;
        } else if ("Inside".equalsIgnoreCase(position)) {
            labelPosition_ = 1;
        } else if ("Center".equalsIgnoreCase(position)) {
            labelPosition_ = 2;
        }
    }

    // ---- selection, visibility, children

    public boolean getSelected() {
        return selected_;
    }

    public void setSelected(boolean selected) {
        selected_ = selected;
    }

    public boolean isVisible() {
        return !inActiveGroup_;
    }

    /** Marks the node at the given index as linked to this one. */
    public void setChild(int index) {
        children_.add(index);
    }

    void removeChild(int index) {
        children_.remove(index);
    }

    /** The smallest child index, or -1 when there is none; starts the walk of nextChild. */
    public int firstChild() {
        lastChild_ = children_.first();
        return lastChild_;
    }

    /** The smallest child index greater than the one returned last, or -1 at the end. */
    public int nextChild() {
        if (lastChild_ < 0) {
            return -1;
        }
        lastChild_ = children_.after(lastChild_);
        return lastChild_;
    }

    public boolean hasChild(Node node) {
        return children_.contains(node.getIndex());
    }

    /** The live set of child indices. */
    public Set getChildren() {
        return children_;
    }

    // ---- interaction

    /** Remembers position and size; slide and scale work relative to them. */
    public void saveState() {
        savedPosition_ = new DPoint3(x_, y_, z_);
        savedBox_ = new DDimension3(width_, height_, depth_);
    }

    /**
     * Moves the node by (dx, dy) screen pixels from the saved position: the saved position is
     * taken to the screen with view, offset, and taken back to the model with move.
     */
    public void slide(Matrix44 move, Matrix44 view, int dx, int dy) {
        if (savedPosition_ == null) {
            saveState();
        }
        DPoint3 p = new DPoint3(savedPosition_);
        p.transform(view);
        p.translate(dx, dy, 0.0);
        p.transform(move);
        x_ = p.x;
        y_ = p.y;
        z_ = p.z;
    }

    /** Sets the size to the saved size times the given factors. */
    public void scale(double sx, double sy, double sz) {
        if (savedBox_ == null) {
            saveState();
        }
        width_ = savedBox_.width * sx;
        height_ = savedBox_.height * sy;
        depth_ = savedBox_.depth * sz;
    }

    /**
     * The point where the line from the centre towards p (model coordinates) leaves the outline
     * of the node; p itself when p lies inside.
     */
    public DPoint3 intersectWithLineTo(DPoint3 p, boolean xyPlane, int quality) {
        double dx = p.x - x_, dy = p.y - y_, dz = p.z - z_;
        double a = width_ / 2.0, b = height_ / 2.0;
        if ((dx == 0 && dy == 0) || a <= 0 || b <= 0) {
            return new DPoint3(x_, y_, z_);
        }
        double t;
        if (shape_ == 1) {
            t = 1.0 / Math.max(Math.abs(dx) / a, Math.abs(dy) / b);
        } else {
            t = 1.0 / Math.sqrt((dx / a) * (dx / a) + (dy / b) * (dy / b));
        }
        if (t > 1.0) {
            t = 1.0;
        }
        return new DPoint3(x_ + dx * t, y_ + dy * t, z_ + dz * t);
    }

    // ---- drawing and PostScript

    /** Draws the shape, and the label when quality is above 0, in screen space. */
    public void draw(Component c, Graphics g, Matrix44 t, int quality) {
        if ((isGroup_ && !groupActive_) || inActiveGroup_) {
            return;
        }
        DPoint3 p = getPosition3();
        p.transform(t);
        int w = (int) Math.max(1.0, width_ * t.scale);
        int h = (int) Math.max(1.0, height_ * t.scale);
        int x = (int) p.x - w / 2, y = (int) p.y - h / 2;
        g.setColor(Color.white);
        if (shape_ == 1) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillOval(x, y, w, h);
        }
        g.setColor(selected_ ? Color.red : Color.black);
        if (shape_ == 1) {
            g.drawRect(x, y, w, h);
        } else {
            g.drawOval(x, y, w, h);
        }
        if (quality <= 0) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int line = fm.getHeight();
        int ly = labelPosition_ == 0 ? y + h + fm.getAscent() + 1
                : (int) p.y - line * label_.length / 2 + fm.getAscent();
        g.setColor(Color.black);
        for (int i = 0; i < label_.length; i++) {
            g.drawString(label_[i], (int) p.x - fm.stringWidth(label_[i]) / 2, ly + i * line);
        }
    }

    /**
     * PostScript for this node in the form the EPS prologue expects: edge and fill colour, centre,
     * size and shape procedure, then the label lines, anchor, mode, font colour and "label".
     */
    public String toPS(Matrix44 t) {
        DPoint3 p = getPosition3();
        p.transform(t);
        double w = Math.max(1.0, width_ * t.scale);
        double h = Math.max(1.0, height_ * t.scale);
        StringBuilder sb = new StringBuilder();
        sb.append("0 0 0 1 1 1 ").append(PSnum_(p.x)).append(PSnum_(p.y)).append(PSnum_(w)).append(PSnum_(h));
        sb.append(shape_ == 1 ? "rectangle\n" : "ellipse\n");
        sb.append("[\n");
        for (int i = 0; i < label_.length; i++) {
            sb.append("  (").append(psString_(label_[i])).append(")\n");
        }
        sb.append("]\n");
        if (labelPosition_ == 0) {
            sb.append(PSnum_(p.x)).append(PSnum_(p.y + h / 2.0)).append("0 ");
        } else if (labelPosition_ == 2) {
            sb.append(PSnum_(p.x)).append(PSnum_(p.y)).append("1 ");
        } else {
            sb.append(PSnum_(p.x)).append(PSnum_(p.y)).append(PSnum_(w)).append(PSnum_(h)).append("2 ");
        }
        sb.append("0 0 0  label\n\n");
        return sb.toString();
    }

    /** A PostScript number followed by a space; a negative one as its absolute value and "neg". */
    protected static String PSnum_(double num) {
        if (num > 0.0) {
            return String.valueOf(num) + " ";
        } else if (num < 0.0) {
            return String.valueOf(-num) + " neg ";
        }
        return "0 ";
    }

    /** Text escaped for use inside a PostScript string (the parentheses are not added). */
    protected String psString_(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' || ch == '(' || ch == ')') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** The w*h pixels of the image as ARGB ints, row by row; null when they cannot be read. */
    public static int[] getImagePixels(Image image, int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] pixels = new int[w * h];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);
        try {
            if (!grabber.grabPixels()) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        return pixels;
    }
}
