// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.util;

/** A mutable 3D point with double coordinates; equal when its coordinates are. */
public class DPoint3 {
    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void move(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public void move(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void translate(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /** Replaces this point by m times the column vector (x, y, z, 1). */
    public void transform(Matrix44 m) {
        double[][] a = m.matrix;
        double nx = a[0][0] * x + a[0][1] * y + a[0][2] * z + a[0][3];
        double ny = a[1][0] * x + a[1][1] * y + a[1][2] * z + a[1][3];
        double nz = a[2][0] * x + a[2][1] * y + a[2][2] * z + a[2][3];
        x = nx;
        y = ny;
        z = nz;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        return p.x == x && p.y == y && p.z == z;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
