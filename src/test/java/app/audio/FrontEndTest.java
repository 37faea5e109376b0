/*
 * Starts the MIDlet through the Phone harness and checks the language choice, skipping the intro
 * and splash, held-key handling and the main menu captions by pressing keys and reading screen
 * fields.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start-up, language choice, intro and main menu. */
public class FrontEndTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    @Test
    public void firstStartAsksForTheLanguageAndLoadsItsStrings() throws Exception {
        phone = Phone.start(false);
        // One language is listed. SOFT1 picks it, the menu moves to state 2 and its strings become
        // readable through Text.get.
        assertArrayEquals(new String[] {"ENGLISH"}, (String[]) phone.get("menuScreen.options"));
        phone.press("SOFT1");
        phone.await("menuScreen.screenState", 2);
        assertEquals("EN", phone.midlet.languageCode);
        assertEquals("QUICK RACE", Text.get(Text.QUICK_START));
    }

    @Test
    public void anyKeySkipsTheIntroAndSplash() throws Exception {
        phone = Phone.start(false);
        phone.press("SOFT1");
        phone.await("menuScreen.screenState", 2);
        long start = System.currentTimeMillis();
        phone.press("5");
        phone.await("menuScreen.screenState", 4);
        // The press must reach the main menu (state 4) within 3 seconds.
        assertTrue(System.currentTimeMillis() - start < 3000);
        // a key held down is a new press only on its first frame
        phone.down("0");
        Thread.sleep(500);
        // After 500 ms the 0 key is still down, but it counted as a new press only on its first
        // frame, so it no longer reads as pressed.
        boolean pressed = ((RaceCanvas) phone.get("canvas")).isConfirmPressed();
        phone.up("0");
        assertFalse(pressed);
    }

    @Test
    public void mainMenuMovesThroughItsItemsAndExplainsTheHighlightedOne() throws Exception {
        phone = Phone.atMainMenu();
        assertArrayEquals(new String[] {"QUICK RACE", "SINGLE RACE", "CAREER", "OPTIONS", "HELP", "EXIT"},
                (String[]) phone.get("menuScreen.options"));
        assertEquals(Text.get(Text.CAPTION_QUICK_START), phone.get("menuScreen.caption"));
        phone.press("DOWN");
        assertEquals(Text.get(Text.CAPTION_SELECT_TYPE), phone.get("menuScreen.caption"));
        // From the second item, two UPs go to the first item and then wrap to the last, EXIT.
        phone.press("UP");
        phone.press("UP");
        assertEquals(Text.get(Text.CAPTION_EXIT), phone.get("menuScreen.caption"));
    }
}
