/*
 * Headless host for one MIDlet under MicroEmulator 2.0.4, for JUnit tests (no screen needed).
 * It starts the MIDlet through MicroEmulator's Common with the default class loading: on each
 * start a fresh MIDletClassLoader loads and instruments the MIDlet's classes from target/classes,
 * so the game's getResourceAsStream calls find its files there and its static fields start clean.
 * The GameCanvas a test names itself is another copy: read the running one with field(...).
 * Options as on the command line: --rms memory (an empty store on each start), --device
 * dev128/device.xml (emulator/ is on the test classpath), app properties from the given JAD.
 * MicroEmulator hosts one MIDlet at a time: start() first stops the harness started before.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

public class MidletHarness {
    static final long TIMEOUT_MS = 20000;
    /**
     * MicroEmulator hosts one MIDlet at a time, so start() stops the harness held here before it
     * starts another.
     */
    private static MidletHarness current;

    private final String midletClass, jad;
    private final List<String> requests = new ArrayList<String>();
    private final Object lock = new Object(); // guards latest, frames, destroyed
    private BufferedImage latest;
    private int frames;
    /**
     * Volatile because destroyed() reads it without the lock.
     */
    private volatile boolean destroyed;
    private MIDlet midlet;

    /** The game, with the app properties of emulator/GloftPSNI.jad. */
    public MidletHarness() { this("GloftPSNI", "emulator/GloftPSNI.jad"); }
    public MidletHarness(String midletClass, String jad) { this.midletClass = midletClass; this.jad = jad; }

    /** Starts the MIDlet (startApp runs on this thread) and waits for its first painted frame. */
    public MidletHarness start() {
        // Checked before the running harness is stopped.
        if (!new File(jad).isFile()) throw new IllegalArgumentException("no JAD file " + jad);
        if (current != null) current.stop();
        current = this;
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() { // as org.microemu.app.Headless has it
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources resolve through the running MIDlet's class, so its class loader finds
                // the game's files in target/classes.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                synchronized (requests) { requests.add(url); }
                return false; // as in the emulator: the request is not carried out
            }
        };
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) { // on the event thread, after each paint
                BufferedImage copy = copy((BufferedImage) ((J2SEMutableImage) image).getImage()); // reused
                // notifyAll wakes waitFrames and waitDestroyed, which check their condition again.
                synchronized (lock) { latest = copy; frames++; lock.notifyAll(); }
            }
        });
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext c) {
                if (c == null || c.getMIDlet() != midlet) return; // a late call from an earlier start
                synchronized (lock) { destroyed = true; lock.notifyAll(); }
                // Unlike the emulator, show no launcher: only end the display (event thread, timers).
                // The MIDlet is marked destroyed already, so its destroyApp is not called again.
                try { c.getMIDletAccess().destroyApp(true); } catch (Exception e) { }
            }
        };
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                "--device", "dev128/device.xml", midletClass, "--propertiesjad", jad));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet(); // the emulator's launcher if startApp failed
        // Compared by name, because the class the MIDlet loader made is not the test's own copy of
        // it.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the log)");
        }
        midlet = m;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (display() == null || display().getCurrent() == null) { // setCurrent works asynchronously
            if (System.currentTimeMillis() > end) throw new IllegalStateException("nothing shown");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Returns only once a first frame exists, so frame() is not null after start.
        waitFrames(1);
        return this;
    }

    public MIDlet midlet() { return midlet; }
    /** The MIDlet's display, or null once it ended. */
    public DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess a = c == null ? null : c.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    /** Raw MIDP key codes: -1..-4 arrows, -5 select, -6/-7 soft keys, '0'..'9', '*', '#'. Dropped after the end. */
    public void keyDown(int keyCode) { DisplayAccess d = display(); if (d != null) d.keyPressed(keyCode); }
    public void keyUp(int keyCode) { DisplayAccess d = display(); if (d != null) d.keyReleased(keyCode); }

    /**
     * One key press. The game reads its keys once a frame, in paint: the key stays down for two
     * painted frames (at least one paint sees it), and one more frame passes after the release.
     */
    public void press(int keyCode) { keyDown(keyCode); waitFrames(2); keyUp(keyCode); waitFrames(1); }

    /** Waits until n more frames were painted (or the MIDlet ended); returns a copy of the latest. */
    public BufferedImage waitFrames(int n) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (lock) {
            // The target is taken under the lock, so only frames painted after the call count.
            // Asking for 0 returns at once.
            int target = frames + n;
            // Returns early once the MIDlet ended, with fewer frames than asked.
            while (frames < target && !destroyed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("no frame " + target + " painted (at " + frames + ")");
                try { lock.wait(left); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            return frame();
        }
    }

    /** A copy of the latest painted 128x128 frame, or null before the first. */
    public BufferedImage frame() { synchronized (lock) { return latest == null ? null : copy(latest); } }
    public int frameCount() { synchronized (lock) { return frames; } }

    /** A static field of GameCanvas as the running MIDlet sees it. */
    public Object field(String name) { return field("GameCanvas", name); }

    /** A static field of a class of the running MIDlet (as its class loader has it). */
    public Object field(String className, String name) {
        try {
            // Loaded through the MIDlet's class loader, since GameCanvas.class in the test is a
            // separate copy with its own statics.
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(className + "." + name + ": " + e, e);
        }
    }

    /** The URLs passed to platformRequest, in order. */
    public List<String> platformRequests() { synchronized (requests) { return new ArrayList<String>(requests); } }

    /** True once the MIDlet called notifyDestroyed (its own exit, or destroyApp from stop()). */
    public boolean destroyed() { return destroyed; }
    /** Waits up to ms for notifyDestroyed; returns destroyed(). */
    public boolean waitDestroyed(long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (lock) {
            // left is recomputed after each wake, as wait can return early. An ms of 0 or less
            // returns at once.
            for (long left = ms; !destroyed && left > 0; left = end - System.currentTimeMillis()) {
                // An interrupt stops the wait and returns the state as it is.
                try { lock.wait(left); } catch (InterruptedException e) { break; }
            }
            return destroyed;
        }
    }

    /**
     * Ends the MIDlet (destroyApp, unless it ended) and waits for its threads: one left running
     * would reach the next MIDlet, as MicroEmulator finds the MIDlet of a call from such a thread
     * through one global "current MIDlet".
     */
    public void stop() {
        // Cleared first, so a later start() does not stop this harness again.
        if (current == this) current = null;
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        try {
            // destroyApp runs only when the MIDlet has not already ended itself.
            if (c != null && !destroyed) c.getMIDletAccess().destroyApp(true);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!(t instanceof MIDletThread)) continue; // the MIDlet's threads ("new Thread" becomes one)
                // Threads get 2 s to end by themselves before the interrupt.
                t.join(2000);
                t.interrupt(); // frees one left waiting in serviceRepaints after the display ended
                t.join(TIMEOUT_MS);
                // A thread still alive fails the stop, as it would act for the next MIDlet.
                if (t.isAlive()) throw new IllegalStateException("MIDlet thread " + t.getName() + " does not end");
            }
        } catch (Exception e) {
            // Checked exceptions from join are wrapped, so stop() declares none.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        // The context is destroyed only after the MIDlet's threads ended.
        MIDletBridge.destroyMIDletContext(c);
    }

    private static BufferedImage copy(BufferedImage b) {
        // copyData(null) makes a new raster, so the copy shares no pixels with the emulator's
        // reused image.
        return new BufferedImage(b.getColorModel(), b.copyData(null), b.isAlphaPremultiplied(), null);
    }
}
