/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

/** Binds targets and takes render calls like the real renderer, but draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private Camera camera;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Any non-null target is accepted and the depth-buffer flag and hints are ignored, whereas M3G
     * rejects anything but a Graphics or mutable Image2D.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        checkTarget();
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public void render(Node node, Transform transform) {
        checkTarget();
        if (node == null) {
            throw new NullPointerException();
        }
        if (camera == null) {
            throw new IllegalStateException("no camera");
        }
    }

    public void render(World world) {
        checkTarget();
        if (world.getActiveCamera() == null) {
            throw new IllegalStateException("the world has no active camera");
        }
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
