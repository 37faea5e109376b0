/*
 * Holds static tuning values for the karts. The float tables read in PlayerKart are bonuses passed
 * to KartRacer.addUpgradeBonus, while int entries are already 20.12 values from
 * FixedMath.floatToFixed. PlayerKart indexes these tables by tuning tier (three entries) or by car
 * index (four entries).
 */
package app.audio;

public abstract class TuningTables {
    /**
     * Per-tier addition to the acceleration that PlayerKart.update computes.
     */
    public static final float[] AI_ACCEL_BONUSES = new float[]{15.0f, 25.0f, 35.0f};
    /**
     * Per-tier bonus applied last to maxSpeed, both in the constructor and in setCarType.
     */
    public static final float[] TIER_SPEED_BONUSES = new float[]{-2.0f, 1.0f, 2.0f};
    public static final int[] AI_CONTACT_SLOWDOWNS = new int[]{FixedMath.floatToFixed(0.75f), FixedMath.floatToFixed(0.8f), FixedMath.floatToFixed(0.85f)};
    /**
     * Rows are the car index; columns are the boost level from race.getBoostLevel(), 0 to 3.
     */
    public static final float[][] DRAG_SPEED_BONUSES = new float[][]{{-10.5f, -9.0f, -8.0f, -7.0f}, {-10.0f, -8.0f, -6.0f, -5.0f}, {-7.0f, -5.5f, -4.0f, -3.0f}, {-7.0f, -4.9f, -3.3f, -2.5f}};
    public static final float[] CAR_SPEED_BONUSES = new float[]{20.0f, 4.0f, 3.0f, 2.0f};
    public static final float[] CAR_ACCEL_BONUSES = new float[]{20.0f, 4.0f, 3.0f, 2.0f};
    public static final float[] BOSS_SPEED_BONUSES = new float[]{0.0f, -10.0f, 0.0f, -10.0f};
    public static final float[] ELIMINATION_SPEED_BONUSES = new float[]{-6.0f, -8.0f, -7.8f, -3.0f};
    /**
     * Per-car bonus applied when race.raceType is 5, or when setCarType is called with boost.
     */
    public static final float[] RELAY_SPEED_BONUSES = new float[]{0.0f, 0.0f, 0.0f, 5.0f};
    /**
     * Per-tier cap on speed while the kart is near a wall.
     */
    public static final int[] WALL_SPEED_LIMITS = new int[]{FixedMath.floatToFixed(30.0f), FixedMath.floatToFixed(32.5f), FixedMath.floatToFixed(35.0f)};
    public static final int WAYPOINT_REACH = FixedMath.floatToFixed(300.0f);
    public static final int STEER_DEAD_ZONE = FixedMath.floatToFixed(2.75f);
    public static final int[] WALL_HEADING_ERRORS = new int[]{FixedMath.floatToFixed(30.0f), FixedMath.floatToFixed(37.0f), FixedMath.floatToFixed(45.0f)};
    public static final int SLIDE_RATE = FixedMath.floatToFixed(25.0f);
    public static final int SLIDE_CANCEL_RATE = FixedMath.floatToFixed(80.0f);
    public static final int CONTACT_SLOWDOWN = FixedMath.floatToFixed(0.9f);
    public static final int[] BRAKE_DECELERATIONS = new int[]{-FixedMath.floatToFixed(7.0f), -FixedMath.floatToFixed(7.0f), -FixedMath.floatToFixed(8.0f), -FixedMath.floatToFixed(11.0f)};
    public static final int MAX_SLIDE = FixedMath.floatToFixed(22.5f);
    public static final int WALL_TURN = FixedMath.floatToFixed(10.0f);
    public static final int WALL_PUSH = FixedMath.floatToFixed(0.5f);
    public static final int WALL_SLOWDOWN = FixedMath.floatToFixed(0.95f);
    public static final int CONTACT_PUSH = FixedMath.floatToFixed(1.2f);
    public static final int CONTACT_TURN = FixedMath.floatToFixed(8.0f);
    public static final int SLOWER_CAR_CONTACT_SLOWDOWN = FixedMath.floatToFixed(0.05f);
    /**
     * Base acceleration and top speed per car, which setCarType loads before any bonus.
     */
    public static final int[] ACCELERATIONS = new int[]{FixedMath.floatToFixed(5.0f), FixedMath.floatToFixed(7.0f), FixedMath.floatToFixed(9.0f), FixedMath.floatToFixed(11.0f)};
    public static final int[] TOP_SPEEDS = new int[]{FixedMath.floatToFixed(30.0f), FixedMath.floatToFixed(32.6f), FixedMath.floatToFixed(35.2f), FixedMath.floatToFixed(38.0f)};
    public static final int[] TURN_RATES = new int[]{FixedMath.floatToFixed(62.5f), FixedMath.floatToFixed(63.5f), FixedMath.floatToFixed(64.5f), FixedMath.floatToFixed(65.5f)};
}
