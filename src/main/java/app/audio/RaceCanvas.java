/*
 * Turns raw key events into a per-update bitmask of game actions, matches hidden key sequences
 * that toggle options, and draws the current Screen with overlays, optionally through a rotated
 * back buffer. keyPressed and keyReleased fill a three-slot table of held keys. Each update call
 * then rebuilds actionState from that table, from getKeyStates and from the bindings read from
 * /keymappings.txt, counts how many updates each action has been held, and ticks the scene. The
 * action queries read that state, so they reflect the most recent update call. lockInput makes the
 * action queries return false until an update finds nothing held.
 */
package app.audio;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameMidlet;

public final class RaceCanvas extends GameCanvas implements CommandListener
{
/**
 * Action flags, one bit each, combined in actionState; bitIndex maps each flag to its slot in
 * keyHoldTimes, from INPUT_UP at 0 to INPUT_ANY at 13.
 */
public final static int INPUT_UP = 0x0001;
public final static int INPUT_DOWN = 0x0002;
public final static int INPUT_LEFT = 0x0004;
public final static int INPUT_RIGHT = 0x0008;
public final static int INPUT_FIRE = 0x0010;
public final static int INPUT_BUTTON_A = 0x0020;
public final static int INPUT_BUTTON_B = 0x0040;
public final static int INPUT_LOOK_BEHIND = 0x0080;
public final static int INPUT_TOGGLE_VIEW = 0x0100;
public final static int INPUT_GEAR_UP = 0x0200;
public final static int INPUT_GEAR_DOWN = 0x0400;
public final static int INPUT_LEFT_SOFTKEY = 0x0800;
public final static int INPUT_RIGHT_SOFTKEY = 0x1000;
/**
 * Set by updateActions whenever any key occupies a slot in pressedKeys, whatever its bindings.
 */
public final static int INPUT_ANY = 0x2000;
private final static int CHEAT_SHOW_FPS = 0;
private final static int CHEAT_HOLD_TO_WIN = 1;
private final static int CHEAT_FREE_MONEY = 2;
private final static int CHEAT_UNLOCK_ALL = 3;
private final static int CHEAT_TURBO = 4;
/**
 * Second index of keyBindings: KEY_TYPE_CODE entries are compared with raw key codes,
 * KEY_TYPE_SCANCODE entries with getGameAction results, and KEY_TYPE_GAMECODE entries with
 * getKeyStates bits.
 */
private final static int KEY_TYPE_CODE = 0;
private final static int KEY_TYPE_SCANCODE = 1;
private final static int KEY_TYPE_GAMECODE = 2;
private final static int KEY_GAMEBINDINGS_ARRAY_LENGTH = 3;
private final static int KEY_FAST_REPEAT = 2;
private final static int KEY_REPEAT_DELAY = 5;
/**
 * Number of keys tracked at once; keyPressed drops a press when every slot is taken.
 */
private final static int MAX_SIMUL_KEYS = 3;
// key code sequences that trigger the cheats
private static final int[][] cheatCodes =
{
    {
    0x30, 0x31, 0x30, 0x38, 0x38, 0x30
    },
    {
    0x31, 0x35, 0x31, 0x31, 0x37, 0x37
    },
    {
    0x32, 0x35, 0x30, 0x39, 0x37, 0x32
    },
    {
    0x31, 0x38, 0x30, 0x35, 0x38, 0x31
    },
    {
    0x32, 0x35, 0x31, 0x32, 0x31, 0x32
    }
};
private final static int cheatGroupCount = cheatCodes.length;

/**
 * update adds each timePassed to messageTimer and clears the overlay once the sum reaches this
 * fixed-point value.
 */
private final static int messageTimeout = FixedMath.toFixed(5);
private Screen scene;
private GameMidlet midlet;
private Graphics graphics;
private StringBuffer fpsText;
private Image backBuffer;
private Graphics backGraphics;
private String[] messageLines;
/**
 * keyBindings[action][keyType] holds the parsed codes for one of 13 binding rows and one key type;
 * rows without a line in the mapping file keep empty arrays.
 */
private int[][][] keyBindings;
/**
 * Per cheat, how many codes of its sequence have been matched so far.
 */
private int[] cheatProgress;
/**
 * -99999 marks an empty slot here and in pressedActions; pressedActions[i] holds the game action
 * of pressedKeys[i].
 */
private int[] pressedKeys;
private int[] pressedActions;
/**
 * Number of consecutive updates each action has stayed held, indexed by bitIndex; it is 0 on the
 * first held update, which is what isActionJustPressed tests.
 */
private int[] keyHoldTimes;
private int actionState;
/**
 * Most recent pressed key, reset to -99999 when that key is released; updateCheats handles it once
 * per change by comparing with lastCheatKey.
 */
private int lastKey;
private int lastCheatKey;
private int messageTimer;
private boolean initialized;
private boolean active;
private boolean showFps;
private boolean zeroKeyHeld;
/**
 * When true, drawing goes to backBuffer and is turned 270 degrees, getWidth and getHeight swap,
 * and the four direction rows are remapped in updateActions.
 */
public boolean rotated;
private boolean holdToWinOn;
public boolean turboOn;
private boolean pendingRelease;

/**
 * Starts with every key slot empty and all cheats at progress 0, then loads the bindings; the
 * repaint draws the dark fill because no scene is set yet.
 */
public RaceCanvas(GameMidlet m)
{
    // False keeps ordinary key events flowing to keyPressed and keyReleased alongside
    // getKeyStates.
    super(false);
    setFullScreenMode(true);
    midlet = m;
    // -99999 is the empty-key marker throughout this class.
    lastKey = -99999;
    lastCheatKey = -99999;
    pendingRelease = false;
    holdToWinOn = false;
    turboOn = false;
    showFps = false;
    fpsText = new StringBuffer("fps: ");
    scene = null;
    messageLines = null;
    repaint();
    serviceRepaints();
    super.getWidth();
    initialized = false;
    super.getHeight();
    active = false;
    loadKeyMappings();
    cheatProgress = new int[cheatGroupCount];
    for (int i = 0; i < cheatProgress.length; i++)
    {
        cheatProgress[i] = 0;
    }
    pressedKeys = new int[MAX_SIMUL_KEYS];
    pressedActions = new int[MAX_SIMUL_KEYS];
    for (int i = 0; i < pressedKeys.length; i++)
    {
        pressedKeys[i] = -99999;
        pressedActions[i] = -99999;
    }
    // 14 entries: the 13 binding rows plus INPUT_ANY at index 13.
    keyHoldTimes = new int[14];
}

/**
 * The flag is cleared in updateActions only once actionState is 0. A key still down when this is
 * called therefore cannot register as a new press.
 */
public final void lockInput()
{
    pendingRelease = true;
}

/**
 * Drops references for the garbage collector; hideNotify checks midlet, pressedKeys and
 * keyHoldTimes for null because this method clears them.
 */
public final void releaseResources()
{
    scene = null;
    midlet = null;
    graphics = null;
    fpsText = null;
    keyBindings = null;
    backBuffer = null;
    backGraphics = null;
    pressedKeys = null;
    keyHoldTimes = null;
    cheatProgress = null;
    System.gc();
}

/**
 * Draws the scene, or a dark fill when none is set, then the fps bar and the message box on top.
 * In rotated mode everything goes to an off-screen image sized by the swapped getWidth and
 * getHeight, and that image is copied to the real Graphics turned by TRANS_ROT270.
 */
public final void paint(Graphics g)
{
    if (rotated)
    {
        // Created on first use; setRotated clears it so that it is rebuilt at the new size.
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }
        graphics = backGraphics;
    }
    else
    {
        graphics = g;
    }
    if (scene != null)
    {
        // Exceptions from the scene are swallowed, so the overlays and the rotated copy are still
        // drawn.
        try
        {
            scene.paint(graphics);
        }
        catch (Exception sceneError)
        {
        }
    }
    else
    {
        graphics.setColor(0x231F20);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    if (showFps)
    {
        graphics.setFont(Text.font);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, getHeight() - Text.font.getHeight(), getWidth(), Text.font.getHeight());
        graphics.setColor(0x000000);
        Text.drawText(graphics, fpsText.toString(), 0, getHeight(), 1, 0, Graphics.LEFT | Graphics.BOTTOM);
    }
    if (messageLines != null)
    {
        int y;
        // Box height is the line height times the line count plus 3 pixels of padding above and
        // below; for example, 2 lines of 12 pixels give 30, centred vertically.
        int lineBlock = (messageLines.length * Text.lineHeight() + 3 * 2);
        y = ((getHeight() - lineBlock) / 2);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(3, y, getWidth() - 3 * 2, lineBlock);
        y += 3;
        graphics.setColor(0x000000);
        graphics.setFont(Text.font);
        for (int i = 0; i < messageLines.length; i++)
        {
            Text.drawText(graphics, messageLines[i], getWidth() / 2, y, 1, 0, Graphics.HCENTER | Graphics.TOP);
            y += Text.lineHeight();
        }
    }
    if (rotated)
    {
        g.drawRegion(backBuffer, 0, 0, getWidth(), getHeight(), Sprite.TRANS_ROT270, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
}

/**
 * Per-frame step. Cheat matching waits until Text reports loaded. Actions are then rebuilt, the
 * fps label is refreshed, the overlay timer advances, and the scene is ticked unless newStatus is
 * -1.
 */
public final synchronized void update(int timePassed, int newStatus)
{
    if (Text.isLoaded())
    {
        updateCheats();
    }
    updateActions();
    if (showFps)
    {
        // Reuses the one buffer rather than building a new string each frame.
        fpsText.delete(0, fpsText.length());
        fpsText.append("fps: ");
        fpsText.append(FixedMath.toText(midlet.fps));
    }
    if (messageLines != null)
    {
        messageTimer += timePassed;
        if (messageTimer >= messageTimeout)
        {
            messageLines = null;
            messageTimer = 0;
        }
    }
    if (scene != null && newStatus != -1)
    {
        scene.tick(timePassed);
    }
}

/**
 * True only while hold-to-win is on and KEY_NUM0 sat in a key slot at the last updateActions;
 * lockInput does not affect it.
 */
public final boolean isCheatHeld()
{
    if (holdToWinOn && zeroKeyHeld)
    {
        return true;
    }
    return false;
}

/**
 * True only on the first update in which the action is held, because its hold count stays 0 on
 * that update and then counts up. action must be a single INPUT_ flag, since bitIndex maps only
 * single flags.
 */
public final boolean isActionJustPressed(int action)
{
    int bit = bitIndex(action);
    if (!pendingRelease && ((actionState & action) > 0 && keyHoldTimes[bit] == 0))
    {
        return true;
    }
    return false;
}

/**
 * Accepts a mask of several flags and is true if any of them is held.
 */
public final boolean isActionHeld(int action)
{
    if (!pendingRelease && (actionState & action) > 0)
    {
        return true;
    }
    return false;
}

/**
 * True on the first update in which a key slot is occupied after an update with all slots empty.
 */
public final boolean isConfirmPressed()
{
    if (!pendingRelease && isActionJustPressed(INPUT_ANY))
    {
        return true;
    }
    return false;
}

/**
 * Fires on the first held update and then again from hold count KEY_REPEAT_DELAY onward at every
 * KEY_FAST_REPEAT-th update. Hold counts 0, 6, 8, 10 and so on pass, while counts 1 to 5 and 7 do
 * not.
 */
public final boolean isActionRepeating(int action)
{
    int holdTime = keyHoldTimes[bitIndex(action)];
    if (!pendingRelease && ((actionState & action) > 0 && (holdTime == 0 || holdTime >= KEY_REPEAT_DELAY && holdTime % KEY_FAST_REPEAT == 0)))
    {
        return true;
    }
    return false;
}

/**
 * Stops the outgoing scene before switching. The new scene starts now only if the canvas is shown;
 * otherwise showNotify starts it later. The forced repaint draws it at once.
 */
public final void setScene(Screen screen)
{
    if (scene != null)
    {
        scene.stop();
    }
    scene = screen;
    if (scene != null && isShown())
    {
        scene.start();
    }
    repaint();
    serviceRepaints();
}

/**
 * Stores the key and its game action in the first empty slot. When all three slots are full the
 * press is dropped, but lastKey still records it for cheat matching.
 */
public final void keyPressed(int keyCode)
{
    lastKey = keyCode;
    for (int i = 0; i < pressedKeys.length; i++)
    {
        if (pressedKeys[i] == -99999)
        {
        	
        	// A code equal to the empty marker is stored as -7 so that the slot does not read as
        	// free; keyReleased applies the same substitution.
        	if (keyCode ==-99999)
        		keyCode=-7;
            pressedKeys[i] = keyCode;
            try
            {
                pressedActions[i] = getGameAction(keyCode);
            }
            catch (Exception e)
            {
                pressedActions[i] = -99999;
                e.printStackTrace();
            }
            return;
        }
    }
}

public final void keyReleased(int keyCode)
{
    // Clearing lastKey lets updateCheats see a second press of the same key as a new key, provided
    // an update runs between the two presses.
    if (keyCode == lastKey)
    {
        lastKey = -99999;
    }
    if (keyCode == -99999) keyCode = -7;
    	
    for (int i = 0; i < pressedKeys.length; i++)
    {
        if (pressedKeys[i] == keyCode)
        {
            pressedKeys[i] = -99999;
            pressedActions[i] = -99999;
            return;
        }
    }
}

/**
 * Repeats are derived from hold counts in isActionRepeating instead.
 */
public final void keyRepeated(int keyCode)
{
}

/**
 * Logical width; in rotated mode this is the physical height, so layout code works in rotated
 * coordinates.
 */
public final int getWidth()
{
    if (rotated)
    {
        return super.getHeight();
    }
    return super.getWidth();
}

public final int getHeight()
{
    if (rotated)
    {
        return super.getWidth();
    }
    return super.getHeight();
}

public final void sizeChanged(int width, int height)
{
}

/**
 * Feeds each new lastKey into every cheat sequence at once. A key that matches the next expected
 * code advances that cheat. A mismatch that equals the sequence's first code restarts the cheat at
 * 1, and any other mismatch resets it to 0. For a sequence a b a c, the input a b a a leaves
 * progress at 1. Completing a sequence resets it and runs the cheat.
 */
private void updateCheats()
{
    // Runs only when lastKey changed since the last call, so a key held across many updates counts
    // once.
    if (lastKey != lastCheatKey)
    {
        if (lastKey != -99999)
        {
            for (int i = 0; i < cheatCodes.length; i++)
            {
                if (lastKey == cheatCodes[i][cheatProgress[i]])
                {
                    if (++cheatProgress[i] >= cheatCodes[i].length)
                    {
                        cheatProgress[i] = 0;
                        runCheat(i);
                    }
                }
                else if (lastKey == cheatCodes[i][0])
                {
                    cheatProgress[i] = 0;
                    if (++cheatProgress[i] >= cheatCodes[i].length)
                    {
                        cheatProgress[i] = 0;
                        runCheat(i);
                    }
                }
                else
                {
                    cheatProgress[i] = 0;
                }
            }
        }
        lastCheatKey = lastKey;
    }
}

/**
 * Applies a completed cheat. Every case except the fps toggle also sets a wrapped overlay message
 * whose width leaves 6 pixels on each side. The timer reset gives the new message the full
 * timeout.
 */
private void runCheat(int cheat)
{
    messageTimer = 0;
    switch (cheat)
    {
    case CHEAT_SHOW_FPS:
        showFps = !showFps;
        break;

    case CHEAT_HOLD_TO_WIN:
        holdToWinOn = !holdToWinOn;
        Text.args[0] = Text.get(holdToWinOn ? Text.MSG_ON : Text.MSG_OFF);
        messageLines = Text.wrapText(Text.format(Text.get(Text.MSG_HOLD_ZERO_TO_WIN), Text.args), getWidth() - 6 * 2, false);
        break;

    case CHEAT_FREE_MONEY:
        midlet.saveData.addAmount(1000, false);
        Text.args[0] = Text.formatNumber(1000);
        messageLines = Text.wrapText(Text.format(Text.get(Text.MSG_CASH_ADDED), Text.args), getWidth() - 6 * 2, false);
        break;

    case CHEAT_UNLOCK_ALL:
        messageLines = Text.wrapText(Text.format(Text.get(Text.MSG_ALL_UNLOCKED), Text.args), getWidth() - 6 * 2, false);
        midlet.saveData.unlockAll();
        break;
    case CHEAT_TURBO:
        turboOn = !turboOn;
        Text.args[0] = Text.get(turboOn ? Text.MSG_ON : Text.MSG_OFF);
        messageLines = Text.wrapText(Text.format(Text.get(Text.MSG_TURBO), Text.args), getWidth() - 6 * 2, false);
        break;
    }
}

/**
 * Rebuilds the action bits from the key slots on every update. For each of the 13 rows it tests
 * three binding kinds: raw codes against pressedKeys, game actions against pressedActions, and
 * bits against getKeyStates. A held action sets its mask. A released one clears the mask and
 * zeroes its hold count. One held on consecutive updates increments the count.
 */
private void updateActions()
{
    int keyStates = getKeyStates();
    boolean neutral = true;
    zeroKeyHeld = false;
    for (int i = 0; i < pressedKeys.length; i++)
    {
        if (pressedKeys[i] != -99999)
        {
            neutral = false;
        }
        if (pressedKeys[i] == Canvas.KEY_NUM0)
        {
            zeroKeyHeld = true;
        }
    }
    for (int action = 0; action < 13; action++)
    {
        int actionBit;
        int actionMask;
        // Rotated mode remaps only the four direction rows. rotateDirection picks the hold-count
        // index of the flag that actionMask returns, so bitIndex lookups on that flag still find
        // its count.
        if (rotated)
        {
            actionBit = rotateDirection(action);
            actionMask = actionMask(action);
        }
        else
        {
            actionBit = action;
            actionMask = actionBit(action);
        }
        // Taken before this pass ORs in new bits, so it reflects the previous update.
        boolean wasPressed = (actionState & actionMask) > 0;
        boolean released = true;
        for (int keyType = 0; keyType < KEY_GAMEBINDINGS_ARRAY_LENGTH; keyType++)
        {
            for (int binding = 0; binding < keyBindings[action][keyType].length; binding++)
            {
                switch (keyType)
                {
                case KEY_TYPE_CODE:
                    for (int j = 0; j < pressedKeys.length; j++)
                    {
                        if (pressedKeys[j] == keyBindings[action][keyType][binding])
                        {
                            actionState |= actionMask;
                            released = false;
                        }
                    }
                    break;

                case KEY_TYPE_SCANCODE:
                    for (int j = 0; j < pressedActions.length; j++)
                    {
                        if (pressedActions[j] == keyBindings[action][keyType][binding])
                        {
                            actionState |= actionMask;
                            released = false;
                        }
                    }
                    break;

                case KEY_TYPE_GAMECODE:
                    if ((keyStates & keyBindings[action][keyType][binding]) > 0)
                    {
                        actionState |= actionMask;
                        released = false;
                    }
                    break;
                }
            }
        }
        if (released)
        {
            // XOR with all ones is the complement, so only this action's bit is cleared.
            actionState &= 0xFFFFFFFF ^ actionMask;
            keyHoldTimes[actionBit] = 0;
        }
        else
        {
            // A newly pressed action keeps hold count 0 for this update, which makes
            // isActionJustPressed true exactly once per press.
            if (wasPressed)
            {
                keyHoldTimes[actionBit]++;
            }
        }
    }
    if (neutral)
    {
        actionState &= ~INPUT_ANY;
        keyHoldTimes[bitIndex(INPUT_ANY)] = 0;
    }
    else
    {
        if ((actionState & INPUT_ANY) > 0)
        {
            keyHoldTimes[bitIndex(INPUT_ANY)]++;
        }
        actionState |= INPUT_ANY;
    }
    // actionState includes INPUT_ANY, so the lock lifts only when every key slot is empty and no
    // binding of any kind is active.
    if (pendingRelease && actionState == 0)
    {
        pendingRelease = false;
    }
}

/**
 * Empties only the key slots; actionState and the hold counts drop at the next updateActions.
 */
public final void clearKeys()
{
    for (int i = 0; i < pressedKeys.length; i++)
    {
        pressedKeys[i] = -99999;
        pressedActions[i] = -99999;
    }
}

/**
 * Each line of /keymappings.txt names an action, then a colon, then key names separated by
 * semicolons. Each name is sorted by keyNameType into a binding kind and converted by
 * parseKeyCode. A later line for the same action replaces the earlier one. Parsing stops at the
 * first line without a colon.
 */
private void loadKeyMappings()
{
    keyBindings = new int[13][KEY_GAMEBINDINGS_ARRAY_LENGTH][0];
    String[] lines = Text.readLines("/keymappings.txt");
    for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
    {
        Vector keyNames = new Vector();
        Vector actionNames = new Vector();
        Vector pressedNames = new Vector();
        String line = lines[lineIndex];
        int colon = line.indexOf(":");
        if (colon == -1)
        {
            break;
        }
        // Reading starts two characters past the colon; in "Up: KEY_NUM2" the colon is at index 2
        // and the first name starts at K, index 4.
        int start = colon + 1 + 1;
        int actionIndex = actionIndexOf(line.substring(0, colon));
        int semi = line.indexOf(";", start);
        while (semi != -1)
        {
            String token = line.substring(start, semi).trim();
            int type = keyNameType(token);
            if (type == KEY_TYPE_CODE)
            {
                keyNames.addElement(token);
            }
            else if (type == KEY_TYPE_SCANCODE)
            {
                actionNames.addElement(token);
            }
            else
            {
                pressedNames.addElement(token);
            }
            start = semi + 1;
            // After the last semicolon, start moves one more character. In "Fire: FIRE; KEY_NUM5",
            // the names read are FIRE and then KEY_NUM5 from index 12.
            if ((semi = line.indexOf(";", start)) == -1)
            {
                start += 1;
            }
        }
        // The text after the last semicolon is the final key name; with no semicolon it is the
        // whole rest of the line.
        String token = line.substring(start, line.length()).trim();
        int type = keyNameType(token);
        if (type == KEY_TYPE_CODE)
        {
            keyNames.addElement(token);
        }
        else if (type == KEY_TYPE_SCANCODE)
        {
            actionNames.addElement(token);
        }
        else
        {
            pressedNames.addElement(token);
        }
        for (int group = 0; group < KEY_GAMEBINDINGS_ARRAY_LENGTH; group++)
        {
            Vector list;
            if (group == KEY_TYPE_CODE)
            {
                list = keyNames;
            }
            else if (group == KEY_TYPE_SCANCODE)
            {
                list = actionNames;
            }
            else
            {
                list = pressedNames;
            }
            keyBindings[actionIndex][group] = new int[list.size()];
            for (int j = 0; j < list.size(); j++)
            {
                keyBindings[actionIndex][group][j] = parseKeyCode((String)list.elementAt(j));
            }
        }
    }
}

/**
 * _PRESSED names give getKeyStates masks (1 shifted left by the game action). Plain direction and
 * GAME names give game action values. KEY_NUM, KEY_STAR and KEY_POUND give MIDP key codes. The
 * softkey and KEY_GAMEA/KEY_GAMEB names give fixed negative codes. Any other name gives -99999.
 */
private static int parseKeyCode(String name)
{
    if (name.equals("UP_PRESSED"))
    {
        return 1 << Canvas.UP;
    }
    if (name.equals("DOWN_PRESSED"))
    {
        return 1 << Canvas.DOWN;
    }
    if (name.equals("LEFT_PRESSED"))
    {
        return 1 << Canvas.LEFT;
    }
    if (name.equals("RIGHT_PRESSED"))
    {
        return 1 << Canvas.RIGHT;
    }
    if (name.equals("FIRE_PRESSED"))
    {
        return 1 << Canvas.FIRE;
    }
    if (name.equals("GAME_A_PRESSED"))
    {
        return 1 << Canvas.GAME_A;
    }
    if (name.equals("GAME_B_PRESSED"))
    {
        return 1 << Canvas.GAME_B;
    }
    if (name.equals("GAME_C_PRESSED"))
    {
        return 1 << Canvas.GAME_C;
    }
    if (name.equals("GAME_D_PRESSED"))
    {
        return 1 << Canvas.GAME_D;
    }
    if (name.equals("UP"))
    {
        return Canvas.UP;
    }
    if (name.equals("DOWN"))
    {
        return Canvas.DOWN;
    }
    if (name.equals("LEFT"))
    {
        return Canvas.LEFT;
    }
    if (name.equals("RIGHT"))
    {
        return Canvas.RIGHT;
    }
    if (name.equals("FIRE"))
    {
        return Canvas.FIRE;
    }
    if (name.equals("GAME_A"))
    {
        return Canvas.GAME_A;
    }
    if (name.equals("GAME_B"))
    {
        return Canvas.GAME_B;
    }
    if (name.equals("GAME_C"))
    {
        return Canvas.GAME_C;
    }
    if (name.equals("GAME_D"))
    {
        return Canvas.GAME_D;
    }
    if (name.equals("KEY_NUM0"))
    {
        return Canvas.KEY_NUM0;
    }
    if (name.equals("KEY_NUM1"))
    {
        return Canvas.KEY_NUM1;
    }
    if (name.equals("KEY_NUM2"))
    {
        return Canvas.KEY_NUM2;
    }
    if (name.equals("KEY_NUM3"))
    {
        return Canvas.KEY_NUM3;
    }
    if (name.equals("KEY_NUM4"))
    {
        return Canvas.KEY_NUM4;
    }
    if (name.equals("KEY_NUM5"))
    {
        return Canvas.KEY_NUM5;
    }
    if (name.equals("KEY_NUM6"))
    {
        return Canvas.KEY_NUM6;
    }
    if (name.equals("KEY_NUM7"))
    {
        return Canvas.KEY_NUM7;
    }
    if (name.equals("KEY_NUM8"))
    {
        return Canvas.KEY_NUM8;
    }
    if (name.equals("KEY_NUM9"))
    {
        return Canvas.KEY_NUM9;
    }
    if (name.equals("KEY_STAR"))
    {
        return Canvas.KEY_STAR;
    }
    if (name.equals("KEY_POUND"))
    {
        return Canvas.KEY_POUND;
    }
    if (name.equals("KEY_SOFTKEY1"))
    {
        return -6;
    }
    if (name.equals("KEY_SOFTKEY2"))
    {
        return -7;
    }
    if (name.equals("KEY_GAMEA"))
    {
        return -13;
    }
    if (name.equals("KEY_GAMEB"))
    {
        return -14;
    }
    return -99999;
}

/**
 * Maps binding rows 0 to 12 to their INPUT_ flag; bitIndex maps each flag back to the same row
 * number.
 */
private static int actionBit(int action)
{
    switch (action)
    {
    case 0:
        return INPUT_UP;

    case 1:
        return INPUT_DOWN;

    case 2:
        return INPUT_LEFT;

    case 3:
        return INPUT_RIGHT;

    case 4:
        return INPUT_FIRE;

    case 5:
        return INPUT_BUTTON_A;

    case 6:
        return INPUT_BUTTON_B;

    case 7:
        return INPUT_LOOK_BEHIND;

    case 8:
        return INPUT_TOGGLE_VIEW;

    case 9:
        return INPUT_GEAR_UP;

    case 10:
        return INPUT_GEAR_DOWN;

    case 11:
        return INPUT_LEFT_SOFTKEY;

    case 12:
        return INPUT_RIGHT_SOFTKEY;

    default:
        return 0;
    }
}

// direction masks used while the screen is rotated
private int actionMask(int action)
{
    // Rows Up, Down, Left and Right yield INPUT_RIGHT, INPUT_LEFT, INPUT_UP and INPUT_DOWN; every
    // other row keeps its usual flag.
    switch (action)
    {
    case 0:
        return INPUT_RIGHT;

    case 1:
        return INPUT_LEFT;

    case 2:
        return INPUT_UP;

    case 3:
        return INPUT_DOWN;

    default:
        return actionBit(action);
    }
}

/**
 * Classifies by exact string match; any name outside the two lists, including unknown names,
 * counts as a raw key code.
 */
private static int keyNameType(String name)
{
    if (name.equals("UP_PRESSED") || name.equals("DOWN_PRESSED") || name.equals("LEFT_PRESSED") || name.equals("RIGHT_PRESSED") || name.equals("FIRE_PRESSED") || name.equals("GAME_A_PRESSED") || name.equals("GAME_B_PRESSED") || name.equals("GAME_C_PRESSED") || name.equals("GAME_D_PRESSED"))
    {
        return KEY_TYPE_GAMECODE;
    }
    if (name.equals("UP") || name.equals("DOWN") || name.equals("LEFT") || name.equals("RIGHT") || name.equals("FIRE") || name.equals("GAME_A") || name.equals("GAME_B") || name.equals("GAME_C") || name.equals("GAME_D"))
    {
        return KEY_TYPE_SCANCODE;
    }
    return KEY_TYPE_CODE;
}

/**
 * Row numbers agree with actionBit; for example, Gear_Up gives row 9, which maps to INPUT_GEAR_UP.
 * Unknown names give -1.
 */
private static int actionIndexOf(String action)
{
    if (action.equals("Up"))
    {
        return 0;
    }
    if (action.equals("Down"))
    {
        return 1;
    }
    if (action.equals("Left"))
    {
        return 2;
    }
    if (action.equals("Right"))
    {
        return 3;
    }
    if (action.equals("Fire"))
    {
        return 4;
    }
    if (action.equals("Look_Behind"))
    {
        return 7;
    }
    if (action.equals("Toggle_View"))
    {
        return 8;
    }
    if (action.equals("Left_Softkey"))
    {
        return 11;
    }
    if (action.equals("Right_Softkey"))
    {
        return 12;
    }
    if (action.equals("Gear_Up"))
    {
        return 9;
    }
    if (action.equals("Gear_Down"))
    {
        return 10;
    }
    if (action.equals("Button_A"))
    {
        return 5;
    }
    if (action.equals("Button_B"))
    {
        return 6;
    }
    return -1;
}

/**
 * Clears all held state and hold counts so that keys pressed while hidden are not seen. Also asks
 * the midlet to restart music and resumes the scene unless it reports finished.
 */
public final void showNotify()
{
    actionState = 0;
    for (int i = 0; i < keyHoldTimes.length; i++)
    {
        keyHoldTimes[i] = 0;
    }
    for (int i = 0; i < pressedKeys.length; i++)
    {
        pressedKeys[i] = -99999;
        pressedActions[i] = -99999;
    }
    lastCheatKey = -99999;
    midlet.scheduleMusicRestart();
    if (scene != null && !scene.isFinished())
    {
        scene.start();
    }
}

/**
 * Mirrors the clearing in showNotify, but null-checks the fields that releaseResources clears. It
 * then stops sounds, pauses the race and stops the scene.
 */
public final void hideNotify()
{
    actionState = 0;
    if (keyHoldTimes != null)
    {
        for (int i = 0; i < keyHoldTimes.length; i++)
        {
            keyHoldTimes[i] = 0;
        }
    }
    if (pressedKeys != null)
    {
        for (int i = 0; i < pressedKeys.length; i++)
        {
            pressedKeys[i] = -99999;
            pressedActions[i] = -99999;
        }
    }
    lastCheatKey = -99999;
    if (midlet != null)
    {
        midlet.stopSounds();
        midlet.pauseRace();
    }
    if (scene != null)
    {
        scene.stop();
    }
}

/**
 * Writes three orientation-dependent digits into the shared Text.args array before formatting the
 * controls message.
 */
public final String getControlsText()
{
    if (rotated)
    {
        Text.args[0] = Integer.toString(8);
        Text.args[1] = Integer.toString(2);
        Text.args[2] = Integer.toString(6);
    }
    else
    {
        Text.args[0] = Integer.toString(4);
        Text.args[1] = Integer.toString(6);
        Text.args[2] = Integer.toString(8);
    }
    return Text.format(Text.get(Text.MSG_CONTROLS), Text.args);
}

public final void commandAction(Command command, Displayable displayable)
{
}

/**
 * Clearing backBuffer makes paint rebuild it at the new logical size.
 */
public final void setRotated(boolean rotated)
{
    this.rotated = rotated;
    backBuffer = null;
}

/**
 * Hold-count index for a direction row while rotated, equal to bitIndex of the flag actionMask
 * gives that row: 0 to 3, 1 to 2, 2 to 0 and 3 to 1.
 */
private static int rotateDirection(int dir)
{
    switch (dir)
    {
    case 0:
        return 3;

    case 1:
        return 2;

    case 2:
        return 0;

    case 3:
        return 1;

    default:
        return dir;
    }
}

/**
 * keyHoldTimes index of a single INPUT_ flag; any other value, including a combination of flags,
 * gives -1.
 */
private static int bitIndex(int actionBit)
{
    switch (actionBit)
    {
    case INPUT_UP:
        return 0;

    case INPUT_DOWN:
        return 1;

    case INPUT_LEFT:
        return 2;

    case INPUT_RIGHT:
        return 3;

    case INPUT_FIRE:
        return 4;

    case INPUT_BUTTON_A:
        return 5;

    case INPUT_BUTTON_B:
        return 6;

    case INPUT_LOOK_BEHIND:
        return 7;

    case INPUT_TOGGLE_VIEW:
        return 8;

    case INPUT_GEAR_UP:
        return 9;

    case INPUT_GEAR_DOWN:
        return 10;

    case INPUT_LEFT_SOFTKEY:
        return 11;

    case INPUT_RIGHT_SOFTKEY:
        return 12;

    case INPUT_ANY:
        return 13;

    default:
        return -1;
    }
}
}
