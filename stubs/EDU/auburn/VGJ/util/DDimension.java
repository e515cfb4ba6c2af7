// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.util;

/** A mutable 2D size. */
public class DDimension {
    public double width, height;

    public DDimension(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
