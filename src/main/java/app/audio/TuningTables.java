package app.audio;

public abstract class TuningTables {
    public static final float[] SPEEDS_BY_CAMERA = new float[]{15.0f, 25.0f, 35.0f};
    public static final float[] STEER_BIASES = new float[]{-2.0f, 1.0f, 2.0f};
    public static final int[] GRIP_FACTORS = new int[]{FixedMath.floatToFixed(0.75f), FixedMath.floatToFixed(0.8f), FixedMath.floatToFixed(0.85f)};
    public static final float[][] TILT_TABLE = new float[][]{{-10.5f, -9.0f, -8.0f, -7.0f}, {-10.0f, -8.0f, -6.0f, -5.0f}, {-7.0f, -5.5f, -4.0f, -3.0f}, {-7.0f, -4.9f, -3.3f, -2.5f}};
    public static final float[] ACCEL_TABLE = new float[]{20.0f, 4.0f, 3.0f, 2.0f};
    public static final float[] BRAKE_TABLE = new float[]{20.0f, 4.0f, 3.0f, 2.0f};
    public static final float[] PITCH_OFFSETS = new float[]{0.0f, -10.0f, 0.0f, -10.0f};
    public static final float[] YAW_OFFSETS = new float[]{-6.0f, -8.0f, -7.8f, -3.0f};
    public static final float[] LATERAL_OFFSETS = new float[]{0.0f, 0.0f, 0.0f, 5.0f};
    public static final int[] SPEED_LIMITS = new int[]{FixedMath.floatToFixed(30.0f), FixedMath.floatToFixed(32.5f), FixedMath.floatToFixed(35.0f)};
    public static final int MAX_SPEED = FixedMath.floatToFixed(300.0f);
    public static final int FRICTION = FixedMath.floatToFixed(2.75f);
    public static final int[] CAMERA_RANGES = new int[]{FixedMath.floatToFixed(30.0f), FixedMath.floatToFixed(37.0f), FixedMath.floatToFixed(45.0f)};
    public static final int BRAKE_FORCE = FixedMath.floatToFixed(25.0f);
    public static final int TURN_LIMIT = FixedMath.floatToFixed(80.0f);
    public static final int DRAG = FixedMath.floatToFixed(0.9f);
    public static final int[] ROTATION_OFFSETS = new int[]{-FixedMath.floatToFixed(7.0f), -FixedMath.floatToFixed(7.0f), -FixedMath.floatToFixed(8.0f), -FixedMath.floatToFixed(11.0f)};
    public static final int CURVE_ANGLE = FixedMath.floatToFixed(22.5f);
    public static final int SPEED_STEP = FixedMath.floatToFixed(10.0f);
    public static final int MIN_GRIP = FixedMath.floatToFixed(0.5f);
    public static final int DECAY = FixedMath.floatToFixed(0.95f);
    public static final int BOOST = FixedMath.floatToFixed(1.2f);
    public static final int WHEEL_RADIUS = FixedMath.floatToFixed(8.0f);
    public static final int EPSILON = FixedMath.floatToFixed(0.05f);
    public static final int[] ROLL_ANGLES = new int[]{FixedMath.floatToFixed(5.0f), FixedMath.floatToFixed(7.0f), FixedMath.floatToFixed(9.0f), FixedMath.floatToFixed(11.0f)};
    public static final int[] HEADINGS = new int[]{FixedMath.floatToFixed(30.0f), FixedMath.floatToFixed(32.6f), FixedMath.floatToFixed(35.2f), FixedMath.floatToFixed(38.0f)};
    public static final int[] SCALE_LEVELS = new int[]{FixedMath.floatToFixed(62.5f), FixedMath.floatToFixed(63.5f), FixedMath.floatToFixed(64.5f), FixedMath.floatToFixed(65.5f)};
}
