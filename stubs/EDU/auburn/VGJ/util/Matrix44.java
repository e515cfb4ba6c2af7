// Stand-in for the graph library EDU.auburn.VGJ, written from this project's use of it.
package EDU.auburn.VGJ.util;

/**
 * A 4x4 matrix, indexed matrix[row][col], applied to column vectors (translation in column 3).
 * scale is the zoom factor that goes with a view transform; the caller keeps it up to date.
 */
public class Matrix44 {
    public double[][] matrix = new double[4][4];
    public double scale = 1.0;

    /** A zero matrix. */
    public Matrix44() {
    }

    public Matrix44(Matrix44 m) {
        setTo(m);
    }

    /** this = this x m. */
    public void mult(Matrix44 m) {
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += matrix[i][k] * m.matrix[k][j];
                }
                r[i][j] = s;
            }
        }
        for (int i = 0; i < 4; i++) {
            System.arraycopy(r[i], 0, matrix[i], 0, 4);
        }
    }

    public void setTo(Matrix44 m) {
        for (int i = 0; i < 4; i++) {
            System.arraycopy(m.matrix[i], 0, matrix[i], 0, 4);
        }
        scale = m.scale;
    }
}
