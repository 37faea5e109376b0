/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    int mode = 130;
    int color = 0xFFFFFF;

    public void setMode(int mode) {
        if (mode < AMBIENT || mode > 131) {
            throw new IllegalArgumentException("invalid light mode");
        }
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }
}
