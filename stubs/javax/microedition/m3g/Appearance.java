/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private int layer;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    /**
     * The texture unit count is fixed at two here; in M3G it is the device's supported texture
     * unit count.
     */
    private final Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IndexOutOfBoundsException("layer out of range");
        }
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }
}
