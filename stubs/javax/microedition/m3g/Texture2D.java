/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;
    Image2D image;
    int blending = 227;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // Unlike M3G, images larger than the device's maximum texture dimension are not rejected
        // here.
        if (!powerOfTwo(image.width) || !powerOfTwo(image.height)) {
            throw new IllegalArgumentException("image size is not a power of two");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        if (func < 224 || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("invalid blending function");
        }
        blending = func;
    }

    private static boolean powerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }
}
