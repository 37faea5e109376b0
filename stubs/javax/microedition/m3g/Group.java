/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        for (Node node = this; node != null; node = node.parent) {
            if (node == child) {
                throw new IllegalArgumentException("child is this group or its ancestor");
            }
        }
        if (child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("child is a World or already has a parent");
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = getChild(i).find(userID);
        }
        return found;
    }

    public int animate(int worldTime) {
        super.animate(worldTime);
        for (int i = 0; i < children.size(); i++) {
            getChild(i).animate(worldTime);
        }
        // This stub always returns Integer.MAX_VALUE; M3G can return a shorter validity interval
        // while animations run.
        return Integer.MAX_VALUE;
    }

    void duplicated() {
        super.duplicated();
        Vector originals = children;
        children = new Vector();
        for (int i = 0; i < originals.size(); i++) {
            addChild((Node) ((Node) originals.elementAt(i)).duplicate());
        }
    }
}
