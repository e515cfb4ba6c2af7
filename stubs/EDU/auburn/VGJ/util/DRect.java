// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.util;

/** A rectangle given by its corner (x, y) and its size. */
public class DRect {
    public double x, y, width, height;

    public DRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
