package app.audio;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.GameMidlet;

/**
 * The game running in MicroEmulator's headless phone, played through the phone's buttons
 * (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9, ASTERISK, POUND). Saves go to a record
 * store file under target/phone, so they outlive a restart of the MIDlet.
 */
final class Phone {
    /**
     * The path is made absolute so later directory changes cannot move it. It must be set in the
     * static block, before MicroEmulator reads user.home, for the record store files to land under
     * target/phone.
     */
    private static final File HOME = new File("target/phone").getAbsoluteFile();

    static {
        System.setProperty("user.home", HOME.getPath());
    }

    final GameMidlet midlet;

    private Phone(GameMidlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet, on a phone without a save unless keepSave. */
    static Phone start(boolean keepSave) throws Exception {
        if (!keepSave) {
            // Deleting the store file gives a new player's save. A missing file is ignored.
            new File(HOME, ".microemulator/suite-null/JUICED.rs").delete();
        }
        // "--rms file" keeps records on disk so start(true) sees them. The system class loader
        // lets the cast to GameMidlet and the test's reflection use the same classes as the game.
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "unnamed.GameMidlet"});
        Phone phone = new Phone((GameMidlet) MIDletBridge.getCurrentMIDlet());
        // No key is sent before the first menu frame has been drawn.
        phone.await("menuScreen.drawn", Boolean.TRUE);
        return phone;
    }

    /** Starts a new player's game: picks the language, skips the intro and waits for the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone phone = start(false);
        // SOFT1 picks the language (screenState 2), and SELECT skips the intro to the main menu
        // (4).
        phone.press("SOFT1");
        phone.await("menuScreen.screenState", 2);
        phone.press("SELECT");
        phone.await("menuScreen.screenState", 4);
        return phone;
    }

    /** From the main menu to the career menu. */
    void openCareerMenu() throws Exception {
        repeat("DOWN", 2);
        press("SELECT");
        await("menuScreen.screenState", 9);
    }

    /** Sets up a single race as racing does and waits for its fly-by. */
    static Phone atStartOfRace(int type, int track, boolean reverse) throws Exception {
        Phone phone = atMainMenu();
        phone.midlet.saveData.unlockAll();
        phone.chooseRace(type, track, reverse);
        return phone;
    }

    /** From the main menu through the single race lists to the race's fly-by. */
    void chooseRace(int type, int track, boolean reverse) throws Exception {
        // Single race is the second main menu entry. Type and track are positions in their lists,
        // reached with DOWN.
        press("DOWN");
        press("SELECT");
        await("menuScreen.screenState", 10);
        repeat("DOWN", type);
        press("SELECT");
        await("menuScreen.screenState", 20);
        repeat("DOWN", track);
        press("SELECT");
        // Drag races (type 1) have no direction list, screenState 33.
        if (type != 1) {
            await("menuScreen.screenState", 33);
            repeat("DOWN", reverse ? 1 : 0);
            press("SELECT");
        }
        await("menuScreen.screenState", 18);
        press("SELECT");
        // Only the relay (type 5) asks for a second car, screenState 19.
        if (type == 5) {
            await("menuScreen.screenState", 19);
            press("SELECT");
        }
        await("currentState", 1);
        await("raceScreen.state", 1);
    }

    /**
     * Sets up a single race with everything unlocked, skips the fly-by and waits for the start:
     * type 0-5, track is the position in the track list, reverse picks the second direction.
     */
    static Phone racing(int type, int track, boolean reverse) throws Exception {
        Phone phone = atStartOfRace(type, track, reverse);
        phone.press("SELECT");
        phone.await("raceScreen.state", 4);
        return phone;
    }

    void repeat(String button, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(button);
        }
    }

    void press(String button) throws Exception {
        hold(button, 200);
    }

    void hold(String button, int millis) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton key = button(button);
        input.buttonPressed(key, '\0');
        Thread.sleep(millis);
        input.buttonReleased(key, '\0');
        // the game reads a released key once more, so the next press must come a few frames later
        Thread.sleep(400);
    }

    /**
     * down and up return at once, without hold's pause. The caller sets the timing itself and must
     * release every key it presses.
     */
    void down(String button) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(button), '\0');
    }

    void up(String button) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(button), '\0');
    }

    void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.substring(i, i + 1));
        }
    }

    /** Reads a field path such as "raceScreen.playerCar.speed", starting at the MIDlet. */
    Object get(String path) throws Exception {
        Object object = midlet;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length && object != null; i++) {
            object = field(object.getClass(), names[i]).get(object);
        }
        return object;
    }

    int number(String path) throws Exception {
        // Throws ClassCastException when the field is not an Integer, and NullPointerException
        // when the path gives null.
        return ((Integer) get(path)).intValue();
    }

    /** Waits up to a minute for the field path to hold the value, then for the frame to end. */
    void await(String path, Object value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Uses equals, so the value must be boxed as the field's own type. For example, 2 matches
        // an int field but not a byte field.
        while (!value.equals(get(path))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + get(path) + ", not " + value);
            }
            Thread.sleep(50);
        }
        // The extra 250 ms lets the frame that made the change finish before the next key.
        Thread.sleep(250);
    }

    /** Calls a method of the object by name, whatever its access. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first declared method with this name and argument count wins, searching from the
        // class up through superclasses. Argument types are not compared.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Ends the MIDlet the way the phone does, which saves the game. */
    void quit() throws Exception {
        // The 300 ms gives the save time to finish before the next start reads the file.
        midlet.quit();
        Thread.sleep(300);
    }

    private static J2SEButton button(String name) {
        // The name must match a button of the emulated device. Any other name throws
        // IllegalArgumentException.
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                return (J2SEButton) button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // The nearest declaration wins when a subclass field hides one of a base class.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
