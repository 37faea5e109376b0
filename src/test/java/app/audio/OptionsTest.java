/*
 * Drives the options and help screens and the exit item, and checks the results in the MIDlet's
 * fields and in the JUICED record store. Each test starts a fresh game through Phone and moves
 * through the main menu with key presses. The saved helper reads record 1 straight from storage,
 * so a passing check proves the value was written at once, not just held in memory.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import unnamed.GameMidlet;

/** Options, help and quitting. */
public class OptionsTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /**
     * Options is three items below the top of the main menu and has screenState 8.
     */
    private void openOptions() throws Exception {
        phone.repeat("DOWN", 3);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 8);
    }

    /** Sound mode and vibration as saved in the record store. */
    private DataInputStream saved() throws Exception {
        // With false, openRecordStore throws if the store does not exist, so the helper never
        // creates an empty one.
        RecordStore store = RecordStore.openRecordStore("JUICED", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void soundOptionCyclesTheModesAndSavesAtOnce() throws Exception {
        phone = Phone.atMainMenu();
        openOptions();
        assertEquals("SOUND: ALL ON", phone.midlet.getLocalizedString("SOUND"));
        // The sound mode starts at 2 and each SELECT steps it through 3, 0, 1, 2. After four
        // presses it is back at the start, so the label reads ALL ON again.
        int[] modes = {3, 0, 1, 2};
        for (int i = 0; i < modes.length; i++) {
            phone.press("SELECT");
            DataInputStream save = saved();
            // Record layout as read here: a boolean, a boolean, an int, then the sound mode as the
            // second int.
            save.readBoolean();
            save.readBoolean();
            save.readInt();
            assertEquals(modes[i], save.readInt());
        }
        assertEquals("SOUND: ALL ON", phone.midlet.getLocalizedString("SOUND"));
    }

    @Test
    public void vibrationOptionTogglesAndSavesAtOnce() throws Exception {
        phone = Phone.atMainMenu();
        openOptions();
        assertEquals("VIBRATION: ON", phone.midlet.getLocalizedString("VIBRATION"));
        // Vibration is the item one below sound.
        phone.press("DOWN");
        phone.press("SELECT");
        assertFalse(phone.midlet.vibrationOn);
        // The first boolean in the record is the vibration flag.
        assertFalse(saved().readBoolean());
        assertEquals("VIBRATION: OFF", phone.midlet.getLocalizedString("VIBRATION"));
    }

    @Test
    public void languageListReturnsToOptionsWithBackOrSelect() throws Exception {
        phone = Phone.atMainMenu();
        openOptions();
        phone.repeat("DOWN", 2);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 16);
        // Only one language is offered.
        assertArrayEquals(new String[] {"ENGLISH"}, (String[]) phone.get("menuScreen.options"));
        phone.press("SOFT2");
        phone.await("menuScreen.screenState", 8);
        phone.repeat("DOWN", 2);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 16);
        // SELECT on the language returns to the options just as SOFT2 does, and the language code
        // stays EN.
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 8);
        assertEquals("EN", phone.midlet.languageCode);
    }

    @Test
    public void controlsPageNamesTheSteeringAndBrakeKeysAndScrollsWithinTheText() throws Exception {
        phone = Phone.atMainMenu();
        // Four DOWN presses reach the item that opens screenState 5. Two more reach the controls
        // page, screenState 11.
        phone.repeat("DOWN", 4);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 5);
        phone.repeat("DOWN", 2);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 11);
        // itemList holds the wrapped text lines. Joining them with spaces lets the prefix check
        // pass however the text was wrapped.
        Vector lines = (Vector) phone.get("menuScreen.itemList");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i)).append(' ');
        }
        assertTrue(text.toString(), text.toString().startsWith("Steer with 4 and 6, brake with 8"));
        // Pressing DOWN more times than there are lines checks the scroll limit. With 12 lines and
        // 8 visible, selectedIndex stops at 4. When all lines fit, it stays at 0.
        phone.repeat("DOWN", lines.size() + 2);
        assertEquals(Math.max(0, lines.size() - phone.number("menuScreen.visibleCount")), phone.get("menuScreen.selectedIndex"));
        phone.press("SOFT2");
        phone.await("menuScreen.screenState", 5);
        phone.press("SOFT2");
        phone.await("menuScreen.screenState", 4);
    }

    @Test
    public void exitQuitsAndSaves() throws Exception {
        phone = Phone.atMainMenu();
        // One UP press from the top item wraps to the exit item at the bottom.
        phone.repeat("UP", 1);
        phone.press("SELECT");
        // The sleep gives the MIDlet time to stop and write its save before the checks.
        Thread.sleep(500);
        assertFalse((Boolean) phone.get("running"));
        assertTrue(GameMidlet.hasSaveData());
    }
}
