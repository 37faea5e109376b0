/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int vertexCount;
    final int componentCount;
    final int componentSize;
    final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("invalid vertex array size");
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        if (componentSize != 1) {
            throw new IllegalStateException("component size is not 1");
        }
        // A bad firstVertex or range throws IllegalArgumentException here; M3G throws
        // IndexOutOfBoundsException for those cases.
        if (values.length < numVertices * componentCount || firstVertex < 0 || numVertices < 0 || firstVertex + numVertices > vertexCount) {
            throw new IllegalArgumentException("values do not fit the array");
        }
        for (int i = 0; i < numVertices * componentCount; i++) {
            this.values[firstVertex * componentCount + i] = values[i];
        }
    }
}
