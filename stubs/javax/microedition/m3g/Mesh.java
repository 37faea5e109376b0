/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        submeshes = new IndexBuffer[] {submesh};
        appearances = new Appearance[] {appearance};
        check();
    }

    Mesh() {
    }

    void check() {
        // A null vertex buffer gives IllegalArgumentException in this stub, unlike M3G, which
        // throws NullPointerException.
        if (vertices == null || submeshes.length == 0) {
            throw new IllegalArgumentException("no vertices or submeshes");
        }
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException();
            }
        }
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    void duplicated() {
        super.duplicated();
        appearances = (Appearance[]) appearances.clone();
    }
}
