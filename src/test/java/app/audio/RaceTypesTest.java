/*
 * Runs one race of each of the six types, through Phone.racing or Phone.atStartOfRace, and checks
 * what sets that type apart. Examples are lap counting, manual gears, the lap record, the time
 * limit, eliminations and the relay car swap. Some tests type cheat codes to speed up or end the
 * race. The tests read the race screen and car fields by reflection, and the @After method quits
 * the phone.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The six race types. */
public class RaceTypesTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void circuitCountsALapAtTheStartLine() throws Exception {
        phone = Phone.racing(0, 0, false);
        // A circuit set up this way has one car.
        assertEquals(1, phone.number("raceScreen.carCount"));
        phone.await("raceScreen.playerCar.checkpoint", 1);
        // Right after the first lap, the distance is below 1 << 14 again, so it restarts at the
        // line.
        assertEquals(0, phone.number("raceScreen.playerCar.distance") >> 14);
        assertTrue(phone.number("raceScreen.playerCar.bestLap") > FixedMath.toFixed(5));
        // One lap does not end the race: the state is still 4.
        assertEquals(4, phone.number("raceScreen.state"));
    }

    @Test
    public void dragRaceShiftsByHandAndFinishesAtTheEndOfTheStrip() throws Exception {
        // after a reverse race, quit from the pause menu: the drag strip still runs forwards
        phone = Phone.racing(0, 0, true);
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        phone.press("UP");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 4);
        // chooseRace skips the direction list for type 1. The drag strip must therefore ignore the
        // reverse choice left over from the circuit race.
        phone.chooseRace(1, 0, false);
        phone.press("SELECT");
        phone.await("raceScreen.state", 4);
        assertEquals(3, phone.number("raceScreen.trackId"));
        assertEquals(1, phone.number("raceScreen.playerCar.gearIndex"));
        // Shifting up at once gives TOO EARLY!. After the down shift, the gear reads 1.
        phone.press("POUND");
        assertEquals("TOO EARLY!", phone.get("raceScreen.message"));
        phone.press("ASTERISK");
        assertEquals(1, phone.number("raceScreen.playerCar.gearIndex"));
        // Four up shifts take the gear from 1 to 5. Each waits until currentSpeed is within
        // shiftTolerance of targetSpeed, or until 10 seconds pass.
        for (int gear = 1; gear < 5; gear++) {
            long end = System.currentTimeMillis() + 10000;
            while (phone.number("raceScreen.playerCar.currentSpeed") < KartRacer.targetSpeed - KartRacer.shiftTolerance
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            phone.press("POUND");
        }
        assertEquals(5, phone.number("raceScreen.playerCar.gearIndex"));
        phone.await("raceScreen.state", 6);
        // The finish lies beyond -400 on the Y axis, so the car has run the strip's length.
        assertTrue(phone.number("raceScreen.playerCar.posY") < FixedMath.toFixed(-400));
    }

    @Test
    public void timeTrialStoresItsBestLapAsTheTrackRecord() throws Exception {
        phone = Phone.racing(2, 0, false);
        assertEquals("--:--", phone.get("raceScreen.timeText"));
        phone.await("raceScreen.playerCar.checkpoint", 1);
        int lap = phone.number("raceScreen.playerCar.bestLap");
        assertEquals(Text.formatTime(lap), phone.get("raceScreen.timeText"));
        // The hold-0-to-win cheat ends the time trial, giving state 13. The best lap is then
        // stored under indices 0, 0, 0.
        phone.type("151177");
        phone.hold("0", 300);
        phone.await("raceScreen.state", 13);
        assertEquals(lap, phone.midlet.saveData.getLapRecord(0, 0, 0));
    }

    @Test
    public void timeAttackStartsWithTheTimeLimitAndEndsAtTheWall() throws Exception {
        phone = Phone.racing(3, 0, false);
        // At the start, the time limit is read from the distance field: between 30 and 37 in fixed
        // point.
        int time = phone.number("raceScreen.playerCar.distance");
        assertTrue(time > FixedMath.toFixed(30) && time <= FixedMath.toFixed(37));
        // Without any steering, the race ends with finishMode 4 and the wall message.
        phone.await("raceScreen.state", 6);
        assertEquals(4, phone.number("raceScreen.finishMode"));
        assertEquals("YOU HIT THE WALL!", ((String[]) phone.get("raceScreen.hud.messageLines"))[0]);
    }

    @Test
    public void eliminationTakesOutOneCarALapAndEndsTheRaceOfTheLast() throws Exception {
        phone = Phone.atStartOfRace(4, 0, false);
        assertEquals(3, phone.number("raceScreen.carCount"));
        // with the speed cheat, the car left to slide along the walls is third of four after its first lap
        // and last of the three left after its second
        phone.type("251212");
        phone.await("raceScreen.playerCar.checkpoint", 1);
        assertEquals("3 CARS LEFT", phone.get("raceScreen.message"));
        // The first lap's elimination brings carCount from 3 to 2.
        assertEquals(2, phone.number("raceScreen.carCount"));
        // finishMode 9 comes on the second lap, with checkpoint 2.
        phone.await("raceScreen.finishMode", 9);
        assertEquals(2, phone.number("raceScreen.playerCar.checkpoint"));
        assertEquals("ELIMINATED!", ((String[]) phone.get("raceScreen.hud.messageLines"))[0]);
    }

    @Test
    public void relaySwapsToTheSecondCarAfterTheFirstLap() throws Exception {
        phone = Phone.racing(5, 0, false);
        // Relay races start here from slot 1.
        assertEquals(1, phone.number("raceScreen.startSlot"));
        phone.await("raceScreen.playerReady", true);
        phone.await("raceScreen.playerDone", true);
        // After playerDone, the player drives the second car, with carIndex 1 and objectId 8, and
        // gets a fresh GO!.
        assertEquals(8, phone.number("raceScreen.playerCar.objectId"));
        assertEquals(1, phone.number("raceScreen.playerCar.carIndex"));
        assertEquals("GO!", phone.get("raceScreen.message"));
        // a rival's first car keeps its relay bonus over the second
        phone.press("SOFT1");
        // Pausing keeps the race still while the rival's car values are changed and read.
        phone.await("raceScreen.state", 5);
        PlayerKart rival = (PlayerKart) phone.get("raceScreen.rivalCar");
        rival.setCarType(3, false);
        int second = rival.maxSpeed;
        rival.setCarType(3, true);
        // With the flag true, car type 3 gets a higher maxSpeed than without it.
        assertTrue(rival.maxSpeed > second);
    }
}
