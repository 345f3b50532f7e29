/*
 * Drives a freshly launched emulator through debug play. Pound during loading turns debug mode on,
 * and once in play pound skips to the next level and star toggles the effects flag. A run ended
 * with a score high enough for name entry then goes to the table without sending anything. The
 * score server is started first so that any post would be caught, and the poll at the end expects
 * none.
 */
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Debug mode is turned on during loading and stays on, so it has an emulator of its own.
 */
public class DebugTest {

    @Test
    public void job16DebugKeysEndLevelsToggleBurstsAndKeepScoresHome() throws Exception {
        BlockingQueue<String> posts = Host.scoreServer();
        Host.launch();
        assertEquals(0, GameState.gameState);
        Host.press(Canvas.KEY_POUND);
        Host.awaitState(1);
        assertTrue(GameState.debugMode);
        Host.press(Canvas.KEY_NUM5);
        Host.awaitState(6);
        Host.await("level 1", () -> CryexCanvas.difficulty == 1 && Host.sprites(5).size() == 10);
        Host.press(Canvas.KEY_POUND);
        Host.await("level 2", () -> CryexCanvas.difficulty == 2);
        // after the last level comes the first
        CryexCanvas.difficulty = 30;
        Host.press(Canvas.KEY_POUND);
        Host.await("level 1 again", () -> CryexCanvas.difficulty == 1);
        Host.press(Canvas.KEY_STAR);
        Host.await("the bursts off", () -> !GameState.effectsEnabled);
        Host.press(Canvas.KEY_STAR);
        Host.await("the bursts on", () -> GameState.effectsEnabled);
        CryexCanvas.score = 7000;
        Host.press(Canvas.KEY_NUM0);
        Host.awaitState(9);
        Host.press(Canvas.KEY_NUM5);
        Host.awaitState(2);
        Host.await("the run over", () -> CryexCanvas.score == 0);
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }
}
