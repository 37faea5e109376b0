/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Transform {
    // row-major 4x4 matrix
    final float[] matrix = new float[16];

    public Transform() {
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1;
    }

    /** Multiplies each 4-component column vector in the array by this matrix. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int v = 0; v < vectors.length; v += 4) {
            float[] in = {vectors[v], vectors[v + 1], vectors[v + 2], vectors[v + 3]};
            for (int row = 0; row < 4; row++) {
                vectors[v + row] = matrix[row * 4] * in[0] + matrix[row * 4 + 1] * in[1] + matrix[row * 4 + 2] * in[2] + matrix[row * 4 + 3] * in[3];
            }
        }
    }

    /** Inverts the matrix by Gauss-Jordan elimination. */
    public void invert() {
        float[] a = (float[]) matrix.clone();
        float[] inv = new float[16];
        inv[0] = inv[5] = inv[10] = inv[15] = 1;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0) {
                throw new ArithmeticException("matrix cannot be inverted");
            }
            swapRows(a, col, pivot);
            swapRows(inv, col, pivot);
            float scale = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= scale;
                inv[col * 4 + k] /= scale;
            }
            for (int row = 0; row < 4; row++) {
                float factor = a[row * 4 + col];
                if (row != col && factor != 0) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        inv[row * 4 + k] -= factor * inv[col * 4 + k];
                    }
                }
            }
        }
        System.arraycopy(inv, 0, matrix, 0, 16);
    }

    /** this = other * this */
    void preMultiply(Transform other) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    result[row * 4 + col] += other.matrix[row * 4 + k] * matrix[k * 4 + col];
                }
            }
        }
        System.arraycopy(result, 0, matrix, 0, 16);
    }

    private static void swapRows(float[] m, int a, int b) {
        for (int k = 0; k < 4; k++) {
            float t = m[a * 4 + k];
            m[a * 4 + k] = m[b * 4 + k];
            m[b * 4 + k] = t;
        }
    }
}
