/*
 * Constant lookup tables shared by every class that implements this interface, alongside the
 * members of Assets. In each ...Frames table, a row's first value never exceeds its second.
 * Several tables line up by index with others, so adding or removing an entry in one shifts the
 * meaning of every table parallel to it; levelAreas, areaFirstLevels, levelBonuses and
 * levelNameTexts form one such group.
 */
package unnamed;

public interface ScaleTables
    extends Assets
{
    /**
     * GameApp.toFixed runs before the division by 100; reversing the order would yield toFixed(0),
     * because 75 / 100 truncates to 0 in integer arithmetic.
     */
    static final int scaleRatio = GameApp.toFixed(75) / 100;

    static final
        short[][] parallaxFactors = {{320, 350, 128}, {320, 350, 128}, {320, 350, 128}, {128, 89, 20}, {128, 89, 20}, {128, 89, 320},
            {128, 89, 320}, {128, 89, 320}, {320, 128, 89}, {128, 89, 320}, {128, 89, 320}, {128, 89, 320},
            {128, 89, 20}, {128, 89, 320}, {230, 215, 200}};

    static final byte[] levelAreas = {0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 4};

    /**
     * For each value a of levelAreas, holds the first index where a appears, plus a final 14, the
     * length of levelAreas. Indices areaFirstLevels[a] through areaFirstLevels[a + 1] - 1 carry
     * value a, so a = 3 spans 7 to 9. Since levelAreas never decreases, each value is one
     * contiguous run, and editing levelAreas requires updating these starts.
     */
    static final byte[] areaFirstLevels = {0, 3, 5, 7, 10, 14};

    static final
        short[][] leaderFrames = {{0, 5}, {6, 11}, {12, 23}, {24, 30}, {31, 40}, {41, 48}, {49, 57}, {58, 70}, {71, 81}, {82, 103},
            {104, 109}, {107, 109}, {110, 113}, {0, 6}};

    static final
        short[][] scoutFrames = {{0, 3}, {4, 13}, {14, 20}, {21, 27}, {28, 34}, {35, 39}, {40, 42}, {43, 51}, {52, 65}, {66, 72},
            {71, 72}, {73, 73}, {74, 78}, {77, 78}, {79, 79}, {80, 86}};

    /**
     * Rows 1 to 11 follow the pattern {k + 1, k} for row k, so row 4 is {5, 4}; rows 0 and 12
     * break it.
     */
    static final
        short[][] fighterSequences = {{0, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}, {6, 5}, {7, 6}, {8, 7}, {9, 8}, {10, 9}, {11, 10},
            {12, 11}, {13, 15}};

    static final
        short[][] comboEndFrames = {{47, 54, 70, 81, 102}, {34, 39, 42, 49, 65}};

    /**
     * Each hit frame is at most the combo end frame at the same position, for example 67 against
     * 70 in row 0 and 42 against 42 in row 1.
     */
    static final
        short[][] comboHitFrames = {{46, 53, 67, 76, 91}, {32, 38, 42, 48, 58}};

    static final short[] chargeEffectFrames = {108, 72};
    static final short[] specialEffectFrames = {90, 78};

    static final short[][][] comboActions = {{{1, 2, 0}, {2, 3, 0}, {2, 3, 4}}, {{1, 2, 0}, {2, 4, 0}, {2, 4, 5}}};

    /**
     * dashEndFrames is 3 above dashStartFrames at each index: 1 to 4 and 81 to 84.
     */
    static final short[] dashStartFrames = {1, 81};
    static final short[] dashEndFrames = {4, 84};

    static final
        short[][] flyingShipFrames = {{0, 1}, {2, 4}, {5, 10}, {11, 17}, {18, 21}};

    static final
        short[][] brawlerFrames = {{0, 3}, {4, 13}, {14, 20}, {21, 29}, {30, 32}, {33, 38}};

    static final
        short[][] dasherFrames = {{0, 3}, {4, 13}, {14, 16}, {17, 23}, {24, 25}, {26, 31}};

    static final
        short[][] gunnerFrames = {{0, 3}, {4, 13}, {14, 20}, {21, 29}, {30, 34}, {30, 32}};

    static final
        short[][] bruteFrames = {{0, 3}, {4, 13}, {14, 19}, {20, 22}, {23, 29}};

    static final
        short[][] heavyFrames = {{0, 3}, {4, 13}, {14, 20}, {21, 29}, {30, 32}, {33, 39}};

    static final short[] warlordStates = {1, 2, 3, 2, 0x7, 4, 1, 2, 0x7, 4};

    static final
        short[][] warlordFrames = {
            {0, 3}, {4, 13}, {14, 18}, {19, 27}, {28, 30}, {31, 37}, {38, 40}, {41, 46}, {47, 55}, {56, 58}, {59, 59}, {60, 61},
            {62, 67}, {66, 67}, {62, 65}};

    /**
     * Each column rises by one from drillTrackSequences through drillStrikeSequences.
     */
    static final short[] drillTrackSequences = {22, 13, 1};
    static final short[] drillPickSequences = {23, 14, 2};
    static final short[] drillStrikeSequences = {24, 15, 3};
    /**
     * These entries sit 3, 6 and 9 above drillStrikeSequences, so the rise-by-one pattern of the
     * three tables above does not carry on here.
     */
    static final short[] drillLossSequences = {27, 21, 12};

    /**
     * The 35 ranges are contiguous, each starting one past the previous end, and cover frames 0 to
     * 250 with no gap or overlap.
     */
    static final
        short[][] drillFrames = {
            {0, 11}, {12, 20}, {21, 24}, {25, 32}, {33, 41}, {42, 46}, {47, 54}, {55, 63}, {64, 68}, {69, 76}, {77, 85}, {86, 90},
            {91, 97}, {98, 106}, {107, 110}, {111, 118}, {119, 127}, {128, 132}, {133, 140}, {141, 149}, {150, 154},
            {155, 161}, {162, 170}, {171, 174}, {175, 182}, {183, 191}, {192, 196}, {197, 203}, {204, 215}, {216, 224},
            {225, 228}, {229, 231}, {232, 237}, {238, 241}, {242, 250}};

    /**
     * The hex entries are 112, 135, 176 and 231, so all seven ascend and fall inside the 0 to 250
     * span of drillFrames.
     */
    static final short[] drillStrikeFrames = {26, 48, 71, 0x70, 0x87, 0xB0, 0xE7};

    static final
        short[][] strikeDustFrames = {{0, 3}, {5, 10}, {11, 14}, {16, 19}};

    static final
        short[][] drillerFrames = {
            {0, 3}, {4, 11}, {12, 19}, {20, 25}, {26, 32}, {33, 35}, {36, 53}, {36, 38}, {39, 41}, {42, 44}, {45, 47}, {48, 50},
            {51, 53}, {4, 4}};

    /**
     * All three have six entries. volleyFirePoses rises by 3, volleyAngles falls by 16, and
     * volleyAimPoses sits 2 below volleyFirePoses at each index.
     */
    static final short[] volleyFirePoses = {38, 41, 44, 47, 50, 53};
    static final short[] volleyAngles = {128, 112, 96, 80, 64, 48};
    static final short[] volleyAimPoses = {36, 39, 42, 45, 48, 51};

    static final
        short[][] volleyShotFrames = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 9}};

    static final
        short[][] crateFrames = {{0, 0}, {1, 4}};

    static final
        short[][] fenceFrames = {{0, 2}, {3, 3}};

    static final
        short[][] generatorFrames = {{14, 14}, {1, 4}, {5, 8}, {9, 13}};

    static final
        short[][] pickupFrames = {{0, 2}, {3, 15}, {16, 18}, {19, 31}, {32, 34}, {35, 48}, {49, 53}};

    static final
        short[][] heroDriveFrames = {
            {0, 0}, {1, 6}, {7, 10}, {11, 18}, {19, 22}, {23, 28}, {29, 29}, {30, 35}, {36, 39}, {40, 40}, {41, 41}, {42, 43},
            {43, 43}};

    static final
        short[][] bobOffsets = {{0, 0}, {-1, 0}, {0, 0}, {1, 0}};

    static final
        short[][] explosionFrames = {{0, 2}, {3, 3}, {4, 15}, {16, 18}, {19, 20}, {21, 26}};

    static final
        short[][] bossShipFrames = {{0, 7}, {8, 13}, {14, 19}, {20, 22}, {23, 29}};

    static final
        short[][] suvFrames = {{0, 0}, {1, 11}, {12, 20}, {21, 36}};

    static final
        short[][] suvFlashFrames = {{0, 3}};

    static final short[] suvShotPoses = {6, 8, 10};

    static final
        short[][] mineFrames = {{0, 1}};

    static final
        short[][] alertFrames = {{0, 6}, {7, 10}};

    static final
        short[][] warningFrames = {{0, 3}, {4, 7}};

    static final
        short[][] hudFlashFrames = {{0, 7}, {8, 13}, {14, 18}};

    /**
     * The hex values are 100, 200, 300 and 400 at indices 2, 9, 12 and 13; the other ten of the
     * fourteen entries are 0.
     */
    static final
        short[] levelBonuses = {0, 0, 0x64, 0, 0, 0, 0, 0, 0, 0xC8, 0, 0, 0x12C, 0x190};

    /**
     * Each row is a permutation of 0 to 7, and row r starts with r. Row 0 is the identity, and
     * rows 1 to 3 equal index XOR r. The table is not symmetric: entry [4][1] is 6 while [1][4] is
     * 5, so argument order matters.
     */
    static final
        short[][] transformCombinations = {
            {0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};

    static final
        short[] levelNameTexts = {47, 49, 51, 93, 95, 13, 15, 240, 241, 242, 29, 31, 33, 36};
}
