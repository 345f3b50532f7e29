/**
 * Global game settings and counters kept in static fields, shared by all classes.
 */
public final class GameState {
    public static int randomSeed = 596813928;
    public static boolean effectsEnabled = true;
    public static int lives = 3;
    public static int gameState = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static long totalMemory = 0;
    public static boolean[] flags = new boolean[5];
    public static boolean debugMode = false;
    /**
     * Speed rises by one every three levels, from 1 up to 10; index 0 stays 0.
     */
    public static final int[] levelSpeeds;

    static {
        flags[1] = true;
        flags[2] = true;
        levelSpeeds = new int[30];
        levelSpeeds[1] = 1;
        levelSpeeds[2] = 1;
        levelSpeeds[3] = 2;
        levelSpeeds[4] = 2;
        levelSpeeds[5] = 2;
        levelSpeeds[6] = 3;
        levelSpeeds[7] = 3;
        levelSpeeds[8] = 3;
        levelSpeeds[9] = 4;
        levelSpeeds[10] = 4;
        levelSpeeds[11] = 4;
        levelSpeeds[12] = 5;
        levelSpeeds[13] = 5;
        levelSpeeds[14] = 5;
        levelSpeeds[15] = 6;
        levelSpeeds[16] = 6;
        levelSpeeds[17] = 6;
        levelSpeeds[18] = 7;
        levelSpeeds[19] = 7;
        levelSpeeds[20] = 7;
        levelSpeeds[21] = 8;
        levelSpeeds[22] = 8;
        levelSpeeds[23] = 8;
        levelSpeeds[24] = 9;
        levelSpeeds[25] = 9;
        levelSpeeds[26] = 9;
        levelSpeeds[27] = 10;
        levelSpeeds[28] = 10;
        levelSpeeds[29] = 10;
    }
}
