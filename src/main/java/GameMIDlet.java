import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class the host calls. It makes the one TorpedoCanvas, shows it and starts its game
 * loop; the loop calls destroyApp when the player confirms EXIT.
 */
public final class GameMIDlet extends MIDlet {

    private TorpedoCanvas canvas;

    protected final void startApp() {
        // The host calls startApp again after a pause, so the canvas and its loop start only once.
        if (canvas == null) {
            canvas = new TorpedoCanvas(this);
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
