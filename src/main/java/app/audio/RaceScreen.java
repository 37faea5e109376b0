/*
 * Runs a single race, from the loading panel through intro, countdown, racing, pause and result
 * menus, over one player car and at most one rival car. The constructor stores the race setup and
 * reads the zone table. startLevel then builds the HUD, renderer scene, camera, cars, start-line
 * bounds and the cumulative path-length table, and ends in state 1. After that, tick is called
 * once per frame: it reads input, advances the integer state machine held in state, updates the
 * cars and camera, and repaints. Public methods such as onLapCompleted, onRivalLapCompleted,
 * failRace and showSplitTime feed race events back in, and endRound picks finishMode and the end
 * state. state, savedState, finishMode, carCount and checkpoint are shared by nearly every method.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GameMidlet;

/**
 * The race screen: the player's car, its rivals and the track view together
 */
public final class RaceScreen implements Screen, Runnable{
    /**
     * Subtracted from the renderer's node 0 offset before squaring in initLevel, so contact is
     * tested against a radius slightly smaller than that offset.
     */
    private static final int CONTACT_MARGIN = FixedMath.floatToFixed(0.5f);

    /**
     * Cars are placed this far from startY along z; the sign flips when mirrored, so the cars
     * always sit on the approach side of the line.
     */
    private static final int START_OFFSET = FixedMath.floatToFixed(2.75f);

    /**
     * Initial countdown value, kept just below three; sound 1 plays on the one tick where
     * countdown still equals it exactly.
     */
    private static final int COUNTDOWN_START = FixedMath.floatToFixed(2.999f);

    /**
     * Passed to advanceAlongPath whenever the rival is moved up to stand in for the next car
     * ahead, in updateRanking and in elimination laps.
     */
    public static final int RESPAWN_DISTANCE = FixedMath.floatToFixed(75.0f);

    /**
     * Lead the player must hold over the rival, in path distance from distanceBetween, before
     * updateRanking swaps the rival for the next car ahead.
     */
    public static final int OVERTAKE_GAP = FixedMath.floatToFixed(50.0f);

    /**
     * Remaining distance at or below which a raceType 3 first lap shows the time-low warning.
     */
    private static final int LOW_DISTANCE = FixedMath.floatToFixed(5.0f);

    /**
     * Upper limit on the per-tick step that tick passes to cars, camera and countdown, so a long
     * frame cannot move anything further than this.
     */
    public static final int MAX_STEP = FixedMath.floatToFixed(0.12f);

    private SceneRenderer renderer;

    private GameMidlet midlet;

    private RaceCanvas canvas;

    private KartRacer playerCar;

    private PlayerKart rivalCar;

    private IntroAnimator camera;

    private HudRenderer hud;

    /**
     * Stays null if the image fails to load; drawHud then draws only the background.
     */
    private Image barImage;
    private int sky;
    public int trackId;
    public int raceId;
    public int carId;
    public int startSlot;
    /**
     * Counts ticks; drawHud uses it to blink the key prompt on four ticks out of every eight.
     */
    private int animTick;

    /**
     * Written by findBounds as the hit distance plus a fixed margin; read by addRoadMarker and by
     * buildCumulative for the start centre.
     */
    public int leftBound;
    public int rightBound;
    /**
     * Wrapped race-type description shown on the state 0 panel; set in setState(0).
     */
    private String[] messageLines;
    /**
     * Step counter for showNextReward, running 0 to 4; handleEvent sets it to -1 so the first step
     * lands on 0.
     */
    public int reward;
    /**
     * Target value for the loading bar; loadProgress climbs toward it one unit per state 0 tick.
     */
    private int lastProgress;
    private String message;
    /**
     * Reset by showMessage; during racing the message is cleared once this passes 30 ticks.
     */
    private int messageTimer;
    private int messageColor;
    public boolean finished;
    // driving direction flag
    public boolean mirrored;
    /**
     * Fixed-point seconds left in the countdown, reduced by step in state 3 and clamped at zero.
     */
    private int countdown;
    /**
     * Lap record for this area, track and direction as formatted text, or "--:--" when the stored
     * record is zero.
     */
    private String timeText;
    public int areaId;
    private int loadProgress;
    /**
     * Number of laps; -1 makes isGoalReached always false.
     */
    public int laps;
    /**
     * Number of rival grid slots ahead of the player's starting slot; elimination laps decrement
     * it, and resetRace restores it from startGridPos.
     */
    public int carCount;
    /**
     * Outcome code passed to exitLevel: -1 while racing, then 1, 2, 4, 8 or 9 as set by endRound,
     * failRace and onLapCompleted, or 0 from exitToMenu.
     */
    public int finishMode;
    /**
     * Values 6 and above turn on hardMode in the constructor.
     */
    public int raceType;
    public int gameType;
    // track zones, 4 ints each (x1, y1, x2, y2)
    private int[][] zones;
    private int zoneIndex;  // index of the current zone
    /**
     * Grid slot the rival currently represents; the player's trackPos is this slot when ahead of
     * the rival, or the next one when behind.
     */
    public int checkpoint;
    /**
     * Running path length at each track point plus one closing entry; the last element is one full
     * lap and scales laps in the progress maths.
     */
    private int[] cumulativeDist;
    /**
     * Current state: 0 loading panel, 1 intro, 2 camera settle, 3 countdown, 4 racing, 5 pause,
     * 6/11/13 end menus, 12 reward display, 14 exit prompt.
     */
    private int state;
    /**
     * State saved by pauseGame and restored on resume or back.
     */
    private int savedState;
    /**
     * Original carCount, kept so resetRace can restore it after eliminations.
     */
    private int startGridPos;
    private boolean running;
    private boolean loading;
    /**
     * Set by the exit methods so that paint, now seeing running false, also draws the loading
     * text.
     */
    private boolean exiting;
    /**
     * Set when fire is pressed in a menu state, cleared on the first tick fire is no longer held.
     */
    private boolean buttonHeld;
    public boolean hardMode;
    /**
     * Squared contact radius, compared in checkCarContact against a squared distance, so no square
     * root is needed per tick.
     */
    private int maxDist;
    private boolean initialized;
    /**
     * Race type 5 flag: false until either car first comes near the finish, at which point
     * updateRespawn moves both sprite targets further ahead.
     */
    private boolean launched;
    /**
     * Set by onLapCompleted in race type 5; with playerDone false it marks the player as stopping
     * before being moved back to its sprite target.
     */
    private boolean playerReady;
    private boolean playerDone;
    /**
     * Rival counterparts of the player flags, set by onRivalLapCompleted and cleared by the
     * respawn branch in updateRespawn.
     */
    private boolean rivalReady;
    private boolean rivalDone;
    /**
     * True after a respawn until that car nears the finish, when its scene node is hidden.
     */
    private boolean rivalWaiting;
    private boolean playerWaiting;
    /**
     * z of the first point of path _1, written in loadTrackBounds; altStartY is the z of its last
     * point, used only by race types 1 and 7.
     */
    private int startY;
    private int altStartY;
    /**
     * Last coordinates given to sprite slots 8 and 9 by setSpriteTarget, reused as the respawn
     * positions in updateRespawn.
     */
    private int ownX;
    private int ownY;
    private int rivalX;
    private int rivalY;

    /**
     * Only stores setup values and reads the zone table; cars, camera and HUD are built later in
     * initLevel. canvas and raceType must be set before setState(0), which reads both. hud is
     * still null at that point, so setState skips hud.setMode. A failed bar image load is ignored.
     */
    public RaceScreen(GameMidlet midlet, RaceCanvas canvas, SceneRenderer renderer, int raceId, int areaId, int trackId, int laps, int carCount, int sky, boolean mirrored, int raceType, int gameType, int carId, int startSlot) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.renderer = renderer;
        this.laps = laps;
        this.carCount = carCount;
        startGridPos = carCount;
        this.raceId = raceId;
        this.areaId = areaId;
        this.trackId = trackId;
        this.sky = sky;
        this.mirrored = mirrored;
        this.raceType = raceType;
        this.gameType = gameType;
        this.carId = carId;
        this.startSlot = startSlot;
        this.state = -1;
        hardMode = this.raceType >= 6;
        exiting = false;
        loading = false;
        finished = false;
        try {
            barImage = Text.loadImage("/fe_blue_bar.png");
        } catch (Exception e) {}
        loadProgress = 0;
        lastProgress = 0;
        setState(0);
        this.midlet.stopMusic();
        running = true;
        loadZones();
        finishMode = -1;
    }

    /**
     * Must run before racing ticks, since it creates the cars, camera and HUD that tick and paint
     * use.
     */
    public final void startLevel() {
        initLevel();
    }

    /**
     * Empty; the race is driven through tick, not through this Runnable.
     */
    public final void run() {}

    /**
     * Puts the race back to its starting grid for a restart from a menu. It restores carCount,
     * resets both cars and positions, reapplies race-type specific setup and lap-record text, and
     * leaves the screen in state 2 with zoneIndex 0.
     */
    private void resetRace() {
        finished = false;
        midlet.stopMusic();
        carCount = startGridPos;
        finishMode = -1;
        renderer.resetVisibility();
        hud.resetPositions();
        camera.mirrored = false;
        playerCar.restart();
        renderer.setNodeVisible(0, true);
        // Race type 5 skips this because its own branch below changes the car type first and
        // applies the boost level afterwards.
        if (raceType != 5) {
            int bits = GameScreen.extractBits(midlet.saveData.getUpgrade(playerCar.carIndex), 5);
            playerCar.setBoostLevel(bits);
        }
        // The rival takes the last slot carCount - 1; setCheckpoint also repaints it with a random
        // paint.
        if (carCount > 0) {
            rivalCar.restart();
            setCheckpoint(carCount - 1);
            rivalCar.trackPos = carCount - 1;
        } else {
            renderer.setNodeVisible(1, false);
        }
        // The player starts one slot behind the rival: with carCount 3 the rival is slot 2 and the
        // player slot 3, shown as 4 of 4 by the HUD.
        playerCar.trackPos = carCount;
        if (carCount > 0) {
            renderer.setLaneVisible(rivalCar.trackPos, false);
        } else {
            renderer.setLaneVisible(-1, false);
        }

        // puts the cars back on the start line
        playerCar.setPosition(playerCar.getPosition(0), startY + (mirrored ? -START_OFFSET : START_OFFSET));
        if (carCount > 0) {
            rivalCar.setPosition(rivalCar.getPosition(0), startY + (mirrored ? -START_OFFSET : START_OFFSET));
        }
        message = "";

        // In race type 3, distance holds a budget that tick watches on the first lap; the round
        // ends when it reaches zero.
        if (raceType == 3) {
            if (gameType == 2) {
                playerCar.distance = GameState.bonusOf(raceId);
            } else {
                playerCar.distance = GameState.defaultCostOf(trackId - 1);
            }
        } else if (raceType == 5) {
            renderer.setNodeVisible(1, true);
            playerCar.setCarType(carId, true);
            if (gameType == 2) {
                rivalCar.setCarType(midlet.saveData.nextGroupOf(raceId), true);
            } else {
                rivalCar.setCarType(carId, true);
            }
            playerCar.setBoostLevel(GameScreen.extractBits(midlet.saveData.getUpgrade(playerCar.carIndex), 5));
            playerCar.objectId = 0;
            rivalCar.objectId = 1;
            playerCar.setPosition(playerCar.getPosition(0), startY + (mirrored ? -START_OFFSET : START_OFFSET));
            renderer.setRotation(0, playerCar.angle, 0, 4096, 0);
            rivalCar.setPosition(rivalCar.getPosition(0), startY + (mirrored ? -START_OFFSET : START_OFFSET));
            renderer.setRotation(1, rivalCar.angle, 0, 4096, 0);
            launched = false;
            playerReady = false;
            rivalReady = false;
            playerDone = false;
            rivalDone = false;
            rivalWaiting = false;
            playerWaiting = false;
            setSpriteTarget(true, playerCar.getPosition(0), 0, playerCar.getPosition(2) + (61440 * (mirrored ? -1 : 1)));
            setSpriteTarget(false, rivalCar.getPosition(0), 0, rivalCar.getPosition(2) + (61440 * (mirrored ? -1 : 1)));
            setSpriteSlot(true, playerCar.angle);
            setSpriteSlot(false, rivalCar.angle);
        }

        // A stored record of 0 means none; the record index uses direction 1 or 2 minus one.
        if (midlet.saveData.getLapRecord(areaId - 1, trackId - 1, getDirection() - 1) == 0) {
            timeText = "--:--";
        } else {
            timeText = Text.formatTime(midlet.saveData.getLapRecord(areaId - 1, trackId - 1, getDirection() - 1));
        }
        setState(2);
        zoneIndex = 0;
    }

    // the current car's nitrous upgrade level
    public final int getBoostLevel() {
        // Reads the upgrade field that GameScreen.extractBits returns for argument 5 from the
        // current car's saved upgrade value.
        return GameScreen.extractBits(midlet.saveData.getUpgrade(playerCar.carIndex), 5);
    }

    // the current car's best lap
    public final int getBestLap() {
        return playerCar.bestLap;
    }

    // pauses the race and opens the pause menu
    public final void pauseGame() {
        boolean canPause;
        // Normal races allow pausing in any state after 0; hard mode also excludes intro, settle
        // and countdown (1 to 3).
        if ((!hardMode && state > 0) || (hardMode && state > 0 && state != 1 && state != 2 && state != 3)) {
            canPause = true;
        } else {
            canPause = false;
        }
        // isLoadingState is true in the pause and end-menu states, so a second pause request there
        // does nothing.
        if (isLoadingState() || !canPause) {
            return;
        }
        midlet.stopMusic();
        // Remembered so resume and back can return to the same state; setState(3) and setState(4)
        // skip their start-up work when coming from 5.
        savedState = state;
        setState(5);
        // Clears held keys so the press that opened the menu does not act inside it.
        canvas.clearKeys();
        repaintCanvas();
        flushRepaint();
    }

    /**
     * Returns 2 when mirrored, else 1; used in path resource names and, minus one, as the
     * lap-record direction index.
     */
    public final int getDirection() {
        if (mirrored) {
            return 2;
        }
        return 1;
    }

    /**
     * Constant false, which gates the catch-up branch in onLapCompleted.
     */
    public static boolean isCatchUpEnabled() {
        return false;
    }

    // elimination races are run under the fourth sky, which no career race uses
    private static int eliminationSky() {
        return 3;
    }

    public final int getDistance() {
        return playerCar.distance;
    }

    /**
     * Compares both cars' times at lap index nextGridPos. When the player is ahead and has a time,
     * it shows the gap with a minus sign in one colour; when behind and the rival has a time, with
     * a plus sign in the other. Example: times 62.0 and 63.5 give a 1.5 gap shown as "-" plus the
     * formatted 1.5.
     */
    public final void showSplitTime(boolean alreadyAhead, int nextGridPos) {
        if (alreadyAhead) {
            if (playerCar.getLapTime(nextGridPos) != 0) {
                int diff = Math.abs(playerCar.getLapTime(nextGridPos) - rivalCar.getLapTime(nextGridPos));
                Text.args[0] = "-" + Text.formatTime(diff);
                String msg = Text.format(Text.get(Text.SPLIT_TIME), Text.args);
                showMessage(msg, 65280);
                return;
            }
        } else if (rivalCar.getLapTime(nextGridPos) != 0) {
            int diff = Math.abs(playerCar.getLapTime(nextGridPos) - rivalCar.getLapTime(nextGridPos));
            Text.args[0] = "+" + Text.formatTime(diff);
            String msg = Text.format(Text.get(Text.SPLIT_TIME), Text.args);
            showMessage(msg, 16711680);
        }
    }

    /**
     * Draws the track and HUD, or the loading screen, by state.
     */
    public final void paint(Graphics g) {
        // Before setup finishes (state -1) or after stop, only the background is drawn; without a
        // canvas the clip size is used instead of the screen size.
        if (!running || state == -1) {
            g.setColor(2301728);
            if (canvas != null) {
                g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
                if (exiting) {
                    String text = Text.get(Text.LOADING);
                    Text.drawText(g, text, getScreenWidth() / 2, getScreenHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            }
        } else {
            g.setColor(2301728);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            switch (state) {
                case 0:
                    drawHud(g);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 13:
                    // Every in-race and menu state draws the 3D scene first; state 1 adds the
                    // welcome caption, state 2 draws nothing more, and the rest draw the HUD.
                    renderer.paint(g);
                    if (state == 1) {
                        String title = Text.get(areaId == 1 ? Text.WELCOME_CITY : Text.WELCOME_FOREST);
                        Text.drawText(g,Text.get(Text.WELCOME_TO),15, getScreenHeight() - Text.lineHeight() - 15,36);
                        Text.drawText(g,title,15+Text.stringWidth(Text.get(Text.WELCOME_TO)) / 2-(Text.stringWidth(title) / 2), getScreenHeight() - 15, 36);
                    } else if(state!=2){
                        // Position is shown 1-based out of carCount + 1, the lap is clamped to
                        // laps, and the gear is passed as -1 when shifting is automatic.
                        hud.drawHud(g, playerCar.trackPos + 1, carCount + 1, Text.formatTime(playerCar.distance), 
                            timeText, playerCar.computeDrag(), playerCar.getSpeedPercent(), 
                            Math.min(playerCar.checkpoint + 1, laps), laps, 
                            playerCar.boosting , 
                            playerCar.getBoostPercent(), message, messageColor, 
                            playerCar.isInLeftZone(), playerCar.isInRightZone(),
                            !playerCar.autoShift ? playerCar.gearIndex : -1,
                            canvas.rotated
                        );
                    }
                default:
                    break;
            }
        }
    }
    /**
     * Releases the scene, cars, camera, HUD and tables, then requests a collection; the rival is
     * checked for null because it exists only when carCount was above zero at startup.
     */
    public final void dispose() {
        renderer.resetScene(1);
        renderer = null;
        midlet = null;
        canvas = null;
        playerCar.dispose();
        playerCar = null;
        camera.release();
        camera = null;
        if (rivalCar != null) {
            rivalCar.dispose();
            rivalCar = null;
        }
        cumulativeDist = null;
        message = null;
        messageLines = null;
        zones = (int[][]) null;
        hud.release();
        hud = null;
        barImage = null;
        timeText = null;
        System.gc();
    }

    /**
     * Runs the entry work for the new state before storing it, so cases 3 and 4 can still see
     * whether the previous state was the pause state 5 and skip re-initialising on resume.
     */
    private void setState(int newState) {
        switch (newState) {
            case 0:
                message = GameState.typeName(raceType);
                // The description is wrapped to the screen width less 6 pixels.
                messageLines = Text.wrapText(GameState.typeDescription(raceType), getScreenWidth() - 6, false);
                break;
            case 1:
                camera.setState(4);
                updateSegmentVisibility(true);
                break;
            case 2:
                camera.setState(0);
                // Nodes 2 and 3 stay hidden until racing starts in state 4.
                renderer.setNodeVisible(2, false);
                renderer.setNodeVisible(3, false);
                updateSegmentVisibility(true);
                break;
            case 3:
                // A fresh countdown resets sounds, shows the car node except in cockpit view and
                // restarts the count; resuming from pause keeps the count where it was.
                if (state != 5) {
                    midlet.resetSounds();
                    renderer.setNodeVisible(0, !camera.isCockpitView());
                    countdown = COUNTDOWN_START;
                    updateSegmentVisibility(true);
                }
                break;
            case 4:
                // Racing always narrows visibility to segments near zoneIndex, even when resuming.
                showNearSegments();
                if (state != 5) {
                    renderer.setNodeVisible(0, !camera.isCockpitView());
                    renderer.setNodeVisible(2, true);
                    renderer.setNodeVisible(3, true);
                }
                break;
            default:
                break;
        }
        state = newState;
        // hud is null during the constructor's setState(0).
        if (hud != null) {
            hud.setMode(newState);
        }
    }

    public final boolean isPlayerRespawnPending() {
        // True in race type 5 between the player's lap completion and the player's respawn.
        if (raceType == 5 && playerReady && !playerDone) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame driver: caps the step, handles intro skip, soft keys and the cheat key, reads menu
     * or gear input for the current state, then runs the state's update and repaints
     * synchronously. It does nothing while stopped.
     */
    public final void tick(int elapsed) {
        if (!running) {
            return;
        }
        // Example: an elapsed value twice MAX_STEP still advances everything by MAX_STEP only.
        int step = Math.min(elapsed, MAX_STEP);
        animTick++;

        if (state == 1 || state == 2) {
            // Confirm skips the intro straight to the countdown, except in hard mode.
            if (canvas.isConfirmPressed() && !hardMode) {
                setState(3);
                camera.setState(0);
            }
        }

        if (buttonHeld && !canvas.isActionHeld(RaceCanvas.INPUT_FIRE)) {
            buttonHeld = false;
        }

        if (canvas.isActionJustPressed(RaceCanvas.INPUT_LEFT_SOFTKEY)) {
            // handleEvent returns true only once an exit has started; tick then stops without
            // updating or repainting.
            if (handleEvent()) {
                return;
            }
        } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_RIGHT_SOFTKEY) && onBack()) {
            return;
        }

        // Ends the round as a forced win through endRound(true), except in hard mode.
        if (canvas.isCheatHeld() && !hardMode) {
            endRound(true);
            return;
        }
        switch (state) {
            case 4:
                if (canvas.isActionJustPressed(RaceCanvas.INPUT_GEAR_UP)) {
                    if (!playerCar.autoShift) {
                        int tier;
                        // checkGearShift result 0 shows too early, 3 too late, 1 good; any other
                        // value shows no message.
                        if ((tier = playerCar.checkGearShift()) == 0) {
                            showMessage(Text.get(Text.SHIFT_TOO_EARLY), 16711680);
                        } else if (tier == 3) {
                            showMessage(Text.get(Text.SHIFT_TOO_LATE), 16711680);
                        } else if (tier == 1) {
                            showMessage(Text.get(Text.SHIFT_GOOD), 65280);
                        }
                    }
                } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_GEAR_DOWN) && !playerCar.autoShift) {
                    playerCar.shiftDown();
                }
                break;
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
                if (canvas.isActionJustPressed(RaceCanvas.INPUT_UP)) {
                    hud.selectPrevious();
                } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_DOWN)) {
                    hud.selectNext();
                } else if (canvas.isActionJustPressed(RaceCanvas.INPUT_FIRE)) {
                    buttonHeld = true;
                    if (handleEvent()) {
                        return;
                    }
                }
                break;
            default:
                break;
        }

        switch (state) {
            case 0:
                // Loading bar creeps up one unit per tick but never passes lastProgress.
                if (++loadProgress > lastProgress) {
                    loadProgress = lastProgress;
                    break;
                }
                break;
            case 1:
                // When the intro animation reports completion, setState(2) switches the camera
                // mode and the camera is animated again in the same tick.
                if (camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), playerCar.getRotation(1), -playerCar.yaw, step, ((GameCanvas) canvas).getKeyStates(), 0, false)) {
                    setState(2);
                    camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), playerCar.getRotation(1), -playerCar.yaw, step, ((GameCanvas) canvas).getKeyStates(), 0, false);
                }
                break;
            case 2:
                if (camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), playerCar.getRotation(1), -playerCar.yaw, step, ((GameCanvas) canvas).getKeyStates(), 0, false)) {
                    setState(3);
                }
                break;
            case 3:
                camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), playerCar.getRotation(1), -playerCar.yaw, step, ((GameCanvas) canvas).getKeyStates(), 0, false);
                // Digit shown before this tick's subtraction, toInt(countdown) + 1; the tick sound
                // plays whenever that digit changes.
                int countBefore = FixedMath.toInt(countdown) + 1;
                if (countdown == COUNTDOWN_START) {
                    this.midlet.playSound(1);
                }
                // Reaching zero clamps the count, plays sound 2, enters racing and shows GO.
                if ((countdown -= step) <= 0) {
                    countdown = 0;
                    this.midlet.playSound(2);
                    setState(4);
                    showMessage(Text.get(Text.GO), 65280);
                } else {
                    if (FixedMath.toInt(countdown) + 1 != countBefore) {
                        this.midlet.playSound(1);
                    }
                    showMessage(Integer.toString(FixedMath.toInt(countdown) + 1), 16777215);
                }
                break;
            case 4:
                if (canvas.isActionJustPressed(RaceCanvas.INPUT_TOGGLE_VIEW)) {
                    camera.switchPhase();
                    renderer.setNodeVisible(0, !camera.isCockpitView());
                    if (camera.isCockpitView()) {
                        // Records the chosen view on the midlet: 3 for cockpit, 2 otherwise.
                        this.midlet.cameraView = 3;
                    } else {
                        this.midlet.cameraView = 2;
                    }
                }
                camera.mirrored = canvas.isActionHeld(RaceCanvas.INPUT_LOOK_BEHIND);
                if (++messageTimer > 30) {
                    message = "";
                }
                playerCar.update(step, true);
                // Types 0, 1, 4 and 5 race the rival, with contact, ranking and respawn handled in
                // that order after both cars move. Type 3 has no rival and only watches the
                // distance budget on the first lap.
                switch (raceType) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        rivalCar.update(step, true);
                        checkCarContact();
                        updateRanking();
                        updateRespawn();
                        break;
                    case 3:
                        if (playerCar.checkpoint == 0) {
                            if (playerCar.distance <= 0) {
                                // Running out of budget sets finishMode 2 before endRound(false);
                                // endRound's type 3 case changes it to 8 only if all laps are
                                // done.
                                finishMode = 2;
                                endRound(false);
                                playerCar.distance = 0;
                            } else if (playerCar.distance <= LOW_DISTANCE) {
                                showMessage(Text.get(Text.TIME_LOW), 16711680);
                            }
                        }
                        break;
                    default:
                        break;
                }
                renderer.zoom(playerCar.boosting, camera.isCockpitView());
                // Cockpit view follows the car's rotation; chase view follows its angle.
                camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), camera.isCockpitView() ? playerCar.getRotation(1) : playerCar.angle, -playerCar.yaw, step, ((GameCanvas) canvas).getKeyStates(), playerCar.speedCap, false);
                selectNextZone();
                break;
            case 5:
                // In hard mode a stopped pause returns before the repaint.
                if (hardMode && !running) {
                    return;
                }
                break;
            case 6:
            case 11:
                // After the finish the cars keep rolling with update(step, false), and contact is
                // still checked while a rival exists.
                playerCar.update(step, false);
                if (carCount > 0) {
                    if (hardMode) {
                        if (!running) {
                            return;
                        }
                    } else {
                        rivalCar.update(step, false);
                    }
                    checkCarContact();
                }
                camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), playerCar.getRotation(1), -playerCar.yaw, step, ((GameCanvas) canvas).getKeyStates(), playerCar.speedCap, false);
                if (playerCar.braking) {
                    message = "";
                }
                break;
            default:
                break;
        }
        repaintCanvas();
        flushRepaint();
    }

    /**
     * Race type 5 respawn sequence. Before launch, the first time either car nears the finish,
     * both sprite targets move further ahead. After launch, a car that completed a lap and has
     * braked until computeDrag is zero or less is moved to its sprite target, given back its grid
     * car type, and released; once it next nears the finish, its scene node is hidden.
     */
    private void updateRespawn() {
        if (raceType == 5) {
            if (!launched) {
                if (playerCar.isNearFinish() || rivalCar.isNearFinish()) {
                    launched = true;
                    // Sprite targets move against the mirrored sign used in resetRace and
                    // initLevel: with mirrored false they go to lower z.
                    int direction = mirrored ? 1 : -1;
                    setSpriteTarget(true, ownX, 0, ownY + 184320 * direction);
                    setSpriteTarget(false, rivalX, 0, rivalY + 184320 * direction);
                    return;
                }
            } else {
                if (playerReady && !playerDone) {
                    if (playerCar.computeDrag() <= 0) {
                        playerCar.objectId = 8;
                        renderer.setLaneVisible(rivalCar.trackPos, true);
                        playerCar.setPosition(ownX, ownY);
                        // The player's car type becomes startSlot, so the boost level must be read
                        // again for the new carIndex.
                        playerCar.setCarType(startSlot, false);
                        int bits = GameScreen.extractBits(midlet.saveData.getUpgrade(playerCar.carIndex), 5);
                        playerCar.setBoostLevel(bits);
                        playerCar.releaseBrake();
                        playerDone = true;
                        showMessage(Text.get(Text.GO), 65280);
                        playerWaiting = true;
                    }
                } else if (playerWaiting && playerCar.isNearFinish()) {
                    renderer.setNodeVisible(0, false);
                    playerWaiting = false;
                }
                if (rivalReady && !rivalDone) {
                    if (rivalCar.computeDrag() <= 0) {
                        rivalCar.objectId = 9;
                        renderer.setLaneVisible(rivalCar.trackPos, true);
                        rivalCar.setPosition(rivalX, rivalY);
                        if (gameType == 2) {
                            rivalCar.setCarType(midlet.saveData.nextGroupOf(raceId), false);
                        } else {
                            rivalCar.setCarType(carId, false);
                        }
                        rivalCar.releaseBrake();
                        rivalDone = true;
                        rivalWaiting = true;
                        return;
                    }
                } else if (rivalWaiting && rivalCar.isNearFinish()) {
                    renderer.setNodeVisible(1, false);
                    rivalWaiting = false;
                }
            }
        }
    }

    /**
     * Replaces any current message and restarts its timer, so it stays for about 30 racing ticks.
     */
    public final void showMessage(String text, int color) {
        message = text;
        messageTimer = 0;
        messageColor = color;
    }

    /**
     * Handles the player crossing the line: plays the lap sound, updates the record text in race
     * type 2, and ends the round if the lap goal is met. Race type 5 then starts the braking phase
     * of the respawn sequence, type 4 runs the elimination step, and type 3 ends with finishMode
     * 8.
     */
    public final void onLapCompleted() {
        midlet.resetSounds();
        midlet.playSound(5);
        if (raceType == 2 && midlet.saveData.isLapRecord(areaId - 1, trackId - 1, getDirection() - 1, playerCar.bestLap)) {
            timeText = Text.formatTime(playerCar.bestLap);
        }
        if (isGoalReached()) {
            endRound(false);
        } else if (isCatchUpEnabled() && playerCar.isAheadOf(rivalCar)) {
            rivalCar.distance = playerCar.distance;
        }
        if (raceType == 5) {
            playerCar.stopBoost();
            playerCar.startBraking();
            playerReady = true;
            playerDone = false;
            return;
        }
        if (raceType == 4) {
            // Cars left is laps - (checkpoint - 1): with laps 4 after the second lap, 3 remain.
            // The player survives while its slot is below that count; otherwise, if laps remain,
            // the round ends.
            if (playerCar.trackPos < laps - (playerCar.checkpoint - 1)) {
                Text.args[0] = Text.formatNumber(laps - (playerCar.checkpoint - 1));
                showMessage(Text.format(Text.get(Text.CARS_LEFT), Text.args), 16777215);
                // If the rival is in the last slot, it moves up one slot and is placed ahead of
                // the player before carCount drops.
                if (checkpoint == carCount - 1 && checkpoint > 0) {
                    setCheckpoint(checkpoint - 1);
                    rivalCar.advanceAlongPath(RESPAWN_DISTANCE, playerCar.segIndex, playerCar.sideSign);
                    playerCar.trackPos = checkpoint + 1;
                    rivalCar.trackPos = checkpoint;
                    renderer.setLaneVisible(rivalCar.trackPos, rivalDone);
                    rivalCar.setCheckpoint(playerCar.checkpoint);
                }
                --carCount;
                return;
            }
            if (playerCar.checkpoint < laps) {
                endRound(false);
                return;
            }
        } else if (raceType == 3) {
            endRound(false);
            finishMode = 8;
        }
    }

    public final void onRivalLapCompleted() {
        // In race type 5, a rival with laps still to go brakes and waits for respawn in
        // updateRespawn.
        if (raceType == 5 && rivalCar.checkpoint < laps) {
            rivalCar.startBraking();
            rivalReady = true;
            rivalDone = false;
        }
    }

    public final void failRace() {
        // Only race type 3 can fail this way; finishMode 4 survives endRound unless the player had
        // already completed all laps.
        if (raceType == 3) {
            finishMode = 4;
            endRound(false);
        }
    }

    private int getScreenWidth() {
        return canvas.getWidth();
    }

    private int getScreenHeight() {
        return canvas.getHeight();
    }

    private void repaintCanvas() {
        canvas.repaint();
    }

    public final int getStartLineY() {
        // Race types 1 and 7 use the far end of path _1 as the start line; the others use its
        // first point.
        if (raceType == 1 || raceType == 7) {
            return altStartY;
        }
        return startY;
    }

    /**
     * Length of the point-to-point course in z, start z minus far-end z.
     */
    private int getLineSpan() {
        return startY - altStartY;
    }

    /**
     * Player distance along the race. It is completed laps times lap length, plus the cumulative
     * length at the current segment, then the square root of segOffset is added or subtracted by
     * sideSign. Example: 1 lap of 500, cumulative 120, root 10, negative side gives 630. Types 1
     * and 7 use start z minus car z. A negative car progress returns 0.
     */
    public final int getPlayerProgress() {
        if (playerCar.progress < 0) {
            return 0;
        }
        int result = 0;
        if (raceType != 1 && raceType != 7) {
            result = FixedMath.mulFixed(FixedMath.toFixed(playerCar.checkpoint), cumulativeDist[cumulativeDist.length - 1]) + cumulativeDist[playerCar.segIndex];
            int offset = FixedMath.sqrtFixed(playerCar.segOffset);
            if (playerCar.sideSign < 0) {
                result += offset;
            } else {
                result -= offset;
            }
        } else {
            result = startY - playerCar.getPosition(2);
        }
        return result;
    }


    /**
     * Same measure as getPlayerProgress for the rival, without the zero clamp.
     */
    public final int getRivalProgress() {
        int result = 0;
        if (raceType != 1 && raceType != 7) {
            result = FixedMath.mulFixed(FixedMath.toFixed(rivalCar.checkpoint), cumulativeDist[cumulativeDist.length - 1]) + cumulativeDist[rivalCar.segIndex];
            int offset = FixedMath.sqrtFixed(rivalCar.segOffset);
            if (rivalCar.sideSign < 0) {
                result += offset;
            } else {
                result -= offset;
            }
        } else {
            result = startY - rivalCar.getPosition(2);
        }
        return result;
    }

    /**
     * Laps times one lap length, or the line span for types 1 and 7.
     */
    public final int getTotalDistance() {
        if (raceType == 1 || raceType == 7) {
            return getLineSpan();
        }
        return FixedMath.mulFixed(FixedMath.toFixed(laps), cumulativeDist[cumulativeDist.length - 1]);
    }

    private void flushRepaint() {
        canvas.serviceRepaints();
    }

    public final void stop() {
        running = false;
    }

    public final void start() {
        running = true;
    }

    public final boolean isFinished() {
        return running;
    }

    public final boolean isForward() {
        if (!mirrored) {
            return true;
        }
        return false;
    }

    private void setSky(int newSky) {
        sky = newSky;
        renderer.loadBackground(sky);
    }

    /**
     * Contact needs both the squared centre distance within maxDist and the renderer's overlap
     * test. The player is pushed with the angle shifted by 737280 and wrapped modulo 1474560,
     * exactly half the modulus; the rival gets the unshifted angle. Each push uses the other car's
     * previous position and whether it was ahead.
     */
    private void checkCarContact() {
        int dx = playerCar.getPosition(0) - rivalCar.getPosition(0);
        int dz = playerCar.getPosition(2) - rivalCar.getPosition(2);
        int dist = FixedMath.mulFixed(dx, dx) + FixedMath.mulFixed(dz, dz);
        if (dist <= maxDist && renderer.overlaps(playerCar, rivalCar)) {
            int angle = computeAngle();
            int angleNorm = (angle + 737280) % 1474560;
            boolean playerAhead = playerCar.isAheadOf(rivalCar);
            playerCar.moveWithCollision(angleNorm, rivalCar.getPrevPosition(0), rivalCar.getPrevPosition(2), playerAhead);
            rivalCar.moveWithCollision(angle, playerCar.getPrevPosition(0), playerCar.getPrevPosition(2), !playerAhead);
            notifyCollision();
            midlet.playSound(4);
        }
    }

    private int computeAngle() {
        int angle = 0;
        // Angle of the vector from the player's previous position to the rival's previous
        // position.
        angle = FixedMath.angleFromRatio(rivalCar.getPrevPosition(0) - playerCar.getPrevPosition(0), rivalCar.getPrevPosition(2) - playerCar.getPrevPosition(2));
        return angle;
    }

    /**
     * Loads the driving path for this direction and the two side paths, always with direction 1,
     * to find the start line. startY is the driving path's first z, and the road bounds come from
     * rays cast there. Types 1 and 7 repeat this at the path's last point, so the bounds fields
     * keep the far line's values. Points are released afterwards.
     */
    private void loadTrackBounds() {
        TrackPath path1 = new TrackPath(areaId + "_" + trackId + "_" + getDirection() + "_1", 2);
        int[] point = new int[2];
        path1.getPoint(0, point);
        TrackPath path2 = new TrackPath(areaId + "_" + trackId + "_" + 1 + "_2", 1);
        TrackPath path3 = new TrackPath(areaId + "_" + trackId + "_" + 1 + "_3", 0);
        startY = point[1];
        findBounds(path2, path3, point);
        renderer.addRoadMarker(leftBound, rightBound, 0, startY);
        if (raceType == 1 || raceType == 7) {
            path1.getPoint(path1.pointCount - 1, point);
            altStartY = point[1];
            findBounds(path2, path3, point);
            renderer.addRoadMarker(leftBound, rightBound, 0, altStartY);
        }
        path2.releasePoints();
        path3.releasePoints();
        path1.releasePoints();
        System.gc();
    }

    // finds the inner and outer walls by casting rays
    private void findBounds(TrackPath left, TrackPath right, int[] point) {
        // Ray from the point toward lower x, tested against the path passed as right; leftBound is
        // the hit distance plus 8192 beyond the point. Without a hit, the previous value is kept.
        int[] probe1 = new int[]{point[0], point[1], point[0] - 368640, point[1]};
        int[] hit = new int[10];
        if (right.project(probe1, true, hit)) {
            int abs = Math.abs(point[0] - hit[0]);
            leftBound = point[0] - abs - 8192;
        }
        int[] probe2 = new int[]{point[0], point[1], point[0] + 368640, point[1]};
        if (left.project(probe2, true, hit)) {
            int abs = Math.abs(hit[0] - point[0]);
            rightBound = point[0] + abs + 8192;
        }
    }

    /**
     * Only with rivals present: each new slot gets a freshly chosen random paint, so the moved
     * rival looks like a different car.
     */
    private void setCheckpoint(int index) {
        if (carCount > 0) {
            checkpoint = index;
            renderer.setRivalPaint(GameState.randomPaints());
            renderer.showRivalPaint();
        }
    }

    /**
     * Builds cumulativeDist from the start centre at startY through every path point and back to
     * the start. Each entry adds the straight-line length of its segment, so entry 0 is the
     * distance from the start to the first point. Example: points 30 and then 40 further away give
     * entries 30 and 70. The extra final entry closes the loop, so it holds one lap length.
     */
    private void buildCumulative() {
        TrackPath path = new TrackPath(areaId + "_" + trackId + "_" + getDirection() + "_1", 8);
        int[] point = new int[2];
        int prevX;
        int centerX = prevX = leftBound + FixedMath.divFixed(rightBound - leftBound, 8192);
        int prevZ = startY;
        cumulativeDist = new int[path.pointCount + 1];
        for (int idx = 0; idx < cumulativeDist.length; ++idx) {
            if (idx < path.pointCount) {
                path.getPoint(idx, point);
            } else {
                // The closing step goes back to the original start centre, since prevX is never
                // updated in the loop.
                point[0] = prevX;
                point[1] = startY;
            }
            int dx = point[0] - centerX;
            int dz = point[1] - prevZ;
            if (idx > 0) {
                cumulativeDist[idx] = cumulativeDist[idx - 1];
            }
            cumulativeDist[idx] += FixedMath.sqrtFixed(FixedMath.mulFixed(dx, dx) + FixedMath.mulFixed(dz, dz));
            centerX = point[0];
            prevZ = point[1];
        }
        path.releasePoints();
        System.gc();
    }

    private void updateRanking() {
        boolean playerAhead;
        // Player slot is checkpoint when ahead of the rival, checkpoint + 1 when behind; nothing
        // changes while the player is braking.
        int newPos = (playerAhead = playerCar.isAheadOf(rivalCar)) ? checkpoint : checkpoint + 1;
        if (playerCar.braking) {
            return;
        }
        if (newPos != playerCar.trackPos) {
            playerCar.trackPos = playerAhead ? checkpoint : checkpoint + 1;
            rivalCar.trackPos = playerAhead ? checkpoint + 1 : checkpoint;
            renderer.setLaneVisible(rivalCar.trackPos, rivalDone);
        }
        int dist = Math.abs(distanceBetween(playerCar, rivalCar));
        // Once the player leads the rival by more than OVERTAKE_GAP and is not first, the rival
        // becomes the next car ahead. Example: slot 2 ahead by enough gives checkpoint 1, player
        // 2, rival 1. The rival's lap count then matches the player's if it lands at or past the
        // player's segment or advanceAlongPath reports a reset; otherwise it is one lap more with
        // distance 0.
        if (playerCar.trackPos > 0 && playerCar.trackPos < rivalCar.trackPos && dist > OVERTAKE_GAP) {
            setCheckpoint(checkpoint - 1);
            boolean reset = rivalCar.advanceAlongPath(RESPAWN_DISTANCE, playerCar.segIndex, playerCar.sideSign);
            playerCar.trackPos = checkpoint + 1;
            rivalCar.trackPos = checkpoint;
            renderer.setLaneVisible(rivalCar.trackPos, rivalDone);
            if (rivalCar.segIndex >= playerCar.segIndex) {
                rivalCar.setCheckpoint(playerCar.checkpoint);
                rivalCar.distance = playerCar.distance;
            } else if (reset) {
                rivalCar.setCheckpoint(playerCar.checkpoint);
                rivalCar.distance = playerCar.distance;
            } else {
                rivalCar.setCheckpoint(playerCar.checkpoint + 1);
                rivalCar.distance = 0;
            }
        }
    }

    /**
     * Signed path-distance difference, positive when car1 is further along, built the same way as
     * getPlayerProgress.
     */
    private int distanceBetween(KartRacer car1, KartRacer car2) {
        int result = 0;
        int d1 = 0;
        d1 += FixedMath.mulFixed(FixedMath.toFixed(car1.checkpoint), cumulativeDist[cumulativeDist.length - 1]);
        int d2 = 0;
        d2 += FixedMath.mulFixed(FixedMath.toFixed(car2.checkpoint), cumulativeDist[cumulativeDist.length - 1]);
        d1 += cumulativeDist[car1.segIndex];
        d2 += cumulativeDist[car2.segIndex];
        int offset1 = FixedMath.sqrtFixed(car1.segOffset);
        if (car1.sideSign < 0) {
            d1 += offset1;
        } else {
            d1 -= offset1;
        }
        int offset2 = FixedMath.sqrtFixed(car2.segOffset);
        if (car2.sideSign < 0) {
            d2 += offset2;
        } else {
            d2 -= offset2;
        }
        return d1 - d2;
    }

    private boolean isLoadingState() {
        // True only for pause and end-menu states 5, 6 and 11 to 14.
        if (state != 5 && state != 6 && state != 11 && state != 12 && state != 13 && state != 14) {
            return false;
        }
        return true;
    }

    /**
     * Draws the state 0 panel only when both the bar image and description exist: tiled bars top
     * and bottom with rules, corner image, title and wrapped lines. It shows a 100-pixel progress
     * bar, or the blinking press-key prompt when loading is true.
     */
    private void drawHud(Graphics g) {
        g.setColor(2301728);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        if (barImage != null && messageLines != null) {
            for (int x = 0; x < getScreenWidth(); x += barImage.getWidth()) {
                g.drawImage(barImage, x, 0, 16|4);
                g.drawImage(barImage, x, getScreenHeight(), 32|4);
            }
            g.setColor(16777215);
            g.fillRect(0, barImage.getHeight(), getScreenWidth(), 2);
            g.fillRect(0, getScreenHeight() - barImage.getHeight() - 2, getScreenWidth(), 2);
            g.drawImage(Text.cornerImage, getScreenWidth(), 0, 24);
            // Equal to loadProgress, so the bar fills one pixel per unit up to 100.
            int barWidth = 100 * loadProgress / 100;
            if (!loading) {
                g.setColor(11316396);
                g.fillRect(getScreenWidth() / 2 - 50, getScreenHeight() - 9 - 5 - barImage.getHeight(), 100, 5);
                g.setColor(16711680);
                g.fillRect(getScreenWidth() / 2 - 50, getScreenHeight() - 9 - 5 - barImage.getHeight(), barWidth, 5);
            } else if (animTick % 8 >= 4) {
                int loadY = getScreenHeight() - 9 - 2 - barImage.getHeight() - Text.lineHeight() / 2 - 3;
                Text.drawText(g, Text.get(Text.PRESS_KEY), getScreenWidth() / 2, loadY, Graphics.HCENTER | Graphics.TOP);
            }
            int textY = Text.cornerImage.getHeight() + 3;
            Text.drawText(g, message, getScreenWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
            int lineY = textY + (Text.lineHeight() + 6);
            if (messageLines != null) {
                for (int i = 0; i < messageLines.length; ++i) {
                    Text.drawText(g, messageLines[i], getScreenWidth() / 2, lineY + (i * Text.lineHeight()), Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Moves the bar to the previous target and sets a new one, repainting synchronously. Example:
     * calls with 30 then 60 leave the bar at 30 aiming for 60, and state 0 ticks close the gap.
     */
    private void setProgress(int progress) {
        loadProgress = lastProgress;
        lastProgress = progress;
        repaintCanvas();
        flushRepaint();
    }

    /**
     * Acts on the selected item or soft key for the current state. It returns true only when
     * exitToResult or exitToMenu was called, so tick stops work for this frame.
     */
    private boolean handleEvent() {
        boolean handled = false;
        switch (state) {
            case 2:
            case 3:
                if (!hardMode) {
                    pauseGame();
                }
                break;
            case 4:
                pauseGame();
                break;
            case 5:
            case 6:
                // Items are matched by comparing the HUD's current label with the localised menu
                // strings.
                if (hud.currentItem().equals(Text.get(Text.MENU_RESUME))) {
                    canvas.lockInput();
                    setState(savedState);
                } else if (hud.currentItem().equals(Text.get(Text.MENU_QUIT))) {
                    if (gameType == 2) {
                        exitToResult(true);
                    } else {
                        exitToMenu(true);
                    }
                    handled = true;
                } else if (hud.currentItem().equals(Text.get(Text.MENU_RESTART)) && !hardMode) {
                    resetRace();
                    setState(3);
                }
                break;
            case 11:
                // A won round (finishMode 8) starts the reward sequence from step 0; once every
                // step is shown, it exits to results.
                if (finishMode == 8) {
                    reward = -1;
                    if (showNextReward()) {
                        handled = true;
                        exitToResult(false);
                    }
                } else if (hud.currentItem().equals(Text.get(Text.MENU_QUIT))) {
                    if (gameType == 2) {
                        exitToResult(true);
                    } else {
                        exitToMenu(true);
                    }
                    handled = true;
                } else if (hud.currentItem().equals(Text.get(Text.MENU_RESTART)) && !hardMode) {
                    resetRace();
                    setState(3);
                }
                break;
            case 12:
                if (showNextReward()) {
                    handled = true;
                    exitToResult(false);
                }
                break;
            case 13:
                if (hud.currentItem().equals(Text.get(Text.MENU_QUIT))) {
                    exitToMenu(false);
                    handled = true;
                } else if (hud.currentItem().equals(Text.get(Text.MENU_RESTART))) {
                    resetRace();
                    setState(3);
                }
                break;
            case 14:
                handled = true;
                exitToMenu(true);
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Keeps finishMode as set by the race; exitToMenu overwrites it with 0. Both stop ticking and
     * set exiting, repainting so the loading text shows before exitLevel runs.
     */
    private void exitToResult(boolean stop) {
        this.midlet.setMusicOn(0, true);
        running = false;
        exiting = true;
        repaintCanvas();
        flushRepaint();
        this.midlet.exitLevel(raceId, finishMode, stop);
    }

    private void exitToMenu(boolean stop) {
        this.midlet.setMusicOn(0, true);
        running = false;
        exiting = true;
        finishMode = 0;
        repaintCanvas();
        flushRepaint();
        this.midlet.exitLevel(raceId, finishMode, stop);
    }

    /**
     * Back closes the pause menu; it never reports an exit.
     */
    private boolean onBack() {
        switch (state) {
            case 5:
                setState(savedState);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Builds the race, advancing the loading bar between steps. The order matters: the renderer is
     * configured with both cars before the camera and cars are built. Track bounds set startY
     * before the cars are placed, and bounds exist before buildCumulative reads them. It ends by
     * setting up race-type extras, locking input and entering state 1.
     */
    private void initLevel() {
        setProgress(30);
        hud = new HudRenderer(midlet, this, getScreenWidth(), getScreenHeight());
        setProgress(60);
        int rivalType;
        int rivalUpgrade;
        int rivalPaint;
        // Hard mode takes the rival from the midlet's settings, career races (gameType 2) from the
        // save's next group, and other races mirror the player's car; the last two use a random
        // paint.
        if (hardMode) {
            rivalType = midlet.getRivalType(true);
            rivalUpgrade = midlet.getRivalUpgrade(true);
            rivalPaint = midlet.getRivalPaint(true);
        } else if (gameType == 2) {
            rivalType = midlet.saveData.nextGroupOf(raceId);
            rivalUpgrade = midlet.saveData.getUpgrade(carId);
            rivalPaint = GameMidlet.pickRandomPaint();
        } else {
            rivalType = carId;
            rivalUpgrade = midlet.saveData.getUpgrade(carId);
            rivalPaint = GameMidlet.pickRandomPaint();
        }

        System.gc();
        renderer.configure(1, 0, 0, getScreenWidth(), getScreenHeight(), carId, midlet.saveData.getUpgrade(carId), midlet.saveData.getPaint(carId), rivalType, rivalUpgrade, rivalPaint, null);
        setSky(sky);
        setProgress(80);
        camera = new IntroAnimator(renderer, this, -1);
        playerCar = new KartRacer(midlet, renderer, canvas, this, raceType, 0, midlet.saveData.currentCar);
        playerCar.setFrozen(false);
        int boostBits = GameScreen.extractBits(midlet.saveData.getUpgrade(playerCar.carIndex), 5);
        playerCar.setBoostLevel(boostBits);
        if (carCount > 0) {
            int rivalTier;
            if (gameType == 2) {
                rivalTier = midlet.saveData.getTier(raceId);
            } else {
                rivalTier = 0;
            }

            rivalCar = new PlayerKart(midlet, renderer, canvas, this, raceType, 1, rivalType, rivalTier);
            renderer.setNodeVisible(1, true);
        } else {
            renderer.setNodeVisible(1, false);
        }

        // Elimination races switch to their own sky and place the rival in the last grid slot.
        if (carCount > 0 && raceType == 4) {
            renderer.loadBackground(eliminationSky());
            setCheckpoint(carCount - 1);
            rivalCar.trackPos = carCount - 1;
        }

        setProgress(90);
        playerCar.trackPos = carCount;
        if (carCount > 0) {
            renderer.setLaneVisible(rivalCar.trackPos, false);
        } else {
            renderer.setLaneVisible(-1, false);
        }

        // Contact radius is derived from the renderer's node 0 offset, less the margin, then
        // squared to match checkCarContact.
        maxDist = renderer.getNodeOffset(0)[2] - CONTACT_MARGIN;
        maxDist = FixedMath.mulFixed(maxDist, maxDist);
        loadTrackBounds();
        setProgress(95);
        playerCar.setPosition(playerCar.getPosition(0), startY + (mirrored ? -START_OFFSET : START_OFFSET));
        if (rivalCar != null) {
            rivalCar.setPosition(rivalCar.getPosition(0), startY + (mirrored ? -START_OFFSET : START_OFFSET));
        }

        // in hard mode the two cars swap start positions
        if (hardMode && !initialized) {
            // Reads rivalCar, so hard mode needs carCount above zero here.
            int playerStartX = playerCar.getPosition(0);
            int playerStartZ = playerCar.getPosition(2);
            int rivalStartX = rivalCar.getPosition(0);
            int rivalStartZ = rivalCar.getPosition(2);
            playerCar.setPosition(rivalStartX, rivalStartZ);
            rivalCar.setPosition(playerStartX, playerStartZ);
        }

        buildCumulative();
        if (midlet.saveData.getLapRecord(areaId - 1, trackId - 1, getDirection() - 1) == 0) {
            timeText = "--:--";
        } else {
            timeText = Text.formatTime(midlet.saveData.getLapRecord(areaId - 1, trackId - 1, getDirection() - 1));
        }

        Runtime.getRuntime().gc();
        setProgress(100);
        repaintCanvas();
        flushRepaint();
        if (running) {
            // A zero-step tick runs once while still in state 0, then zoneIndex is reset.
            tick(0);
            zoneIndex = 0;
        } else {
            camera.animate(playerCar.getPosition(0), playerCar.getPosition(2), playerCar.getRotation(1), -playerCar.yaw, 0, ((GameCanvas) canvas).getKeyStates(), 0, false);
            zoneIndex = 0;
        }

        if (raceType == 3) {
            if (gameType == 2) {
                playerCar.distance = GameState.bonusOf(raceId);
            } else {
                playerCar.distance = GameState.defaultCostOf(trackId - 1);
            }
        } else if (raceType == 5) {
            launched = false;
            playerReady = false;
            playerDone = false;
            rivalReady = false;
            rivalDone = false;
            rivalWaiting = false;
            playerWaiting = false;
            setSpriteTarget(true, playerCar.getPosition(0), 0, playerCar.getPosition(2) + (61440 * (mirrored ? -1 : 1)));
            setSpriteTarget(false, rivalCar.getPosition(0), 0, rivalCar.getPosition(2) + (61440 * (mirrored ? -1 : 1)));
            setSpriteSlot(true, playerCar.angle);
            setSpriteSlot(false, rivalCar.angle);
        }

        message = "";
        canvas.lockInput();
        setState(1);
    }

    private void showNearSegments() {
        updateSegmentVisibility(false);
    }

    /**
     * Shows every segment, or only those within margin of zoneIndex, counting wrap-around.
     * Example: 20 segments, margin 3, zone 0 shows 0, 1, 2, 18 and 19, because 18 and 19 differ
     * from 0 by more than 17. Types 1 and 7 widen the margin to 4.
     */
    private void updateSegmentVisibility(boolean all) {
        int margin = 3;
        if (raceType == 1 || raceType == 7) {
            margin = 4;
        }

        for (int idx = 0; idx < renderer.getTrackLength(); ++idx) {
            int dist = distanceOf(idx, zoneIndex);
            boolean visible;
            if (all) {
                visible = true;
            } else {
                visible = dist < margin || dist > renderer.getTrackLength() - margin;
            }

            renderer.setSegmentVisible(idx, visible);
        }
    }

    private static int distanceOf(int a, int b) {
        return Math.abs(a - b);
    }

    private void loadZones() {
        InputStream stream = null;
        try {
            try {
                // Reads a short count followed by count / 4 rows of four ints; a count that is not
                // a multiple of four leaves the extra ints unread. Any exception leaves zones
                // unassigned.
                stream = Text.openStream("/zones_" + areaId + "_" + trackId + ".seg");
                DataInputStream dataStream = new DataInputStream(stream);
                int count = dataStream.readShort();
                zones = new int[count / 4][4];
                for (int idx = 0; idx < zones.length; ++idx) {
                    zones[idx][0] = dataStream.readInt();
                    zones[idx][1] = dataStream.readInt();
                    zones[idx][2] = dataStream.readInt();
                    zones[idx][3] = dataStream.readInt();
                }
            } catch (Exception e) {
                return;
            } finally {
                stream.close();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // checks whether the current or the previous zone is hit, and updates the zone index
    private boolean selectNextZone() {
        // First tests the current zone and steps forward, wrapping at the renderer's track length;
        // otherwise tests the previous zone, wrapping to the last, and steps back. Either hit
        // refreshes near-segment visibility.
        int idx = zoneIndex;
        if (isZoneHit(idx)) {
            if (++zoneIndex >= renderer.getTrackLength()) {
                zoneIndex = 0;
            }
            showNearSegments();
            return true;
        }
        if (--idx < 0) {
            idx = renderer.getTrackLength() - 1;
        }
        if (isZoneHit(idx)) {
            zoneIndex = idx;
            showNearSegments();
            return true;
        }
        return false;
    }

    // whether the zone crosses the line of view
    private boolean isZoneHit(int idx) {
        // The camera's first four path values form the segment tested against the zone's two
        // corners.
        int[] pos = camera.pathPoints;
        return KartRacer.segmentsIntersect(pos[0], pos[1], pos[2], pos[3], zones[idx][0], zones[idx][1], zones[idx][2], zones[idx][3]);
    }

    /**
     * Slot 8 is the player's sprite and 9 the rival's; the x and z are kept for updateRespawn to
     * move the car there later.
     */
    private void setSpriteTarget(boolean player, int x, int y, int z) {
        int slot;
        if (player) {
            slot = 8;
            ownX = x;
            ownY = z;
        } else {
            slot = 9;
            rivalX = x;
            rivalY = z;
        }

        renderer.setPosition(slot, x, y, z);
    }

    private void setSpriteSlot(boolean player, int angle) {
        int slot;
        if (player) {
            slot = 8;
        } else {
            slot = 9;
        }

        renderer.setRotation(slot, angle, 0, 4096, 0);
    }

    /**
     * Stops both cars and clears the message, then picks finishMode and the end state. A forced
     * end counts as a win (8). Otherwise: type 2 goes to 13; type 3 wins only with all laps done;
     * type 4 gives 9 when laps remain, 8 in first place, else 1; others give 8 in first, else 1.
     * Career races (gameType 2) end in 11, others in 6.
     */
    private void endRound(boolean forced) {
        finished = true;
        playerCar.stopBoost();
        playerCar.startBraking();
        message = "";
        if (carCount > 0) {
            rivalCar.startBraking();
        }

        if (forced) {
            finishMode = 8;
            switch (raceType) {
                case 2:
                    setState(13);
                    return;
                case 3:
                    if (gameType == 2) {
                        setState(11);
                    } else {
                        setState(6);
                    }
                    return;
                default:
                    if (gameType == 2) {
                        setState(11);
                    } else {
                        setState(6);
                    }
                    return;
            }
        } else {
            switch (raceType) {
                case 2:
                    setState(13);
                    return;
                case 3:
                    if (playerCar.checkpoint >= laps) {
                        finishMode = 8;
                    }

                    if (gameType == 2) {
                        setState(11);
                    } else {
                        setState(6);
                    }
                    return;
                case 4:
                    if (playerCar.checkpoint < laps) {
                        finishMode = 9;
                    } else if (playerCar.trackPos == 0) {
                        finishMode = 8;
                    } else {
                        finishMode = 1;
                    }

                    if (gameType == 2) {
                        setState(11);
                    } else {
                        setState(6);
                    }
                    return;
                default:
                    if (playerCar.trackPos == 0) {
                        finishMode = 8;
                    } else {
                        finishMode = 1;
                    }

                    if (gameType == 2) {
                        setState(11);
                    } else {
                        setState(6);
                    }
                    return;
            }
        }
    }

    private boolean isGoalReached() {
        // No goal when laps is -1; otherwise met once the player's lap count reaches laps.
        if (laps == -1) {
            return false;
        } else if (playerCar.checkpoint >= laps) {
            return true;
        } else {
            return false;
        }
    }

    public final void notifyCollision() {
        midlet.vibrate();
    }

    // moves to the next reward won and shows it; true once all are shown
    private boolean showNextReward() {
        // Steps 0 to 4 in order. Step 0 is always shown; steps 1 to 4 are shown only when their
        // save-data check for this race is true, else the next step is tried at once. Past 4 it
        // returns true. Example: if only step 3 applies, the press after step 0 skips 1 and 2 and
        // shows 3.
        ++reward;
        if (reward >= 5) {
            return true;
        }
        switch (reward) {
            case 0:
                setState(12);
                return false;
            case 1:
                if (midlet.saveData.opensType(raceId)) {
                    setState(12);
                    return false;
                }
                return showNextReward();
            case 2:
                if (midlet.saveData.opensKind(raceId)) {
                    setState(12);
                    return false;
                }
                return showNextReward();
            case 3:
                if (midlet.saveData.isBonusCell(raceId)) {
                    setState(12);
                    return false;
                }
                return showNextReward();
            case 4:
                if (midlet.saveData.isReady(raceId)) {
                    setState(12);
                    return false;
                }
                return showNextReward();
            default:
                return true;
        }
    }
}
