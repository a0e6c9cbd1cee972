import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 * Initialises and owns the singleton GameCanvas instance.
 */
public class GloftPSNI extends MIDlet {

    public static GloftPSNI instance;
    private static GameCanvas canvas;

    public static final long _id = 1311768465173141112L;

    // =========================================================================
    // MIDlet lifecycle
    // =========================================================================

    /**
     * Called when the app is first started (or resumed from pause).
     * Initialises the canvas on first run and brings it to the foreground.
     */
    public void startApp() {
        instance = this;

        // The canvas is static, so only the first start creates it and starts its thread; a resume
        // after pause reuses both.
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }

        // This runs on every start, including a resume, so the canvas is shown again after a
        // pause.
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Signals the game loop to stop and notifies the platform that the app
     * has been destroyed.
     *
     * @param unconditional true if the platform requires immediate destruction.
     */
    public void destroyApp(boolean unconditional) {
        // The running flag is shared with the canvas and is cleared before the platform is told
        // the app is gone.
        GameCanvas.running = false;
        notifyDestroyed();
    }

    /**
     * Called when the platform pauses the MIDlet.
     * Sets the canvas flag that is raised on pause.
     */
    public void pauseApp() {
        GameCanvas.fullRedraw = true;
    }
}
