/*
 * Drives whole races through emulated key presses and checks the race screen's state machine and
 * the player car's fields. Phone.racing and Phone.atStartOfRace set up a race with everything
 * unlocked. The tests then press or hold buttons and sample fields by reflection. The states seen
 * are 1 for the fly-by, 3 for the countdown, 4 for racing, 5 for paused and 6 for the result.
 * After each test, the @After method quits the phone, which saves the game.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A race from loading to its result: start, driving, HUD, pause, result. */
public class RaceTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void raceLoadsShowsTheFlyByAndCountsDownToGo() throws Exception {
        // atStartOfRace stops in state 1, the fly-by, before the car has moved.
        phone = Phone.atStartOfRace(0, 0, false);
        assertEquals(0, phone.number("raceScreen.playerCar.speed"));
        phone.press("SELECT");
        phone.await("raceScreen.state", 3);
        // Pausing during the countdown gives state 5, and SOFT2 returns to the countdown, not
        // straight to racing.
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        phone.press("SOFT2");
        phone.await("raceScreen.state", 3);
        phone.await("raceScreen.state", 4);
        assertEquals("GO!", phone.get("raceScreen.message"));
        Thread.sleep(1500);
        // No key is held here, yet the speed has risen 1.5 seconds after GO!.
        assertTrue(phone.number("raceScreen.playerCar.speed") > 0);
    }

    @Test
    public void carSteersBrakesAndSwitchesViews() throws Exception {
        phone = Phone.racing(2, 0, false);
        Thread.sleep(1000);
        int heading = phone.number("raceScreen.playerCar.angle");
        // Holding RIGHT for 600 ms must change the heading.
        phone.hold("RIGHT", 600);
        assertTrue(phone.number("raceScreen.playerCar.angle") != heading);
        // down and up, unlike press, keep DOWN held while the speed is sampled twice, half a
        // second apart. The second sample must be lower.
        phone.down("DOWN");
        Thread.sleep(500);
        int braking = phone.number("raceScreen.playerCar.speed");
        Thread.sleep(500);
        assertTrue(phone.number("raceScreen.playerCar.speed") < braking);
        phone.up("DOWN");
        // Key 9 switches to the cockpit view, and the MIDlet stores it as view 3.
        phone.press("9");
        assertTrue((Boolean) Phone.call(phone.get("raceScreen.camera"), "isCockpitView"));
        assertEquals(3, phone.midlet.cameraView);
        // camera.mirrored is true while key 7 is held.
        phone.down("7");
        Thread.sleep(300);
        assertTrue((Boolean) phone.get("raceScreen.camera.mirrored"));
        phone.up("7");
    }

    @Test
    public void nitrousNeedsTheUpgrade() throws Exception {
        phone = Phone.racing(2, 0, false);
        phone.hold("5", 300);
        assertEquals("NO NITROUS!", phone.get("raceScreen.message"));
        // Phone.atMainMenu deletes the save file, so the upgrade is set on a fresh game. It is
        // written by quit and read back by start(true), which keeps the file.
        phone.quit();
        phone = Phone.atMainMenu();
        // Bit 10 of car 0's upgrade value is the one this test relies on to allow the boost.
        phone.midlet.saveData.setUpgrade(0, 1 << 10);
        phone.quit();
        phone = Phone.start(true);
        // The restarted game opens at screenState 2, so one SELECT reaches the main menu. A second
        // SELECT on its first item starts a quick race in car 0, which has the upgrade.
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 4);
        phone.press("SELECT");
        phone.await("raceScreen.state", 1);
        phone.press("SELECT");
        phone.await("raceScreen.state", 4);
        phone.down("5");
        Thread.sleep(400);
        assertTrue((Boolean) phone.get("raceScreen.playerCar.boosting"));
        phone.up("5");
    }

    @Test
    public void drivingTheWrongWayIsWarned() throws Exception {
        phone = Phone.racing(2, 0, false);
        // a slow U-turn to the right on the start straight, then on at walking pace
        phone.down("RIGHT");
        // One 20-second deadline covers both loops.
        long end = System.currentTimeMillis() + 20000;
        // The angle is fixed point, and toInt turns it into degrees. The loop ends once the
        // heading lies within 5 degrees of 0 modulo 360. For example, 90 gives |90 - 180| = 90, so
        // it keeps turning, while 357 gives 177, so it stops. A negative value also ends the loop.
        while (Math.abs(FixedMath.toInt(phone.number("raceScreen.playerCar.angle")) % 360 - 180) < 175) {
            crawl(end);
        }
        phone.up("RIGHT");
        while (!"WRONG WAY!".equals(phone.get("raceScreen.message"))) {
            crawl(end);
        }
    }

    /**
     * Brakes for 100 ms whenever the speed exceeds 5 in fixed point, so the car stays slow enough
     * to turn inside the start straight. It fails the test once the deadline passes.
     */
    private void crawl(long end) throws Exception {
        assertTrue("timed out", System.currentTimeMillis() < end);
        if (phone.number("raceScreen.playerCar.speed") > FixedMath.toFixed(5)) {
            phone.down("DOWN");
            Thread.sleep(100);
            phone.up("DOWN");
        }
        Thread.sleep(100);
    }

    @Test
    public void pauseMenuContinuesRetriesAndQuits() throws Exception {
        phone = Phone.racing(0, 0, false);
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        assertArrayEquals(new String[] {"CONTINUE", "RETRY", "QUIT"}, (String[]) phone.get("raceScreen.hud.menuItems"));
        // While paused, the distance must not change over half a second.
        int distance = phone.number("raceScreen.playerCar.distance");
        Thread.sleep(500);
        assertEquals(distance, phone.number("raceScreen.playerCar.distance"));
        phone.press("SOFT2");
        phone.await("raceScreen.state", 4);
        // A platform pause from pauseApp also opens the race's pause menu.
        phone.midlet.pauseApp();
        phone.await("raceScreen.state", 5);
        phone.press("SELECT");
        phone.await("raceScreen.state", 4);
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        // DOWN then SELECT picks RETRY, which restarts the countdown with the car at rest.
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("raceScreen.state", 3);
        assertEquals(0, phone.number("raceScreen.playerCar.speed"));
        phone.await("raceScreen.state", 4);
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        // UP from the first item wraps to QUIT, which returns to the main menu.
        phone.press("UP");
        phone.press("SELECT");
        phone.await("currentState", 0);
        phone.await("menuScreen.screenState", 4);
    }

    @Test
    public void resultOffersRetryAndQuit() throws Exception {
        phone = Phone.racing(0, 0, false);
        // This code turns on the hold-0-to-win cheat, so holding 0 ends the race with finishMode
        // 8.
        phone.type("151177");
        phone.hold("0", 300);
        phone.await("raceScreen.state", 6);
        assertEquals(8, phone.get("raceScreen.finishMode"));
        assertTrue((Boolean) phone.get("raceScreen.finished"));
        assertArrayEquals(new String[] {"RETRY", "QUIT"}, (String[]) phone.get("raceScreen.hud.menuItems"));
        phone.press("SELECT");
        phone.await("raceScreen.state", 3);
        assertFalse((Boolean) phone.get("raceScreen.finished"));
        phone.await("raceScreen.state", 4);
        // The cheat is still on after the retry, so holding 0 again reaches the result.
        phone.hold("0", 300);
        phone.await("raceScreen.state", 6);
        // DOWN then SELECT picks QUIT from the two result items.
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 4);
    }
}
