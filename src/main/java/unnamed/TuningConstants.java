package unnamed;

/**
 * Extending ScaleTables does not initialize it. Under Java rules a superinterface initializes only
 * when its own fields are first used.
 */
public interface TuningConstants
	extends Assets, ScaleTables
{
	/**
	 * These call GameApp.toFixed, so they are not compile-time constants. They are computed when
	 * this interface initializes and are not inlined into other classes.
	 */
	static final int speedLimitA = GameApp.toFixed(90);
	static final int speedLimitB = GameApp.toFixed(80);
	static final int gapA = GameApp.toFixed(14);
	static final int gapB = GameApp.toFixed(75);
	static final int gapC = GameApp.toFixed(52);
	static final int delayA = GameApp.toFixed(15);
	static final int delayB = GameApp.toFixed(73);
	static final int countA = GameApp.toFixed(5);
	static final int gapD = GameApp.toFixed(14);
	static final int limitA = GameApp.toFixed(87);
	static final int limitB = GameApp.toFixed(116);
	/**
	 * limitC, limitF, limitJ and limitO hold equal values but are separate fields, so editing one
	 * leaves the others unchanged.
	 */
	static final int limitC = GameApp.toFixed(90);
	static final int limitD = GameApp.toFixed(80);
	static final int limitE = GameApp.toFixed(105);
	static final int marginA = GameApp.toFixed(20);
	static final int limitF = GameApp.toFixed(90);
	static final int limitG = GameApp.toFixed(80);
	static final int marginB = GameApp.toFixed(8);
	static final int limitH = GameApp.toFixed(75);
	static final int limitI = GameApp.toFixed(65);
	static final int waitA = GameApp.toFixed(30);
	static final int capA = GameApp.toFixed(150);
	static final int countB = GameApp.toFixed(5);
	/**
	 * Rows are not in ascending order, and {71, 76}, {75, 76} and {71, 75} overlap.
	 */
	static final short[][] ladderRanges =
		{{0, 3}, {4, 15}, {16, 20}, {23, 30}, {31, 33}, {46, 51}, {52, 56}, {34, 45}, {62, 70}, {71, 76}, {57, 58}, {59, 61},
			{75, 76}, {71, 75}};
	static final short[] ladderSteps = {41, 54, 67};
	static final int limitJ = GameApp.toFixed(90);
	static final int limitK = GameApp.toFixed(72);
	static final int limitL = GameApp.toFixed(14);
	static final int gapE = GameApp.toFixed(75);
	static final int gapF = GameApp.toFixed(52);
	static final int marginC = GameApp.toFixed(20);
	static final int limitM = GameApp.toFixed(80);
	static final int countC = GameApp.toFixed(3);
	static final int capB = GameApp.toFixed(100);
	static final int capC = GameApp.toFixed(100);
	static final int limitN = GameApp.toFixed(77);
	static final int limitO = GameApp.toFixed(90);
	static final int limitP = GameApp.toFixed(80);
	static final int marginD = GameApp.toFixed(8);
	static final int limitQ = GameApp.toFixed(75);
	static final int limitR = GameApp.toFixed(65);
	static final int waitB = GameApp.toFixed(30);
	static final int capD = GameApp.toFixed(150);
	static final int offsetA = GameApp.toFixed(0);
	static final int offsetB = GameApp.toFixed(37);
	static final int offsetC = GameApp.toFixed(24);
	static final int capE = GameApp.toFixed(104);
	static final int capF = GameApp.toFixed(245);
	static final int capG = GameApp.toFixed(170);
	/**
	 * These pairs are plain ints that do not pass through toFixed, unlike the scalar fields.
	 */
	static final int[][] ladderPoints = {{130, 50}, {131, 65}, {146, 71}, {160, 80}, {175, 95}, {185, 80}};
	static final int limitS = GameApp.toFixed(70);
	static final int limitT = GameApp.toFixed(54);
	static final int offsetD = GameApp.toFixed(-6);
	static final int offsetE = GameApp.toFixed(-4);
	static final int offsetF = GameApp.toFixed(-12);
	/**
	 * Dividing after conversion takes the eighth in fixed-point. toFixed(1 / 8) would be
	 * toFixed(0).
	 */
	static final int unitA = GameApp.toFixed(1) / 8;
	static final int limitU = GameApp.toFixed(10);
	static final int countD = GameApp.toFixed(7);
	static final int countE = GameApp.toFixed(12);
	/**
	 * This reads limitU, so it must stay below it, because initializers run top to bottom.
	 */
	static final int halfBeat = limitU / 10;
	/**
	 * Multiplying before halving truncates only once. With a toInt result of 12 this gives 17 * 3
	 * / 2 = 25.
	 */
	static final int bonusLow = (GameApp.toInt(-offsetF) + 5) * 3 / 2;
	static final int bonusMid = (GameApp.toInt(-offsetF) + 7) * 3 / 2;
	static final int bonusHigh = (GameApp.toInt(-offsetF) + 2) * 3 / 2;
}
