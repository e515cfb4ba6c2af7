// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.util;

/** A mutable 2D point with double coordinates. */
public class DPoint {
    public double x, y;

    public DPoint() {
    }

    public DPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void move(DPoint p) {
        x = p.x;
        y = p.y;
    }

    public void move(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
