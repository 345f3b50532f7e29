/*
 * Runs a small top-down game and its menus on a MIDP GameCanvas with its own thread. run() is a
 * state machine on GameState.gameState: each state sets itself up, then loops at a fixed tick (50
 * ms, or 70 ms in name entry) while stateRunning is true, and the next pass of the outer loop
 * starts whatever state is set by then. paint() draws the current state into an off-screen image
 * and copies it to the screen. Key and pointer callbacks set keyHeld flags, move menuCursor, or
 * change gameState and clear stateRunning to end the current loop. Sprites live in the shared
 * entityList pool, whose slot 0 is never scanned; settings persist in the "SETTINGS" record store,
 * and scores go through HighScores and, when enabled, an HTTP POST.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Built with super(false), so the regular keyPressed and keyReleased callbacks below still fire;
 * as a Runnable, its run() is the game loop thread that startGame launches.
 */
public final class CryexCanvas extends GameCanvas implements Runnable {

    /**
     * Supplies the version property, and is told to destroy the app when the player quits from the
     * menu.
     */
    private CryexMIDlet midlet = null;
    /**
     * The game loop thread; startGame creates it, or notifies it when resuming from pause.
     */
    private volatile Thread gameThread = null;
    /**
     * Outer loop condition of run(); it is only checked between states, because each state's inner
     * loop watches stateRunning instead.
     */
    private boolean running;
    /**
     * Screen-sized image created once in the constructor; backGraphics is its Graphics and the
     * only target paint draws on before the final copy.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Splash progress in percent: it starts at 10 and the load steps in run() add 10 nine times,
     * reaching the 100 that the splash loop waits for.
     */
    private int loadProgress = 10;
    /**
     * Seeded once in the init state from the clock; drives the demo level choice and every random
     * placement.
     */
    public static MersenneTwister rng;
    /**
     * Set when a screen must be drawn in full; paint clears it after drawing the static part,
     * while state entry, key handlers and the high-score page timer set it.
     */
    private static boolean redraw = true;
    /**
     * Held-input flags shared by key, pointer and game code: 0 up, 1 down, 2 left, 3 right, 4
     * fire, as keyPressed maps keypad 2, 8, 4, 6 and 5.
     */
    private static boolean[] keyHeld = new boolean[5];
    /**
     * World extent in pixels; walls, random placements, the starfield and camera clamping all
     * assume 600 by 600.
     */
    private static Point worldSize = new Point(600, 600);
    /**
     * Camera top-left in world coordinates; updateGame recomputes it each frame and paint passes
     * it to every sprite it draws.
     */
    private static Point viewOrigin = new Point(0, 0);
    /**
     * Visible area, set to the screen size when the init state runs.
     */
    private static Point viewSize;
    /**
     * Pool of all level sprites (512 slots); every loop here walks it from the top down and stops
     * before slot 0.
     */
    public static ObjectPool entityList;
    /**
     * Camera rectangle used for culling; its width and height fields are filled with the right and
     * bottom edges, not the sizes.
     */
    private static Bounds viewBounds = new Bounds();
    /**
     * Scratch 10 by 10 box that respawnTank moves around while looking for a free spot.
     */
    private static Bounds collisionBounds = new Bounds();
    /**
     * The player's ship; created in the init state and reused across levels and games.
     */
    public static Ship player;
    /**
     * Asteroids still to deliver in this level; startLevel sets it to 10 and the level ends when
     * it reaches 0.
     */
    private int piecesLeft = 10;
    /**
     * Current level, 1 to 30; it names the level file, scales score awards, and indexes
     * GameState.tanksPerLevel as difficulty - 1.
     */
    public static int difficulty;
    /**
     * Ten 8 by 7 digit glyphs stored one after another, 56 ints each, so digit d starts at d * 56.
     */
    private static int[] digitPixels = new int[560];
    /**
     * One 8 by 7 label glyph drawn before the level number.
     */
    private static int[] labelPixels = new int[56];
    /**
     * Selected row: 0 to 4 in the main menu, 0 to 6 on the options screen.
     */
    private int menuCursor;
    /**
     * Tanks in the level; startLevel counts up to the per-level limit, a rammed tank lowers it,
     * and respawnTank only acts while it is below the limit.
     */
    public static int tankCount;
    private BitmapFont font;
    /**
     * 20 by 10 lives icon.
     */
    private static int[] livesPixels = new int[200];
    /**
     * A 10-pixel-wide strip of two 10 by 10 frames; the HUD draws the lower one, from offset 100.
     */
    public static int[] diamondPixels = new int[200];
    /**
     * Points in the current game; reset when a game starts and after name entry.
     */
    public static int score;
    private Image menuImage;
    /**
     * Shared scratch for HUD numbers and, in the name-entry state, the name being typed; the HUD
     * helpers clear it before use.
     */
    private static StringBuffer textBuffer;
    /**
     * Inner loop condition of the current state; setting it false hands control to whatever
     * gameState then holds.
     */
    public static boolean stateRunning;
    /**
     * Frame pacing clock: each tick spins until frameTime is at least one period past
     * lastFrameTime, then copies it over.
     */
    private volatile long frameTime;
    private volatile long lastFrameTime;
    /**
     * For the fps display: the second of the last count, and the paints counted since then.
     */
    private long fpsSecond;
    private int fpsCounter;
    /**
     * Contents of help.txt, loaded once in the init state.
     */
    private static StringBuffer helpText;
    /**
     * Twelve 3 by 3 star frames of 9 ints each.
     */
    private static int[] starPixels = new int[108];
    /**
     * Pool slot of the last Tank startLevel added; 0 means none, and the menu demo's camera
     * follows it.
     */
    private int lastTankSlot = 0;
    /**
     * Pages the help or info text; the same instance serves both screens.
     */
    private TextWrapper textView = new TextWrapper("", 1);
    /**
     * Set on the game-over screen when the score earns a table place; while set, keys cannot skip
     * the screen and the state moves on to name entry.
     */
    private boolean gameOverFlag = false;
    /**
     * Frame counter reused per state: high-score page flip, game-over fade, name-entry blink.
     * Reset at each state entry.
     */
    private static int timer;
    /**
     * Letter codes for name entry: [0] is 'a' (97); [1] is 123, one past 'z', and is used for
     * padding; [2] is the letter currently shown.
     */
    private static int[] letterRange = {97, 123, 97};
    /**
     * When set, startGame wakes the existing thread and the level state continues instead of
     * reloading the level; the level state clears it.
     */
    public static boolean paused = false;

    /**
     * Device key codes the player assigned, in the order up, down, left, right, fire, back; saved
     * with the settings and mapped back to keypad codes on every key event.
     */
    private static int[] keyCodes = new int[6];
    /**
     * Which key the configuration screen asks for next.
     */
    private static int keyConfigStep;

    /**
     * Steps of key configuration; each value is also the keyCodes index that the next key press is
     * stored in.
     */
    private static final int KEY_CONFIG_UP = 0;
    private static final int KEY_CONFIG_DOWN = 1;
    private static final int KEY_CONFIG_LEFT = 2;
    private static final int KEY_CONFIG_RIGHT = 3;
    private static final int KEY_CONFIG_FIRE = 4;
    private static final int KEY_CONFIG_BACK = 5;


    /**
     * True when the device reports pointer support; the pause icon is then drawn even with the
     * on-screen pad off.
     */
    private static boolean pointerEvents;

    /**
     * Starts true and flips to false the first time drawRGB rejects a negative position; nothing
     * sets it back.
     */
    private static boolean negativeOffsetsSupported = true;
    
    /**
     * Values of GameState.gameState; run and paint each branch on them.
     */
    private final static int GAMESTATE_INIT = 0;
    private final static int GAMESTATE_MENU = 1;
    private final static int GAMESTATE_HIGHSCORE = 2;
    private final static int GAMESTATE_HELP = 3;
    private final static int GAMESTATE_INFO = 4;
    private final static int GAMESTATE_OPTIONS = 5;
    private final static int GAMESTATE_LEVEL  = 6;
    private final static int GAMESTATE_GAMEOVER = 8;
    private final static int GAMESTATE_NAME = 9;
    private final static int GAMESTATE_KEY_CONFIG = 10;

    /**
     * 60 by 40 on-screen pad image.
     */
    private static int[] padPixels = new int[2400];
    /**
     * 15 by 15 pause icon for the top-right corner.
     */
    private static int[] pauseIconPixels = new int[225];

    /**
     * Must run before startGame: it fixes the screen size that the rest of the class reads from
     * GameState.
     */
    public CryexCanvas(CryexMIDlet midlet) {

        super(false);

        this.midlet = midlet;

        setTitle("Cryex v" + this.midlet.getAppProperty("MIDlet-Version"));

        // Full-screen mode is set before reading getWidth and getHeight, so the back buffer and
        // the stored screen size cover the whole display.
        setFullScreenMode(true);

        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();

        // The screen size is copied into GameState once; the rest of the class reads it from there
        // rather than calling getWidth again.
        GameState.totalMemory = Runtime.getRuntime().totalMemory();
        Runtime.getRuntime().freeMemory();
        GameState.screenWidth = getWidth();
        GameState.screenHeight = getHeight();

        // The thread starts in the splash and loading state.
        GameState.gameState = GAMESTATE_INIT;
 
        font = new BitmapFont();

        // Default text colour; the info, help, options and key screens swap it and restore it on
        // exit.
        font.setColor(0xFFF7AE16);
    }

    /**
     * Synchronized with stopGame so that the running flag and thread creation do not interleave. A
     * fresh call creates and starts a new game thread; when paused is set, it notifies the
     * existing one instead.
     */
    final synchronized void startGame() {

        running = true;

        if (!paused) {
            gameThread = new Thread(this);
            gameThread.start();
        } else if (paused)  {
            // notify must be called while holding the thread object's monitor; otherwise
            // IllegalMonitorStateException is thrown.
            synchronized (gameThread) {
                gameThread.notify();
            }
        }
    }

    /**
     * Only lowers running; the thread leaves run() after the current state's loop ends, since
     * inner loops test stateRunning, not running.
     */
    final synchronized void stopGame() {

        running = false;
    }

    /**
     * Outer loop: each pass runs one state to completion. A state ends when stateRunning goes
     * false, set either by this thread (timeouts, level end) or by input callbacks, which also
     * choose the next gameState.
     */
    public final void run() {

        // Base time for the per-state timeouts; each state resets it when its clock matters.
        long drawCheckTime = System.currentTimeMillis();

        while (running) {

            // timer and redraw are reset on each state change, so a new screen starts with a full
            // redraw and its counter at zero.
            timer = 0;

            redraw = true;

            if (GameState.gameState == GAMESTATE_INIT) {

                // GameState.screenWidth and screenHeight were copied in the constructor.
                viewSize = new Point(GameState.screenWidth, GameState.screenHeight);

                // The millisecond clock is truncated to int for the seed; the value is also kept
                // in GameState.
                GameState.randomSeed = (int) System.currentTimeMillis();

                rng = new MersenneTwister(GameState.randomSeed);

                // A lastFrameTime of 0 makes the first pacing wait return at once.
                lastFrameTime = frameTime = 0;
            
                // Each loadProgress step is followed by repaint so the splash bar advances while
                // loading continues.
                loadProgress += 10;

                repaint();

                player = new Ship();

                // The player starts with one life here; starting a game from the menu sets
                // GameState.lives instead.
                player.lives = 1;

                loadProgress += 10;

                repaint();

                // Walls, map blocks, the target, the 10 asteroids and the tanks of each level all
                // go into these 512 slots.
                entityList = new ObjectPool(512);

                textBuffer = new StringBuffer("");

                helpText = new StringBuffer("");

                loadProgress += 10;

                repaint();

                // Defaults before the first state change; the demo and new games overwrite
                // difficulty.
                difficulty = 1;

                menuCursor = 0;

                stateRunning = true;

                font.setColor(0xFFF7AE16);

                repaint();

                // Each .rgb resource is a run of big-endian 32-bit ARGB ints read with readInt.
                // The array length fixes how many are read, so a short file ends in EOFException
                // and the whole load fails through the catch below.
                try {
                    InputStream numberStream = getClass().getResourceAsStream("/numbers.rgb");
                    DataInputStream numberReader = new DataInputStream(numberStream);
                    for (int i = 0; i < digitPixels.length; i++) {
                        digitPixels[i] = numberReader.readInt();
                    }
                    numberStream.close();

                    loadProgress += 10;
                    repaint();

                    InputStream starStream = getClass().getResourceAsStream("/stars.rgb");
                    DataInputStream starReader = new DataInputStream(starStream);
                    for (int i = 0; i < starPixels.length; i++) {
                        starPixels[i] = starReader.readInt();
                    }
                    starStream.close();

                    loadProgress += 10;
                    repaint();

                    InputStream labelStream = getClass().getResourceAsStream("/lev.rgb");
                    DataInputStream labelReader = new DataInputStream(labelStream);
                    for (int i = 0; i < labelPixels.length; i++) {
                        labelPixels[i] = labelReader.readInt();
                    }
                    labelStream.close();

                    loadProgress += 10;
                    repaint();

                    InputStream pauseIconStream = getClass().getResourceAsStream("/x.rgb");
                    DataInputStream pauseIconReader = new DataInputStream(pauseIconStream);
                    for (int i = 0; i < pauseIconPixels.length; i++) {
                        pauseIconPixels[i] = pauseIconReader.readInt();
                    }
                    pauseIconStream.close();

                    InputStream livesStream = getClass().getResourceAsStream("/lives.rgb");
                    DataInputStream livesReader = new DataInputStream(livesStream);
                    for (int i = 0; i < livesPixels.length; i++) {
                        livesPixels[i] = livesReader.readInt();
                    }
                    livesStream.close();

                    loadProgress += 10;
                    repaint();

                    InputStream padStream = getClass().getResourceAsStream("/pad.rgb");
                    DataInputStream padReader = new DataInputStream(padStream);
                    for (int i = 0; i < padPixels.length; i++) {
                        padPixels[i] = padReader.readInt();
                    }
                    padStream.close();

                    InputStream diamondStream = getClass().getResourceAsStream("/diamond.rgb");
                    DataInputStream diamondReader = new DataInputStream(diamondStream);
                    for (int i = 0; i < diamondPixels.length; i++) {
                        diamondPixels[i] = diamondReader.readInt();
                    }
                    diamondStream.close();

                    loadProgress += 10;
                    repaint();

                    // Image.createImage throws IOException if the PNG cannot be read, which the
                    // same catch turns into a RuntimeException.
                    menuImage = Image.createImage("/fmenu.png");

                    loadProgress +=  10;
                    repaint();

                    // Read byte by byte, with each byte cast to one char, so the text is taken as
                    // single-byte characters.
                    InputStream helpStream = getClass().getResourceAsStream("/help.txt");
                    int c = 0;
                    while ((c = helpStream.read()) != -1) {
                        helpText.append((char) c);
                    }
                    helpStream.close();

                    // Touch devices get the on-screen pad by default; loadSettings below then
                    // replaces flags[3] with the stored value if a settings record exists.
                    if (hasPointerEvents()) {
                        pointerEvents = true;
                        GameState.flags[3] = true;
                    } else {
                        pointerEvents = false;
                    }
                }
                catch (IOException e) {

                    // Any missing or short resource stops the game thread with an unchecked
                    // exception.
                    throw new RuntimeException("Unable to load resource: " + e);
                }

                // Settings failures are only printed; the defaults above stay in effect.
                try {
                    loadSettings();
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }


                stateRunning = true;

                // The pad and the pause icon are recoloured once, in place, to a flat translucent
                // white; running this twice gives the same result.
                tintPixels(padPixels, 0x55FFFFFF);
                tintPixels(pauseIconPixels, 0x22FFFFFF);

                // Splash loop: shows the loading screen until more than 3 s have passed since
                // run() began and loading has reached 100 percent, then hands over to the menu.
                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    // lastFrameTime is the previous tick's time, so this check lags one frame
                    // behind the clock.
                    if (lastFrameTime -drawCheckTime > 3000 && loadProgress >= 100) {

                        stateRunning = false;

                        drawCheckTime = System.currentTimeMillis();

                        GameState.gameState = GAMESTATE_MENU;
                    }

                    // Pacing wait: yield until 50 ms (1000 / 20) have passed since the previous
                    // tick, for about 20 frames a second; for example, a tick at 1000 ms lets the
                    // next one start at 1050 ms. The condition is written as a difference so it
                    // compares elapsed time.
                    do {

                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;
                }
            } else if (GameState.gameState == GAMESTATE_MENU) {

                // Attract mode: a random level plays by itself behind the menu. Input only drives
                // the ship in the level state, so the demo just runs the sprites, with the camera
                // on a tank.
                clearInputs();

                // rng.nextInt(2, 30) picks the demo level, which also selects its level file.
                difficulty = rng.nextInt(2, 30);

                // startLevel ends by setting stateRunning true, which is what starts this loop;
                // this state sets it nowhere else.
                startLevel(difficulty);

                while (stateRunning) {

                    updateGame();

                    repaint();

                    serviceRepaints();

                    // After more than 25 s since drawCheckTime was last reset, the high-score
                    // table is shown; after its own 20 s, the menu comes back with a new demo
                    // level.
                    if (lastFrameTime -drawCheckTime > 25000) {

                        stateRunning = false;

                        drawCheckTime = System.currentTimeMillis();

                        GameState.gameState = GAMESTATE_HIGHSCORE;

                        redraw = true;
                    }

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;
                }
            } else if (GameState.gameState == GAMESTATE_HIGHSCORE) {

                // High-score screen: a static page drawn on entry, kept on screen by the back
                // buffer, and left after 20 s or on input.
                stateRunning = true;

                drawCheckTime = System.currentTimeMillis();

                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    if (lastFrameTime -drawCheckTime > 20000) {

                        stateRunning = false;

                        drawCheckTime = System.currentTimeMillis();

                        GameState.gameState = GAMESTATE_MENU;
                    }

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;

                    // small screens alternate between two pages of the table
                    if (GameState.screenHeight > 170) {

                        // Tall screens show every entry on one page, so the counter stays at 0 and
                        // no further redraw is requested.
                        timer = 0;
                    } else {
                        // The counter runs 0 to 200 and wraps; paint draws page two at 100 and
                        // page one at 0, about 5 s each at 20 frames a second.
                        timer++;
                        if (timer > 200) {
                            timer = 0;
                        }
                        if (timer == 100) {
                            redraw = true;
                        } else if (timer == 0) {
                            redraw = true;
                        }
                    }
                }
            } else if (GameState.gameState == GAMESTATE_HELP) {

                // Help and info screens only wait here; paging is done by paint and by the key or
                // pointer handlers that clear textView.finished and set redraw.
                stateRunning = true;

                redraw = true;

                drawCheckTime = System.currentTimeMillis();

                int prev = font.getColor();

                font.setColor(0xFF8080FF);

                // Wraps the help text to the screen width; paint then slices helpText with the
                // offsets textView returns, so both must hold the same string.
                textView.setText(helpText.toString(), GameState.screenWidth);

                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;
                }

                font.setColor(prev);
            } else if (GameState.gameState == GAMESTATE_INFO) {

                stateRunning = true;

                redraw = true;

                drawCheckTime = System.currentTimeMillis();

                int prev = font.getColor();

                font.setColor(0xFF8080FF);

                // This string must stay identical to the one paint slices in the info branch,
                // because the wrapped offsets index that copy.
                textView.setText("\n\nThis game is donationware - if you like it, please donate. Check www.gamestudio.example for more info.\n\n uses Mersenne twister as its random number generator.\n\n uses zeroes1 font from www.fontfoundry.example and pixelsite.example pixel10 font from fonts.pixelsite.example", GameState.screenWidth);

                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;
                }

                font.setColor(prev);
            } else if (GameState.gameState == GAMESTATE_OPTIONS) {

                // Options screen: settings are read again from the record store on entry, so the
                // screen starts from the stored values.
                stateRunning = true;

                drawCheckTime = System.currentTimeMillis();

                int prev = font.getColor();

                font.setColor(0xFF8080FF);

                // The cursor starts on the first option, Show fps.
                menuCursor = 0;

                try {
                    loadSettings();
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }

                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;
                }

                font.setColor(prev);
            } else if (GameState.gameState == GAMESTATE_LEVEL) {

                // Playing state. On first entry, or after a level is cleared, the level for
                // difficulty is loaded. updateGame ends the loop at 0 pieces left and raises
                // difficulty, so the next pass loads the next level.
                if (!paused) {
                    
                    startLevel(difficulty);
                } else {

                    // Resuming from pause keeps the sprites as they were and only clears the flag.
                    paused = false;
                }

                while (stateRunning) {

                    updateGame();

                    repaint();

                    serviceRepaints();

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;

                    // Every 10 s of play a dead tank may be respawned; drawCheckTime here is only
                    // this interval's base.
                    if (System.currentTimeMillis() - drawCheckTime > 10000) {

                        // respawnTank itself decides whether a tank may come back; this only
                        // limits how often it is asked.
                        respawnTank();
                        drawCheckTime = System.currentTimeMillis();
                    }
                }
            } else if (GameState.gameState == GAMESTATE_GAMEOVER) {

                // Game-over screen: fades its text in a cycle. Once the score is known to earn a
                // table place, it goes to name entry after 1.2 s; otherwise it returns to the menu
                // after 1.5 s, unless a key does so first.
                gameOverFlag = false;

                stateRunning = true;

                drawCheckTime = System.currentTimeMillis();

                timer = 0;

                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;

                    timer++;

                    // The counter cycles 0 to 16, a 17-frame loop that paint uses for the fade.
                    if (timer > 0x0010) {
                        timer = 0;
                    }

                    // Checked only at counter values 11 to 16 and only until a place is found. The
                    // score must beat HighScores.getLowestScore(9): for example, 400 against 350
                    // qualifies, while 350 against 350 does not.
                    if (score > 0 && !gameOverFlag && timer > 10) {
                        HighScores.load();

                        HighScores.closeStore();

                        if (HighScores.getLowestScore(9) < score) {

                            gameOverFlag = true;
                        }
                    }

                    if (gameOverFlag && System.currentTimeMillis() -  drawCheckTime > 1200) {

                        stateRunning = false;

                        GameState.gameState = GAMESTATE_NAME;

                        drawCheckTime = System.currentTimeMillis();

                        // Name entry starts on letterRange[0], the letter 'a'.
                        letterRange[2] = letterRange[0];
                    } else if (System.currentTimeMillis() - drawCheckTime > 1500) {

                        stateRunning = false;

                        GameState.gameState = GAMESTATE_MENU;

                        drawCheckTime = System.currentTimeMillis();
                    }
                }
            } else if (GameState.gameState == GAMESTATE_NAME) {

                // Name entry: this thread steps the name each tick, and paint ends the state when
                // the name reaches seven characters, saving it to the table and switching to the
                // high-score screen.
                stateRunning = true;

                // The name starts as one character, the current letter.
                textBuffer.delete(0, textBuffer.length());

                textBuffer.append((char) letterRange[2]);

                redraw = true;

                while (stateRunning) {

                    int len = textBuffer.length();

                    // Input is only processed while fewer than seven characters exist; the seventh
                    // is the end marker that paint consumes.
                    if (len < 7) {
                        updateNameEntry();
                    }

                    repaint();

                    serviceRepaints();

                    // Name entry ticks every 70 ms instead of 50.
                    do {

                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 70 < 0);
                    lastFrameTime = frameTime;

                    drawCheckTime = System.currentTimeMillis();

                    // drives the cursor blink
                    if (len < 7) {
                        // The counter runs 1 to 11; paint shows the edited letter while it is
                        // below 7, so the letter is visible 6 of every 11 frames.
                        if (timer > 10) {
                            timer = 0;
                        }
                        timer++;
                    }
                }

                // Scores are only sent when "send to server" (flags[1]) is on and debug mode is off.
                if (!GameState.debugMode && GameState.flags[1]) {

                    // Sent on this thread, which blocks until the exchange with the server ends or
                    // fails.
                    submitScore(textBuffer.toString(), score);
                }

                // Cleared only after both the table entry (made in paint) and the upload have used
                // it.
                score = 0;

                gameOverFlag = false;
            } else if (GameState.gameState == GAMESTATE_KEY_CONFIG) {

                // Key configuration: keyPressed records each key and, after the sixth, saves the
                // settings and returns to options.
                stateRunning = true;

                drawCheckTime = System.currentTimeMillis();

                int prev = font.getColor();

                font.setColor(0xFF8080FF);

                keyConfigStep = KEY_CONFIG_UP;

                while (stateRunning) {

                    repaint();

                    serviceRepaints();

                    do {
                        Thread.yield();

                        frameTime = System.currentTimeMillis();
                    }
                    while (frameTime - lastFrameTime - 1000 / 20 < 0);
                    lastFrameTime = frameTime;
                }

                font.setColor(prev);
            }
        }
    }

    /**
     * Runs on the UI thread; run() calls serviceRepaints, which waits for paint to return, so a
     * game tick and a paint do not overlap. Each state branch draws into the back buffer, then the
     * buffer is copied to g.
     */
    public final void paint(Graphics g) {

        // Draws into the back buffer on every platform, so screens that draw only on redraw keep
        // what they drew; the buffer is blitted at the end.
        Graphics tg = backGraphics;

        // Splash: the title and background are drawn on the first paint of the state; later paints
        // only extend the progress bar.
        if (GameState.gameState == GAMESTATE_INIT) {

            if (redraw) {

                if (tg == null) {
                    return;
                }

                tg.setColor(0x00000000);
                tg.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

                // The title uses its own colour, and the default is restored afterwards, since the
                // font colour is shared by every screen.
                font.setColor(0xFF225588);
                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("c r y e x");
                font.drawText(tg, (GameState.screenWidth / 2) - 25, GameState.screenHeight / 2 - 10);

                tg.setColor(((byte) (255 - (loadProgress + 50)) << 16)
                        + ((byte) (255 - (loadProgress + 50)) << 8) + (byte) (255 - loadProgress));
                // The width is screenWidth / 100 * loadProgress in integer steps; for example a 176
                // px screen gives 1 * progress, so the bar only reaches 100 px.
                tg.fillRect(0, GameState.screenHeight - 15,  GameState.screenWidth / 100 * loadProgress, 6);

                font.setColor(0xFFF7AE16);

                redraw = false;
            }

            tg.setColor(((byte) (255 - (loadProgress + 50)) << 16)
                    + ((byte) (255 - (loadProgress + 50)) << 8) + (byte) (255 - loadProgress));
            tg.fillRect( GameState.screenWidth / 100 * loadProgress, GameState.screenHeight - 15, GameState.screenWidth / 100 * loadProgress, 6);

            // One-pixel outline around the bar area, redrawn on each paint.
            tg.setColor(0x00909090);
            tg.drawRect(0, GameState.screenHeight - 16, GameState.screenWidth - 1, 7);
        } else if (GameState.gameState == GAMESTATE_MENU) {

            // Menu: the demo level is drawn like a game frame, without the player, with the menu
            // image and cursor bar on top.
            tg.setColor(0);

            tg.fillRect(0, 0, viewSize.x, viewSize.y);

            // Stars are offset by half the camera position, so they scroll at half speed behind
            // the sprites.
            drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

            // Rebuilt on every paint from the camera, so sprites outside the view are skipped.
            viewBounds.x = viewOrigin.x;
            viewBounds.y = viewOrigin.y;
            viewBounds.width = viewOrigin.x + viewSize.x;
            viewBounds.height = viewOrigin.y + viewSize.y;

            if (entityList == null) {
                return;
            }

            // Walks from the top slot down to 1, so sprites in lower slots are painted later and
            // appear on top.
            for (int i = entityList.slots.length - 1; i > 0; i--) {

                Sprite sprite = (Sprite) entityList.slots[i];

                if (sprite != null && sprite.collidesWith(viewBounds)) {

                    sprite.render(viewOrigin, tg);
                }
            }

            tg.setColor(0x006E6E6E);

            // The bar is 75 by 15 and moves 15 px per menu row, the same bands pointerReleased
            // uses for menu taps.
            tg.fillRect(viewSize.x / 2 - 37 , viewSize.y / 2 - 42 + 15 * menuCursor, 75, 15);

            drawLevelNumber(tg, 1);

            tg.drawImage(menuImage, viewSize.x / 2 - 32 , viewSize.y / 2 - 40, Graphics.TOP | Graphics.LEFT);

            // A small letter in the top-right corner marks debug mode.
            if (GameState.debugMode) {

                font.setColor(0xAA225588);
                font.drawChar(tg, 'c', viewSize.x - 10, 1);
            }
            drawPauseButton(tg);
        } else if (GameState.gameState == GAMESTATE_HIGHSCORE) {

            // First page, drawn once: entries 1 to 7 at 14 px spacing from y 30 (for example,
            // entry 3 at 58), with odd entries shifted right by 7 px. Entry 8 appears on screens
            // over 150 px, and entries 9 and 10 on screens over 170 px.
            if (redraw && timer == 0) {

                font.setColor(0xFFF7AE16);

                tg.setColor(0x00000000);
                tg.fillRect(0, 0, viewSize.x, viewSize.y);

                drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

                // The table is reloaded from storage on each redraw, so a name just added shows
                // up.
                HighScores.load();
                HighScores.closeStore();

                // Left edge of the table: 62 px left of centre but never below 1; a 176 px screen
                // gives 26.
                int drawHere = GameState.screenWidth / 2 - 62;

                if (drawHere <= 0) {
                    drawHere = 1;
                }

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("high scores");


                font.drawText(tg, GameState.screenWidth / 2 - 40, 2);

                for (int i = 1; i < 8; i++) {
                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(i);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(i - 1));
                    if (i % 2 == 0) {

                        font.drawText(tg, drawHere, 30 + ((i - 1) * 7 << 1));
                    } else {

                        font.drawText(tg, 7 + drawHere, 30 + ((i - 1) * 7 << 1));
                    }
                }
                if (GameState.screenHeight > 150) {
                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(8);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(7));
                    font.drawText(tg, drawHere, 128);
                }
                if (GameState.screenHeight > 170) {
                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(9);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(8));

                    font.drawText(tg, drawHere + 7, 142);

                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(10);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(9));

                    font.drawText(tg, drawHere -7, 156);
                }

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());

                redraw = false;
            } else if (redraw && timer == 100) {

                // Second page on short screens: the entries the first page left out, which are 8
                // to 10 up to 150 px and 9 and 10 from 151 to 170 px.
                tg.setColor(0x00000000);
                tg.fillRect(0, 0, viewSize.x, viewSize.y);

                drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

                HighScores.load();
                HighScores.closeStore();

                int drawHere = GameState.screenWidth / 2 - 62;

                if (drawHere <= 0) {
                    drawHere = 1;
                }

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("high scores");

                font.drawText(tg, GameState.screenWidth / 2 - 40, 2);

                if (GameState.screenHeight <= 150) {
                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(8);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(7));

                    font.drawText(tg, drawHere, 30);

                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(9);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(8));

                    font.drawText(tg, drawHere + 7, 44);

                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(10);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(9));

                    font.drawText(tg, drawHere -7, 58);
                } else if (GameState.screenHeight > 150) {

                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(9);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(8));

                    font.drawText(tg, drawHere + 7, 30);

                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(10);
                    BitmapFont.buffer.append(" ");
                    BitmapFont.buffer.append(HighScores.getEntry(9));

                    font.drawText(tg, drawHere -7, 44);
                }

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());

                redraw = false;
            }
        } else if (GameState.gameState == GAMESTATE_HELP) {

            // Help: one page of wrapped lines per redraw, 10 px apart from y 5. textView.lineCount
            // holds the offset where this page starts, and each offset from nextLine() ends a
            // line. The loop stops at -1, or once finished is set because the page is full.
            if (redraw) {


                tg.setColor(0x00000000);
                tg.fillRect(0, 0, viewSize.x, viewSize.y);

                int yPos = 5;

                int nextLinePos = textView.lineCount;

                int prevLinePos = 0;

                if (textView != null) {
                    int newLinePos;
                    while ((newLinePos = textView.nextLine()) != -1 && !textView.finished) {

                        BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                        BitmapFont.buffer.append(helpText.toString().substring(nextLinePos, newLinePos));

                        font.drawText(tg, 0, yPos);

                        prevLinePos = nextLinePos;
                        nextLinePos = newLinePos;

                        // A 208 px screen fits 20 lines: after the 20th, yPos is 205, which is
                        // above 203.
                        yPos += 10;

                        // page is full: remember where the next page starts
                        if (yPos > GameState.screenHeight - 5) {

                            textView.lineCount = nextLinePos;
                            textView.finished = true;
                            textView.position = prevLinePos;
                        }
                    }
                }
                redraw = false;

                drawPauseButton(tg);
            }

            // At the end of the text the state is reset, so the next page request starts again
            // from the beginning.
            if (textView.isAtEnd()) {

                textView.lineCount = 0;
                textView.finished = true;
                textView.position = 0;
            }
        } else if (GameState.gameState == GAMESTATE_INFO) {

            // Info: the same paging as help, under a version line, starting at y 12 and keeping 12
            // px free at the bottom.
            if (redraw) {


                tg.setColor(0x00000000);
                tg.fillRect(0, 0, viewSize.x, viewSize.y);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append(" Cryex v");
                BitmapFont.buffer.append(midlet.getAppProperty("MIDlet-Version"));

                font.drawText(tg, 1, 1);

                int yPos = 12;

                int nextLinePos = textView.lineCount;

                int prevLinePos = 0;

                if (textView != null) {
                    int newLinePos;
                    while ((newLinePos = textView.nextLine()) != -1 && !textView.finished) {

                        BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                        // The slice must come from the same string that run() passed to setText.
                        BitmapFont.buffer.append("\n\nThis game is donationware - if you like it, please donate. Check www.gamestudio.example for more info.\n\n uses Mersenne twister as its random number generator.\n\n uses zeroes1 font from www.fontfoundry.example and pixelsite.example pixel10 font from fonts.pixelsite.example".substring(nextLinePos, newLinePos));

                        font.drawText(tg, 2, yPos);

                        prevLinePos = nextLinePos;
                        nextLinePos = newLinePos;

                        yPos += 10;

                        if (yPos > GameState.screenHeight - 12) {

                            textView.lineCount = nextLinePos;
                            textView.finished = true;
                            textView.position = prevLinePos;
                        }
                    }
                }
                redraw = false;

                drawPauseButton(tg);
            }

            if (textView.isAtEnd()) {

                textView.lineCount = 0;
                textView.finished = true;
                textView.position = 0;
            }
        } else if (GameState.gameState == GAMESTATE_OPTIONS) {

            // Options: seven rows 14 px apart from y 30. Rows 0 to 4 show GameState.flags[0..4],
            // row 5 starts key configuration and row 6 saves and leaves, matching keyReleased.
            if (redraw) {


                tg.setColor(0x00000000);
                tg.fillRect(0, 0, viewSize.x, viewSize.y);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("OPTIONS");

                font.drawText(tg, (viewSize.x / 2) - 25, 10);

                tg.setColor(0x006E6E6E);

                // The cursor bar starts one pixel above its row's text; row 2 gives y 57.
                tg.fillRect(1 , 29 + 14 * menuCursor, 140, 14);


                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("Show fps       ");
                if (GameState.flags[0]) {
                    BitmapFont.buffer.append("on");
                } else {
                    BitmapFont.buffer.append("off");
                }
                font.drawText(tg, 1, 30);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("Send to server ");
                if (GameState.flags[1]) {
                    BitmapFont.buffer.append("on");
                } else {
                    BitmapFont.buffer.append("off");
                }
                font.drawText(tg, 1, 44);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("ship Speed ");
                if (GameState.flags[2]) {
                    BitmapFont.buffer.append("fast");
                } else {
                    BitmapFont.buffer.append("normal");
                }
                font.drawText(tg, 1, 58);


                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("on-screen joypad ");
                if (GameState.flags[3]) {
                    BitmapFont.buffer.append("on");
                } else {
                    BitmapFont.buffer.append("off");
                }
                font.drawText(tg, 1, 72);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("  location ");
                if (GameState.flags[4]) {
                    BitmapFont.buffer.append("right");
                } else {
                    BitmapFont.buffer.append("left");
                }
                font.drawText(tg, 1, 86);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("configure keys");
                font.drawText(tg, 1, 100);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("save and exit");
                font.drawText(tg, 1, 114);

                drawPauseButton(tg);
            }

            redraw = false;
        } else if (GameState.gameState == GAMESTATE_KEY_CONFIG) {

            // Key configuration: a bordered box with the prompt for keyConfigStep, drawn every
            // frame over the previous screen kept in the back buffer.
            tg.setColor(0x00FFFFFF);
            tg.fillRect(1, 43, 125, 52);
            tg.setColor(0x00444444);
            tg.fillRect(2, 44, 123, 50);

            if (keyConfigStep == KEY_CONFIG_UP) {

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("press a UP key");
                font.drawText(tg, 9, 64);
            } else if (keyConfigStep == KEY_CONFIG_DOWN) {

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("press a DOWN key");
                font.drawText(tg, 9, 64);
            } else if (keyConfigStep == KEY_CONFIG_LEFT) {

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("press a LEFT key");
                font.drawText(tg, 9, 64);
            } else if (keyConfigStep == KEY_CONFIG_RIGHT) {

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("press a RIGHT key");
                font.drawText(tg, 4, 64);
            } else if (keyConfigStep == KEY_CONFIG_FIRE) {

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("press a FIRE key");
                font.drawText(tg, 9, 64);
            } else if (keyConfigStep == KEY_CONFIG_BACK) {

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("press a BACK key");
                font.drawText(tg, 9, 64);
            }

        } else if (GameState.gameState == GAMESTATE_LEVEL) {

            // Playing: the whole frame is rebuilt on each paint: stars, visible sprites, the
            // player, then the HUD and touch controls on top.
            tg.setColor(0x00000000);

            tg.fillRect(0, 0, viewSize.x, viewSize.y);

            drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

            viewBounds.x = viewOrigin.x;
            viewBounds.y = viewOrigin.y;
            viewBounds.width = viewOrigin.x + viewSize.x;
            viewBounds.height = viewOrigin.y + viewSize.y;

            if (entityList == null) {
                return;
            }

            for (int i = entityList.slots.length - 1; i > 0; i--) {

                Sprite sprite = (Sprite) entityList.slots[i];

                if (sprite != null && sprite.collidesWith(viewBounds)) {

                    sprite.render(viewOrigin, tg);
                }
            }

            player.render(viewOrigin, tg);

            drawLevelNumber(tg, 1);

            // The pieces counter sits 35 px from the right edge, clear of the 15 px pause icon.
            drawPiecesLeft(tg, viewSize.x - 15 - 20, 1);

            // Six 8 px digits, starting 30 px left of centre.
            drawScore(tg, (GameState.screenWidth / 2) - 30, 2);

            drawUserLives(tg);

            drawPowerMeter(tg);

            drawOnScreenPad(tg);

            drawPauseButton(tg);

            // fps: counts paints and, at each new second, puts the last second's count into
            // BitmapFont.buffer. None of the HUD helpers above touch that buffer, so the number
            // stays until the next second.
            if (GameState.flags[0]) {

                font.setColor(0x80FFFFFF);

                fpsCounter++;

                long s = System.currentTimeMillis() / 1000;
                if (s != fpsSecond) {
                    BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                    BitmapFont.buffer.append(fpsCounter);
                    fpsCounter = 0;
                    fpsSecond = s;
                }

                font.drawText(tg, viewSize.x - 14, 15);
            }
        } else if (GameState.gameState == GAMESTATE_GAMEOVER) {

            // Game over: the frame is not cleared, so the text is drawn over the last game frame
            // left in the back buffer.
            BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
            BitmapFont.buffer.append("game over");

            // the timer drives the alpha of the text
            font.setColor(((byte) (timer << 4) << 24) + 0xFF0000 - 20992 + 22);

            font.drawText(tg, viewSize.x / 2 - 32, viewSize.y / 2);
            BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
        } else if (GameState.gameState == GAMESTATE_NAME) {

            // Name entry: the static text is drawn once per redraw; the name line below is redrawn
            // every frame.
            if (redraw) {

                font.setColor(0xFFF7AE16);

                tg.setColor(0x00000000);
                tg.fillRect(0, 0, viewSize.x, viewSize.y);

                drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("Congratulations");

                font.drawText(tg, ((viewSize.x / 2) - 26) - 27, (viewSize.y / 2) - 26);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("You have a new");
                font.drawText(tg, ((viewSize.x / 2) - 25) - 25, (viewSize.y / 2) - 15);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                BitmapFont.buffer.append("High Score ");

                // Zero-padded to six digits; for example, 1250 becomes 001250.
                int s = score;
                if (s >= 0) {
                    if (s == 0) {
                        BitmapFont.buffer.append("000000");
                    } else if (s < 10 && s > 0) {
                        BitmapFont.buffer.append("00000");
                        BitmapFont.buffer.append(s);
                    } else if (s < 100 && s >= 10) {
                        BitmapFont.buffer.append("0000");
                        BitmapFont.buffer.append(s);
                    } else if (s < 1000 && s >= 100) {
                        BitmapFont.buffer.append("000");
                        BitmapFont.buffer.append(s);
                    } else if (s < 10000 && s >= 1000) {
                        BitmapFont.buffer.append("00");
                        BitmapFont.buffer.append(s);
                    } else if (s < 100000 && s >= 10000) {
                        BitmapFont.buffer.append("0");
                        BitmapFont.buffer.append(s);
                    } else if (s < 1000000 && s >= 100000) {
                        BitmapFont.buffer.append(s);
                    }
                }

                font.drawText(tg, (viewSize.x / 2) - 30 - 30, (viewSize.y / 2) - 3);

                redraw = false;

                drawPauseButton(tg);

                drawOnScreenPad(tg);
            }

            int len = textBuffer.length();

            // Still typing: erase the name area, then draw the confirmed letters, plus the edited
            // one when the blink counter allows.
            if (len < 7) {

                tg.setColor(0);
                tg.fillRect(viewSize.x / 2 - 20, viewSize.y / 2 + 10, viewSize.x, 15);

                drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());

                // All characters except the last, which is the one being edited.
                for (int i = 0; i <= textBuffer.length() - 2; i++) {

                    if (i >= 0) {
                        BitmapFont.buffer.append(textBuffer.charAt(i));
                    }
                }

                // the letter being edited blinks
                if (timer < 7) {

                    BitmapFont.buffer.append(textBuffer.charAt(textBuffer.length() - 1));

                    font.drawText(tg, viewSize.x / 2 - 20, viewSize.y / 2 + 10);
                }

                font.drawText(tg, viewSize.x / 2 - 20, viewSize.y / 2 + 10);
            } else {

                // Seven characters means entry is done: the seventh is only the end marker, so it
                // is dropped and names have at most six letters. This branch also ends the state
                // and writes the table entry, from the UI thread.
                tg.setColor(0);
                tg.fillRect(viewSize.x / 2 - 20, viewSize.y / 2 + 10, viewSize.x, 15);

                drawStars(tg, viewOrigin.x / 2, viewOrigin.y / 2, viewSize.x, viewSize.y);

                BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
                textBuffer.setCharAt(6, ' ');
                BitmapFont.buffer.append(textBuffer.toString());

                font.drawText(tg, viewSize.x / 2 - 20, viewSize.y / 2 + 10);
                stateRunning = false;
                GameState.gameState = GAMESTATE_HIGHSCORE;

                // Clears the direction flags so that held keys do not act on the next screen.
                clearInputs();

                textBuffer.deleteCharAt(6);

                // Stores the finished name; the run loop then uploads it when enabled and clears
                // the score.
                HighScores.addScore(score, textBuffer.toString());
            }
            BitmapFont.buffer.delete(0, BitmapFont.buffer.length());
        }

        // The back buffer is copied to the real Graphics.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One simulation step: ship input (play only), collisions with the player, the level-complete
     * check, sprite updates with removal of dead ones, then the camera. Called from both the demo
     * and play loops; returns at once while paused.
     */
    private void updateGame() {

        if (paused) return;

        if (GameState.gameState == GAMESTATE_LEVEL) {
            // Thrust takes priority: while up is held, left and right do nothing. Fire is checked
            // on its own.
            if (keyHeld[0]) {

                player.accelerate();
            } else if (keyHeld[2]) {

                player.turn(1);
            } else if (keyHeld[3]) {

                player.turn(-1);
            }

            if (keyHeld[4]) {

                player.fire();
            }
        }

        Sprite sprite = null;

        if (entityList == null) {
            return;
        }

        // Collision pass from the top slot down to 1; each live sprite touching the live player is
        // handled according to its type.
        for (int i = entityList.slots.length - 1; i > 0; i--) {

            if ((sprite = (Sprite) entityList.slots[i]) != null) {

                if (sprite.alive && player.collidesWith(sprite.getBounds()) && player.alive) {

                    // types 3 and 7 do not react to the player
                    if (sprite.type != 3 && sprite.type != 7) {

                        // Type 0 is the target, cast to Highlight below. Carried pieces are handed
                        // in when a carried piece's point (x+5, y+4) lies inside the target's
                        // bounds. Each carried piece is killed, lowers piecesLeft (not below 0)
                        // and adds 25 * difficulty, e.g. 3 pieces at difficulty 4 give 300.
                        if (sprite.type == 0) {

                            if (player.powerLevel > 0) {
                                for (int p = 0; p < player.powerLevel; p++) {

                                    Bounds area = sprite.bounds;
                                    // player.slots[p] holds the pool index of the p-th carried
                                    // asteroid.
                                    Bounds compare = ((Asteroid) entityList.slots[player.slots[p]]).bounds;
                                    int pointX = compare.x + 5;
                                    int pointY = compare.y + 4;

                                    // whether the carried piece lies inside the target's bounds
                                    boolean inside = false;
                                    if ((area.width | area.height) >= 0 && pointX >= area.x && pointY >= area.y) {
                                        int right = area.width + area.x;
                                        int bottom = area.height + area.y;
                                        inside = (right < area.x || right > pointX) && (bottom < area.y || bottom > pointY);
                                    }

                                    // A single carried piece inside the target delivers all of
                                    // them.
                                    if (inside && player.slots[p] != -1) {
                                        for (int k = 0; k < player.powerLevel; k++) {
                                            ((Asteroid) entityList.slots[player.slots[k]]).moving = false;
                                            ((Asteroid) entityList.slots[player.slots[k]]).alive = false;
                                            player.slots[k] = -1;

                                            if (piecesLeft > 0) {

                                                piecesLeft--;
                                            }

                                            score += 25 * (difficulty);
                                            ((Highlight) sprite).flash = true;
                                        }
                                        player.powerLevel = 0;
                                        // All pieces are gone, so the outer p loop must not index
                                        // them again.
                                        break;
                                    }
                                }
                            } else {
                                // Reaching the target with nothing carried does nothing; the scan
                                // goes on to the lower-numbered slots.
                                continue;
                            }
                        } else {

                            // Type 5 is an asteroid that can be picked up: at most 5 are carried,
                            // and one that is already moving is already carried and is skipped.
                            // Its group value is used as its own pool slot; for example, with 2
                            // carried it goes into player.slots[2] and powerLevel becomes 3.
                            if (sprite.type == 5 && sprite.alive) {

                                if (player.powerLevel < 5 && !((Asteroid) sprite).moving) {

                                    player.slots[player.powerLevel] = sprite.group;
                                    ((Asteroid) entityList.slots[player.slots[player.powerLevel]]).moving = true;
                                    player.powerLevel++;
                                }
                            } else {

                                // Types 1 and 8 go straight to the death path. Type 6 is a Tank
                                // that is killed, scores 10 * difficulty and lowers tankCount,
                                // yet still kills the player below. A dead type 4 ends the whole
                                // update early, skipping removal and the camera for this frame.
                                if (sprite.type != 1 && sprite.type != 8) {

                                    if (sprite.type == 6) {

                                        ((Tank) sprite).alive = false;
                                        ((Tank) sprite).destroyed = true;
                                        tankCount--;
                                        score += 10 * difficulty;
                                        ((Tank) sprite).die();
                                    } else if (sprite.type == 4) {

                                        if (!sprite.alive) {
                                            return;
                                        }
                                    }

                                }

                                // In the demo nothing happens to the player, but carried pieces
                                // are still dropped below.
                                if ( GameState.gameState == GAMESTATE_LEVEL) {

                                    player.die();
                                }

                                // A dying player drops what it carries: each piece stops trailing
                                // and its slot is cleared.
                                if (player.powerLevel > 0) {
                                    for (int p = 0; p < player.powerLevel; p++) {

                                        if (player.slots[p] != -1) {

                                            ((Asteroid) entityList.slots[player.slots[p]]).moving = false;
                                            player.slots[p] = -1;
                                        }
                                    }
                                    player.powerLevel = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Level cleared: this loop ends and difficulty moves on, wrapping from 30 back to 1, so
        // the play state loads the next level on its next pass.
        if (piecesLeft == 0) {

            stateRunning = false;

            if (difficulty < 30) {
                difficulty += 1;
            } else {
                difficulty = 1;
            }
        }

        // Update pass: live sprites and sprites still in their destroyed phase are stepped; the
        // rest are removed from the pool.
        for (int i = entityList.slots.length - 1; i > 0; i--) {

            if((sprite = (Sprite) entityList.slots[i]) != null) {

                if (sprite.alive || sprite.destroyed) {

                    // Carried pieces are re-spawned each frame at the player's position, heading and
                    // speed, and move 4 px back along the heading, so they trail the ship.
                    if (player.powerLevel > 0 && sprite.type == 5 && ((Asteroid) sprite).moving) {

                        ((Asteroid) entityList.slots[sprite.group]).spawn(player.bounds.x, player.bounds.y, player.frame, player.dx, player.dy);
                    }

                    sprite.update();
                } else {

                    if (!sprite.alive && !sprite.destroyed) {
                        if (entityList.slots[i] != null && i < entityList.slots.length - 1) {
                            entityList.slots[i] = null;
                        }
                    }
                }
            }
        }

        // Camera: centred on the followed object and clamped to the world. With a 176 px view, x
        // 50 gives 0, and x 580 gives 424 (600 - 176).
        if (GameState.gameState == GAMESTATE_MENU) {

            // lastTankSlot 0 means no Tank has been placed yet; otherwise the demo camera tracks
            // that Tank, clamped to the 600x600 world.
            if (lastTankSlot != 0) {
                ((Tank) entityList.slots[lastTankSlot]).update();
                viewOrigin.x = min(max(((Tank) entityList.slots[lastTankSlot]).bounds.x - viewSize.x / 2, 0), worldSize.x - viewSize.x);
                viewOrigin.y = min(max(((Tank) entityList.slots[lastTankSlot]).bounds.y - viewSize.y / 2, 0), worldSize.y - viewSize.y);
            }
        } else if (GameState.gameState == GAMESTATE_LEVEL) {

            player.update();
            viewOrigin.x = min(max(player.bounds.x - viewSize.x / 2, 0), worldSize.x - viewSize.x);
            viewOrigin.y = min(max(player.bounds.y - viewSize.y / 2, 0), worldSize.y - viewSize.y);
        }
    }

    /**
     * Draws the 20 by 10 lives icon at the bottom-left, with the life count after it as one 8 by 7
     * glyph per decimal digit; 12 lives draws digits at x 19 and 27.
     */
    private static void drawUserLives(Graphics tg) {

        textBuffer.delete(0, textBuffer.length());

        textBuffer.append(player.lives);

        int digits = textBuffer.length();

        tg.drawRGB(livesPixels, 0, 20, 1, GameState.screenHeight - 10, 20, 10, true);

        for (int i = 0; i < digits; i++) {

            int curDigit = Character.digit(textBuffer.charAt(i), 10);

            tg.drawRGB(digitPixels, curDigit * 56, 8, 19 + (8 * i), GameState.screenHeight - 9, 8, 7, true);
        }
    }

    /**
     * Draws score as six zero-padded digits from digitPixels, 8 px apart; 345 becomes 000345, and
     * digit d is read from offset d * 56.
     */
    private static void drawScore(Graphics tg, int x, int y) {

        int s = score;

        if (s >= 0) {
            if (s == 0) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("000000");
            } else if (s < 10 && s > 0) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("00000");
                textBuffer.append(s);
            } else if (s < 100 && s >= 10) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("0000");
                textBuffer.append(s);
            } else if (s < 1000 && s >= 100) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("000");
                textBuffer.append(s);
            } else if (s < 10000 && s >= 1000) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("00");
                textBuffer.append(s);
            } else if (s < 100000 && s >= 10000) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append("0");
                textBuffer.append(s);
            } else if (s < 1000000 && s >= 100000) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(s);
            }
            int digits = textBuffer.length();
            for (int i = 0; i < digits; i++) {
                int curDigit = Character.digit(textBuffer.charAt(i), 10);
                tg.drawRGB(digitPixels, curDigit * 56, 8, x + (i * 8), y, 8, 7, true);
            }


        }
    }

    /**
     * Diamond icon followed by the number of pieces still to deliver.
     */
    private void drawPiecesLeft(Graphics tg, int x, int y) {

        if (piecesLeft >= 0) {
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(piecesLeft);
            int digits = textBuffer.length();
            tg.drawRGB(diamondPixels, 100, 10, x, y, 10, 10, true);
            for (int i = 0; i < digits; i++) {
                int curDigit = Character.digit(textBuffer.charAt(i), 10);
                tg.drawRGB(digitPixels, curDigit * 56, 8, x + 8 + (i * 8), y + 1, 8, 7, true);
            }
        }
    }

    /**
     * Level label glyph at the top-left followed by the digits of difficulty; level 12 draws
     * digits at x 9 and 17.
     */
    private static void drawLevelNumber(Graphics g, int score) {

        textBuffer.delete(0, textBuffer.length());

        textBuffer.append(difficulty);

        int digits = textBuffer.length();

        g.drawRGB(labelPixels, 0, 8, 1, 2, 8, 7, true);

        for (int i = 0; i < digits; i++) {

            int curDigit = Character.digit(textBuffer.charAt(i), 10);

            g.drawRGB(digitPixels, curDigit * 56, 8, 9 + (i * 8), 2, 8, 7, true);
        }
    }

    /**
     * A 32 by 8 frame at the bottom-right with one 5 by 5 square per carried piece, 6 px apart.
     * The fifth covers px + 26 to px + 30, so all five of the carry limit fit inside the frame.
     */
    private static void drawPowerMeter(Graphics g2d) {

        int px = GameState.screenWidth - 37;
        int py = GameState.screenHeight - 10;

        g2d.setColor(80, 80, 80);
        g2d.fillRect(px + 1, py + 1, 31, 7);

        g2d.setColor(255, 255, 255);
        g2d.drawRect(px, py, 32, 8);

        if (player.powerLevel > 0) {

            for (int i = 0 ; i < player.powerLevel; i++) {

                g2d.fillRect(px + 1 + 1 + (6 * i), py + 1 + 1, 5, 5);
            }
        }
    }

    /**
     * Draws the pad only when flags[3] is on: bottom-right if flags[4] is set, bottom-left
     * otherwise. pointerPressed uses the same two placements.
     */
    private static void drawOnScreenPad(Graphics tg) {

        if (!GameState.flags[3]) {
            return;
        }

        if (GameState.flags[4]) {
            tg.drawRGB(padPixels, 0, 60, GameState.screenWidth - 60, GameState.screenHeight - 40, 60, 40, true);
            return;
        } else if (!GameState.flags[4]) {
            tg.drawRGB(padPixels, 0, 60, 0, GameState.screenHeight - 40, 60, 40, true);
        }
    }

    /**
     * The icon is shown when the device has a pointer or the pad is enabled.
     */
    private static void drawPauseButton(Graphics tg) {

        if (!pointerEvents && !GameState.flags[3]) {
            return;
        }

        tg.drawRGB(pauseIconPixels, 0, 15, GameState.screenWidth - 15, 0, 15, 15, true);
    }

    /**
     * The hit box is the 15 px icon in the top-right corner with its edges left out, so x =
     * screenWidth - 15 and y = 0 do not count.
     */
    private static boolean isInPauseArea(int x, int y) {

        if (x > GameState.screenWidth - 15 && x < GameState.screenWidth &&
                y > 0 && y < 15) {

            return true;
        }

        return false;
    }

    /**
     * Called every 10 s while a level runs. It reuses the first type-6 slot once that Tank's
     * dyingFrames is 21 and fewer tanks are live than this level allows, moving it to a random
     * 10x10 spot clear of every sprite and the player.
     */
    private static void respawnTank() {

        // Only the size is fixed here; the position is set on each try below.
        collisionBounds.height = 10;
        collisionBounds.width = 10;

        // A negative index means no tank exists in the pool.
        int index = entityList.findByType(6);

        if (index < 0) {
            return;
        }

        // A dead tank's dyingFrames stops at 21; the index into tanksPerLevel needs difficulty in
        // 1..length.
        if (tankCount < GameState.tanksPerLevel[difficulty - 1] && ((Tank) entityList.slots[index]).dyingFrames == 21) {
            // The slot is marked destroyed first, so updateGame's cleanup pass keeps it while it
            // is being reused.
            if (index >= 0) {

                ((Sprite) entityList.slots[index]).destroyed = true;


                int posX = 0;
                int posY = 0;

                Sprite sprite = null;

                boolean collided = false;

                // pick a free spot that overlaps neither a sprite nor the player
                do {
                    posX = rng.nextInt(10, worldSize.x - 10);
                    posY = rng.nextInt(10, worldSize.y - 10);

                    collided = false;

                    collisionBounds.x = posX;
                    collisionBounds.y = posY;

                    // Every occupied slot and the player are tested; any overlap rejects the spot,
                    // and a new one is drawn.
                    for (int n = entityList.slots.length - 1; n > 0; n--) {

                        if ((sprite = (Sprite) entityList.slots[n]) != null) {
                            if(collisionBounds.overlaps(sprite.getBounds())) {

                                collided = true;
                            }
                            if(collisionBounds.overlaps(player.getBounds())) {

                                collided = true;
                            }
                        }
                    }
                } while (collided != false);

                ((Tank) entityList.slots[index]).reset(posX, posY);
            }
        }
    }

    /**
     * Clears the four direction flags. Fire (keyHeld[4]) is left alone, and callers that need it
     * cleared do that themselves.
     */
    private static void clearInputs() {

        keyHeld[0] = false;
        keyHeld[1] = false;
        keyHeld[2] = false;
        keyHeld[3] = false;
    }
    
    /**
     * One step of name editing per call, read from keyHeld. Up and down change the edited letter,
     * right confirms it and starts a new one with the same letter, left removes the last one
     * (never the first), and fire pads the name to seven characters to finish. Each handled key
     * clears its flag, so one press gives one step.
     */
    private static void updateNameEntry() {

        // fire fills the rest of the name and ends the entry
        if( keyHeld[4] ) {

            // Pads with code 123 up to seven characters; paint then takes the name as complete and
            // drops the seventh.
            while (textBuffer.length() < 7) {

                textBuffer.append((char) letterRange[1]);
            }

            keyHeld[4] = false;
        } 
        
        // Up moves back one letter. From 'a', one press shows code 96; the next press sets the
        // current code to 123 without clearing the flag, so the following call steps it to 'z'.
        if (keyHeld[0]) {

            if (textBuffer.length() < 7 && letterRange[2] >= letterRange[0]) {

                letterRange[2] = letterRange[2] - 1;

                textBuffer.deleteCharAt(textBuffer.length() - 1);
                textBuffer.append((char) letterRange[2]);

                keyHeld[0] = false;

            } else if (letterRange[2] < letterRange[0]) {

                letterRange[2] = letterRange[1];
            }
        } else if (keyHeld[1]) {

            // Down moves forward. From 'z' it reaches 123; the next press sets 96 without clearing
            // the flag, so the following call steps it to 'a'.
            if (textBuffer.length() < 7 && letterRange[2] < letterRange[1]) {

                letterRange[2] = letterRange[2] + 1;

                textBuffer.deleteCharAt(textBuffer.length() - 1);
                textBuffer.append((char) letterRange[2]);

                keyHeld[1] = false;

            } else if (letterRange[2] >= letterRange[1]) {

                letterRange[2] = letterRange[0] - 1;
            }
        } else {

            // Right keeps the current letter and adds it as a new position.
            if (keyHeld[3]) {

                if (textBuffer.length() < 7) {

                    textBuffer.append((char) letterRange[2]);
                }

                keyHeld[3] = false;

            } else if (keyHeld[2]) {

                // The first letter cannot be removed, so the name never becomes empty.
                if (textBuffer.length() < 7 && textBuffer.length() > 1) {
 
                    textBuffer.deleteCharAt(textBuffer.length() - 1);
                }

                keyHeld[2] = false;
            }
        }
    }

    /**
     * Handles presses on the UI thread: records keys during key configuration, maps configured
     * keys to keypad codes, then sets held flags for play and name entry or handles debug keys.
     * Menu choices are made on release, in keyReleased.
     */
    public final void keyPressed(int i) {

        if (GameState.gameState == GAMESTATE_KEY_CONFIG) {

            // Each step stores the raw code in keyCodes at the step's index, then moves on.
            if (keyConfigStep == KEY_CONFIG_UP) {

                keyCodes[0] = i;

                keyConfigStep++;
            } else if (keyConfigStep == KEY_CONFIG_DOWN) {

                keyCodes[1] = i;

                keyConfigStep++;
            } else if (keyConfigStep == KEY_CONFIG_LEFT) {

                keyCodes[2] = i;

                keyConfigStep++;
            } else if (keyConfigStep == KEY_CONFIG_RIGHT) {

                keyCodes[3] = i;

                keyConfigStep++;
            } else if (keyConfigStep == KEY_CONFIG_FIRE) {

                keyCodes[4] = i;

                keyConfigStep++;
            } else if (keyConfigStep == KEY_CONFIG_BACK) {

                keyCodes[5] = i;

                keyConfigStep++;

                // After the sixth key, the settings are saved and the options screen returns.
                stateRunning = false;

                GameState.gameState = GAMESTATE_OPTIONS;

                redraw = true;

                try {
                    saveSettings();
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        }

        // map the configured keys onto the default keypad codes
        if (i == keyCodes[0]) i = Canvas.KEY_NUM2;
        else if (i == keyCodes[1]) i = Canvas.KEY_NUM8;
        else if (i == keyCodes[2]) i = Canvas.KEY_NUM4;
        else if (i == keyCodes[3]) i = Canvas.KEY_NUM6;
        else if (i == keyCodes[4]) i = Canvas.KEY_NUM5;
        else if (i == keyCodes[5]) i = Canvas.KEY_NUM0;

        // The remapping above checks keyCodes in order and the first match wins, so a code given
        // to two actions acts as the earlier one.
        switch (i) {
        
            case Canvas.KEY_NUM1:
                return;
            case Canvas.KEY_NUM2:
                // Direction presses count only in play and name entry; other screens react on
                // release.
                if  ((GameState.gameState != GAMESTATE_LEVEL && GameState.gameState != GAMESTATE_NAME)) {

                } else {
                    keyHeld[0] = true;
                }
                break;
            case Canvas.KEY_NUM3:
                return;
            case Canvas.KEY_NUM4:
                if  ((GameState.gameState != GAMESTATE_LEVEL && GameState.gameState != GAMESTATE_NAME)) {

                } else {

                    keyHeld[2] = true;
                }
                break;
            case Canvas.KEY_NUM5:
                // In name entry fire acts on release instead, so that release does not also leave
                // the table the name goes to.
                if  ((GameState.gameState != GAMESTATE_LEVEL)) {

                } else {

                    keyHeld[4] = true;
                }
                break;
            case Canvas.KEY_NUM6:
                if  ((GameState.gameState != GAMESTATE_LEVEL && GameState.gameState != GAMESTATE_NAME)) {

                } else {

                    keyHeld[3] = true;
                }
                break;
            case Canvas.KEY_NUM7:
                return;
            case Canvas.KEY_NUM8:
                if  ((GameState.gameState != GAMESTATE_LEVEL && GameState.gameState != GAMESTATE_NAME)) {

                } else {

                    keyHeld[1] = true;
                }
                break;
            case Canvas.KEY_NUM9:
                return;
            case Canvas.KEY_POUND:
                // In debug mode, pound during play ends the level at once as if all pieces had
                // been delivered.
                if (GameState.gameState == GAMESTATE_LEVEL && GameState.debugMode) {

                     piecesLeft = 0;
                     return;
                }
                    
                // During the splash, pound turns on debug mode.
                if ((GameState.gameState == GAMESTATE_INIT) && !GameState.debugMode) {
                    GameState.debugMode = true;
                }
                break;
            // Star toggles GameState.effectsEnabled, but only in debug mode.
            case Canvas.KEY_STAR:
                if (!GameState.effectsEnabled) {
                    if (GameState.debugMode) {
                        GameState.effectsEnabled = true;
                        break;
                    }
                } else if (GameState.debugMode) {
                    GameState.effectsEnabled = false;
                    break;
                }
                break;
            // Back during play leaves the player with one life and kills it, like a tap on the
            // pause icon.
            case Canvas.KEY_NUM0:
                if (GameState.gameState == GAMESTATE_LEVEL && player.alive) {

                    player.lives = 1;
                    player.die();
                }
                break;
            default:
                
                break;                  
        }
    }

    /**
     * Release handler: the same remapping as keyPressed, then menu navigation, screen exits and
     * clearing of held flags. On the game-over screen most keys return to the menu, except while
     * gameOverFlag is set.
     */
    public final void keyReleased(int i) {

        if (i == keyCodes[0]) i = Canvas.KEY_NUM2;
        else if (i == keyCodes[1]) i = Canvas.KEY_NUM8;
        else if (i == keyCodes[2]) i = Canvas.KEY_NUM4;
        else if (i == keyCodes[3]) i = Canvas.KEY_NUM6;
        else if (i == keyCodes[4]) i = Canvas.KEY_NUM5;
        else if (i == keyCodes[5]) i = Canvas.KEY_NUM0;

        switch (i) {
            case Canvas.KEY_POUND:
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag || GameState.gameState == GAMESTATE_HIGHSCORE) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                }
                break;
            case Canvas.KEY_STAR:
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag || GameState.gameState == GAMESTATE_HIGHSCORE) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                }
                break;
            case Canvas.KEY_NUM1:
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                }
                break;
            case Canvas.KEY_NUM2:
                // Up moves the cursor, stopping at the first row.
                if (GameState.gameState == GAMESTATE_MENU) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    }
                } else if (GameState.gameState == GAMESTATE_LEVEL) {
                    keyHeld[0] = false;
                } else if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                } else if (GameState.gameState == GAMESTATE_OPTIONS) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    }
                    redraw = true;
                }
                break;
            case Canvas.KEY_NUM3:
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                }
                break;
            case Canvas.KEY_NUM4:
                if (GameState.gameState == GAMESTATE_LEVEL || GameState.gameState == GAMESTATE_NAME) {
                    keyHeld[2] = false;
                } else if (GameState.gameState == GAMESTATE_INFO || GameState.gameState == GAMESTATE_HELP) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                } else if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                }
                break;
            case Canvas.KEY_NUM5:

                // Select on the main menu: row 0 starts a new game at level 1 with GameState.lives
                // lives and no score, row 1 opens info, row 2 help, row 3 options, and row 4 quits
                // the app.
                if (GameState.gameState == GAMESTATE_MENU) {
                    if (menuCursor == 0) {
                            stateRunning = false;

                            GameState.gameState = GAMESTATE_LEVEL;

                            difficulty = 1;

                            player.lives = GameState.lives;

                            score = 0;

                            keyHeld[4] = false;

                            clearInputs();
                    } else if (menuCursor == 1) {

                        stateRunning = false;
                        GameState.gameState = GAMESTATE_INFO;
                    } else if (menuCursor == 2) {

                        stateRunning = false;
                        GameState.gameState = GAMESTATE_HELP;
                    } else if (menuCursor == 3) {

                        stateRunning = false;
                        GameState.gameState = GAMESTATE_OPTIONS;
                    } else if (menuCursor == 4) {

                        try {

                            // running is lowered first, so the game thread leaves run() once its
                            // current state loop ends.
                            running = false;

                            System.gc();

                            midlet.destroyApp(true);
                        }
                        catch (MIDletStateChangeException ex) {

                            ex.printStackTrace();
                        }
                    }
                } else if (GameState.gameState == GAMESTATE_OPTIONS) {

                    // Rows 5 and 6 are actions; rows 0 to 4 toggle the flag at the cursor's index.
                    if (menuCursor == 5) {
                        GameState.gameState = GAMESTATE_KEY_CONFIG;
                        stateRunning = false;
                    } else if (menuCursor == 6) {
                        try {
                            saveSettings();
                        }
                        catch (Exception ex) {

                            ex.printStackTrace();
                        }
                        stateRunning = false;
                        GameState.gameState = GAMESTATE_MENU;
                        menuCursor = 0;
                    } else {
                        if (GameState.flags[menuCursor] == true) {
                            GameState.flags[menuCursor] = false;
                        } else {
                            GameState.flags[menuCursor] = true;
                        }
                        redraw = true;
                    }
                } else if (GameState.gameState == GAMESTATE_LEVEL || GameState.gameState == GAMESTATE_NAME) {
                    // Fire becomes false on release during play; in name entry the release itself
                    // sets fire, which finishes the name.
                    keyHeld[4] = GameState.gameState == GAMESTATE_NAME;
                } else if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag || GameState.gameState == GAMESTATE_HIGHSCORE) {
                    GameState.gameState = GAMESTATE_MENU;
                    stateRunning = false;
                } else if (GameState.gameState == GAMESTATE_INFO) {
                    GameState.gameState = GAMESTATE_MENU;
                    stateRunning = false;
                } else if (GameState.gameState == GAMESTATE_HELP) {
                    // In help, select turns the page.
                    textView.finished = false;
                    redraw = true;
                }
                break;
            case Canvas.KEY_NUM6:
                // Right acts like select on the main menu.
                if (GameState.gameState == GAMESTATE_MENU) {
                    if (menuCursor == 0) {
                            stateRunning = false;

                            GameState.gameState = GAMESTATE_LEVEL;

                            difficulty = 1;

                            player.lives = GameState.lives;

                            score = 0;

                            keyHeld[4] = false;

                            clearInputs();
                    } else if (menuCursor == 1) {

                        stateRunning = false;
                        GameState.gameState = GAMESTATE_INFO;
                    } else if (menuCursor == 2) {

                        stateRunning = false;
                        GameState.gameState = GAMESTATE_HELP;
                    } else if (menuCursor == 3) {

                        stateRunning = false;
                        GameState.gameState = GAMESTATE_OPTIONS;
                    } else if (menuCursor == 4) {

                        try {

                            running = false;

                            System.gc();

                            midlet.destroyApp(true);
                        }
                        catch (MIDletStateChangeException ex) {

                            ex.printStackTrace();
                        }
                    }
                } else if (GameState.gameState == GAMESTATE_LEVEL || GameState.gameState == GAMESTATE_NAME) {
                    keyHeld[3] = false;
                } else if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;
                    stateRunning = false;
                }
                break;
            case Canvas.KEY_NUM0:
                // Back returns to the menu, with the cursor on the first row, from the game-over
                // screen (unless a place was won), the high-score, info and help screens; from
                // options it saves first.
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag || GameState.gameState == GAMESTATE_HIGHSCORE || GameState.gameState == GAMESTATE_INFO || GameState.gameState == GAMESTATE_HELP) {
                    GameState.gameState = GAMESTATE_MENU;
                    menuCursor = 0;
                    stateRunning = false;
                } else if (GameState.gameState == GAMESTATE_OPTIONS) {
                    try {
                        saveSettings();
                    }
                    catch (Exception ex) {

                        ex.printStackTrace();
                    }
                    stateRunning = false;
                    GameState.gameState = GAMESTATE_MENU;
                    menuCursor = 0;
                }
                break;
            case Canvas.KEY_NUM7:
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;

                    stateRunning = false;
                }
                break;
            case Canvas.KEY_NUM8:
                // Down moves the cursor up to row 4 in the menu and row 6 in options; in info and
                // help it turns the page.
                if (GameState.gameState == GAMESTATE_MENU) {
                    if (menuCursor < 4) {
                        menuCursor++;
                    }
                } else if (GameState.gameState == GAMESTATE_LEVEL) {
                    keyHeld[1] = false;
                } else if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                    GameState.gameState = GAMESTATE_MENU;
                    stateRunning = false;
                } else if (GameState.gameState == GAMESTATE_INFO) {
                    textView.finished = false;
                    redraw = true;
                } else if (GameState.gameState == GAMESTATE_HELP) {
                    textView.finished = false;
                    redraw = true;
                } else if (GameState.gameState == GAMESTATE_OPTIONS) {

                    if (menuCursor < 6) {
                        menuCursor++;
                    }

                    redraw = true;
                }
                break;
            case Canvas.KEY_NUM9:
                if (GameState.gameState == GAMESTATE_GAMEOVER && !gameOverFlag) {
                GameState.gameState = GAMESTATE_MENU;
                stateRunning = false;
                }
                break;
        }
    }

     /**
      * Touch pad presses in play and name entry. The 60 by 40 pad is split into 20 px cells: left,
      * middle and right in the bottom row, plus the top middle cell for up. The middle bottom cell
      * is fire in play and down in name entry. Bounds are strict: on a 240 by 320 screen with the
      * pad at the right, left needs 180 < x < 200 and 300 < y < 320.
      */
     protected final void pointerPressed(int x, int y) {

         if ((GameState.gameState == GAMESTATE_LEVEL || GameState.gameState == GAMESTATE_NAME)) {
            if (GameState.flags[3] && GameState.flags[4]) {
                if (x > GameState.screenWidth - 60 && x < GameState.screenWidth - 60 + 20  &&
                    y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[2] = true;
                } else if (x > GameState.screenWidth - 20 && x < GameState.screenWidth &&
                    y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[3] = true;
                }

                if (x > GameState.screenWidth - 40 && x < GameState.screenWidth - 20 &&
                    y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    if (GameState.gameState == GAMESTATE_NAME) {

                        keyHeld[1] = true;
                    } else {

                        keyHeld[4] = true;
                    }
                }

                if (x > GameState.screenWidth - 40 && x < GameState.screenWidth - 20 &&
                    y > GameState.screenHeight - 40 && y < GameState.screenHeight - 20) {

                    keyHeld[0] = true;
                }
            } else if (GameState.flags[3] && !GameState.flags[4]) {
                // The same cells with the pad at the left edge, x 0 to 60.
                if (x > 0 && x < 20 && y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[2] = true;
                } else if (x > 40 && x < 60  && y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[3] = true;
                }

                if (x > 20 && x < 40 && y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    if (GameState.gameState == GAMESTATE_NAME) {

                        keyHeld[1] = true;
                    } else {

                        keyHeld[4] = true;
                    }
                }

                if (x > 20 && x < 40 && y > GameState.screenHeight - 40 && y < GameState.screenHeight - 20) {

                    keyHeld[0] = true;
                }
            }
         }
     }

     /**
      * Releases mirror pointerPressed cell by cell and clear the same flags. The other screens
      * also act on release, using the tap position to pick menu rows and options.
      */
     protected final void pointerReleased(int x, int y) {

         if ((GameState.gameState == GAMESTATE_LEVEL || GameState.gameState == GAMESTATE_NAME)) {
            if (GameState.flags[3] && GameState.flags[4]) {
                if (x > GameState.screenWidth - 60 && x < GameState.screenWidth - 60 + 20  &&
                    y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[2] = false;
                } else if (x > GameState.screenWidth - 20 && x < GameState.screenWidth &&
                    y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[3] = false;
                }

                if (x > GameState.screenWidth - 40 && x < GameState.screenWidth - 20 &&
                    y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    if (GameState.gameState == GAMESTATE_NAME) {

                        keyHeld[1] = false;
                    } else {

                        keyHeld[4] = false;
                    }
                }

                if (x > GameState.screenWidth - 40 && x < GameState.screenWidth - 20 &&
                    y > GameState.screenHeight - 40 && y < GameState.screenHeight - 20) {

                    keyHeld[0] = false;
                }
            } else if (GameState.flags[3] && !GameState.flags[4]) {
                if (x > 0 && x < 20 && y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[2] = false;
                } else if (x > 40 && x < 60  && y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    keyHeld[3] = false;
                }

                if (x > 20 && x < 40 && y > GameState.screenHeight - 20 && y < GameState.screenHeight) {

                    if (GameState.gameState == GAMESTATE_NAME) {

                        keyHeld[1] = false;
                    } else {

                        keyHeld[4] = false;
                    }
                }

                if (x > 20 && x < 40 && y > GameState.screenHeight - 40 && y < GameState.screenHeight - 20) {

                    keyHeld[0] = false;
                }
            }

            // The pause icon ends play as on the last life, or finishes the name during name
            // entry.
            if (isInPauseArea(x, y)) {

                if (GameState.gameState == GAMESTATE_LEVEL && player.alive) {

                    player.lives = 1;
                    player.die();
                } else if (GameState.gameState == GAMESTATE_NAME) {

                    keyHeld[4] = true;
                }
            }
        } else if (GameState.gameState == GAMESTATE_MENU) {

            // Five 75 by 15 rows from viewSize.y / 2 - 42, the same bands as the cursor bar in
            // paint; a tap sets menuCursor to the row it chose.
            if (x > viewSize.x / 2 - 37 && y > viewSize.y / 2 - 42 &&
                x < viewSize.x / 2 - 37 + 75 && y < (viewSize.y / 2 - 42) + 15) {

                stateRunning = false;
                GameState.gameState = GAMESTATE_LEVEL;
                difficulty = 1;
                player.lives = GameState.lives;
                score = 0;
                keyHeld[4] = false;
                clearInputs();
                menuCursor = 0;
            } else if (x > viewSize.x / 2 - 37 && y > (viewSize.y / 2 - 42) + 15 &&
                x < viewSize.x / 2 - 37 + 75 && y < ((viewSize.y / 2 - 42) + 15) + 15) {

                stateRunning = false;
                GameState.gameState = GAMESTATE_INFO;
                menuCursor = 1;
            } else if (x > viewSize.x / 2 - 37 && y > (viewSize.y / 2 - 42) + 30 &&
                x < viewSize.x / 2 - 37 + 75 && y < ((viewSize.y / 2 - 42) + 30) + 15) {

                stateRunning = false;
                GameState.gameState = GAMESTATE_HELP;
                menuCursor = 2;
            } else if (x > viewSize.x / 2 - 37 && y > (viewSize.y / 2 - 42) + 45 &&
                x < viewSize.x / 2 - 37 + 75 && y < ((viewSize.y / 2 - 42) + 45) + 15) {

                stateRunning = false;
                GameState.gameState = GAMESTATE_OPTIONS;
                menuCursor = 3;
            } else if (x > viewSize.x / 2 - 37 && y > (viewSize.y / 2 - 42) + 60 &&
                x < viewSize.x / 2 - 37 + 75 && y < ((viewSize.y / 2 - 42) + 60) + 15) {

                try {

                    running = false;
                    System.gc();
                    midlet.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }

                menuCursor = 4;
            } else if (isInPauseArea(x, y)) {

                // On the menu, the pause icon also quits.
                try {

                    running = false;
                    System.gc();
                    midlet.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            }
        } else if (GameState.gameState == GAMESTATE_HIGHSCORE) {

            // Any tap leaves the high-score or info screen.
            GameState.gameState = GAMESTATE_MENU;
            stateRunning = false;
        } else if (GameState.gameState == GAMESTATE_INFO) {

            GameState.gameState = GAMESTATE_MENU;
            stateRunning = false;
        } else if (GameState.gameState == GAMESTATE_HELP) {
            // In help, the icon leaves and any other tap turns the page.
            if (isInPauseArea(x, y)) {

                GameState.gameState = GAMESTATE_MENU;
                stateRunning = false;
            } else { 
                textView.finished = false;
                redraw = true;
            }
        } else if (GameState.gameState == GAMESTATE_OPTIONS) {

            // Option rows are tapped by y band, each 15 px, starting after y 30; a y value on a
            // shared edge, such as 44, goes to the earlier row. Both the save row and the icon
            // save and return to the menu.
            if (x > 1 && y > 30 &&
                x < GameState.screenWidth && y < 45) {

                if (GameState.flags[0] == false) {
                    GameState.flags[0] = true;
                } else {
                    GameState.flags[0] = false;
                }
                menuCursor = 0;
                redraw = true;
            } else if (x > 1 && y > 44 &&
                x < GameState.screenWidth && y < 59) {

                if (GameState.flags[1] == false) {
                    GameState.flags[1] = true;
                } else {
                    GameState.flags[1] = false;
                }
                menuCursor = 1;
                redraw = true;
            } else if (x > 1 && y > 58 &&
                x < GameState.screenWidth && y < 73) {

                if (GameState.flags[2] == false) {
                    GameState.flags[2] = true;
                } else {
                    GameState.flags[2] = false;
                }
                menuCursor = 2;
                redraw = true;
            } else if (x > 1 && y > 72 &&
                x < GameState.screenWidth && y < 87) {

                if (GameState.flags[3] == false) {
                    GameState.flags[3] = true;
                } else {
                    GameState.flags[3] = false;
                }
                menuCursor = 3;
                redraw = true;
            } else if (x > 1 && y > 86 &&
                x < GameState.screenWidth && y < 101) {

                if (GameState.flags[4] == false) {
                    GameState.flags[4] = true;
                } else {
                    GameState.flags[4] = false;
                }
                menuCursor = 4;
                redraw = true;
            } else if (x > 1 && y > 114 &&
                x < GameState.screenWidth && y < 129) {

                try {
                    saveSettings();
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }
                stateRunning = false;
                menuCursor = 0;
                GameState.gameState = GAMESTATE_MENU;
            } else if (isInPauseArea(x, y)) {

                try {
                    saveSettings();
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }
                stateRunning = false;
                menuCursor = 0;
                GameState.gameState = GAMESTATE_MENU;
            }

            
        }
    }

    /**
     * Resets the level: drops carried pieces, empties the pool, adds the four 10-pixel walls and
     * the map, respawns the player, then places piecesLeft (10) Asteroids on spots that overlap
     * no existing sprite. A Tank is placed on the same spot as each asteroid while tankCount is
     * below the speed entry for the current difficulty. Always ends with stateRunning true, which
     * is what keeps the caller's loop alive.
     */
    private void startLevel(int level) {

        piecesLeft = 10;

        tankCount = 0;

        // Carried pieces are let go first, because the pool they point into is about to be
        // emptied.
        if (player.powerLevel > 0) {
            for (int p = 0; p < player.powerLevel; p++) {

                if (player.slots[p] != -1) {

                    ((Asteroid) entityList.slots[player.slots[p]]).moving = false;
                    player.slots[p] = -1;
                }
            }
            player.powerLevel = 0;
        }

        Sprite sprite = null;

        // Empties every slot except 0, which the loops in this class never use.
        for (int i = entityList.slots.length - 1; i > 0; i--) {
            entityList.slots[i] = null;
        }

        System.gc();

        // walls around the world
        entityList.add(new Block(0, 0, 10, worldSize.y));

        entityList.add(new Block(0, 0, worldSize.x, 10));

        entityList.add(new Block(0, worldSize.y - 10, worldSize.x, 10));

        entityList.add(new Block(worldSize.x - 10, 0, 10, worldSize.y));

        try {
            // Level files are named with two digits; level 7 reads /level07.bin and level 12 reads
            // /level12.bin.
            InputStream levelStream = getClass().getResourceAsStream("/level" + (level < 10 ? "0" + level :
                Integer.toString(level)) + ".bin");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            int bytesRead = 0;

            byte[] b = new byte[512];

            // The file is read into memory in 512-byte chunks until read returns 0 or less, then
            // parsed all at once.
            while ((bytesRead = levelStream.read(b)) > 0) {

                bos.write(b, 0, bytesRead);
            }

            byte[] bytes = bos.toByteArray();

            // loadMap sets the spawn point, so it must run before player.respawn.
            loadMap(bytes);

            levelStream.close();
            bos.close();

            player.respawn();
        } 
        catch (IOException e) {
            throw new RuntimeException("Unable to load level: " + e);
        }


        int posX = 0;
        int posY = 0;
        boolean collided = false;

        // Each asteroid tries random spots until no sprite already in the pool overlaps it: walls,
        // map blocks, the target, and earlier asteroids and tanks.
        for (int i = 0; i < piecesLeft; i++) {

            posX = 0;
            posY = 0;

            do {
                posX = rng.nextInt(10, worldSize.x - 10);
                posY = rng.nextInt(10, worldSize.y - 10);
                sprite = new Asteroid(posX, posY);
                collided = false;
                for (int n = entityList.slots.length - 1; n > 0; n--) {
                    if ((entityList.slots[n]) != null) {
                        if(sprite.collidesWith(((Sprite) entityList.slots[n]).getBounds())) {
                            collided = true;
                        }
                    }
                }
            } while (collided != false);

            // The slot index returned by entityList.add is what lastTankSlot keeps below.
            entityList.add(sprite);

            // This uses difficulty, not the level argument. GameState.tanksPerLevel is indexed by
            // difficulty - 1, so difficulty must be in 1..its length.
            if (tankCount < GameState.tanksPerLevel[difficulty - 1]) {
                // lastTankSlot ends up as the slot of the last Tank added; the attract mode in
                // updateGame follows that slot with the camera.
                lastTankSlot = entityList.add(new Tank(posX, posY));
                tankCount++;
            }
        }
        stateRunning = true;
    }

    private static final int min (int a, int b) {
        return (a <= b ? a : b);
    }

    private static final int max (int a, int b) {
        return (a >= 0 ? a : 0);
    }

    // each record is four ints; the first one holds the spawn point
    private static void loadMap(byte[] mapData){

        // Parses 16-byte records of four big-endian ints: x, y, width, height. The first record
        // places the spawn point and the target there; the others become wall blocks.
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(mapData);
            DataInputStream dis = new DataInputStream(bis);
            // Whole records only: 80 bytes give 5 records, and any leftover bytes are ignored. The
            // first record's width and height are still read, so the next record starts 16 bytes
            // on.
            for (int i = 0; i < mapData.length / 16; i++) {
                int xPos = dis.readInt();
                int yPos = dis.readInt();
                int width = dis.readInt();
                int height = dis.readInt();
                if (i == 0) {
                    player.setSpawn(xPos, yPos);
                    entityList.add(new Highlight(xPos, yPos));
                } else {
                    entityList.add(new Block(xPos, yPos, width, height));
                }
            }
            dis.close();

            bis.close();
        }
        catch (Exception ex) {

            // Any error just prints a message, leaving the level with whatever was added before
            // it.
            System.err.println(" Error: processMap() ");
        }
    }

    /**
     * Draws a fixed starfield over the 600 by 600 world. i walks from 0 towards 360000 with a step
     * that starts at 183 and grows by 23, giving about 170 stars. Each i maps to x = i / 600 and y
     * = i % 600; for example, i = 389 is (0, 389). originX and originY shift the field, and
     * callers pass half the camera origin.
     */
    private static void drawStars(Graphics tg, int originX, int originY, int width, int height) {

        int x, y, c;
        int step = 160;
        for (int i = 0; i < 360000; i += step) {

            x = i / 600 - originX;
            y = i % 600 - originY;

            // i % 12 picks one of the twelve 3 by 3 frames, at offset c * 9 in starPixels.
            c = i % 12;

            // Stars up to 20 px off the left or top edge still go to drawPixelsSafe, which handles
            // negative positions.
            if (x > -20 && x < width && y > -20 && y < height && c < 12) {

                drawPixelsSafe(tg, starPixels, c * 9, 3, x, y, 3, 3, true);
            }
            step += 23;
        }
    }

    /**
     * Posts the name and score as a form-style body over HttpConnection, blocking until done. Any
     * failure is printed and ignored; the connection and streams are closed in finally.
     */
    private static void submitScore(String name, int score) {

                HttpConnection c = null;
                DataInputStream is = null;
                DataOutputStream os = null;

        String URL = "http://www.gamestudio.example/server.php";
        String GAMEID = "cryex";

        // The body is key=value pairs joined by &; a name abc with 300 points ends in
        // &name=abc&score=300.
        String param = "gameid=" + GAMEID + "&name=" + name + "&score=" + score;

        StringBuffer sb = new StringBuffer();

        try {
                                c = (HttpConnection) Connector.open(URL);
                                c.setRequestMethod(HttpConnection.POST);
                                // Content-Length is the body's char count, which equals its byte
                                // count for the single-byte names that entry allows.
                                c.setRequestProperty("Content-Length", Integer.toString(param.length()));

                                os = c.openDataOutputStream();
                                os.write(param.getBytes());

                                is = new DataInputStream(c.openInputStream());
                                int ret;
                                // Reading the response code completes the request; the response
                                // body is only collected for 200 and 201.
                                switch(c.getResponseCode()) {
                                        case HttpConnection.HTTP_OK:
                                        case HttpConnection.HTTP_CREATED:
                                                while ((ret = is.read()) != -1) {
                                                        sb.append((char) ret);
                                                }
                                                break;
                                        default:
                                                break;
                                }
                                                                                                       
                        } catch (Exception e) {
                                e.printStackTrace();
                                sb.append("ERROR" + -2);
                        } finally {
                                try {
                                        if (c != null) {
                                                c.close();
                                        }
                                        if (is != null) {
                                                is.close();
                                        }
                                        if (os != null) {
                                                os.close();
                                        }
                                } catch(IOException e) {
                                        e.printStackTrace();
                                }
                        }
    }

    /**
     * Writes the five option flags and six key codes, 5 booleans plus 6 ints or 29 bytes, as the
     * store's single settings record.
     */
    private static void saveSettings() throws IOException, RecordStoreException {

        RecordStore rs = RecordStore.openRecordStore("SETTINGS", true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeBoolean(GameState.flags[0]);
        dos.writeBoolean(GameState.flags[1]);
        dos.writeBoolean(GameState.flags[2]);
        dos.writeBoolean(GameState.flags[3]);
        dos.writeBoolean(GameState.flags[4]);

        dos.writeInt(keyCodes[0]);
        dos.writeInt(keyCodes[1]);
        dos.writeInt(keyCodes[2]);
        dos.writeInt(keyCodes[3]);
        dos.writeInt(keyCodes[4]);
        dos.writeInt(keyCodes[5]);
        dos.flush();
        
        byte[] bytes = null;
        // the settings live in the first record
        if (rs.getNumRecords() == 0) {
            bytes = bos.toByteArray();

            // In a new store the first added record gets ID 1, which setRecord(1, ...) overwrites
            // on later saves.
            rs.addRecord(bytes, 0, bytes.length);
        } else {
            bytes = bos.toByteArray();

            rs.setRecord(1, bytes, 0, bytes.length);
        }
        dos.close();

        bos.close();

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } 
            catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Opens or creates the store. An empty store is first given a record holding the current
     * values, so the read below always finds data.
     */
    private void loadSettings () throws IOException, RecordStoreException {

        RecordStore rs = RecordStore.openRecordStore("SETTINGS", true);

        if (rs.getNumRecords() == 0) {

            saveSettings();
        }

        // Reads every non-empty record in the layout saveSettings writes; with the one record this
        // class writes, that is record 1.
        for(int i = 1; i <= rs.getNumRecords(); i++) {
            if(rs.getRecordSize(i) > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(i));
                DataInputStream dis = new DataInputStream(bis);
                GameState.flags[0] = dis.readBoolean();
                GameState.flags[1] = dis.readBoolean();
                GameState.flags[2] = dis.readBoolean();
                GameState.flags[3] = dis.readBoolean();
                GameState.flags[4] = dis.readBoolean();
                keyCodes[0] = dis.readInt();
                keyCodes[1] = dis.readInt();
                keyCodes[2] = dis.readInt();
                keyCodes[3] = dis.readInt();
                keyCodes[4] = dis.readInt();
                keyCodes[5] = dis.readInt();
                dis.close();
                bis.close();
            }
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } 
            catch (RecordStoreException e) {
            
            }
        }
    }

    /**
     * drawRGB with a fallback for devices that throw on negative positions. Non-negative draws go
     * straight through. After the first failure, every negative coordinate is moved to 0, which
     * shifts the image to the edge instead of cropping it.
     */
    public static void drawPixelsSafe(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
    
        int drawX = x;
        int drawY = y;
    
        if(drawX >= 0 && drawY >= 0) {
            g.drawRGB(rgb, offset, scanlength, drawX, drawY, width, height, true);
            return;
        }
    
        // some devices reject negative coordinates; clamp them from then on
        if(negativeOffsetsSupported) {
            try {
                g.drawRGB(rgb, offset, scanlength, drawX, drawY, width, height, true);
                return;
            } catch(RuntimeException re) {
                negativeOffsetsSupported = false;
                System.out.println("NegativeOffsets: Changing to alternative method.");
            }
        }
        if(drawX < 0)
            drawX = 0;
        if(drawY < 0)
            drawY = 0;
        g.drawRGB(rgb, offset, scanlength, drawX, drawY, width, height, true);
    }

    // replaces every non-transparent pixel with one colour
    private static void tintPixels(int[] rgb, int color) {

        // Zero is a fully transparent pixel and keeps its value; any other pixel, even a
        // semi-transparent one, takes the given colour, so 0xFF123456 becomes 0x55FFFFFF.
        for (int i = 0; i < rgb.length; i++) {

            if (rgb[i] != 0) {

                rgb[i] = color;
            }
        }
    }
}
