/*
 * Runs the game's front-end menus as a numbered state machine. Each frame, tick reads keys from
 * the host canvas, advances any pending fade, moves the selection for the current screenState and
 * runs the intro timers, while paint draws whichever state is current. Transitions go through
 * changeState, which either enters a state at once or first fades to the dark fill; enterState
 * then rebuilds the hint lines, option list, widths and scroll limits for that state. Car choices
 * are shown by a shared SceneRenderer, which show configures as a square popup whose backdrop is
 * cut from the menu gradient. The choices made here (game type, race type, cars, track, area,
 * direction) are handed to the midlet when state 15 launches a level, and the screen then goes
 * inactive.
 */
package app.audio;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameMidlet;

public final class MenuScreen implements Screen {
	// Extra list width for each language, indexed by Text.languageIndex()
	private static final int[] languageWidths = { 0, 0, 10, 0, 0, 0, 0, 0 };

	// Core references
	private GameMidlet midlet;
	/**
	 * Source of screen size, key state and repaints; getWidth and getHeight always ask it, so
	 * sizes follow rotation.
	 */
	private RaceCanvas host;
	/**
	 * Set by show, and kept when show is later called with null; draws the car models in the popup
	 * and the carousel.
	 */
	private SceneRenderer renderer;

	// Textures
	private Image background;
	/**
	 * Bar tile drawn at the top and bottom edges; its width is also the tiling step and the
	 * gradient width, and its height places most other rows.
	 */
	private Image barImage;
	/**
	 * Strip of 4 character frames side by side, cut by a clip window per crew.
	 */
	private Image charsImage;
	/**
	 * Strip of 4 crew logo frames, cut the same way as charsImage.
	 */
	private Image crewLogosImage;

	// UI data
	private Vector itemList;
	/**
	 * Wrapped header text for the state, or null when the state has no header.
	 */
	private String[] hintLines;
	/**
	 * Strings of the current state, either selectable entries or wrapped text lines; set to null
	 * on every rebuild.
	 */
	private String[] options;
	/**
	 * Bottom caption text, moved left each frame from captionX.
	 */
	private String caption;
	/**
	 * One screen row of ARGB fade pixels, sized to the width at construction and drawn once for
	 * every y.
	 */
	private int[] fadePixels;
	/**
	 * One-row panel fill as wide as the longer screen side less 6, so it fits both orientations.
	 */
	private int[] pixelStrip;
	private int[] sidePixels;
	private int[] listPixels;

	// State tracking
	private int screenState;
	/**
	 * Target of a running fade; enterState also sets it to the entered state, so it equals
	 * screenState when no fade runs.
	 */
	private int pendingState;
	/**
	 * State left by the last enterState, used to pick how some states are entered.
	 */
	private int prevState;
	/**
	 * Frames counted since the last enterState, not counting fade frames; drives the intro timers.
	 */
	private int frameTicks;
	/**
	 * Highlighted row within the visible window for menus, but the first visible line for text
	 * pages and the roster text.
	 */
	private int selectedIndex;
	/**
	 * Index of the option shown in the first row; the selected entry is (scrollOffset +
	 * selectedIndex) modulo the option count.
	 */
	private int scrollOffset;
	/**
	 * Option count capped at maxRows, used by the short-list wrap in scrollUp and scrollDown.
	 */
	private int visibleRows;
	/**
	 * Race index used for the roster texts and passed to the midlet at launch; it wraps within
	 * 0..23 when every race is done.
	 */
	private int raceId;
	/**
	 * Rows actually drawn, set by updateScrollLimits; for statistics it counts label/value pairs.
	 */
	private int visibleCount;

	// Navigation
	private int raceType;
	/**
	 * Game type passed to the midlet at launch: 0 quick start, 1 chosen type, 2 career, as set in
	 * this class.
	 */
	private int gameType;
	/**
	 * Front model index chosen at the first car pick.
	 */
	private int firstCar;
	/**
	 * Front model index of the second pick; state 19 never lets it land on firstCar.
	 */
	private int secondCar;
	/**
	 * Track and area indexes below come from GameState splitting a list slot.
	 */
	private int trackIndex;
	private int areaIndex;

	// Fade
	private int fadeAlpha;

	// Layout
	private int popupWidth;
	private int popupHeight;
	/**
	 * Menu rows that fit in the item panel at lineHeight + 2 each.
	 */
	private int maxRows;
	/**
	 * Rows that fit in the roster description panel at lineHeight each.
	 */
	private int maxRowsAlt;
	/**
	 * Width of the list panel, either the narrow column or the full width less 6.
	 */
	private int itemWidth;
	private int itemHeight;
	/**
	 * Narrow list column width, three fifths of the screen width.
	 */
	private int baseItemWidth;
	/**
	 * X of the caption; reset to mid-screen by updateCaption and moved 3 pixels left per list
	 * frame.
	 */
	private int captionX;
	/**
	 * Crew shown in the roster side panel; selects the frame in charsImage and crewLogosImage.
	 */
	private int crew;
	/**
	 * Race within the crew; the left/right walk through all races sets it to raceId % 6.
	 */
	private int crewRace;
	private int panelY;
	private int panelHeight;
	private int listWidth;
	private int listHeight;
	private int carCount;
	/**
	 * Y where the list panels start, below the corner image or the bar plus two header lines,
	 * whichever is lower.
	 */
	private int headerBottom;

	// Flags
	private boolean active;
	/**
	 * Doubles as the highlight flag: when false no row is highlighted.
	 */
	private boolean centerItems;
	private boolean fading;
	/**
	 * Whether the corner image is drawn; the car picks and roster states turn it off.
	 */
	private boolean showHeader;
	/**
	 * True when the save has more than one group, which lets the roster cycle between groups.
	 */
	private boolean canOpenDetails;
	private boolean raceWon;
	/**
	 * False while enterState rebuilds a state, so paint draws only the dark fill until the state
	 * is complete.
	 */
	private boolean drawn;
	/**
	 * When true, launching sends only the game type and keeps the midlet's earlier race choices.
	 */
	private boolean keepBackground;
	/**
	 * Text of the row being drawn, after any swap for localised toggle text.
	 */
	private String itemText;

	/**
	 * Loads the images and runs layout before choosing a first state, because enterState and
	 * buildOptions read the bar image, widths and row counts that layout sets. The two colour
	 * pairs select the gradient built for the first backdrop; the renderer is still null here, so
	 * layout skips its popup step.
	 */
	public MenuScreen(GameMidlet midlet, RaceCanvas host, boolean atStart) {
		this.midlet = midlet;
		this.host = host;
		this.fadePixels = null;
		this.fadePixels = new int[getWidth()];
		this.caption = new String();
		this.active = true;
		this.fading = false;

		int bgTopColor;
		int bgBottomColor;
		if (atStart) {
			bgTopColor = 7566195;
			bgBottomColor = 3552822;
		} else {
			bgTopColor = 8816262;
			bgBottomColor = 16185078;
		}

		// Any exception from loading or layout is caught and ignored, and construction carries on
		// to the state choice below.
		try {
			this.barImage = Text.loadImage("/fe_blue_bar.png");
			this.charsImage = Text.loadImage("/fe_chars.png");
			this.crewLogosImage = Text.loadImage("/fe_crewlogos.png");
			this.layout(bgTopColor, bgBottomColor);
		} catch (Exception e) {
		}

		// At start, the language list (state 0) appears when the midlet has no language code yet,
		// otherwise the intro text (state 2); when not at start the main menu (state 4) is entered
		// directly. screenState is still 0 here, so changeState enters each of these without a
		// fade.
		if (atStart) {
			if (this.midlet.languageCode == null) {
				// Languages are loaded once before state 0 is built, because buildOptions asks
				// Text for the language count and names.
				if (!Text.languagesLoaded())
					Text.loadLanguages();
				this.changeState(0);
			} else {
				this.changeState(2);
			}
		} else {
			this.changeState(4);
		}
	}

	/**
	 * Hands control back to the midlet by re-initialising its renderer; this screen's own state is
	 * left as it is.
	 */
	public final void update() {
		this.exitToHost();
	}

	/** Show the screen with a given presentation mode. */
	public final void show(SceneRenderer renderer, int mode) {
		// A null renderer keeps the stored one, which is how enterState and goBack reconfigure the
		// popup with show(null, mode).
		if (renderer != null)
			this.renderer = renderer;

		int car;
		// Mode 3 centres a square of baseItemWidth and turns the model once, modes 18 and 19
		// centre the same square without turning, and every other mode puts a square to the right
		// of the menu column. Example on a 240-pixel-wide screen in language index 2:
		// baseItemWidth is 144, so the popup is 240 - 3 - (144 + 10) = 83 pixels wide at x 157.
		if (mode == 3) {
			car = this.midlet.saveData.currentCar;
			this.popupWidth = baseItemWidth;
			this.popupHeight = baseItemWidth;
			this.renderer.configure(2, this.getWidth() / 2 - this.popupWidth / 2,
					this.getHeight() / 2 - this.popupHeight / 2, this.popupWidth,
					this.popupHeight, car, this.midlet.saveData.getUpgrade(car),
					this.midlet.saveData.getPaint(car), 0, 0, 0,
					this.buildBackdrop());
			this.renderer.rotateBy(0, 184320, 0, -4096, 0);
		} else if (mode == 18 || mode == 19) {
			car = this.midlet.saveData.currentCar;
			this.popupWidth = baseItemWidth;
			this.popupHeight = this.popupWidth;
			this.renderer.configure(2, this.getWidth() / 2 - this.popupWidth / 2,
					this.getHeight() / 2 - this.popupHeight / 2, this.popupWidth,
					this.popupHeight, car, this.midlet.saveData.getUpgrade(car),
					this.midlet.saveData.getPaint(car), 0, 0, 0,
					this.buildBackdrop());
		} else {
			car = this.midlet.saveData.currentCar;
			this.popupWidth = this.getWidth() - 3
					- (baseItemWidth + languageWidths[Text.languageIndex()]);
			this.popupHeight = this.popupWidth;
			this.renderer.configure(2, this.getWidth() - this.popupWidth,
					this.getHeight() / 2 - this.popupHeight / 2, this.popupWidth,
					this.popupHeight, car, this.midlet.saveData.getUpgrade(car),
					this.midlet.saveData.getPaint(car), 0, 0, 0,
					this.buildBackdrop());
		}
	}

	/** One frame of the menu: the fade, then the keys. */
	public final void tick(int elapsed) {
		// While inactive (after stop, exit or launch) keys are ignored and nothing is repainted
		// from here.
		if (!this.active)
			return;

		// A confirm during the intro screens skips to the main menu
		if ((this.screenState == 2 || this.screenState == 3)
				&& this.host.isConfirmPressed()
				&& this.pendingState != 4) {
			this.changeState(4);
			return;
		}

		// Fade animation in progress
		if (this.fading) {
			boolean stillFading = this.stepFade();
			this.repaintCanvas();
			this.flushRepaint();
			this.fading = stillFading;
			if (!this.fading)
				this.enterState(this.pendingState);
			return;
		}

		// Counts only frames outside a fade, since enterState reset it to 0; the intro timer below
		// reads it.
		this.frameTicks++;

		// Select / back keys
		if (this.host.isActionJustPressed(RaceCanvas.INPUT_LEFT_SOFTKEY)) {
			if (this.activateSelected())
				return;
		} else if (this.host.isActionJustPressed(RaceCanvas.INPUT_FIRE)) {
			if (this.activateSelected())
				return;
		} else if (this.host.isActionJustPressed(RaceCanvas.INPUT_RIGHT_SOFTKEY)) {
			if (this.goBack())
				return;
		}

		// Scroll / navigation per state
		switch (this.screenState) {
		// The language list wraps at both ends: up from row 0 goes to the last language, down from
		// the last goes to row 0.
		case 0: // language list
			if (this.host.isActionRepeating(RaceCanvas.INPUT_UP)) {
				this.selectedIndex--;
				if (this.selectedIndex < 0)
					this.selectedIndex = this.options.length - 1;
			} else if (this.host.isActionRepeating(RaceCanvas.INPUT_DOWN)) {
				this.selectedIndex++;
				if (this.selectedIndex >= this.options.length)
					this.selectedIndex = 0;
			}
			break;

		// Menu lists move through scrollUp and scrollDown, which slide a window of maxRows rows
		// over the options.
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 16:
		case 20:
		case 33:
			if (this.host.isActionRepeating(RaceCanvas.INPUT_DOWN)) {
				this.scrollDown();
			} else if (this.host.isActionRepeating(RaceCanvas.INPUT_UP)) {
				this.scrollUp();
			}
			break;

		case 11:
		case 12:
		case 13:
		case 14:
		case 37:
			if (this.host.isActionRepeating(RaceCanvas.INPUT_UP)) {
				this.selectedIndex--;
				if (this.selectedIndex < 0)
					this.selectedIndex = 0;
			} else if (this.host.isActionRepeating(RaceCanvas.INPUT_DOWN)
					&& this.visibleCount < this.itemList.size()) {
				this.selectedIndex++;
				if (this.selectedIndex >= this.itemList.size() - this.visibleCount)
					this.selectedIndex = this.itemList.size() - this.visibleCount;
			}
			break;

		// The reset warning scrolls the same way over its wrapped lines, which are held in
		// options.
		case 17:
			if (this.host.isActionRepeating(RaceCanvas.INPUT_UP)) {
				this.selectedIndex--;
				if (this.selectedIndex < 0)
					this.selectedIndex = 0;
			} else if (this.host.isActionRepeating(RaceCanvas.INPUT_DOWN)
					&& this.visibleCount < this.options.length) {
				this.selectedIndex++;
				if (this.selectedIndex >= this.options.length - this.visibleCount)
					this.selectedIndex = this.options.length - this.visibleCount;
			}
			break;

		// Left and right turn the carousel through 0..carCount - 1 with wrap-around; with one car
		// there is nothing to choose, so the keys are ignored.
		case 18:
			if (this.host.isActionRepeating(RaceCanvas.INPUT_LEFT) && this.carCount > 1) {
				int idx = this.renderer.getFrontIndex();
				idx--;
				if (idx < 0)
					idx = this.carCount - 1;
				this.renderer.replaceNode(true, idx);
			}
			if (this.host.isActionRepeating(RaceCanvas.INPUT_RIGHT) && this.carCount > 1) {
				int idx = this.renderer.getFrontIndex();
				idx++;
				if (idx >= this.carCount)
					idx = 0;
				this.renderer.replaceNode(true, idx);
			}
			break;

		case 19:
			// Same carousel, but the first pick is skipped
			if (this.host.isActionRepeating(RaceCanvas.INPUT_LEFT) && this.carCount > 2) {
				int idx = this.renderer.getFrontIndex();
				idx--;
				if (idx < 0)
					idx = this.carCount - 1;
				if (idx == this.firstCar) {
					idx--;
					if (idx < 0)
						idx = this.carCount - 1;
				}
				this.secondCar = idx;
				this.renderer.replaceNode(true, idx);
			}
			if (this.host.isActionRepeating(RaceCanvas.INPUT_RIGHT) && this.carCount > 2) {
				int idx = this.renderer.getFrontIndex();
				idx++;
				if (idx >= this.carCount)
					idx = 0;
				if (idx == this.firstCar) {
					idx++;
					if (idx >= this.carCount)
						idx = 0;
				}
				this.secondCar = idx;
				this.renderer.replaceNode(true, idx);
			}
			break;

		case 30:
		case 31:
		case 32:
			// Only the roster (30) changes race with left and right; 31 and 32 fall through to the
			// text scrolling below.
			if (this.screenState == 30) {
				// Once every race is done, left and right walk all 24 race ids with wrap-around;
				// crewRace is the id modulo 6, so id 13 gives 1, and crew comes from groupOf.
				// Options and limits are rebuilt because the description text depends on raceId.
				if (this.midlet.saveData.isAllDone()) {
					// cycle through all 24 entries
					if (this.host.isActionRepeating(RaceCanvas.INPUT_LEFT)) {
						this.raceId--;
						if (this.raceId < 0)
							this.raceId = 23;
						this.crew = this.midlet.saveData.groupOf(this.raceId);
						this.crewRace = this.raceId % 6;
						this.buildOptions();
						this.updateScrollLimits();
					}
					if (this.host.isActionRepeating(RaceCanvas.INPUT_RIGHT)) {
						this.raceId++;
						if (this.raceId >= 24)
							this.raceId = 0;
						this.crew = this.midlet.saveData.groupOf(this.raceId);
						this.crewRace = this.raceId % 6;
						this.buildOptions();
						this.updateScrollLimits();
					}
				} else if (this.canOpenDetails) {
					// cycle between groups
					if (this.host.isActionRepeating(RaceCanvas.INPUT_LEFT)) {
						// Otherwise, with more than one group, the crew steps within
						// firstDoneGroup .. firstDoneGroup + countGroups - 1 with wrap-around, and
						// the race resets to the first slot of that crew. After this the
						// description scrolls by its first line, clamped as on the text pages.
						this.crew--;
						if (this.crew < this.midlet.saveData.firstDoneGroup())
							this.crew = this.midlet.saveData.firstDoneGroup()
									+ (this.midlet.saveData.countGroups() - 1);
						this.crewRace = 0;
						this.raceId = this.midlet.saveData.slotOf(
								this.crew, this.crewRace);
						this.buildOptions();
						this.updateScrollLimits();
					}
					if (this.host.isActionRepeating(RaceCanvas.INPUT_RIGHT)) {
						this.crew++;
						if (this.crew >= this.midlet.saveData.firstDoneGroup()
								+ this.midlet.saveData.countGroups())
							this.crew = this.midlet.saveData.firstDoneGroup();
						this.crewRace = 0;
						this.raceId = this.midlet.saveData.slotOf(
								this.crew, this.crewRace);
						this.buildOptions();
						this.updateScrollLimits();
					}
				}
			}
			// then scroll the description text
			if (this.host.isActionRepeating(RaceCanvas.INPUT_UP)) {
				this.selectedIndex--;
				if (this.selectedIndex < 0)
					this.selectedIndex = 0;
			} else if (this.host.isActionRepeating(RaceCanvas.INPUT_DOWN)
					&& this.visibleCount < this.options.length) {
				this.selectedIndex++;
				if (this.selectedIndex >= this.options.length - this.visibleCount)
					this.selectedIndex = this.options.length - this.visibleCount;
			}
			break;
		}

		// Intro timers and caption scrolling
		switch (this.screenState) {
		// The intro text (2) and then the splash (3) each last 30 counted frames; since the
		// current state is 2 or 3, changeState fades before entering the next one.
		case 2:
		case 3:
			if (this.frameTicks >= 30) {
				if (this.screenState == 2)
					this.changeState(3);
				else
					this.changeState(4);
			}
			break;

		// In list states the caption moves 3 pixels left per frame and restarts at the right edge
		// once its whole width has passed the left edge; the popup model turns a step every frame
		// too.
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 33:
		case 37:
		case 38:
			this.captionX -= 3;
			if (this.captionX < -Text.stringWidth(this.caption))
				this.captionX = this.getWidth();
			this.renderer.rotateBy(0, 40960, 0, 4096, 0);
			break;
		}

		// repaint followed by serviceRepaints makes paint run before tick returns.
		this.repaintCanvas();
		this.flushRepaint();
	}

	/**
	 * Cuts the part of the menu gradient that lies behind the popup, so the model stands on a
	 * matching background. drawScreen paints the gradient from y = bar height + 2, while the popup
	 * top is at height / 2 - popupHeight / 2; drawing at -yOffset shifts the gradient by that
	 * difference. The gradient is one bar width wide, so it is tiled across in bar-width steps.
	 */
	private Image buildBackdrop() {
		Image img = Image.createImage(this.popupWidth, this.popupHeight);
		Graphics g = img.getGraphics();
		final int yOffset = this.getHeight() / 2 - this.popupHeight / 2
				- (this.barImage.getHeight() + 2);
		for (int x = 0; x < this.popupWidth; x += this.barImage.getWidth())
			g.drawImage(this.background, x, -yOffset, 20);
		return img;
	}

	/** Returns to the career menu. */
	public final void openCareerMenu() {
		// Opens the career menu (state 9) at once with the career game type, for use outside this
		// screen's own key handling.
		this.gameType = 2;
		this.changeState(9);
	}

	/** Shows the result page of a career race. */
	public final void openRaceResult(boolean won, int race) {
		// Stores the finished race and whether it was won, so buildOptions for state 32 fetches
		// the matching text and activateSelected can pick the completion page or the career menu.
		// crew is set so the side panel shows that race's crew.
		this.raceId = race;
		this.raceWon = won;
		this.gameType = 2;
		this.crew = this.midlet.saveData.groupOf(this.raceId);
		this.changeState(32);
	}

	/** Paint the menu screen. */
	public final void paint(Graphics g) {
		// The whole screen is filled on every paint; while drawn is false, as during enterState,
		// nothing else is drawn.
		g.setColor(2301728); // dark background
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		if (!this.drawn)
			return;

		// An inactive screen draws nothing more; the clip area is filled only once release has
		// cleared host.
		if (!this.active) {
			g.setColor(2301728);
			if (this.host == null)
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			return;
		}

		g.setColor(2301728);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		// The language list and the intro text are drawn on the plain fill; every other state
		// draws the full framed screen.
		switch (this.screenState) {
		case 0: // language list
			this.drawOptionList(g);
			break;

		case 2: // centered intro text
			// Intro lines are centred horizontally (anchor 17, top and centre) and stacked around
			// the middle: with 4 lines the first starts two line heights above the centre.
			for (int i = 0; i < this.visibleCount; i++)
				Text.drawText(g, ((String) this.itemList.elementAt(i)).toUpperCase(),
						this.getWidth() / 2,
						this.getHeight() / 2
								- this.visibleCount / 2 * Text.lineHeight() + i * Text.lineHeight(),
						17);
			break;

		default:
			this.drawScreen(g);
			break;
		}

		// Soft key labels go over the body, and the fade is drawn last so it covers everything.
		this.drawSideButtons(g);

		if (this.fading)
			this.drawFade(g);

		System.gc();
	}

	private int getWidth() {
		return this.host.getWidth();
	}

	private int getHeight() {
		return this.host.getHeight();
	}

	private void repaintCanvas() {
		this.host.repaint();
	}

	private void flushRepaint() {
		this.host.serviceRepaints();
	}

	/** Release all resources. */
	public final void release() {
		// Drops references so they can be collected; the renderer's scene is reset before its
		// reference is dropped. The screen is not meant to be used after this, as tick, paint and
		// the open methods read host and midlet.
		this.midlet = null;
		this.renderer.resetScene(2);
		this.renderer = null;
		this.host = null;
		this.background = null;
		this.barImage = null;
		this.itemList = null;
		this.hintLines = null;
		this.options = null;
		this.itemList = null;
		this.fadePixels = null;
		this.caption = null;
		this.pixelStrip = null;
		this.sidePixels = null;
		this.charsImage = null;
		this.crewLogosImage = null;
		this.listPixels = null;
		System.gc();
	}

	/** Stops handling input and drawing. */
	public final void stop() {
		this.active = false;
	}

	/** Resumes handling input and drawing. */
	public final void start() {
		this.active = true;
	}

	/** Whether the screen is still active. */
	public final boolean isFinished() {
		// Reports the active flag: true while the menu runs, false after stop, exit or a level
		// launch.
		return this.active;
	}

	// --- State transitions ---

	private void changeState(int newState) {
		// Leaving the intro screens or starting the game fades first
		if (newState == 15 || this.screenState == 2
				|| this.screenState == 3) {
			// Starting a game (15) and leaving the intro states 2 or 3 fade first: the target is
			// stored as pending and tick enters it once the cover is opaque. Every other change is
			// entered at once. Example: the timer in state 2 asks for 3, which fades in; from 3 it
			// asks for 4, which fades again.
			this.setPendingState(newState);
			if (newState == 15)
				return;
		} else {
			this.enterState(newState);
		}
	}

	/**
	 * Starts a fade towards state; the buffer is reset only when no fade is running, so a second
	 * request during a fade changes the target without restarting the alpha.
	 */
	private void setPendingState(int state) {
		this.pendingState = state;
		if (!this.fading)
			this.fillFade(2301728);
		this.fading = true;
	}

	/**
	 * Enters a state at once. Host keys are cleared first and the car and group counts are read
	 * again from the save data, then the per-state content is rebuilt. drawn stays false until the
	 * end, so a paint in between shows only the fill.
	 */
	private void enterState(int state) {
		this.host.clearKeys();
		this.carCount = this.midlet.saveData.countCars();
		this.canOpenDetails = this.midlet.saveData.countGroups() > 1;
		this.drawn = false;
		this.prevState = this.screenState;
		this.pendingState = state;
		this.screenState = state;
		this.showHeader = true;

		// Reaching the main menu from the intro resets the model scene, builds the gradient used
		// by the later menus and places the right-hand popup.
		if (state == 4
				&& (this.prevState == 3 || this.prevState == 2)) {
			// Main menu reached from the intro screens
			this.renderer.resetScene(2);
			this.background = this.makeBackdrop(8816262, 16185078);
			this.show(null, 4);
			this.keepBackground = false;
		} else if (state == 15) {
			// Launch game
			this.active = false;
			this.midlet.gameType = this.gameType;
			if (!this.keepBackground) {
				this.midlet.raceType = this.raceType;
				this.midlet.raceId = this.raceId;
				this.midlet.setTrack(this.trackIndex, this.areaIndex);
				this.midlet.setCar(this.firstCar, true);
				this.midlet.setCar(this.secondCar, false);
			}
			this.midlet.startLevel();
			return;
		} else if (state == 18) {
			// The car pick rebuilds the scene as a centred carousel and hides the corner image.
			this.renderer.resetScene(2);
			this.show(null, 18);
			this.showHeader = false;
		} else if (state == 19) {
			// Coming from the career description (31), the carousel is built here first. The
			// second pick then starts at 1 if the first car is 0, otherwise at 0, so it never
			// starts on the first choice.
			if (this.prevState == 31) {
				this.renderer.resetScene(2);
				this.show(null, 18);
				this.showHeader = false;
			}
			if (this.firstCar == 0)
				this.secondCar = 1;
			else
				this.secondCar = 0;
			this.renderer.replaceNode(true, this.secondCar);
			this.showHeader = false;
		} else if (state == 30) {
			// The roster opens on the first race of the first done group.
			this.crew = this.midlet.saveData.firstDoneGroup();
			this.crewRace = 0;
			this.raceId = this.midlet.saveData.slotOf(this.crew,
					this.crewRace);
			this.showHeader = false;
		} else if (state == 31 || state == 32) {
			this.showHeader = false;
		} else if (state == 8 && this.prevState == 16) {
			this.show(null, 8);
		}

		// Layout width per state
		if (isWideState(state))
			this.itemWidth = this.getWidth() - 6;
		else {
			// Narrow states use baseItemWidth plus the language's extra width, wide states the
			// full width less 6. This must come before buildOptions, because the wrapped pages are
			// sized from itemWidth.
			this.itemWidth = this.baseItemWidth;
			try {
				this.itemWidth += languageWidths[Text.languageIndex()];
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Every state opens on its first row with no scroll.
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.updateHintLines();
		this.buildOptions();

		if (!isWideState(state) && this.itemsOverflow())
			this.itemWidth = this.getWidth() - 6;

		// If any entry was too wide for the narrow column, itemWidth was just widened to full
		// width, and drawScreen then leaves out the popup model. Limits are computed last, once
		// options exist.
		this.updateScrollLimits();
		this.frameTicks = 0;
		this.drawn = true;
	}

	/**
	 * Sets how many rows are drawn and whether the selected row is highlighted. The roster states
	 * 30-32 use maxRowsAlt of the description panel and no highlight; statistics count label/value
	 * pairs, so 8 strings give at most 4 rows; other option lists highlight. Text pages only set
	 * the count and leave the flag as it was.
	 */
	private void updateScrollLimits() {
		// Compute visibleCount and centerItems based on current state
		if (this.options != null) {
			if (this.screenState == 30
					|| this.screenState == 31
					|| this.screenState == 32) {
				this.visibleCount = Math.min(this.options.length, this.maxRowsAlt);
				this.centerItems = false;
			} else if (this.screenState == 38) {
				// label/value pairs
				this.visibleCount = Math.min(this.options.length / 2, this.maxRows);
				this.centerItems = false;
			} else {
				this.visibleCount = Math.min(this.options.length, this.maxRows);
				this.centerItems = true;
			}
		} else if (this.itemList != null) {
			this.visibleCount = Math.min(this.itemList.size(), this.maxRows);
		} else {
			this.visibleCount = 0;
			this.centerItems = false;
		}
	}

	/**
	 * Picks the header text for the state, wrapped to the width left beside the corner image;
	 * states without a header keep null, and drawScreen then skips the header.
	 */
	private void updateHintLines() {
		this.hintLines = null;
		final int wrapW = this.getWidth() - 3 - Text.cornerImage.getWidth();
		switch (this.screenState) {
		case 5:
			this.hintLines = Text.wrapText(Text.get(Text.HELP), wrapW, true);
			break;
		case 8:
			this.hintLines = Text.wrapText(Text.get(Text.OPTIONS), wrapW, true);
			break;
		case 9:
			this.hintLines = Text.wrapText(Text.get(Text.CAREER), wrapW, true);
			break;
		case 10:
			this.hintLines = Text.wrapText(Text.get(Text.TYPE_TITLE), wrapW, true);
			break;
		case 11:
			this.hintLines = Text.wrapText(Text.get(Text.CONTROLS), wrapW, true);
			break;
		case 12:
			this.hintLines = Text.wrapText(Text.get(Text.HELP_FIRST_TITLE), wrapW, true);
			break;
		case 13:
			this.hintLines = Text.wrapText(Text.get(Text.HELP_SECOND_TITLE), wrapW, true);
			break;
		case 14:
			this.hintLines = Text.wrapText(Text.get(Text.HELP_LAST_TITLE), wrapW, true);
			break;
		case 17:
			this.hintLines = Text.wrapText(Text.get(Text.NEW_GAME), wrapW, true);
			break;
		case 20:
			this.hintLines = Text.wrapText(Text.get(Text.LEVEL_TITLE), wrapW, true);
			break;
		case 33:
			this.hintLines = Text.wrapText(Text.get(Text.VARIANT_TITLE), wrapW, true);
			break;
		case 38:
			this.hintLines = Text.wrapText(Text.get(Text.STATISTICS), wrapW, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills options (entries or wrapped lines) or itemList (wrapped page lines) for the current
	 * state. options is cleared first but itemList is not, so page lines stay until goBack drops
	 * them; updateScrollLimits prefers options when both are set.
	 */
	private void buildOptions() {
		this.options = null;

		switch (this.screenState) {
		case 0: // language list
		case 16:
			this.options = new String[Text.languageCount()];
			for (int i = 0; i < this.options.length; i++)
				this.options[i] = Text.languageInfo(i, 0);
			break;
		case 2: // intro text
			// The intro text wraps to the full width less 6 and is drawn centred by paint.
			this.itemList = Text.wrapLines(this.getWidth() - 6, Text.get(Text.INTRO_TEXT), true);
			break;
		case 4: // main menu
			if (this.midlet.bluetoothSupported)
				this.options = new String[] { Text.get(Text.QUICK_START), Text.get(Text.SELECT_TYPE),
						Text.get(Text.CAREER), Text.get(Text.MULTIPLAYER), Text.get(Text.OPTIONS),
						Text.get(Text.HELP), Text.get(Text.EXIT) };
			else
				this.options = new String[] { Text.get(Text.QUICK_START), Text.get(Text.SELECT_TYPE),
						Text.get(Text.CAREER), Text.get(Text.OPTIONS), Text.get(Text.HELP),
						Text.get(Text.EXIT) };
			break;
		case 5: // help menu
			this.options = new String[] { Text.get(Text.HELP_FIRST_TITLE), Text.get(Text.HELP_SECOND_TITLE),
					Text.get(Text.CONTROLS), Text.get(Text.HELP_LAST_TITLE) };
			break;
		case 8: // options
			// Sound and vibration are always listed, rotate only when the midlet shows it, and
			// language last unless it is skipped; with both extras the array holds 4 entries.
			int count = 1 + (this.midlet.skipLocale ? 0 : 1) + 1
					+ (this.midlet.rotateOptionShown ? 1 : 0);
			this.options = new String[count];
			int idx = 0;
			this.options[idx++] = Text.get(Text.OPTION_SOUND);
			this.options[idx++] = Text.get(Text.OPTION_VIBRATION);
			if (this.midlet.rotateOptionShown)
				this.options[idx++] = Text.get(Text.OPTION_ROTATE);
			if (!this.midlet.skipLocale)
				this.options[idx] = Text.get(Text.OPTION_LANGUAGE);
			break;
		case 9: // career menu
			// A changed save adds Continue in front of the other career entries.
			if (this.midlet.saveData.changed)
				this.options = new String[] { Text.get(Text.CONTINUE), Text.get(Text.NEW_GAME),
						Text.get(Text.ENTER_WORLD), Text.get(Text.STATISTICS) };
			else
				this.options = new String[] { Text.get(Text.NEW_GAME), Text.get(Text.ENTER_WORLD),
						Text.get(Text.STATISTICS) };
			break;
		case 10: // type list
			this.options = this.midlet.saveData.typeNames();
			break;
		case 11: // controls
			// Help and control pages wrap to itemWidth - 13 pixels, using the widened itemWidth
			// that enterState already set for these wide states.
			this.itemList = Text.wrapLines(this.itemWidth - 4 - 9,
					this.host.getControlsText(), true);
			break;
		case 12:
			this.itemList = Text.wrapLines(this.itemWidth - 4 - 9,
					Text.get(Text.HELP_FIRST_TEXT), true);
			break;
		case 13:
			this.itemList = Text.wrapLines(this.itemWidth - 4 - 9,
					Text.get(Text.HELP_SECOND_TEXT), true);
			break;
		case 14:
			this.itemList = Text.wrapLines(this.itemWidth - 4 - 9,
					Text.get(Text.HELP_LAST_TEXT), true);
			break;
		case 17: // reset warning
			this.options = Text.wrapText(Text.get(Text.RESET_WARNING),
					this.itemWidth - 4 - 9, true);
			break;
		case 20: // level list for the chosen type
			// Types 1 and 7 list drag strips and every other type lists circuits; activateSelected
			// and pickQuickRace split the same way.
			if (this.raceType != 1 && this.raceType != 7)
				this.options = this.midlet.saveData.circuitNames();
			else
				this.options = this.midlet.saveData.dragStripNames();
			break;
		case 30:
			// The roster texts wrap to the description panel's listWidth, not to itemWidth.
			this.options = Text.wrapText(this.midlet.saveData.infoText(this.raceId),
					this.listWidth - 4 - 9, false);
			break;
		case 31:
			this.options = Text.wrapText(this.midlet.saveData.describeKind(this.raceId),
					this.listWidth - 4 - 9, false);
			break;
		case 32:
			this.options = Text.wrapText(this.midlet.saveData.nameOf(this.raceId, this.raceWon),
					this.listWidth - 4 - 9, false);
			break;
		case 33: // variant list
			// Variants are counted first and then filled in the same order, so the array holds
			// exactly one entry per variant the track has.
			int tourCount = 0;
			if (this.midlet.saveData.hasKind(this.trackIndex))
				tourCount++;
			if (this.midlet.saveData.hasSecondKind(this.trackIndex))
				tourCount++;
			this.options = new String[tourCount];
			int ti = 0;
			if (this.midlet.saveData.hasKind(this.trackIndex))
				this.options[ti++] = Text.get(Text.VARIANT_FIRST);
			if (this.midlet.saveData.hasSecondKind(this.trackIndex))
				this.options[ti] = Text.get(Text.VARIANT_SECOND);
			break;
		case 37:
			this.itemList = Text.wrapLines(this.itemWidth - 4 - 9,
					Text.get(Text.COMPLETION_TEXT), true);
			break;
		case 38: // statistics as label/value pairs
			// Statistics are stored as 4 label/value pairs in alternating slots, and drawScreen
			// reads them two at a time.
			this.options = new String[8];
			int oi = 0;
			for (int i = 0; i < 4; i++) {
				this.options[oi++] = GameState.statisticLabel(i);
				this.options[oi++] = this.midlet.saveData.statisticText(i);
			}
			break;
		default:
			break;
		}

		// visibleRows bounds the wrap-around used by short lists in scrollUp and scrollDown.
		if (this.options != null)
			this.visibleRows = Math.min(this.maxRows, this.options.length);

		// The language list has no caption; every other state sets its caption from its first
		// entry.
		if (this.screenState != 0)
			this.updateCaption();
	}

	// --- Drawing helpers ---

	private void drawSideIcons(Graphics g, int leftIcon, int rightIcon) {
		// Swap the soft key sides when configured
		int l = leftIcon;
		// A text id of -1 means no label. touchEnabled swaps the sides. When rotated, the left
		// label goes to the top-left corner and the right one to the bottom-left; otherwise they
		// sit bottom-left (anchor 36) and bottom-right (anchor 40).
		int r = rightIcon;
		if (this.midlet.touchEnabled) {
			l = rightIcon;
			r = leftIcon;
		}
		if (l != -1) {
			if (this.host.rotated)
				Text.drawText(g, Text.get(l), 2, 1, 20);
			else
				Text.drawText(g, Text.get(l), 2, this.getHeight() - 1, 36);
		}
		if (r != -1) {
			if (this.host.rotated)
				Text.drawText(g, Text.get(r), 2, this.getHeight() - 1, 36);
			else
				Text.drawText(g, Text.get(r), this.getWidth() - 2, this.getHeight() - 1, 40);
		}
	}

	/**
	 * Same placement as drawSideIcons, but for ready strings; null means no label.
	 */
	private void drawSideLabels(Graphics g, String left, String right) {
		String l = left;
		String r = right;
		if (this.midlet.touchEnabled) {
			l = right;
			r = left;
		}
		if (l != null) {
			if (this.host.rotated)
				Text.drawText(g, l, 2, 1, 20);
			else
				Text.drawText(g, l, 2, this.getHeight() - 1, 36);
		}
		if (r != null) {
			if (this.host.rotated)
				Text.drawText(g, r, 2, this.getHeight() - 1, 36);
			else
				Text.drawText(g, r, this.getWidth() - 2, this.getHeight() - 1, 40);
		}
	}

	/**
	 * Picks the soft key labels per state; both language lists take theirs from the language table
	 * for the selected row, and text pages show only Back.
	 */
	private void drawSideButtons(Graphics g) {
		switch (this.screenState) {
		case 0:
			this.drawSideLabels(g, Text.languageInfo(this.selectedIndex, 2), null);
			break;
		case 4:
			this.drawSideIcons(g, Text.SOFTKEY_SELECT, Text.EXIT);
			break;
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 18:
		case 19:
		case 20:
		case 30:
		case 31:
		case 33:
			this.drawSideIcons(g, Text.SOFTKEY_SELECT, Text.SOFTKEY_BACK);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 38:
			this.drawSideIcons(g, -1, Text.SOFTKEY_BACK);
			break;
		case 16:
			this.drawSideLabels(g, Text.languageInfo(this.selectedIndex, 2),
					Text.languageInfo(this.selectedIndex, 3));
			break;
		case 17:
			this.drawSideIcons(g, Text.SOFTKEY_YES, Text.SOFTKEY_NO);
			break;
		case 32:
		case 37:
			this.drawSideIcons(g, Text.SOFTKEY_SELECT, -1);
			break;
		default:
			break;
		}
	}

	/**
	 * Centres the whole list vertically: 6 entries with a 10-pixel line height start at (height -
	 * 72) / 2. Every entry is drawn, with no window.
	 */
	private void drawOptionList(Graphics g) {
		int y = (this.getHeight() - this.options.length * (Text.lineHeight() + 2)) / 2;
		int w = this.getWidth() - 3;

		for (int i = 0; i < this.options.length; i++) {
			int idx = (this.scrollOffset + i) % this.options.length;
			boolean selected = i == this.selectedIndex && this.centerItems;

			if (selected) {
				g.setColor(16769297); // highlight
				g.fillRect(6, y, w, Text.lineHeight() + 1);
			}

			Text.drawText(g, this.options[idx].toUpperCase(), this.getWidth() / 2, y, 1,
					selected ? 16744192 : 16777215, 17);
			y += Text.lineHeight() + 2;
		}
	}

	/**
	 * For long lists the highlight stays on row 1 while the window slides up; from the first entry
	 * it wraps to the end. Example with 10 entries and 4 rows: row 0 at offset 0 moves to row 3 at
	 * offset 6, which shows entry 9. Short lists wrap through visibleRows.
	 */
	private void scrollUp() {
		if (this.options.length > this.maxRows) {
			this.selectedIndex--;
			if (this.selectedIndex < 1) {
				if (this.scrollOffset > 0) {
					this.scrollOffset--;
					this.selectedIndex++;
				} else if (this.selectedIndex < 0 && this.scrollOffset == 0) {
					this.selectedIndex = this.maxRows - 1;
					this.scrollOffset = this.options.length - this.maxRows;
				}
			}
		} else {
			this.selectedIndex--;
			if (this.selectedIndex < 0)
				this.selectedIndex = this.visibleRows - 1;
		}
		this.updateCaption();
	}

	/**
	 * For long lists the highlight stops on row maxRows - 2 while the window slides down, then
	 * goes to the last row and wraps to the top after that. Example with 10 entries and 4 rows:
	 * from row 2 at offset 5, down gives row 2 at offset 6, then row 3 (entry 9), then row 0 at
	 * offset 0.
	 */
	private void scrollDown() {
		if (this.options.length > this.maxRows) {
			this.selectedIndex++;
			if (this.selectedIndex >= this.maxRows - 1) {
				if (this.selectedIndex + this.scrollOffset < this.options.length - 1) {
					this.scrollOffset++;
					this.selectedIndex--;
				} else if (this.selectedIndex + this.scrollOffset >= this.options.length) {
					this.scrollOffset = 0;
					this.selectedIndex = 0;
				}
			}
		} else {
			this.selectedIndex++;
			if (this.selectedIndex >= this.visibleRows)
				this.selectedIndex = 0;
		}
		this.updateCaption();
	}

	/**
	 * Runs the action of the highlighted entry, found as (scrollOffset + selectedIndex) modulo the
	 * option count. Most menus compare the entry text with localised strings rather than
	 * positions, so entries that may be left out (multiplayer, rotate, language, continue) need no
	 * renumbering. Returns true only where tick should skip the rest of the frame.
	 */
	private boolean activateSelected() {
		boolean handled = false;
		int idx = 0;
		if (this.options != null)
			idx = (this.scrollOffset + this.selectedIndex) % this.options.length;

		switch (this.screenState) {
		case 0: // language list
			this.midlet.setLanguage(Text.languageInfo(idx, 1));
			handled = true;
			this.host.lockInput();
			this.changeState(2);
			break;

		case 4: // main menu
			if (this.options[idx].equals(Text.get(Text.SELECT_TYPE))) {
				this.gameType = 1;
				this.changeState(10);
			} else if (this.options[idx].equals(Text.get(Text.QUICK_START))) {
				// Quick start fills every choice at random and asks for state 15, which fades out
				// and launches.
				this.pickQuickRace();
				this.changeState(15);
			} else if (this.options[idx].equals(Text.get(Text.CAREER))) {
				this.gameType = 2;
				this.changeState(9);
			} else if (this.options[idx].equals(Text.get(Text.EXIT))) {
				// Exit asks the midlet to quit and stops this screen.
				this.midlet.quit();
				handled = true;
				this.active = false;
			} else if (this.options[idx].equals(Text.get(Text.OPTIONS))) {
				this.changeState(8);
			} else if (this.options[idx].equals(Text.get(Text.HELP))) {
				this.changeState(5);
			}
			break;

		case 5: // help menu
			if (this.options[idx].equals(Text.get(Text.HELP_FIRST_TITLE)))
				this.changeState(12);
			else if (this.options[idx].equals(Text.get(Text.HELP_SECOND_TITLE)))
				this.changeState(13);
			else if (this.options[idx].equals(Text.get(Text.CONTROLS)))
				this.changeState(11);
			else if (this.options[idx].equals(Text.get(Text.HELP_LAST_TITLE)))
				this.changeState(14);
			break;

		case 8: // options
			if (this.options[idx].equals(Text.get(Text.OPTION_SOUND)))
				this.midlet.cycleSoundMode();
			else if (this.options[idx].equals(Text.get(Text.OPTION_VIBRATION)))
				this.midlet.setVibrationOn(!this.midlet.vibrationOn);
			else if (this.options[idx].equals(Text.get(Text.OPTION_LANGUAGE)))
				this.changeState(16);
			else if (this.options[idx].equals(Text.get(Text.OPTION_ROTATE))) {
				this.midlet.setScreenRotated(!this.midlet.screenRotated);
				// Toggling rotation rebuilds the whole layout; the renderer exists by now, so
				// layout also re-enters state 8 with the new sizes.
				this.layout(8816262, 16185078);
			}
			break;

		case 9: // career menu
			if (this.options[idx].equals(Text.get(Text.ENTER_WORLD))) {
				this.active = false;
				this.midlet.enterGarage();
				handled = true;
			} else if (this.options[idx].equals(Text.get(Text.NEW_GAME))) {
				// an existing save is reset only after confirmation
				if (this.midlet.saveData.changed)
					this.changeState(17);
				else {
					// A new career with no earlier save is marked changed and goes straight to the
					// roster; with a save the reset asks first.
					this.midlet.saveData.changed = true;
					this.changeState(30);
				}
			} else if (this.options[idx].equals(Text.get(Text.CONTINUE))) {
				this.midlet.saveData.changed = true;
				this.changeState(30);
			} else if (this.options[idx].equals(Text.get(Text.STATISTICS)))
				this.changeState(38);
			break;

		case 10: // type list
			// The entry text is turned back into a race type for the level list.
			this.raceType = GameState.typeFromName(this.options[idx], false);
			this.changeState(20);
			break;

		case 16: // language list from options
			this.midlet.setLanguage(Text.languageInfo(idx, 1));
			handled = true;
			this.changeState(8);
			break;

		case 17: // reset confirmed
			// After a confirmed reset, carCount is read again from the new save before the roster
			// opens.
			this.midlet.resetGame();
			this.carCount = this.midlet.saveData.countCars();
			this.midlet.saveData.changed = true;
			this.changeState(30);
			break;

		case 18: // first pick
			this.firstCar = this.renderer.getFrontIndex();
			// Race type 5 needs a second car and goes to the second pick; every other type
			// launches.
			if (this.raceType == 5)
				this.changeState(19);
			else {
				this.changeState(15);
				handled = true;
			}
			break;

		case 19: // second pick
			this.secondCar = this.renderer.getFrontIndex();
			this.changeState(15);
			handled = true;
			break;

		case 20: // level list
			if (this.raceType == 1 || this.raceType == 7) {
				// The list position maps to a slot, which GameState splits into track and area.
				// Drag strips always run forward and go straight to the car pick, while circuits
				// ask for the variant first.
				int slot = this.midlet.saveData.dragStripPositionOf(idx);
				this.trackIndex = GameState.levelIndexOf(slot);
				this.areaIndex = GameState.groupIndexOf(slot);
				this.midlet.reverseDirection = false;
				this.changeState(18);
			} else {
				int slot = this.midlet.saveData.circuitPositionOf(idx);
				this.trackIndex = GameState.levelIndexOf(slot);
				this.areaIndex = GameState.groupIndexOf(slot);
				this.changeState(33);
			}
			break;

		case 30:
			this.changeState(31);
			break;

		case 31:
			this.firstCar = this.renderer.getFrontIndex();
			this.secondCar = this.renderer.getFrontIndex();
			// A career race of type 5 still needs the second pick.
			if (this.midlet.saveData.typeOf(this.raceId) == 5) {
				this.changeState(19);
			} else {
				this.changeState(15);
				handled = true;
			}
			break;

		case 32:
			// A won race on a complete save shows the completion page 37; otherwise the career
			// menu follows.
			if (this.raceWon && this.midlet.saveData.complete)
				this.changeState(37);
			else
				this.changeState(9);
			break;

		case 33: // variant list
			// The second variant makes the race run in reverse; the first clears the flag.
			boolean replay = this.options[idx].equals(Text.get(Text.VARIANT_SECOND));
			this.midlet.reverseDirection = replay;
			this.changeState(18);
			break;

		case 37:
			this.changeState(9);
			break;

		default:
			break;
		}

		return handled;
	}

	/**
	 * Handles the right soft key: each state returns to its parent menu, and the main menu quits.
	 */
	private boolean goBack() {
		boolean handled = false;

		switch (this.screenState) {
		case 4: // main menu
			this.midlet.quit();
			handled = true;
			this.active = false;
			break;

		case 5:
		case 8:
		case 9:
		case 10:
			this.changeState(4);
			break;

		case 11:
		case 12:
		case 13:
		case 14:
			// Page lines are dropped when leaving a help page.
			this.itemList = null;
			this.changeState(5);
			break;

		case 16:
			handled = true;
			this.changeState(8);
			break;

		case 17:
			this.changeState(9);
			break;

		case 18:
			// The carousel is replaced by the side popup before returning; circuits go back to the
			// variant list and drag strips to the level list.
			this.renderer.resetScene(2);
			this.show(null, 4);
			if (this.screenState == 18) {
				if (this.raceType != 7 && this.raceType != 1) {
					this.changeState(33);
				} else
					this.changeState(20);
			}
			break;

		case 19:
			// The front model is set back to the first pick; career races return to the
			// description state 31 with the side popup, other games to the first pick.
			this.renderer.replaceNode(true, this.firstCar);
			if (this.screenState == 19) {
				if (this.gameType == 2) {
					this.renderer.resetScene(2);
					this.show(null, 4);
					this.changeState(31);
				} else
					this.changeState(18);
			}
			break;

		case 20:
			this.changeState(10);
			break;

		case 30:
			this.changeState(9);
			break;

		case 31:
			this.changeState(30);
			break;

		case 33:
			this.changeState(20);
			break;

		case 37:
			// Leaving the completion page drops its lines and falls through to the statistics
			// case, so both return to the career menu.
			this.itemList = null;
		case 38:
			this.changeState(9);
			break;

		default:
			break;
		}

		return handled;
	}

	/**
	 * Asks the midlet to initialise its renderer; update calls this every frame.
	 */
	private void exitToHost() {
		this.midlet.initRenderer();
	}

	/**
	 * Draws the framed screen: gradient and bars, header lines, the body of the state, separators
	 * and the caption. The top bar is anchored top-left at y 0 and the bottom bar bottom-left at
	 * the screen height, with the gradient between them.
	 */
	private void drawScreen(Graphics g) {
		// Draw background and bars
		int y = 0;
		g.drawImage(this.background, 0, 0, 20);
		for (int x = 0; x < this.getWidth(); x += this.barImage.getWidth()) {
			g.drawImage(this.barImage, x, 0, 20);
			g.drawImage(this.background, x, this.barImage.getHeight() + 2, 20);
			g.drawImage(this.barImage, x, this.getHeight(), 36);
		}

		// Wrapped header text
		if (this.hintLines != null) {
			// Header lines start just under the top bar, in the highlight text colour.
			y = this.barImage.getHeight() + 3;
			for (int i = 0; i < this.hintLines.length; i++)
				Text.drawText(g, this.hintLines[i].toUpperCase(), 3,
						y + i * Text.lineHeight(), 1, 16744192, 20);
		}

		switch (this.screenState) {
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 16:
		case 20:
		case 33:
			// Scrollable option list with panel
			if (this.options != null && this.visibleCount > 0) {
				// The panel starts 3 pixels below headerBottom and its text 3 more; when a
				// scrollbar is needed the highlight width loses 7 pixels for it.
				y = this.headerBottom + 3;
				this.drawPanel(g, 3, y, this.itemWidth, this.itemHeight);
				y += 3;
				int contentW = this.itemWidth - 6;

				// Scroll bar on right edge if needed
				if (this.hasScrollbar()) {
					contentW -= 7;
					this.drawScrollBar(g, this.itemWidth - 3 - 1, y,
							this.itemHeight - 6, this.scrollOffset,
							this.options.length - this.maxRows);
				}

				for (int i = 0; i < this.visibleCount; i++) {
					// Rows wrap modulo the option count, and the highlight follows the row number,
					// not the entry index.
					int mi = (this.scrollOffset + i) % this.options.length;
					final boolean hl = i == this.selectedIndex && this.centerItems;
					if (hl) {
						g.setColor(16769297);
						g.fillRect(6, y, contentW, Text.lineHeight() + 1);
					}
					this.itemText = this.options[mi];
					// Toggle entries are drawn with the text the midlet returns for them instead
					// of the plain label.
					if (this.itemText.equals(Text.get(Text.OPTION_SOUND))
							|| this.itemText.equals(Text.get(Text.OPTION_TOGGLE))
							|| this.itemText.equals(Text.get(Text.OPTION_ROTATE))
							|| this.itemText.equals(Text.get(Text.OPTION_VIBRATION)))
						this.itemText = this.midlet
								.getLocalizedString(this.itemText);

					Text.drawText(g, this.itemText.toUpperCase(), 9, y, 1, hl ? 16744192 : 16777215, 20);
					y += Text.lineHeight() + 2;
				}
			}

			// The popup model is painted only when the list uses the narrow column, since a
			// full-width list leaves no room for it on the right.
			if (!isWideState(this.screenState) && !this.itemsOverflow())
				this.renderer.paint(g);

			if (this.screenState == 3)
				g.drawImage(Text.splashImage, this.getWidth() >> 1, this.getHeight() - 60, 33);
			break;

		case 11:
		case 12:
		case 13:
		case 14:
		case 37:
			// Scrollable text lines
			if (this.itemList != null && this.visibleCount > 0) {
				y = this.headerBottom + 3;
				this.drawPanel(g, 3, y, this.itemWidth, this.itemHeight);
				y += 3;

				if (this.hasScrollbar())
					this.drawScrollBar(g, this.itemWidth - 3 - 1, y,
							this.itemHeight - 6, this.selectedIndex,
							this.itemList.size() - this.maxRows);

				for (int i = 0; i < this.visibleCount; i++) {
					// Page lines start at line selectedIndex, and the scrollbar position is that
					// first line.
					int mi = (this.selectedIndex + i) % this.itemList.size();
					Text.drawText(g, ((String) this.itemList.elementAt(mi)).toUpperCase(),
							6, y, 1, 16777215, 20);
					y += Text.lineHeight() + 2;
				}
			}
			g.drawImage(Text.cornerImage, this.getWidth(), 0, 24);
			break;

		case 17:
			if (this.options != null && this.visibleCount > 0) {
				y = this.headerBottom + 3;
				this.drawPanel(g, 3, y, this.itemWidth, this.itemHeight);
				y += 3;

				if (this.hasScrollbar())
					this.drawScrollBar(g, this.itemWidth - 3 - 1, y,
							this.itemHeight - 6, this.selectedIndex,
							this.options.length - this.maxRows);

				for (int i = 0; i < this.visibleCount; i++) {
					Text.drawText(g, this.options[i].toUpperCase(), 6, y, 1, 16777215, 20);
					y += Text.lineHeight() + 2;
				}
			}
			g.drawImage(Text.cornerImage, this.getWidth(), 0, 24);
			break;

		case 18:
		case 19:
			this.renderer.paint(g);
			// Name bar of the front model
			g.setColor(0);
			// A black name strip, fontHeight tall with a 2-pixel white line under it, shows the
			// name of the front model, found from CAR_NAME plus its index.
			g.fillRect(0, this.barImage.getHeight() + 2, this.getWidth(), Text.fontHeight);
			g.setColor(16777215);
			g.fillRect(0, this.barImage.getHeight() + 2 + Text.fontHeight, this.getWidth(), 2);
			Text.drawText(g, Text.get(Text.CAR_NAME + this.renderer.getFrontIndex()),
					this.getWidth() >> 1,
					this.barImage.getHeight() + 2 + 2, 17);
			// Arrows appear only when turning is possible, with the same car counts that tick
			// requires.
			if ((this.screenState == 18 && this.carCount > 1)
					|| (this.screenState == 19 && this.carCount > 2))
				GameScreen.drawScrollArrows(g, this.getWidth(), this.barImage.getHeight());
			break;

		case 30:
		case 31:
		case 32:
			this.barImage.getHeight();
			g.setColor(16777215);
			g.fillRect(0, this.barImage.getHeight(), this.getWidth(), 2);
			g.fillRect(0, this.barImage.getHeight() + 2 + Text.fontHeight,
					this.getWidth(), 2);
			g.setColor(0);
			g.fillRect(0, this.barImage.getHeight() + 2, this.getWidth(), Text.fontHeight);

			if (this.screenState == 30) {
				Text.drawText(g, Text.get(Text.ROSTER_TITLE), this.getWidth() >> 1,
						this.barImage.getHeight() + 2 + 2, 17);
				if (this.canOpenDetails)
					GameScreen.drawScrollArrows(g, this.getWidth(),
							this.barImage.getHeight());
			} else {
				Text.drawText(g, this.midlet.saveData.groupTitle(this.raceId),
						this.getWidth() >> 1,
						this.barImage.getHeight() + 2 + 2, 17);
			}

			// Side panel with character and logo of the group
			final int crewsW = HudRenderer.widthOf(this.sidePixels);
			final int panelH = this.panelHeight;
			Text.fillPixels(g, this.sidePixels, 0, this.panelY, crewsW, panelH, true);

			// The character and crew logo are stacked with a 3-pixel gap and centred vertically.
			// Each strip holds 4 frames; the clip shows one frame and the strip is shifted left by
			// crew frames, so a 160-pixel strip has 40-pixel frames and crew 2 draws it 80 pixels
			// further left. In crewsW - cw >> 1 the subtraction binds first, giving the centred x.
			int total = this.charsImage.getHeight() + this.crewLogosImage.getHeight() + 3;
			int iy = this.getHeight() - total >> 1;
			int cw = this.charsImage.getWidth() / 4;
			int lw = this.crewLogosImage.getWidth() / 4;

			g.setClip(crewsW - cw >> 1, iy, cw, this.charsImage.getHeight());
			g.drawImage(this.charsImage, (crewsW - cw >> 1) - this.crew * cw, iy, 20);
			iy += this.charsImage.getHeight() + 3;
			g.setClip(crewsW - lw >> 1, iy, lw, this.crewLogosImage.getHeight());
			g.drawImage(this.crewLogosImage, (crewsW - lw >> 1) - this.crew * lw, iy, 20);
			// The clip is restored to the full screen so the drawing that follows is not cut.
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			// Description panel
			y = this.panelY + 3;
			final int listW = HudRenderer.widthOf(this.listPixels);
			int listH = this.listHeight;
			// The description background is drawn row by row at x 43 from a one-row pixel strip.
			for (int i = 0; i < listH; i++)
				g.drawRGB(this.listPixels, 0, listW, 43, y + i, listW, 1, true);

			y += 3;
			if (this.hasScrollbar())
				this.drawScrollBar(g, 40 + this.listWidth - 3, y,
						this.listHeight - 6, this.selectedIndex,
						this.options.length - this.visibleCount);

			// Description rows start at line selectedIndex and use lineHeight spacing, without the
			// 2 extra pixels of menu rows.
			for (int i = 0; i < this.visibleCount; i++) {
				Text.drawText(g, this.options[this.selectedIndex + i],
						46, y, 20);
				y += Text.lineHeight();
			}
			break;

		case 38:
			// Two-column list (labels left, values right)
			if (this.options != null && this.visibleCount > 0) {
				y = this.headerBottom + 3;
				this.drawPanel(g, 3, y, this.itemWidth, this.itemHeight);
				y += 3;
				if (this.hasScrollbar())
					this.drawScrollBar(g, this.itemWidth - 3 - 1, y,
							this.itemHeight - 6, this.scrollOffset,
							this.options.length - this.maxRows);
				int ri = 0;
				// Labels sit left at x 9 and values right-aligned (anchor 24) at width - 9, moved
				// 7 more pixels in when the scrollbar takes that space.
				int valX = this.getWidth() - 9;
				if (this.hasScrollbar())
					valX -= 7;
				for (int i = 0; i < this.visibleCount; i++) {
					Text.drawText(g, this.options[ri++].toUpperCase(), 9, y, 1, 16777215, 20);
					Text.drawText(g, this.options[ri++].toUpperCase(), valX, y, 1, 16777215, 24);
					y += Text.lineHeight() + 2;
				}
			}

			if (!isWideState(this.screenState) && !this.itemsOverflow())
				this.renderer.paint(g);
			break;

		default:
			break;
		}

		// Bottom/top separator bars
		g.setColor(16777215);
		// White lines go under the top bar and above and below the caption strip, with the strip
		// itself filled black.
		g.fillRect(0, this.barImage.getHeight(), this.getWidth(), 2);
		g.fillRect(0, this.getHeight() - this.barImage.getHeight() - 4 - Text.fontHeight,
				this.getWidth(), 2);
		g.fillRect(0, this.getHeight() - this.barImage.getHeight() - 2,
				this.getWidth(), 2);
		g.setColor(0);
		g.fillRect(0, this.getHeight() - this.barImage.getHeight() - 2 - Text.fontHeight,
				this.getWidth(), Text.fontHeight);

		// Scrolling caption
		if (this.caption != null)
			Text.drawText(g, this.caption.toUpperCase(), this.captionX,
					this.getHeight() - this.barImage.getHeight() - 2, 1, 16777215, 36);

		// Corner image
		if (this.screenState >= 3 && this.showHeader)
			g.drawImage(Text.cornerImage, this.getWidth(), 0, 24);
	}

	/**
	 * Resets the fade buffer to the colour at alpha 0; & binds tighter than |, so the low 24 bits
	 * of color keep the RGB and the top byte holds the alpha.
	 */
	private void fillFade(int color) {
		this.fadeAlpha = 0;
		for (int i = 0; i < this.fadePixels.length; i++)
			this.fadePixels[i] = this.fadeAlpha << 24 | 16777215 & color;
	}

	/**
	 * Adds 17 to the alpha per frame, so from 0 it reaches 255 after 15 frames (15 * 17 = 255);
	 * anything past 255 is held at 255. The RGB is kept from the buffer. Returns false once
	 * opaque, which makes tick enter the pending state.
	 */
	private boolean stepFade() {
		this.fadeAlpha += 17;
		if (this.fadeAlpha > 255 || this.fadeAlpha < 0)
			this.fadeAlpha = 255;
		for (int i = 0; i < this.fadePixels.length; i++)
			this.fadePixels[i] = this.fadeAlpha << 24 | 16777215 & this.fadePixels[i];
		if (this.fadeAlpha >= 255)
			return false;
		return true;
	}

	/**
	 * The same single row of fade pixels is drawn at every y, so one row of memory covers the
	 * screen.
	 */
	private void drawFade(Graphics g) {
		for (int y = 0; y < this.getHeight(); y++)
			g.drawRGB(this.fadePixels, 0, this.getWidth(), 0, y, this.getWidth(), 1, true);
	}

	/**
	 * Chooses the caption from the text of the highlighted entry, so it follows the entry whatever
	 * its position; unmatched entries get an empty caption, and the car picks without options use
	 * their own prompts. The caption restarts from mid-screen each time.
	 */
	private void updateCaption() {
		int idx = 0;
		if (this.options != null)
			idx = (this.scrollOffset + this.selectedIndex) % this.options.length;

		if (this.options != null) {
			if (this.options[idx].equals(Text.get(Text.QUICK_START)))
				this.caption = Text.get(Text.CAPTION_QUICK_START);
			else if (this.options[idx].equals(Text.get(Text.SELECT_TYPE)))
				this.caption = Text.get(Text.CAPTION_SELECT_TYPE);
			else if (this.options[idx].equals(Text.get(Text.CAREER)))
				this.caption = Text.get(Text.CAPTION_CAREER);
			else if (this.options[idx].equals(Text.get(Text.OPTIONS)))
				this.caption = Text.get(Text.CAPTION_OPTIONS);
			else if (this.options[idx].equals(Text.get(Text.HELP)))
				this.caption = Text.get(Text.CAPTION_HELP);
			else if (this.options[idx].equals(Text.get(Text.EXIT)))
				this.caption = Text.get(Text.CAPTION_EXIT);
			else if (this.options[idx].equals(Text.get(Text.NEW_GAME)))
				this.caption = Text.get(Text.CAPTION_NEW_GAME);
			else if (this.options[idx].equals(Text.get(Text.CONTINUE)))
				this.caption = Text.get(Text.CAPTION_CONTINUE);
			else if (this.options[idx].equals(Text.get(Text.ENTER_WORLD)))
				this.caption = Text.get(Text.CAPTION_ENTER_WORLD);
			else if (this.options[idx].equals(Text.get(Text.STATISTICS)))
				this.caption = Text.get(Text.CAPTION_STATISTICS);
			else
				this.caption = "";
		} else if (this.screenState == 18) {
			this.caption = Text.get(Text.CAPTION_PICK_FIRST);
		} else if (this.screenState == 19) {
			this.caption = Text.get(Text.CAPTION_PICK_SECOND);
		} else {
			this.caption = "";
		}

		this.captionX = this.getWidth() / 2;
	}

	/**
	 * The gradient is one bar wide and as tall as the space between the two bars less the caption
	 * strip.
	 */
	private Image makeBackdrop(int topColor, int bottomColor) {
		return Text.createGradient(this.barImage.getWidth(),
				this.getHeight() - 2 * (this.barImage.getHeight() + 2) - 2 - Text.fontHeight,
				topColor, bottomColor, null, 0, 0, false);
	}

	/**
	 * The track is 4 pixels wide, drawn from pixelStrip. The thumb shrinks by 10 pixels per extra
	 * position but stays at least 10 tall: height 60 and maxPos 3 give 30. Its offset scales pos
	 * by (height - thumbH) / maxPos through FixedMath, so pos 0 sits at the top.
	 */
	private void drawScrollBar(Graphics g, int x, int y, int height, int pos, int maxPos) {
		for (int i = 0; i < height; i++)
			g.drawRGB(this.pixelStrip, 0, this.screenSpan() - 6, x, y + i, 4, 1, true);

		int thumbH = Math.max(height - maxPos * 10, 10);
		int travel = FixedMath.divFixed(
				FixedMath.toFixed(height - thumbH),
				FixedMath.toFixed(maxPos));
		int thumbY = FixedMath.toInt(
				FixedMath.mulFixed(travel, FixedMath.toFixed(pos)));

		g.setColor(16777215);
		g.fillRect(x, y + thumbY, 4, thumbH);
	}

	/**
	 * Statistics compare pairs, so 8 strings and 4 visible rows need no scrollbar.
	 */
	private boolean hasScrollbar() {
		if (this.options != null) {
			if (this.screenState == 38) {
				return (this.options.length / 2 > this.visibleCount);
			}
			return (this.options.length > this.visibleCount);
		}
		if (this.itemList != null)
			return (this.itemList.size() > this.visibleCount);
		return false;
	}

	/**
	 * States whose list or text panel spans the full width less 6 instead of the narrow column.
	 */
	private static boolean isWideState(int state) {
		return state == 8 || state == 12
				|| state == 13 || state == 11
				|| state == 14 || state == 37
				|| state == 38
				|| state == 17;
	}

	/**
	 * Entries are measured in upper case, as they are drawn, against the narrow column less 6
	 * pixels of padding.
	 */
	private boolean itemsOverflow() {
		if (this.options == null)
			return false;

		int maxTextW = this.baseItemWidth + languageWidths[Text.languageIndex()] - 6;
		for (int i = 0; i < this.options.length; i++)
			if (Text.stringWidth(this.options[i].toUpperCase()) > maxTextW)
				return true;
		return false;
	}

	private void drawPanel(Graphics g, int x, int y, int w, int h) {
		Text.fillPixels(g, this.pixelStrip, x, y, w, h, true);
	}

	/**
	 * The longer screen side, so pixel strips fit in either orientation.
	 */
	private int screenSpan() {
		return Math.max(this.getWidth(), this.getHeight());
	}

	/**
	 * Derives every size from the canvas: list column 3/5 of the width, header bottom the lower of
	 * the corner image and bar plus two lines, item panel down to the caption strip. maxRows fits
	 * rows of lineHeight + 2 after 3 pixels of padding: an itemHeight of 123 and a 10-pixel line
	 * give 10 rows. The roster uses a 40-pixel side column and a list of the rest less 6.
	 */
	private void layout(int topColor, int bottomColor) {
		this.baseItemWidth = this.getWidth() * 3 / 5;
		this.background = this.makeBackdrop(topColor, bottomColor);

		this.headerBottom = Math.max(Text.cornerImage.getHeight(), this.barImage.getHeight() + 2 * Text.lineHeight());
		this.itemHeight = this.getHeight() - this.headerBottom
				- this.barImage.getHeight() - 4 - Text.fontHeight - 6;

		this.pixelStrip = HudRenderer.createPixels(6908265, this.screenSpan() - 6, 1, 114);
		this.maxRows = (this.itemHeight - 3) / (Text.lineHeight() + 2);

		this.panelHeight = this.getHeight() - 2 * (this.barImage.getHeight() + 4 + Text.fontHeight);
		this.panelY = (this.getHeight() - this.panelHeight) / 2;
		this.sidePixels = HudRenderer.createPixels(6908570, 40, 1, 153);

		this.listWidth = this.getWidth() - 40 - 6;
		this.listHeight = this.panelHeight - 6;
		this.listPixels = HudRenderer.createPixels(6908265, this.listWidth, 1, 114);
		this.maxRowsAlt = (this.listHeight - 3) / Text.lineHeight();

		// The canvas size is also stored in SceneRenderer's static fields.
		SceneRenderer.screenWidth = this.getWidth();
		SceneRenderer.screenHeight = this.getHeight();

		// When the menu is already running, as after a rotation toggle, the popup is placed again
		// and the current state is re-entered with the new sizes.
		if (this.renderer != null) {
			this.popupWidth = this.getWidth() - 3 - this.baseItemWidth;
			this.popupHeight = this.popupWidth;
			this.renderer.setBackground(this.popupWidth, this.popupHeight,
					this.getWidth() - this.popupWidth,
					this.getHeight() / 2 - this.popupHeight / 2, this.buildBackdrop());
			this.enterState(this.screenState);
		}
	}

	/**
	 * Picks a random race type, car and track for quick start; >>> 1 clears the sign bit so each
	 * modulo gives 0..n-1. Type 5 becomes type 2 so that no second car is needed. Drag strip types
	 * 1 and 7 draw from drag strips and run forward, while circuits keep the current
	 * reverseDirection.
	 */
	private void pickQuickRace() {
		this.gameType = 0;
		String[] types = this.midlet.saveData.typeNames();
		this.raceType = GameState.typeFromName(types[(Text.random.nextInt() >>> 1) % types.length], false);
		if (this.raceType == 5)
			this.raceType = 2;

		this.firstCar = (Text.random.nextInt() >>> 1) % this.midlet.saveData.countCars();

		String[] tracks;
		if (this.raceType == 1 || this.raceType == 7) {
			tracks = this.midlet.saveData.dragStripNames();
			this.midlet.reverseDirection = false;
		} else
			tracks = this.midlet.saveData.circuitNames();

		int pick = GameState.positionFromTitle(tracks[(Text.random.nextInt() >>> 1) % tracks.length]);
		this.trackIndex = GameState.levelIndexOf(pick);
		this.areaIndex = GameState.groupIndexOf(pick);
	}
}
