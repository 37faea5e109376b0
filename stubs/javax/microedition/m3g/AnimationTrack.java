/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
    public static final int ORIENTATION = 268;
    public static final int SCALE = 270;
    public static final int TRANSLATION = 275;
    private final KeyframeSequence sequence;
    private final int property;
    private AnimationController controller;

    public AnimationTrack(KeyframeSequence sequence, int property) {
        if (sequence == null) {
            throw new NullPointerException();
        }
        // Unlike M3G, which also throws when the sequence's component count does not suit the
        // property, this stub checks only the range.
        if (property < 256 || property > 276) {
            throw new IllegalArgumentException("invalid property");
        }
        this.sequence = sequence;
        this.property = property;
    }

    public void setController(AnimationController controller) {
        this.controller = controller;
    }

    public AnimationController getController() {
        return controller;
    }

    public KeyframeSequence getKeyframeSequence() {
        return sequence;
    }

    public int getTargetProperty() {
        return property;
    }
}
