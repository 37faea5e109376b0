/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Reads the JSR-184 file format (uncompressed sections) for the object types the game's
 * models hold, and returns the root objects: those no other loaded object refers to.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private final byte[] data;
    private int pos;
    private int end;
    // object index 0 is null, 1 is the header
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();
    // Object3D fields of the object being read
    private int userID;
    private Vector tracks;

    private Loader(byte[] data, int offset) {
        this.data = data;
        pos = offset;
        end = data.length;
        objects.addElement(null);
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        // Null data gives IOException in this stub, unlike M3G, which throws NullPointerException.
        if (data == null) {
            throw new IOException("no data");
        }
        try {
            return new Loader(data, offset).readFile();
        } catch (RuntimeException e) {
            throw new IOException("malformed M3G data: " + e);
        }
    }

    private Object3D[] readFile() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[pos++] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        while (pos < data.length) {
            readSection();
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            Object object = objects.elementAt(i);
            if (!referenced.contains(object)) {
                roots.addElement(object);
            }
        }
        if (roots.isEmpty()) {
            throw new IOException("no objects");
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int start = pos;
        if (readByte() != 0) {
            throw new IOException("compressed sections are not supported");
        }
        int total = readInt();
        int length = readInt();
        end = pos + length;
        if (total != length + 13 || start + total > data.length) {
            throw new IOException("bad section length");
        }
        Adler32 checksum = new Adler32();
        checksum.update(data, start, total - 4);
        while (pos < end) {
            int type = readByte();
            int objectLength = readInt();
            int objectEnd = pos + objectLength;
            Object object = readObject(type);
            if (pos != objectEnd) {
                throw new IOException("object " + type + " has a bad length");
            }
            objects.addElement(object);
        }
        end = data.length;
        if ((int) checksum.getValue() != readInt()) {
            throw new IOException("bad section checksum");
        }
    }

    private Object readObject(int type) throws IOException {
        if (type == 0) {
            if (objects.size() != 1 || readByte() != 1 || readByte() != 0) {
                throw new IOException("bad header");
            }
            readBoolean();
            readInt();
            readInt();
            while (readByte() != 0) {
            }
            return "header";
        }
        readObject3D();
        switch (type) {
            case 1: {
                AnimationController controller = new AnimationController();
                controller.speed = readFloat();
                // Skips the controller's weight, which M3G applies.
                readFloat();
                controller.setActiveInterval(readInt(), readInt());
                controller.referenceSequenceTime = readFloat();
                controller.referenceWorldTime = readInt();
                return apply(controller);
            }
            case 2: {
                KeyframeSequence sequence = (KeyframeSequence) reference(readInt(), KeyframeSequence.class);
                AnimationController controller = (AnimationController) reference(readInt(), AnimationController.class);
                AnimationTrack track = new AnimationTrack(sequence, readInt());
                track.setController(controller);
                return apply(track);
            }
            case 3: {
                Appearance appearance = new Appearance();
                appearance.setLayer((byte) readByte());
                appearance.setCompositingMode((CompositingMode) reference(readInt(), CompositingMode.class));
                // Fog and material must be absent, since a null type accepts only index 0; M3G
                // loads both.
                reference(readInt(), null);
                appearance.setPolygonMode((PolygonMode) reference(readInt(), PolygonMode.class));
                reference(readInt(), null);
                int textures = readInt();
                for (int i = 0; i < textures; i++) {
                    appearance.setTexture(i, (Texture2D) reference(readInt(), Texture2D.class));
                }
                return apply(appearance);
            }
            case 6: {
                CompositingMode mode = new CompositingMode();
                // The depth test, depth write, colour write and alpha write flags are skipped, as
                // are the two depth offset floats below, though M3G applies them all.
                for (int i = 0; i < 4; i++) {
                    readBoolean();
                }
                mode.setBlending(readByte());
                mode.setAlphaThreshold(readByte() / 255f);
                readFloat();
                readFloat();
                return apply(mode);
            }
            case 8: {
                PolygonMode mode = new PolygonMode();
                mode.setCulling(readByte());
                // Shading, and below it the two lighting flags, are skipped rather than set as in
                // M3G.
                readByte();
                mode.setWinding(readByte());
                readBoolean();
                readBoolean();
                mode.setPerspectiveCorrectionEnable(readBoolean());
                return apply(mode);
            }
            case 9: {
                Group group = new Group();
                readNode(group);
                int children = readInt();
                for (int i = 0; i < children; i++) {
                    group.addChild((Node) reference(readInt(), Node.class));
                }
                return group;
            }
            case 11: {
                if (readByte() != 0) {
                    throw new IOException("only start-index strips are supported");
                }
                int first = readInt();
                int[] lengths = new int[readInt()];
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = readInt();
                }
                return apply(new TriangleStripArray(first, lengths));
            }
            case 14: {
                Mesh mesh = new Mesh();
                readNode(mesh);
                mesh.vertices = (VertexBuffer) reference(readInt(), VertexBuffer.class);
                mesh.submeshes = new IndexBuffer[readInt()];
                mesh.appearances = new Appearance[mesh.submeshes.length];
                for (int i = 0; i < mesh.submeshes.length; i++) {
                    mesh.submeshes[i] = (IndexBuffer) reference(readInt(), IndexBuffer.class);
                    mesh.appearances[i] = (Appearance) reference(readInt(), Appearance.class);
                }
                mesh.check();
                return mesh;
            }
            case 19: {
                int interpolation = readByte();
                int repeatMode = readByte();
                if (readByte() != 0) {
                    throw new IOException("only unencoded keyframes are supported");
                }
                int duration = readInt();
                // The valid keyframe range is skipped, so every keyframe is used, whereas M3G
                // applies the stored range.
                readInt();
                readInt();
                int components = readInt();
                KeyframeSequence sequence = new KeyframeSequence(readInt(), components, interpolation);
                sequence.setRepeatMode(repeatMode);
                sequence.duration = duration;
                for (int k = 0; k < sequence.times.length; k++) {
                    sequence.times[k] = readInt();
                    for (int c = 0; c < components; c++) {
                        sequence.values[k][c] = readFloat();
                    }
                }
                return apply(sequence);
            }
            case 20: {
                int size = readByte();
                int components = readByte();
                if (readByte() != 0) {
                    throw new IOException("only unencoded vertex arrays are supported");
                }
                VertexArray array = new VertexArray(readByte() | readByte() << 8, components, size);
                for (int i = 0; i < array.values.length; i++) {
                    array.values[i] = (short) (size == 1 ? (byte) readByte() : readByte() | readByte() << 8);
                }
                return apply(array);
            }
            case 21: {
                VertexBuffer vertices = new VertexBuffer();
                vertices.setDefaultColor(readByte() << 16 | readByte() << 8 | readByte() | readByte() << 24);
                VertexArray positions = (VertexArray) reference(readInt(), VertexArray.class);
                float[] bias = {readFloat(), readFloat(), readFloat()};
                vertices.setPositions(positions, readFloat(), bias);
                // Normals and colours must be absent, for the same reason as fog and material.
                reference(readInt(), null);
                reference(readInt(), null);
                int texCoords = readInt();
                for (int i = 0; i < texCoords; i++) {
                    VertexArray array = (VertexArray) reference(readInt(), VertexArray.class);
                    float[] texBias = {readFloat(), readFloat(), readFloat()};
                    vertices.setTexCoords(i, array, readFloat(), texBias);
                }
                return apply(vertices);
            }
            // Other types, such as cameras, lights, worlds, images and textures, fail here, though
            // M3G loads them.
            default:
                throw new IOException("unsupported object type " + type);
        }
    }

    private void readObject3D() throws IOException {
        userID = readInt();
        tracks = new Vector();
        int count = readInt();
        for (int i = 0; i < count; i++) {
            tracks.addElement(reference(readInt(), AnimationTrack.class));
        }
        int parameters = readInt();
        for (int i = 0; i < parameters; i++) {
            readInt();
            // User parameters are skipped, whereas M3G collects them into a Hashtable set as the
            // object's user object.
            pos += readInt();
        }
    }

    private Object3D apply(Object3D object) {
        object.userID = userID;
        object.animationTracks = tracks;
        return object;
    }

    private void readNode(Node node) throws IOException {
        apply(node);
        if (readBoolean()) {
            node.setTranslation(readFloat(), readFloat(), readFloat());
            node.setScale(readFloat(), readFloat(), readFloat());
            node.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
        }
        if (readBoolean()) {
            throw new IOException("general transforms are not supported");
        }
        node.setRenderingEnable(readBoolean());
        // Picking, alpha factor and scope are read and dropped, whereas M3G sets them on the node.
        readBoolean();
        readByte();
        readInt();
        if (readBoolean()) {
            throw new IOException("node alignment is not supported");
        }
    }

    /** Resolves an object index; it must name an earlier object of the given class (null accepts none but 0). */
    private Object reference(int index, Class type) throws IOException {
        if (index == 0) {
            return null;
        }
        if (index < 2 || index >= objects.size() || type == null || !type.isInstance(objects.elementAt(index))) {
            throw new IOException("bad object reference " + index);
        }
        Object object = objects.elementAt(index);
        referenced.addElement(object);
        return object;
    }

    private boolean readBoolean() throws IOException {
        int value = readByte();
        if (value > 1) {
            throw new IOException("bad boolean");
        }
        return value == 1;
    }

    private int readByte() throws IOException {
        if (pos >= end) {
            throw new IOException("unexpected end of data");
        }
        return data[pos++] & 0xFF;
    }

    private int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }
}
