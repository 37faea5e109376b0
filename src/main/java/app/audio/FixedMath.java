/*
 * Implements 20.12 fixed-point arithmetic, in which 4096 is 1.0 and angles are degrees in the same
 * format, so a full turn is 1474560. Division pre-shifts its operands to keep intermediate values
 * within int range. The trigonometric functions fold an angle into the first quadrant and read a
 * 91-entry sine table indexed by whole degrees, optionally interpolating the fraction. atanFixed
 * and angleFromRatio invert that same table by binary search, and no mutable state is held.
 */
package app.audio;

/**
 * 20.12 fixed-point arithmetic; angles are degrees in the same format (368640 = 90 degrees).
 */
public final class FixedMath {
    public static final int SMALL_FIXED = FixedMath.floatToFixed(0.05f);
    public static final int QUARTER_FIXED = FixedMath.floatToFixed(0.25f);
    private static final int[] SINE_TABLE = new int[]{0, 71, 142, 214, 285, 356, 428, 498, 569, 640, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3973, 3990, 4006, 4020, 4033, 4045, 4055, 4065, 4073, 4080, 4085, 4090, 4093, 4095, 4096};

    public static int toFixed(int n) {
        if (n == 0) {
            return 0;
        }
        return n << 12;
    }

    public static int toInt(int n) {
        return n >> 12;
    }

    public static int mulFixed(int a, int b) {
        // The product is taken as a long so two 20.12 operands cannot overflow before the shift,
        // e.g. 1.5 × 0.5 is 6144 × 2048 >> 12 = 3072 (0.75).
        long p = (long)a * (long)b >> 12;
        return (int)p;
    }

    public static int divFixed(int a, int b) {
        if (b == 4096) {
            return a;
        }
        // For whole-number divisors the plain integer quotient is already 20.12, e.g. 2.0 ÷ 4.0 is
        // 8192 / 4 = 2048 (0.5); a zero divisor throws, is caught and falls through to the general
        // path.
        if ((b & 0xFFF) == 0) {
            try {
                return a / (b >> 12);
            }
            catch (Exception exception) {
            }
        }
        boolean negative = false;
        if (a < 0) {
            a = -a;
            negative = true;
        }
        if (b < 0) {
            b = -b;
            negative = !negative;
        }
        // Larger dividends take a bigger aShift so that a << (12 - aShift) fits in an int, and
        // shifting the divisor right by the same amount keeps the ratio; the offset added below
        // keeps that shifted divisor at 1 or more.
        int aShift = 0;
        if (a > 413695) {
            aShift = 3;
        }
        if (a > 4100095) {
            aShift = 4;
        }
        if (a > 8257535) {
            aShift = 6;
        }
        if (a > 32833535) {
            aShift = 8;
        }
        if (a > 132120575) {
            aShift = 10;
        }
        if (aShift > 0) {
            int offset = 2 << aShift - 1;
            a += offset;
            b += offset;
        }
        int result = 1;
        // With aShift 0 the quotient is exact, e.g. 1.5 ÷ 0.5 gives (6144 << 12) / 2048 = 12288
        // (3.0); a zero divisor is caught and leaves result at 1 before the sign is applied.
        try {
            result = (a << 12 - aShift) / (b >> aShift);
        }
        catch (Exception exception) {
        }
        if (negative) {
            return -result;
        }
        return result;
    }

    public static int sinFixed(int angle, boolean lerp) {
        if (angle < 0) {
            angle += 1474560;
        } else if (angle >= 1474560) {
            angle -= 1474560;
        }
        // Each quadrant folds onto 0-90 degrees by symmetry, e.g. 120 degrees (491520) reads
        // 368640 - 122880 = 245760, i.e. 60 degrees, and the lower half negates the lookup.
        if (angle <= 368640) {
            return FixedMath.sinLookup(angle, lerp);
        }
        if (angle <= 737280) {
            return FixedMath.sinLookup(368640 - (angle - 368640), lerp);
        }
        if (angle <= 1105920) {
            return -FixedMath.sinLookup(angle - 737280, lerp);
        }
        return -FixedMath.sinLookup(368640 - (angle - 1105920), lerp);
    }

    public static int cosFixed(int angle, boolean lerp) {
        return FixedMath.sinFixed(angle + 368640, lerp);
    }

    public static int tanFixed(int angle, boolean lerp) {
        return FixedMath.divFixed(FixedMath.sinFixed(angle, lerp), FixedMath.cosFixed(angle, lerp));
    }

    public static int atanFixed(int n) {
        boolean negative = false;
        if (n < 0) {
            n = -n;
            negative = true;
        }
        int lo = 0;
        int hi = 90;
        // Binary search for the largest whole degree lo whose tangent, SINE_TABLE[lo] /
        // SINE_TABLE[90 - lo], does not exceed n; it ends with hi = lo + 1.
        while (lo != hi - 1) {
            int mid = lo + hi >> 1;
            int diff = Integer.MAX_VALUE;
            if (mid != 90) {
                diff = n - FixedMath.divFixed(SINE_TABLE[mid], SINE_TABLE[90 - mid]);
            }
            if (diff < 0) {
                hi = mid;
                continue;
            }
            lo = mid;
        }
        // The fractional degree is linear interpolation between tan(lo) and tan(lo + 1): for n =
        // 1.0 the search stops at lo = 45 with prev = 4096, so the added fraction is 0 and the
        // result is 184320, 45 degrees.
        int angle = lo << 12;
        int prev = lo == 90 ? Integer.MAX_VALUE : FixedMath.divFixed(SINE_TABLE[lo], SINE_TABLE[90 - lo]);
        int next = lo == 89 ? Integer.MAX_VALUE : FixedMath.divFixed(SINE_TABLE[lo + 1], SINE_TABLE[89 - lo]);
        angle += FixedMath.divFixed(n - prev, next - prev);
        if (negative) {
            return -angle;
        }
        return angle;
    }

    public static float toFloat(int n) {
        return (float)n / 4096.0f;
    }

    public static int floatToFixed(float x) {
        boolean negative = false;
        if (x < 0.0f) {
            negative = true;
            x = 0.0f - x;
        }
        int intPart = (int)x;
        // Four decimal places of the fraction are kept, e.g. 0.25 gives 2500 << 12 = 10240000,
        // then / 10000 = 1024.
        int fracPart = (int)((x - (float)intPart) * 10000.0f) << 12;
        int result = (intPart << 12) + fracPart / 10000;
        if (negative) {
            return 0 - result;
        }
        return result;
    }

    public static String toText(int n) {
        return Float.toString(FixedMath.toFloat(n));
    }

    public static final int angleFromRatio(int ratioY, int ratioX) {
        if (ratioX == 0) {
            if (ratioY < 0) {
                return 1105920;
            }
            return 368640;
        }
        int angle = FixedMath.atanFixed(FixedMath.divFixed(ratioY, ratioX));
        if (ratioX < 0) {
            if (ratioY > 0.0f) {
                angle = 737280 - Math.abs(angle);
            } else {
                angle += 737280;
            }
        } else if (ratioY < 0.0f) {
            angle = 1474560 - Math.abs(angle);
        }
        return FixedMath.normalizeAngle(angle);
    }

    public static int normalizeAngle(int n) {
        int result = n;
        // Negative input wraps into [0, 1474560), e.g. -90 degrees (-368640) gives (1474560 -
        // 368640) % 1474560 = 1105920, i.e. 270 degrees.
        if (n >= 1474560) {
            result = n % 1474560;
        } else if (n <= 0) {
            result = (1474560 + n % 1474560) % 1474560;
        }
        return result;
    }

    public static int sqrtFixed(int n) {
        if (n <= 0) {
            return 0;
        }
        // Runs sixteen Newton steps z = (z + n / z) / 2, starting from (n + 1.0) / 2; for 4.0 the
        // start is 2.5 (10240) and the steps converge toward 2.0 (8192).
        int z = n + 4096 >> 1;
        for (int i = 16; i > 0; --i) {
            z = z + FixedMath.divFixed(n, z) >> 1;
        }
        return z;
    }

    private static int sinLookup(int angle, boolean lerp) {
        int idx = toInt(angle);
        boolean negative = angle < 0;
        int result = FixedMath.tableAt(idx);
        if (lerp) {
            int next = FixedMath.tableAt(negative ? idx - 1 : idx + 1);
            int delta = next - result;
            int remainder = angle - toFixed(idx);
            result += FixedMath.mulFixed(delta, remainder);
        }
        return result;
    }

    private static int tableAt(int idx) {
        if (idx < 0) {
            return SINE_TABLE[0];
        }
        if (idx >= SINE_TABLE.length) {
            return SINE_TABLE[SINE_TABLE.length - 1];
        }
        return SINE_TABLE[idx];
    }
}
