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
	private RaceScreen gameScreen;
	private MenuScreen menuScreen;
	private GameScreen worldScreen;
	
	// game's main thread
	private Thread thread;

	// game's primary renderer, game state, sound manager and other elements
	private SceneRenderer renderer;
	public GameState saveData;
	public String languageCode;
	private SoundManager overlay;
	
	public String pendingName;
	
	// application's unique id
	private String gameUuid;
	
	// frame timing
	private long elapsedAccum;
	private long now;
	private long lastTime;
	private int frameDelay;
	public int fpsCounter;
	private int frameDelta;
	private int frameCount;
	
	// keeps current logical game state
	private int currentState;
	
	// how long the loop sleeps when idle
	private int sleepMs;

	private int columns;
	private int rows;
	
	private int selectedLevel;
	
	public int saveVersion;
	
	private int sizeAPrimary;
	private int sizeBPrimary;
	private int sizeCPrimary;
	private int sizeAAlt;
	private int sizeBAlt;
	private int sizeCAlt;
	
	public int mode;
	public int gameType;
	public int levelId;
	private int soundLevel;
	public int lastScore;
	
	public int variant;
	
	// counts ms until the screen is advanced
	private int stateTimer;
	
	// sound state (0 - music only, 1 - effects only, 2 - all on, 3 - all off)
	private int pauseState;
	
	// keeps the game's thread running
	private boolean running;
	
	public boolean sfxEnabled;
	private boolean idle;
	
	// ignore the stored language when loading
	public boolean skipLocale;
	
	public boolean touchEnabled;
	
	// set when the system pauses the application
	private boolean pausedByApp;
	
	// should game state be stored to a record store
	private boolean persistEnabled;
	
	public boolean lowQuality;
	
	public boolean soundMuted;
	
	public boolean replayMode;
	
	public boolean newGame;
	
	// is the bluetooth API available
	public boolean bluetoothSupported;
	
	// internal countdown timer
	private boolean timerRequested;
	private boolean timerActive;
	
	// application version label
	public static String appVersion = "";

	public GameMidlet() {
		soundMuted = false;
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
				Class.forName("javax.bluetooth.UUID");
			} 
			catch (Throwable e) {
				bluetoothSupported = false;
			} 
		}
		
		if (!hasSaveData() || !loadState()) {
			pauseState = 2;
			sfxEnabled = true;
			saveVersion = 2;
			newGame = true;
		}

				
		canvas.setRotated(lowQuality);
		
		overlay = new SoundManager(this, Display.getDisplay(this));
		
		if (newGame) {
			setNewGame();
		}
		else {
			setPendingName(pendingName);
		}
		
		setOverlayShown(0, false);
		
		menuScreen = new MenuScreen(this, canvas, true);
		
		showScreen(0, menuScreen);

		// minimal frame time in ms
		frameDelay = 99;
		
		startThread();
		menuScreen.update();
	}
	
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
				
				if ((frameCount % 20) == 0) {
					fpsCounter = HALF_FIXED 
						+ FixedMath.divFixed(4096000, 
							FixedMath.divFixed(FixedMath.toFixed((int) elapsedAccum), FixedMath.toFixed(20)));
					
					elapsedAccum = 0;
				}			
			}
			
			lastTime = now;
			renderDelta = FixedMath.divFixed(FixedMath.toFixed(frameDelta), 4096000);
			
			// trigger rendering chain only if system is not idle
			if (!idle) {
				try {
					if (pausedByApp) {
						pausedByApp = false;
						
						if (currentState == 1 && gameScreen != null) {
							gameScreen.pauseGame();
						}
					}
					
					canvas.update(renderDelta, currentState);
					
					overlay.update(renderDelta);
					
					// process timed actions
					if (timerActive) {
						stateTimer += frameDelta;
						
						if (stateTimer >= 1000) {
							timerActive = false;
							advanceScreen();
						}								
					}
					if (timerRequested) {
						timerRequested = false;
						stateTimer = 0;
						timerActive = true;
					}
				}
				catch (OutOfMemoryError e) {
				}
				catch (Throwable e) {
				}

			}		
			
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
	
	public final void handleKey(int key) {
		if (overlay == null) {
			return;
		}
		
		if (key == -1) { 
			if (sfxEnabled) {
				overlay.vibrate();
			}
			
			return;
		}
		
		if (isPlayable() && !SoundManager.isMusicSlot(key)) {
			overlay.play(key);
		}
		else if (isPausable() && SoundManager.isMusicSlot(key)) {
			overlay.play(key);
		}
	}

	// methods used to connect game's screens to the internal game state
	public final void setLanguage(String language) {
		languageCode = language;
		Text.setLanguage(languageCode);
	}
	
	public final void enterWorld() {
		currentState = -1;	
		
		if (menuScreen != null) {
			menuScreen.release();
			menuScreen = null;
		}
		
		// menu is out, bring the garbage collector
		System.gc();
		
		renderer.resetScene(2);
		worldScreen = new GameScreen(this, canvas, renderer);
		worldScreen.start2();
		
		showScreen(2, worldScreen);
	}
		
	public final void showMenu() {
		currentState = -1;
		boolean reopen = false;
		
		if (worldScreen != null) {
			reopen = true;
			
			worldScreen.destroy();
			worldScreen = null;
		}

		if (gameScreen != null) {
			gameScreen.dispose();
			gameScreen = null;
		}

		// game is out, bring the garbage collector
		System.gc();
		
		menuScreen = new MenuScreen(this, canvas, false);
		menuScreen.show(renderer, 4);
		
		if (reopen) {
			menuScreen.openSettings();
		}

		showScreen(0, menuScreen);
	}
	
	public final void startLevel() {
		int side = saveData.pairOf(levelId);
		boolean isXp = replayMode;
		
		selectedLevel = levelId;
		currentState = -1;
		
		if (menuScreen != null) {
			menuScreen.release();
			menuScreen = null;
		}
		
		if (worldScreen != null) {
			worldScreen.destroy();
			worldScreen = null;
		}
		
		saveState();
		
		int layout;
		
		if (gameType == 2) {
			mode = saveData.starsOf(selectedLevel);
			columns = saveData.sideOf(selectedLevel) + 1;
			rows = saveData.levelOf(selectedLevel) + 1;
			isXp = GameState.isSpecial(saveData.kindOf(levelId));
			saveData.addClick();
		}
		
		switch(mode) {
			case 1:
			case 7:
				layout = 1;
				variant = 1;
			break;
			case 2:
				layout = 3;			
				variant = 0;
			break;
			case 3:
				layout = 1;
				variant = 0;
			break;
			case 4:
				layout = 3;
				variant = 3;
			break;
			
			case 5:
				layout = 2;
				variant = 1;
			break;
			default:
				layout = 3;
				variant = 1;
			break;
		}
		gameScreen = new RaceScreen(this, canvas, renderer, levelId, columns, rows, layout, variant, side, isXp, mode, gameType, soundLevel, lastScore);
		showScreen(1, gameScreen);
		
		gameScreen.startLevel();
	}

	public final void exitLevel(int side, int state, boolean noPopup) {
		boolean isXp = gameType == 2;
		boolean isLand = state == 8;
		
		if (isXp) {
			if (isLand) {
				saveData.addHour();
				saveData.gain(saveData.costOf(side));
			}
	
			saveData.finishCell(side, isLand);
		}
		
		currentState = -1;
		
		if (gameScreen != null) {
			gameScreen.dispose();
			gameScreen = null;
		}

		// game is out, bring the garbage collector
		System.gc();
		
		menuScreen = new MenuScreen(this, canvas, false);
		menuScreen.show(renderer, 4);
		
		if (isXp && !noPopup) {
			menuScreen.openItem(isLand, side);
		}

		showScreen(0, menuScreen);
	}

	public final void pauseHud() {
		overlay.stopMusic();
	}
	
	public final void resumeHud() {
		overlay.stopAll();
	}
	
	public final void advanceScreen() {
		if (currentState == 1 && gameScreen != null) {
			if (gameScreen.finished) {
				handleKey(0);
			}
		}
		else {
			handleKey(0);
		}
	}
	
	public final void resetHud() {
		overlay.resetPlayers();
	}
	
	public final int getLastScore() {
		return gameScreen.levelId;
	}
	
	public final int getLevelId() {
		return gameScreen.worldId;
	}
	
	public final void quit() {
		destroyApp(true);
	}
	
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
	
	public final void setLowQuality(boolean option) {
		lowQuality = option;
		canvas.setRotated(lowQuality);
		
		saveState();
	}
	
	public final boolean isPlayable() {
		return pauseState == 2 || pauseState == 1;
	}	

	public final boolean isPausable() {
		return pauseState == 2 || pauseState == 0;
	}	

	
	/*
	 * Game state logic
	 */

	public final void startApp() {
	}
	
	public final void pauseApp() { 
		pausedByApp = true;
	}
	
	public final void destroyApp(boolean unconditional) {
		// try to keep resources saved
		saveState();
		
		overlay.stopAll();
		
		if (unconditional) {
			releaseResources();
		}
		
		notifyDestroyed();
	}
	
	private void releaseResources() {
		try {
			stopThread();
	
			if (gameScreen != null) {
				gameScreen.dispose();
				gameScreen = null;
			}
			
			if (menuScreen != null) {
				menuScreen.release();
				menuScreen = null;
			}
	
			if (worldScreen != null) {
				worldScreen.destroy();
				worldScreen = null;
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

	private void stopThread() {
		running = false;
		thread = null;
	}
	
	private void showScreen(int id, Screen screen) {
		currentState = id;
		
		canvas.setScene(screen);
	}
	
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

			dos.writeBoolean(sfxEnabled);
			dos.writeBoolean(lowQuality);
			dos.writeInt(saveVersion);
			dos.writeInt(pauseState);
			dos.writeBoolean(languageCode != null);
			
			if (languageCode != null) {
				dos.writeUTF(languageCode);
			}
			
			dos.writeBoolean(newGame);
			dos.writeUTF(pendingName);
			 
			saveData.save(dos);
			
			byte[] data = bi.toByteArray();
			
			try {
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

			sfxEnabled = dis.readBoolean();
			lowQuality = dis.readBoolean();
			saveVersion = dis.readInt();
			pauseState = dis.readInt();
			
			if (dis.readBoolean()) {
				if (skipLocale) {
					dis.readUTF();
				}
				else {
					setLanguage(dis.readUTF());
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
		
		lowQuality = false;
		
		try {
			gameUuid = getAppProperty("GAME_UUID");
			
			if (gameUuid == null) {
				gameUuid = "c390ab69a3c510a58eee006057a46d29";
			}
		}
		catch (Exception e) {
			gameUuid = "c390ab69a3c510a58eee006057a46d29";
		}
	}
	
	public final void setPosition(int side, int level) {
		columns = level + 1;
		rows = side + 1;		
	}
	
	public final void setVolume(int variant, boolean global) {
		if (global) {
			soundLevel = variant;
			saveData.bonus = soundLevel;
		}
		else {
			lastScore = variant;
		}
	}

	public static int pickRandom() {
		return Text.randomValues[(Text.random.nextInt() >>> 1) % Text.randomValues.length];
	}

	public final void resetGame() {
		renderer.resetScene(2);
		saveData.reset();
		menuScreen.show(null, 4);
	}
	
	public final void setNewGame() {
		newGame = true;
	}
	
	public final void setPendingName(String name) {
		newGame = false;
		pendingName = name;
	}
	
	public final void setSfxEnabled(boolean value) {
		sfxEnabled = value;
		saveState();
	}
	
	public final String getLocalizedString(String key) {
		int index = Text.SOUND_OFF;
		
		if (key.equals(Text.get(Text.SOUND_OPTION))) {
			switch(pauseState) {
				case 0: index = Text.SOUND_MUSIC_ONLY; break;
				case 1: index = Text.SOUND_EFFECTS_ONLY; break;
				case 2: index = Text.SOUND_ALL; break;
			}
		}
		else if (key.equals(Text.get(Text.QUALITY_OPTION))) {
			index = lowQuality ? Text.QUALITY_ON : Text.QUALITY_OFF;
		}
		else if (key.equals(Text.get(Text.EFFECTS_OPTION))) {
			index = sfxEnabled ? Text.ON : Text.OFF;
		}		
		else {
			index = Text.OFF;
		}
		
		Text.args[0] = key;
		
		return Text.format(Text.get(index), Text.args);
	}
	
	public final void cycleState() {
		switch(pauseState) {
			case 0: 
				pauseState = 1; 
				overlay.stopMusic();
				
				if (currentState == 0) {
					handleKey(4);
				}
			break;
			
			case 1: 
				pauseState = 2; 
				
				if (currentState == 0) {
					handleKey(0);
				}
			break;
			
			case 2: 
				pauseState = 3; 
				overlay.stopAll();
			break;
			
			default: 
				pauseState = 0; 
				
				if (currentState == 0) {
					handleKey(0);
				}
			break;
		}
	
		saveState();
	}
	
	public final void requestTimer() {
		timerRequested = true;
	}
	
	public final void setOverlayShown(int target, boolean enable) {
		if (target == 0) {
			overlay.setMusicOn(enable);
		}
	}
	
	public final void showHint() {
		if (sfxEnabled) {
			overlay.vibrate();
		}
	}
	
	/*
	 * Lets the game loop skip one frame and sleep for sleepMs instead.
	 */
	public final void requestSleep() {
		if (currentState == 1 
				&& sleepMs > 0) {
			idle = true;
		}
	}

	public final int getSizeA(boolean global) {
		if (global) {
			return sizeAPrimary;
		}
		
		return sizeAAlt;
	}

	public final int getSizeB(boolean global) {
		if (global) {
			return sizeBPrimary;
		}
		
		return sizeBAlt;
	}
	
	public final int getSizeC(boolean global) {
		if (global) {
			return sizeCPrimary;
		}
		
		return sizeCAlt;
	}	

	public final void refreshLevel() {
		if (currentState == 1 && gameScreen != null) {
			gameScreen.pauseGame();
		}
	}

}
