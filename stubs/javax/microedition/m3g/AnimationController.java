/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D {
    float speed = 1;
    float referenceSequenceTime;
    int referenceWorldTime;
    int activeStart;
    int activeEnd;

    /** Changes the speed, keeping the sequence time continuous at the given world time. */
    public void setSpeed(float speed, int worldTime) {
        referenceSequenceTime = position(worldTime);
        referenceWorldTime = worldTime;
        this.speed = speed;
    }

    public void setActiveInterval(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("start after end");
        }
        activeStart = start;
        activeEnd = end;
    }

    boolean isActive(int worldTime) {
        return activeStart == activeEnd || (worldTime >= activeStart && worldTime < activeEnd);
    }

    float position(int worldTime) {
        return referenceSequenceTime + speed * (float) ((long) worldTime - referenceWorldTime);
    }
}
