/*
 * Checks the race's track rules on one paused race that every test shares: lap-line crossings,
 * wall hits, car contact and the scene's animation step. Cars are positioned either by writing
 * their previous and current fixed-point positions directly (move) or through setPosition with no
 * motion (place). Each rule is then called directly, or by name through Phone.call. The race and
 * both cars are static and never reset, so each test sets the positions, headings and speeds it
 * checks.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Lap line, walls and car contact on the shipped track, in a paused circuit race. */
public class TrackRulesTest {
    private static Phone phone;
    private static RaceScreen race;
    private static KartRacer player;
    private static KartRacer rival;

    @BeforeClass
    public static void pauseARace() throws Exception {
        phone = Phone.racing(0, 0, false);
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        race = (RaceScreen) phone.get("raceScreen");
        player = (KartRacer) phone.get("raceScreen.playerCar");
        rival = (KartRacer) phone.get("raceScreen.rivalCar");
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
    }

    /**
     * Converts metres to the game's fixed point at 4096 units a metre, so metres(12) is 49152; the
     * tests use the same scale for headings and speeds.
     */
    private static int metres(double m) {
        return (int) Math.round(m * 4096);
    }

    /**
     * Positions 0 and 1 hold the previous point, and positions 2 and 3 (mirrored in posX and posY)
     * hold the current one, so crossing and wall checks see a segment between the two; unlike
     * place, this skips setPosition.
     */
    private static void move(KartRacer car, double fromX, double fromZ, double toX, double toZ) {
        car.positions[0] = metres(fromX);
        car.positions[1] = metres(fromZ);
        car.positions[2] = car.posX = metres(toX);
        car.positions[3] = car.posY = metres(toZ);
    }

    /** Puts the car there in the scene, as if it had stood still. */
    private static void place(KartRacer car, double x, double z) {
        car.setPosition(metres(x), metres(z));
        // Previous now equals current, so crossing checks see no segment.
        car.positions[0] = car.posX;
        car.positions[1] = car.posY;
    }

    @Test
    public void lapLineCountsForwardCrossingsBetweenTheWallsOnly() {
        // Walls at ±12 m, allowed to differ by 64 units, a sixty-fourth of a metre.
        assertEquals(metres(-12), race.leftBound, 64);
        assertEquals(metres(12), race.rightBound, 64);
        // Going from z 1 to z −1 counts as forward and the reverse as backward, while the same
        // forward move at x 20, outside the walls, counts as neither.
        move(player, 3, 1, 3, -1);
        assertTrue(player.hasCrossedForward());
        assertFalse(player.hasCrossedBackward());
        move(player, 3, -1, 3, 1);
        assertFalse(player.hasCrossedForward());
        assertTrue(player.hasCrossedBackward());
        move(player, 20, 1, 20, -1);
        assertFalse(player.hasCrossedForward());
    }

    @Test
    public void wallHoldsTheCarOnTheRoadAndSlowsIt() {
        // Reuses the player's current z, left by earlier tests, so the move is only sideways.
        double z = FixedMath.toFloat(player.posY);
        move(player, 7, z, 9.5, z);
        player.angle = metres(90);
        player.speed = metres(20);
        assertTrue(player.handleWallHit());
        assertTrue(player.posX < metres(8.8));
        assertTrue(player.speed < metres(20));
        assertEquals(metres(100), player.angle);
        move(player, 0, z, 1, z);
        assertFalse(player.handleWallHit());
    }

    @Test
    public void carsThatTouchArePushedApartAndSlowed() throws Exception {
        double z = FixedMath.toFloat(player.posY);
        place(player, -1, z);
        place(rival, 0, z);
        player.speed = rival.speed = metres(20);
        Phone.call(race, "checkCarContact");
        assertTrue(player.speed < metres(20) && rival.speed < metres(20));
        assertTrue(rival.posX - player.posX > metres(1));
    }

    @Test
    public void distantObjectsAnimateOneStepAFrame() throws Exception {
        Object scene = phone.get("raceScreen.renderer");
        int step = Integer.MAX_VALUE;
        for (int i = 0; i < 5; i++) {
            int time = phone.number("raceScreen.renderer.animTime");
            Phone.call(scene, "advanceAnimation");
            // The step is the change in animTime over one call; starting from Integer.MAX_VALUE
            // lets the first difference set the minimum.
            step = Math.min(step, phone.number("raceScreen.renderer.animTime") - time);
        }
        assertEquals(25, step);
    }

    @Test
    public void carPushedBackOverTheLineMustCrossItAgainForALap() throws Exception {
        // the player has crossed the line once since the start; the rival just ahead pushes it back
        player.setCheckpoint(0);
        // The player sits just past z = 0 on the side the first test treats as forward, with the
        // rival 2 m further on.
        place(player, 0, -0.3);
        place(rival, 0, -2.3);
        Phone.call(race, "checkCarContact");
        assertTrue(player.posY > 0);
        player.angle = metres(180);
        player.speed = metres(20);
        player.update(FixedMath.floatToFixed(0.12f), true);
        assertTrue(player.posY < 0);
        assertEquals(0, player.checkpoint);
    }
}
