/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException("invalid perspective");
        }
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
