/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int WINDING_CCW = 168;
    int culling = CULL_BACK;
    int winding = WINDING_CCW;
    boolean perspectiveCorrection;

    public void setCulling(int mode) {
        if (mode < CULL_BACK || mode > 162) {
            throw new IllegalArgumentException("invalid culling mode");
        }
        culling = mode;
    }

    public void setWinding(int mode) {
        if (mode != WINDING_CCW && mode != 169) {
            throw new IllegalArgumentException("invalid winding");
        }
        winding = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
