/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: only what the game calls.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float sx = 1, sy = 1, sz = 1;
    // orientation as a unit quaternion (x, y, z, w)
    float qx, qy, qz, qw = 1;

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float[] q = quaternion(angle, ax, ay, az);
        qx = q[0];
        qy = q[1];
        qz = q[2];
        qw = q[3];
    }

    /** Multiplies the current orientation by the given rotation, from the right. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float[] r = quaternion(angle, ax, ay, az);
        float x = qw * r[0] + qx * r[3] + qy * r[2] - qz * r[1];
        float y = qw * r[1] - qx * r[2] + qy * r[3] + qz * r[0];
        float z = qw * r[2] + qx * r[1] - qy * r[0] + qz * r[3];
        qw = qw * r[3] - qx * r[0] - qy * r[1] - qz * r[2];
        qx = x;
        qy = y;
        qz = z;
    }

    /** Stores translation * orientation * scale in the given transform. */
    public void getCompositeTransform(Transform transform) {
        float[] m = transform.matrix;
        float xx = qx * qx, yy = qy * qy, zz = qz * qz, xy = qx * qy, xz = qx * qz, yz = qy * qz;
        float wx = qw * qx, wy = qw * qy, wz = qw * qz;
        m[0] = (1 - 2 * (yy + zz)) * sx;
        m[1] = 2 * (xy - wz) * sy;
        m[2] = 2 * (xz + wy) * sz;
        m[3] = tx;
        m[4] = 2 * (xy + wz) * sx;
        m[5] = (1 - 2 * (xx + zz)) * sy;
        m[6] = 2 * (yz - wx) * sz;
        m[7] = ty;
        m[8] = 2 * (xz - wy) * sx;
        m[9] = 2 * (yz + wx) * sy;
        m[10] = (1 - 2 * (xx + yy)) * sz;
        m[11] = tz;
        m[12] = m[13] = m[14] = 0;
        m[15] = 1;
    }

    /**
     * Each sampled track value replaces the property outright; M3G instead blends all tracks on
     * one property by their controllers' weights.
     */
    void applyAnimation(int property, float[] value) {
        if (property == AnimationTrack.TRANSLATION) {
            setTranslation(value[0], value[1], value[2]);
        } else if (property == AnimationTrack.SCALE) {
            setScale(value[0], value[1], value[2]);
        } else if (property == AnimationTrack.ORIENTATION) {
            float length = (float) Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2] + value[3] * value[3]);
            qx = value[0] / length;
            qy = value[1] / length;
            qz = value[2] / length;
            qw = value[3] / length;
        }
    }

    static float[] quaternion(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0) {
            return new float[] {0, 0, 0, 1};
        }
        if (length == 0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / length;
        return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
    }
}
