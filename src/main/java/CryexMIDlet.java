/*
 * Ties the MIDlet lifecycle to the canvas. startApp starts the canvas loop and makes the canvas
 * current. pauseApp stops the loop and CryexCanvas.player and sets the shared paused flag. A later
 * startApp then only restarts the loop and clears the flag, without setting the display again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CryexMIDlet extends MIDlet {
    private Display display;
    private CryexCanvas game;

    public CryexMIDlet() {
        this.game = new CryexCanvas(this);
    }

    public void startApp() {
        try {
            if (CryexCanvas.paused) {
                this.game.startGame();
                CryexCanvas.paused = false;
                return;
            }
            if (this.display == null) {
                this.display = Display.getDisplay(this);
            }
            this.game.startGame();
            this.display.setCurrent(this.game);
        } catch (Exception e) {
            // Failures while starting are printed and not rethrown.
            System.out.println("error: " + e);
        }
    }

    public void pauseApp() {
        this.game.stopGame();
        CryexCanvas.paused = true;
        CryexCanvas.player.stop();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.game = null;
        System.gc();
        notifyDestroyed();
    }
}
