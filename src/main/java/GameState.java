/**
 * Holds game-wide settings and progress in static fields that sprites and the canvas read and
 * write directly. For example, Ship reads flags[2] and effectsEnabled, and sets gameState to 8
 * when no lives remain.
 */
public final class GameState {
    public static int randomSeed = 596813928;
    public static boolean effectsEnabled = true;
    public static int lives = 3;
    public static int gameState = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static long totalMemory = 0;
    /**
     * flags[2] raises the Ship's speed cap in accelerate.
     */
    public static boolean[] flags = new boolean[5];
    public static boolean debugMode = false;
    /**
     * Tanks a level may hold rise by one every three levels, from 1 up to 10; index 0 stays 0.
     */
    public static final int[] tanksPerLevel;

    static {
        // Flags 1 and 2 start on; flags 0, 3 and 4 start off.
        flags[1] = true;
        flags[2] = true;
        // Thirty entries, so valid level indexes run from 0 to 29.
        tanksPerLevel = new int[30];
        tanksPerLevel[1] = 1;
        tanksPerLevel[2] = 1;
        tanksPerLevel[3] = 2;
        tanksPerLevel[4] = 2;
        tanksPerLevel[5] = 2;
        tanksPerLevel[6] = 3;
        tanksPerLevel[7] = 3;
        tanksPerLevel[8] = 3;
        tanksPerLevel[9] = 4;
        tanksPerLevel[10] = 4;
        tanksPerLevel[11] = 4;
        tanksPerLevel[12] = 5;
        tanksPerLevel[13] = 5;
        tanksPerLevel[14] = 5;
        tanksPerLevel[15] = 6;
        tanksPerLevel[16] = 6;
        tanksPerLevel[17] = 6;
        tanksPerLevel[18] = 7;
        tanksPerLevel[19] = 7;
        tanksPerLevel[20] = 7;
        tanksPerLevel[21] = 8;
        tanksPerLevel[22] = 8;
        tanksPerLevel[23] = 8;
        tanksPerLevel[24] = 9;
        tanksPerLevel[25] = 9;
        tanksPerLevel[26] = 9;
        tanksPerLevel[27] = 10;
        tanksPerLevel[28] = 10;
        tanksPerLevel[29] = 10;
    }
}
