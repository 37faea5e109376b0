/*
 * Runs the whole game. The constructor shows the canvas, restores settings and game state from the
 * "JUICED" record store, shows the menu and starts a thread whose loop updates the canvas and
 * sound manager at a capped frame rate. The screen methods swap the menu, garage and race screens
 * in and out, and showScreen records which one is active in currentState: 0 for menu, 1 for race,
 * 2 for garage, and -1 while a switch is in progress. Setting changes are saved at once through
 * saveState, and loadState reads the record back in the same field order. initRenderer has to run
 * before enterGarage, showMenu, startLevel or resetGame, because those methods use the renderer.
 */
package unnamed;

import app.audio.FixedMath;
import app.audio.GameScreen;
import app.audio.GameState;
import app.audio.MenuScreen;
import app.audio.RaceCanvas;
import app.audio.RaceScreen;
import app.audio.Screen;
import app.audio.SoundManager;
import app.audio.Text;
import app.audio.SceneRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameMidlet extends MIDlet implements Runnable {
	
	/**
	 * Application MIDlet delivering all the game's major logic.
	 */
	
	private static final int HALF_FIXED = FixedMath.floatToFixed(0.5f);
	
	// game canvas and screens
	private RaceCanvas canvas;
	private RaceScreen raceScreen;
	private MenuScreen menuScreen;
	private GameScreen garageScreen;
	
	// game's main thread
	private Thread thread;

	// game's primary renderer, game state, sound manager and other elements
	private SceneRenderer renderer;
	public GameState saveData;
	public String languageCode;
	private SoundManager soundManager;
	
	public String pendingName;
	
	// application's unique id
	private String gameUuid;
	
	// frame timing
	private long elapsedAccum;
	private long now;
	private long lastTime;
	/**
	 * Minimum frame length in milliseconds. The loop sleeps off whatever part of it the frame's
	 * work did not use.
	 */
	private int frameDelay;
	public int fps;
	private int frameDelta;
	private int frameCount;
	
	// keeps current logical game state
	private int currentState;
	
	// how long the loop sleeps when idle
	private int sleepMs;

	private int area;
	private int track;
	
	private int selectedRace;
	
	public int cameraView;
	
	private int rivalTypePrimary;
	private int rivalUpgradePrimary;
	private int rivalPaintPrimary;
	private int rivalTypeAlt;
	private int rivalUpgradeAlt;
	private int rivalPaintAlt;
	
	public int raceType;
	public int gameType;
	public int raceId;
	private int carId;
	public int secondCarId;
	
	public int carCount;
	
	// counts ms until the music is restarted
	private int musicTimer;
	
	// sound state (0 - music only, 1 - effects only, 2 - all on, 3 - all off)
	private int soundMode;
	
	// keeps the game's thread running
	private boolean running;
	
	public boolean vibrationOn;
	private boolean idle;
	
	// ignore the stored language when loading
	public boolean skipLocale;
	
	public boolean touchEnabled;
	
	// set when the system pauses the application
	private boolean pausedByApp;
	
	// should game state be stored to a record store
	private boolean persistEnabled;
	
	public boolean screenRotated;
	
	public boolean rotateOptionShown;
	
	public boolean reverseDirection;
	
	public boolean newGame;
	
	// is the bluetooth API available
	public boolean bluetoothSupported;
	
	// internal countdown timer
	private boolean timerRequested;
	/**
	 * The music-restart countdown has two steps: scheduleMusicRestart raises timerRequested, and
	 * the loop turns it into timerActive with a cleared musicTimer.
	 */
	private boolean timerActive;
	
	// application version label
	public static String appVersion = "";

	/**
	 * The order matters: the canvas is made current first so something is painted early,
	 * properties are read before the bluetooth probe, and saved state is loaded before the canvas
	 * rotation and the new-game flag are applied.
	 */
	public GameMidlet() {
		rotateOptionShown = false;
		timerRequested = false;
		timerActive = false;
		pausedByApp = false;
		persistEnabled = true;
		pendingName = "";
		
		canvas = new RaceCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.repaint();
		canvas.serviceRepaints();

		saveData = new GameState();
		
		readAppProperties();
		
		if (bluetoothSupported) {
			try {
				// Only checks whether the class exists. Any Throwable, such as a missing-class
				// error, turns bluetooth support off.
				Class.forName("javax.bluetooth.UUID");
			} 
			catch (Throwable e) {
				bluetoothSupported = false;
			} 
		}
		
		// Defaults apply when no record exists or loading throws partway through. Only these four
		// fields are reset, so fields read before the failure keep their loaded values.
		if (!hasSaveData() || !loadState()) {
			soundMode = 2;
			vibrationOn = true;
			cameraView = 2;
			newGame = true;
		}

				
		canvas.setRotated(screenRotated);
		
		soundManager = new SoundManager(this, Display.getDisplay(this));
		
		if (newGame) {
			setNewGame();
		}
		else {
			// Reapplies the loaded name, which also clears newGame.
			setPendingName(pendingName);
		}
		
		setMusicOn(0, false);
		
		menuScreen = new MenuScreen(this, canvas, true);
		
		showScreen(0, menuScreen);

		// minimal frame time in ms
		frameDelay = 99;
		
		startThread();
		menuScreen.update();
	}
	
	/**
	 * Loads the text tables once, creates the renderer by reflection, sizes it to the canvas and
	 * shows it in the menu. Setting sleepMs to 75 here is what allows requestSleep to take effect.
	 */
	public final void initRenderer() {
		if (!Text.isLoaded()) {
			Text.load();
		}
		
		try {
			renderer = (SceneRenderer) Class.forName("app.audio.SceneRenderer").newInstance();
		}
		catch(Exception e) {
		}

		renderer.init(this, canvas.getWidth(), canvas.getHeight());
		menuScreen.show(renderer, 3);
		idle = false;
		
		sleepMs = 75;
	}
	
	/**
	 * Runs until stopThread clears running. The check happens at the top of each pass, so the
	 * current frame always completes.
	 */
	public final synchronized void run() {	
		int renderDelta;
		
		while (true) {
			if (!running) {
				break;
			}
			
			// update frame meter
			frameCount++;
			
			now = System.currentTimeMillis();
			frameDelta = (int) (now - lastTime);
			
			if (!idle) {
				elapsedAccum += frameDelta;
				
				// Every 20 frames, fps becomes 0.5 plus the constant divided by the mean frame
				// time. For example, if the last 20 frames took 2000 ms, the divisor is the
				// fixed-point value of 100. elapsedAccum only grows while not idle, but frameCount
				// counts every pass.
				if ((frameCount % 20) == 0) {
					fps = HALF_FIXED 
						+ FixedMath.divFixed(4096000, 
							FixedMath.divFixed(FixedMath.toFixed((int) elapsedAccum), FixedMath.toFixed(20)));
					
					elapsedAccum = 0;
				}			
			}
			
			lastTime = now;
			// The frame delta is converted to the fixed-point units that the canvas and sound
			// manager step by.
			renderDelta = FixedMath.divFixed(FixedMath.toFixed(frameDelta), 4096000);
			
			// trigger rendering chain only if system is not idle
			if (!idle) {
				try {
					// pauseApp only raises the flag. The race is actually paused here, on the loop
					// thread.
					if (pausedByApp) {
						pausedByApp = false;
						
						if (currentState == 1 && raceScreen != null) {
							raceScreen.pauseGame();
						}
					}
					
					canvas.update(renderDelta, currentState);
					
					soundManager.update(renderDelta);
					
					// process timed actions
					if (timerActive) {
						// The request is converted after this check, so counting starts on the
						// frame after it. Once 1000 ms have gone by, the music restarts.
						musicTimer += frameDelta;
						
						if (musicTimer >= 1000) {
							timerActive = false;
							restartMusic();
						}								
					}
					if (timerRequested) {
						timerRequested = false;
						musicTimer = 0;
						timerActive = true;
					}
				}
				catch (OutOfMemoryError e) {
				}
				catch (Throwable e) {
				}

			}		
			
			// Time the frame's work took. For example, 30 ms of work sleeps 69 ms to fill
			// frameDelay. An idle pass sleeps sleepMs instead and clears idle, so only one frame
			// is skipped.
			long gap = System.currentTimeMillis() - now;
			
			if (gap < frameDelay || idle) {
				try {
					if (idle) {
						Thread.sleep(sleepMs);
						idle = false;
					}				
					else {
						Thread.sleep(frameDelay - gap);
					}
				}
				catch (InterruptedException e) {
				}
			}
			
			System.gc();
		}
	}
	
	/**
	 * Sound -1 means vibrate, which depends only on vibrationOn. Other sounds are split into music
	 * and effect slots, and each kind is played only if soundMode allows it.
	 */
	public final void playSound(int sound) {
		if (soundManager == null) {
			return;
		}
		
		if (sound == -1) { 
			if (vibrationOn) {
				soundManager.vibrate();
			}
			
			return;
		}
		
		if (isEffectsOn() && !SoundManager.isMusicSlot(sound)) {
			soundManager.play(sound);
		}
		else if (isMusicOn() && SoundManager.isMusicSlot(sound)) {
			soundManager.play(sound);
		}
	}

	// methods used to connect game's screens to the internal game state
	public final void setLanguage(String language) {
		languageCode = language;
		Text.setLanguage(languageCode);
	}
	
	public final void enterGarage() {
		// Set to -1 during the switch; showScreen sets it to 2 at the end.
		currentState = -1;	
		
		if (menuScreen != null) {
			menuScreen.release();
			menuScreen = null;
		}
		
		// menu is out, bring the garbage collector
		System.gc();
		
		renderer.resetScene(2);
		garageScreen = new GameScreen(this, canvas, renderer);
		garageScreen.load();
		
		showScreen(2, garageScreen);
	}
		
	/**
	 * When the menu is entered from the garage, the career menu is reopened instead of the main
	 * menu.
	 */
	public final void showMenu() {
		currentState = -1;
		boolean reopen = false;
		
		if (garageScreen != null) {
			reopen = true;
			
			garageScreen.destroy();
			garageScreen = null;
		}

		if (raceScreen != null) {
			raceScreen.dispose();
			raceScreen = null;
		}

		// game is out, bring the garbage collector
		System.gc();
		
		menuScreen = new MenuScreen(this, canvas, false);
		menuScreen.show(renderer, 4);
		
		if (reopen) {
			menuScreen.openCareerMenu();
		}

		showScreen(0, menuScreen);
	}
	
	/**
	 * The sky is read by raceId before anything else. The game is saved before the race begins. In
	 * career mode, race type, area, track and direction come from saveData, and a start is
	 * counted. Otherwise the values set through setTrack and the public fields are used.
	 */
	public final void startLevel() {
		int sky = saveData.skyOf(raceId);
		boolean reverse = reverseDirection;
		
		selectedRace = raceId;
		currentState = -1;
		
		if (menuScreen != null) {
			menuScreen.release();
			menuScreen = null;
		}
		
		if (garageScreen != null) {
			garageScreen.destroy();
			garageScreen = null;
		}
		
		saveState();
		
		int laps;
		
		if (gameType == 2) {
			raceType = saveData.typeOf(selectedRace);
			// The +1 makes these one-based, matching setTrack.
			area = saveData.sideOf(selectedRace) + 1;
			track = saveData.levelOf(selectedRace) + 1;
			reverse = GameState.isSpecial(saveData.kindOf(raceId));
			saveData.addRaceStarted();
		}
		
		// Maps race type to laps and car count. For example, type 4 gives 3 laps and 3 cars, types
		// 2 and 3 give 0 cars, and unknown types fall back to 3 laps and 1 car.
		switch(raceType) {
			case 1:
			case 7:
				laps = 1;
				carCount = 1;
			break;
			case 2:
				laps = 3;			
				carCount = 0;
			break;
			case 3:
				laps = 1;
				carCount = 0;
			break;
			case 4:
				laps = 3;
				carCount = 3;
			break;
			
			case 5:
				laps = 2;
				carCount = 1;
			break;
			default:
				laps = 3;
				carCount = 1;
			break;
		}
		raceScreen = new RaceScreen(this, canvas, renderer, raceId, area, track, laps, carCount, sky, reverse, raceType, gameType, carId, secondCarId);
		showScreen(1, raceScreen);
		
		// Called after showScreen, so the race screen is already the canvas scene.
		raceScreen.startLevel();
	}

	/**
	 * A state of 8 counts as a win. A career win adds a win and the race prize, and finishCell
	 * records the outcome either way. noPopup suppresses the result dialog that would otherwise
	 * open over the menu.
	 */
	public final void exitLevel(int race, int state, boolean noPopup) {
		boolean career = gameType == 2;
		boolean won = state == 8;
		
		if (career) {
			if (won) {
				saveData.addRaceWon();
				saveData.gain(saveData.prizeOf(race));
			}
	
			saveData.finishCell(race, won);
		}
		
		currentState = -1;
		
		if (raceScreen != null) {
			raceScreen.dispose();
			raceScreen = null;
		}

		// game is out, bring the garbage collector
		System.gc();
		
		menuScreen = new MenuScreen(this, canvas, false);
		menuScreen.show(renderer, 4);
		
		if (career && !noPopup) {
			menuScreen.openRaceResult(won, race);
		}

		showScreen(0, menuScreen);
	}

	public final void stopMusic() {
		soundManager.stopMusic();
	}
	
	public final void stopSounds() {
		soundManager.stopAll();
	}
	
	public final void restartMusic() {
		// During a race, music restarts only once the race has finished. Everywhere else it
		// restarts right away, still subject to the music setting in playSound.
		if (currentState == 1 && raceScreen != null) {
			if (raceScreen.finished) {
				playSound(0);
			}
		}
		else {
			playSound(0);
		}
	}
	
	public final void resetSounds() {
		soundManager.resetPlayers();
	}
	
	/**
	 * These two read from the active race screen, so they need a race to be running.
	 */
	public final int getTrackId() {
		return raceScreen.trackId;
	}
	
	public final int getAreaId() {
		return raceScreen.areaId;
	}
	
	public final void quit() {
		destroyApp(true);
	}
	
	/**
	 * Opens the store without creating it. A missing store or any other exception gives false.
	 */
	public static boolean hasSaveData() {
		RecordStore rs = null;
		boolean found 
			= false;
		
		try {
			rs = RecordStore.openRecordStore("JUICED", false);
			found = rs.getNumRecords() > 0; 			
		} 
		catch (Exception e) {
		}
		finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}		
		
		return found;
	}
	
	/**
	 * Saved immediately, like the other option setters.
	 */
	public final void setScreenRotated(boolean option) {
		screenRotated = option;
		canvas.setRotated(screenRotated);
		
		saveState();
	}
	
	/**
	 * Effects play in modes 1 and 2. Music plays in modes 0 and 2.
	 */
	public final boolean isEffectsOn() {
		return soundMode == 2 || soundMode == 1;
	}	

	public final boolean isMusicOn() {
		return soundMode == 2 || soundMode == 0;
	}	

	
	/*
	 * Game state logic
	 */

	public final void startApp() {
	}
	
	public final void pauseApp() { 
		pausedByApp = true;
	}
	
	/**
	 * State is saved before teardown. Screens and the renderer are released only when
	 * unconditional is true, but notifyDestroyed is always called.
	 */
	public final void destroyApp(boolean unconditional) {
		// try to keep resources saved
		saveState();
		
		soundManager.stopAll();
		
		if (unconditional) {
			releaseResources();
		}
		
		notifyDestroyed();
	}
	
	/**
	 * The loop flag is cleared first. An exception abandons the remaining releases silently.
	 */
	private void releaseResources() {
		try {
			stopThread();
	
			if (raceScreen != null) {
				raceScreen.dispose();
				raceScreen = null;
			}
			
			if (menuScreen != null) {
				menuScreen.release();
				menuScreen = null;
			}
	
			if (garageScreen != null) {
				garageScreen.destroy();
				garageScreen = null;
			}
			
			if (renderer != null) {
				renderer.release();
				renderer = null;
			}
			
			if (canvas != null) {
				canvas.releaseResources();
				canvas = null;
			}
			
			System.gc();
		}
		catch (Exception e) {
		}
	}
	
	private void startThread() {
		if (null != thread) {
			stopThread();
		}
		
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Does not wait for the thread. The loop exits the next time it checks running.
	 */
	private void stopThread() {
		running = false;
		thread = null;
	}
	
	private void showScreen(int id, Screen screen) {
		currentState = id;
		
		canvas.setScene(screen);
	}
	
	/**
	 * Record layout: vibration, rotation, camera, sound mode, a language-present flag followed by
	 * the language, newGame, pendingName, then saveData. The store is deleted and recreated, so
	 * the data always sits in a single record, which loadState reads as record 1. Returns true
	 * only if the record was added.
	 */
	private boolean saveState() {
		if (!persistEnabled) {
			return false;
		}
		
		RecordStore rs = null;
		boolean success = false;
		ByteArrayOutputStream bi = null;
		DataOutputStream dos = null;
		try {
			bi = new ByteArrayOutputStream();

			dos = new DataOutputStream(bi);

			dos.writeBoolean(vibrationOn);
			dos.writeBoolean(screenRotated);
			dos.writeInt(cameraView);
			dos.writeInt(soundMode);
			// The flag lets a null language round-trip.
			dos.writeBoolean(languageCode != null);
			
			if (languageCode != null) {
				dos.writeUTF(languageCode);
			}
			
			dos.writeBoolean(newGame);
			dos.writeUTF(pendingName);
			 
			saveData.save(dos);
			
			byte[] data = bi.toByteArray();
			
			try {
				// On the first save the store does not exist yet, which is expected.
				RecordStore.deleteRecordStore("JUICED");
			} catch (RecordStoreNotFoundException e) {}
			
			rs = RecordStore.openRecordStore("JUICED", true);
			rs.addRecord(data, 0, data.length);

			success = true;
		} catch (Exception e) {
		} finally {
			try {
				bi.close();
			} catch (Exception e) {
			}
			
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}		
		
		return success;
	}

	/**
	 * Reads the fields in saveState's order. Any read failure returns false, leaving fields that
	 * were already read changed.
	 */
	private boolean loadState() {
		RecordStore rs = null;
		boolean success = false;
		ByteArrayInputStream bi = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("JUICED", false);
			byte[] data = rs.getRecord(1);

			bi = new ByteArrayInputStream(data);
			dis = new DataInputStream(bi);

			vibrationOn = dis.readBoolean();
			screenRotated = dis.readBoolean();
			cameraView = dis.readInt();
			soundMode = dis.readInt();
			
			if (dis.readBoolean()) {
				if (skipLocale) {
					// With skipLocale set, the language string is still read so that later fields
					// stay aligned.
					dis.readUTF();
				}
				else {
					setLanguage(dis.readUTF());
					// Falls back to "EN" when the text tables do not have the stored language.
					if (!Text.hasLanguage()) {
						setLanguage("EN");
					}
				}
			}
			
			newGame = dis.readBoolean();
			pendingName = dis.readUTF();		
			
			saveData.load(dis);			
			
			success = true;
		} catch (Exception e) {
		} finally {
			try {
				bi.close();
			} catch (Exception e) {
			}
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		
		return success;
	}
	
	private void readAppProperties() {
		try {
			appVersion = getAppProperty("MIDlet-Version");
		}
		catch (Exception e) { }
		
		// Rotation defaults to off here. loadState may override it later.
		screenRotated = false;
		
		try {
			// Falls back to the built-in id when the property is missing or reading it throws.
			gameUuid = getAppProperty("GAME_UUID");
			
			if (gameUuid == null) {
				gameUuid = "c390ab69a3c510a58eee006057a46d29";
			}
		}
		catch (Exception e) {
			gameUuid = "c390ab69a3c510a58eee006057a46d29";
		}
	}
	
	/**
	 * Converts the zero-based indexes from the screens to the one-based values startLevel uses.
	 */
	public final void setTrack(int trackIndex, int areaIndex) {
		area = areaIndex + 1;
		track = trackIndex + 1;		
	}
	
	public final void setCar(int car, boolean first) {
		if (first) {
			// The first car is also stored in saveData, so it persists.
			carId = car;
			saveData.currentCar = carId;
		}
		else {
			secondCarId = car;
		}
	}

	public static int pickRandomPaint() {
		// The unsigned shift makes the random value non-negative, so the modulo is always a valid
		// index.
		return Text.paintColours[(Text.random.nextInt() >>> 1) % Text.paintColours.length];
	}

	/**
	 * Needs both the renderer and a live menu screen.
	 */
	public final void resetGame() {
		renderer.resetScene(2);
		saveData.reset();
		menuScreen.show(null, 4);
	}
	
	public final void setNewGame() {
		newGame = true;
	}
	
	public final void setPendingName(String name) {
		// Giving a name ends the new-game state.
		newGame = false;
		pendingName = name;
	}
	
	public final void setVibrationOn(boolean value) {
		vibrationOn = value;
		saveState();
	}
	
	public final String getLocalizedString(String key) {
		// Defaults to SOUND_OFF, which covers sound mode 3. A key that matches no option label
		// gets OFF.
		int index = Text.SOUND_OFF;
		
		if (key.equals(Text.get(Text.OPTION_SOUND))) {
			switch(soundMode) {
				case 0: index = Text.SOUND_MUSIC_ONLY; break;
				case 1: index = Text.SOUND_EFFECTS_ONLY; break;
				case 2: index = Text.SOUND_ALL; break;
			}
		}
		else if (key.equals(Text.get(Text.OPTION_ROTATE))) {
			index = screenRotated ? Text.ROTATE_ON : Text.ROTATE_OFF;
		}
		else if (key.equals(Text.get(Text.OPTION_VIBRATION))) {
			index = vibrationOn ? Text.ON : Text.OFF;
		}		
		else {
			index = Text.OFF;
		}
		
		// Text.args is a shared static array, so its first slot is overwritten on every call.
		Text.args[0] = key;
		
		return Text.format(Text.get(index), Text.args);
	}
	
	public final void cycleSoundMode() {
		// Cycles 0, 1, 2, 3, 0. Going from music only to effects only stops the music and plays
		// effect 4 in the menu. Modes that include music restart it when the menu is showing. Mode
		// 3 stops everything. The new mode is saved.
		switch(soundMode) {
			case 0: 
				soundMode = 1; 
				soundManager.stopMusic();
				
				if (currentState == 0) {
					playSound(4);
				}
			break;
			
			case 1: 
				soundMode = 2; 
				
				if (currentState == 0) {
					playSound(0);
				}
			break;
			
			case 2: 
				soundMode = 3; 
				soundManager.stopAll();
			break;
			
			default: 
				soundMode = 0; 
				
				if (currentState == 0) {
					playSound(0);
				}
			break;
		}
	
		saveState();
	}
	
	public final void scheduleMusicRestart() {
		timerRequested = true;
	}
	
	public final void setMusicOn(int target, boolean enable) {
		// Only target 0 has any effect.
		if (target == 0) {
			soundManager.setMusicOn(enable);
		}
	}
	
	public final void vibrate() {
		if (vibrationOn) {
			soundManager.vibrate();
		}
	}
	
	/*
	 * Lets the game loop skip one frame and sleep for sleepMs instead.
	 */
	public final void requestSleep() {
		// Takes effect only during a race and after initRenderer has set sleepMs.
		if (currentState == 1 
				&& sleepMs > 0) {
			idle = true;
		}
	}

	/**
	 * Each rival getter returns the primary value or the alternate one.
	 */
	public final int getRivalType(boolean primary) {
		if (primary) {
			return rivalTypePrimary;
		}
		
		return rivalTypeAlt;
	}

	public final int getRivalUpgrade(boolean primary) {
		if (primary) {
			return rivalUpgradePrimary;
		}
		
		return rivalUpgradeAlt;
	}
	
	public final int getRivalPaint(boolean primary) {
		if (primary) {
			return rivalPaintPrimary;
		}
		
		return rivalPaintAlt;
	}	

	public final void pauseRace() {
		if (currentState == 1 && raceScreen != null) {
			raceScreen.pauseGame();
		}
	}

}
