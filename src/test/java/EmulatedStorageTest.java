import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The resource cache (retainResource, releaseResource, reloadResources, getString over the game's
 * "/0" file) and the save record in RMS (saveGame, loadSaveData, the continue step of page 30).
 * Both need MicroEmulator: RMS, and the MIDlet class loader that turns the game's
 * "".getClass().getResourceAsStream("/0") into a look-up in target/classes. The harness hosts a
 * probe MIDlet that only shows a blank canvas, and the test calls the GameCanvas its class loader
 * loads: the game's code in the emulator's environment, without the game's thread running.
 */
public class EmulatedStorageTest {
    /** Started by the harness in place of the game: a blank canvas, repainted as the game's is. */
    public static class Probe extends MIDlet implements Runnable {
        /**
         * Frames taken by the harness come from this canvas, and it paints nothing.
         */
        private final Canvas canvas = new Canvas() {
            protected void paint(Graphics g) { }
        };
        /**
         * destroyApp runs on a different thread than run, so the flag is volatile; without it the
         * loop might never see the stop.
         */
        private volatile boolean running = true;

        public void startApp() {
            Display.getDisplay(this).setCurrent(canvas);
            // The repaint loop ends only when destroyApp clears running.
            new Thread(this).start();
        }
        public void run() {
            try {
                while (running) {
                    canvas.repaint();
                    // 20 ms between repaints is about 50 frames a second.
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) { }
        }
        public void pauseApp() { }
        public void destroyApp(boolean unconditional) { running = false; }
    }

    // reloadResources spins for ever when an entry of /0 runs past the end of the file
    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    private static MidletHarness harness;
    private static Statics game, character;

    @BeforeClass
    public static void start() throws Exception {
        // The probe is started with the game's JAD, so the emulator's MIDlet class loader serves
        // the game's classes and target/classes.
        harness = new MidletHarness(Probe.class.getName(), "emulator/GloftPSNI.jad").start();
        // GameCanvas and Character must come from the MIDlet's loader. Loaded by the test's own
        // loader they would be separate classes with separate statics, outside the emulator's RMS
        // and resource look-up.
        ClassLoader loader = harness.midlet().getClass().getClassLoader();
        game = new Statics(loader.loadClass("GameCanvas"));
        character = new Statics(loader.loadClass("Character"));
    }

    @AfterClass
    public static void stop() {
        // start may throw before harness is assigned.
        if (harness != null) harness.stop();
    }

    @Before
    public void emptyCache() {
        // The cache is static and shared by every test, so each test starts from 19 empty entries
        // with no flags and nothing pending.
        game.set("resources", new Object[19]);
        game.set("flagBits", new byte[19]);
        game.set("pendingLoads", 0);
        game.set("pendingFrees", 0);
        // 1 is the phase reloadResources leaves behind, as the first test asserts.
        game.set("loadPhase", 1);
    }

    private static Object[] resources() { return (Object[]) game.get("resources"); }

    private static void assertGameData() {
        // ClassLoader.getResource takes the name without the leading slash that "/0" has for
        // Class.getResourceAsStream.
        assertNotNull("no /0 in target/classes: the game data (src/main/resources/0) is missing",
                harness.midlet().getClass().getClassLoader().getResource("0"));
    }

    @Test
    public void aRetainedEntryIsLoadedOnceAndStaysAcrossReloads() {
        assertGameData();
        game.call("retainResource", 0);
        game.call("retainResource", 0); // a flag, not a count: the second retain adds nothing
        assertEquals(1, game.getInt("pendingLoads"));
        game.call("reloadResources");
        assertEquals(0, game.getInt("pendingLoads"));
        assertEquals(1, game.getInt("loadPhase"));
        assertTrue("entry 0 is no string table", resources()[0] instanceof byte[][]);
        byte[][] table = (byte[][]) resources()[0];
        // getString(0..24) below reads rows 0..24, so the table must hold at least 25.
        assertTrue("entry 0 has " + table.length + " rows", table.length >= 25);
        // An id whose high 16 bits are 0 reads row i of entry 0.
        for (int i = 0; i < 25; i++) assertEquals(new String(table[i]), game.call("getString", i));

        // entry 2 (read by loadCharacterNames as a table) loads past the skipped entries 0 and 1
        game.call("retainResource", 2);
        game.call("reloadResources");
        // Same object, not an equal one: a reload keeps the retained table instead of reading it
        // again.
        assertSame("retained entry 0 was reloaded or dropped", table, resources()[0]);
        // Entry 1 is read past on the way to entry 2 but never kept.
        assertNull(resources()[1]);
        assertTrue("entry 2 is no table", resources()[2] instanceof byte[][]);
        byte[] row = ((byte[][]) resources()[2])[0];
        // 2 << 16 = 131072: the high 16 bits pick entry 2 and the low 16 bits pick row 0.
        assertEquals(new String(row), game.call("getString", 2 << 16));
    }

    @Test
    public void aReleasedEntryIsDroppedByTheNextReload() {
        assertGameData();
        game.call("retainResource", 0);
        game.call("reloadResources");
        Object table = resources()[0];
        assertNotNull(table);
        game.call("releaseResource", 0);
        game.call("releaseResource", 0);
        // Like retain, release is a flag, so two releases count once.
        assertEquals(1, game.getInt("pendingFrees"));
        // Release only marks the entry; the table stays until reloadResources runs.
        assertSame("dropped before the reload", table, resources()[0]);
        game.call("reloadResources");
        assertNull(resources()[0]);
        assertEquals(0, game.getInt("pendingFrees"));

        // released again before any reload: the request is withdrawn and nothing loads
        game.call("retainResource", 0);
        game.call("releaseResource", 0);
        // Release cancels the pending load instead of queueing a free.
        assertEquals(0, game.getInt("pendingLoads"));
        game.call("reloadResources");
        assertNull(resources()[0]);
    }

    @Test
    public void theContinueStepReadsBackWhatSaveGameWrote() {
        // The extra 123456 ms make the clock not a whole second, so the full long must round-trip.
        long time = 1088683200000L + 123456L;
        short[] stats = {70, 5, 123, 999, 12};
        short[] entry = {5, 6, 7};
        game.set("actionCounts", new byte[29]); // made by load step 5, written into the save
        ((byte[]) game.get("actionCounts"))[4] = 3;
        game.set("gameTime", time);
        game.set("isSilent", true);
        game.set("commandIndex", 3);
        game.set("chapterOpen", true);
        game.set("daysLeft", (byte) 17);
        System.arraycopy(stats, 0, (short[]) game.get("stats"), 0, stats.length);
        game.set("budget", (short) 1234);
        character.set("caption", "Zoe");
        ((short[][]) game.get("entries"))[0] = entry;
        // true writes the save record. The fields are then zeroed so every assertion below can
        // pass only if the step restores the value.
        game.call("saveGame", true);

        long[] head = (long[]) game.call("loadSaveData");
        assertNotNull("no save record", head);
        assertEquals(time, head[0]);
        assertEquals(1L, head[1]);

        game.set("actionCounts", new byte[29]);
        game.set("gameTime", 0L);
        game.set("isSilent", false);
        game.set("selectedSlot", 0);
        game.set("chapterOpen", false);
        game.set("daysLeft", (byte) 0);
        System.arraycopy(new short[5], 0, (short[]) game.get("stats"), 0, 5);
        game.set("budget", (short) 0);
        character.set("caption", null);
        ((short[][]) game.get("entries"))[0] = null;
        // The step first reads the labels (entry 2 of /0); they are put in the cache as loaded,
        // so the step does not depend on the game data.
        resources()[2] = new byte[][] {"label".getBytes()};
        ((byte[]) game.get("flagBits"))[2] = 3;
        // These two values put page 30's handler on the step that reads the save. It moves
        // updateScreenIndex to 2 only when the read succeeds.
        game.set("slotMode", 1);
        game.set("updateScreenIndex", 1);
        game.call("handleGameLoadPage", 0, 0);

        assertEquals("the step failed", 2, game.getInt("updateScreenIndex"));
        assertEquals(time, ((Long) game.get("gameTime")).longValue());
        assertEquals(true, game.get("isSilent"));
        // commandIndex was saved as 3, and the step restores it into selectedSlot.
        assertEquals("saved scene comes back as the slot to load", 3, game.getInt("selectedSlot"));
        assertEquals(true, game.get("chapterOpen"));
        assertEquals(17, game.getInt("daysLeft"));
        assertArrayEquals(stats, (short[]) game.get("stats"));
        assertEquals(1234, game.getInt("budget"));
        assertEquals("Zoe", character.get("caption"));
        assertEquals(3, ((byte[]) game.get("actionCounts"))[4]);
        assertArrayEquals(entry, ((short[][]) game.get("entries"))[0]);
        // Only entry 0 was set before saving, so entry 1 must stay empty.
        assertNull(((short[][]) game.get("entries"))[1]);
    }

    @Test
    public void saveGameFalseErasesTheSave() {
        game.set("actionCounts", new byte[29]);
        character.set("caption", "Zoe");
        // As in the test above, actionCounts and a caption are set before saveGame runs.
        game.call("saveGame", true);
        assertNotNull(game.call("loadSaveData"));
        game.call("saveGame", false);
        // With false, no record is left, and loadSaveData then returns null.
        assertNull(game.call("loadSaveData"));
    }
}
