import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key masks and the once-a-frame edge detection in GameCanvas.paint: hasFlag and anyFlagSet
 * see a key only in the first frame after it went down, isKeyHeld sees the key events of the
 * frame. The canvas is made without its constructor (which loads game data and needs a display);
 * paint runs with page 3 on top, which has no handler, so it only does the key bookkeeping.
 */
public class KeyInputTest {
    /**
     * GameCanvas keeps the key state in static fields, so every test shares it, and reset clears
     * it before each one.
     */
    private static final Statics G = new Statics(GameCanvas.class);
    private static Object canvas;

    @BeforeClass
    public static void makeCanvas() throws Exception {
        // allocateInstance makes a GameCanvas without running any constructor, so its instance
        // fields stay at their defaults.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        canvas = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameCanvas.class);
    }

    @Before
    public void reset() {
        ((int[]) G.get("pageStack"))[0] = 3;
        G.set("stackTop", 0);
        for (String name : new String[] {"keys", "keyState", "pressedKeys", "clicks", "flags", "keysReleased",
                "lastClickMask", "cheatStep"}) {
            G.set(name, 0);
        }
        G.set("paused", false);
        G.set("fullRedraw", false);
        G.set("cheatOn", false);
    }

    private static int mask(int keyCode) { return (Integer) G.call("keyCodeToMask", keyCode); }
    private static void down(int keyCode) { G.invoke(canvas, "keyPressed", keyCode); }
    private static void repeat(int keyCode) { G.invoke(canvas, "keyRepeated", keyCode); }
    private static void up(int keyCode) { G.invoke(canvas, "keyReleased", keyCode); }
    /**
     * paint gets a null Graphics, and with page 3 on top it draws nothing.
     */
    private static void frame() { G.invoke(canvas, "paint", new Object[] {null}); }
    private static boolean hasFlag(int m) { return (Boolean) G.call("hasFlag", m); }
    private static boolean isKeyHeld(int m) { return (Boolean) G.call("isKeyHeld", m); }
    private static boolean anyFlagSet() { return (Boolean) G.call("anyFlagSet"); }

    @Test
    public void keyCodesMapToTheGamesBits() {
        // Digit d maps to bit d, so '7' gives 1 << 7 = 128.
        for (int d = 0; d <= 9; d++) assertEquals("key " + d, 1 << d, mask('0' + d));
        assertEquals(1 << 10, mask('#'));
        assertEquals(1 << 11, mask('*'));
        assertEquals(1 << 17, mask(-1)); // up
        assertEquals(1 << 20, mask(-2)); // down
        assertEquals(1 << 18, mask(-3)); // left
        assertEquals(1 << 19, mask(-4)); // right
        assertEquals(1 << 21, mask(-5)); // fire
        assertEquals(1 << 15, mask(-6)); // left soft key
        assertEquals(1 << 14, mask(-7)); // right soft key
        assertEquals(1 << 22, mask(-8));
        assertEquals(1 << 23, mask(-9));
        // Key codes with no bit give mask 0.
        assertEquals(0, mask('a'));
        assertEquals(0, mask(-10));
    }

    @Test
    public void aPressIsNewOnlyInTheFirstFrameAndARepeatIsNoNewPress() {
        down('5');
        frame();
        assertTrue(hasFlag(32));
        // 2129952 is bits 5, 15 and 21: key '5', the left soft key and fire.
        assertTrue(hasFlag(2129952)); // any key of a multi-key mask
        assertFalse(hasFlag(64));
        assertTrue(anyFlagSet());
        assertTrue(isKeyHeld(32));

        frame(); // still down, no key event
        assertFalse(hasFlag(32));
        assertFalse(anyFlagSet());
        assertFalse(isKeyHeld(32));

        // A repeat reaches isKeyHeld for that frame but is no edge for hasFlag.
        repeat('5');
        frame();
        assertFalse("a repeat is a new press", hasFlag(32));
        assertFalse(anyFlagSet());
        assertTrue("isKeyHeld misses the repeat", isKeyHeld(32));

        up('5');
        frame();
        assertFalse(anyFlagSet());
        down('5');
        frame();
        assertTrue("a press after the release is not new", hasFlag(32));
    }

    @Test
    public void aTapReleasedBeforeTheFrameIsSeenOnceThenCleared() {
        // Down and up both come before the frame, and the tap must still show as a press in that
        // frame.
        down('5');
        up('5');
        frame();
        assertTrue("tap missed", hasFlag(32));
        frame();
        assertFalse(anyFlagSet());
        down('5'); // had the release not cleared the key, this press would be no edge
        frame();
        assertTrue("key not cleared after the frame", hasFlag(32));
    }
}
