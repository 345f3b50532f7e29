import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.fail;

/**
 * Runs the suite in MicroEmulator's Headless host inside the test JVM, with the record store in
 * memory, and drives it as the host does: key and pointer events, pauseApp and startApp.
 */
final class Host {
    static CryexMIDlet midlet;
    static CryexCanvas canvas;

    private Host() {
    }

    /** Starts the MIDlet from the class path with the built JAD's attributes. */
    static void launch() {
        // The system class loader makes the game's classes the test's own, so their static fields
        // can be read directly. The JAD must be built first.
        Headless.main(new String[] {"--appclassloader", "system", "CryexMIDlet", "--propertiesjad", "target/cryex.jad"});
        midlet = (CryexMIDlet) MIDletBridge.getCurrentMIDlet();
        // The canvas is set on the display after launch returns, so it has to be waited for.
        await("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (CryexCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key in turn, holding it for about three frames. */
    static void press(int... keys) {
        // Each key is held and released long enough for the game loop to see it; shorter presses
        // can be missed.
        for (int key : keys) {
            display().keyPressed(key);
            sleep(150);
            display().keyReleased(key);
            sleep(100);
        }
    }

    static void touch(int x, int y) {
        display().pointerPressed(x, y);
        sleep(150);
        display().pointerReleased(x, y);
        sleep(100);
    }

    /** Waits for the game to reach a condition; the game runs in real time on a noisy machine. */
    static void await(String what, BooleanSupplier condition) {
        // A minute before failing, since the game runs in real time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void awaitState(int state) {
        await("game state " + state, () -> GameState.gameState == state);
    }

    /** Back to the menu, with its cursor on "play", from a table, help, info or game over. */
    static void menu() {
        // One back press leads from any of these screens to the menu; pressing it on the menu
        // itself is avoided.
        if (GameState.gameState != 1) {
            press(Canvas.KEY_NUM0);
        }
        awaitState(1);
        // This loop stops only because the cursor stays at row 0 rather than wrapping.
        while ((Integer) field("menuCursor") > 0) {
            press(Canvas.KEY_NUM2);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The live sprites of one type in the game's entity list. */
    static List<Sprite> sprites(int type) {
        List<Sprite> found = new ArrayList<Sprite>();
        for (Object slot : CryexCanvas.entityList.slots) {
            // Empty slots are null, and dead sprites stay in their slots, so both are skipped.
            if (slot != null && ((Sprite) slot).type == type && ((Sprite) slot).alive) {
                found.add((Sprite) slot);
            }
        }
        return found;
    }

    /** A private field of the canvas, such as menuCursor or piecesLeft. */
    static Object field(String name) {
        try {
            Field f = CryexCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The colour the host's screen shows at a point. */
    static int screen(int x, int y) {
        Image image = (Image) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixel = new int[1];
        // Before the first paint there is no image; -1 matches no colour, so an await keeps
        // waiting.
        if (image == null) {
            return -1;
        }
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops alpha so results compare with plain RGB values.
        return pixel[0] & 0xFFFFFF;
    }

    /** A record of a record store, to be read back the way the game wrote it. */
    static DataInputStream record(String store, int id) throws Exception {
        // Opened without creating, so a store that is missing throws instead of coming back empty.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * A score server of the test's own on loopback, reached through the JVM's HTTP proxy setting
     * whatever host the game's URL names; it keeps each request's method, URL and body.
     */
    static BlockingQueue<String> scoreServer() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
        // Port 0 takes any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // These properties are JVM-wide: every later HTTP request, the game's included, goes to
        // this server, and a later call points the proxy at a newer one.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return posts;
    }

    /** Deletes a record store, so that a test starts from a known one. */
    static void deleteStore(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // none yet
        }
    }
}
