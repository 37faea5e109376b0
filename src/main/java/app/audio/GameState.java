package app.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
	private int[] lapRecords = new int[12];
	private int[][] thresholds;
	private long packedPairs;
	private int sideMask;
	private int kindMask;
	private int itemMask;
	private int typeMask;
	private int carMask;
	private int doneMask;
	private int stage;
	private int lastCol;
	private int passMask;
	private int racesStarted;
	private int racesWon;
	private int prizeMoney;

	public GameState() {
		this.tiers = new int[] { 0, 1, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 2,
				1, 0, 0, 1, 1, 2, 2, 2 };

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
		// two bits per cell
		this.packedPairs = 160842843834660L;

		reset();
	}

	public final void reset() {
		this.typeMask = 5;
		this.sideMask = 1;
		this.kindMask = 1;
		this.itemMask = 1;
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
		int i = this.racesWon << 1;
		int j = i * 50 / 24;
		return Math.min(100, j);
	}

	public final String statisticText(int index) {
		switch (index) {
		case 0:
			return Integer.toString(this.racesStarted);
		case 1:
			return Integer.toString(this.racesWon);
		case 3:
			int i = completionPercent();
			return Text.formatPercent(i);
		case 2:
			return Text.formatAmount(this.prizeMoney);
		}
		return "";
	}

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

	public final int levelOf(int index) {
		if (isValid(index))
			return this.kinds[index] / 2 % 3;
		else
			return -1;
	}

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

	public final boolean isPassed(int row, int column) {
		int i = column + row * 3;
		int j = 1;
		j <<= i;
		int k = this.passMask & j;
		int m = k >> i;
		if (m > 0)
			return true;
		else
			return false;
	}

	public final boolean reachesThreshold(int level, int row,
			int column) {
		int i = row * 3 + column;
		int j = this.thresholds[level].length;
		if (i < j)
			if (this.money >= this.thresholds[level][i])
				return true;
			else
				return false;
		else
			return false;
	}

	public final int thresholdOf(int level, int row, int column) {
		int i = row * 3 + column;
		int j = this.thresholds[level].length;
		if (i < j)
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

	public final int pairOf(int index) {
		if (isValid(index)) {
			long l1 = this.packedPairs;
			long l2 = 3L << index * 2;
			long l3 = l1 & l2;
			long l4 = index * 2;
			long l5 = l3 >> (int) l4;
			int i = (int) l5;
			return i;
		} else {
			return 0;
		}
	}

	public final int getLapRecord(int group, int level, int side) {
		int i = group * 6 + level * 2 + side;
		return this.lapRecords[i];
	}

	public final void setLapRecord(int group, int level, int side,
			int count) {
		int i = group * 6 + level * 2 + side;
		this.lapRecords[i] = count;
	}

	public final boolean isLapRecord(int group, int level, int side,
			int limit) {
		int i = getLapRecord(group, level, side);
		if (i == 0)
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
		int i = side;
		String name = areaName(i);
		StringBuffer withName = new StringBuffer().append(name);
		String separator = " ";
		StringBuffer withSeparator = withName.append(separator);
		int j = level + 1;
		StringBuffer withNumber = withSeparator.append(j);
		return withNumber.toString();
	}

	private String formatCell(int side, int row, int column) {
		int i = side;
		String name = areaName(i);
		Text.args[0] = name;
		Text.args[1] = Integer.toString(row + 1);
		Text.args[2] = Integer.toString(column + 1);
		int j = Text.CELL_FORMAT;
		String format = Text.get(j);
		String[] args = Text.args;
		return Text.format(format, args);
	}

	public static String groupName(int index) {
		return Text.get(Text.CREW_NAME + index);
	}

	public final String groupTitle(int index) {
		if (isValid(index)) {
			int i = index / 6;
			return Text.get(Text.CREW_NAME + i);
		} else {
			return "";
		}
	}

	public final String infoText(int index) {
		StringBuffer buffer = new StringBuffer();
		if (isValid(index)) {
			String[] typeArgs = Text.args;
			int i = typeOf(index);
			String typeText = typeName(i);
			typeArgs[0] = typeText;
			String typeFormat = Text.get(Text.INFO_TYPE);
			String[] typeValues = Text.args;
			String typeLine = Text.format(typeFormat, typeValues);
			buffer.append(typeLine);
			String typeBreak = " \n ";
			buffer.append(typeBreak);

			String[] sideArgs = Text.args;
			int j = sideOf(index);
			String sideText = areaName(j);
			sideArgs[0] = sideText;
			String sideFormat = Text.get(Text.INFO_AREA);
			String[] sideValues = Text.args;
			String sideLine = Text.format(sideFormat, sideValues);
			buffer.append(sideLine);
			String sideBreak = " \n ";
			buffer.append(sideBreak);

			String[] levelArgs = Text.args;
			int k = levelOf(index) + 1;
			String levelText = Integer.toString(k);
			levelArgs[0] = levelText;
			String levelFormat = Text.get(Text.INFO_TRACK);
			String[] levelValues = Text.args;
			String levelLine = Text.format(levelFormat, levelValues);
			buffer.append(levelLine);
			String levelBreak = " \n ";
			buffer.append(levelBreak);

			String[] parityArgs = Text.args;
			int m = parityOf(index) + 1;
			String parityText = Integer.toString(m);
			parityArgs[0] = parityText;
			String parityFormat = Text.get(Text.INFO_ROUTE);
			String[] parityValues = Text.args;
			String parityLine = Text.format(parityFormat, parityValues);
			buffer.append(parityLine);
			String parityBreak = " \n ";
			buffer.append(parityBreak);

			String[] costArgs = Text.args;
			int n = prizeOf(index);
			String costText = Integer.toString(n);
			costArgs[0] = costText;
			String costFormat = Text.get(Text.INFO_PRIZE);
			String[] costValues = Text.args;
			String costLine = Text.format(costFormat, costValues);
			buffer.append(costLine);
		}
		return buffer.toString();
	}

	private static boolean isValid(int index) {
		if (index >= 0 && index < 24)
			return true;
		else
			return false;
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
			int i = index % 6;
			if (i == 5)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	public final int typeOf(int index) {
		if (isValid(index)) {
			int i = index / 6;
			int j = index % 6;
			int k = this.packedTypes[i];
			int m = 7 << j * 3;
			int n = k & m;
			int i1 = n >> j * 3;
			return i1;
		} else {
			return 0;
		}
	}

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

	public final int firstDoneGroup() {
		for (int i = 0; i < 24; i++) {
			int j = 1 << i;
			int k = this.doneMask & j;
			int m = k >> i;
			int n = m;
			if (n > 0) {
				int i1 = i / 6;
				return i1;
			}
		}
		return -1;
	}

	private int countTypes() {
		int i = 0;
		for (int j = 0; j < 6; j++) {

			int k = 1;
			k <<= j;
			int m = this.typeMask & k;
			int n = m >> j;
			if (n > 0)
				i++;
		}
		return i;
	}

	public final String[] typeNames() {
		String[] names = new String[countTypes()];
		int i = 0;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.typeMask & k;
			int n = m >> j;
			if (n > 0)
				names[(i++)] = typeName(j);
		}
		return names;
	}

	public static int slotFromName(String name, boolean alternate) {
		int i = -1;
		String firstType = Text.get(Text.TYPE_FIRST);
		if (name.equals(firstType))
			if (alternate)
				i = 6;
			else
				i = 0;
		else {
			String secondType = Text.get(Text.TYPE_SECOND);
			if (name.equals(secondType))
				if (alternate)
					i = 7;
				else
					i = 1;
			else {
				String thirdType = Text.get(Text.TYPE_THIRD);
				if (name.equals(thirdType))
					i = 2;
				else {
					String fourthType = Text.get(Text.TYPE_FOURTH);
					if (name.equals(fourthType))
						i = 3;
					else {
						String fifthType = Text.get(Text.TYPE_FIFTH);
						if (name.equals(fifthType))
							i = 4;
						else {
							String sixthType = Text.get(Text.TYPE_SIXTH);
							if (name.equals(sixthType))
								i = 5;
						}
					}
				}
			}
		}
		return i;
	}

	private int countLeftItems() {
		int i = 0;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.itemMask & k;
			int n = m >> j;
			if (n > 0 && j % 3 != 2)
				i++;
		}
		return i;
	}

	private int countRightItems() {
		int i = 0;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.itemMask & k;
			int n = m >> j;
			if (n > 0 && j % 3 == 2)
				i++;
		}
		return i;
	}

	public final String[] leftNames() {
		String[] names = new String[countLeftItems()];
		int i = 0;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.itemMask & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = j % 3;
				int i2 = j / 3;
				int i3 = i1;
				if (i3 != 2)
					names[(i++)] = titleOf(i2, i1);
			}
		}
		return names;
	}

	public final int leftPositionOf(int position) {
		int i = -1;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.itemMask & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = j % 3;
				int i2 = j / 3;
				int i3 = i1;
				if (i3 != 2) {
					i++;
					if (i == position)
						return i2 * 2 * 3 + i3 * 2;
				}
			}
		}
		return 0;
	}

	public final String[] rightNames() {
		String[] names = new String[countRightItems()];
		int i = 0;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.itemMask & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = j % 3;
				int i2 = j / 3;
				int i3 = i1;
				if (i3 == 2)
					names[(i++)] = titleOf(i2, i1);
			}
		}
		return names;
	}

	public final int rightPositionOf(int position) {
		int i = -1;
		for (int j = 0; j < 6; j++) {
			int k = 1;
			k <<= j;
			int m = this.itemMask & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = j % 3;
				int i2 = j / 3;
				int i3 = i1;
				if (i3 == 2) {
					i++;
					if (i == position)
						return i2 * 2 * 3 + 4;
				}
			}
		}
		return 0;
	}

	public final boolean hasKind(int kind) {
		int i = 1;
		int j = kind * 2;
		i <<= j;
		int k = this.kindMask & i;
		if (k > 0)
			return true;
		else
			return false;
	}

	public final boolean hasSecondKind(int kind) {
		int i = 1;
		int j = kind * 2 + 1;
		i <<= j;
		int k = this.kindMask & i;
		if (k > 0)
			return true;
		else
			return false;
	}

	public final int countCars() {
		int i = 0;
		for (int j = 0; j < 4; j++) {
			int k = 1;
			k <<= j;
			int m = this.carMask & k;
			int n = m >> j;
			if (n > 0)
				i++;
		}
		return i;
	}

	public final int countGroups() {
		int i = 0;
		int j = -1;
		for (int k = 0; k < 24; k++) {
			int m = 1;
			m <<= k;
			int n = this.doneMask & m;
			int i1 = n >> k;
			int i2 = i1;
			if (i2 > 0) {
				int i3 = k / 6;
				int i4 = i3;
				if (i4 > j) {
					i++;
					j = i3;
				}
			}
		}
		return i;
	}

	public final int slotOf(int group, int position) {
		int i = -1;
		int j = group * 6;
		for (int k = 0; k < 6; k++) {
			int m = 1;
			int n = j + k;
			m <<= n;
			int i1 = this.doneMask & m;
			int i2 = j + k;
			int i3 = i1 >> i2;
			int i4 = i3;
			if (i4 > 0) {
				i++;
				int i5 = i;
				if (i5 == position) {
					int i6 = group * 6;
					return i6 + k;
				}
			}
		}
		return -1;
	}

	public static int[] randomPaints() {
		int[] picks = new int[4];
		for (int i = 0; i < 4; i++) {
			picks[i] = Text.paintColours[(Text.random.nextInt() >>> 1) % Text.paintColours.length];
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
		if (this.doneMask == 16777215)
			return true;
		else
			return false;
	}

	public final void finishCell(int cell, boolean finished) {
		this.complete = false;
		if (!finished)
			return;

		// all 24 cell bits set means everything is finished
		if (this.doneMask == 16777215)
			return;

		int i = cell / 6;
		int j = cell % 6;
		int k = j + 1;
		int m = 1;
		m <<= cell;
		m ^= 0xFFFFFFFF;
		this.doneMask &= m;
		int n;
		if (isLastInRow(cell)) {
			n = i + 1;
			if (n < 4) {
				int i1 = 1;
				i1 <<= n;
				this.carMask |= i1;
			}
		}

		if (i == this.stage) {
			if (j == 3) {
				n = i + 1;
				if (n < 4) {
					int i1 = 1;
					int i2 = n * 6;
					i1 <<= i2;
					this.doneMask |= i1;
					this.lastCol = 0;
				}
			}
			if (k < 6) {
				int i1 = 1;
				int i2 = i * 6 + k;
				i1 <<= i2;
				this.doneMask |= i1;
			} else if (i < 3) {
				this.stage += 1;

				if (this.doneMask == 0) {
					int i1 = 1;
					int i2 = this.stage * 6 + this.lastCol + 1;
					i1 <<= i2;
					this.doneMask |= i1;
				}
			} else {
				this.complete = true;
				this.doneMask = 16777215;
			}
		} else {
			this.lastCol = j;
			if (k < 3) {
				int i1 = 1;
				int i2 = i * 6 + k;
				i1 <<= i2;
				this.doneMask |= i1;
			}
		}

		// unlock the type, kind, side and item of every open cell
		for (int i1 = 0; i1 < 24; i1++) {
			int i2 = 1;
			i2 <<= i1;
			int i3 = this.doneMask & i2;
			int i4 = i3 >> i1;
			int i5 = i4;
			if (i5 > 0) {
				int i6 = typeOf(i1);
				int i7 = kindOf(i1);
				j = i7;
				int i8 = i7 / 2;
				k = 1;
				k <<= i6;
				int i9 = this.typeMask & k;
				int i10 = i9 >> i6;
				if (i10 == 0)
					this.typeMask |= k;
				k = 1;
				k <<= j;
				n = this.kindMask & k;
				i9 = n >> j;
				if (i9 == 0)
					this.kindMask |= k;
				int i11 = sideOf(i1);
				k = 1;
				k <<= i11;
				i9 = this.sideMask & k;
				i10 = i9 >> i11;
				if (i10 == 0)
					this.sideMask |= k;
				k = 1;
				k <<= i8;
				n = this.itemMask & k;
				i9 = n >> i8;
				if (i9 == 0)
					this.itemMask |= k;
			}
		}
	}

	// done mask that finishCell would leave behind, without changing state
	private int nextDoneMask(int cell) {
		int i = this.doneMask;
		int j = cell / 6;
		int k = cell % 6;
		int m = k + 1;
		int n = 1;
		n <<= cell;
		n ^= 0xFFFFFFFF;
		i &= n;
		cell = this.lastCol;

		if (j == this.stage) {
			if (k == 3) {
				n = j + 1;
				if (n < 4) {
					int i1 = 1;
					int i2 = n * 6;
					i1 <<= i2;
					i |= i1;
					cell = 0;
				}
			}
			if (m < 6) {
				int i1 = 1;
				int i2 = j * 6 + m;
				i1 <<= i2;
				i |= i1;
			} else if (j < 3) {
				n = this.stage + 1;
				if (i == 0) {
					int i1 = 1;
					int i2 = n * 6 + cell + 1;
					i1 <<= i2;
					i |= i1;
				}
			} else {
				i = 16777215;
			}
		} else if (m < 3) {
			int i1 = 1;
			int i2 = j * 6 + m;
			i1 <<= i2;
			i |= i1;
		}
		return i;
	}

	public final boolean opensType(int cell) {
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			int k = 1;
			k <<= j;
			int m = i & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = typeOf(j);
				k = 1;
				k <<= i1;
				m = this.typeMask & k;
				n = m >> i1;
				if (n == 0)
					return true;
			}
		}
		return false;
	}

	public final int typeOpened(int cell) {
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			int k = 1;
			k <<= j;
			int m = i & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = typeOf(j);
				int i2 = 1;
				i2 <<= i1;
				m = this.typeMask & i2;
				n = m >> i1;
				if (n == 0)
					return i1;
			}
		}
		return -2;
	}

	public final boolean opensKind(int cell) {
		int i = nextDoneMask(cell);
		for (int j = 0; j < 24; j++) {
			int k = 1;
			k <<= j;
			int m = i & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = kindOf(j);
				int i2 = 1;
				i2 <<= i1;
				m = this.kindMask & i2;
				n = m >> i1;
				if (n == 0)
					return true;
			}
		}
		return false;
	}

	private int kindOpened(int cell) {
		int i = nextDoneMask(cell);

		for (int j = 0; j < 24; j++) {
			int k = 1;
			k <<= j;
			int m = i & k;
			int n = m >> j;
			if (n > 0) {
				int i1 = kindOf(j);
				int i2 = 1;
				i2 <<= i1;
				m = this.kindMask & i2;
				n = m >> i1;
				if (n == 0)
					return i1;
			}
		}
		return -2;
	}

	// parses a title such as built by titleOf back into a slot position
	public static int positionFromTitle(String title) {
		int i = 0;
		int j = 0;
		int k;
		if (title.startsWith(Text.get(Text.AREA_NAME)))
			k = 0;
		else
			k = 1;
		String digit = title.substring(title.length() - 1);
		return k * 3 * 2 + (Integer.parseInt(digit) - 1) * 2;
	}

	public final String describeSlot(int cell) {
		int i = kindOpened(cell);
		int j = i / 6;
		int k = i % 6 / 2;
		int m = i % 6 % 2;
		return formatCell(j, k, m);
	}

	public final boolean isBonusCell(int cell) {
		int i = cell / 6;
		int j = cell % 6;
		int k = i;

		if (k == this.stage) {
			int m = j;
			if (m == 3) {
				m = i + 1;
				if (m < 4)
					return true;
			}
		}
		return false;
	}

	public final int bonusTarget(int cell) {
		int i = cell / 6;
		int j = cell % 6;
		int k = i;

		if (k == this.stage) {
			int m = j;
			if (m == 3) {
				m = i + 1;
				if (m < 4)
					return m;
			}
		}
		return -2;
	}

	public final boolean isReady(int cell) {
		int i = cell / 6;
		if (isLastInRow(cell)) {
			int j = i + 1;
			if (j < 4) {
				int k = 1;
				k <<= j;
				int m = this.carMask & k;
				int n = m >> j;
				if (n == 0)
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
		if (index == 1 || index == 3 || index == 6 || index == 8)
			return true;
		else
			return false;
	}

	public static boolean isFinal(int index) {
		if (index == 23)
			return true;
		else
			return false;
	}

	public final void unlockAll() {
		this.sideMask = 3;
		this.kindMask = 16777215;
		this.typeMask = 16777215;
		this.itemMask = 16777215;
		this.carMask = 15;
		this.doneMask = 16777215;
		this.stage = 3;
		this.lastCol = 0;
	}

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
		out.writeLong(this.packedPairs);
		// the side mask, then the column of the last race won outside the current stage
		out.writeInt(this.sideMask);
		out.writeInt(this.lastCol);
		out.writeInt(this.kindMask);
		out.writeInt(this.typeMask);
		out.writeInt(this.doneMask);
		out.writeInt(this.stage);
		out.writeInt(this.carMask);
		out.writeInt(this.itemMask);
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
		this.packedPairs = in.readLong();
		this.sideMask = in.readInt();
		this.lastCol = in.readInt();
		this.kindMask = in.readInt();
		this.typeMask = in.readInt();
		this.doneMask = in.readInt();
		this.stage = in.readInt();
		this.carMask = in.readInt();
		this.itemMask = in.readInt();
		this.currentCar = in.readInt();
		this.money = in.readInt();
		this.racesStarted = in.readInt();
		this.racesWon = in.readInt();
		this.prizeMoney = in.readInt();
		this.changed = in.readBoolean();
	}
}
