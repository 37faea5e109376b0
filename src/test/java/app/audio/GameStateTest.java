/*
 * Tests GameState directly, with no phone: the 24-cell career table, how wins open races, crews
 * and cars, upgrade prices, lap records and the save/load round trip. The win helper finishes
 * cells as won in the order given, so each test builds its progress by listing cell numbers.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Career progression, unlocks, prizes, records and the saved form of GameState. */
public class GameStateTest {
    private final GameState career = new GameState();

    private void win(int... cells) {
        for (int cell : cells) {
            career.finishCell(cell, true);
        }
    }

    @Test
    public void careerTableGivesEachRaceItsTypeAreaTrackDirectionAndPrize() {
        int[] types = new int[24];
        int[] areas = new int[24];
        int[] tracks = new int[24];
        boolean[] reverse = new boolean[24];
        for (int cell = 0; cell < 24; cell++) {
            types[cell] = career.typeOf(cell);
            areas[cell] = career.sideOf(cell);
            tracks[cell] = career.levelOf(cell);
            // A cell runs in reverse when isSpecial holds for its kind; cells 2, 4 and 6 do, while
            // cells 0 and 23 do not.
            reverse[cell] = GameState.isSpecial(career.kindOf(cell));
        }
        assertArrayEquals(new int[] {0, 1, 0, 3, 4, 0, 0, 1, 3, 4, 5, 0, 0, 1, 3, 4, 5, 0, 0, 1, 3, 4, 5, 0}, types);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1}, areas);
        assertArrayEquals(new int[] {0, 2, 0, 0, 0, 1, 0, 2, 0, 0, 0, 1, 1, 2, 0, 1, 1, 1, 1, 2, 1, 1, 1, 1}, tracks);
        assertTrue(reverse[2] && reverse[4] && reverse[6] && !reverse[0] && !reverse[23]);
        assertEquals(400, career.prizeOf(5));
        assertEquals(1000, career.prizeOf(23));
        // bonusOf returns a fixed-point value; for cell 14 it is 33 whole units.
        assertEquals(FixedMath.toFixed(33), GameState.bonusOf(14));
    }

    @Test
    public void winOpensTheCrewsNextRaceAndLossChangesNothing() {
        career.finishCell(0, false);
        // A lost race leaves crew 0 at cell 0. A win moves it to cell 1, crew 1 stays at -1 (not
        // open) and kind 2 becomes available.
        assertEquals(0, career.slotOf(0, 0));
        win(0);
        assertEquals(1, career.slotOf(0, 0));
        assertEquals(-1, career.slotOf(0, 1));
        assertTrue(career.hasKind(2));
    }

    @Test
    public void fourthWinOfACrewOpensTheNextCrew() {
        win(0, 1, 2);
        assertEquals(1, career.countGroups());
        assertTrue(career.isBonusCell(3));
        win(3);
        assertEquals(2, career.countGroups());
        // Crews hold six cells each, so crew 1's first race is cell 6.
        assertEquals(6, career.slotOf(1, 0));
    }

    @Test
    public void crewsLastRaceUnlocksTheNextCar() {
        assertEquals(1, career.countCars());
        win(0, 1, 2, 3, 4);
        assertTrue(career.isReady(5));
        win(5);
        assertEquals(2, career.countCars());
        // After cell 5 is won it is no longer ready, and a second car is unlocked.
        assertFalse(career.isReady(5));
    }

    @Test
    public void lastRaceCompletesTheCareerAndOpensEveryRace() {
        for (int cell = 0; cell < 23; cell++) {
            win(cell);
            assertFalse(career.complete);
        }
        win(23);
        assertTrue(career.complete);
        assertTrue(career.isAllDone());
        // complete only becomes true with cell 23, and by then all four cars are unlocked.
        assertEquals(4, career.countCars());
    }

    @Test
    public void rewardPagesForeseeTheRaceTypeAndTrackAWinOpens() {
        assertTrue(career.opensType(0));
        assertEquals(1, career.typeOpened(0));
        assertTrue(career.opensKind(0));
        win(0);
        // Cell 1's win opens type 1 ahead of time. Cell 2 is type 0, which is already open, so
        // opensType(1) turns false once cell 0 is won.
        assertFalse(career.opensType(1));
        assertTrue(career.opensKind(1));
    }

    @Test
    public void upgradeNeedsItsPrice() {
        assertEquals(150, career.thresholdOf(0, 0, 0));
        assertEquals(600, career.thresholdOf(3, 5, 1));
        assertTrue(career.reachesThreshold(0, 0, 2));
        career.spend(100);
        // 300 starting money reaches the threshold; after spending 100, the remaining 200 no
        // longer does.
        assertFalse(career.reachesThreshold(0, 0, 2));
    }

    @Test
    public void bestLapRecordIsOnlyReplacedByAFasterLap() {
        assertTrue(career.isLapRecord(0, 0, 0, FixedMath.toFixed(60)));
        career.setLapRecord(0, 0, 0, FixedMath.toFixed(50));
        assertTrue(career.isLapRecord(0, 0, 0, FixedMath.toFixed(40)));
        // A lap counts as a record only when it is faster than the stored one. Track index 1 has
        // its own record, untouched by the one set on track 0.
        assertFalse(career.isLapRecord(0, 0, 0, FixedMath.toFixed(60)));
        assertTrue(career.isLapRecord(0, 0, 1, FixedMath.toFixed(60)));
    }

    @Test
    public void savedCareerOpensTheSameNextCrewRaceAfterLoading() throws Exception {
        // the next crew's first three races are won before the last race of this crew
        win(0, 1, 2, 3, 6, 7, 8, 4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        career.save(new DataOutputStream(bytes));
        GameState loaded = new GameState();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        loaded.finishCell(5, true);
        // Crew 1 progress made before crew 0 finished must survive saving, so winning cell 5 after
        // loading leaves crew 1 at cell 9, not 6.
        assertEquals(9, loaded.slotOf(1, 0));
    }

    @Test
    public void savedCareerLoadsBackAndResetStartsOver() throws Exception {
        win(0, 1);
        career.gain(250);
        career.setUpgrade(2, 0x15);
        career.setPaint(0x123456, 1);
        career.setLapRecord(1, 2, 1, 4096);
        career.addRaceStarted();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        career.save(new DataOutputStream(bytes));
        GameState loaded = new GameState();
        loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // 300 starting money plus the 250 gained. Two wins put crew 0 at cell 2. reset then
        // restores the starting money, slot and upgrades.
        assertEquals(550, loaded.money);
        assertEquals(0x15, loaded.getUpgrade(2));
        assertEquals(0x123456, loaded.getPaint(1));
        assertEquals(4096, loaded.getLapRecord(1, 2, 1));
        assertEquals(2, loaded.slotOf(0, 0));
        assertEquals("1", loaded.statisticText(0));
        loaded.reset();
        assertEquals(300, loaded.money);
        assertEquals(0, loaded.slotOf(0, 0));
        assertEquals(0, loaded.getUpgrade(2));
    }
}
