/*
 * Updates a kart's speed, steering and position on top of KartRacer. The constructor and
 * setCarType build maxSpeed from TuningTables bonuses, chosen by race type, car index and tuning
 * tier and applied one after another through addUpgradeBonus. update advances the kart one time
 * step: steering, speed integration and clamps, movement along its heading, wall handling, gear
 * changes, the scene update and lap counting. advanceAlongPath instead places the kart a given
 * distance along the sensors[3] path.
 */
package app.audio;

import unnamed.GameMidlet;

public final class PlayerKart extends KartRacer {
    public static final int BRAKE_DECELERATION = -FixedMath.floatToFixed(15.0f);

    public PlayerKart(GameMidlet midlet, SceneRenderer scene, RaceCanvas input, RaceScreen screen, int raceType, int objectId, int carType, int tuningTier) {
		super(midlet, scene, input, screen, raceType, objectId, carType);
        this.tuningTier = tuningTier;
        // This branch depends on race.raceType, not the raceType argument. The saved tier is used
        // only for the race's own car in game type 2; any other car gets tier 0.
        if (race.raceType == 5) {
            if (race.carId == carType && race.gameType == 2) {
                this.tuningTier = midlet.saveData.getTier(race.raceId);
            } else {
                this.tuningTier = 0;
            }
            maxSpeed = KartRacer.addUpgradeBonus(TuningTables.RELAY_SPEED_BONUSES[carIndex], maxSpeed);
        }
        // The order of the addUpgradeBonus calls is the order in which they reach maxSpeed. In a
        // drag race, a car index above race.carId uses column 0 of its row, and any other car uses
        // the column from race.getBoostLevel().
        if (raceType == 1) {
            if (race.carId < carIndex) {
                maxSpeed = KartRacer.addUpgradeBonus(TuningTables.DRAG_SPEED_BONUSES[carIndex][0], maxSpeed);
            } else {
                maxSpeed = KartRacer.addUpgradeBonus(TuningTables.DRAG_SPEED_BONUSES[carIndex][race.getBoostLevel()], maxSpeed);
            }
        } else if (raceType == 4) {
            maxSpeed = KartRacer.addUpgradeBonus(TuningTables.ELIMINATION_SPEED_BONUSES[carIndex], maxSpeed);
        } else {
            maxSpeed = KartRacer.addUpgradeBonus(-1.0f, maxSpeed);
            // In game type 2, the last race of a row adds 5.0 when it is the final, or the car's
            // BOSS_SPEED_BONUSES entry otherwise.
            if (race.gameType == 2 && midlet.saveData.isLastInRow(race.raceId)) {
                if (GameState.isFinal(race.raceId)) {
                    maxSpeed = KartRacer.addUpgradeBonus(5.0f, maxSpeed);
                } else {
                    maxSpeed = KartRacer.addUpgradeBonus(TuningTables.BOSS_SPEED_BONUSES[carIndex], maxSpeed);
                }
            }
        }
        maxSpeed = KartRacer.addUpgradeBonus(TuningTables.TIER_SPEED_BONUSES[this.tuningTier], maxSpeed);
        setFrozen(true);
    }

    /**
     * Reloads the base maxSpeed and accel for a new car index and then reapplies bonuses. It
     * differs from the constructor in three ways: the saved tier is used only when carIndex
     * matches race.carId (boost) or race.startSlot (no boost), the drag column always comes from
     * getBoostLevel, and no final or boss bonus is added.
     */
    public final void setCarType(int carIndex, boolean boost) {
        this.carIndex = carIndex;
        maxSpeed = TuningTables.TOP_SPEEDS[this.carIndex];
        accel = TuningTables.ACCELERATIONS[this.carIndex];
        if (boost) {
            if (race.carId != carIndex) {
                tuningTier = 0;
            } else {
                tuningTier = midlet.saveData.getTier(race.raceId);
            }
            maxSpeed = KartRacer.addUpgradeBonus(TuningTables.RELAY_SPEED_BONUSES[this.carIndex], maxSpeed);
        } else if (race.startSlot != carIndex) {
            tuningTier = 0;
        } else {
            tuningTier = midlet.saveData.getTier(race.raceId);
        }
        if (raceType == 1) {
            maxSpeed = KartRacer.addUpgradeBonus(TuningTables.DRAG_SPEED_BONUSES[this.carIndex][race.getBoostLevel()], maxSpeed);
        } else if (raceType == 4) {
            maxSpeed = KartRacer.addUpgradeBonus(TuningTables.ELIMINATION_SPEED_BONUSES[this.carIndex], maxSpeed);
        } else {
            maxSpeed = KartRacer.addUpgradeBonus(-1.0f, maxSpeed);
        }
        maxSpeed = KartRacer.addUpgradeBonus(TuningTables.TIER_SPEED_BONUSES[tuningTier], maxSpeed);
    }

    public final void update(int deltaFraction, boolean ignoreEntrances) {
        distance += deltaFraction;
        idleTicks++;
        steer(deltaFraction);
        // yaw moves one steerStep per call toward +maxSteer or -maxSteer while a direction is
        // held, and back toward 0 when none is.
        if (steerDir == 1) {
            if (yaw < KartRacer.maxSteer) {
                yaw += KartRacer.steerStep;
            }
        } else if (steerDir == -1) {
            if (yaw > -KartRacer.maxSteer) {
                yaw -= KartRacer.steerStep;
            }
        } else if (yaw != 0) {
            if (yaw < 0) {
                yaw += KartRacer.steerStep;
            } else {
                yaw -= KartRacer.steerStep;
            }
        }
        scene.setRotation(objectId, yaw, 0, 0, 4096);
        // While braking, BRAKE_DECELERATION (-15.0) replaces the computed acceleration; the result
        // then gets the tier bonus and is integrated, e.g. 8.0 over a 0.5 step adds
        // mulFixed(32768, 2048) = 16384, i.e. 4.0, before the clamps.
        aiAccel = computeTargetSpeed(currentSpeed);
        if (braking) {
            aiAccel = PlayerKart.BRAKE_DECELERATION;
        }
        aiAccel = KartRacer.addUpgradeBonus(TuningTables.AI_ACCEL_BONUSES[tuningTier], aiAccel);
        speed += FixedMath.mulFixed(aiAccel, deltaFraction);
        speed = Math.min(speed, maxSpeed);
        speed = Math.max(KartRacer.minSpeed, speed);
        if (nearWall && speed > TuningTables.WALL_SPEED_LIMITS[tuningTier]) {
            speed = TuningTables.WALL_SPEED_LIMITS[tuningTier];
        }
        // The current point is copied into positions[0..1] before the move, so the pair spans this
        // step; after a wall hit, the corrected position overwrites positions[2..3].
        System.arraycopy(positions, 2, positions, 0, 2);
        int movement = FixedMath.mulFixed(speed, deltaFraction);
        deltaX = FixedMath.mulFixed(movement, FixedMath.sinFixed(angle, true));
        deltaY = FixedMath.mulFixed(movement, FixedMath.cosFixed(angle, true));
        posX += deltaX;
        posY += deltaY;
        positions[2] = posX;
        positions[3] = posY;
        if (handleWallHit()) {
            idleTicks = 0;
            positions[2] = posX;
            positions[3] = posY;
        }
        // At most one gear change happens per call: up when the derived speed reaches upshiftSpeed
        // below gearCount, and down when it falls to downshiftSpeed above gear 1.
        currentSpeed = KartRacer.computeSpeedGain(speed, gearIndex);
        if (gearIndex < KartRacer.gearCount && currentSpeed >= KartRacer.upshiftSpeed) {
            gearIndex++;
            updateSpeedLimit();
        } else if (gearIndex > 1 && currentSpeed <= KartRacer.downshiftSpeed) {
            gearIndex--;
            updateSpeedLimit();
        }
        scene.setPosition(objectId, posX, 0, posY);
        scene.setRotation(objectId, angle, 0, 4096, 0);
        crossedForward = hasCrossedForward();
        // A lap counts only when the forward crossing happens with progress equal to checkpoint,
        // and reaching race.laps starts braking; distance is cleared only after updateProgress has
        // run.
        if (crossedForward && progress == checkpoint) {
            if (++checkpoint >= race.laps) {
                startBraking();
            }
            race.onRivalLapCompleted();
        }
        updateProgress();
        if (crossedForward) {
            distance = 0;
        }
    }

    /**
     * segmentIndex acts as a distance along the sensors[3] path, starting at point
     * metersIntoSegment, and the signed square root of isFront counts as distance already covered.
     * Whole segments are skipped while the remainder exceeds their length, wrapping at pointCount;
     * e.g. with segment lengths 10, 10, 10, a distance of 25 and isFront 0, the walk passes two
     * segments and leaves 5.
     */
    public final boolean advanceAlongPath(int segmentIndex, int metersIntoSegment, int isFront) {
        int[] point = new int[2];
        int[] nextPoint = new int[2];
        boolean atLastSegment = false;
        boolean searching = true;
        boolean wrapped = false;
        sensors[3].resetNearest();
        int segIndex = metersIntoSegment;
        int accumulatedRatio = FixedMath.sqrtFixed(Math.abs(isFront));
        if (isFront < 0) {
            accumulatedRatio = -accumulatedRatio;
        }
        while (searching) {
            sensors[3].getPoint(segIndex, point);
            sensors[3].getPoint((segIndex + 1) % sensors[3].pointCount, nextPoint);
            int deltaX = point[0] - nextPoint[0];
            int deltaY = point[1] - nextPoint[1];
            int distance = FixedMath.sqrtFixed(FixedMath.mulFixed(deltaX, deltaX) + FixedMath.mulFixed(deltaY, deltaY));
            if (segmentIndex - accumulatedRatio > distance) {
                accumulatedRatio += distance;
                segIndex = (segIndex + 1) % sensors[3].pointCount;
                continue;
            }
            searching = false;
        }
        atLastSegment = segIndex == sensors[3].pointCount - 1;
        int newFront = segmentIndex - accumulatedRatio;
        sensors[3].getPoint(segIndex, point);
        sensors[3].getPoint((segIndex + 1) % sensors[3].pointCount, nextPoint);
        setPosition(point[0], point[1]);
        angle = -FixedMath.angleFromRatio(posX - nextPoint[0], nextPoint[1] - posY);
        scene.setRotation(objectId, angle, 0, 4096, 0);
        int offsetX = FixedMath.mulFixed(newFront, FixedMath.sinFixed(angle, true));
        int offsetY = FixedMath.mulFixed(newFront, FixedMath.cosFixed(angle, true));
        setPosition(posX + offsetX, posY + offsetY);
        sensors[3].resetNearest();
        // The nearest segment and offset are recomputed from the new position. wrapped is true
        // when the walk ended on the last point and the nearest segment is 0.
        this.segIndex = sensors[3].findNearest(posX, posY);
        segOffset = sensors[3].distanceToPoint(this.segIndex, posX, posY);
        sideSign = -newFront;
        if (this.segIndex == 0 && atLastSegment) {
            wrapped = true;
        }
        sensors[2].resetNearest();
        sensorIndex = (segIndex + 1) % sensors[2].pointCount;
        steerDir = 0;
        sensors[1].resetNearest();
        sensors[0].resetNearest();
        positions[2] = posX;
        positions[3] = posY;
        positions[0] = posX;
        positions[1] = posY;
        scene.setRotation(objectId, roll, -4096, 0, 0);
        return wrapped;
    }
}
