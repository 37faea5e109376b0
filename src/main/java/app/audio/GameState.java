/*
 * Tracks career progress over 24 race cells laid out as four groups of six, along with money,
 * upgrades, paints, lap records and race statistics. Fixed tables give each cell its prize, kind,
 * packed race type and packed sky. Bit masks record which cells are open and which types, kinds,
 * sides, tracks and cars are unlocked. finishCell is the step that advances progress. nextDoneMask
 * replays its mask steps on a copy so the preview queries can tell what a win would open. save and
 * load share one fixed field order.
 */
package app.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.GameMidlet;

public final class GameState {
	public int currentCar;
	public int money;
	public boolean changed;
	public boolean complete;
	private int[] upgrades = new int[4];
	private int[] paints = new int[4];
	private int[] prizes = new int[] { 100, 100, 100, 100, 100, 400, 200, 250,
			250, 250, 250, 670, 350, 350, 350, 350, 350, 850, 450, 450, 450,
			450, 450, 1000 };
	private int[] kinds = new int[] { 0, 4, 1, 0, 1, 2, 6, 10, 6, 7, 7, 8, 2, 4,
			1, 2, 3, 3, 8, 10, 9, 8, 9, 9 };
	private int[] packedTypes;
	private int[] tiers;
	/**
	 * Twelve lap values indexed group * 6 + level * 2 + side, where zero means nothing is stored
	 * yet.
	 */
	private int[] lapRecords = new int[12];
	private int[][] thresholds;
	private long packedSkies;
	private int sideMask;
	/**
	 * One bit per kind value taken from kinds, set as open cells reveal them.
	 */
	private int kindMask;
	/**
	 * One bit per kind / 2; the circuit and drag strip lists read bit j as area j / 3, level j %
	 * 3.
	 */
	private int trackMask;
	private int typeMask;
	/**
	 * Bit n is set once car n is available; winning column 5 of group n - 1 sets it.
	 */
	private int carMask;
	/**
	 * One bit per cell, set while that race is open to play; all 24 bits set marks the career as
	 * finished.
	 */
	private int doneMask;
	/**
	 * Group whose cells open one after another; finishCell moves it on when its column-5 cell is
	 * won.
	 */
	private int stage;
	/**
	 * Column of the last cell won outside the stage group, used to pick the cell that opens when
	 * the stage moves on and nothing is left open.
	 */
	private int lastCol;
	private int passMask;
	private int racesStarted;
	private int racesWon;
	private int prizeMoney;

	public GameState() {
		this.tiers = new int[] { 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 2,
				1, 0, 0, 1, 1, 2, 2, 2 };

		// Four levels of 18 money thresholds, each read at row * 3 + column.
		this.thresholds = new int[][] {
				{ 150, 200, 250, 100, 120, 140, 140, 180, 220, 50, 75, 100, 50,
						50, 50, 100, 150, 200 },
				{ 300, 400, 500, 200, 240, 280, 280, 360, 440, 100, 150, 200,
						50, 50, 50, 200, 300, 400 },
				{ 450, 600, 750, 300, 360, 420, 420, 540, 660, 150, 225, 300,
						50, 50, 50, 300, 450, 600 },
				{ 450, 800, 1000, 400, 480, 560, 560, 720, 880, 200, 300, 400,
						50, 50, 50, 400, 600, 800 } };

		// six 3-bit race types per crew
		this.packedTypes = new int[] { 17928, 22728, 22728, 22728 };
		// two bits per race: the sky it is raced under
		this.packedSkies = 160842843834660L;

		reset();
	}

	/**
	 * Starting career: only cell 0 is open and only car 0, side 0, kind 0 and track 0 are
	 * unlocked. typeMask 5 unlocks types 0 and 2, so typeNames then lists two names. Money starts
	 * at 300, and statistics and lap records start at zero.
	 */
	public final void reset() {
		this.typeMask = 5;
		this.sideMask = 1;
		this.kindMask = 1;
		this.trackMask = 1;
		this.carMask = 1;
		this.doneMask = 1;
		this.stage = 0;
		this.lastCol = 0;
		this.racesStarted = 0;
		this.passMask = 4095;
		this.racesWon = 0;
		this.money = 300;
		this.prizeMoney = 0;

		for (int i = 0; i < this.upgrades.length; i++)
			this.upgrades[i] = 0;
		this.currentCar = 0;
		for (int i = 0; i < this.paints.length; i++)
			this.paints[i] = 16777215;
		for (int i = 0; i < this.lapRecords.length; i++)
			this.lapRecords[i] = 0;
	}

	public static String statisticLabel(int index) {
		return Text.get(Text.STATISTIC_LABEL + index);
	}

	public final void addRaceStarted() {
		this.racesStarted += 1;
	}

	public final void addRaceWon() {
		this.racesWon += 1;
	}

	public final int getTier(int index) {
		return this.tiers[index];
	}

	private int completionPercent() {
		// Each win adds 100 / 24 percent, rounded down: one win gives 4, 12 wins give 24 * 50 / 24
		// = 50, and 24 or more give 100.
		return Math.min(100, (this.racesWon << 1) * 50 / 24);
	}

	/**
	 * Index 0 gives races started, 1 races won, 2 counted prize money and 3 completion percent;
	 * any other index yields an empty string.
	 */
	public final String statisticText(int index) {
		switch (index) {
		case 0:
			return Integer.toString(this.racesStarted);
		case 1:
			return Integer.toString(this.racesWon);
		case 3:
			return Text.formatPercent(completionPercent());
		case 2:
			return Text.formatAmount(this.prizeMoney);
		}
		return "";
	}

	/**
	 * Side alternates by group: groups 0 and 2 give 0, groups 1 and 3 give 1, and out-of-range
	 * cells give -1.
	 */
	public final int sideOf(int index) {
		if (isValid(index))
			return index / 6 % 2;
		else
			return -1;
	}

	public final int groupOf(int index) {
		if (isValid(index))
			return index / 6;
		else
			return -1;
	}

	public static int defaultCostOf(int index) {
		if (index == 0)
			return FixedMath.toFixed(37);
		else
			return FixedMath.toFixed(50);
	}

	/**
	 * Only cells 3, 8, 14 and 20 have a non-zero bonus; every other index, listed or not, falls
	 * through to 0.
	 */
	public static int bonusOf(int index) {
		switch (index) {
		case 3:
			return FixedMath.toFixed(37);
		case 8:
			return FixedMath.toFixed(50);
		case 14:
			return FixedMath.toFixed(33);
		case 20:
			return FixedMath.toFixed(36);
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 21:
		case 22:
		case 23:
		}
		return 0;
	}

	/**
	 * Level comes from the cell's kind, not its position: cell 7 has kind 10, so 10 / 2 % 3 gives
	 * level 2.
	 */
	public final int levelOf(int index) {
		if (isValid(index))
			return this.kinds[index] / 2 % 3;
		else
			return -1;
	}

	/**
	 * These take a kind value rather than a cell: kind 10 gives level 2 here and group 10 / 2 / 3
	 * = 1 in groupIndexOf.
	 */
	public static int levelIndexOf(int index) {
		return index / 2 % 3;
	}

	public static int groupIndexOf(int index) {
		return index / 2 / 3;
	}

	public final int kindOf(int index) {
		if (isValid(index))
			return this.kinds[index];
		else
			return -1;
	}

	private int parityOf(int index) {
		if (isValid(index))
			return this.kinds[index] % 2;
		else
			return -1;
	}

	/**
	 * Tests bit column + row * 3 of passMask, so row 1, column 2 tests bit 5.
	 */
	public final boolean isPassed(int row, int column) {
		int i = column + row * 3;
		return (this.passMask & 1 << i) >> i > 0;
	}

	/**
	 * Level 1, row 2, column 1 gives index 7 and a threshold of 360. Indices past 17 count as not
	 * reached, and a level outside 0 to 3 makes the array access throw.
	 */
	public final boolean reachesThreshold(int level, int row,
			int column) {
		int i = row * 3 + column;
		return i < this.thresholds[level].length && this.money >= this.thresholds[level][i];
	}

	public final int thresholdOf(int level, int row, int column) {
		int i = row * 3 + column;
		if (i < this.thresholds[level].length)
			return this.thresholds[level][i];
		else
			return 0;
	}

	public final int getUpgrade(int index) {
		return this.upgrades[index];
	}

	public final void setUpgrade(int index, int value) {
		this.upgrades[index] = value;
	}

	public final void setPaint(int value, int index) {
		this.paints[index] = value;
	}

	public final int getPaint(int index) {
		return this.paints[index];
	}

	/**
	 * Each cell has two bits starting at bit index * 2, so cell 5 reads bits 10 and 11; invalid
	 * cells give 0.
	 */
	public final int skyOf(int index) {
		if (isValid(index)) {
			return (int) ((this.packedSkies & 3L << index * 2) >> index * 2);
		} else {
			return 0;
		}
	}

	public final int getLapRecord(int group, int level, int side) {
		// This index fits the twelve slots only for group 0 or 1, level 0 to 2 and side 0 or 1.
		int i = group * 6 + level * 2 + side;
		return this.lapRecords[i];
	}

	public final void setLapRecord(int group, int level, int side,
			int count) {
		int i = group * 6 + level * 2 + side;
		this.lapRecords[i] = count;
	}

	/**
	 * An empty slot always counts as a new record; otherwise the stored value must exceed limit,
	 * so smaller values are treated as better.
	 */
	public final boolean isLapRecord(int group, int level, int side,
			int limit) {
		if (getLapRecord(group, level, side) == 0)
			return true;
		else
			return getLapRecord(group, level, side) > limit;
	}

	public final String describeKind(int index) {
		if (isValid(index))
			return Text.get(Text.RACE_BRIEF + index);
		else
			return "";
	}

	public final String nameOf(int index, boolean primary) {
		if (!isValid(index))
			return "";
		else if (primary)
			return Text.get(Text.RACE_WON_TEXT + index);
		else
			return Text.get(Text.RACE_LOST_TEXT + index);
	}

	private String titleOf(int side, int level) {
		return new StringBuffer().append(areaName(side)).append(" ").append(level + 1).toString();
	}

	private String formatCell(int side, int row, int column) {
		// Writes into the shared Text.args array, as infoText does, so callers cannot keep values
		// there across these calls.
		Text.args[0] = areaName(side);
		Text.args[1] = Integer.toString(row + 1);
		Text.args[2] = Integer.toString(column + 1);
		return Text.format(Text.get(Text.CELL_FORMAT), Text.args);
	}

	public static String groupName(int index) {
		return Text.get(Text.CREW_NAME + index);
	}

	public final String groupTitle(int index) {
		if (isValid(index)) {
			return groupName(index / 6);
		} else {
			return "";
		}
	}

	/**
	 * Builds five lines joined by " \n ": type, area, track level, route (the kind's parity plus
	 * one) and prize. An invalid cell gives an empty string.
	 */
	public final String infoText(int index) {
		StringBuffer buffer = new StringBuffer();
		if (isValid(index)) {
			Text.args[0] = typeName(typeOf(index));
			buffer.append(Text.format(Text.get(Text.INFO_TYPE), Text.args));
			buffer.append(" \n ");

			Text.args[0] = areaName(sideOf(index));
			buffer.append(Text.format(Text.get(Text.INFO_AREA), Text.args));
			buffer.append(" \n ");

			Text.args[0] = Integer.toString(levelOf(index) + 1);
			buffer.append(Text.format(Text.get(Text.INFO_TRACK), Text.args));
			buffer.append(" \n ");

			Text.args[0] = Integer.toString(parityOf(index) + 1);
			buffer.append(Text.format(Text.get(Text.INFO_ROUTE), Text.args));
			buffer.append(" \n ");

			Text.args[0] = Integer.toString(prizeOf(index));
			buffer.append(Text.format(Text.get(Text.INFO_PRIZE), Text.args));
		}
		return buffer.toString();
	}

	/**
	 * Cells run from 0 to 23; most lookups return a sentinel outside this range instead of
	 * throwing.
	 */
	private static boolean isValid(int index) {
		return index >= 0 && index < 24;
	}

	public final int prizeOf(int index) {
		if (isValid(index))
			return this.prizes[index];
		else
			return 0;
	}

	public final void gain(int amount) {
		addAmount(amount, true);
	}

	/**
	 * Pass counted as false for money that should stay out of the prize statistic; gain always
	 * counts it. Neither this method nor spend bounds money.
	 */
	public final void addAmount(int amount, boolean counted) {
		if (counted)
			this.prizeMoney += amount;
		this.money += amount;
	}

	public final void spend(int amount) {
		this.money -= amount;
	}

	public final boolean isLastInRow(int index) {
		if (isValid(index)) {
			return index % 6 == 5;
		} else {
			return false;
		}
	}

	/**
	 * Each group packs six 3-bit types into one int, and column j uses bits j * 3 to j * 3 + 2;
	 * cell 8, for example, reads bits 6 to 8 of packedTypes[1].
	 */
	public final int typeOf(int index) {
		if (isValid(index)) {
			int j = index % 6;
			return (this.packedTypes[index / 6] & 7 << j * 3) >> j * 3;
		} else {
			return 0;
		}
	}

	/**
	 * A column-5 cell points to the next group, capped at group 3; other cells stay in their own
	 * group, and invalid cells give 0.
	 */
	public final int nextGroupOf(int index) {
		if (isValid(index)) {
			int i = index / 6;
			if (isLastInRow(index))
				if (i == 3)
					return i;
				else
					return i + 1;
			else
				return i;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the group of the lowest open cell, or -1 when no cell is open.
	 */
	public final int firstDoneGroup() {
		for (int i = 0; i < 24; i++) {
			if ((this.doneMask & 1 << i) >> i > 0) {
				return i / 6;
			}
		}
		return -1;
	}

	private int countTypes() {
		int i = 0;
		for (int j = 0; j < 6; j++) {

			if ((this.typeMask & 1 << j) >> j > 0)
				i++;
		}
		return i;
	}

	public final String[] typeNames() {
		// The array is sized by countTypes, so both must scan the same six bits in the same order.
		String[] names = new String[countTypes()];
		int i = 0;
		for (int j = 0; j < 6; j++) {
			if ((this.typeMask & 1 << j) >> j > 0)
				names[(i++)] = typeName(j);
		}
		return names;
	}

	/**
	 * Inverse of typeName for the six names. alternate maps the first two names to 6 and 7 instead
	 * of 0 and 1, and an unknown name yields -1.
	 */
	public static int typeFromName(String name, boolean alternate) {
		int i = -1;
		if (name.equals(Text.get(Text.TYPE_FIRST)))
			if (alternate)
				i = 6;
			else
				i = 0;
		else {
			if (name.equals(Text.get(Text.TYPE_SECOND)))
				if (alternate)
					i = 7;
				else
					i = 1;
			else {
				if (name.equals(Text.get(Text.TYPE_THIRD)))
					i = 2;
				else {
					if (name.equals(Text.get(Text.TYPE_FOURTH)))
						i = 3;
					else {
						if (name.equals(Text.get(Text.TYPE_FIFTH)))
							i = 4;
						else {
							if (name.equals(Text.get(Text.TYPE_SIXTH)))
								i = 5;
						}
					}
				}
			}
		}
		return i;
	}

	/**
	 * Track bits with j % 3 equal to 2 are drag strips and the rest are circuits; these counts
	 * size the arrays built by the name lists below.
	 */
	private int countCircuits() {
		int i = 0;
		for (int j = 0; j < 6; j++) {
			if ((this.trackMask & 1 << j) >> j > 0 && j % 3 != 2)
				i++;
		}
		return i;
	}

	private int countDragStrips() {
		int i = 0;
		for (int j = 0; j < 6; j++) {
			if ((this.trackMask & 1 << j) >> j > 0 && j % 3 == 2)
				i++;
		}
		return i;
	}

	public final String[] circuitNames() {
		String[] names = new String[countCircuits()];
		int i = 0;
		for (int j = 0; j < 6; j++) {
			if ((this.trackMask & 1 << j) >> j > 0) {
				if (j % 3 != 2)
					names[(i++)] = titleOf(j / 3, j % 3);
			}
		}
		return names;
	}

	/**
	 * Maps the position-th unlocked circuit to the slot position j / 3 * 6 + j % 3 * 2, so track
	 * bit 4 gives 6 + 2 = 8. When nothing matches it returns 0.
	 */
	public final int circuitPositionOf(int position) {
		int i = -1;
		for (int j = 0; j < 6; j++) {
			if ((this.trackMask & 1 << j) >> j > 0) {
				if (j % 3 != 2) {
					i++;
					if (i == position)
						return j / 3 * 2 * 3 + j % 3 * 2;
				}
			}
		}
		return 0;
	}

	public final String[] dragStripNames() {
		String[] names = new String[countDragStrips()];
		int i = 0;
		for (int j = 0; j < 6; j++) {
			if ((this.trackMask & 1 << j) >> j > 0) {
				if (j % 3 == 2)
					names[(i++)] = titleOf(j / 3, j % 3);
			}
		}
		return names;
	}

	/**
	 * Drag strip bits are always level 2, so the result is j / 3 * 6 + 4; track bit 5 gives 10.
	 */
	public final int dragStripPositionOf(int position) {
		int i = -1;
		for (int j = 0; j < 6; j++) {
			if ((this.trackMask & 1 << j) >> j > 0) {
				if (j % 3 == 2) {
					i++;
					if (i == position)
						return j / 3 * 2 * 3 + 4;
				}
			}
		}
		return 0;
	}

	/**
	 * The argument is doubled into a kindMask bit position, so hasKind(k) tests bit 2k and
	 * hasSecondKind tests bit 2k + 1.
	 */
	public final boolean hasKind(int kind) {
		return (this.kindMask & 1 << kind * 2) > 0;
	}

	public final boolean hasSecondKind(int kind) {
		return (this.kindMask & 1 << kind * 2 + 1) > 0;
	}

	public final int countCars() {
		int i = 0;
		for (int j = 0; j < 4; j++) {
			if ((this.carMask & 1 << j) >> j > 0)
				i++;
		}
		return i;
	}

	public final int countGroups() {
		// Counts distinct groups that hold an open cell; because k ascends, j only has to remember
		// the last group counted.
		int i = 0;
		int j = -1;
		for (int k = 0; k < 24; k++) {
			if ((this.doneMask & 1 << k) >> k > 0) {
				if (k / 6 > j) {
					i++;
					j = k / 6;
				}
			}
		}
		return i;
	}

	/**
	 * Returns the cell of the position-th open slot in group, or -1 when the group has fewer open
	 * cells.
	 */
	public final int slotOf(int group, int position) {
		int i = -1;
		int j = group * 6;
		for (int k = 0; k < 6; k++) {
			if ((this.doneMask & 1 << j + k) >> j + k > 0) {
				i++;
				if (i == position) {
					return group * 6 + k;
				}
			}
		}
		return -1;
	}

	public static int[] randomPaints() {
		int[] picks = new int[4];
		for (int i = 0; i < 4; i++) {
			picks[i] = GameMidlet.pickRandomPaint();
		}
		return picks;
	}

	public static String typeDescription(int index) {
		return Text.get(Text.TYPE_DESCRIPTION + index);
	}

	public static String typeName(int index) {
		return Text.get(Text.TYPE_FIRST + index);
	}

	private static String areaName(int index) {
		return Text.get(Text.AREA_NAME + index);
	}

	public final boolean isAllDone() {
		return this.doneMask == 16777215;
	}

	public final void finishCell(int cell, boolean finished) {
		// complete is cleared first, so it is true only right after the call that ends the career.
		// Calls without finished, or after every cell is done, change nothing else.
		this.complete = false;
		if (!finished)
			return;

		// all 24 cell bits set means everything is finished
		if (this.doneMask == 16777215)
			return;

		int i = cell / 6;
		int j = cell % 6;
		int k = j + 1;
		this.doneMask &= ~(1 << cell);
		int n;
		// Winning column 5 of a group unlocks the next group's car.
		if (isLastInRow(cell)) {
			n = i + 1;
			if (n < 4) {
				this.carMask |= 1 << n;
			}
		}

		// In the stage group, a column-3 win also opens cell 0 of the next group, and each win
		// opens the next column. For example, at stage 0 winning cell 3 opens cells 6 and 4.
		if (i == this.stage) {
			if (j == 3) {
				n = i + 1;
				if (n < 4) {
					this.doneMask |= 1 << n * 6;
					this.lastCol = 0;
				}
			}
			if (k < 6) {
				this.doneMask |= 1 << i * 6 + k;
			} else if (i < 3) {
				this.stage += 1;

				// When nothing is left open, the new stage starts one column after lastCol: with
				// lastCol 2, moving to stage 1 opens cell 9.
				if (this.doneMask == 0) {
					this.doneMask |= 1 << this.stage * 6 + this.lastCol + 1;
				}
			} else {
				// Winning column 5 of group 3 in the stage ends the career and marks every cell.
				this.complete = true;
				this.doneMask = 16777215;
			}
		} else {
			// Groups ahead of the stage chain only through columns 0 to 2: winning cell 6 opens
			// cell 7, while winning cell 8 opens nothing.
			this.lastCol = j;
			if (k < 3) {
				this.doneMask |= 1 << i * 6 + k;
			}
		}

		// unlock the type, kind, side and track of every open cell
		for (int open = 0; open < 24; open++) {
			if ((this.doneMask & 1 << open) >> open > 0) {
				int type = typeOf(open);
				int kind = kindOf(open);
				// Track index is kind / 2, the same bit numbering the circuit and drag strip lists
				// read.
				int track = kind / 2;
				if ((this.typeMask & 1 << type) >> type == 0)
					this.typeMask |= 1 << type;
				if ((this.kindMask & 1 << kind) >> kind == 0)
					this.kindMask |= 1 << kind;
				int side = sideOf(open);
				if ((this.sideMask & 1 << side) >> side == 0)
					this.sideMask |= 1 << side;
				if ((this.trackMask & 1 << track) >> track == 0)
					this.trackMask |= 1 << track;
			}
		}
	}

	// done mask that finishCell would leave behind, without changing state
	private int nextDoneMask(int cell) {
		// Repeats only the mask steps of finishCell on a local copy. The parameter is reused to
		// hold a copy of lastCol, and stage, carMask and the unlock masks are left untouched.
		int i = this.doneMask & ~(1 << cell);
		int j = cell / 6;
		int k = cell % 6;
		int m = k + 1;
		int n;
		cell = this.lastCol;

		if (j == this.stage) {
			if (k == 3) {
				n = j + 1;
				if (n < 4) {
					i |= 1 << n * 6;
					cell = 0;
				}
			}
			if (m < 6) {
				i |= 1 << j * 6 + m;
			} else if (j < 3) {
				n = this.stage + 1;
				if (i == 0) {
					i |= 1 << n * 6 + cell + 1;
				}
			} else {
				i = 16777215;
			}
		} else if (m < 3) {
			i |= 1 << j * 6 + m;
		}
		return i;
	}

	/**
	 * True when some cell open after winning this one uses a type not yet in typeMask; typeOpened
	 * returns the first such type in cell order, or -2 if there is none.
	 */
	public final boolean opensType(int cell) {
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			if ((i & 1 << j) >> j > 0) {
				int type = typeOf(j);
				if ((this.typeMask & 1 << type) >> type == 0)
					return true;
			}
		}
		return false;
	}

	public final int typeOpened(int cell) {
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			if ((i & 1 << j) >> j > 0) {
				int type = typeOf(j);
				if ((this.typeMask & 1 << type) >> type == 0)
					return type;
			}
		}
		return -2;
	}

	public final boolean opensKind(int cell) {
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			if ((i & 1 << j) >> j > 0) {
				int kind = kindOf(j);
				if ((this.kindMask & 1 << kind) >> kind == 0)
					return true;
			}
		}
		return false;
	}

	private int kindOpened(int cell) {
		// Same search as typeOpened, but for kinds not yet in kindMask, returning -2 when none
		// opens.
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			if ((i & 1 << j) >> j > 0) {
				int kind = kindOf(j);
				if ((this.kindMask & 1 << kind) >> kind == 0)
					return kind;
			}
		}
		return -2;
	}

	// parses a title such as built by titleOf back into a slot position
	public static int positionFromTitle(String title) {
		int k;
		if (title.startsWith(Text.get(Text.AREA_NAME)))
			k = 0;
		else
			k = 1;
		// Only the last character is parsed, so the level must be a single digit. A title starting
		// with area 0's name gives k 0 and any other gives 1, so area 1 level 2 yields 6 + 2 = 8.
		String digit = title.substring(title.length() - 1);
		return k * 3 * 2 + (Integer.parseInt(digit) - 1) * 2;
	}

	public final String describeSlot(int cell) {
		// Splits the new kind into area i / 6, row i % 6 / 2 and column i % 6 % 2. When no kind
		// opens, -2 comes back and Java's division and remainder turn it into 0, -1 and 0.
		int i = kindOpened(cell);
		return formatCell(i / 6, i % 6 / 2, i % 6 % 2);
	}

	/**
	 * Uses the same test as finishCell's column-3 branch: a column-3 cell of the stage group when
	 * a next group exists. bonusTarget returns that group, or -2.
	 */
	public final boolean isBonusCell(int cell) {
		int i = cell / 6;

		if (i == this.stage) {
			if (cell % 6 == 3) {
				if (i + 1 < 4)
					return true;
			}
		}
		return false;
	}

	public final int bonusTarget(int cell) {
		int i = cell / 6;

		if (i == this.stage) {
			if (cell % 6 == 3) {
				if (i + 1 < 4)
					return i + 1;
			}
		}
		return -2;
	}

	/**
	 * True for a column-5 cell whose win would unlock a car not yet in carMask; refineTarget
	 * returns that next group whatever carMask holds, or -2.
	 */
	public final boolean isReady(int cell) {
		int i = cell / 6;
		if (isLastInRow(cell)) {
			int j = i + 1;
			if (j < 4) {
				if ((this.carMask & 1 << j) >> j == 0)
					return true;
			}
		}
		return false;
	}

	public final int refineTarget(int cell) {
		int i = cell / 6;
		if (isLastInRow(cell)) {
			int j = i + 1;
			if (j < 4)
				return j;
		}
		return -2;
	}

	public static String carName(int index) {
		return Text.get(Text.CAR_NAME + index);
	}

	public static boolean isSpecial(int index) {
		return index == 1 || index == 3 || index == 6 || index == 8;
	}

	public static boolean isFinal(int index) {
		return index == 23;
	}

	/**
	 * Opens every cell, sets every unlock mask and moves the stage to the last group; money,
	 * upgrades and statistics stay as they are.
	 */
	public final void unlockAll() {
		this.sideMask = 3;
		this.kindMask = 16777215;
		this.typeMask = 16777215;
		this.trackMask = 16777215;
		this.carMask = 15;
		this.doneMask = 16777215;
		this.stage = 3;
		this.lastCol = 0;
	}

	/**
	 * load reads exactly this sequence, so any field added, removed or reordered here must change
	 * there too. passMask, complete and the fixed tables are not written.
	 */
	public final void save(DataOutputStream out)
			throws IOException {
		for (int i = 0; i < this.upgrades.length; i++) {
			out.writeInt(this.upgrades[i]);
		}
		for (int i = 0; i < this.paints.length; i++) {
			out.writeInt(this.paints[i]);
		}
		for (int i = 0; i < this.lapRecords.length; i++) {
			out.writeInt(this.lapRecords[i]);
		}
		out.writeLong(this.packedSkies);
		// the side mask, then the column of the last race won outside the current stage
		out.writeInt(this.sideMask);
		out.writeInt(this.lastCol);
		out.writeInt(this.kindMask);
		out.writeInt(this.typeMask);
		out.writeInt(this.doneMask);
		out.writeInt(this.stage);
		out.writeInt(this.carMask);
		out.writeInt(this.trackMask);
		out.writeInt(this.currentCar);
		out.writeInt(this.money);
		out.writeInt(this.racesStarted);
		out.writeInt(this.racesWon);
		out.writeInt(this.prizeMoney);
		out.writeBoolean(this.changed);
	}

	public final void load(DataInputStream in)
			throws IOException {
		for (int i = 0; i < this.upgrades.length; i++) {
			this.upgrades[i] = in.readInt();
		}
		for (int i = 0; i < this.paints.length; i++) {
			this.paints[i] = in.readInt();
		}
		for (int i = 0; i < this.lapRecords.length; i++) {
			this.lapRecords[i] = in.readInt();
		}
		this.packedSkies = in.readLong();
		this.sideMask = in.readInt();
		this.lastCol = in.readInt();
		this.kindMask = in.readInt();
		this.typeMask = in.readInt();
		this.doneMask = in.readInt();
		this.stage = in.readInt();
		this.carMask = in.readInt();
		this.trackMask = in.readInt();
		this.currentCar = in.readInt();
		this.money = in.readInt();
		this.racesStarted = in.readInt();
		this.racesWon = in.readInt();
		this.prizeMoney = in.readInt();
		this.changed = in.readBoolean();
	}
}
