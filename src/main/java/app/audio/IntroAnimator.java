/*
 * Moves one scene object, addressed by slot, around a target point through a small state machine.
 * setState resets per-state fields and passes the stage to the renderer, and animate is then
 * called each frame with the target's position, heading and related values. State 0 closes in
 * along z, state 1 sweeps round the target, state 2 trails it at an offset that grows with
 * distance, and state 3 sits on it at a fixed height. State 4 turns the renderer's index -1 in
 * steps. placeSprite orients index -1 toward the target from the computed position, and animate
 * returns true when state 1 or state 4 completes.
 */
package app.audio;

public final class IntroAnimator {
    private static final int LOW_OFFSET = FixedMath.floatToFixed(2.85f);
    private static final int MID_OFFSET = FixedMath.floatToFixed(7.0f);
    private static final int SMALL_OFFSET = FixedMath.floatToFixed(3.0f);
    private static final int MAX_RADIUS = FixedMath.floatToFixed(15.0f);
    private static final int PIVOT_RADIUS = FixedMath.floatToFixed(12.0f);
    private static final int TILT_LIMIT = FixedMath.floatToFixed(9.5f);
    private static final int START_OFFSET = LOW_OFFSET;
    private static final int MAX_DISTANCE = FixedMath.floatToFixed(35.0f);
    private static final int CENTER_OFFSET = MID_OFFSET;
    private static final int SLOW_DISTANCE = FixedMath.floatToFixed(25.0f);
    /**
     * Both spawn offsets are zero, so state 3 puts the object exactly on the target in x and z.
     */
    private static final int SPAWN_DX = FixedMath.toFixed(0);
    private static final int TURN_RATE = FixedMath.floatToFixed(1.95f);
    private static final int SPAWN_DY = FixedMath.toFixed(0);
    private SceneRenderer renderer;
    private RaceScreen race;
    private TrackPath[] sprites;
    public int[] pathPoints;
    private int state;
    private int slot;
    private int sweepAngle;
    private int spriteX;
    private int spriteY;
    private int spriteZ;
    private int scrollOffset;
    private int frameCount;
    private int phase;
    /**
     * This is the horizontal distance used for pitch, and it is set before every placeSprite call
     * because placeSprite divides the height difference by it.
     */
    private int scale;
    public boolean mirrored;

    public IntroAnimator(SceneRenderer renderer, RaceScreen race, int slot) {
        this.renderer = renderer;
        this.race = race;
        this.slot = slot;
        phase = 0;
        pathPoints = new int[4];
        createSprite();
    }

    public final void setState(int newState) {
        switch (newState) {
            case 0: {
                scrollOffset = 0;
                // The starting orientation faces one of two opposite directions, chosen by
                // race.mirrored, and is then tilted by -PIVOT_RADIUS, i.e. -12 degrees in this
                // format.
                renderer.setRotation(slot, race.mirrored ? 0 : 737280, 0, 4096, 0);
                renderer.rotateBy(slot, -PIVOT_RADIUS, 4096, 0, 0);
                break;
            }
            case 1: {
                scrollOffset = 0;
                sweepAngle = 0;
                break;
            }
            case 4: {
                phase = 0;
                sweepAngle = 0;
                resetSprite(0);
                break;
            }
        }
        state = newState;
        renderer.setStage(state);
    }

    public final boolean isCockpitView() {
        if (state == 3) {
            return true;
        }
        return false;
    }

    public final boolean animate(int targetX, int targetZ, int heading, int velocity, int step, int speed, int distance, boolean flag) {
        boolean done = false;
        switch (state) {
            case 0: {
                ++frameCount;
                // Nothing moves for the first 14 frames; after that scrollOffset grows by step
                // each frame and is scaled by 25.0 into a distance, capped at 28.0 (MAX_DISTANCE -
                // CENTER_OFFSET).
                scrollOffset += frameCount < 15 ? 0 : step;
                int movement = FixedMath.mulFixed(scrollOffset, SLOW_DISTANCE);
                if (movement + CENTER_OFFSET >= MAX_DISTANCE) {
                    movement = MAX_DISTANCE - CENTER_OFFSET;
                }
                spriteX = targetX;
                spriteY = START_OFFSET;
                // The object starts 35.0 from the target on the side chosen by race.mirrored and
                // ends 7.0 away, which is exactly where state 1's circle begins at sweepAngle 0.
                spriteZ = targetZ + (race.mirrored ? MAX_DISTANCE - movement : -MAX_DISTANCE + movement);
                renderer.setPosition(slot, spriteX, spriteY, spriteZ);
                scale = MID_OFFSET;
                placeSprite(targetX, 0, targetZ, true, true, false);
                if (movement + CENTER_OFFSET >= MAX_DISTANCE) {
                    setState(1);
                }
                break;
            }
            case 1: {
                scrollOffset += step;
                int radius = FixedMath.mulFixed(12867, CENTER_OFFSET);
                // sweepAngle is 180 degrees times the travelled distance (scrollOffset × 25.0)
                // divided by radius, so it grows linearly with scrollOffset.
                sweepAngle = FixedMath.mulFixed(737280, FixedMath.divFixed(FixedMath.mulFixed(scrollOffset, SLOW_DISTANCE), radius));
                int dx = FixedMath.mulFixed(CENTER_OFFSET, FixedMath.sinFixed(sweepAngle, true));
                int dy = FixedMath.mulFixed(CENTER_OFFSET, FixedMath.cosFixed(sweepAngle, true));
                spriteX = targetX - dx;
                spriteY = START_OFFSET;
                spriteZ = targetZ + (race.mirrored ? dy : -dy);
                renderer.setPosition(slot, spriteX, spriteY, spriteZ);
                scale = MID_OFFSET;
                placeSprite(targetX, 0, targetZ, true, true, false);
                // 729088 is 178 degrees. The state is assigned directly, so renderer.setStage is
                // not called; the recursive call positions the object for state 2 in the same
                // frame, and the method returns true.
                if (sweepAngle >= 729088) {
                    state = 2;
                    this.animate(targetX, targetZ, heading, velocity, step, speed, distance, flag);
                    done = true;
                }
                break;
            }
            case 2: {
                // The trailing offset is 7.0 plus 3.0 times distance / 15.0, capped at 1.0, so it
                // runs from 7.0 to 10.0; e.g. a distance of 7.5 gives 0.5 and an offset of 8.5.
                scale = FixedMath.divFixed(distance, MAX_RADIUS);
                scale = Math.min(4096, scale);
                scale = FixedMath.mulFixed(SMALL_OFFSET, scale);
                scale += MID_OFFSET;
                int offsetX = FixedMath.mulFixed(scale, FixedMath.sinFixed(heading, true));
                int offsetY = FixedMath.mulFixed(scale, FixedMath.cosFixed(heading, true));
                pathPoints[0] = spriteX;
                pathPoints[1] = spriteZ;
                spriteX = targetX - offsetX;
                spriteY = LOW_OFFSET;
                spriteZ = targetZ - offsetY;
                pathPoints[2] = spriteX;
                pathPoints[3] = spriteZ;
                renderer.setPosition(slot, spriteX, spriteY, spriteZ);
                this.placeSprite(targetX, 0, targetZ, true, true, mirrored);
                break;
            }
            case 3: {
                pathPoints[0] = spriteX;
                pathPoints[1] = spriteZ;
                spriteX = targetX + SPAWN_DX;
                // The height comes from TURN_RATE (1.95); the heading is turned a half turn unless
                // mirrored, and velocity is applied as a further rotation at index -1.
                spriteY = TURN_RATE;
                spriteZ = targetZ + SPAWN_DY;
                pathPoints[2] = spriteX;
                pathPoints[3] = spriteZ;
                renderer.setPosition(slot, spriteX, spriteY, spriteZ);
                renderer.setRotation(slot, heading + (mirrored ? 0 : 737280), 0, 4096, 0);
                renderer.rotateBy(-1, velocity, 0, 0, 4096);
                break;
            }
            case 4: {
                ++frameCount;
                // Once more than 15 frames have passed, the heading advances 5 degrees (20480) per
                // frame until it reaches 90 degrees; another 16 frames then pass before the method
                // returns true and restarts that count.
                if (frameCount > 15) {
                    if (phase == 0) {
                        renderer.setRotation(-1, sweepAngle, 0, -4096, 0);
                        renderer.rotateBy(-1, 61440, -4096, 0, 0);
                        sweepAngle += 20480;
                        if (sweepAngle >= 368640) {
                            frameCount = 0;
                            phase = 1;
                        }
                    } else if (phase == 1) {
                        frameCount = 0;
                        done = true;
                    }
                }
            }
        }
        return done;
    }

    public final void switchPhase() {
        if (state == 2) {
            this.setState(3);
        } else {
            this.setState(2);
        }
    }

    public final void release() {
        renderer = null;
        race = null;
        sprites = null;
        pathPoints = null;
        System.gc();
    }

    private void createSprite() {
        sprites = new TrackPath[1];
        sprites[0] = new TrackPath(new StringBuffer().append(race.areaId).append("_").append(race.trackId).append("_").append(1).append("_8").toString(), 5);
    }

    private void placeSprite(int x, int y, int z, boolean lerp, boolean neg, boolean cross) {
        int vx = x - spriteX;
        int vy = y - spriteY;
        int vz = z - spriteZ;
        int heading = angleFor(vx, vz);
        if (cross) {
            heading = FixedMath.normalizeAngle(heading + 737280);
        }
        renderer.setRotation(-1, heading, 0, -4096, 0);
        if (lerp) {
            // Pitch is the atan of the height difference over scale; with neg set it moves 9.5
            // degrees toward zero and can pass it, e.g. 12 becomes 2.5 and 5 becomes -4.5.
            int pitch = FixedMath.atanFixed(FixedMath.divFixed(vy, scale));
            if (neg) {
                if (pitch > 0) {
                    pitch -= TILT_LIMIT;
                } else if (pitch < 0) {
                    pitch += TILT_LIMIT;
                }
            }
            renderer.rotateBy(-1, pitch, 4096, 0, 0);
        }
    }

    /**
     * Heading of (dx, dz) is 0 for -z, 90 for +x, 180 for +z and 270 for -x. Off-axis vectors use
     * atan(|dx| / |dz|) and then the quadrant, e.g. (1, 1) gives 180 - 45 = 135 degrees, and the
     * zero vector takes the dz == 0 branch and returns 270.
     */
    private static int angleFor(int dx, int dz) {
        int angle = 0;
        if (dz == 0) {
            if (dx > 0) {
                angle = 368640;
            } else {
                angle = 1105920;
            }
        } else if (dx == 0) {
            if (dz < 0) {
                angle = 0;
            } else {
                angle = 737280;
            }
        } else {
            angle = FixedMath.atanFixed(FixedMath.divFixed(Math.abs(dx), Math.abs(dz)));
            if (dx < 0) {
                if (dz < 0) {
                    angle = 1474560 - angle;
                } else {
                    angle += 737280;
                }
            } else if (dz > 0) {
                angle = 737280 - angle;
            }
        }
        return angle;
    }

    private void resetSprite(int shift) {
        // Places the object at point shift of the path, at height 5.0 (20480), and applies the
        // same sweepAngle turn and 15-degree tilt (61440) as state 4's per-frame step; resetting
        // frameCount restarts state 4's delay.
        int[] coords = new int[2];
        sprites[0].getPoint(shift, coords);
        spriteX = coords[0];
        spriteY = 20480;
        spriteZ = coords[1];
        renderer.setPosition(-1, spriteX, spriteY, spriteZ);
        frameCount = 0;
        renderer.setRotation(-1, sweepAngle, 0, -4096, 0);
        renderer.rotateBy(-1, 61440, -4096, 0, 0);
    }
}
