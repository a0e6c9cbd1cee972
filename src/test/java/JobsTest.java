import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/**
 * The player's jobs, one test each: every test starts the real MIDlet in MicroEmulator (a fresh
 * MidletHarness, empty in-memory RMS), drives it with keys only and checks the page stack, the
 * GameCanvas fields of the running MIDlet and the painted frame. The data is the placeholder set of
 * tools/MakeData.java: scene 0 offers actions 2 (sleep), 3, 4, 5, 7, 9, 10, 26 as room targets 0..7,
 * target 8 talks to actor 1, target 9 (the rug) offers action 20, the characters present follow
 * (actors 1 and 2 in the afternoon).
 */
public class JobsTest {
    /**
     * '5' equals Canvas.KEY_NUM5. The negative values are the emulated device's codes for the
     * arrows, select and the right soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, KEY_5 = '5';

    private MidletHarness h;

    @After
    public void stop() {
        if (h != null) h.stop();
    }

    // ---- small helpers ------------------------------------------------------------------------

    private Object f(String name) { return h.field(name); }
    /**
     * Goes through Number so byte, short, int and long fields all read.
     */
    private int i(String name) { return ((Number) f(name)).intValue(); }
    private boolean b(String name) { return (Boolean) f(name); }
    private short stat(int n) { return ((short[]) f("stats"))[n]; }

    private int[] stack() {
        // pageStack is longer than the pages in use; stackTop is the index of the top page, so the
        // copy holds exactly the live pages.
        return Arrays.copyOf((int[]) f("pageStack"), i("stackTop") + 1);
    }

    private int top() {
        int[] s = stack();
        return s[s.length - 1];
    }

    private void waitFor(String what, int maxFrames, Callable<Boolean> done) {
        try {
            // Stops early once the MIDlet is destroyed; the last check reports the stack.
            for (int n = 0; n < maxFrames && !h.destroyed(); n++) {
                if (done.call()) return;
                h.waitFrames(1);
            }
            assertTrue(what + " (stack " + Arrays.toString(stack()) + ")", done.call());
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void waitForPage(final int page, int maxFrames) {
        waitFor("page " + page + " on top", maxFrames, () -> top() == page);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Splash, loading, sound prompt (answered No), title, '5': the title menu (startMode 2). */
    private void toTitle() {
        h = new MidletHarness().start();
        // Up to 3000 frames, because splash and loading take at least 2 s.
        waitForPage(31, 3000);
        // The sound prompt starts on No, so select answers No.
        h.press(FIRE);
        waitForPage(1, 300);
        h.press(KEY_5);
        waitFor("title menu", 100, () -> i("startMode") == 2);
    }

    /** Moves the title menu's cursor to the entry with this code and selects it. */
    private void chooseTitleEntry(int code) {
        byte[] codes = (byte[]) f("titleMenuCodes");
        int row = -1;
        // The last matching row wins, so codes are expected to be unique.
        for (int n = 0; n < codes.length; n++) if (codes[n] == code) row = n;
        assertTrue("title menu offers code " + code + ": " + Arrays.toString(codes), row >= 0);
        while (i("menuCursor") != row) h.press(i("menuCursor") < row ? DOWN : UP);
        h.press(FIRE);
    }

    /** Title menu → new game → intro (page 2) → loader 30 → clock 6 → room 9 (scene by page 10). */
    private void startNewGame() {
        chooseTitleEntry(0);
        waitForPage(2, 50);
        h.press(FIRE);
        waitForRoom();
    }

    /** Waits until the clock page 6 and the room 9 sit above the base and page 10 loaded the scene. */
    private void waitForRoom() {
        // Page 10 sets sceneLoaded once it has loaded the scene; the clock 6 and room 9 must
        // already sit above the base.
        waitFor("room loaded", 500, () -> stack().length >= 3 && stack()[1] == 6 && stack()[2] == 9 && b("sceneLoaded"));
    }

    /** Pages the current talk text (phase 1) on with select, once its 50 ms key lock is over. */
    private void nextTalkPage() {
        waitFor("talk text shown", 300, () -> top() == 12 && i("menuPhase") == 1);
        final String text = (String) f("dialogText");
        // 80 ms outlasts the 50 ms key lock; a press sooner would be ignored and the wait below
        // would time out.
        sleep(80);
        h.press(FIRE);
        // Compared by reference: a new text object counts as the next page even when its content
        // is the same.
        waitFor("talk text closed", 100, () -> top() != 12 || i("menuPhase") != 1 || f("dialogText") != text);
    }

    /** A new game, through its first story event (the player's thought), back in the room. */
    private void toRoom() {
        toTitle();
        startNewGame();
        waitForPage(12, 300);
        nextTalkPage();
        waitForPage(9, 300);
    }

    private void pointAt(final int target) {
        // Steps right at most 20 times and gives up quietly if another page (an event or action)
        // took the top.
        for (int n = 0; n < 20 && i("roomTarget") != target && top() == 9; n++) h.press(RIGHT);
        if (top() != 9) return;
        assertEquals("room cursor (stack " + Arrays.toString(stack()) + ", hour " + hourOfDay() + ", actors "
                + i("actorCount") + ", busy " + b("busy") + ", stats " + Arrays.toString((short[]) f("stats")) + ")",
                target, i("roomTarget"));
    }

    /** Runs the action under the cursor: page 11 until its result panel, then select closes it. */
    private void runAction() {
        h.press(FIRE);
        waitForPage(11, 20);
        // Also stops if page 11 leaves by itself before its panel completes.
        waitFor("result panel complete", 1000, () -> top() != 11 || (b("actionEnded") && i("gainStat") == 4));
        if (top() == 11) h.press(FIRE);
        waitFor("action page closed", 300, () -> top() != 11);
    }

    /** In the room: right soft opens the in-game menu, the cursor goes to the row and select. */
    private void menuRow(int row) {
        // Soft right on 13 closes the menu again, so it is pressed only when the menu is not open.
        // The cursor then moves down only, from row 0 on a fresh open.
        if (top() != 13) {
            h.press(SOFT_RIGHT);
            waitForPage(13, 20);
        }
        while (i("menuCursor") != row) h.press(DOWN);
        h.press(FIRE);
    }

    private static int countColour(BufferedImage img, int rgb) {
        int n = 0;
        // The mask drops alpha, so rgb is compared as 0xRRGGBB.
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    private static Object member(Object o, String name) {
        try {
            Field fd = o.getClass().getDeclaredField(name);
            fd.setAccessible(true);
            return fd.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The save record the game wrote, or null: {targetArea, gameTime}. */
    private static long[] savedRecord() throws Exception {
        RecordStore rs;
        try {
            // With false, MIDP throws when the store does not exist, which here means no save.
            rs = RecordStore.openRecordStore("NYNSAV", false);
        } catch (Exception none) {
            return null;
        }
        try {
            // Record 1 is read as an int then a long, the order the game writes them.
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
            return new long[] {in.readInt(), in.readLong()};
        } finally {
            // Closed in finally, so a later open in the same test does not inherit an open count.
            rs.closeRecordStore();
        }
    }

    // ---- the jobs ------------------------------------------------------------------------------

    /** (1) Splash (at least 2 s), loading (page 38), sound prompt (31), title (1) and its menu. */
    @Test
    public void startsThroughSplashLoadingAndSoundPromptToTheTitleMenu() {
        long t0 = System.currentTimeMillis();
        h = new MidletHarness().start();
        h.waitFrames(3);
        assertEquals("splash first", 0, top());
        assertTrue("splash image drawn", countColour(h.frame(), 0) < 128 * 128);
        waitForPage(38, 3000);
        // t0 is taken before start, so the elapsed time covers the whole splash.
        assertTrue("splash shown for 2 s", System.currentTimeMillis() - t0 >= 2000);
        waitForPage(31, 100);
        assertEquals("No preselected", 1, i("menuCursor"));
        h.press(UP);
        assertEquals(0, i("menuCursor"));
        h.press(DOWN);
        h.press(FIRE);
        // Page 39 may pass within a frame, so reaching the title directly is also accepted.
        waitFor("page 39 or the title", 20, () -> top() == 39 || top() == 1);
        assertFalse("sound off after No", b("soundOn"));
        waitForPage(1, 100);
        assertEquals("press-5 screen", 0, i("startMode"));
        BufferedImage title = h.waitFrames(2);
        assertTrue("title sky", countColour(title, 0xe49aa4) > 0);
        h.press(KEY_5);
        waitFor("menu", 100, () -> i("startMode") == 2);
        // No save, so continue (code 1) is absent; after a save it comes first (test 3).
        assertArrayEquals("no save: new game, add-on, sound, help, about, quit",
                new byte[] {0, 9, 3, 4, 5, 6}, (byte[]) f("titleMenuCodes"));
        assertEquals(0, i("menuCursor"));
        assertFalse(h.destroyed());
    }

    /** (2) New game: intro page 2, loader 30, clock 6, room 9 with the scene loaded by page 10. */
    @Test
    public void newGameLoadsTheRoomAndPlacesThePlayer() {
        toTitle();
        chooseTitleEntry(0);
        waitForPage(2, 50);
        assertNotNull("intro text", f("detailText"));
        h.press(FIRE);
        waitFor("loader", 50, () -> top() == 30 || top() == 6 || top() == 9 || top() == 10);
        waitForRoom();
        assertArrayEquals(new int[] {0, 6, 9}, Arrays.copyOf(stack(), 3));
        assertEquals("scene slot 0", 0, i("commandIndex"));
        assertEquals("scene objects", 12, ((Object[]) f("sceneObjects")).length);
        Object player = f("player");
        assertEquals("player x at the start spot", 54 + 10, ((Number) member(player, "posX")).intValue());
        assertEquals("player y at the start spot", 24 + 76, ((Number) member(player, "posY")).intValue());
        assertArrayEquals("new game stats", new short[] {70, 5, 5}, Arrays.copyOf((short[]) f("stats"), 3));
        assertEquals(150, ((Number) f("budget")).intValue());
        BufferedImage room = h.waitFrames(3);
        assertTrue("floor of scene 0 painted", countColour(room, 0xA08060) > 100);
    }

    /** (3) Continue: a saved game comes back (stats, clock) after later play was thrown away. */
    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        toRoom();
        // Targets 0..7 map to actions 2, 3, 4, 5, 7, 9, 10, 26, so target 1 is action 3 and target
        // 3 is action 5.
        pointAt(1);                                     // action 3
        runAction();
        waitForPage(9, 100);
        short savedStat1 = stat(1);
        menuRow(2);                                     // save
        waitForPage(27, 20);
        h.press(FIRE);                                  // Yes
        // The "Saved" message closes after 2 s.
        waitForPage(13, 2000);
        long savedTime = (Long) f("gameTime");
        h.press(SOFT_RIGHT);
        waitForPage(9, 20);
        pointAt(3);                                     // action 5: more play after the save
        runAction();
        waitForPage(9, 100);
        // The clock moved after the save, so getting savedTime back proves that the save was
        // loaded.
        assertNotEquals(savedTime, f("gameTime"));
        menuRow(3);                                     // return to title
        waitForPage(41, 20);
        // UP moves from No to Yes.
        h.press(UP);
        h.press(FIRE);
        waitForPage(1, 200);
        waitFor("menu", 100, () -> i("startMode") == 2);
        assertEquals("continue offered first", 1, ((byte[]) f("titleMenuCodes"))[0]);
        chooseTitleEntry(1);
        waitForPage(30, 20);
        waitForRoom();
        assertEquals("clock of the save", savedTime, f("gameTime"));
        assertEquals("stat 1 of the save", savedStat1, stat(1));
        assertEquals("scene of the save", 0, i("commandIndex"));
        // Exactly the base, 6 and 9: loader 30 was popped.
        assertEquals("no pages left over", 3, stack().length);
    }

    /** (4) Help from the title menu (page 4) and back. */
    @Test
    public void helpOpensAndBackReturnsToTheMenu() {
        toTitle();
        chooseTitleEntry(4);
        waitForPage(4, 20);
        assertFalse(b("showAbout"));
        assertEquals("Help", f("pageTitle"));
        assertTrue((String) f("detailText"), ((String) f("detailText")).startsWith("Help text one."));
        h.press(SOFT_RIGHT);
        waitForPage(1, 20);
        assertEquals(2, i("startMode"));
        // In the no-save menu {0, 9, 3, 4, 5, 6}, Help (code 4) is row 3.
        assertEquals("cursor back on Help", 3, i("menuCursor"));
    }

    /** (5) About (page 5): its text carries the JAD's MIDlet-Version. */
    @Test
    public void aboutShowsTheMidletVersion() {
        toTitle();
        chooseTitleEntry(5);
        waitForPage(5, 20);
        String version = h.midlet().getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        String text = (String) f("detailText");
        assertTrue(text, text.contains("Version " + version + "|"));
        assertEquals("About", f("pageTitle"));
        h.press(SOFT_RIGHT);
        waitForPage(1, 20);
    }

    /** (6) Quit from the title menu: the prompt 33 starts on No; Yes ends the MIDlet. */
    @Test
    public void quitFromTheTitleEndsTheMidlet() {
        toTitle();
        chooseTitleEntry(6);
        waitForPage(33, 20);
        assertEquals("No preselected", 1, i("menuCursor"));
        h.press(UP);
        h.press(FIRE);
        assertTrue("MIDlet destroyed", h.waitDestroyed(5000));
    }

    /** (7) An action in the room: page 11 runs it, the clock moves an hour, stat 1 rises, back to 9. */
    @Test
    public void actionInTheRoomRunsAndReturns() {
        toRoom();
        pointAt(1);
        // The bytes are {action, 1, object}; talking is {0, 0, actor}.
        assertArrayEquals("action 3 on object 1", new byte[] {3, 1, 1}, (byte[]) f("commandBytes"));
        long before = (Long) f("gameTime");
        short stat1 = stat(1), stat3 = stat(3);
        h.press(FIRE);
        waitForPage(11, 20);
        assertEquals(3, ((Number) f("actionId")).intValue());
        waitFor("result panel", 1000, () -> b("actionEnded") && i("gainStat") == 4);
        assertEquals("stat 1 +1", stat1 + 1, stat(1));
        h.press(FIRE);
        waitForPage(9, 300);
        long minutes = ((Long) f("gameTime") - before) / 60000;
        // The action is one hour; the upper bound leaves room for the minutes the clock runs
        // around it.
        assertTrue("about an hour passed: " + minutes, minutes >= 60 && minutes < 70);
        // Stat 3 is the sum of stats 1, 2, 4 and 5, so it follows stat 1.
        assertEquals("stat 3 follows", stat3 + 1, stat(3));
        // actionCounts is indexed by action id.
        assertEquals("done once", 1, ((byte[]) f("actionCounts"))[3]);
        assertFalse("clock runs again", b("busy"));
    }

    /**
     * (8) Talking to a character: the room's talk object (target 8) talks to actor 1 on page 12.
     * Actor 1 has not been met, so its first-meeting line is shown, and closing it ends the talk.
     */
    @Test
    public void talkingToActorOneShowsItsLineAndReturns() {
        toRoom();
        pointAt(8);
        assertArrayEquals("talk to actor 1", new byte[] {0, 0, 1}, (byte[]) f("commandBytes"));
        h.press(FIRE);
        waitForPage(12, 30);
        assertEquals(1, i("activeIndex"));
        waitFor("line shown", 100, () -> i("menuPhase") == 1);
        assertEquals("T8-26", f("dialogText"));
        nextTalkPage();
        waitForPage(9, 100);
    }

    /** (9) The in-game menu opens over the room with the right soft key; back returns. */
    @Test
    public void inGameMenuOpensAndBackReturnsToTheRoom() {
        toRoom();
        BufferedImage room = h.frame();
        h.press(SOFT_RIGHT);
        waitForPage(13, 20);
        assertEquals(0, i("menuCursor"));
        assertArrayEquals(new int[] {0, 6, 9, 13}, stack());
        BufferedImage menu = h.waitFrames(2);
        // The whole frame is compared, so any change counts as the menu being drawn.
        assertFalse("menu drawn", Arrays.equals(pixels(room), pixels(menu)));
        h.press(DOWN);
        assertEquals(1, i("menuCursor"));
        h.press(SOFT_RIGHT);
        waitForPage(9, 20);
        assertArrayEquals(new int[] {0, 6, 9}, stack());
    }

    private static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    /**
     * (10) Messages: a story event of type 2 delivers a message, the list 36 (menu row 0) shows it
     * and its detail 17 opens; back twice returns to the menu. The story's own messages come later
     * in a chapter, so the event is scheduled for now through the game's scheduleEvent.
     */
    @Test
    public void messagesListAndDetail() throws Exception {
        toRoom();
        new Statics(h.midlet().getClass().getClassLoader().loadClass("GameCanvas"))
                .call("scheduleEvent", 2, f("gameTime"), new short[] {2, 2});
        // entryCursor 1 means one message arrived.
        waitFor("message delivered", 50, () -> i("entryCursor") == 1);
        menuRow(0);
        waitForPage(36, 20);
        assertEquals(1, i("listCount"));
        h.press(FIRE);
        waitForPage(17, 20);
        assertNotNull(f("detailText"));
        h.press(SOFT_RIGHT);
        waitForPage(36, 20);
        h.press(SOFT_RIGHT);
        waitForPage(13, 20);
    }

    /**
     * (11) Profiles (page 16, menu row 1): the list of 8 people, "???" for the ones not met, which
     * can't be opened; back returns to the menu.
     */
    @Test
    public void profilesListOpensAndBackReturns() {
        toRoom();
        menuRow(1);
        waitForPage(16, 20);
        h.waitFrames(2);
        assertEquals("the list, not a profile", 0, i("phase"));
        h.press(FIRE);                                  // entry 0 is locked
        assertEquals("locked profile stays closed", 0, i("phase"));
        h.press(SOFT_RIGHT);
        waitForPage(13, 20);
    }

    /** (12) Saving from the in-game menu: page 27, Yes, "Saved", NYNSAV holds the game's clock. */
    @Test
    public void savingFromTheMenuWritesTheSave() throws Exception {
        toRoom();
        // A new game leaves no NYNSAV record.
        assertNull("new game erased any save", savedRecord());
        menuRow(2);
        waitForPage(27, 20);
        assertEquals(-1, i("saveState"));
        assertEquals("Yes first", 0, i("menuCursor"));
        h.press(FIRE);
        waitFor("saved", 50, () -> i("saveState") == 2);
        long[] record = savedRecord();
        assertNotNull("NYNSAV written", record);
        // f returns a Long and record[1] is boxed, so this compares two Longs.
        assertEquals("saved clock", f("gameTime"), record[1]);
        assertEquals("targetArea saved", i("targetArea"), record[0]);
        waitForPage(13, 2000);                          // the message times out after 2 s
        // Base, 6, 9 and 13: page 27 was popped.
        assertEquals(4, stack().length);
    }

    /** (13) Return to title from the in-game menu: prompt 41 (No pops), Yes reloads the title menu. */
    @Test
    public void returnToTitleFromTheMenu() {
        toRoom();
        menuRow(3);
        waitForPage(41, 20);
        assertEquals("No preselected", 1, i("menuCursor"));
        h.press(FIRE);
        // No pops prompt 41 back to the menu.
        waitForPage(13, 20);
        assertEquals("menu cursor back on row 0", 0, i("menuCursor"));
        menuRow(3);
        waitForPage(41, 20);
        h.press(UP);
        h.press(FIRE);
        waitFor("reload (39) or title", 20, () -> top() == 39 || top() == 1);
        waitForPage(1, 200);
        waitFor("menu", 100, () -> i("startMode") == 2);
        // Code 0 first means continue is not offered, because this test never saved.
        assertEquals("no save, so no continue", 0, ((byte[]) f("titleMenuCodes"))[0]);
        assertTrue("title drawn", countColour(h.waitFrames(2), 0x1c76d4) > 0);
    }

    /** (14) Quit from the in-game menu: prompt 33, No pops back to 13, Yes ends the MIDlet. */
    @Test
    public void quitFromTheInGameMenu() {
        toRoom();
        menuRow(5);
        waitForPage(33, 20);
        assertEquals(1, i("menuCursor"));
        h.press(FIRE);                                  // No
        waitForPage(13, 20);
        assertFalse(h.destroyed());
        menuRow(5);
        waitForPage(33, 20);
        h.press(UP);
        h.press(FIRE);
        assertTrue("MIDlet destroyed", h.waitDestroyed(5000));
    }

    /** (15) Sound on/off from the title menu row "Sound": soundOn and the row's label follow. */
    @Test
    public void soundTogglesFromTheTitleMenu() {
        toTitle();
        assertFalse(b("soundOn"));
        // The same array is read again later, so the game must update the label in place.
        String[] labels = (String[]) f("menuLabels");
        chooseTitleEntry(3);
        assertTrue("sound on", b("soundOn"));
        h.waitFrames(2);
        assertEquals("Sound Yes", labels[3]);
        assertEquals("select sound playing", 2, i("playingSound"));
        h.press(FIRE);
        assertFalse("sound off", b("soundOn"));
        h.waitFrames(2);
        assertEquals("Sound No", labels[3]);
        assertEquals("stopped", -1, i("playingSound"));
        assertEquals("still the title menu", 1, top());
    }

    /** (16) The add-on module (title code 9): page 40 shows its status; select returns to the menu. */
    @Test
    public void addOnModuleOpensAndReturns() throws Exception {
        toTitle();
        chooseTitleEntry(9);
        waitForPage(40, 20);
        BufferedImage img = h.waitFrames(2);
        assertTrue("module screen", countColour(img, 0) > 128 * 100 && countColour(img, 0xffffff) > 0);
        // The first visit writes NYNEXT, with exactly one record.
        assertFalse("first run recorded", b("firstRun"));
        RecordStore rs = RecordStore.openRecordStore("NYNEXT", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        h.press(FIRE);
        waitForPage(1, 50);
        waitFor("menu", 100, () -> i("startMode") == 2);
        assertEquals("cursor on the module's row", 1, i("menuCursor"));
        // The module screen made no platformRequest.
        assertTrue(h.platformRequests().isEmpty());
        assertFalse(h.destroyed());
    }

    /**
     * (17) The rank notice 29: once stat 3 (stats 1 + 2 + 4 + 5, summed by the status bar) passes
     * story event 4's threshold of 50, the room opens 29; '5' closes it and it does not reopen.
     * Raising stat 3 by play takes some 35 actions, so stat 1 is raised in the game's own array
     * and the status bar is marked for its next redraw.
     */
    @Test
    public void rankNoticeAfterStat3PassesItsThreshold() throws Exception {
        toRoom();
        ((short[]) f("stats"))[1] = 60;
        // With stat 1 at 60 the sum alone passes 50. The flag makes the status bar sum again on
        // its next redraw, and that opens 29.
        new Statics(h.midlet().getClass().getClassLoader().loadClass("GameCanvas")).set("statusPanelDirty", true);
        waitForPage(29, 100);
        assertTrue("stat 3 over 50: " + stat(3), stat(3) > 50);
        assertTrue(b("skipEnding"));
        assertTrue("notice drawn", countColour(h.waitFrames(2), 0x18327b) > 128 * 64);
        h.press(KEY_5);
        waitForPage(9, 20);
        assertFalse(b("skipEnding"));
        // Five frames with no reopen.
        h.waitFrames(5);
        assertEquals("not opened again", 9, top());
    }

    private int hourOfDay() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis((Long) f("gameTime"));
        return c.get(java.util.Calendar.HOUR_OF_DAY);
    }

    private boolean eventPending(int type) {
        short[][] events = (short[][]) f("eventData");
        // Only the first eventCount rows are live.
        for (int n = 0; n < i("eventCount"); n++) if (events[n][0] == type) return true;
        return false;
    }

    /**
     * (18) Story event 3 fires from the room at 12:01 of a new game: the player's thought (11, 12).
     * Action 4 then lets event 31 run, action 20 (the rug, object 11) event 32: story flag 4 is set,
     * event 7 follows and the talk page's special menu (code 61) offers category 31.
     */
    @Test
    public void storyEventThreeShowsThePlayersThought() {
        toTitle();
        startNewGame();
        waitFor("event 3", 300, () -> top() == 12);
        assertArrayEquals(new int[] {0, 6, 9, 11, 12}, stack());
        assertFalse("event 3 done", eventPending(3));
        assertTrue("event 31 scheduled", eventPending(31));
        assertEquals("the player's own line", 0, i("activeIndex"));
        waitFor("thought shown", 100, () -> i("menuPhase") == 1);
        assertEquals("T8-0", f("dialogText"));
        nextTalkPage();
        waitForPage(9, 100);
        assertArrayEquals(new int[] {0, 6, 9}, stack());
        pointAt(2);
        assertArrayEquals("action 4", new byte[] {4, 1, 2}, (byte[]) f("commandBytes"));
        runAction();
        waitForPage(12, 100);                           // event 18's line on action 4
        nextTalkPage();
        waitForPage(9, 100);
        assertFalse("event 31 done", eventPending(31));
        assertTrue("event 32 waits", eventPending(32));
        pointAt(9);
        assertArrayEquals("action 20 on the rug", new byte[] {20, 1, 11}, (byte[]) f("commandBytes"));
        runAction();
        waitForPage(9, 100);
        assertFalse("event 32 done", eventPending(32));
        assertEquals("story flag 4", 1, ((byte[]) f("storyFlags"))[4]);
        assertTrue("event 7 or its event 8", eventPending(7) || eventPending(8));
        while (!Arrays.equals(new byte[] {0, 0, 2}, (byte[]) f("commandBytes"))) h.press(RIGHT);
        // The RIGHT presses stopped on actor 2's talk target, which moves once the events change
        // the characters present.
        h.press(FIRE);
        waitForPage(12, 30);
        nextTalkPage();
        waitFor("gift menu", 100, () -> i("menuPhase") == 3);
        // Five DOWNs reach root row 5, code 61.
        for (int n = 0; n < 5; n++) h.press(DOWN);
        h.press(FIRE);                                  // code 61
        // peek must be the specialMenu array itself, not an equal copy.
        waitFor("special menu", 20, () -> ((java.util.Stack) f("backStack")).peek() == f("specialMenu"));
        for (int n = 0; n < 3; n++) h.press(DOWN);
        h.press(FIRE);                                  // category 31
        waitFor("category 31 offered", 20, () -> ((java.util.Stack) f("backStack")).peek() == ((byte[][]) f("categoryMenus"))[3]);
    }

    /** (19) Pause: another screen hides the canvas over the room; back, the in-game menu 13 is open. */
    @Test
    public void pauseOverTheRoomOpensTheMenuOnResume() {
        toRoom();
        final Displayable game = h.display().getCurrent();
        h.display().setCurrent(new Canvas() {
            protected void paint(Graphics g) { }
        });
        // hideNotify runs on the emulator's thread, so paused is polled for up to 2 s.
        long end = System.currentTimeMillis() + 2000;
        while (!b("paused") && System.currentTimeMillis() < end) sleep(10);
        assertTrue("hideNotify", b("paused"));
        assertEquals("nothing opened while hidden", 9, top());
        // Showing the game again must open menu 13 instead of resuming the room.
        h.display().setCurrent(game);
        waitForPage(13, 50);
        assertFalse(b("paused"));
        assertEquals(0, i("menuCursor"));
        h.press(SOFT_RIGHT);
        waitForPage(9, 20);
    }

    /**
     * (20) Scene travel: talking to actor 2 (its line, then the gift menu), a gift from a category
     * (root row 5, group 2, its first shop item) is liked and page 12 leaves for scene slot 3
     * through page 10.
     */
    @Test
    public void giftFromACategoryTravelsToAnotherScene() {
        toRoom();
        // From the start target, LEFT wraps to the last target, which is actor 2.
        h.press(LEFT);                                  // the last target: actor 2
        assertArrayEquals("talk to actor 2", new byte[] {0, 0, 2}, (byte[]) f("commandBytes"));
        h.press(FIRE);
        waitForPage(12, 30);
        assertEquals(2, i("activeIndex"));
        nextTalkPage();
        waitFor("gift menu", 100, () -> i("menuPhase") == 3);
        int budget = ((Number) f("budget")).intValue();
        byte level = ((byte[]) f("skillLevels"))[2];
        for (int n = 0; n < 5; n++) h.press(DOWN);
        h.press(FIRE);                                  // code 61: groups
        h.press(DOWN);
        h.press(FIRE);                                  // group 2 (code 29, scene slot 3)
        h.press(FIRE);                                  // its first shop item
        waitFor("gift given", 100, () -> i("menuPhase") == 5);
        waitFor("travel", 1000, () -> top() == 10);
        // The first shop item of group 2 costs 5.
        assertEquals("gift paid", budget - 5, ((Number) f("budget")).intValue());
        assertEquals("gift liked: +2", level + 2, ((byte[]) f("skillLevels"))[2]);
        // Group 2 carries scene slot 3.
        assertEquals(3, i("selectedSlot"));
        waitFor("scene loaded", 500, () -> top() == 9 && b("sceneLoaded"));
        assertArrayEquals(new int[] {0, 6, 9}, stack());
        assertEquals("scene slot 3", 3, i("commandIndex"));
        assertTrue("actor 2 comes along", b("hasCompanion"));
        assertTrue("floor of scene 3", countColour(h.waitFrames(2), 0x7C9C70) > 100);
    }
}
