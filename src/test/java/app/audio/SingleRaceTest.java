/*
 * Checks quick start and the single race set-up menus. It plays through the menus with key presses
 * and, in one test, calls the menu's private pickQuickRace directly through Phone.call. Assertions
 * read the chosen race values from the menu and race screens, so a menu choice can be followed
 * into the race it starts. The shared phone field is quit after each test.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Quick start and the single race set-up. */
public class SingleRaceTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void quickStartRacesAnUnlockedTypeOnAnUnlockedTrack() throws Exception {
        phone = Phone.atMainMenu();
        // SELECT on the main menu's first item is quick start.
        phone.press("SELECT");
        phone.await("currentState", 1);
        phone.await("raceScreen.state", 1);
        int mode = phone.number("raceScreen.raceType");
        // A fresh save unlocks only circuit (0) and time trial (2). The rest of the race is fixed:
        // area 1, track 1, car 0.
        assertTrue("type " + mode, mode == 0 || mode == 2);
        assertEquals(0, phone.number("raceScreen.gameType"));
        assertEquals(1, phone.number("raceScreen.areaId"));
        assertEquals(1, phone.number("raceScreen.trackId"));
        assertEquals(0, phone.number("raceScreen.carId"));
    }

    @Test
    public void quickStartNeverPicksTheRelayAndRunsADragForward() throws Exception {
        phone = Phone.atMainMenu();
        phone.midlet.saveData.unlockAll();
        MenuScreen menu = (MenuScreen) phone.get("menuScreen");
        int drags = 0;
        // 200 draws with everything unlocked must never pick the relay and must pick a drag at
        // least once. Setting reverseDirection before each draw shows that a drag pick resets it.
        for (int i = 0; i < 200; i++) {
            phone.midlet.reverseDirection = true;
            Phone.call(menu, "pickQuickRace");
            assertNotEquals(5, phone.get("menuScreen.raceType"));
            if (phone.get("menuScreen.raceType").equals(1)) {
                drags++;
                assertFalse("a drag strip runs forward", phone.midlet.reverseDirection);
            }
        }
        assertTrue(drags > 0);
    }

    @Test
    public void setUpOffersOnlyUnlockedChoicesAndStartsThatRace() throws Exception {
        phone = Phone.atMainMenu();
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 10);
        // A fresh save offers only two race types. DOWN then picks TIME TRIAL, which is raceType
        // 2.
        assertArrayEquals(new String[] {"CIRCUIT", "TIME TRIAL"}, (String[]) phone.get("menuScreen.options"));
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 20);
        assertArrayEquals(new String[] {"CITY 1"}, (String[]) phone.get("menuScreen.options"));
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 33);
        assertArrayEquals(new String[] {"FORWARD"}, (String[]) phone.get("menuScreen.options"));
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 18);
        phone.press("SELECT");
        phone.await("currentState", 1);
        phone.await("raceScreen.state", 1);
        assertEquals(2, phone.number("raceScreen.raceType"));
        // A set-up race has gameType 1, while quick start has 0.
        assertEquals(1, phone.number("raceScreen.gameType"));
        assertFalse((Boolean) phone.get("raceScreen.mirrored"));
    }

    @Test
    public void relayAsksForASecondCarOtherThanTheFirst() throws Exception {
        phone = Phone.atMainMenu();
        phone.midlet.saveData.unlockAll();
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 10);
        // Five DOWN presses reach index 5, the RELAY entry.
        for (int i = 0; i < 5; i++) {
            phone.press("DOWN");
        }
        assertEquals("RELAY", ((String[]) phone.get("menuScreen.options"))[5]);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 20);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 33);
        // DOWN picks the second direction, which gives mirrored true.
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 18);
        // RIGHT makes car 1 the first car.
        phone.press("RIGHT");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 19);
        assertEquals(1, phone.get("menuScreen.firstCar"));
        assertEquals(0, phone.get("menuScreen.secondCar"));
        // The second car list starts at 0 and skips the first car: RIGHT goes from 0 to 2, not to
        // 1.
        phone.press("RIGHT");
        assertEquals(2, phone.get("menuScreen.secondCar"));
        phone.press("SELECT");
        phone.await("currentState", 1);
        phone.await("raceScreen.state", 1);
        assertEquals(5, phone.number("raceScreen.raceType"));
        assertTrue((Boolean) phone.get("raceScreen.mirrored"));
        assertEquals(1, phone.number("raceScreen.carId"));
        assertEquals(2, phone.number("raceScreen.startSlot"));
    }
}
