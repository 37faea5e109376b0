/*
 * Checks FixedMath's 20.12 fixed-point arithmetic and angle helpers against worked values, with
 * one degree as 4096.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 20.12 fixed-point and angle maths. */
public class FixedMathTest {
    private static final int DEGREE = 4096;

    @Test
    public void anglesWrapIntoOneTurnFromBothSides() {
        assertEquals(350 * DEGREE, FixedMath.normalizeAngle(-10 * DEGREE));
        assertEquals(10 * DEGREE, FixedMath.normalizeAngle(370 * DEGREE));
        assertEquals(90 * DEGREE, FixedMath.normalizeAngle(-270 * DEGREE));
    }

    @Test
    public void directionAngleIsMeasuredFromPlusZTowardsPlusX() {
        assertEquals(90 * DEGREE, FixedMath.angleFromRatio(4096, 0));
        // Half a degree is added before toInt so the result rounds to the nearest degree;
        // atan(3/4) is about 36.87°, which gives 37.
        assertEquals(180, FixedMath.toInt(FixedMath.angleFromRatio(0, -4096) + DEGREE / 2));
        assertEquals(270, FixedMath.toInt(FixedMath.angleFromRatio(-4096, 0) + DEGREE / 2));
        assertEquals(37, FixedMath.toInt(FixedMath.angleFromRatio(3 * 4096, 4 * 4096) + DEGREE / 2));
    }

    @Test
    public void productsQuotientsAndRootsKeepTheSign() {
        assertEquals(-6 * 4096, FixedMath.mulFixed(-2 * 4096, 3 * 4096));
        assertEquals(-2048, FixedMath.divFixed(-4096, 2 * 4096));
        // The root may be off by up to 8 units, that is 8/4096. A negative argument gives 0.
        assertEquals(3 * 4096, FixedMath.sqrtFixed(9 * 4096), 8);
        assertEquals(0, FixedMath.sqrtFixed(-4096));
    }
}
