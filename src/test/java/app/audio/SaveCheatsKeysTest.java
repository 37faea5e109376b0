/*
 * Checks that progress and settings survive a restart, that a broken save falls back to defaults,
 * that cheat codes work, and that the key map is in place. Progress is changed through the
 * MIDlet's saveData and setters, then written by Phone.quit and read back by Phone.start(true),
 * which keeps the record store file. Cheat codes are typed as digit presses on the statistics
 * screen. The shared phone field is quit after each test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved progress and settings, cheat codes, key bindings. */
public class SaveCheatsKeysTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void progressAndSettingsComeBackAfterARestart() throws Exception {
        phone = Phone.atMainMenu();
        // 300 starting money plus 700 gives 1000.
        phone.midlet.saveData.gain(700);
        // Finishing cell 0 puts it in slot 1, as slotOf(0, 0) shows.
        phone.midlet.saveData.finishCell(0, true);
        phone.midlet.setVibrationOn(false);
        phone.quit();
        phone = Phone.start(true);
        assertEquals("EN", phone.midlet.languageCode);
        assertFalse(phone.midlet.vibrationOn);
        assertEquals(1000, phone.midlet.saveData.money);
        assertEquals(1, phone.midlet.saveData.slotOf(0, 0));
        // A restart with a save opens at screenState 2. A new or broken save opens at 0, which is
        // why atMainMenu presses SOFT1 first.
        assertEquals(2, phone.number("menuScreen.screenState"));
    }

    @Test
    public void damagedSaveStartsWithTheDefaults() throws Exception {
        phone = Phone.atMainMenu();
        phone.quit();
        RecordStore store = RecordStore.openRecordStore("JUICED", false);
        // Three bytes are shorter than the two booleans and two ints read from this record in
        // OptionsTest.
        store.setRecord(1, new byte[] {1, 0, 0}, 0, 3);
        store.closeRecordStore();
        phone = Phone.start(true);
        assertEquals(300, phone.midlet.saveData.money);
        assertEquals(0, phone.number("menuScreen.screenState"));
    }

    /**
     * The statistics screen is one UP from the top of the career menu and has screenState 38.
     */
    private void openStatistics() throws Exception {
        phone.openCareerMenu();
        phone.press("UP");
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 38);
    }

    @Test
    public void cheatCodesTakeEffectAndToggleBack() throws Exception {
        phone = Phone.atMainMenu();
        openStatistics();
        // 1000 is added: 300 + 1000 = 1300.
        phone.type("250972");
        assertEquals(1300, phone.midlet.saveData.money);
        assertEquals("1000 CASH ADDED", ((String[]) phone.get("canvas.messageLines"))[0]);
        // A longer run of digits that is not a code leaves the money unchanged.
        phone.type("2509072");
        assertEquals(1300, phone.midlet.saveData.money);
        // This code unlocks all four cars and marks everything done.
        phone.type("180581");
        assertEquals(4, phone.midlet.saveData.countCars());
        assertTrue(phone.midlet.saveData.isAllDone());
        phone.type("010880");
        assertTrue((Boolean) phone.get("canvas.showFps"));
        phone.type("251212");
        assertTrue((Boolean) phone.get("canvas.turboOn"));
        phone.type("151177");
        assertTrue((Boolean) phone.get("canvas.holdToWinOn"));
        // Typing the same code again switches the cheat off and shows that in the message.
        phone.type("151177");
        assertFalse((Boolean) phone.get("canvas.holdToWinOn"));
        assertEquals("HOLD 0 TO WIN: OFF", ((String[]) phone.get("canvas.messageLines"))[0]);
    }

    @Test
    public void digitKeysWorkLikeTheArrowsAsTheKeyMapSays() throws Exception {
        phone = Phone.atMainMenu();
        int[][][] bindings = (int[][][]) phone.get("canvas.keyBindings");
        // Each of the 13 actions has bindings, with at least one key in entry 0 or entry 2.
        for (int action = 0; action < 13; action++) {
            assertNotNull(bindings[action]);
            assertTrue("action " + action, bindings[action][0].length + bindings[action][2].length > 0);
        }
        // 8 acts as DOWN, 2 as UP and 5 as SELECT. They open the single race type list,
        // screenState 10.
        phone.press("8");
        assertEquals(Text.get(Text.CAPTION_SELECT_TYPE), phone.get("menuScreen.caption"));
        phone.press("2");
        assertEquals(Text.get(Text.CAPTION_QUICK_START), phone.get("menuScreen.caption"));
        phone.press("8");
        phone.press("5");
        phone.await("menuScreen.screenState", 10);
    }
}
