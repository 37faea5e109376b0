/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    final int firstIndex;
    final int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if (stripLengths.length == 0 || firstIndex < 0) {
            throw new IllegalArgumentException("invalid strips");
        }
        // Unlike M3G, strips whose indices run past 65535 are not rejected.
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
        }
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
