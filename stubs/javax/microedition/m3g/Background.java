/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    Image2D image;
    int color;

    public void setImage(Image2D image) {
        // Any image is kept here; M3G rejects formats other than RGB and RGBA.
        this.image = image;
    }

    public void setColor(int argb) {
        color = argb;
    }
}
