/*
 * Tuning constants: sizes, collision-box centres and sizes, reaches and hit depths for several
 * fighter kinds, plus frame ranges, spawn points, velocities and shot speeds. Most values pass
 * once through GameApp.toFixed at interface initialization, so implementing classes read them
 * already converted. The frame tables, volleySpawnPoints and the three shot speeds are not
 * converted.
 */
package unnamed;

public interface TuningConstants
	extends Assets, ScaleTables
{
	/**
	 * The fighter, creature, enemy ship and boss groups each repeat one layout: height, width, box
	 * centre, box size, reach and hit depth. Enemy ship and boss values match except hit depth, 5
	 * against 0.
	 */
	static final int fighterHeight = GameApp.toFixed(90);
	static final int fighterWidth = GameApp.toFixed(80);
	static final int fighterBoxCentreX = GameApp.toFixed(14);
	static final int fighterBoxCentreY = GameApp.toFixed(75);
	static final int fighterBoxWidth = GameApp.toFixed(52);
	static final int fighterBoxHeight = GameApp.toFixed(15);
	static final int fighterReach = GameApp.toFixed(73);
	static final int fighterHitDepth = GameApp.toFixed(5);
	static final int playerHitDepth = GameApp.toFixed(14);
	static final int comboSweepRange = GameApp.toFixed(87);
	static final int flyingShipWidth = GameApp.toFixed(116);
	/**
	 * flyingShipHeight, enemyShipHeight, creatureHeight and bossHeight hold equal values but are
	 * separate fields, so editing one leaves the others unchanged.
	 */
	static final int flyingShipHeight = GameApp.toFixed(90);
	static final int flyingShipBoxCentreY = GameApp.toFixed(80);
	static final int flyingShipBoxWidth = GameApp.toFixed(105);
	static final int flyingShipBoxHeight = GameApp.toFixed(20);
	static final int enemyShipHeight = GameApp.toFixed(90);
	static final int enemyShipWidth = GameApp.toFixed(80);
	static final int enemyShipBoxCentreX = GameApp.toFixed(8);
	static final int enemyShipBoxCentreY = GameApp.toFixed(75);
	static final int enemyShipBoxWidth = GameApp.toFixed(65);
	static final int enemyShipBoxHeight = GameApp.toFixed(30);
	static final int enemyShipReach = GameApp.toFixed(150);
	static final int enemyShipHitDepth = GameApp.toFixed(5);
	/**
	 * Rows are not in ascending order of start frame, and some ranges overlap, such as {71, 76}
	 * containing {75, 76} and {71, 75}.
	 */
	static final short[][] enemyShipFrames =
		{{0, 3}, {4, 15}, {16, 20}, {23, 30}, {31, 33}, {46, 51}, {52, 56}, {34, 45}, {62, 70}, {71, 76}, {57, 58}, {59, 61},
			{75, 76}, {71, 75}};
	static final short[] enemyShipHitFrames = {41, 54, 67};
	static final int creatureHeight = GameApp.toFixed(90);
	static final int creatureWidth = GameApp.toFixed(72);
	static final int creatureBoxCentreX = GameApp.toFixed(14);
	static final int creatureBoxCentreY = GameApp.toFixed(75);
	static final int creatureBoxWidth = GameApp.toFixed(52);
	static final int creatureBoxHeight = GameApp.toFixed(20);
	static final int creatureReach = GameApp.toFixed(80);
	static final int creatureHitDepth = GameApp.toFixed(3);
	static final int heavyReach = GameApp.toFixed(100);
	static final int bruteReach = GameApp.toFixed(100);
	static final int shoveWidening = GameApp.toFixed(77);
	static final int bossHeight = GameApp.toFixed(90);
	static final int bossWidth = GameApp.toFixed(80);
	static final int bossBoxCentreX = GameApp.toFixed(8);
	static final int bossBoxCentreY = GameApp.toFixed(75);
	static final int bossBoxWidth = GameApp.toFixed(65);
	static final int bossBoxHeight = GameApp.toFixed(30);
	static final int bossReach = GameApp.toFixed(150);
	static final int bossHitDepth = GameApp.toFixed(0);
	static final int tentacleWidth = GameApp.toFixed(37);
	static final int tentacleHeight = GameApp.toFixed(24);
	static final int baseDrillerX = GameApp.toFixed(104);
	static final int baseDrillerY = GameApp.toFixed(245);
	static final int baseTentacleWidth = GameApp.toFixed(170);
	/**
	 * These are plain integers rather than GameApp.toFixed values; the six rows match the
	 * six-entry volley tables in ScaleTables.
	 */
	static final int[][] volleySpawnPoints = {{130, 50}, {131, 65}, {146, 71}, {160, 80}, {175, 95}, {185, 80}};
	static final int drillerBoxWidth = GameApp.toFixed(70);
	static final int drillerBoxHeight = GameApp.toFixed(54);
	/**
	 * Velocities are built from negative inputs, so fastestVelocity, from -12, is largest in
	 * magnitude and slowestVelocity, from -4, the smallest.
	 */
	static final int cruiseVelocity = GameApp.toFixed(-6);
	static final int slowestVelocity = GameApp.toFixed(-4);
	static final int fastestVelocity = GameApp.toFixed(-12);
	/**
	 * The value is converted before dividing by 8, for the same truncation reason as scaleRatio in
	 * ScaleTables.
	 */
	static final int cruiseStep = GameApp.toFixed(1) / 8;
	static final int suvStartStep = GameApp.toFixed(10);
	static final int suvMinStep = GameApp.toFixed(7);
	static final int suvMaxStep = GameApp.toFixed(12);
	/**
	 * This reads suvStartStep, so it must stay below it, because initializers run top to bottom.
	 */
	static final int suvStepChange = suvStartStep / 10;
	/**
	 * Negating fastestVelocity flips its sign before GameApp.toInt. Multiplying by 3 before
	 * halving means integer division truncates only once. The offsets 5, 7 and 2 order the results
	 * so that fanShotSpeed is at least pairShotSpeed, which is at least missileSpeed.
	 */
	static final int pairShotSpeed = (GameApp.toInt(-fastestVelocity) + 5) * 3 / 2;
	static final int fanShotSpeed = (GameApp.toInt(-fastestVelocity) + 7) * 3 / 2;
	static final int missileSpeed = (GameApp.toInt(-fastestVelocity) + 2) * 3 / 2;
}
