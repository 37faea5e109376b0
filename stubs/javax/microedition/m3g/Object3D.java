/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    int userID;
    Vector animationTracks = new Vector();

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object3D find(int userID) {
        // Checks only this object, whereas M3G's find also searches every object reachable from
        // it.
        return this.userID == userID ? this : null;
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) animationTracks.elementAt(index);
    }

    void addAnimationTrack(AnimationTrack track) {
        animationTracks.addElement(track);
    }

    /** Applies every animation track of this object and its descendants at the given world time. */
    public int animate(int worldTime) {
        for (int i = 0; i < animationTracks.size(); i++) {
            AnimationTrack track = getAnimationTrack(i);
            AnimationController controller = track.getController();
            if (controller != null && controller.isActive(worldTime)) {
                applyAnimation(track.getTargetProperty(), track.getKeyframeSequence().sample(controller.position(worldTime)));
            }
        }
        return Integer.MAX_VALUE;
    }

    void applyAnimation(int property, float[] value) {
    }

    /** Copies the object; references to components are kept, Group children are duplicated. */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.animationTracks = (Vector) animationTracks.clone();
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void duplicated() {
    }
}
