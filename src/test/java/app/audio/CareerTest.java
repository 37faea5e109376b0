/*
 * Drives the career flow through the Phone harness by pressing keys and waiting for named
 * screen-state fields to reach given values. Each test then checks the saved GameState in
 * phone.midlet.saveData. Every test assigns phone before the @After hook quits it.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New career, career races, their prizes and unlocks, statistics. */
public class CareerTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /** From the career menu: starts the first open race of the roster. */
    private void startCareerRace(int item) throws Exception {
        // Each DOWN moves the career menu highlight one item down from the first.
        for (int i = 0; i < item; i++) {
            phone.press("DOWN");
        }
        phone.press("SELECT");
        // 30 is the race list screen and 31 the race detail screen; a third SELECT leaves the menu
        // for the race state.
        phone.await("menuScreen.screenState", 30);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 31);
        phone.press("SELECT");
        phone.await("currentState", 1);
        phone.await("raceScreen.state", 1);
    }

    /** Wins the race with the instant-win cheat: the code typed while racing, then 0 held. */
    private void winRace() throws Exception {
        phone.press("SELECT");
        phone.await("raceScreen.state", 4);
        // The cheat code is typed during the race (state 4); holding 0 for 300 ms then triggers
        // the win, shown as finishMode 8.
        phone.type("151177");
        phone.hold("0", 300);
        phone.await("raceScreen.finishMode", 8);
    }

    @Test
    public void newCareerStartsTheFirstCrewRaceWithoutConfirmation() throws Exception {
        phone = Phone.atMainMenu();
        phone.openCareerMenu();
        assertArrayEquals(new String[] {"NEW CAREER", "GARAGE", "STATISTICS"}, (String[]) phone.get("menuScreen.options"));
        startCareerRace(0);
        // Starting a race already counts it: statistic 0, races started, reads "1" before the race
        // is run.
        assertEquals(2, phone.number("raceScreen.gameType"));
        assertEquals(0, phone.number("raceScreen.raceId"));
        assertEquals(0, phone.number("raceScreen.raceType"));
        assertEquals("1", phone.midlet.saveData.statisticText(0));
    }

    @Test
    public void wonRacePaysItsPrizeShowsTheUnlocksAndOpensTheNextRace() throws Exception {
        phone = Phone.atMainMenu();
        phone.openCareerMenu();
        startCareerRace(0);
        winRace();
        // State 11 is the finish and 12 the reward pages; reward 0 is the first page.
        phone.await("raceScreen.state", 11);
        phone.press("SELECT");
        phone.await("raceScreen.state", 12);
        assertEquals(0, phone.number("raceScreen.reward"));
        int pages = 1;
        // Each SELECT shows the next reward page until the game leaves the race state; pages
        // counts them.
        while (phone.number("currentState") == 1) {
            phone.press("SELECT");
            pages++;
        }
        phone.await("menuScreen.screenState", 32);
        GameState career = phone.midlet.saveData;
        // 300 starting money plus this race's prize of 100. The slot of crew 0 moves from race 0
        // to race 1.
        assertEquals(400, career.money);
        assertEquals("1", career.statisticText(1));
        assertEquals(1, career.slotOf(0, 0));
        assertTrue("prize, new race type and new track pages: " + pages, pages >= 3);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 9);
        assertEquals("CONTINUE", ((String[]) phone.get("menuScreen.options"))[0]);
    }

    @Test
    public void lostRacePaysNothingAndKeepsTheRaceOpen() throws Exception {
        phone = Phone.atMainMenu();
        phone.openCareerMenu();
        startCareerRace(0);
        phone.press("SELECT");
        phone.await("raceScreen.state", 4);
        // SOFT1 pauses (state 5). Two DOWNs move to the third pause item, which leaves the race
        // for the menu.
        phone.press("SOFT1");
        phone.await("raceScreen.state", 5);
        phone.press("DOWN");
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("currentState", 0);
        // A quit race keeps the starting 300 and leaves the crew's next race at 0.
        assertEquals(300, phone.midlet.saveData.money);
        assertEquals(0, phone.midlet.saveData.slotOf(0, 0));
    }

    @Test
    public void newCareerOverAStartedOneAsksFirstAndNoKeepsIt() throws Exception {
        phone = Phone.atMainMenu();
        // Setting changed and adding 500 makes the career count as started, so a new career must
        // be confirmed.
        phone.midlet.saveData.changed = true;
        phone.midlet.saveData.gain(500);
        phone.openCareerMenu();
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 17);
        // SOFT2 declines at the confirmation (state 17); the 800 is kept. SOFT1 accepts, resets
        // the career to 300 and opens the race list.
        phone.press("SOFT2");
        phone.await("menuScreen.screenState", 9);
        assertEquals(800, phone.midlet.saveData.money);
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 17);
        phone.press("SOFT1");
        phone.await("menuScreen.screenState", 30);
        assertEquals(300, phone.midlet.saveData.money);
        assertEquals("0", phone.midlet.saveData.statisticText(1));
    }

    @Test
    public void completedCareerBrowsesEveryRaceAndItsRelayAsksForASecondCar() throws Exception {
        phone = Phone.atMainMenu();
        phone.midlet.saveData.unlockAll();
        phone.midlet.saveData.changed = true;
        phone.openCareerMenu();
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 30);
        // From race 0, LEFT wraps to the last race, 23. Eleven RIGHTs then give (23 + 11) mod 24 =
        // 10.
        phone.press("LEFT");
        assertEquals(23, phone.get("menuScreen.raceId"));
        phone.repeat("RIGHT", 11);
        assertEquals(10, phone.get("menuScreen.raceId"));
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 31);
        phone.press("SELECT");
        // State 19 asks for a second car before race 10, a type 5 race, can start.
        phone.await("menuScreen.screenState", 19);
        phone.press("SELECT");
        phone.await("currentState", 1);
        phone.await("raceScreen.state", 1);
        assertEquals(5, phone.number("raceScreen.raceType"));
        assertEquals(2, phone.number("raceScreen.areaId"));
        assertEquals(1, phone.number("raceScreen.startSlot"));
    }

    @Test
    public void statisticsListRacesWinsPrizeMoneyAndCompletion() throws Exception {
        phone = Phone.atMainMenu();
        phone.midlet.saveData.gain(1000);
        phone.midlet.saveData.addRaceWon();
        phone.openCareerMenu();
        // UP from the first item wraps to the last item, statistics (state 38).
        phone.press("UP");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 38);
        assertArrayEquals(new String[] {"RACES STARTED", "0", "RACES WON", "1", "PRIZE MONEY", "$1000", "COMPLETED", "4%"},
                (String[]) phone.get("menuScreen.options"));
        phone.press("SOFT2");
        phone.await("menuScreen.screenState", 9);
    }
}
