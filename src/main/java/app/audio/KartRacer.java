/*
 * Simulates one kart on a track in fixed-point arithmetic: steering, drifting, speed and gears,
 * boost, wall and kart contact, and lap and split tracking. The constructor loads track paths into
 * sensors, reads stats and upgrades, then reset places the kart at the start. Each update reads
 * RaceCanvas input, moves the kart, resolves wall hits, shifts gears and checks the start line;
 * steer is a separate waypoint-following heading update. The positions array holds the previous
 * and current point and is shared by the crossing tests, handleWallHit and moveWithCollision, so
 * savePosition must run before each move. Results go to SceneRenderer for drawing and to
 * RaceScreen and GameMidlet for laps, messages and sounds.
 */
package app.audio;

import unnamed.GameMidlet;

public class KartRacer {
	/**
	 * Boost fuel capacity per level given to setBoostLevel; level 0 gives no fuel and clears
	 * hasBoost.
	 */
	private static final int[] boostTable = { 0, FixedMath.toFixed(15), FixedMath.toFixed(30), FixedMath.toFixed(50) };
	/**
	 * Per-gear factor used by computeSpeedGain, indexed by gearIndex - 1; its length of 5 sets
	 * gearCount.
	 */
	private static final int[] tractionTable = { FixedMath.floatToFixed(4f), FixedMath.floatToFixed(2.6f), FixedMath.floatToFixed(1.8f), FixedMath.floatToFixed(1.4f), FixedMath.floatToFixed(0.84f) };
	/**
	 * Speed cap for gears 1 to 4, read by updateSpeedLimit; the top gear uses maxSpeed instead.
	 */
	private static final int[] gearSpeeds = { FixedMath.toFixed(8), FixedMath.toFixed(14), FixedMath.toFixed(20), FixedMath.toFixed(27) };
	/**
	 * Zone values set by updateZone and tested by isInLeftZone and isInRightZone.
	 */
	public static int STATE_NORMAL = 0;
	public static int STATE_LEFT = 1;
	public static int STATE_RIGHT = 2;

	/**
	 * Speed a kart must exceed before a held left or right key starts a drift.
	 */
	private static final int minBrakeSpeed = FixedMath.floatToFixed(4f);
	/**
	 * Deceleration used while the braking flag is set and no brake key is held.
	 */
	public static final int brakeDecel = -FixedMath.floatToFixed(60f);
	public static final int minSpeed = FixedMath.toFixed(0);
	private static final int boostDrain = FixedMath.floatToFixed(5f);
	public static final int startOffset = FixedMath.floatToFixed(4f);
	public static final int dragCoef = FixedMath.floatToFixed(2.85f);
	
	public static final int sensorRange = FixedMath.floatToFixed(1000f);
	public static final int maxSteer = FixedMath.floatToFixed(5f);
	public static final int steerSpeedThreshold = FixedMath.floatToFixed(15f);
	public static final int steerStep = FixedMath.floatToFixed(1f);
	/**
	 * Speed in currentSpeed units at which computeTargetSpeed gives full acceleration; also the
	 * reference for checkGearShift.
	 */
	public static final int targetSpeed = FixedMath.floatToFixed(5500f);
	public static final int minSpeedFactor = FixedMath.floatToFixed(0.55f);
	public static final int gripScale = FixedMath.floatToFixed(0.33f);
	public static final int gearScale = FixedMath.floatToFixed(3.42f);
	/**
	 * Ceiling for computeSpeedGain and divisor for getSpeedPercent.
	 */
	public static final int speedCap = FixedMath.floatToFixed(9000f);
	/**
	 * Auto-shift thresholds, compared with currentSpeed in update.
	 */
	public static final int upshiftSpeed = FixedMath.floatToFixed(6000f);
	public static final int downshiftSpeed = FixedMath.floatToFixed(3500f);
	public static final int shiftTolerance = FixedMath.floatToFixed(350f);
	public static final int gearCount = tractionTable.length;
	private static final int sensorOffset = FixedMath.toFixed(0);
	public SceneRenderer scene;
	public RaceCanvas input;
	public RaceScreen race;
	public GameMidlet midlet;
	public TrackPath[] sensors;
	/**
	 * Holds previous x, previous y, current x, current y; read as one move segment by the crossing
	 * tests and the wall projection.
	 */
	public int[] positions;
	/**
	 * Split times, three per lap; allocated only when catch-up is enabled, otherwise null.
	 */
	public int lapRecords[];
	/**
	 * Filled by TrackPath.project; handleWallHit reads the contact point from entries 0 and 1 and
	 * the surface angle from entry 6.
	 */
	public int hitBuf[];
	public int[] transform;
	/**
	 * Start and end of the push path tested against the walls in moveWithCollision.
	 */
	public int[] probeSegment;
	public int[] sensorOut;
	public int objectId;
	public int posX;
	public int posY;
	public int deltaX;
	public int deltaY;
	public int angle;
	public int yaw;
	public int roll;
	public int wheelX;
	public int wheelZ;
	public int speed;

	/**
	 * Index of the point on sensors[2] that steer heads for.
	 */
	public int sensorIndex;
	/**
	 * Laps credited; rises only when a forward crossing happens while progress equals it.
	 */
	public int checkpoint;
	/**
	 * Net start-line crossings, +1 forward and -1 backward, applied in updateProgress.
	 */
	public int progress;
	/**
	 * Nearest point on sensors[3]; with sideSign it orders karts in isAheadOf.
	 */
	public int segIndex;
	public int segOffset;
	public int sideSign;
	public int prevSegValue;
	/**
	 * Consecutive updateProgress calls with wrongWay set.
	 */
	private int stuckCounter;
	public int trackPos;
	private int zone;
	private int boostFuel;
	private int boostMax;
	public int bestLap;
	/**
	 * Running lap time: dt is added each in-race frame, or subtracted in race type 3; cleared when
	 * a lap is credited.
	 */
	public int distance;
	public int idleTicks;

	public int carIndex;
	public int aiAccel;
	/**
	 * Extra visual yaw while drifting, added to angle when the model is rotated; held within
	 * ±MAX_SLIDE.
	 */
	public int slideOffset;
	public int steerDir;
	public int raceType;
	public int gearIndex;
	/**
	 * Speed derived from speed and gear by computeSpeedGain; drives auto-shift, the HUD percent
	 * and the acceleration curve.
	 */
	public int currentSpeed;
	public int tuningTier;
	public int maxSpeed;
	public int accel;
	public int speedLimit;
	/**
	 * Rises by one per drifting frame up to 5 and falls by one otherwise; isSlipping is true at 5.
	 */
	public int slipStreak;
	public boolean frozen;
	private boolean wrongWay;
	public boolean crossedForward;
	public boolean crossedBackward;
	public boolean boosting;
	private boolean isAiCar;
	public boolean braking;
	public boolean stalled;
	public boolean hasBoost;
	public boolean autoShift;
	public boolean nearWall;
	public boolean raceActive;
	public boolean slipping;
	public boolean steering;
	public boolean inputApplied;

	/**
	 * Order matters: race must be set before createSensors builds path names from it, and sensors
	 * and positions must exist before reset and setFrozen use them. Karts flagged isAiCar skip
	 * upgrades; race types 1 and 7 start with manual shifting and the rest with auto shift. The
	 * gear starts at 1, so speedLimit begins at gearSpeeds[0].
	 */
	public KartRacer(GameMidlet midlet, SceneRenderer renderer, RaceCanvas input, RaceScreen screen,
			int mode, int objId, int carType) {
		// Initialize object references and identifiers
		this.midlet = midlet;
		this.scene = renderer;
		this.input = input;
		this.race = screen;
		this.objectId = objId;
		this.carIndex = carType;
		this.raceType = mode;
		// Check if this is an AI-controlled car
		this.isAiCar = this instanceof PlayerKart;
		// Initialize buffers
		probeSegment = new int[4];
		sensorOut = new int[2];
		// Set up sensor paths on the track
		createSensors();
		// Load stats from tuning tables
		maxSpeed = TuningTables.TOP_SPEEDS[carIndex];
		accel = TuningTables.ACCELERATIONS[carIndex];
		// Apply upgrades only for human-controlled cars
		if (!isAiCar) {
			applyUpgrades(carIndex);
		}
		// Initialize collision buffers
		hitBuf = new int[10];
		positions = new int[4];
		// Reset physics state
		reset();
		// Begin in active/driving state
		setFrozen(false);
		gearIndex = 1;
		updateSpeedLimit();
		if ((raceType == 1) || (raceType == 7)) {
			autoShift = false;
		} else {
			autoShift = true;
		}
	}
	/**
	 * Gears 1 to gearCount - 1 take gearSpeeds[gearIndex - 1], and gear gearCount takes maxSpeed;
	 * e.g. gear 2 gives toFixed(14) and gear 5 gives maxSpeed. gearIndex must be at least 1.
	 */
	public final void updateSpeedLimit() {
		if (gearIndex < gearCount) {
			speedLimit = gearSpeeds[gearIndex - 1];
		} else {
			speedLimit = maxSpeed;
		}
	}
	/**
	 * Makes update use brakeDecel and blocks steering input; setFrozen also re-aims at the next
	 * waypoint.
	 */
	public final void startBraking() {
		braking = true;
		setFrozen(true);
	}
	public final void releaseBrake() {
		braking = false;
		setFrozen(false);
	}
	/**
	 * Slot is split i plus lap times 3, as written by recordLapTime; lapRecords is null when
	 * catch-up is disabled.
	 */
	public final int getLapTime(int slot) {
		return lapRecords[slot];
	}
	/**
	 * Places the kart at point 0 of sensors[2], offset sideways by startOffset with the sign
	 * chosen by isAiCar, and fills both halves of positions with it so the first crossing test
	 * sees no movement. Progress starts at -1 outside race types 1 and 7, so the first forward
	 * crossing only lifts progress to 0 and credits no lap; in types 1 and 7 it starts at 0 and
	 * that crossing raises checkpoint to 1. lapRecords is kept once allocated.
	 */
	public final void reset() {
		// Initialize basic state
		slipping = false;
		raceActive = true;
		braking = false;
		// AI karts start frozen, player driver begins active
		setFrozen(isAiCar);
		// Hide nitro flame effect
		scene.setFlameVisible(objectId, false);
		// Position tracker for start line
		int[] startPos = new int[2];
		// Reset physics values
		currentSpeed = 0;
		zone = STATE_NORMAL;
		steerDir = 0;
		// Set initial heading (mirrored for reverse-start races)
		angle = race.mirrored ? 0 : 737280;
		yaw = 0;
		slideOffset = 0;
		// Apply initial rotations
		scene.setRotation(objectId, roll, -4096, 0, 0);
		scene.setRotation(objectId, angle, 0, 4096, 0);
		scene.setRotation(objectId, yaw, 0, 0, 4096);
		// Get start position from sensor
		sensors[2].getPoint(0, startPos);
		// Lane offset: AI karts (+), player kart (-)
		setPosition(startPos[0] + (isAiCar ? startOffset : -startOffset), startPos[1]);
		// Locate nearest points on tracking sensors
		sensors[1].findNearest(posX, posY);
		sensors[0].findNearest(posX, posY);
		// Initialize position history buffer
		for (int i = 0; i < positions.length; i += 2) {
			positions[i] = posX;
			positions[i + 1] = posY;
		}
		// Prepare lap time recording
		allocateLapRecords();
		// Reset timers and lap counts
		sensorIndex = 1;
		// wheelX and wheelZ come from the model's node offset and must be read before
		// buildTransform uses them.
		wheelX = scene.getNodeOffset(objectId)[0];
		wheelZ = scene.getNodeOffset(objectId)[2];
		buildTransform();
		speed = 0;
		bestLap = 0;
		distance = 0;
		checkpoint = 0;
		// Set initial progress marker based on race mode
		if ((raceType == 1) || (raceType == 7)) {
			progress = 0;
		} else {
			progress = -1;
		}
		// Initialize segment tracking
		segIndex = sensors[3].findNearest(posX, posY);
		// These seed the wrong-way comparison in updateProgress; prevSegValue is measured to the
		// last point, which updateProgress treats as the predecessor of point 0.
		segOffset = sensors[3].distanceOrMax(segIndex, posX, posY);
		int lastIdx = sensors[3].pointCount - 1;
		prevSegValue = sensors[3].distanceOrMax(lastIdx, posX, posY);
		// Clear collision state
		stuckCounter = 0;
		wrongWay = false;
		crossedForward = false;
		crossedBackward = false;
		boosting = false;
	}
	/**
	 * Returns speed times dragCoef as an integer; while boosting, speed is first raised by its
	 * SMALL_FIXED share, matching the extra distance update adds during boost.
	 */
	public final int computeDrag() {
		if (boosting) {
			int speedBase = speed + FixedMath.mulFixed(speed, FixedMath.SMALL_FIXED);
			return FixedMath.toInt(FixedMath.mulFixed(speedBase, dragCoef));
		} else {
			return FixedMath.toInt(FixedMath.mulFixed(speed, dragCoef));
		}
	}
	/**
	 * level must be 0 to 3; the fuel is refilled to the new capacity.
	 */
	public final void setBoostLevel(int level) {
		boostMax = boostTable[level];
		boostFuel = boostMax;
		hasBoost = level != 0;
	}
	/**
	 * Order each frame: turning and drift input, acceleration, clamp to minSpeed..speedLimit, save
	 * the old point, move along angle, resolve walls, recompute currentSpeed and shift, then test
	 * the start line. The lap check runs before updateProgress because updateProgress changes
	 * progress, which the check compares with checkpoint. While frozen no turning happens, but
	 * acceleration and movement still run.
	 */
	public void update(int dt, boolean inRace) {
		// Drift direction: -1 = left, +1 = right
		int driftDir = 0;
		// Brake and boost input flags
		int brakeOn = 0;
		int boostOn = 0;
		// Reset per-frame steering flags
		steering = false;
		inputApplied = false;
		if (inRace) {
			// idleTicks counts in-race frames and is cleared by wall and kart contact.
			idleTicks++;
			// Race type 3 counts distance down instead of up.
			if (raceType == 3) {
				distance -= dt;
			} else {
				distance += dt;
			}
		}
		int turnAmount;
		if (!frozen) {
			// --- Handbrake drift right ---
			if (input.isActionHeld(RaceCanvas.INPUT_RIGHT) && inRace) {
				// Holding the key against the current slide unwinds it at SLIDE_CANCEL_RATE while
				// turning angle by the same amount, so angle + slideOffset stays put; a new drift
				// can only start once the slide reaches 0.
				if (slideOffset > 0) {
					// Already drifting right — rotate back toward zero to cancel
					turnAmount = FixedMath.mulFixed(TuningTables.SLIDE_CANCEL_RATE, dt);
					slideOffset -= turnAmount;
					if (slideOffset <= 0) {
						slideOffset = 0;
						slipStreak = 0;
					}
					angle = FixedMath.normalizeAngle(angle + turnAmount);
					inputApplied = true;
				} else if (slideOffset <= 0 && speed > minBrakeSpeed) {
					// Initiate left drift
					driftDir = -1;
					steering = true;
				}
			}
			// --- Handbrake drift left ---
			else if (input.isActionHeld(RaceCanvas.INPUT_LEFT) && inRace) {
				// Mirror of the right-key branch with signs swapped.
				if (slideOffset < 0) {
					// Already drifting left — rotate back toward zero to cancel
					turnAmount = FixedMath.mulFixed(TuningTables.SLIDE_CANCEL_RATE, dt);
					slideOffset += turnAmount;
					if (slideOffset >= 0) {
						slideOffset = 0;
						slipStreak = 0;
					}
					angle = FixedMath.normalizeAngle(angle - turnAmount);
					inputApplied = true;
				} else if (slideOffset >= 0 && speed > minBrakeSpeed) {
					// Initiate right drift
					driftDir = 1;
					steering = true;
				}
			}
			// --- Active steering input ---
			if (steering) {
				// Rotate car heading toward drift direction
				turnAmount = FixedMath.mulFixed((driftDir * TuningTables.TURN_RATES[carIndex]), dt);
				angle = FixedMath.normalizeAngle(angle + turnAmount);
				// Bank the body visually during drift
				if (driftDir == 1) {
					// The lean grows only above steerSpeedThreshold and stops at ±maxSteer, one
					// steerStep per frame; with both in the same fixed units, five drifting frames
					// reach the limit.
					if ((yaw < maxSteer) && (speed > steerSpeedThreshold)) {
						yaw += steerStep;
					}
				} else {
					if ((yaw > -maxSteer) && (speed > steerSpeedThreshold)) {
						yaw -= steerStep;
					}
				}
				// Increase slip streak, cap at 5
				slipStreak++;
				if (slipStreak > 5) {
					slipStreak = 5;
				}
			}
			// --- No steering input: recover from lean and slip ---
			else {
				// Level the body toward zero yaw
				if (yaw < 0) {
					// The lean returns one steerStep per frame and lands exactly on 0, since it
					// only ever moves in whole steps.
					yaw += steerStep;
				} else if (yaw > 0) {
					yaw -= steerStep;
				}
				// Reduce slip streak
				if (slipStreak > 0) {
					slipStreak--;
				}
			}
		}

		// Apply current yaw bank to scene renderer
		scene.setRotation(objectId, yaw, 0, 0, 4096);
		// --- Brake and boost input ---
		if (input.isActionHeld(RaceCanvas.INPUT_DOWN) || input.isActionHeld(RaceCanvas.INPUT_BUTTON_B)) {
			brakeOn = 1;
		}
		// Boost input counts only during a race and while no player respawn is pending.
		if ((input.isActionHeld(RaceCanvas.INPUT_FIRE) || input.isActionHeld(RaceCanvas.INPUT_BUTTON_A)) && inRace && !race.isPlayerRespawnPending()) {
			boostOn = 1;
		}
		// --- Apply drift slide rotation ---
		applySlide(dt, driftDir);
		// --- Skid sound trigger ---
		if (isSlipping()) {
			// The skid sound plays once when slipping starts, not every frame; the flag clears
			// when slipStreak drops below 5.
			if (!slipping) {
				slipping = true;
				midlet.playSound(6);
			}
		} else {
			slipping = false;
		}
		// A held brake key wins over the braking flag, which wins over normal acceleration; the
		// chosen rate is scaled by dt below.
		int accelResult;
		// --- Command acceleration ---
		if (brakeOn != 0) {
			accelResult = TuningTables.BRAKE_DECELERATIONS[carIndex];
		} else if (braking) {
			accelResult = brakeDecel;
		} else {
			// Uses last frame's currentSpeed, so acceleration follows the gear-scaled speed rather
			// than raw speed.
			accelResult = computeTargetSpeed(currentSpeed);
		}
		// Scale acceleration by dt and apply to speed
		speed += FixedMath.mulFixed(accelResult, dt);
		// --- Clamp speed ---
		speed = Math.min(speedLimit, speed);
		// With minSpeed at 0, braking stops the kart without reversing it.
		speed = Math.max(minSpeed, speed);
		// --- Bonus speed (player only): the turbo cheat adds extra speed ---
		if (!isAiCar && input.turboOn && !braking && !stalled) {
			// The bonus is added after the clamp, so this frame's move may exceed speedLimit; the
			// next frame clamps again.
			int bonus = FixedMath.mulFixed(speed, FixedMath.QUARTER_FIXED);
			speed += bonus;
		}
		// Backup current position before acting
		savePosition();
		// Calculate distance to move this frame
		int moveDist = FixedMath.mulFixed(speed, dt);
		// --- Nitro boost increases the distance moved ---
		if (boostOn != 0) {
			// applyBoost may switch boosting on or off, so boosting is read after the call.
			applyBoost(dt);
			if (boosting) {
				// Multiply by boost coefficient for actual speed increase
				moveDist += FixedMath.mulFixed(moveDist, FixedMath.SMALL_FIXED);
			}
		} else {
			stopBoost();
		}
		// Calculate new position
		deltaX = FixedMath.mulFixed(moveDist, FixedMath.sinFixed(angle, true));
		deltaY = FixedMath.mulFixed(moveDist, FixedMath.cosFixed(angle, true));
		posX += deltaX;
		posY += deltaY;
		// The new point goes in the second half of positions, completing the segment handleWallHit
		// tests.
		positions[2] = posX;
		positions[3] = posY;
		// Check for wall collision
		if (handleWallHit()) {
			idleTicks = 0;
			// Store position after wall bounce
			positions[2] = posX;
			positions[3] = posY;
		}
		// --- Recompute speed from physics model for gear/HUD ---
		currentSpeed = computeSpeedGain(speed, gearIndex);
		// --- Auto gear shifting ---
		if (autoShift) {
			// At most one gear change per frame. For the same speed, an upshift scales
			// currentSpeed by the traction ratio, e.g. gear 4 to 5 turns 6000 into 6000 × 0.84 /
			// 1.4 = 3600, still above downshiftSpeed, so the next frame does not shift back.
			if ((gearIndex < gearCount) && (currentSpeed >= upshiftSpeed)) {
				// Upshift — accelerating, raise gear for more speed headroom
				gearIndex++;
				updateSpeedLimit();
			} else if ((gearIndex > 1) && (currentSpeed <= downshiftSpeed)) {
				// Downshift — slowing down, lower gear
				gearIndex--;
				updateSpeedLimit();
			}
		}
		// Update scene renderer with new world position
		scene.setPosition(objectId, posX, 0, posY);
		// Apply slide angle as yaw rotation during drift
		scene.setRotation(objectId, angle + slideOffset, 0, 4096, 0);
		// Check lap/checkpoint crossings
		crossedForward = hasCrossedForward();
		crossedBackward = hasCrossedBackward();

		// A backward crossing drops progress below checkpoint, so the next forward crossing earns
		// no lap and only restores it. bestLap keeps the smallest lap distance, with 0 meaning
		// none yet.
		if (crossedForward && (progress == checkpoint)) {
			checkpoint++;
			if ((bestLap == 0) || ((bestLap > 0) && (distance < bestLap))) {
				bestLap = distance;
			}
			if ((race.raceType == 3)
					|| ((race.raceType == 1)
							|| (race.raceType == 7))) {
				if (checkpoint < race.laps) {
					// Continue racing — reset distance for next lap
					distance = 0;
				}
				// On last lap, distance keeps accumulating
			} else {
				distance = 0;
			}
			race.onLapCompleted();
		}
		// Update race progress (segment, side, wrong-way detection)
		updateProgress();
		// Update zone detection from the left/right sensors
		updateZone();
	}
	/**
	 * Follows the points of sensors[2]. Within WAYPOINT_REACH the target advances, wrapping to 0;
	 * in race type 1 that wrap clears raceActive. The turn toward the ideal heading is at most
	 * TURN_RATES times dt and never more than the remaining error, so it cannot overshoot; inside
	 * STEER_DEAD_ZONE steerDir is 0.
	 */
	public final void steer(int dt) {
		sensors[2].getPoint(sensorIndex, sensorOut);
		int idealHeading = FixedMath.angleFromRatio(posX - sensorOut[0], sensorOut[1] - posY);
		int ptDist;
		if ((ptDist = sensors[2].distanceOrMax(sensorIndex, posX, posY)) < TuningTables.WAYPOINT_REACH) {
			sensorIndex = (sensorIndex + 1) % sensors[2].pointCount;
			if ((raceType == 1) && (sensorIndex == 0)) {
				raceActive = false;
			}
		}
		// 1474560 acts as the full turn here and 737280 is half of it; a larger difference is
		// folded to the short way round, e.g. 1400000 becomes 74560.
		int headingError = FixedMath.normalizeAngle(angle) - (1474560 - Math.abs(idealHeading));
		int angleDiff = Math.abs(headingError);
		if (angleDiff > 737280) {
			angleDiff = 1474560 - angleDiff;
		}
		nearWall = false;
		if (raceActive) {
			if (Math.abs(angleDiff) >= TuningTables.STEER_DEAD_ZONE) {
				// Errors beyond half a turn steer opposite to smaller errors of the same sign,
				// picking the shorter rotation.
				if (headingError < -737280) {
					steerDir = -1;
				} else if (headingError < 0) {
					steerDir = +1;
				} else if (headingError > 737280) {
					steerDir = +1;
				} else if (headingError > 0) {
					steerDir = -1;
				}
				// Limit turn speed
				int maxTurn = Math.min(FixedMath.mulFixed(TuningTables.TURN_RATES[carIndex], dt), Math.abs(angleDiff));
				// Apply small rotation toward ideal heading
				int rotAmount = FixedMath.mulFixed(FixedMath.toFixed(steerDir), maxTurn);
				angle += rotAmount;
				angle = FixedMath.normalizeAngle(angle);
				// nearWall is cleared each call and set only when the raw error exceeds the
				// threshold for tuningTier.
				if (Math.abs(headingError) > TuningTables.WALL_HEADING_ERRORS[tuningTier]) {
					nearWall = true;
				}
			} else {
				steerDir = 0;
			}
		}
	}
	/**
	 * While steering, slideOffset grows by SLIDE_RATE times dt in the drift direction, clamped to
	 * ±MAX_SLIDE. Otherwise, unless a key unwound it this frame, the slide returns toward 0 and
	 * angle moves by the same step, so the drawn heading angle + slideOffset stays put while the
	 * real heading catches up. Example: slide 300 with step 200 gives angle +200 and slide 100,
	 * then angle +100 and slide 0.
	 */
	private void applySlide(int dt, int dir) {
		// Accumulate slide angle while drifting
		if (steering) {
			// Accumulate slide angle in drift direction
			int delta = FixedMath.mulFixed((dir * TuningTables.SLIDE_RATE), dt);
			slideOffset = slideOffset + delta;
			// Clamp to max slide angle
			if (slideOffset < -TuningTables.MAX_SLIDE) {
				slideOffset = -TuningTables.MAX_SLIDE;
				return;
			}
			if (slideOffset > TuningTables.MAX_SLIDE) {
				slideOffset = TuningTables.MAX_SLIDE;
				return;
			}
		}
		// Return the slide back into the heading
		// Only runs when player is NOT actively steering during drift
		else if ((slideOffset != 0) && !inputApplied) {
			int returnAmount = FixedMath.mulFixed(TuningTables.SLIDE_RATE, dt);
			if (slideOffset > 0) {
				// Drifting right — rotate back toward zero
				int returnStep = Math.min(Math.abs(slideOffset), returnAmount);
				angle = (angle + returnStep);
				slideOffset = slideOffset - Math.min(Math.abs(slideOffset), returnAmount);
			} else {
				// Drifting left — rotate back toward zero
				int returnStep = Math.min(Math.abs(slideOffset), returnAmount);
				angle = (angle - returnStep);
				slideOffset = slideOffset + Math.min(Math.abs(slideOffset), returnAmount);
			}
		}
	}
	/**
	 * Parametric test of (x1,y1)-(x2,y2) against (x3,y3)-(x4,y4), done in float. ua and ub give
	 * where the lines meet along each segment; both within 0 to 1 inclusive means the segments
	 * meet, touching endpoints included. A zero denominator, from parallel or collinear segments,
	 * returns false. Example: (0,0)-(2,2) against (0,2)-(2,0) gives denominator -8 and ua = ub =
	 * 0.5, so true.
	 */
	public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		float x1f = FixedMath.toFloat(x1);
		float x2f = FixedMath.toFloat(x2);
		float x3f = FixedMath.toFloat(x3);
		float x4f = FixedMath.toFloat(x4);
		float y1f = FixedMath.toFloat(y1);
		float y2f = FixedMath.toFloat(y2);
		float y3f = FixedMath.toFloat(y3);
		float y4f = FixedMath.toFloat(y4);
		
		// Calculate denominator
		float denominator = (y4f - y3f) * (x2f - x1f) - (x4f - x3f) * (y2f - y1f);
		
		// Lines are parallel or coincident
		if (denominator == 0f) {
			return false;
		}
		
		// Calculate intersection parameters (0 to 1 range if segments intersect)
		float ua = ((x4f - x3f) * (y1f - y3f) - (y4f - y3f) * (x1f - x3f)) / denominator;
		float ub = ((x2f - x1f) * (y1f - y3f) - (y2f - y1f) * (x1f - x3f)) / denominator;
		
		// Check if intersection point lies within both segments
		if (ua >= 0f && ua <= 1f && ub >= 0f && ub <= 1f) {
			return true;
		}
		
		return false;
	}
	/**
	 * Index 0 gives x and any other index gives y, so getPosition(2) in isAheadOf reads y.
	 */
	public final int getPosition(int idx) {
		switch (idx) {
		case 0:
			return posX;
		default:
			return posY;
		}
	}
	/**
	 * Also re-aims steer at the point after the nearest one on sensors[2], wrapping modulo
	 * pointCount; e.g. nearest point 19 of 20 gives sensorIndex 0. Every freeze or unfreeze,
	 * including brake changes and reset, re-targets this way.
	 */
	public final void setFrozen(boolean freeze) {
		frozen = freeze;
		sensors[2].resetNearest();
		sensorIndex = sensors[2].findNearest(posX, posY);
		sensorIndex = (sensorIndex + 1) % sensors[2].pointCount;
	}
	/**
	 * Index 0 gives x and any other index gives y of the point saved before the last move.
	 */
	public final int getPrevPosition(int idx) {
		switch (idx) {
		case 0:
			return positions[0];
		default:
			return positions[1];
		}
	}
	/**
	 * Writes only the current half of positions; the previous half is untouched, so a crossing
	 * test right after sees a segment from the old point.
	 */
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		scene.setPosition(objectId, posX, 0, posY);
		positions[2] = posX;
		positions[3] = posY;
	}
	/**
	 * Index 1 gives the heading; any other index gives the yaw lean, not the slide.
	 */
	public final int getRotation(int idx) {
		switch (idx) {
		case 1:
			return angle;
		default:
			return yaw;
		}
	}
	/**
	 * The gear is reset first so speedLimit matches gear 1, and every path is reset before reset()
	 * searches them again.
	 */
	public final void restart() {
		// Reset gear to starting gear and update speed limit.
		gearIndex = 1;
		updateSpeedLimit();

		// Reset all track sensors/paths.
		for (int i = sensors.length - 1; i >= 0; i--) {
			if (sensors[i] != null) {
				sensors[i].resetNearest();
			}
		}

		// Reinitialize racing state (positions, speed, lap data, etc.).
		reset();
	}
	/**
	 * Releases the track paths and drops references; afterwards any method that uses sensors,
	 * scene, race or positions cannot run, so this must be the last call.
	 */
	public final void dispose() {
		for (int t = sensors.length - 1; t >= 0; t--) {
			if (sensors[t] != null) {
				sensors[t].releasePoints();
				sensors[t] = null;
			}
		}
		sensors = null;
		scene = null;
		input = null;
		race = null;
		positions = null;
		hitBuf = null;
		probeSegment = null;
		sensorOut = null;
		lapRecords = null;
		System.gc();
	}
	/**
	 * Resolves contact with another kart at otherX, otherY. Speed is multiplied by a contact
	 * factor, lowered by SLOWER_CAR_CONTACT_SLOWDOWN when isPlayerFaster is false. The kart is
	 * then pushed CONTACT_PUSH along hitAngle unless that push path crosses either wall path, and
	 * turns by CONTACT_TURN with the sign chosen by isOutsideView.
	 */
	public final void moveWithCollision(int hitAngle, int otherX, int otherY, boolean isPlayerFaster) {
		int moved = 0;
		int nearWall = 0;
		// The current point becomes the previous one, so positions describes the push from here.
		System.arraycopy(positions, 2, positions, 0, 2);
		idleTicks = 0;
		// Collisions remove some speed, a bit more when this is not the faster kart.
		if (isAiCar) {
			// Slow the AI kart based on tuning tier and whether it is the faster kart
			int baseGripFactor = TuningTables.AI_CONTACT_SLOWDOWNS[tuningTier];
			if (!isPlayerFaster) {
				baseGripFactor -= TuningTables.SLOWER_CAR_CONTACT_SLOWDOWN;
			}
			speed = FixedMath.mulFixed(speed, baseGripFactor);
		} else {
			// Player/kart slowdown during collision.
			int dragFactor = TuningTables.CONTACT_SLOWDOWN;
			if (!isPlayerFaster) {
				dragFactor -= TuningTables.SLOWER_CAR_CONTACT_SLOWDOWN;
			}
			speed = FixedMath.mulFixed(speed, dragFactor);
		}
		// Attempt to step the kart in the given direction.
		posX = positions[0];
		posY = positions[1];
		sensors[0].findNearest(posX, posY);
		sensors[1].findNearest(posX, posY);
		int stepX = FixedMath.mulFixed(TuningTables.CONTACT_PUSH, FixedMath.sinFixed(hitAngle, true));
		int stepY = FixedMath.mulFixed(TuningTables.CONTACT_PUSH, FixedMath.cosFixed(hitAngle, true));
		probeSegment[0] = posX;
		probeSegment[1] = posY;
		probeSegment[2] = posX + stepX;
		probeSegment[3] = posY + stepY;
		// Computed before any push, from the other kart's point.
		boolean moveBlocked = scene.isOutsideView(this, otherX, otherY);
		// If either sensor already intersects the proposed path, cancel movement.
		if (sensors[0].project(probeSegment, false, null)) {
			moved = 1;
		} else if (sensors[1].project(probeSegment, false, null)) {
			moved = 1;
		}
		// When blocked, the kart stays put but still loses speed.
		if (moved == 0) {
			posX += stepX;
			posY += stepY;
			scene.setPosition(objectId, posX, 0, posY);
			// Add a small corrective steer away from the hit direction (based on collision probe).
			angle += FixedMath.mulFixed(FixedMath.toFixed(moveBlocked ? -1 : 1), TuningTables.CONTACT_TURN);
			scene.setRotation(objectId, angle, 0, 4096, 0);
		}
		positions[2] = posX;
		positions[3] = posY;
		crossedForward = hasCrossedForward();
		crossedBackward = hasCrossedBackward();
		if (crossedForward && (progress == checkpoint)) {
			checkpoint++;
			if ((bestLap == 0)
					|| ((bestLap > 0) && (distance < bestLap))) {
				bestLap = distance;
			}
			// Unlike update, only race type 3 keeps distance running on the final lap here.
			if (race.raceType == 3) {
				if (checkpoint < race.laps) {
					distance = 0;
				}
			} else {
				distance = 0;
			}
			// The isAiCar flag picks which RaceScreen lap callback is called.
			if (isAiCar) {
				race.onRivalLapCompleted();
			} else {
				race.onLapCompleted();
			}
		}
		// a push over the line counts like a drive over it
		updateProgress();
	}
	/**
	 * Setting both equal arms the lap check, so the next forward crossing credits a lap.
	 */
	public final void setCheckpoint(int cp) {
		checkpoint = cp;
		progress = cp;
	}
	/**
	 * Race types 7 and 1 rank by y alone, smaller being ahead. Otherwise more start-line progress
	 * leads, then the later point on sensors[3], where point 0 counts as ahead of the last point
	 * across the wrap; a tie there goes to the lower sideSign. Equal karts are not ahead of each
	 * other.
	 */
	public final boolean isAheadOf(KartRacer other) {
		if ((raceType == 7)
				|| (raceType == 1)) {
			if (getPosition(2) < other.getPosition(2)) {
				return true;
			}
			return false;
		} else {
			if (progress != other.progress) {
				if (progress > other.progress) {
					return true;
				}
				return false;
			}
			if (segIndex != other.segIndex) {
				if ((segIndex == sensors[3].pointCount
						- 1)
						&& (other.segIndex == 0)) {
					return false;
				}
				if ((segIndex == 0)
						&& (other.segIndex == sensors[3].pointCount
								- 1)) {
					return true;
				}
				if (segIndex > other.segIndex) {
					return true;
				}
				return false;
			}
			if (other.sideSign > sideSign) {
				return true;
			}
			return false;
		}
	}
	/**
	 * Keeps the kart's place on sensors[3]. Moving to a higher point records a split. With no
	 * point change, wrongWay is set when the distance to the previous point shrank (reversed at
	 * point 0 in race types 7 and 1), and sideSign takes the matching sign of segOffset. Crossings
	 * then adjust progress, and more than 60 consecutive wrong-way calls show the message for
	 * karts without isAiCar.
	 */
	public final void updateProgress() {
		int newSegIndex;
		// segChanged is false only when the nearest point is 0, the old one is the last, and there
		// was no forward crossing; so a wrap to 0 is accepted only together with a forward
		// start-line crossing.
		boolean segChanged = (newSegIndex = sensors[3].findNearest(posX, posY)) == 0
				&& segIndex == sensors[3].pointCount - 1
				&& crossedForward;
		segChanged |= newSegIndex != 0 || segIndex != sensors[3].pointCount - 1;
		int newSegOffset;
		int newSegDist;
		if (newSegIndex != segIndex && segChanged) {
			boolean movedBackwards;
			if (!(movedBackwards = newSegIndex < segIndex)) {
				recordLapTime();
			}
			segIndex = newSegIndex;
			newSegOffset = sensors[3].distanceToPoint(
					segIndex, posX, posY);
			// The predecessor wraps: with 50 points, point 0's predecessor is 49.
			int idx = segIndex - 1;
			if (idx < 0) {
				idx = sensors[3].pointCount - 1;
			}
			newSegDist = sensors[3].distanceOrMax(idx, posX, posY);
			prevSegValue = newSegDist;
			segOffset = newSegOffset;
			if (movedBackwards) {
				sideSign = -segOffset;
			} else {
				sideSign = segOffset;
			}
		} else {
			newSegOffset = sensors[3].distanceToPoint(
					segIndex, posX, posY);
			int idx = segIndex - 1;
			if (idx < 0) {
				idx = sensors[3].pointCount - 1;
			}
			newSegDist = sensors[3].distanceOrMax(idx, posX, posY);
			if ((raceType != 7)
					&& (raceType != 1)
					|| (segIndex != 0)) {
				if (newSegOffset < segOffset) {
					if (newSegDist >= prevSegValue) {
						wrongWay = false;
						sideSign = segOffset;
					} else {
						wrongWay = true;
						sideSign = -segOffset;
					}
				} else {
					if (newSegDist >= prevSegValue) {
						wrongWay = false;
						sideSign = -segOffset;
					} else {
						wrongWay = true;
						sideSign = segOffset;
					}
				}
			} else {
				if (newSegOffset < segOffset) {
					if (newSegDist >= prevSegValue) {
						wrongWay = true;
						sideSign = -segOffset;
					} else {
						wrongWay = false;
						sideSign = segOffset;
					}
				} else {
					if (newSegDist >= prevSegValue) {
						wrongWay = true;
						sideSign = segOffset;
					} else {
						wrongWay = false;
						sideSign = -segOffset;
					}
				}
			}
		}
		if (crossedForward) {
			progress++;
		}
		if (crossedBackward) {
			progress--;
		}
		// These become the reference for the next frame's comparison.
		prevSegValue = newSegDist;
		segOffset = newSegOffset;
		if (wrongWay) {
			stuckCounter++;
		} else {
			stuckCounter = 0;
		}
		if (wrongWay
				&& (isAiCar == false)) {
			// Brief reversals show nothing; once the count passes 60 the message is sent again on
			// every further wrong-way call.
			if (stuckCounter > 60) {
				race.showMessage(Text
						.get(Text.WRONG_WAY),
						16777215);
			}
		}
	}
	/**
	 * True only on exactly the tenth point from the end, e.g. point 40 of 50; a frame that skips
	 * past it gives false.
	 */
	public final boolean isNearFinish() {
		if (segIndex == sensors[3].pointCount - 10) {
			return true;
		}
		return false;
	}
	/**
	 * Forward means the saved y is above the line and the current y below it (the other way when
	 * mirrored), with the current x strictly between leftBound and rightBound; a point exactly on
	 * the line counts on neither side.
	 */
	public final boolean hasCrossedForward() {
		if (race.mirrored) {
			if ((positions[1] < race.getStartLineY())
					&& (positions[3] > race
							.getStartLineY())
					&& (positions[2] > race.leftBound)
					&& (positions[2] < race.rightBound)) {
				return true;
			}
			return false;
		}
		if ((positions[1] > race.getStartLineY())
				&& (positions[3] < race.getStartLineY())
				&& (positions[2] > race.leftBound)
				&& (positions[2] < race.rightBound)) {
			return true;
		}
		return false;
	}
	/**
	 * The reverse direction of hasCrossedForward under the same x bounds, so at most one of them
	 * is true for a move.
	 */
	public final boolean hasCrossedBackward() {
		if (!race.mirrored) {
			if ((positions[1] < race.getStartLineY())
					&& (positions[3] > race
							.getStartLineY())
					&& (positions[2] > race.leftBound)
					&& (positions[2] < race.rightBound)) {
				return true;
			}
			return false;
		}
		if ((positions[1] > race.getStartLineY())
				&& (positions[3] < race.getStartLineY())
				&& (positions[2] > race.leftBound)
				&& (positions[2] < race.rightBound)) {
			return true;
		}
		return false;
	}
	/**
	 * Projects the previous-to-current segment against both wall paths; if both hit, the
	 * sensors[0] result wins since it writes hitBuf and edgeDelta last. The kart is put at the
	 * contact point plus WALL_PUSH along the surface angle, turned by WALL_TURN (sign flipped when
	 * not going forward) and slowed. For karts without isAiCar it also notifies the race, plays a
	 * sound and calls failRace.
	 */
	public final boolean handleWallHit() {
		int edgeDelta = 0;
		boolean hit = false;
		sensors[1].findNearest(posX, posY);
		sensors[0].findNearest(posX, posY);
		if (sensors[1].project(positions, true, hitBuf)) {
			hit = true;
			edgeDelta = FixedMath.mulFixed(FixedMath.toFixed(+1), TuningTables.WALL_TURN);
		}
		if (sensors[0].project(positions, true, hitBuf)) {
			hit = true;
			edgeDelta = FixedMath.mulFixed(FixedMath.toFixed(-1), TuningTables.WALL_TURN);
		}
		if (hit) {
			int surfaceAngle = FixedMath.normalizeAngle(hitBuf[6]);
			posX = hitBuf[0];
			posY = hitBuf[1];
			posX += FixedMath.mulFixed(TuningTables.WALL_PUSH, FixedMath.sinFixed(surfaceAngle, true));
			posY += FixedMath.mulFixed(TuningTables.WALL_PUSH, FixedMath.cosFixed(surfaceAngle, true));
			angle += race.isForward() ? edgeDelta : -edgeDelta;
			angle = FixedMath.normalizeAngle(angle);
			// The slowdown is |sin| of the angle between heading and surface, floored at 2048
			// (half of 4096), times WALL_SLOWDOWN; a hit with sin 4096 applies WALL_SLOWDOWN
			// fully, a grazing one half of it.
			int reflectInFactor = Math.max(2048, Math.abs(FixedMath.sinFixed(FixedMath.normalizeAngle(angle - surfaceAngle), true)));
			int reflectInDistance = FixedMath.mulFixed(reflectInFactor, TuningTables.WALL_SLOWDOWN);
			speed = FixedMath.mulFixed(speed, reflectInDistance);
			if (!isAiCar) {
				race.notifyCollision();
				midlet.playSound(4);
				race.failRace();
			}
		}
		return hit;
	}
	public final boolean isInLeftZone() {
		if (zone == STATE_LEFT) {
			return true;
		}
		return false;
	}
	public final boolean isInRightZone() {
		if (zone == STATE_RIGHT) {
			return true;
		}
		return false;
	}
	/**
	 * Called every frame without boost input, keeping the flame hidden.
	 */
	public final void stopBoost() {
		boosting = false;
		scene.setFlameVisible(objectId, boosting);
	}
	/**
	 * Must run before posX and posY change, so positions keeps the old point as the start of the
	 * move segment.
	 */
	public final void savePosition() {
		System.arraycopy(positions, 2, positions, 0, 2);
	}
	/**
	 * Reads four upgrade fields for this car from save data: fields 0 and 3 raise acceleration,
	 * fields 0, 1 and 2 raise top speed, each level adding a percent of the unmodified base via
	 * upgradeBonus; levels other than 1 to 3 add nothing. Example: maxSpeed 1000, field 0 at level
	 * 2 and field 2 at level 1 give 20 + 10 = 30, which addUpgradeBonus raises by the car's
	 * CAR_SPEED_BONUSES percent before adding it to maxSpeed.
	 */
	private void applyUpgrades(int idx) {
		int totalAccelPercent = 0;
		int totalSpeedPercent = 0;
		switch (GameScreen.extractBits(midlet.saveData.getUpgrade(idx), 0)) {
		case 1:
			totalAccelPercent += upgradeBonus(1.0f, accel);
			totalSpeedPercent += upgradeBonus(1.0f, maxSpeed);
			break;
		case 2:
			totalAccelPercent += upgradeBonus(2.0f, accel);
			totalSpeedPercent += upgradeBonus(2.0f, maxSpeed);
			break;
		case 3:
			totalAccelPercent += upgradeBonus(3.0f, accel);
			totalSpeedPercent += upgradeBonus(3.0f, maxSpeed);
			break;
		}
		int gripLevel = GameScreen.extractBits(midlet.saveData.getUpgrade(idx), 1);
		switch (gripLevel) {
		case 1:
			totalSpeedPercent += upgradeBonus(0.5f, maxSpeed);
			break;
		case 2:
			totalSpeedPercent += upgradeBonus(0.75f, maxSpeed);
			break;
		case 3:
			totalSpeedPercent += upgradeBonus(1.f, maxSpeed);
			break;
		}
		int dragLevel = GameScreen.extractBits(midlet.saveData.getUpgrade(idx), 2);
		switch (dragLevel) {
		case 1:
			totalSpeedPercent += upgradeBonus(1.0f, maxSpeed);
			break;
		case 2:
			totalSpeedPercent += upgradeBonus(2.0f, maxSpeed);
			break;
		case 3:
			totalSpeedPercent += upgradeBonus(3.0f, maxSpeed);
			break;
		}
		int boostLevel = GameScreen.extractBits(midlet.saveData.getUpgrade(idx), 3);
		switch (boostLevel) {
		case 1:
			totalAccelPercent += upgradeBonus(1.0f, accel);
			break;
		case 2:
			totalAccelPercent += upgradeBonus(2.0f, accel);
			break;
		case 3:
			totalAccelPercent += upgradeBonus(3.0f, accel);
			break;
		}
		int accelBonus = addUpgradeBonus(TuningTables.CAR_ACCEL_BONUSES[idx], totalAccelPercent);
		int speedBonus = addUpgradeBonus(TuningTables.CAR_SPEED_BONUSES[idx], totalSpeedPercent);
		accel += accelBonus;
		maxSpeed += speedBonus;
	}
	/**
	 * Returns baseValue plus upgradePercent percent of it, with 100 * 4096 as the fixed-point
	 * hundred; e.g. 5 percent on 200 gives 210.
	 */
	public static int addUpgradeBonus(float upgradePercent, int baseValue) {
		int percentFixed = FixedMath.floatToFixed(upgradePercent);
		int baseFixed = 100 * 4096;
		int normalizedPercent = FixedMath.divFixed(percentFixed, baseFixed);
		int extraBonus = FixedMath.mulFixed(normalizedPercent, baseValue);
		return baseValue + extraBonus;
	}
	/**
	 * Returns only the percent share, e.g. 2 percent of 1000 gives 20.
	 */
	public static int upgradeBonus(float upgradePercent, int baseValue) {
		int percentFixed = FixedMath.floatToFixed(upgradePercent);

		int basePercentFixed = 100 * 4096;
		int normalizedPercent = FixedMath.divFixed(percentFixed, basePercentFixed);
		int finalBonus = FixedMath.mulFixed(normalizedPercent, baseValue);
		return finalBonus;
	}
	/**
	 * Allocated once, three slots per lap from race.laps, and kept across resets.
	 */
	private void allocateLapRecords() {
		if (!RaceScreen.isCatchUpEnabled()) {
			return;
		}
		if (lapRecords == null) {
			lapRecords = new int[3 * race.laps];
		}
	}
	/**
	 * Records when the new point is a split point, pointCount / 3 times 0, 1 or 2; 90 points give
	 * 0, 30 and 60. The slot is i plus checkpoint times 3, and slots past the array end are
	 * skipped. An isAiCar kart stores its own distance only for split 0 and race.getDistance() for
	 * the others.
	 */
	private void recordLapTime() {
		if (!RaceScreen.isCatchUpEnabled()) {
			return;
		}
		// Check the three split points along the track
		for (int i = 0; i < 3; i++) {
			int checkpointTarget = (sensors[3].pointCount / 3) * i;
			int recordIdx = i + checkpoint * 3;
			if (recordIdx < lapRecords.length && checkpointTarget == segIndex) {
				if (isAiCar) {
					if (i == 0) {
						lapRecords[recordIdx] = distance;
					} else {
						lapRecords[recordIdx] = race.getDistance();
					}
				} else {
					lapRecords[recordIdx] = distance;
				}
				race.showSplitTime(isAiCar, recordIdx);
				break;
			}
		}
	}
	/**
	 * Reloads base stats for the new type, then applies the saved upgrades for it.
	 */
	public void setCarType(int type, boolean applyUpgrades) {
		carIndex = type;
		maxSpeed = TuningTables.TOP_SPEEDS[carIndex];
		accel = TuningTables.ACCELERATIONS[carIndex];
		applyUpgrades(carIndex);
	}
	/**
	 * Fixed-point fraction of speedCap, at most one because computeSpeedGain caps currentSpeed
	 * there.
	 */
	public final int getSpeedPercent() {
		return FixedMath.divFixed(currentSpeed, speedCap);
	}
	/**
	 * Remaining fuel as a fixed-point fraction of capacity; a zero capacity returns 0 before
	 * dividing.
	 */
	public final int getBoostPercent() {
		if (boostMax == 0) {
			return 0;
		}
		return FixedMath.divFixed(boostFuel, boostMax);
	}
	public final boolean isSlipping() {
		if (slipStreak >= 5) {
			return true;
		}
		return false;
	}
	/**
	 * Example: at 4000 the factor is (5500 − 1500) / 5500 ≈ 0.73; at 0 it is 0 and at 9000 about
	 * 0.36, so the 0.55 floor applies.
	 */
	public final int computeTargetSpeed(int speedIn) {
		// How far we are from the target speed: 0 at targetSpeed, growing with distance.
		int speedDiff = Math.abs(targetSpeed - speedIn);
		// Deviation normalized 0..1 (fixed): (targetSpeed - |targetSpeed - speedIn|) / targetSpeed
		int deviation = FixedMath.divFixed((targetSpeed - speedDiff), targetSpeed);
		// Clamp to min speed factor so acceleration never goes to zero.
		deviation = Math.max(deviation, minSpeedFactor);
		// Scale the acceleration by that factor.
		return FixedMath.mulFixed(accel, deviation);
	}
	/**
	 * Maps raw speed to gear-scaled speed: divide by gripScale, multiply by the gear's traction
	 * entry and by gearScale, then by 245760 and divide by 12867, capped at speedCap. Lower gears
	 * have larger entries, so the same speed reads higher in gear 1 (4.0) than gear 5 (0.84).
	 * gearIndex must be 1 to gearCount.
	 */
	public static int computeSpeedGain(int inputVel, int gearIndex) {
		int gripNorm = FixedMath.divFixed(inputVel, gripScale);
		// Scale by the gear's traction and the gear scale, then by fixed conversion factors.
		int gearTerm = FixedMath.mulFixed(gripNorm, tractionTable[gearIndex - 1]);
		int gearEff = FixedMath.mulFixed(gearTerm, gearScale);
		int gearEffWithUpgrade = FixedMath.mulFixed(gearEff, 245760);
		int ratio = FixedMath.divFixed(gearEffWithUpgrade, 12867);
		// Final clamp: never exceed speed cap.
		return Math.min(ratio, speedCap);
	}
	/**
	 * Shifts up one gear unless already at the top and grades the shift by the error measured
	 * before it: 3 if more than shiftTolerance above targetSpeed, 0 if more than that below, 1
	 * within it, and -1 when no shift happens. Example: currentSpeed 6000 gives error 500, over
	 * 350, so 3.
	 */
	public final int checkGearShift() {
		int speedError = currentSpeed - targetSpeed;
		if (gearIndex < gearCount) {
			gearIndex++;
			updateSpeedLimit();
			if (speedError > shiftTolerance) {
				return 3;
			}
			if (speedError < -shiftTolerance) {
				return 0;
			}
			return 1;
		}
		return -1;
	}
	/**
	 * Gear 1 is the floor.
	 */
	public final void shiftDown() {
		if (gearIndex > 1) {
			gearIndex--;
			updateSpeedLimit();
		}
	}
	/**
	 * Loads six paths named from area, track and direction: sensors[2] and sensors[3] share one
	 * name and serve steer and updateProgress, sensors[1] and sensors[0] are the wall paths moved
	 * by move and always use direction 1 in their names, and sensors[5] and sensors[6] feed
	 * updateZone.
	 */
	private void createSensors() {
		sensors = new TrackPath[7];
		sensors[2] = new TrackPath(race.areaId
				+ "_"
				+ race.trackId
				+ "_"
				+ race.getDirection()
				+ "_1", 2);
		sensors[1] = new TrackPath(race.areaId
				+ "_"
				+ race.trackId
				+ "_"
				+ 1
				+ "_2", 1);
		// With sensorOffset at zero both wall paths move by the same 10 * 1024.
		sensors[1].move(10 * 1024 + sensorOffset);
		sensors[0] = new TrackPath(race.areaId
				+ "_"
				+ race.trackId
				+ "_"
				+ 1
				+ "_3", 0);
		sensors[0].move(10 * 1024 - sensorOffset);
		sensors[3] = new TrackPath(race.areaId
				+ "_"
				+ race.trackId
				+ "_"
				+ race.getDirection()
				+ "_1", 8);
		sensors[5] = new TrackPath(race.areaId
				+ "_"
				+ race.trackId
				+ "_"
				+ race.getDirection()
				+ "_6", 6);
		sensors[6] = new TrackPath(race.areaId
				+ "_"
				+ race.trackId
				+ "_"
				+ race.getDirection()
				+ "_7", 7);
	}
	/**
	 * Builds four rows of (x, 0, z, 4096) from wheelX and wheelZ divided by 8192, with signs
	 * covering all four combinations of ±x and ±z.
	 */
	private void buildTransform() {
		transform = new int[16];
		transform[0] = FixedMath.divFixed(-wheelX, 8192);
		transform[1] = 0;
		transform[2] = FixedMath.divFixed(wheelZ, 8192);
		transform[3] = 4096;
		transform[4] = -transform[0];
		transform[5] = 0;
		transform[6] = transform[2];
		transform[7] = 4096;
		transform[8] = -transform[0];
		transform[9] = 0;
		transform[10] = -transform[2];
		transform[11] = 4096;
		transform[12] = transform[0];
		transform[13] = 0;
		transform[14] = -transform[2];
		transform[15] = 4096;
	}
	/**
	 * Without either zone path the zone is normal, and while wrongWay is set the zone keeps its
	 * old value. Otherwise being within sensorRange of sensors[5] gives right and of sensors[6]
	 * left, with left winning when both match.
	 */
	private void updateZone() {
		if ((sensors[5] == null) || (sensors[6] == null)) {
			zone = STATE_NORMAL;
			return;
		}
		if (!wrongWay) {
			zone = STATE_NORMAL;
			int idx = sensors[5].findNearest(posX, posY);
			int dist = sensors[5].distanceOrMax(idx, posX, posY);
			if (dist < sensorRange) {
				zone = STATE_RIGHT;
			}
			idx = sensors[6].findNearest(posX, posY);
			dist = sensors[6].distanceOrMax(idx, posX, posY);
			if (dist < sensorRange) {
				zone = STATE_LEFT;
			}
		}
	}
	/**
	 * Starting a boost shows the flame and, for karts without isAiCar, notifies the race and plays
	 * a sound; dt is zeroed on that first frame so fuel drains only from the next. Fuel then drops
	 * by dt times boostDrain each frame, and at 0 or below the boost stops and those karts see the
	 * empty message each frame the button stays held.
	 */
	public final void applyBoost(int dt) {
		if (boostFuel > 0) {
			if (!boosting) {
				boosting = true;
				dt = 0;
				scene.setFlameVisible(objectId, boosting);
				if (!(isAiCar)) {
					race.notifyCollision();
					midlet.playSound(3);
				}
			}
			boostFuel -= FixedMath.mulFixed(dt, boostDrain);
			scene.cycleFlameTexture(objectId);
		} else {
			stopBoost();
			if (!(isAiCar)) {
				race.showMessage(Text.get(Text.BOOST_EMPTY),16777215);
			}
		}
	}
}
