/*
 * Drives the garage screen through emulated key presses and checks the save data behind it. Each
 * test starts a fresh game at the main menu through Phone, opens the garage from the career menu
 * with openGarage, then presses keys and reads fields by reflection. The shared phone field is set
 * by each test and quit after it, which saves the game.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

/** The garage: car choice, upgrades, paint. */
public class GarageTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /**
     * The garage sits one item below the top of the career menu. Waiting for both currentState 2
     * and garageScreen.ready keeps the next key press from landing on a screen that is still
     * loading.
     */
    private void openGarage() throws Exception {
        phone.openCareerMenu();
        phone.press("DOWN");
        phone.press("SELECT");
        phone.await("currentState", 2);
        phone.await("garageScreen.ready", true);
    }

    @Test
    public void leftAndRightChooseAmongUnlockedCarsAndBackLeaves() throws Exception {
        phone = Phone.atMainMenu();
        phone.midlet.saveData.unlockAll();
        openGarage();
        phone.press("RIGHT");
        // One RIGHT press from car 0 selects car 1.
        assertEquals(1, phone.midlet.saveData.currentCar);
        phone.press("LEFT");
        phone.press("LEFT");
        // The choice wraps around the unlocked cars: two LEFT presses go 1, 0, 3.
        assertEquals(3, phone.midlet.saveData.currentCar);
        phone.press("SOFT2");
        phone.await("currentState", 0);
        phone.await("menuScreen.screenState", 9);
    }

    @Test
    public void upgradeIsBoughtAfterConfirmation() throws Exception {
        phone = Phone.atMainMenu();
        openGarage();
        // The highlight starts on item 2, the upgrade that the next presses buy.
        assertEquals(2, phone.get("garageScreen.index"));
        phone.press("SELECT");
        phone.await("garageScreen.state", 1);
        phone.press("SELECT");
        phone.await("garageScreen.state", 3);
        phone.press("SELECT");
        phone.await("garageScreen.state", 0);
        // A new save starts with 300, as the damaged-save test also shows. The upgrade costs 140,
        // which leaves 160, and the title shows that as "$160".
        assertEquals(300 - 140, phone.midlet.saveData.money);
        assertEquals(1, GameScreen.extractBits(phone.midlet.saveData.getUpgrade(0), 2));
        assertEquals("$160", phone.get("garageScreen.title"));
    }

    @Test
    public void upgradeIsRefusedWithoutTheMoney() throws Exception {
        phone = Phone.atMainMenu();
        // Spending 200 of the starting 300 leaves 100, which is less than the 140 upgrade.
        phone.midlet.saveData.spend(200);
        openGarage();
        phone.press("SELECT");
        phone.await("garageScreen.state", 1);
        assertEquals(Text.get(Text.NOT_ENOUGH_MONEY), phone.get("garageScreen.hint"));
        phone.press("SELECT");
        // In state 1 a SELECT without the money does not move on to state 3.
        assertEquals(1, phone.get("garageScreen.state"));
        phone.press("SOFT2");
        phone.await("garageScreen.state", 0);
        assertEquals(100, phone.midlet.saveData.money);
        assertEquals(0, phone.midlet.saveData.getUpgrade(0));
    }

    @Test
    public void paintIsPickedFromTheColourPanelAndPaidFor() throws Exception {
        phone = Phone.atMainMenu();
        openGarage();
        // Two UP presses move the highlight from 2 to 4, the paint item.
        phone.press("UP");
        phone.press("UP");
        assertEquals(4, phone.get("garageScreen.index"));
        phone.press("SELECT");
        phone.await("garageScreen.state", 2);
        // The panel cursor is held away from its start so that the pending paint differs from
        // 0xFFFFFF.
        phone.hold("DOWN", 1000);
        phone.hold("LEFT", 500);
        phone.press("SELECT");
        phone.await("garageScreen.state", 3);
        phone.press("SELECT");
        phone.await("garageScreen.state", 0);
        // The paint costs 50: 300 - 50 = 250.
        assertEquals(250, phone.midlet.saveData.money);
        assertNotEquals(0xFFFFFF, phone.midlet.saveData.getPaint(0));
        assertEquals(phone.get("garageScreen.pendingPaint"), phone.midlet.saveData.getPaint(0));
    }
}
