// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.util;

/** A mutable 3D size. */
public class DDimension3 {
    public double width, height, depth;

    public DDimension3(double width, double height, double depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }
}
