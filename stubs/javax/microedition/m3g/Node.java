/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /** Computes the transform from this node's coordinates to the target's; false if they share no root. */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        Transform toRoot = new Transform();
        Transform targetToRoot = new Transform();
        if (root(toRoot) != target.root(targetToRoot)) {
            return false;
        }
        targetToRoot.invert();
        toRoot.preMultiply(targetToRoot);
        System.arraycopy(toRoot.matrix, 0, transform.matrix, 0, 16);
        return true;
    }

    private Node root(Transform toRoot) {
        Transform local = new Transform();
        Node node = this;
        while (true) {
            node.getCompositeTransform(local);
            toRoot.preMultiply(local);
            if (node.parent == null) {
                return node;
            }
            node = node.parent;
        }
    }

    void duplicated() {
        parent = null;
    }
}
