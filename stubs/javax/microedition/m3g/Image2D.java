/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;
    final int format;
    final int width;
    final int height;

    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < 96 || format > RGBA || !(image instanceof Image)) {
            throw new IllegalArgumentException("invalid format or image");
        }
        this.format = format;
        // Only the size is kept here, no pixels, unlike M3G, which copies the pixel data converted
        // to the format.
        width = ((Image) image).getWidth();
        height = ((Image) image).getHeight();
    }
}
