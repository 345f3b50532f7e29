/*
 * Plays the game's jobs end to end on one emulator launched once in start. Tests run in name order
 * because each leaves state that the next relies on: job04 and job05 use the level 2 reached in
 * job03, and job12 rewrites the settings record that job11 stored. Screens are identified by
 * GameState.gameState numbers. Every step waits with Host.await, since the game runs in real time.
 * fromMenu and gameOverWith package the common routes from the menu to a screen and to name entry.
 */
import java.io.DataInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The game's jobs, in order, on one emulator started for the whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Keypad keys for the four directions, fire and back; the same keys drive the menu, play and
     * name entry.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, BACK = Canvas.KEY_NUM0;

    @BeforeClass
    public static void start() {
        Host.launch();
    }

    /** From the menu, with its cursor on "play", presses the keys and waits for their screen. */
    private static void fromMenu(int state, int... keys) {
        Host.menu();
        Host.press(keys);
        // Waiting on the state rather than for a fixed time lets the screen finish opening before
        // the caller looks at it.
        Host.awaitState(state);
    }

    @Test
    public void job01StartShowsTheLoadingBarThenTheAttractMode() throws Exception {
        // A pixel 16 rows above the bottom edge in the bar's grey is sampled while the state is
        // still 0, that is, before the attract mode starts.
        Host.await("the loading bar", () -> GameState.gameState == 0 && Host.screen(0, GameState.screenHeight - 16) == 0x909090);
        Host.awaitState(1);
        // By the wait's text, type 5 sprites are the ten diamonds and type 6 the tanks; the check
        // that follows shows that the attract level is one of 2 to 30.
        Host.await("a level with its diamonds and tanks", () -> Host.sprites(5).size() == 10 && !Host.sprites(6).isEmpty());
        assertTrue(CryexCanvas.difficulty >= 2 && CryexCanvas.difficulty <= 30);
        // the menu bar over "play", as the host's screen shows it
        Host.await("the menu bar", () -> Host.screen(GameState.screenWidth / 2, GameState.screenHeight / 2 - 40) == 0x6E6E6E);
        // By the time the menu shows, the SETTINGS store holds exactly one record, which job11 and
        // job12 later read field by field.
        RecordStore settings = RecordStore.openRecordStore("SETTINGS", false);
        assertEquals(1, settings.getNumRecords());
        settings.closeRecordStore();
    }

    @Test
    public void job02MenuMovesAndSelects() {
        Host.menu();
        // Five downs from play stop on row 4. The cursor therefore stays on the last row instead
        // of wrapping, and the two ups then leave it on row 2.
        Host.press(DOWN, DOWN, DOWN, DOWN, DOWN);
        Host.await("the last row", () -> Host.field("menuCursor").equals(4));
        Host.press(UP, UP);
        Host.await("the third row", () -> Host.field("menuCursor").equals(2));
        // Row 2 opens help, state 3, as job09 also shows.
        Host.press(FIRE);
        Host.awaitState(3);
        // Down then right reaches info, state 4, with right acting as a select key here.
        fromMenu(4, DOWN, RIGHT);
        Host.menu();
        // the fourth row, options, by touch
        Host.touch(GameState.screenWidth / 2, GameState.screenHeight / 2 - 42 + 15 * 3 + 7);
        Host.awaitState(5);
        // Back returns from options to the menu, state 1.
        Host.press(BACK);
        Host.awaitState(1);
    }

    @Test
    public void job03PlayCarriesDiamondsToTheTarget() {
        // Play starts at level 1 with a score of 0 and the ship's lives taken from
        // GameState.lives.
        fromMenu(6, FIRE);
        Host.await("level 1", () -> Host.sprites(5).size() == 10 && CryexCanvas.difficulty == 1);
        Ship ship = CryexCanvas.player;
        assertEquals(GameState.lives, ship.lives);
        assertEquals(0, CryexCanvas.score);
        // The target is the first live sprite of type 0.
        Sprite target = Host.sprites(0).get(0);
        for (int round = 1; round <= 2; round++) {
            for (int i = 0; i < 5; i++) {
                // A diamond that is already carried has moving set, so each pass picks a resting
                // one that has not yet been taken.
                Sprite diamond = Host.sprites(5).stream().filter(d -> !((Asteroid) d).moving).findFirst().get();
                // Placing the ship on a diamond's corner is enough to pick it up. powerLevel
                // counts the diamonds carried, so pass i waits for i+1.
                ship.setPosition(diamond.bounds.x, diamond.bounds.y);
                int carried = i + 1;
                Host.await("a diamond picked up", () -> ship.powerLevel == carried);
            }
            // Moving 2 pixels in from the target's corner hands the load in. In round 1 that
            // scores 5 diamonds at 25 each, 125 points, and leaves 5 of the 10 pieces.
            ship.setPosition(target.bounds.x + 2, target.bounds.y + 2);
            if (round == 1) {
                Host.await("the load handed in", () -> ship.powerLevel == 0);
                assertEquals(5 * 25, CryexCanvas.score);
                assertEquals(5, Host.field("piecesLeft"));
            }
        }
        // The second load of 5 clears the level, so difficulty goes to 2 with 10 × 25 = 250 points
        // in total.
        Host.await("level 2", () -> CryexCanvas.difficulty == 2);
        assertEquals(10 * 25, CryexCanvas.score);
    }

    @Test
    public void job04TanksShootDieAndComeBack() {
        // Runs on the level 2 that job03 left behind; tanksPerLevel is indexed from 0, so level
        // 2's tank count is entry 1.
        Host.await("the tank of level 2", () -> CryexCanvas.difficulty == 2 && Host.sprites(6).size() == GameState.tanksPerLevel[1]);
        Tank tank = (Tank) Host.sprites(6).get(0);
        Ship ship = CryexCanvas.player;
        // tanks blink in once they are in view
        tank.setPosition(320, 250);
        Host.await("a spark", () -> !Host.sprites(4).isEmpty());
        int score = CryexCanvas.score;
        // beside the target, with the tank straight ahead
        for (int shot = 0; shot < 50 && tank.alive; shot++) {
            // The tank shoots back and may kill the ship, so each shot first waits for the ship to
            // be alive.
            Host.await("the ship", () -> ship.alive);
            ship.setPosition(320, 300);
            ship.frame = 6;
            tank.setPosition(320, 250);
            tank.setVelocity(0, 0);
            Host.press(FIRE);
        }
        assertFalse(tank.alive);
        // The tank is worth 10 × 2 = 20 points at level 2.
        assertEquals(score + 10 * 2, CryexCanvas.score);
        // Type 8 sprites are the burst of shots the dead tank leaves.
        Host.await("the burst of shots", () -> !Host.sprites(8).isEmpty());
        Host.await("the tank back", () -> tank.alive);
    }

    @Test
    public void job05AWallKillsTheShipUntilNoLivesAreLeft() {
        Ship ship = CryexCanvas.player;
        Sprite target = Host.sprites(0).get(0);
        Host.await("the ship", () -> ship.alive);
        // Carries a diamond into a wall to check that death drops it, costs one life and brings
        // the ship back at the target.
        Asteroid diamond = (Asteroid) Host.sprites(5).stream().filter(d -> !((Asteroid) d).moving).findFirst().get();
        ship.setPosition(diamond.bounds.x, diamond.bounds.y);
        Host.await("the diamond carried", () -> diamond.moving);
        int lives = ship.lives;
        // x = 3 is left of where every level's blocks start, at 10, and the ship dies there as the
        // test's name expects of a wall.
        ship.setPosition(3, 300);
        Host.await("the ship dead", () -> !ship.alive);
        assertEquals(lives - 1, ship.lives);
        assertEquals(0, ship.powerLevel);
        assertFalse(diamond.moving);
        Host.await("the ship back", () -> ship.alive);
        // The ship comes back 2 pixels in from the target's corner, the same spot LevelFileTest
        // gets from respawn.
        assertEquals(target.bounds.x + 2, ship.bounds.x);
        assertEquals(target.bounds.y + 2, ship.bounds.y);
        // Back ends the run. State 8 is reached with lives at 0 and then passes on to the menu
        // with no further key.
        Host.press(BACK);
        Host.awaitState(8);
        assertEquals(0, ship.lives);
        Host.awaitState(1);
    }

    /** Plays, ends the run with a score and waits for name entry. */
    private static void gameOverWith(int score) {
        fromMenu(6, FIRE);
        // Setting the score just before back gives the run its final score without playing it;
        // both callers use scores high enough for name entry, state 9.
        CryexCanvas.score = score;
        Host.press(BACK);
        Host.awaitState(9);
    }

    @Test
    public void job06NewHighScoreTakesANameIntoTheTable() throws Exception {
        // With the store deleted, the game rebuilds its default table, where 7000 lands ninth,
        // just above 5000.
        Host.deleteStore("HighScores");
        // flags[1] off keeps the score local; job07 turns it on so that the score is posted.
        GameState.flags[1] = false;
        gameOverWith(7000);
        // b, bb, ba, baa, ba, end
        Host.press(DOWN, RIGHT, UP, RIGHT, LEFT, FIRE);
        Host.awaitState(2);
        // Half a second later the table is still showing; it stays until pound is pressed.
        Host.sleep(500);
        assertEquals("the table stays", 2, GameState.gameState);
        Host.press(Canvas.KEY_POUND);
        Host.awaitState(1);
        // Records are numbered from 1 in table order, so record 9 is the ninth entry and record 10
        // still holds 5000.
        DataInputStream ninth = Host.record("HighScores", 9);
        assertEquals(7000, ninth.readInt());
        assertEquals("ba{{{{", ninth.readUTF());
        assertEquals(5000, Host.record("HighScores", 10).readInt());
    }

    @Test
    public void job07ScoreIsPostedToTheServer() throws Exception {
        // The test's own server becomes the JVM's HTTP proxy, so the game's post arrives here
        // along with its full URL.
        BlockingQueue<String> posts = Host.scoreServer();
        GameState.flags[1] = true;
        gameOverWith(8000);
        // c, cc, end
        Host.press(DOWN, DOWN, RIGHT, FIRE);
        // The post may take a while to arrive, so the test waits for it for up to 30 seconds.
        String post = posts.poll(30, TimeUnit.SECONDS);
        // The form carries the game id, the padded name and the score.
        assertEquals("POST http://www.gamestudio.example/server.php gameid=cryex&name=cc{{{{&score=8000", post);
        Host.awaitState(2);
        // A touch anywhere on the table leaves it, just as pound does in job06.
        Host.touch(10, 10);
        Host.awaitState(1);
    }

    @Test
    public void job08AttractModeAndTableTakeTurns() throws Exception {
        // With no store, the first visit to the table creates the default ten entries, from 45000
        // down to 1000.
        Host.deleteStore("HighScores");
        Host.menu();
        // Left alone on the menu, the game turns to the table, state 2, and then back to the menu
        // by itself.
        Host.awaitState(2);
        Host.awaitState(1);
        assertEquals(45000, Host.record("HighScores", 1).readInt());
        DataInputStream tenth = Host.record("HighScores", 10);
        assertEquals(1000, tenth.readInt());
        assertEquals("cryex ", tenth.readUTF());
    }

    @Test
    public void job09HelpPagesAndWraps() {
        fromMenu(3, DOWN, DOWN, FIRE);
        TextWrapper view = (TextWrapper) Host.field("textView");
        Host.await("the first page", () -> view.finished);
        // The line count after the first page is kept. Fire then shows the last page, where the
        // count is 0, and down brings back the first page with the same count, so paging wraps
        // both ways.
        int second = view.lineCount;
        assertTrue(second > 0);
        Host.press(FIRE);
        Host.await("the last page, wrapping to the first", () -> view.finished && view.lineCount == 0);
        Host.press(DOWN);
        Host.await("the first page again", () -> view.finished && view.lineCount == second);
        // Left leaves help for the menu.
        Host.press(LEFT);
        Host.awaitState(1);
    }

    @Test
    public void job10InfoShowsTheSuiteVersion() {
        fromMenu(4, DOWN, FIRE);
        // Info puts the suite's name and version into the canvas title.
        assertEquals("Cryex v1.0.0", Host.canvas.getTitle());
        // Down keeps info open, while fire returns to the menu.
        Host.press(DOWN);
        assertEquals(4, GameState.gameState);
        Host.press(FIRE);
        Host.awaitState(1);
    }

    @Test
    public void job11OptionsAreSavedAndReadBack() throws Exception {
        // Options is the fourth row.
        fromMenu(5, DOWN, DOWN, DOWN, FIRE);
        // The flags are captured first so the test holds whatever earlier jobs left; fire on a row
        // toggles its flag.
        boolean fps = GameState.flags[0], fast = GameState.flags[2];
        // show fps, ship speed, then save and exit
        Host.press(FIRE, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
        Host.awaitState(1);
        assertEquals(!fps, GameState.flags[0]);
        assertEquals(!fast, GameState.flags[2]);
        // The SETTINGS record begins with the five flags, one boolean each, in index order.
        DataInputStream stored = Host.record("SETTINGS", 1);
        for (int i = 0; i < 5; i++) {
            assertEquals(GameState.flags[i], stored.readBoolean());
        }
        // a stored change is read back on the next visit
        RecordStore settings = RecordStore.openRecordStore("SETTINGS", false);
        // Bytes 0 and 2 of the record are flags 0 and 2. They are changed outside the game, so
        // reopening options must load them again.
        byte[] record = settings.getRecord(1);
        record[0] = (byte) (fps ? 1 : 0);
        record[2] = 1;
        settings.setRecord(1, record, 0, record.length);
        settings.closeRecordStore();
        fromMenu(5, DOWN, DOWN, DOWN, FIRE);
        Host.await("the stored flags read back", () -> GameState.flags[0] == fps && GameState.flags[2]);
        Host.press(BACK);
        Host.awaitState(1);
        // a fast ship passes the normal top speed of 384
        fromMenu(6, FIRE);
        Ship ship = CryexCanvas.player;
        int top = 0;
        // Holding up thrusts. The ship's dy is sampled every 5 ms for 0.8 seconds, and the largest
        // magnitude is kept.
        Host.display().keyPressed(UP);
        for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; Host.sleep(5)) {
            top = Math.max(top, Math.abs(ship.dy));
        }
        Host.display().keyReleased(UP);
        // With flag 2 on, as written into the stored byte, the top speed must pass 384.
        assertTrue("top speed " + top, top > 384);
        Host.press(BACK);
        Host.awaitState(1);
    }

    @Test
    public void job12ConfiguredKeysActAsTheKeypad() throws Exception {
        fromMenu(5, DOWN, DOWN, DOWN, FIRE);
        // Five downs then fire pick the sixth row, which opens key setup, state 10.
        Host.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        Host.awaitState(10);
        // Each press is taken as the next key in the order up, down, left, right, fire, back, the
        // same order as the constants above.
        int[] keys = {'w', 's', 'a', 'd', 'f', 'q'};
        Host.press(keys);
        // the last one, back, leaves the options as soon as it is released
        Host.awaitState(1);
        DataInputStream stored = Host.record("SETTINGS", 1);
        // After the five flag bytes, the record holds one int per configured key, in the order
        // they were set.
        stored.skipBytes(5);
        for (int key : keys) {
            assertEquals(key, stored.readInt());
        }
        // The new keys now work the menu: three downs and one up leave the cursor on row 2, help.
        Host.press('s', 's', 's', 'w');
        Host.await("the third row", () -> Host.field("menuCursor").equals(2));
        Host.press('f');
        Host.awaitState(3);
        Host.press('q');
        Host.awaitState(1);
    }

    @Test
    public void job13TouchPadPlaysAndEntersNames() throws Exception {
        // flags[1] off keeps the score local and flags[3] on enables touch; flags[4] is off for
        // the turn press and on for the thrust press.
        int w = GameState.screenWidth, h = GameState.screenHeight;
        GameState.flags[1] = false;
        GameState.flags[3] = true;
        GameState.flags[4] = false;
        fromMenu(6, FIRE);
        Ship ship = CryexCanvas.player;
        int frame = ship.frame;
        Host.display().pointerPressed(10, h - 10);
        Host.await("the ship turning", () -> ship.frame != frame);
        Host.display().pointerReleased(10, h - 10);
        GameState.flags[4] = true;
        Host.display().pointerPressed(w - 30, h - 30);
        Host.await("the ship thrusting", () -> ship.dy != 0);
        Host.display().pointerReleased(w - 30, h - 30);
        Host.deleteStore("HighScores");
        CryexCanvas.score = 9000;
        Host.press(BACK);
        Host.awaitState(9);
        // A touch near the bottom right turns the first letter from a to b, and fire ends the
        // name.
        Host.touch(w - 30, h - 10);
        Host.press(FIRE);
        Host.awaitState(2);
        Host.press(BACK);
        Host.awaitState(1);
        DataInputStream ninth = Host.record("HighScores", 9);
        assertEquals(9000, ninth.readInt());
        assertEquals("b{{{{{", ninth.readUTF());
    }

    @Test
    public void job14PauseFreezesTheLevel() throws Exception {
        fromMenu(6, FIRE);
        Ship ship = CryexCanvas.player;
        ship.setPosition(320, 300);
        ship.frame = 6;
        // Holding fire with the ship at 320,300 and frame 6 launches a missile, type 3, which then
        // flies upward.
        Host.display().keyPressed(FIRE);
        Host.await("a missile", () -> !Host.sprites(3).isEmpty());
        Host.display().keyReleased(FIRE);
        Missile missile = (Missile) Host.sprites(3).get(0);
        // Pausing through the host's MIDlet access must stop updates: the missile keeps its y for
        // 300 ms and stays alive.
        MIDletBridge.getMIDletAccess().pauseApp();
        int y = missile.bounds.y;
        Host.sleep(300);
        assertEquals(y, missile.bounds.y);
        assertTrue(missile.alive);
        // After startApp the missile climbs again, so its y falls.
        MIDletBridge.getMIDletAccess().startApp();
        Host.await("the missile moving again", () -> missile.bounds.y < y);
        Host.press(BACK);
        Host.awaitState(1);
    }

    @Test
    public void job15ExitEndsTheMIDlet() {
        Host.menu();
        // Four downs from play reach row 4, exit.
        Host.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        // Exit hands control back to the host, so another MIDlet becomes current and the canvas's
        // running field reads false.
        Host.await("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != Host.midlet);
        assertEquals(false, Host.field("running"));
    }
}
