/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
    public static final int STEP = 180;
    public static final int LOOP = 193;
    final int interpolation;
    final int[] times;
    final float[][] values;
    int repeatMode = 192;
    int duration;

    KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
        this.interpolation = interpolation;
        times = new int[numKeyframes];
        values = new float[numKeyframes][numComponents];
    }

    public void setRepeatMode(int mode) {
        if (mode != 192 && mode != LOOP) {
            throw new IllegalArgumentException("invalid repeat mode");
        }
        repeatMode = mode;
    }

    /** Value at the given sequence time: held or looped at the ends, interpolated between keyframes. */
    float[] sample(float time) {
        if (repeatMode == LOOP && duration > 0) {
            time = time % duration;
            if (time < 0) {
                time += duration;
            }
        }
        int last = times.length - 1;
        if (time <= times[0]) {
            return values[0];
        }
        if (time >= times[last]) {
            return values[last];
        }
        int k = 0;
        while (times[k + 1] <= time) {
            k++;
        }
        if (interpolation == STEP) {
            return values[k];
        }
        // Every mode but STEP is interpolated linearly here, whereas M3G interpolates SLERP
        // spherically and SPLINE and SQUAD with splines.
        float t = (time - times[k]) / (times[k + 1] - times[k]);
        float[] result = new float[values[k].length];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[k][i] + t * (values[k + 1][i] - values[k][i]);
        }
        return result;
    }
}
