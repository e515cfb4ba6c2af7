// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.graph;

import java.awt.Color;
import java.awt.Graphics;

import EDU.auburn.VGJ.util.DPoint3;
import EDU.auburn.VGJ.util.Matrix44;

/**
 * An edge from a tail node to a head node through a list of bend points (model coordinates,
 * never null). An edge does not add itself to a graph.
 */
public class Edge {
    public boolean selected;

    private final Node tail_, head_;
    private final DPoint3[] points_;
    private DPoint3[] saved_;

    /** An edge through the given points; the array and its points are used as they are. */
    public Edge(Node tail, Node head, DPoint3[] points) {
        tail_ = tail;
        head_ = head;
        points_ = points == null ? new DPoint3[0] : points;
    }

    /** An edge through the points of a GML edge list (as written by setGMLvalues). */
    public Edge(Node tail, Node head, GMLobject gml) {
        this(tail, head, readPoints(gml));
    }

    /** An edge through copies of the points of another edge. */
    public Edge(Node tail, Node head, Edge from) {
        this(tail, head, copy(from.points_));
    }

    private static DPoint3[] copy(DPoint3[] points) {
        DPoint3[] result = new DPoint3[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new DPoint3(points[i]);
        }
        return result;
    }

    private static DPoint3[] readPoints(GMLobject gml) {
        GMLobject graphics = gml.getGMLSubObject("graphics", GMLobject.GMLlist, false);
        GMLobject line = graphics == null ? null : graphics.getGMLSubObject("Line", GMLobject.GMLlist, false);
        if (line == null) {
            return new DPoint3[0];
        }
        DPoint3[] points = new DPoint3[line.children().size()];
        for (int i = 0; i < points.length; i++) {
            GMLobject point = line.children().get(i);
            points[i] = new DPoint3(point.getNumber("x", 0), point.getNumber("y", 0), point.getNumber("z", 0));
        }
        return points;
    }

    public Node tail() {
        return tail_;
    }

    public Node head() {
        return head_;
    }

    /** The bend points between tail and head (the live array). */
    public DPoint3[] points() {
        return points_;
    }

    /** Writes the bend points into a GML edge list as graphics [ Line [ point [ x y z ] ... ] ]. */
    public void setGMLvalues(GMLobject gml) {
        GMLobject line = gml.add("graphics", GMLobject.GMLlist, null).add("Line", GMLobject.GMLlist, null);
        for (DPoint3 p : points_) {
            GMLobject point = line.add("point", GMLobject.GMLlist, null);
            point.add("x", GMLobject.GMLreal, Double.valueOf(p.x));
            point.add("y", GMLobject.GMLreal, Double.valueOf(p.y));
            point.add("z", GMLobject.GMLreal, Double.valueOf(p.z));
        }
    }

    /** Remembers the bend points; slide works relative to them. */
    public void saveState() {
        saved_ = copy(points_);
    }

    /**
     * Moves every bend point by (dx, dy) screen pixels from its saved place, changing the point
     * objects in place.
     */
    public void slide(Matrix44 move, Matrix44 view, int dx, int dy) {
        if (saved_ == null || saved_.length != points_.length) {
            saveState();
        }
        for (int i = 0; i < points_.length; i++) {
            DPoint3 p = new DPoint3(saved_[i]);
            p.transform(view);
            p.translate(dx, dy, 0.0);
            p.transform(move);
            points_[i].move(p);
        }
    }

    /** The screen points of the edge: from the tail's outline through the bends to the head's. */
    private DPoint3[] screenPath(Matrix44 t, boolean xyPlane, int quality) {
        int n = points_.length;
        DPoint3[] path = new DPoint3[n + 2];
        path[0] = tail_.intersectWithLineTo(n > 0 ? points_[0] : head_.getPosition3(), xyPlane, quality);
        path[n + 1] = head_.intersectWithLineTo(n > 0 ? points_[n - 1] : tail_.getPosition3(), xyPlane, quality);
        for (int i = 0; i < n; i++) {
            path[i + 1] = new DPoint3(points_[i]);
        }
        for (DPoint3 p : path) {
            p.transform(t);
        }
        return path;
    }

    /** Draws the edge as a polyline in screen space, red when selected. */
    public void draw(Graphics g, Matrix44 t, boolean xyPlane, int quality) {
        DPoint3[] path = screenPath(t, xyPlane, quality);
        g.setColor(selected ? Color.red : Color.black);
        for (int i = 1; i < path.length; i++) {
            g.drawLine((int) path[i - 1].x, (int) path[i - 1].y, (int) path[i].x, (int) path[i].y);
        }
    }

    /** The edge as a stroked PostScript path in screen coordinates. */
    public String toPS(Matrix44 t, boolean xyPlane) {
        DPoint3[] path = screenPath(t, xyPlane, 1);
        StringBuilder sb = new StringBuilder("newpath\n");
        for (int i = 0; i < path.length; i++) {
            sb.append(Node.PSnum_(path[i].x)).append(Node.PSnum_(path[i].y));
            sb.append(i == 0 ? "moveto\n" : "lineto\n");
        }
        sb.append("0 setgray\nstroke\n\n");
        return sb.toString();
    }
}
