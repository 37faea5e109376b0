/*
 * Runs a garage screen where the player picks a car, previews upgrade stages or a paint colour on
 * it, and confirms a purchase against the saved game data. A four-value state machine drives
 * everything: state 0 lists six categories, state 1 chooses one of three stages, state 2 moves a
 * cursor over a generated colour palette, and state 3 asks yes or no. The host calls load or run
 * to fetch images and size the panels, then calls tick each frame to read input, update state and
 * animate; tick ends by forcing a repaint that reaches paint. Upgrades live in one int as two-bit
 * fields per category. Each preview goes to the SceneRenderer at once and reaches save data only
 * on confirmation.
 */
package app.audio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameMidlet;

public final class GameScreen implements Screen, Runnable {
    /**
     * Amount added to or taken from an angle per key press in state 1, and per frame while
     * currentAngle chases targetAngle; it is one eighteenth of the f180 value used in
     * setTargetAngle.
     */
    private static final int ANGLE_STEP = 40960;
    /**
     * Target car rotation for each category, read by setIndex as angles[index], so the car turns
     * to a new pose when the category changes.
     */
    private static final int[] angles = {FixedMath.toFixed(160), FixedMath.toFixed(200), FixedMath.toFixed(20), FixedMath.toFixed(320), FixedMath.toFixed(40), FixedMath.toFixed(190), FixedMath.toFixed(40)};
    /**
     * Idle time, summed from the elapsed values passed to tick, that the paint cursor must rest
     * before its colour is previewed on the car.
     */
    private static final int PAINT_TIME = FixedMath.toFixed(1);
    private RaceCanvas canvas;
    private GameMidlet midlet;
    // Scene renderer
    private SceneRenderer renderer;
    // State & state's substate
    private int state;
    /**
     * Selected category, 0 to 5, matching currentName; it is also the two-bit slot in upgrades
     * that stage changes read and write.
     */
    private int index;
    /**
     * Selected stage, 0 to 2; the stored field for a fitted stage is subIndex plus one.
     */
    private int subIndex;
    /**
     * Argument handed from changeMode to enterState, which reads it before the new state is set.
     */
    private int pendingArg;
    // Texts
    private String title;
    private String info;
    private String hint;
    /**
     * Left x of the scrolling hint; tick moves it 3 px left each frame.
     */
    private int textX;
    /**
     * Wrapped confirmation text shown in state 3.
     */
    private String[] lines;
    // Cursor on the canvas
    private int cursorX;
    private int cursorY;
    // Frame counter
    private int tick;
    /**
     * Upgrade fields of the front car, two bits per category: 0 means nothing fitted and 1 to 3
     * give the fitted stage. Back and confirm reload or rewrite it from save data.
     */
    private int upgrades;
    /**
     * savedPaint is the colour in save data; pendingPaint is the colour previewed or about to be
     * bought, and back resets it to savedPaint.
     */
    private int savedPaint;
    private int pendingPaint;
    private Image blueBar;
    private Image modsImage;
    private Image upArrow;
    private Image downArrow;
    private Image stageImage;
    private Image tickImage;
    /**
     * Height and top of the band between the header and footer blocks, both set in loadResources.
     */
    private int panelHeight;
    private int panelTop;
    /**
     * One-row buffer repeated down the left side of the panel behind the category and stage
     * images.
     */
    private int[] gradientBuf;
    /**
     * Size of the dark confirmation box, 10 px inside the panel on each side, and its one-row
     * fill.
     */
    private int listWidth;
    private int listHeight;
    private int[] listBuf;
    /**
     * Number of cars in save data, refreshed on each enterState; car switching and the scroll
     * arrows need more than one.
     */
    private int carCount;
    // Transition animation
    private int targetAngle;
    /**
     * The car turns from currentAngle toward targetAngle by ANGLE_STEP each tick, in the direction
     * held in rotatingForward.
     */
    private int currentAngle;
    private boolean rotatingForward;
    /**
     * Palette 50 px wide and as tall as the cursor area, built in loadResources and read by
     * currentShade and drawShadow.
     */
    private int[] palettePixels;
    /**
     * idleTime sums elapsed time since the paint cursor last moved; changed marks that the colour
     * under the cursor has already been applied, so it is sent to the renderer once.
     */
    private int idleTime;
    private boolean changed;
    // Main loop
    private boolean running;
    /**
     * ready is false while enterState switches state, so paint skips drawing; paused selects the
     * loading screen once back has left the screen.
     */
    private boolean ready;
    private boolean paused;

    /**
     * Sets the title and state 0 before any resources exist, then selects category 2 and copies
     * its angle into currentAngle so the car starts without turning. Images and panel sizes stay
     * unset until load or run calls loadResources.
     */
    public GameScreen(GameMidlet game, RaceCanvas canvas, SceneRenderer renderer) {
        this.midlet = game;
        this.canvas = canvas;
        this.renderer = renderer;
        refreshTitle();
        enterState(0);
        running = true;
        paused = false;
        hint = "";
        setIndex(2);
        currentAngle = targetAngle;
        refreshText();
    }

    /**
     * load and run both call loadResources, so loading can happen on the calling thread or,
     * through Runnable, on a separate one.
     */
    public final void load() {
        loadResources();
    }

    public final void run() {
        loadResources();
    }

    /**
     * Handles one frame: first the horizontal and soft keys, of which at most one branch runs,
     * then the vertical keys for the current state, the delayed paint preview, one rotation step
     * and the hint scroll, and last a synchronous repaint. A handler that returns true ends the
     * frame early, which back does when it leaves the screen.
     */
    public final void tick(int elapsed) {
        if (!running) {
            return;
        }
        tick++;
        idleTime += elapsed;

        if (canvas.isActionRepeating(RaceCanvas.INPUT_RIGHT)) {
            // In state 0 right moves to the next car, wrapping past the last to 0; the new car's
            // upgrades and paint come from save data and its rotation snaps to targetAngle with no
            // animation.
            if (state == 0 && carCount > 1) {
                int cur = renderer.getFrontIndex() + 1;
                if (cur >= carCount) {
                    cur = 0;
                }
                renderer.replaceNode(true, cur);
                // currentCar is kept equal to the front index because the price and unlock checks
                // look up currentCar.
                midlet.saveData.currentCar = renderer.getFrontIndex();
                upgrades = midlet.saveData.getUpgrade(renderer.getFrontIndex());
                savedPaint = midlet.saveData.getPaint(renderer.getFrontIndex());
                pendingPaint = savedPaint;
                currentAngle = targetAngle;
                renderer.setRotation(0, currentAngle, 0, 4096, 0);
            } else if (state == 1) {
                targetAngle += ANGLE_STEP;
                targetAngle = FixedMath.normalizeAngle(targetAngle);
                rotatingForward = true;
            }
        } else if (canvas.isActionRepeating(RaceCanvas.INPUT_LEFT)) {
            // Left wraps from car 0 to the last car, carCount - 1.
            if (state == 0 && carCount > 1) {
                int cur = renderer.getFrontIndex() - 1;
                if (cur < 0) {
                    cur = carCount - 1;
                }
                renderer.replaceNode(true, cur);
                midlet.saveData.currentCar = renderer.getFrontIndex();
                upgrades = midlet.saveData.getUpgrade(renderer.getFrontIndex());
                savedPaint = midlet.saveData.getPaint(renderer.getFrontIndex());
                pendingPaint = savedPaint;
                currentAngle = targetAngle;
                renderer.setRotation(0, currentAngle, 0, 4096, 0);
            } else if (state == 1) {
                targetAngle -= ANGLE_STEP;
                targetAngle = FixedMath.normalizeAngle(targetAngle);
                rotatingForward = false;
            }
        } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_LEFT_SOFTKEY)) {
            if (handleSelect()) {
                return;
            }
        } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_RIGHT_SOFTKEY)) {
            if (handleBack()) { // Exiting game if returns true
                return;
            }
        } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_FIRE)) {
            if (handleSelect()) {
                return;
            }
        }

        switch (state) {
            case 0: {
                // Down lowers index and wraps from 0 to 5, up does the reverse; setIndex also
                // picks the category's target angle.
                if (canvas.isActionRepeating(RaceCanvas.INPUT_DOWN)) {
                    if (--index < 0) {
                        index = 5;
                    }
                    setIndex(index);
                    refreshText();
                } else if (canvas.isActionRepeating(RaceCanvas.INPUT_UP)) {
                    if (++index >= 6) {
                        index = 0;
                    }
                    setIndex(index);
                    refreshText();
                }
                break;
            }
            case 1: {
                // Stages wrap within 0 to 2, and each change previews stage subIndex + 1 on the
                // car through withBits without touching upgrades or save data.
                if (canvas.isActionRepeating(RaceCanvas.INPUT_DOWN)) {
                    if (--subIndex < 0) {
                        subIndex = 2;
                    }
                    refreshText();
                    renderer.applyVariant(0, withBits(index, subIndex + 1));
                    refreshInfo();
                } else if (canvas.isActionRepeating(RaceCanvas.INPUT_UP)) {
                    if (++subIndex >= 3) {
                        subIndex = 0;
                    }
                    refreshText();
                    renderer.applyVariant(0, withBits(index, subIndex + 1));
                    refreshInfo();
                }
                break;
            }
            case 2: {
                // Cursor navigation
                if (canvas.isActionHeld(RaceCanvas.INPUT_LEFT)) {
                    // The cursor moves 2 px per held frame and stays within 0 to 48 across, inside
                    // the 50-px palette row; a real move restarts the idle timer and clears
                    // changed so the new colour will be previewed.
                    if ((cursorX -= 2) < 0) {
                        cursorX = 0;
                    } else {
                        idleTime = 0;
                        changed = false;
                    }
                }
                if (canvas.isActionHeld(RaceCanvas.INPUT_RIGHT)) {
                    if ((cursorX += 2) >= 50) {
                        cursorX = 48;
                    } else {
                        idleTime = 0;
                        changed = false;
                    }
                }
                if (canvas.isActionHeld(RaceCanvas.INPUT_UP)) {
                    if ((cursorY -= 2) < 0) {
                        cursorY = 0;
                    } else {
                        idleTime = 0;
                        changed = false;
                    }
                }
                if (canvas.isActionHeld(RaceCanvas.INPUT_DOWN)) {
                    // limit equals the palette height built in loadResources, and clamping to
                    // limit - 2 keeps cursorY inside it. With limit 40, a step from 38 reaches 40
                    // and is set back to 38.
                    int limit = panelHeight - 6 - Text.lineHeight() - 3;
                    if ((cursorY += 2) >= limit) {
                        cursorY = limit - 2;
                    } else {
                        idleTime = 0;
                        changed = false;
                    }
                }
                break;
            }
        }
        switch (state) {
            case 2: {
                // After the cursor has rested for more than PAINT_TIME its colour is previewed
                // once; changed blocks repeats until the cursor moves again.
                if (!changed && idleTime > PAINT_TIME) {
                    repaintCanvas();
                    flushRepaint();
                    changed = true;
                    pendingPaint = currentShade();
                    renderer.setPaint(0, renderer.getFrontIndex(), pendingPaint);
                }
                break;
            }
        }
        // One ANGLE_STEP per frame toward the target, normalized after each step; the direction
        // was fixed when the target was set.
        if (currentAngle != targetAngle) {
            if (rotatingForward) {
                currentAngle += ANGLE_STEP;
            } else {
                currentAngle -= ANGLE_STEP;
            }
            currentAngle = FixedMath.normalizeAngle(currentAngle);
            renderer.setRotation(0, currentAngle, 0, 4096, 0);
        }
        // Once the hint's right end passes x = 0 it restarts at the right edge.
        if ((textX -= 3) < -Text.stringWidth(hint)) {
            textX = canvasWidth();
        }
        repaintCanvas();
        flushRepaint();
    }

    /**
     * Draws nothing while enterState is switching. After stop or back it shows the loading text
     * when paused, or fills the clip once the canvas reference is gone. Otherwise it clears the
     * screen, draws the scene for any of the four states, then the soft key labels on top.
     */
    public final void paint(Graphics g) {
        if (!ready) {
            return;
        }
        if (!running) {
            g.setColor(2301728);
            if (canvas != null) {
                if (paused) {
                    g.fillRect(0, 0, canvasWidth(), canvasHeight());
                    Text.drawText(g, Text.get(Text.LOADING), canvasWidth() / 2, canvasHeight() / 2, 17);
                }
            } else {
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            }
            return;
        }
        g.setColor(2301728);
        g.fillRect(0, 0, canvasWidth(), canvasHeight());
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                drawScreen(g);
                break;
        }
        drawControls(g);
    }

    private int canvasWidth() {
        return canvas.getWidth();
    }

    private int canvasHeight() {
        return canvas.getHeight();
    }

    private void repaintCanvas() {
        canvas.repaint();
    }

    private void flushRepaint() {
        canvas.serviceRepaints();
    }

    /**
     * Resets the renderer's scene and drops references so images and buffers can be collected;
     * other methods read these fields, so the screen is not usable afterwards.
     */
    public final void destroy() {
        renderer.resetScene(0);
        renderer = null;
        midlet = null;
        canvas = null;
        palettePixels = null;
        title = null;
        info = null;
        blueBar = null;
        modsImage = null;
        upArrow = null;
        downArrow = null;
        stageImage = null;
        tickImage = null;
        hint = null;
        gradientBuf = null;
        listBuf = null;
        palettePixels = null;
        System.gc();
    }

    /**
     * Reads the two-bit field at bits 2*slot and 2*slot+1. For value 36 (binary 100100) and slot 2
     * the mask is 48, 36 & 48 = 32, and shifting right by 4 gives 2.
     */
    public static int extractBits(int value, int slot) {
        return (value & (0x3 << slot * 2)) >> slot * 2;
    }

    /**
     * True when the category's slot holds stage expected, stored as expected + 1; a field of 0
     * matches no stage.
     */
    private boolean matchesBits(int slot, int expected) {
        return (extractBits(upgrades, slot) == expected + 1);
    }

    /**
     * While running is false tick returns at once and paint shows only the stopped screen.
     */
    public final void stop() {
        running = false;
    }

    public final void start() {
        running = true;
    }

    /**
     * Reports the running flag as set by start, stop and back.
     */
    public final boolean isFinished() {
        return running;
    }

    /**
     * pendingArg is stored first because enterState(0) reads it to decide whether to put the saved
     * upgrades back. Mode 0 then reselects the category and its angle; mode 1 replaces the stage
     * enterState chose with arg and refreshes the preview and price.
     */
    private void changeMode(int mode, int arg) {
        pendingArg = arg;
        enterState(mode);
        if (mode == 0) {
            setIndex(pendingArg);
        } else if (mode == 1) {
            subIndex = arg;
            renderer.applyVariant(0, withBits(index, subIndex + 1));
            refreshInfo();
        }
        refreshText();
    }

    /**
     * Sets up the fields for the new state, then publishes the state and resets the blink counter;
     * ready is cleared during the switch so paint does not draw a half-built state. An exception
     * in the setup is swallowed and the state is still set.
     */
    private void enterState(int state) {
        carCount = midlet.saveData.countCars();
        ready = false;
        try {
            switch (state) {
                case 0: {
                    // Coming back with pendingArg 0 to 3 puts the saved upgrades back on the car,
                    // replacing a stage preview; 4 and 5 skip this.
                    switch (pendingArg) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            renderer.applyVariant(0, upgrades);
                            break;
                    }
                    break;
                }
                case 1: {
                    // Starts on the stage after the fitted one: field 0 gives stage 0, 1 gives
                    // stage 1, 2 gives stage 2, and 3, the last stage, is lowered to 2.
                    subIndex = extractBits(upgrades, index);
                    if (subIndex >= 3) {
                        subIndex--;
                    }
                    refreshInfo();
                    renderer.applyVariant(0, withBits(index, subIndex + 1));
                    break;
                }
                case 2: {
                    // The paint cursor starts at x 25 of 50 and about halfway down the palette;
                    // subIndex 0 fixes the price lookup to stage 0.
                    subIndex = 0;
                    refreshInfo();
                    cursorX = 25;
                    cursorY = (panelHeight - 6 - Text.lineHeight() + 3) / 2;
                    changed = false;
                    idleTime = 0;
                    break;
                }
                case 3: {
                    hint = "";
                    // The text asks to buy when the chosen stage is above the stored one and to
                    // change otherwise; Text.args is shared scratch space, filled just before each
                    // format call.
                    if (extractBits(upgrades, index) < subIndex + 1) {
                        Text.args[0] = Text.formatAmount(currentValue());
                        lines = Text.wrapText(Text.format(Text.get(Text.CONFIRM_BUY), Text.args), listWidth - 6, false);
                    } else {
                        Text.args[0] = Text.formatAmount(currentValue());
                        lines = Text.wrapText(Text.format(Text.get(Text.CONFIRM_CHANGE), Text.args), listWidth - 6, false);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            
        }
        this.state = state;
        refreshText();
        tick = 0;
        ready = true;
    }

    /**
     * With touch enabled the labels swap through three XORs, which also works when one is -1; -1
     * means no label. On a rotated canvas the left label goes top-left and the right one
     * bottom-left.
     */
    private void drawSoftKeys(Graphics g, int left, int right) {
        if (midlet.touchEnabled) {
            left ^= right;
            right ^= left;
            left ^= right;
        }
        if (left != -1) {
            if (canvas.rotated) {
                Text.drawText(g, Text.get(left), 2, 1, 20);
            } else {
                Text.drawText(g, Text.get(left), 2, canvasHeight() - 1, 36);
            }
        }
        if (right != -1) {
            if (canvas.rotated) {
                Text.drawText(g, Text.get(right), 2, canvasHeight() - 1, 36);
            } else {
                Text.drawText(g, Text.get(right), canvasWidth() - 2, canvasHeight() - 1, 40);
            }
        }
    }

    /**
     * Buy is shown under the same conditions that handleSelect accepts, and category 4 shows Paint
     * because select there opens the colour picker.
     */
    private void drawControls(Graphics g) {
        switch (state) {
            case 0: {
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        drawSoftKeys(g, Text.SOFTKEY_SELECT, Text.SOFTKEY_BACK);
                        break;
                    case 4:
                        drawSoftKeys(g, Text.SOFTKEY_PAINT, Text.SOFTKEY_BACK);
                        break;
                }
                break;
            }
            case 1: {
                if (isUnlocked() && isSubUnlocked() && !matchesBits(index, subIndex)) {
                    drawSoftKeys(g, Text.SOFTKEY_BUY, Text.SOFTKEY_BACK);
                } else {
                    drawSoftKeys(g, -1, Text.SOFTKEY_BACK);
                }
                break;
            }
            case 2: {
                if (isUnlocked()) {
                    drawSoftKeys(g, Text.SOFTKEY_BUY, Text.SOFTKEY_BACK);
                } else {
                    drawSoftKeys(g, -1, Text.SOFTKEY_BACK);
                }
                break;
            }
            case 3: {
                drawSoftKeys(g, Text.SOFTKEY_YES, Text.SOFTKEY_NO);
                break;
            }
        }
    }

    /**
     * Copies the palette, scan length 50, to x 3 just below the info line; its height matches the
     * cursor limit in tick.
     */
    private void drawShadow(Graphics g) {
        int width = 50;
        int height = panelHeight - 6 - Text.lineHeight() - 3;
        int localX = 3;
        int localY = panelTop + 3 + Text.lineHeight() + 3;
        g.drawRGB(palettePixels, 0, width, localX, localY, width, height, false);
    }

    /**
     * Blinks by switching colour every four frames, light when tick % 8 is 4 to 7. Draws four 3-px
     * arms around the cursor, leaving its centre pixel clear, from the same origin as drawShadow.
     */
    private void drawCursor(Graphics g) {
        int localY = panelTop + 3 + Text.lineHeight() + 3;
        if (tick % 8 > 3) {
            g.setColor(14540253); // Light grey
        } else {
            g.setColor(2236962); // Dark grey
        }
        g.drawLine(3 + cursorX - 2 - 1, localY + cursorY, 3 + cursorX - 1, localY + cursorY);         // Left horiz.
        g.drawLine(3 + cursorX + 1, localY + cursorY, 3 + cursorX + 1 + 2, localY + cursorY);         // Right horiz.
        g.drawLine(3 + cursorX, localY + cursorY - 1 - 2, 3 + cursorX, localY + cursorY - 1);         // Upper vert.
        g.drawLine(3 + cursorX, localY + cursorY + 1, 3 + cursorX, localY + cursorY + 1 + 2);         // Lower vert.
    }

    // Hue bands from top to bottom, each row fading from white through the hue to black
    private int[] buildGradient(int width, int height) {
        int[] temp = new int[width * height];
        // INCREMENT is the band height, height / 6 in fixed point, and K the per-row step that
        // raises a channel from 0 to about 255 across one band.
        int INCREMENT = FixedMath.divFixed(FixedMath.toFixed(height), FixedMath.toFixed(6));
        int K = FixedMath.divFixed(FixedMath.toFixed(255), INCREMENT);
        int color;
        int red, green, blue;
        for (int y = 0; y < height; y++) {
            // Band numbers use the truncated band height, so rows past six whole bands fall to
            // default. With height 40 the band height 6.67 truncates to 6, and rows 36 to 39 land
            // in band 6, where red is kept and blue comes from INCREMENT instead of the row.
            int step = y % FixedMath.toInt(INCREMENT);
            switch (y / FixedMath.toInt(INCREMENT)) {
                // In order the bands are red with green rising, green with red falling, green with
                // blue rising, blue with green falling, blue with red rising and red with blue
                // falling.
                case 0: {
                    color = 0xFF0000 | (clamp(FixedMath.toInt(FixedMath.mulFixed(K, FixedMath.toFixed(step)))) << 8);
                    break;
                }
                case 1: {
                    color = 0xFF00 | (clamp(255 - FixedMath.toInt(FixedMath.mulFixed(K, FixedMath.toFixed(step)))) << 16);
                    break;
                }
                case 2: {
                    color = 0xFF00 | clamp(FixedMath.toInt(FixedMath.mulFixed(K, FixedMath.toFixed(step))));
                    break;
                }
                case 3: {
                    color = 0xFF | (clamp(255 - FixedMath.toInt(FixedMath.mulFixed(K, FixedMath.toFixed(step)))) << 8);
                    break;
                }
                case 4: {
                    color = 0xFF | (clamp(FixedMath.toInt(FixedMath.mulFixed(K, FixedMath.toFixed(step)))) << 16);
                    break;
                }
                case 5: {
                    color = 0xFF0000 | clamp(255 - FixedMath.toInt(FixedMath.mulFixed(K, FixedMath.toFixed(step))));
                    break;
                }
                default: {
                    color = 0xFF0000 | clamp(255 - FixedMath.toInt(FixedMath.mulFixed(K, INCREMENT - 4096)));
                    break;
                }
            }
            red = (color & 0xFF0000) >> 16;
            green = (color & 0x00FF00) >> 8;
            blue = (color & 0x0000FF);
            // Each channel starts at 255 and is lowered before each pixel is written: by (255 -
            // hue)/(width/2) in the left half, reaching the hue at the centre, then by
            // hue/(width/2), reaching about 0. With width 50 and red 255, red stays 255 for 25
            // pixels, then falls 10.2 a pixel to about 0 at x = 49.
            int decR = FixedMath.toFixed(255);
            int decG = FixedMath.toFixed(255);
            int decB = FixedMath.toFixed(255);
            for (int x = 0; x < width; x++) {
                int dstepR, dstepG, dstepB;
                if (x < width / 2) {
                    dstepR = FixedMath.divFixed(FixedMath.toFixed(255 - red), FixedMath.toFixed(width / 2));
                    dstepG = FixedMath.divFixed(FixedMath.toFixed(255 - green), FixedMath.toFixed(width / 2));
                    dstepB = FixedMath.divFixed(FixedMath.toFixed(255 - blue), FixedMath.toFixed(width / 2));
                } else {
                    dstepR = FixedMath.divFixed(FixedMath.toFixed(red), FixedMath.toFixed(width / 2));
                    dstepG = FixedMath.divFixed(FixedMath.toFixed(green), FixedMath.toFixed(width / 2));
                    dstepB = FixedMath.divFixed(FixedMath.toFixed(blue), FixedMath.toFixed(width / 2));
                }
                decR -= dstepR;
                decG -= dstepG;
                decB -= dstepB;
                // Alpha is forced opaque, and clamp keeps rounding from pushing a channel outside
                // 0 to 255.
                temp[x + y * width] = 0xFF000000 | (clamp(FixedMath.toInt(decR)) << 16) | (clamp(FixedMath.toInt(decG)) << 8) | clamp(FixedMath.toInt(decB));
            }
        }
        return temp;
    }

    /**
     * Limits x to the 0 to 255 range of one colour channel.
     */
    private static int clamp(int x) {
        if (x < 0) {
            return 0;
        } else if (x > 255) {
            return 255;
        } else {
            return x;
        }
    }

    /**
     * Rows are 50 ints wide, matching buildGradient, and tick's clamps keep both coordinates
     * inside the palette.
     */
    private int currentShade() {
        return palettePixels[cursorX + cursorY * 50];
    }

    /**
     * Acts on select or fire for the current state and returns the local result, which starts as
     * false and no branch changes.
     */
    private boolean handleSelect() {
        boolean result = false;
        switch (state) {
            case 0: {
                // Category 4 opens the colour picker; every other category opens the stage list.
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        enterState(1);
                        break;
                    case 4:
                        enterState(2);
                        break;
                }
                break;
            }
            case 1: {
                // A stage is bought only when affordable, unlocked for this car and not already
                // fitted.
                if (isUnlocked() && isSubUnlocked() && !matchesBits(index, subIndex)) {
                    enterState(3);
                }
                break;
            }
            case 2: {
                if (isUnlocked()) {
                    // If the cursor colour has not been previewed yet it is applied now, so the
                    // confirmed colour is the one under the cursor.
                    if (!changed) {
                        changed = true;
                        pendingPaint = currentShade();
                        renderer.setPaint(0, renderer.getFrontIndex(), pendingPaint);
                    }
                    enterState(3);
                }
                break;
            }
            case 3: {
                // Paint saves pendingPaint; other categories write stage subIndex + 1 into their
                // slot. The price is spent after saving, the title is rebuilt with the new money,
                // and control returns to state 0 on the same category.
                if (index == 4) {
                    midlet.saveData.setPaint(pendingPaint, renderer.getFrontIndex());
                    savedPaint = pendingPaint;
                } else {
                    upgrades = withBits(index, subIndex + 1);
                    midlet.saveData.setUpgrade(renderer.getFrontIndex(), upgrades);
                }
                midlet.saveData.spend(currentValue());
                refreshTitle();
                changeMode(0, index);
                break;
            }
        }
        return result;
    }

    /**
     * Returns true only in state 0, after stopping the screen and handing over to the menu, so
     * tick ends the frame there.
     */
    private boolean handleBack() {
        boolean result = false;
        switch (state) {
            case 0: {
                // paused makes paint show the loading text, and the repaint is flushed before
                // showMenu runs.
                running = false;
                paused = true;
                repaintCanvas();
                flushRepaint();
                midlet.showMenu();
                result = true;
                break;
            }
            case 1: {
                // Reloads the saved upgrades to drop the stage preview; enterState(0) then
                // re-applies them to the car for categories 0 to 3.
                upgrades = midlet.saveData.getUpgrade(renderer.getFrontIndex());
                changeMode(0, index);
                break;
            }
            case 2: {
                // Puts the saved colour back on the car.
                pendingPaint = savedPaint;
                renderer.setPaint(0, renderer.getFrontIndex(), pendingPaint);
                changeMode(0, index);
                break;
            }
            case 3: {
                // Back from confirmation returns to the picker it came from: the colour picker for
                // category 4, otherwise the stage list on the same stage.
                if (index == 4) {
                    enterState(2);
                } else {
                    changeMode(1, subIndex);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Returns upgrades with the slot's two bits replaced by value, leaving the field unchanged.
     * For upgrades 36, slot 1 and value 3: 36 & ~12 = 32, then 32 | 12 = 44.
     */
    private int withBits(int slot, int value) {
        int cleared = upgrades & (0xFFFFFFFF ^ (0x3 << (slot * 2)));
        return cleared | ((value & 0x3) << (slot * 2));
    }

    /**
     * Loads images and sizes the panels, then reads the front car's paint and upgrades, sets up
     * the renderer and palette, and enters state 0. A failure inside the try is swallowed, leaving
     * any later fields unset.
     */
    private void loadResources() {
        try {
            // Load images
            blueBar = Text.loadImage("/fe_blue_bar.png");
            modsImage = Text.loadImage("/fe_mods.png");
            upArrow = Text.loadImage("/fe_up_arrow.png");
            downArrow = Text.loadImage("/fe_down_arrow.png");
            stageImage = Text.loadImage("/fe_stage.png");
            tickImage = Text.loadImage("/tick.png");
            // Create panel picture
            panelHeight = canvasHeight() - 2 * (blueBar.getHeight() + 4 + Text.fontHeight);
            panelTop = (canvasHeight() - panelHeight) / 2;
            gradientBuf = null;
            gradientBuf = HudRenderer.createPixels(0x696A9A, 56, 1, 0x99);
            listWidth = canvasWidth() - 20;
            listHeight = panelHeight - 20;
            listBuf = HudRenderer.createPixels(0x000000, listWidth, 1, 0x99);
        } catch (Exception e) {
            
        }
        // Save data is read after the try so paint and upgrades are set even if an image fails.
        // The palette height, panelHeight - 6 - line height - 3, is the same limit tick uses for
        // cursorY.
        savedPaint = midlet.saveData.getPaint(renderer.getFrontIndex());
        pendingPaint = savedPaint;
        upgrades = midlet.saveData.getUpgrade(renderer.getFrontIndex());
        renderer.configure(0, 0, panelTop, canvasWidth(), panelHeight, midlet.saveData.currentCar, midlet.saveData.getUpgrade(renderer.getFrontIndex()), midlet.saveData.getPaint(renderer.getFrontIndex()), 0, 0, 0, null);
        renderer.setRotation(0, currentAngle, 0, 4096, 0);
        palettePixels = buildGradient(50, panelHeight - 6 - Text.lineHeight() - 3);
        enterState(0);
    }

    private void drawScreen(Graphics g) {
        // Top and bottom panels
        for (int x = 0; x < canvasWidth(); x++) {
            // Top panel
            g.drawImage(blueBar, x, 0, 20);
            // Bottom panel
            g.drawImage(blueBar, x, canvasHeight(), 36);
        }
        // Money title, anchored top-right in the header.
        Text.drawText(g, title, canvasWidth() - 2, 1, 24);
        // White lines
        g.setColor(16777215); // White
        g.fillRect(0, blueBar.getHeight(), canvasWidth(), 2);
        g.fillRect(0, blueBar.getHeight() + 2 + Text.fontHeight, canvasWidth(), 2);
        g.fillRect(0, canvasHeight() - blueBar.getHeight() - 4 - Text.fontHeight, canvasWidth(), 2);
        g.fillRect(0, canvasHeight() - blueBar.getHeight() - 2, canvasWidth(), 2);
        // Text background
        g.setColor(0); // Black
        g.fillRect(0, blueBar.getHeight() + 2, canvasWidth(), Text.fontHeight);
        g.fillRect(0, canvasHeight() - blueBar.getHeight() - 2 - Text.fontHeight, canvasWidth(), Text.fontHeight);
        // Top text
        Text.drawText(g, Text.get(Text.CAR_NAME + renderer.getFrontIndex()), canvasWidth() / 2, blueBar.getHeight() + 2 + 2, 17);
        // Draws the hint at textX in the footer text strip.
        if (hint != null) {
            Text.drawText(g, hint, textX, canvasHeight() - blueBar.getHeight() - 2, 1, 16777215, 36);
        }
        renderer.paint(g);
        // gradientBuf holds one row, redrawn on each panel line; its width w also places the state
        // 1 arrows and the state 2 info text.
        int w = HudRenderer.widthOf(gradientBuf);
        for (int y = 0; y < panelHeight; y++) {
            g.drawRGB(gradientBuf, 0, w, 0, panelTop + y, w, 1, true);
        }
        switch (state) {
            case 0: {
                if (carCount > 1) {
                    drawScrollArrows(g, canvasWidth(), blueBar.getHeight());
                }
                // modsImage holds six frames side by side; clipping to one frame and shifting the
                // image left by index frames shows the current category centred on x = 28.
                int localX = 28 - modsImage.getWidth() / 12;
                int localY = (canvasHeight() >> 1) - (modsImage.getHeight() >> 1);
                g.setClip(localX, localY, modsImage.getWidth() / 6, modsImage.getHeight());
                g.drawImage(modsImage, localX - index * (modsImage.getWidth() / 6), localY, 20);
                g.setClip(0, 0, canvasWidth(), canvasHeight());
                g.drawImage(upArrow, 28, localY - 4, 33);
                g.drawImage(downArrow, 28, localY + modsImage.getHeight() + 4, 17);
                break;
            }
            case 1: {
                // stageImage holds three frames shown the same way; the tick marks a stage already
                // fitted, and the price sits above the up arrow.
                int localY = canvasHeight() - Text.fontHeight - 4 - blueBar.getHeight() - 3;
                drawSmallArrows(g, w + 3, canvasWidth() - 3, localY);
                int localX = 28 - stageImage.getWidth() / 6;
                int stageY = (canvasHeight() >> 1) - (stageImage.getHeight() >> 1);
                int width = stageImage.getWidth() / 3;
                g.setClip(localX, stageY, width, stageImage.getHeight());
                g.drawImage(stageImage, localX - subIndex * width, stageY, 20);
                g.setClip(0, 0, canvasWidth(), canvasHeight());
                if (matchesBits(index, subIndex)) {
                    g.drawImage(tickImage, localX + 15, stageY + 4, 20);
                }
                g.drawImage(upArrow, 28, stageY - 4, 33);
                g.drawImage(downArrow, 28, stageY + stageImage.getHeight() + 4, 17);
                int infoY = stageY - 4 - upArrow.getHeight();
                Text.drawText(g, info, 28, infoY, 33);
                break;
            }
            case 2: {
                Text.drawText(g, info, w >> 1, panelTop + 3, 17);
                drawShadow(g);
                drawCursor(g);
                break;
            }
            case 3: {
                // The dark box is one listBuf row repeated listHeight times at x = 10; the text
                // starts 10 px inside it, each line centred and spaced by line height + 2.
                int width = HudRenderer.widthOf(listBuf);
                int localY = panelTop + 10;
                for (int y = 0; y < listHeight; y++) {
                    g.drawRGB(listBuf, 0, width, 10, localY + y, width, 1, true);
                }
                localY += 10;
                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        Text.drawText(g, lines[i], canvasWidth() >> 1, localY, 17);
                        localY += Text.lineHeight() + 2;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the scrolling hint for states 0 and 1 and always puts textX back at the centre; in
     * states 2 and 3 the previous hint stays, except that enterState(3) clears it beforehand.
     */
    private void refreshText() {
        switch (state) {
            case 0: {
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        Text.args[0] = currentName();
                        Text.args[1] = Text.get(Text.HINT_UPGRADE_STAGES);
                        hint = Text.format(Text.get(Text.UPGRADE_HINT), Text.args);
                        textX = canvasWidth() / 2;
                        break;
                    }
                    case 4: {
                        Text.args[0] = currentName();
                        Text.args[1] = Text.get(Text.HINT_PAINT);
                        hint = Text.format(Text.get(Text.UPGRADE_HINT), Text.args);
                        textX = canvasWidth() / 2;
                        break;
                    }
                    case 5: {
                        Text.args[0] = currentName();
                        Text.args[1] = Text.get(Text.HINT_NITROUS);
                        hint = Text.format(Text.get(Text.UPGRADE_HINT), Text.args);
                        textX = canvasWidth() / 2;
                        break;
                    }
                    default: {
                        textX = canvasWidth() / 2;
                    }
                }
                break;
            }
            case 1: {
                // Checks run in order, so an already fitted stage reports that even when it is
                // locked or unaffordable.
                if (matchesBits(index, subIndex)) {
                    hint = Text.get(Text.ALREADY_FITTED);
                } else if (!isSubUnlocked()) {
                    hint = Text.get(Text.NOT_AVAILABLE_YET);
                } else if (!isUnlocked()) {
                    hint = Text.get(Text.NOT_ENOUGH_MONEY);
                } else {
                    Text.args[0] = currentName();
                    Text.args[1] = Integer.toString(subIndex + 1);
                    switch (subIndex) {
                        case 0: {
                            Text.args[2] = Text.get(Text.STAGE_STREET);
                            break;
                        }
                        case 1: {
                            Text.args[2] = Text.get(Text.STAGE_SPORT);
                            break;
                        }
                        case 2: {
                            Text.args[2] = Text.get(Text.STAGE_RACE);
                            break;
                        }
                    }
                    hint = Text.format(Text.get(Text.STAGE_HINT), Text.args);
                }
                break;
            }
        }
        textX = canvasWidth() / 2;
    }

    /**
     * Category name for index; any value outside 0 to 5 gives an empty string.
     */
    private String currentName() {
        switch (index) {
            case 0:
                return Text.get(Text.UPGRADE_ENGINE);
            case 1:
                return Text.get(Text.UPGRADE_TYRES);
            case 2:
                return Text.get(Text.UPGRADE_EXHAUST);
            case 3:
                return Text.get(Text.UPGRADE_TURBO);
            case 4:
                return Text.get(Text.UPGRADE_PAINT);
            case 5:
                return Text.get(Text.UPGRADE_NITROUS);
        }
        return "";
    }

    /**
     * Changing the category also sets the car's target angle and its turning direction.
     */
    private void setIndex(int index) {
        this.index = index;
        setTargetAngle(angles[this.index]);
    }

    /**
     * Turns forward when the target is less than f180 ahead, counting a wrap past a full turn.
     * With current 1200000 and target 100000 the forward delta is negative, but current exceeds
     * f180 and the wrapped delta is 374560, so rotation is forward; from 0 to 800000 it is
     * backward.
     */
    private void setTargetAngle(int angle) {
        targetAngle = angle;
        int deltaForward = targetAngle - currentAngle;
        int deltaBackward = (targetAngle + 1474560 - currentAngle);
        int f180 = 737280;
        if (((deltaForward < f180) && (deltaForward > 0)) || ((currentAngle > f180) && (deltaBackward < f180) && (deltaBackward > 0))) {
            rotatingForward = true;
        } else {
            rotatingForward = false;
        }
    }

    /**
     * Two white triangles in the text strip below a bar of height y, pointing outward with tips 15
     * px in from each edge.
     */
    public static void drawScrollArrows(Graphics g, int canvasW, int y) {
        g.setColor(16777215); // White
        g.fillTriangle(15, y + 2 + Text.fontHeight / 2, 15 + 6, y + 2 + Text.fontHeight - 2, 15 + 6, y + 2 + 2);
        g.fillTriangle(canvasW - 15, y + 2 + Text.fontHeight / 2, (canvasW - 15) - 6, y + 2 + Text.fontHeight - 2, (canvasW - 15) - 6, y + 2 + 2);
    }

    /**
     * 6-px triangles with tips at lx and rx, centred 3 px above y and pointing outward.
     */
    private static void drawSmallArrows(Graphics g, int lx, int rx, int y) {
        g.setColor(16777215); // White
        g.fillTriangle(lx, y - 3, lx + 6, y, lx + 6, y - 6);
        g.fillTriangle(rx, y - 3, rx - 6, y, rx - 6, y - 6);
    }

    /**
     * Money line for the header, rebuilt after each purchase.
     */
    private void refreshTitle() {
        Text.args[0] = Text.formatAmount(midlet.saveData.money);
        title = Text.format(Text.get(Text.GARAGE_MONEY), Text.args);
    }

    private void refreshInfo() {
        info = Text.formatAmount(currentValue());
    }

    /**
     * Price, affordability and unlock checks all look up currentCar with the current index and
     * subIndex.
     */
    private int currentValue() {
        return midlet.saveData.thresholdOf(midlet.saveData.currentCar, index, subIndex);
    }

    private boolean isUnlocked() {
        return midlet.saveData.reachesThreshold(midlet.saveData.currentCar, index, subIndex);
    }

    private boolean isSubUnlocked() {
        return midlet.saveData.isPassed(midlet.saveData.currentCar, subIndex);
    }
}
