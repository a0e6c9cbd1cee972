/*
 * Runs the whole game from one Canvas. run() loops, measures frameDelta in milliseconds and
 * requests repaints, and each paint turns key events into per-frame edges before sending event 0
 * (update) and then event 1 (draw) to the page on top of pageStack through dispatchPage. Pages are
 * small state machines that change screens with pushPage, popPage, replacePage and resetToPage;
 * these send event 2 on entry, event 3 on exit and event 4 to the page that is uncovered, and a
 * page often updates or draws the page below it first. All game state sits in static fields shared
 * by the handlers: the in-game clock (calendar and gameTime), stats, money, queued dialogue lines,
 * message entries and timed story events, which the room page runs on each update. Data comes from
 * one packed resource stream that retainResource, releaseResource and reloadResources load and
 * free by index, and saveGame and handleGameLoadPage write and read the progress record in the
 * same field order.
 */
import com.nokia.mid.sound.Sound;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Splash picture drawn by page 0; it is set to null once the splash time has passed, so its
     * memory can be reclaimed before the loaders run.
     */
    private static Image splashImage;
    /**
     * Time the canvas was built; page 0 keeps the splash until more than 2000 ms have passed since
     * this moment.
     */
    private static long startTime;
    /**
     * Millisecond countdown lowered by frameDelta. The title page uses it as its 50 ms sweep step,
     * page 10 as the 2000 ms it shows its arrival text, and the action page sets it to 100 on
     * entry.
     */
    private static int timeLeft;
    /**
     * Step counter of the staged loaders on pages 0, 38 and 39; whoever switches to one of those
     * pages sets it back to 0 first, because each loader picks its work from this value.
     */
    private static int loadStep;
    // currently highlighted menu entry
    private static int menuCursor;
    /**
     * Set once a choice is made on page 31; on the next update that page turns itself into page
     * 39.
     */
    private static boolean soundChosen;
    /**
     * Two labels, strings 0 and 1, used by the two-row confirmation menus, where row 0 is the
     * accepting choice; buildSoundLabel shows the same two strings as the sound state.
     */
    private static String[] confirmLabels;
    // stack of open screen ids, topped at stackTop
    /**
     * pageStack[stackTop] is the current state. States 11 and 12 are the ones runEvent and
     * isStageActive check.
     */
    private static int[] pageStack = new int[8];
    /**
     * Index of the top page. pushPage increments it before writing, so index 0 holds the base page
     * and the 8 slots leave room for at most 7 pages above it.
     */
    private static int stackTop = 0;
    /**
     * Set by every page change so that paint skips the draw event of that frame; a new page is
     * drawn for the first time only after its first update has run.
     */
    private static boolean skipPaintPass = false;
    /**
     * The loop in run keeps going while this is true; page 33 clears it to quit, and run clears it
     * before handing a request to the platform.
     */
    public static volatile boolean running;
    /**
     * True while paint is running, so run does not ask for another repaint in the middle of one.
     */
    private static volatile boolean painting;
    /**
     * Set by hideNotify and cleared by showNotify; while set, paint returns at once and run does
     * no frame work.
     */
    private static volatile boolean paused;
    /**
     * Time of the previous loop pass in run, used to compute frameDelta.
     */
    private static long lastTime = 0L;
    /**
     * Milliseconds between the last two loop passes; every page timer subtracts it once per
     * update, so all timers run in real time whatever the frame rate.
     */
    private static int frameDelta = 0;
    /**
     * Redraw request after the canvas was hidden: paint sends event 4 to the top page first, page
     * 6 pushes the pause menu on it, and paint clears the flag at the end of that frame.
     */
    public static boolean fullRedraw = false;
    /**
     * Graphics of the paint call in progress. Every drawing helper draws through it, so they may
     * only run from within paint.
     */
    public static Graphics graphics;
    // frame counter used for blinking
    private static long animTick = 0L;
    /**
     * Every character built by loadCharacters, in the order of resource 11; index 0 is the player.
     */
    private static Character[] actors;
    /**
     * The same object as actors[0].
     */
    public static Character player;
    /**
     * Labels looked up by menu code: the title menu uses rows 0 to 9 through titleMenuCodes, and
     * the pause menu copies rows 10 to 15.
     */
    private static String[] menuLabels;
    /**
     * Sub-state of the title page: 0 shows the blinking prompt, 1 waits out menuDelay, 2 runs the
     * menu and 3 asks whether to overwrite the save.
     */
    private static int startMode;
    /**
     * Menu codes of the title menu in display order; each code is both the menuLabels row drawn
     * and the action chosen in handleMainMenuPage.
     */
    private static byte[] titleMenuCodes;
    /**
     * Title drawn above the title menu; set to null when the menu appears.
     */
    private static String menuTitle;
    /**
     * Codes prepared on entry to the title page and copied into titleMenuCodes when the menu
     * appears; which codes are present depends on whether a save exists and on Debug.enabled.
     */
    private static byte[] preparedMenuCodes;
    private static Image backgroundImage;
    /**
     * Counts title updates in state 1; entry sets it to -4, so the first decrement already ends
     * the wait.
     */
    private static int menuDelay;
    /**
     * Shared redraw request: most pages draw only while it is set and clear it after drawing, so a
     * page that changes what it shows must set it.
     */
    private static boolean needsRedraw;
    /**
     * Prompt text of title state 0, string 13, drawn on two frames out of every four.
     */
    private static String message;
    /**
     * Line drawn at the bottom of the title screen in state 0, string 14.
     */
    private static String subtitle;
    /**
     * One level per character of the prompt text. Each 50 ms step sets the level at sweepPos to 5
     * and lowers every other level by one, never below 0.
     */
    private static byte[] sweepLevels;
    /**
     * Position of the sweep; it runs 20 past the end of the text before going back to 0, which
     * leaves a pause between two sweeps.
     */
    private static int sweepPos;
    /**
     * Title menu cursor, kept while subpages are open and restored on event 4 or when the
     * overwrite prompt is cancelled.
     */
    private static int titleMenuCursor;
    /**
     * Sprite whose frames are used as icons: stat symbols, page arrows, the AM and PM marks, the
     * level icons and the actor icons.
     */
    private static TextRenderer iconSprite;
    /**
     * Completions per action id, 29 entries. It is cleared at each day end and morning reset;
     * checkRequirement refuses actions once it passes 1 and the result panel gives no gain once it
     * passes 2.
     */
    private static byte[] actionCounts;
    /**
     * Per action id, from resource 10: the duration in in-game minutes, used for the deadline set
     * by beginAction.
     */
    private static short[] durations;
    /**
     * Per action id: money added to budget on completion. A negative value is a cost, and the
     * action is refused when budget plus this value would go below 0.
     */
    private static short[] costTable;
    /**
     * This and the next three arrays hold, per action id, the gain amounts passed to calcGain for
     * stats 1, 0, 2 and 3, in the order they are stored in resource 10.
     */
    private static byte[] stat1Gains;
    private static byte[] stat0Gains;
    private static byte[] stat2Gains;
    private static byte[] stat3Gains;
    /**
     * Per action id, the x and y where the player stands during the action, before the shift of 10
     * and 44 pixels into screen coordinates.
     */
    private static short[][] actionSpots;
    /**
     * Per action id, where the companion's overlay sprite is placed, with the same shift.
     */
    private static short[][] overlaySpots;
    /**
     * Day counter saved with the game. Each day end lowers it by one, and page 27 shows it in its
     * title, or its negation with another title once it is below 0.
     */
    private static byte daysLeft;
    /**
     * Saved with the game; a new game sets it to 1.
     */
    private static byte isHint;
    /**
     * Set by action 20 and event 59 and cleared by event 20; while set, every row of the special
     * menu is enabled.
     */
    private static boolean chapterOpen = false;
    /**
     * Set while action 4 runs; event 31 waits for it, and checkRequirement picks another refusal
     * text for slot 4 when it is set.
     */
    private static boolean dialogDone = false;
    /**
     * Set when action 20 completes and cleared by event 31; event 32 waits for it.
     */
    private static boolean sceneFinished = false;
    private static boolean busy2 = false;
    private static boolean canUpgrade = false;
    private static boolean dirty = false;
    /**
     * Set when action 3 completes; event 36 waits for it and clears it again, and event 35 clears
     * it too.
     */
    private static boolean meetingReady = false;
    /**
     * Set when action 15 completes; event 55 acts on it and clears it.
     */
    private static boolean firstTrialDone = false;
    /**
     * Set when action 12 completes; event 57 acts on it and clears it.
     */
    private static boolean secondTrialDone = false;
    /**
     * Set when action 25 completes; event 30 needs it in scene slot 6, and while it is set the
     * action result panel draws no text box.
     */
    private static boolean doorReached = false;
    /**
     * Set by events 32 and 46; entering the game load page clears it.
     */
    private static boolean freeRoam = false;
    /**
     * Marks the top status panel for one redraw; page 6 draws it on its next paint and clears the
     * flag.
     */
    private static boolean statusPanelDirty;
    private static int pendingTextId = -1;
    private static boolean gameOver = false;
    /**
     * Area the story points to next; events set it, and it is written first in the save record. A
     * new game starts with -1.
     */
    private static int targetArea = -1;
    /**
     * By keyCodeToMask these bits are the keys '0', '7', '1' and '4'.
     */
    // key mask sequence that toggles the cheat display
    private static int[] cheatKeyMasks = {1, 128, 2, 16};
    /**
     * Index into cheatKeyMasks of the next expected key; paint puts it back to 0 on a mismatch.
     */
    private static int cheatStep;
    /**
     * Toggled after the whole key sequence; while set, paint writes a marker text and story event
     * 1 can fire.
     */
    private static boolean cheatOn = false;
    /**
     * Resource index of each scene slot; page 10 loads sceneIds[selectedSlot], and slots 1 and 2
     * share resource 0.
     */
    private static short[] sceneIds;
    /**
     * Item names, 29 strings; the shop labels are built from them.
     */
    private static String[] itemNames;
    /**
     * Strings of resource 5, used by formatMessage codes 'f' to 'j' and 'l'.
     */
    private static String[] itemNames2;
    /**
     * Names by actor index, filled from resource 2 by loadCharacterNames; 10 slots.
     */
    private static String[] actorNames;
    /**
     * Per command id, how many argument bytes follow the id in a scene object's command record.
     */
    private static byte[] actionArgCounts;
    /**
     * Twelve month names, indexed by the calendar MONTH field.
     */
    private static String[] monthNames;
    /**
     * Seven day names, indexed by DAY_OF_WEEK minus 1.
     */
    private static String[] dayNames;
    private static String[] moodTexts;
    /**
     * Rows of resource 8; loadString picks a row by the low 16 bits of an id.
     */
    private static byte[][] stringTable;
    private static byte[][] tableGroups;
    /**
     * Story flags read from the pack and copied into storyFlags when a new game starts.
     */
    private static byte[] initialStoryFlags;
    /**
     * Labels looked up by menu code on the talk page; codes 10 to 17 are replaced by actor names
     * on entry, and codes from 36 on hold the shop labels with their prices.
     */
    private static String[] labelTexts;
    /**
     * Money needed per item code; talk menu rows whose cost is above the budget are disabled, and
     * using an item subtracts it.
     */
    private static byte[] itemCosts;
    /**
     * Strength per item code; a use whose needs are met raises the level by 3 times this value
     * minus 1.
     */
    private static byte[] itemPower;
    /**
     * Per actor, which index of stats and statNames that actor's checks compare against.
     */
    private static byte[] actorStatIndex;
    private static String[] statNames;
    /**
     * Per item code, an index into levelThresholds and the tier that sets the loss of a failed
     * use.
     */
    private static byte[] itemTier;
    /**
     * Level thresholds; getSkillRank counts how many of them a level reaches.
     */
    private static byte[] levelThresholds;
    /**
     * Per rank, the stat value needed for a rank rise to reset the talk menu.
     */
    private static byte[] rankRequirements;
    /**
     * Title text per rank.
     */
    private static String[] rankTitles;
    /**
     * Soft key labels, 16 strings; drawSoftKeys never draws index 15 and uses it for no label.
     */
    private static String[] softkeyLabels;
    /**
     * Item code per shop row: row i is menu code 36 + i, and its price is twice the negated
     * costTable entry.
     */
    private static byte[] shopItems;
    private static int hpBonus;
    private static int mpBonus;
    private static int atkBonus;
    private static int defBonus;
    private static int expBonus;
    private static int luckBonus;
    private static int bonusRound;
    /**
     * Sound switch; playSound does nothing while it is false.
     */
    private static boolean soundOn;
    /**
     * The Sound being played; stopSound stops and releases it.
     */
    private static Sound sound;
    /**
     * Clip bytes by sound index, filled by loadSounds; an empty slot creates no new Sound.
     */
    private static byte[][] soundClips;
    /**
     * Index of the clip playing, or -1; stopSound only acts when it is 0 or more.
     */
    private static int playingSound;
    /**
     * Keys as seen by the previous paint, used to find new presses.
     */
    private static int keyState;
    /**
     * Keys that are down now but were not at the previous paint; hasFlag and anyFlagSet read this,
     * so each press counts in exactly one frame.
     */
    private static int pressedKeys;
    /**
     * Keys held as reported by the key callbacks; a press or a repeat replaces the whole mask.
     */
    private static int keys;
    /**
     * Keys released before any paint saw them; paint then clears keys after one frame, so a short
     * tap still counts as one press.
     */
    private static int keysReleased;
    private static int moveDirX;
    /**
     * Copy of clicks taken at the start of paint; isKeyHeld reads it.
     */
    private static int flags;
    /**
     * Mask of the latest press or repeat since the last paint; paint moves it into flags and
     * clears it.
     */
    private static int clicks;
    /**
     * Mask of the last pressed key; paint compares it with the cheat sequence.
     */
    private static int lastClickMask;
    /**
     * Read position shared by readByteArray, readIntArray and readStringArray; it is a byte offset
     * into rawPack but a row index into packedStrings, and each loader sets it to 0 before its
     * reads.
     */
    private static int byteReadPos;
    /**
     * Bytes of resource 13 while loader step 6 parses them; null afterwards.
     */
    private static byte[] rawPack;
    /**
     * Rows of resource 9 while loader step 6 builds the string arrays; null afterwards.
     */
    private static byte[][] packedStrings;
    /**
     * Chooses between the text of page 5 (true) and page 4 (false).
     */
    private static boolean showAbout;
    /**
     * Profile that page 16 opens directly, or -1 to show the list; set by a '#' dialogue line.
     */
    private static int preselectedProfile;
    /**
     * Start offsets of earlier text pages, 30 slots, so the up keys can go back a page.
     */
    private static short[] pageStarts;
    /**
     * Number of offsets stored in pageStarts.
     */
    private static short pageHistoryDepth;
    /**
     * Offset in detailText where the shown page starts.
     */
    private static int pageOffset;
    /**
     * Where the next page starts, as returned by wrapText, or -1 on the last page.
     */
    private static int nextPageOffset;
    /**
     * One flag per profile; a profile with 0 is listed as '???' and cannot be opened.
     */
    private static byte[] profileUnlocked;
    /**
     * Help page state: 0 list, 1 opening the chosen profile, 2 reading it.
     */
    private static int phase;
    /**
     * List row chosen on page 36, turned into an entry slot when page 17 opens.
     */
    private static int chosenRow;
    /**
     * Number of rows shown on page 36.
     */
    private static int listCount;
    /**
     * Filter of the message list: when set, only entries with a target (entryStates slot 3 not -1)
     * are listed, and drawTextPage starts after the marker of string 7.
     */
    private static boolean alertActive;
    /** Array to contain List/Menu Options **/
    private static String[] messageRows;
    /**
     * Slot of the message entry shown or preselected; page 17 stores the chosen answer in that
     * entry.
     */
    private static int entryIndex;
    /**
     * True while page 17 waits for a choice among the options of its message.
     */
    private static boolean choosingOption;
    /**
     * Chosen option, kept within 0 to optionCount - 1.
     */
    private static int optionIndex;
    /**
     * Number of options, counted from backslash marks in the message text.
     */
    private static int optionCount;
    /**
     * Text paged by drawTextPage.
     */
    private static String detailText;
    /**
     * Title drawn above that text.
     */
    private static String pageTitle;
    /** Image for Drawing **/
    private static Image buffer;
    /** Graphics Context for Image Drawing **/
    private static Graphics bufferGraphics;
    /**
     * Cursor sprite placed over the selected room target.
     */
    private static TextRenderer roomCursor;
    /**
     * Bubble sprite over the player while an item is chosen; created on demand by the title, the
     * talk page and page 39, and released when page 6 leaves.
     */
    private static TextRenderer thinkingSprite;
    /** While set, the in-game clock does not advance **/
    private static boolean busy;
    /**
     * Set when page 6 is entered and at day end; the next check between 6:00 and 12:00 clears it,
     * clears the action counts and reloads the room.
     */
    private static boolean dayEnded;
    /**
     * While set, page 6 toggles hudVisible every 50 ms until blinkTimeLeft runs out.
     */
    private static boolean blinkActive;
    /**
     * Message indicator in the HUD; it shows sequence 1 while unread messages exist.
     */
    private static TextRenderer messageIcon;
    /**
     * Time until the next HUD toggle.
     */
    private static int blinkTimer;
    /**
     * Time left for the HUD blink; completeAction starts it at 2000 ms.
     */
    private static int blinkTimeLeft;
    /**
     * Time a stat penalty keeps the game busy, 2000 ms from the penalty.
     */
    private static int penaltyTimer;
    /**
     * Set by either time-of-day penalty; only the game load page clears it, and while set the
     * morning reset of page 6 does not run.
     */
    private static boolean penalized;
    private static boolean isTransferring;
    /** Blink state, toggled while blinkActive is set **/
    private static boolean hudVisible;
    /**
     * True only for the first scene of a new game; page 10 then uses the default start tile and
     * shows string 22 instead of 23.
     */
    private static boolean firstScene;
    /**
     * Set while an action or a talk runs; it hides the message indicator in the HUD.
     */
    private static boolean active;
    /**
     * Set at each day end; between 4:00 and 12:00 it costs 5 points of stat 2 once.
     */
    private static boolean morningPenaltyDue;
    /**
     * Set at each day end; from 20:00 it switches the player's effect sprite to sequence 1, and
     * from 23:00 to 2:00 it costs 5 points of stat 1 once. Actions 5, 19 and 22 clear it.
     */
    private static boolean nightPenaltyDue;
    /**
     * Set while action 2 or 26 runs before noon; it keeps the message indicator from switching on.
     */
    private static boolean actionInProgress;
    /**
     * Makes page 6 add one minute on its next update even when no time is owed; set when an action
     * page closes.
     */
    private static boolean forceClockTick;
    // Minutes since midnight
    private static int minuteOfDay;
    /**
     * Milliseconds until page 6 adds the next in-game minute.
     */
    private static int countdown;
    /**
     * Scene slot page 10 loads next; a loaded game restores it from the saved commandIndex.
     */
    private static int selectedSlot;
    /**
     * Step within page 10's loading phase 1: 0 reads the header, 1 draws the room, then one step
     * per object, then the actors.
     */
    private static int sceneLoadStep;
    /**
     * Page 10 phase: 0 start, 1 stepwise load, 2 player widgets, 3 done.
     */
    private static int sceneLoadPhase;
    /**
     * Start tile of the player, from the scene header or 4 by default; page 10 turns it into a
     * pixel position on leave.
     */
    private static int startRow;
    private static int startCol;
    /**
     * Shows the result panel on page 11; cleared once the panel has faded out.
     */
    private static boolean panelActive;
    /**
     * False when the budget could not pay the action.
     */
    private static boolean canAfford;
    /**
     * Set by checkRequirement when a story flag or the completion count refuses the action.
     */
    private static boolean blockedByLimit;
    /**
     * Set by beginAction for actions 2 and 26 started after 12:00; such a run waits for its
     * deadline and never ends the day.
     */
    private static boolean startedAfterNoon;
    /**
     * Set from beginAction until completeAction; while set, page 11 animates the item and the
     * player.
     */
    private static boolean actionStarted;
    /**
     * Draws currentItem on page 11 while the action runs.
     */
    private static boolean showItem;
    /**
     * Makes the affordability check run once per action.
     */
    private static boolean costChecked;
    /**
     * Direction of the panel fade: in while set, out otherwise.
     */
    private static boolean panelFadingIn;
    /**
     * Limits the gain sound to the first increase of an action.
     */
    private static boolean boostUsed;
    /**
     * Replaces page 11's picture with a black screen and dots; set while a companion is present.
     */
    private static boolean blackScreen;
    /**
     * Set on entry to page 11; the gains are computed and ranked once while it is set.
     */
    private static boolean gainsPending;
    private static boolean unlocked;
    /**
     * Action being run, commandBytes[0]; it indexes every per-action table.
     */
    private static byte actionId;
    /**
     * Panel fade step, 0 to 24; the text box is drawn only at 24.
     */
    private static byte panelFade;
    /**
     * Part of the current stat's gain already applied.
     */
    private static byte gainApplied;
    /**
     * Counts down from 80, once per call of beginAction.
     */
    private static short actionCountdown;
    /**
     * Time until the next stat step of the result panel.
     */
    private static short gainStepTimer;
    /**
     * Time until the next fade step.
     */
    private static short fadeTimer;
    /**
     * Time until the player widget's next frame during an action.
     */
    private static short playerFrameTimer;
    /**
     * Stat being raised in the result panel; 4 once all are done.
     */
    private static short gainStat;
    /**
     * Vertical offset of the next row drawn by drawLabeledValue, 15 px per row.
     */
    private static short labelOffset;
    private static short[] baseStats;
    /**
     * Gain per stat computed by calcGain for the current action.
     */
    private static short[] statDeltas;
    /**
     * Minute of the day when the action was set up; beginAction compares it with noon.
     */
    private static int startMinutes;
    /**
     * Stat last changed by the panel; drawStatusBar swaps that stat's icon. It is set to -10 at
     * each panel step before a change.
     */
    private static int lastStat;
    /**
     * Player position before beginAction moved it; resetViews puts it back.
     */
    private static int prevPlayerX;
    private static int prevPlayerY;
    /**
     * Scene object used by the action, chosen by commandBytes[2] when commandBytes[1] is 1.
     */
    private static TextRenderer currentItem;
    /**
     * Game time in ms at which the running action is done; isTimeUp compares gameTime with it.
     */
    private static long deadline;
    /**
     * Text of the result panel.
     */
    private static String resultText;
    /**
     * Companion's sprite during an action, created by beginAction and released by completeAction.
     */
    private static TextRenderer overlayItem;
    /**
     * The four gains sorted from highest to lowest, to list the stats in that order.
     */
    private static byte[] sortedGains;
    /**
     * Set when resultText contains the action's cost.
     */
    private static boolean costShown;
    /**
     * Set when the action is over or was refused; page 11 then waits for the panel and pops.
     */
    private static boolean actionEnded;
    /**
     * While false the panel shows zero gains and applies none; page 11 sets it true on entry.
     */
    private static boolean applyGains;
    /**
     * Accumulator of calcGain; action 13 also stores 75 in it before completing.
     */
    private static int gainTotal;
    /**
     * Per action id: the player's sequence; the next arrays hold the item's sequence (-1 for
     * none), the player widget and a slot value, all read from the pack.
     */
    private static byte[] actionPlayerSequences;
    private static byte[] actionItemSequences;
    private static byte[] actionWidgets;
    private static byte[] actionSlots;
    /**
     * Character travelling with the player; set when a talk ends in a scene change.
     */
    private static Character companion;
    /**
     * Menus opened on the talk page, as code arrays; the top one is shown.
     */
    private static Stack backStack;
    /**
     * Label array the talk menu draws from.
     */
    private static String[] activeLabels;
    /**
     * Cursor of each menu level, saved by pushMenu; four levels.
     */
    private static int[] savedPositions;
    /**
     * First menu of the talk page; the other menus open from its codes.
     */
    private static byte[] rootMenu;
    /**
     * Submenus opened by codes 56 to 59, in that order on the next lines apart from 57 and 58
     * being swapped in declaration.
     */
    private static byte[] menuOption56;
    private static byte[] menuOption58;
    private static byte[] menuOption57;
    private static byte[] menuOption59;
    /**
     * Menu opened by code 60; its rows are disabled when their itemCosts are above the budget.
     */
    private static byte[] pricedMenu;
    /**
     * Menu opened by code 61; while it is on the stack, rows are priced from costTable through
     * shopItems.
     */
    private static byte[] specialMenu;
    private static byte[] extraMenu;
    /**
     * Menus opened by codes 28 to 31; which one is on top gives the slot code of getSlotCode.
     */
    private static byte[][] categoryMenus;
    /**
     * Bubble over the partner showing the effect of an item: sequence 0 gain, 1 loss, 2 no change,
     * 3 no effect.
     */
    private static TextRenderer reactionSprite;
    /**
     * Partner position before the ending moved it; restored with the 10 and 44 shift.
     */
    private static int savedX;
    private static int savedY;
    /**
     * Talk page state: 0 next line, 1 dialog, 3 menu, 4 menu navigation, 5 thinking, 6 reaction, 8
     * and 11 scene change, 9 and 10 ending.
     */
    private static int menuPhase;
    /**
     * Menu to open in state 4, or null to go back.
     */
    private static byte[] nextMenu;
    /**
     * Actor the talk page is about; 0 means the player's own lines.
     */
    private static int activeIndex;
    /**
     * Talk page timer in ms.
     */
    private static int timer;
    /**
     * Ending scroll step timer.
     */
    private static int scrollTimer;
    /**
     * Y of the ending text, moved 2 px up every 300 ms.
     */
    private static int scrollY;
    /**
     * Blink timer of the level bar in talk state 6.
     */
    private static int stepTimer;
    /**
     * Shows the partner's level bar; it blinks while the level is about to change.
     */
    private static boolean statusVisible;
    /**
     * Set when the ending has run its time, so select can close it; while set, runEvent fires no
     * event.
     */
    private static boolean canDismiss;
    /**
     * Level the partner will have after the reaction.
     */
    private static short targetLevel;
    private static int sceneCommand;
    /**
     * Uses of each item code by each actor, 9 by 36; the third and later uses lose their effect.
     */
    private static byte[][] itemUseCounts;
    /**
     * Line shown in talk state 1.
     */
    private static String dialogText;
    /**
     * Ending text scrolled in state 10.
     */
    private static String endingText;
    /**
     * Offset of the shown dialog page; nextTextOffset below is where the following one starts.
     */
    private static int textOffset;
    private static int nextTextOffset;
    /**
     * Earlier dialog page offsets, 10 slots.
     */
    private static short[] textHistory;
    private static short historyDepth;
    /**
     * Closes the talk page after the current line; set by '@' lines, event 20 and action 28.
     */
    private static boolean closeAfterDialog;
    /**
     * Makes the talk page redraw the room under its menu.
     */
    private static boolean redrawPage;
    private static String[] actionTexts;
    private static byte[] itemSlotsB;
    /**
     * Step of the game load page, 0 to 4.
     */
    private static int updateScreenIndex;
    /**
     * Set once page 29 has been shown for the current reward.
     */
    private static boolean eventSeen;
    private static boolean confirmed;
    private static boolean autoSave;
    private static boolean showFps;
    private static boolean hasItem;
    private static boolean holdingShoot;
    private static boolean hasAction;
    /**
     * Notice text drawn over the room until noticeTimer runs out.
     */
    private static String infoText;
    /**
     * Save page state: -1 confirm, 0 day-end options, 1 writing, 2 saved, 3 failed.
     */
    private static int saveState;
    /**
     * Time the saved or failed banner stays.
     */
    private static int saveTimer;
    /**
     * Set when the player chose to quit after saving, so page 33 opens.
     */
    private static boolean exitAfterSave;
    /**
     * Set when page 10 closes; page 9 waits for it before it updates or draws the room.
     */
    private static boolean sceneLoaded;
    /**
     * Set while a companion travels with the player.
     */
    private static boolean hasCompanion;
    private static boolean dirtyMenu;
    /**
     * Cleared after loads and actions so that the first room update drops commandBytes.
     */
    private static boolean allowInput;
    private static int sessionTicks;
    private static int goldAmount;
    private static boolean introDone;
    /**
     * Three options of the day-end save page.
     */
    private static String[] saveOptions;
    /**
     * Set when the quit prompt was cancelled; page 27 then closes as well on event 4.
     */
    private static boolean closeRequested;
    private static Image coinImage;
    private static Image cursorImage;
    private static Image cursorHighlight;
    private static String[] helpTexts;
    private static byte difficulty;
    private static int stackCapacity;
    private static int cameraZoom;
    /**
     * Characters to update and draw this frame; page 10 sizes it to the number of actors.
     */
    public static Character[] allActors;
    /**
     * Number of valid entries in allActors; the room page sets it to 0 before updating the actors.
     */
    public static int actorCount;
    /**
     * Scene grid of gridRows by gridCols, filled with -1 by page 10.
     */
    private static byte[][] frameTable;
    /**
     * Objects of the loaded scene in file order; their drawOrder is 16 per index.
     */
    private static TextRenderer[] sceneObjects;
    /**
     * Command of the selected room target: byte 0 is the action id; byte 1 set to 1 makes byte 2 a
     * sceneObjects index, and for characters byte 2 is the character's kind.
     */
    public static byte[] commandBytes;
    /**
     * Scene size in tiles, from the header.
     */
    private static int gridCols;
    private static int gridRows;
    /**
     * Scene origin in pixels, from the header.
     */
    private static int originX;
    private static int originY;
    /**
     * Scene slot currently loaded; it picks the room colors and is saved in place of selectedSlot.
     */
    public static int commandIndex;
    /**
     * Number of objects with mode 0 in the loaded scene.
     */
    private static int missCount;
    /**
     * Bytes of the scene being loaded, read at dataPos; null after loading.
     */
    private static byte[] sceneData;
    private static int dataPos;
    private static boolean cheatEnabled;
    public static boolean debugOverlay;
    // -1 starts a new game, anything else loads the saved one
    private static int slotMode;
    /**
     * Fixed colors; entries 4 and 5 are used for the wall edges.
     */
    private static int[] colorPalette;
    /**
     * Per scene slot colors of the floor and the two walls, read from the pack.
     */
    private static int[] floorColors;
    private static int[] leftWallColors;
    private static int[] rightWallColors;
    /**
     * Calendar of the game clock; gameTime is set from it after every change.
     */
    private static Calendar calendar;
    /**
     * Date object reused to set calendar from a time in ms.
     */
    private static Date currentDate;
    /**
     * Game time in ms: the value saved, compared with action deadlines and event times.
     */
    public static long gameTime;
    /**
     * Separate calendar so getCalendarField can read other times without touching the game clock.
     */
    private static Calendar tempCalendar;
    private static Date tempDate;
    /**
     * Per row flags for drawMenu: a row with its flag set is drawn in the light font.
     */
    private static boolean[] doneFlags;
    private static TextRenderer fontGray;
    private static TextRenderer fontBlack;
    private static TextRenderer fontWhite;
    private static TextRenderer fontLight;
    private static TextRenderer fontRed;
    /**
     * Timed story events: each row is [type, textId, actor, extra...].
     */
    private static short[][] eventData;
    private static long[] eventTimes;
    /**
     * Number of scheduled events; at most 80.
     */
    private static int eventCount;
    /**
     * Flags 0 to 15 set by unlock; events and completeAction check them.
     */
    private static byte[] unlockedFlags;
    /**
     * Five stats. setStat clamps stat 0 to 0..100 and the others to 0..999; drawStatusBar
     * recomputes stat 3 and setSkillLevel recomputes stat 4.
     */
    private static short[] stats;
    /**
     * Highest value each stat has reached.
     */
    private static short[] peakStats;
    /**
     * Money. A completion adds the action's costTable value, capped at 9999, and items subtract
     * their cost.
     */
    private static short budget;
    /**
     * Six story flags; checkRequirement refuses actions whose flag is 0.
     */
    private static byte[] storyFlags;
    /**
     * Level per actor, 0 to 125.
     */
    private static byte[] skillLevels;
    /**
     * Highest level per actor; a use of item 20 resets it to 0.
     */
    private static byte[] peakSkillLevels;
    /**
     * Flags per actor; while an actor's flag is not 1, each talk with it queues another line for
     * it.
     */
    private static byte[] areaFlags;
    /**
     * Two bytes per actor and item: the level needed and the stat needed, 127 meaning out of
     * reach.
     */
    private static byte[] requirementTable;
    /**
     * Queued dialogue lines: actor code, text id and arguments; findEntry returns the oldest for
     * an actor.
     */
    private static short[] entryCodes;
    private static short[] entryTextIds;
    private static short[][] entryArgs;
    /**
     * Number of queued lines; at most 20.
     */
    private static int entryCount;
    /**
     * Set by event 4 when stat 3 passes its threshold; the room then opens page 29, and the talk
     * ending skips its text and wait.
     */
    private static boolean skipEnding;
    /**
     * Actor compared with activeIndex by formatMessage code 'z'.
     */
    public static byte direction;
    private static byte opacity;
    private static byte worldTheme;
    private static boolean isInAction;
    private static boolean isSilent;
    /**
     * Message entries, oldest first: [textId, kind, args...].
     */
    private static short[][] entries;
    /**
     * State of each message: [0 new, 1 read or 2 done; extra value; chosen option or -1; target or
     * -1].
     */
    private static short[][] entryStates;
    /**
     * Game time at which each message was added.
     */
    private static long[] entryTimes;
    /**
     * Number of messages; at most 30.
     */
    private static int entryCursor;
    /**
     * Loader state, see reloadResources.
     */
    private static int loadPhase;
    /**
     * Loaded resources by index: byte arrays or arrays of byte arrays.
     */
    private static Object[] resources;
    /**
     * Per resource: bit 0 requested, bit 1 loaded.
     */
    private static byte[] flagBits;
    /**
     * Requested resources not loaded yet.
     */
    private static int pendingLoads;
    /**
     * Loaded resources no longer requested.
     */
    private static int pendingFrees;
    private static boolean isLoading;
    private static int paintCount;
    /**
     * Sprites of the room sorted by drawOrder for one paint.
     */
    private static TextRenderer[] drawList;
    private static int drawCount;
    /**
     * CRC table, built on first use.
     */
    private static long[] crcTable;
    /**
     * Set by page 40; run stops and hands it to platformRequest.
     */
    private static String pendingRequest;
    /**
     * Stored in the NYNEXT record; while true, the marked title row blinks an icon.
     */
    private static boolean firstRun;
    /**
     * Makes page 39 open page 40 when it finishes.
     */
    private static boolean moduleRequested;
    /**
     * {gameTime, isSilent} of the save, or null when there is none; read by page 39.
     */
    private static long[] saveData;
    // index of the room object or character under the room cursor
    private static int roomTarget;
    // time left for the notice shown by showNotice
    private static int noticeTimer;

    static {
        // Scene slot to resource index; the bytes of that resource are the scene layout that page
        // 10 reads.
        sceneIds = new short[]{14, 0, 0, 15, 16, 17, 18};
        actorNames = new String[10];
        sound = null;
        // Eleven clip slots, indexed by sound number.
        soundClips = new byte[11][];
        playingSound = -1;
        keyState = 0;
        pressedKeys = 0;
        keys = 0;
        keysReleased = 0;
        moveDirX = 0;
        flags = 0;
        clicks = 0;
        // Eight profile flags, one per selectable character of the help page.
        profileUnlocked = new byte[8];
        lastStat = -1;
        backStack = new Stack<>();
        savedPositions = new int[4];
        // 9 actors by 36 item codes.
        itemUseCounts = new byte[9][36];
        updateScreenIndex = 0;
        hasAction = false;
        hasCompanion = false;
        stackCapacity = 3;
        colorPalette = new int[]{12697256, 14740188, 13938572, 13749922, 6579300, 6439610};
        floorColors = new int[7];
        leftWallColors = new int[7];
        rightWallColors = new int[7];
        // The game clock starts at the device time; a new game then sets its date and time.
        currentDate = (calendar = Calendar.getInstance()).getTime();
        tempCalendar = Calendar.getInstance();
        tempDate = new Date();
        // eventData and eventTimes are parallel, 80 slots each.
        eventData = new short[80][];
        eventTimes = new long[80];
        unlockedFlags = new byte[16];
        stats = new short[5];
        peakStats = new short[5];
        storyFlags = new byte[6];
        // skillLevels, peakSkillLevels and areaFlags are parallel, 9 slots each.
        skillLevels = new byte[9];
        peakSkillLevels = new byte[9];
        areaFlags = new byte[9];
        // entryCodes, entryTextIds and entryArgs are parallel, 20 slots each.
        entryCodes = new short[20];
        entryTextIds = new short[20];
        entryArgs = new short[20][];
        entryCount = 0;
        isInAction = true;
        // entries, entryStates and entryTimes are parallel, 30 slots each, each bound
        // holding 4 values.
        entries = new short[30][];
        entryStates = new short[30][4];
        entryTimes = new long[30];
        // 1 means the loader is idle.
        loadPhase = 1;
        // 19 resource slots, each with one flag byte.
        resources = new Object[19];
        flagBits = new byte[19];
        isLoading = false;
        paintCount = 0;
        // drawCount is the number of sprites queued in drawList; paint sets it back to 0.
        drawList = new TextRenderer[10];
        drawCount = 10;
        pendingRequest = null;
        firstRun = true;
        moduleRequested = false;
    }

    /**
     * Builds a new String from a stringTable row; only the low 16 bits of id count, unlike
     * getString, which uses the high half to pick the resource.
     */
    private static String loadString(int id) {
        return new String(stringTable[id & 0xffff]);
    }

    /**
     * Sound: play a sound by index
     */
    private static void playSound(int soundIndex) {

        // With the sound switch off, neither the stop nor the new play happens.
        if (soundOn) {
            stopSound();

            // A fresh Sound is created for every play; an empty clip slot creates none.
            if (soundClips[soundIndex] != null) {
                sound = new Sound(soundClips[soundIndex], 1);
            }

            // The index is recorded only when a sound was created, so an empty slot leaves
            // nothing for stopSound to stop.
            if (sound != null) {
                sound.play(1);
                playingSound = soundIndex;
            }
        }
    }

    /**
     * Sound: stop playing sound
     */
    private static void stopSound() {
        // Returns when playSound has not started anything since the last stop.
        if (playingSound < 0) {
            return;
        }
        // Stopping, releasing and dropping the reference frees the player before playSound builds
        // another.
        sound.stop();
        sound.release();
        sound = null;
        System.gc();
        playingSound = -1;
    }

    private static void loadSounds() {
        // The list of clip ids is the extraValues of one resource; each id is loaded in turn and
        // copied into soundClips by position, so at most 11 ids fit.
        int[] soundIds = FontData.load(4194308).extraValues;

        for (int i = 0; i < soundIds.length; i++) {
            FontData resource = FontData.load(soundIds[i]);
            resource.loadBuffer();
            // The bytes are copied into an array of their own before the next resource is loaded.
            soundClips[i] = new byte[resource.buffer.length];
            System.arraycopy(resource.buffer, 0, soundClips[i], 0, resource.buffer.length);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Kept for the cheat check in paint.
        lastClickMask = keyCodeToMask(keyCode);

        // cheatStep cycles 0..3, one step per press, over the four entries of cheatKeyMasks.
        cheatStep++;
        if (cheatStep > cheatKeyMasks.length - 1) {
            cheatStep = 0;
        }
        // clicks and keys become this key alone, so pressing a second key drops the first from the
        // held set.
        clicks = keys = keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        clicks = keys = keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int keyMask = keyCodeToMask(keyCode);

        // If paint already saw the key (it is in keyState), it is cleared now; otherwise the
        // release is held in keysReleased so paint still sees the press once.
        if ((keyState & keyMask) != 0) {
            keys = keys & (~keyMask);
            clicks = clicks & (~keyMask);
        } else {
            keysReleased |= keyMask;
        }
    }

    /**
     * Key input: map keyCode to bitmask
     */
    private static int keyCodeToMask(int keyCode) {
        // Digits take bits 0 to 9, '#' bit 10, '*' bit 11 and codes -1 to -9 bits 14 to 23. Masks
        // given to hasFlag combine these; for example 131076 is bits 2 and 17, key '2' and code
        // -1.
        if (keyCode == '0') return 1 << 0;
        if (keyCode == '1') return 1 << 1;
        if (keyCode == '2') return 1 << 2;
        if (keyCode == '3') return 1 << 3;
        if (keyCode == '4') return 1 << 4;
        if (keyCode == '5') return 1 << 5;
        if (keyCode == '6') return 1 << 6;
        if (keyCode == '7') return 1 << 7;
        if (keyCode == '8') return 1 << 8;
        if (keyCode == '9') return 1 << 9;
        if (keyCode == '*') return 1 << 11;
        if (keyCode == '#') return 1 << 10;
        if (keyCode == -1) return 1 << 17;
        if (keyCode == -2) return 1 << 20;
        if (keyCode == -3) return 1 << 18;
        if (keyCode == -4) return 1 << 19;
        if (keyCode == -5) return 1 << 21;
        if (keyCode == -6) return 1 << 15;
        if (keyCode == -7) return 1 << 14;
        if (keyCode == -8) return 1 << 22;
        if (keyCode == -9) return 1 << 23;
        // Any other key gives 0 and matches no check.
        return 0; //No mapping
    }

    /**
     * Key input: true if a key of the mask went down this frame
     */
    public static final boolean hasFlag(int flag) {
        // A mask of several keys matches any one of them.
        if ((pressedKeys & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Key input: true if any key went down this frame
     */
    private static boolean anyFlagSet() {
        // Pages use this to redraw menus only after a key.
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Helper: read unsigned byte without consuming
     */
    public static int readUnsignedByte(byte[] data, int pos) {
        // Masks the byte to 0..255.
        return data[pos] & 0xff;
    }

    /**
     * Helper: read unsigned short without consuming
     */
    private static int readUnsignedShort(byte[] data, int pos) {
        // Big-endian, 0..65535; callers cast the result to short, so 40000 comes back as -25536.
        return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
    }

    /**
     * Helper: read 4-byte int without consuming
     */
    public static int readInt3(byte[] data, int pos) {
        // Big-endian four bytes: 00 00 01 02 gives 258.
        return ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
    }

    /**
     * Read: byte array
     */
    private static byte[] readByteArray() {
        // The first byte is an unsigned count, so an array holds 0 to 255 bytes; byteReadPos ends
        // past the last element.
        byte[] arr = new byte[rawPack[byteReadPos++] & 0xff];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = rawPack[byteReadPos++];
        }
        return arr;
    }

    /**
     * Read: int array
     */
    private static int[] readIntArray() {
        // One count byte, then four bytes per int.
        int[] arr = new int[rawPack[byteReadPos++] & 0xff];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readInt3(rawPack, byteReadPos);
            byteReadPos += 4;
        }
        return arr;
    }

    /**
     * Read: string array
     */
    private static String[] readStringArray(int count) {
        // Here byteReadPos counts rows of packedStrings rather than bytes.
        String[] arr = new String[count];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = new String(packedStrings[byteReadPos + i]);
        }
        byteReadPos += count;
        return arr;
    }

    /**
     * Helper: write 4-byte int
     */
    public static int writeInt2(byte[] data, int pos, int value) {
        // Writes the high byte first, matching readInt3.
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
        // Returns the offset after the four bytes so that writes can be chained.
        return pos + 4;
    }

    /**
     * Page 16, the profiles of eight characters. Event 2 starts at the list, or opens the profile
     * in preselectedProfile through phase 1; event 0 handles keys; event 1 draws the list or the
     * text; event 4 returns to the list.
     */
    private static void handleHelpPage(int event) {
        if (event == 0) {
            switch (phase) {
                case 0:
                    handleMenuKeys(8);

                    // Mask 2129952 is key '5' and codes -6 and -5 by keyCodeToMask; only unlocked
                    // profiles open.
                    if (hasFlag(2129952) && profileUnlocked[menuCursor] != 0) {
                        // actorNames is offset by one: entry i uses label i + 1, so the 8 entries use
                        // slots 1..8 of its 10.
                        setTitleAndText(actorNames[1 + menuCursor], formatMessage(getString(65536 + menuCursor), 0, null, 0));
                        ++phase;
                        return;
                    }

                    // Mask 16384 is bit 14, code -7.
                    if (hasFlag(16384)) {
                        popPage(true);
                        return;
                    }

                    break;
                case 1:
                    // Phase 1 is reached only from event 2 with a preselected profile and opens it
                    // without a key.
                    setTitleAndText(actorNames[1 + menuCursor], formatMessage(getString(65536 + menuCursor), 0, null, 0));
                    ++phase;
                    return;
                case 2:
                    // Phase 2 pages the profile text with the up and down masks of handleKeys.
                    handleKeys();

                    if (hasFlag(16384)) {
                        // Back returns to the list instead of closing the page.
                        phase = 0;
                    }

                    break;
            }

        } else if (event == 4) {
            // Event 4, when a page above closes, also returns to the list.
            phase = 0;

        } else if (event == 1) {
            clearStatusBar();

            switch (phase) {
                case 0:
                    String[] topicLabels = new String[8];
                    for (int i = 0; i < 8; ++i) {
                        // Locked profiles show '???' and the left soft key is hidden for them.
                        topicLabels[i] = profileUnlocked[i] != 0 ? actorNames[i + 1] : "???";
                    }
                    drawMenu(getString(10), topicLabels, menuCursor, -10, 0, 121, 0, false);
                    drawSoftKeys(fontWhite, 1, profileUnlocked[menuCursor] != 0 ? 0 : 15);
                    break;
                case 2:
                    drawSoftKeys(fontWhite, 1, 15);
                    pageOffset = 0;
                    alertActive = false;
                    drawTextPage();
                    break;
            }

        } else if (event == 2) {
            // preselectedProfile is set by a '#' line on the talk page; the pause menu sets it to
            // -1.
            if (preselectedProfile != -1) {
                phase = 1;
                menuCursor = preselectedProfile;
            } else {
                menuCursor = 0;
            }
            // getString(65536 + i) takes row i of resource 1, so it is retained here.
            retainResource(1);
            reloadResources();
        }
    }

    /**
     * Pages 4 and 5 share this handler: event 2 builds the text once, event 1 draws it with paging
     * and event 0 turns pages or closes.
     */
    private static void handleAboutPage(int event) {
        if (event == 0) {
            handleKeys();

            if (hasFlag(16384)) {
                popPage(true);
                return;
            }

        } else if (event == 1) {
            clearStatusBar();
            alertActive = false;
            drawSoftKeys(fontWhite, 1, 15);
            drawTextPage();
        } else if (event == 2) {

            // On the About page (showAbout) the rows of resources[3] are joined into one text. On the
            // Help page three fixed strings are shown.
            if (showAbout) {
                // resources[3] is retained by loader step 6 and not released there, so it is still
                // loaded here.
                byte[][] aboutRows = (byte[][]) resources[3];
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < aboutRows.length; ++i) {
                    sb.append(new String(aboutRows[i]));
                    if (i == 6) {
                        sb.append(" ");
                        sb.append(GloftPSNI.instance.getAppProperty("MIDlet-Version"));
                    }
                    // Each row ends with '|', the same mark drawMenu counts as a line break in
                    // titles.
                    sb.append("|");
                }

                setTitleAndText(getString(589962), sb.toString());
            } else {
                setTitleAndText(getString(589961),
                        new StringBuffer()
                                .append(getString(262144))
                                .append(getString(262145))
                                .append(getString(262146))
                                .toString());
            }
        }
    }
 
	
	/**
	 * Page 36, the message list, newest first. Event 2 counts and labels the rows and marks
	 * entries whose target flag is unlocked as done; event 0 opens page 17 for the chosen row;
	 * event 1 redraws only on request; event 3 marks the status panel and drops doneFlags.
	 */
	private static void handleMessageListPage(final int event, final int depth)
	{
		if(event == 0)
		{
			// Only the copy on top reacts to keys.
			if(depth == stackTop)
			{
				if(anyFlagSet())
					needsRedraw = true;
				final int selected;
				// handleMenuKeys returns -1 for back, which closes the list, and the row index on
				// select.
				if((selected = handleMenuKeys(messageRows.length)) == -1)
					popPage(true);
				else if(selected >= 0 && listCount > 0)
				{
					chosenRow = selected;
					pushPage(17);
				}
			}
		}
		else if(event == 4)
		{
			needsRedraw = true;
		}
		else if(event == 1)
		{
			if(depth == stackTop && needsRedraw)
			{
				clearStatusBar();
				// Strings 2 and 3 are the titles of the full and the filtered list.
				drawMenu(alertActive ? getString(3) : getString(2), messageRows, menuCursor, -10, 0, 121, 37, false);
				drawSoftKeys(fontWhite, 1, listCount > 0 ?  0 : 15);
				needsRedraw = false;
			}
		}
		else if(event == 2)
		{
			// Count the entries to list
			final int count;
			if(alertActive)
			{
				int tmp = 0;
				// In filter mode only entries with a target are counted.
				for(int i = 0; i < entryCursor; i++)
					if(entryStates[i][3] != -1)
						tmp++;
				count = tmp;
			}
			else
				count = entryCursor;
			listCount = count;
			
			menuCursor = 0;
			needsRedraw = true;
			
			// Preselect the first entry in state 0; the list shows entries newest first
			for(int i = 0; i < entryCursor; i++)
			{
				// Slot i appears at row entryCursor - 1 - i; with 5 entries and slot 1 the oldest
				// new one, the cursor starts on row 3.
				if(entryStates[i][0] == 0)
				{
					menuCursor = entryCursor - 1 - i;
					break;
				}
			}
			
			messageRows = new String[listCount];

			for(int i = 0; i < listCount; i++)
			{
				// Row to slot: filter mode asks indexOfActiveEntry, otherwise rows count back from
				// the newest slot.
				final int index = alertActive ? indexOfActiveEntry(i) : entryCursor - 1 - i;
				
				if(entryStates[index][3] != -1)
				{
					{
						// doneFlags is sized by the row count and dropped on event 3.
						if(doneFlags == null)
							doneFlags = new boolean[listCount];
					}
					// An unlocked flag value of 1 or 2 for the entry's target marks the entry done
					// (state 2).
					switch (unlockedFlags[entryStates[index][3]])
					{
						case 1:
							entryStates[index][0] = 2;
							break;
						case 2:
							entryStates[index][0] = 2;
						break;	
					}
					// The entry counts as done when its state is 2
					doneFlags[i] = (entryStates[index][0] == 2);
				}
				// Row label: the entry's date as MM/DD and the name of the actor of its kind.
				messageRows[i] = formatDate(entryTimes[index]) + " " + actorNames[entries[index][1]];
			}
			
			entryIndex = menuCursor;
			chosenRow = menuCursor;
		}
		else if(event == 3)
		{
			statusPanelDirty = true;
			doneFlags = null;
		}

	}

	
	/** Moves back or forward through the pages of the current text **/
	private static boolean handleKeys()
	{
		// Mask 131076 is key '2' and code -1; mask 1048832 below is key '8' and code -2.
		if(hasFlag(131076))
		{
			if (pageHistoryDepth - 1 >= 0)
			{
				// pageStarts holds the start offsets of earlier pages with pageHistoryDepth as its top;
				// going back restores the last one.
				pageOffset = pageStarts[--pageHistoryDepth];
			}
			needsRedraw = true;
		}
		else if(hasFlag(1048832))
		{
			// nextPageOffset is -1 when the current page reaches the end of the text.
			if (nextPageOffset != -1)
			{
				// The current start is pushed before moving on, so up can come back to it.
				pageStarts[pageHistoryDepth++] = (short) pageOffset;
				// Keep the page history within its 30 slots
				if (pageHistoryDepth == 30)
				{
					pageHistoryDepth--;
				}
				pageOffset = nextPageOffset;
			}
			
			needsRedraw = true;
		}
		
		// True when a page key was pressed or a redraw was already pending.
		return needsRedraw;
	}

	
	/**
	 * Draws only on a redraw request, but the arrows every call: up when not on the first page,
	 * down while wrapText reported more text.
	 */
	private static void drawTextPage()
	{
		if(needsRedraw || fullRedraw)
		{
			// In alert mode the text starts one character past the marker from string 7, not at
			// pageOffset.
			final String star = getString(7);

			// With a null list drawMenu draws only the frame and the title.
			drawMenu(pageTitle, null, -1, -10, 0, 119, 0, false);
            
            // Draw the text from the current position and remember where the next page starts
            nextPageOffset = fontWhite.wrapText(graphics, detailText, alertActive? (detailText.indexOf(star) + star.length() + 1) : pageOffset, detailText.length(), 4, 11, 117, 106, 8, 0);
            
            needsRedraw = false;
		}

	    drawArrows(pageOffset != 0, nextPageOffset != -1);
	}

	
	/**
	 * Starts paging a new text: offset 0, an empty 30-slot history and a redraw request.
	 */
	private static void setTitleAndText(final String title, final String text)
	{
		pageOffset = 0;
		pageStarts = new short[30];
		pageHistoryDepth = 0;
		pageTitle = title;
        detailText = text;
        needsRedraw = true;
	}

	
	/**
	 * Page 6, the base of a running game under the room. Event 0 runs the clock and the
	 * time-of-day rules and pushes the room when it is on top; event 1 copies the room buffer
	 * below the status bar; event 2 creates the HUD sprites and retains resource 6; event 3 frees
	 * the scene and the bubble sprite.
	 */
	private static void handleGamePage(final int event, final int index)
	{
		if(event == 0)
		{
			if(fullRedraw)
			{
				// The fullRedraw frame only pushes a page and returns, so no time passes on it;
				// pages 13, 16 and 27 on top are left in place.
				if (pageStack[stackTop] != 13 
						&& pageStack[stackTop] != 16
						&& pageStack[stackTop] != 27)
					pushPage(13);
				fullRedraw = false;
				return;
			}
			
			// Do not advance time when busy
			if(!busy)
			{
				// countdown is lowered every update; a minute is added once it goes below 0.
				countdown -= frameDelta;
	            
				if(blinkActive)
				{
					// hudVisible flips every 50 ms while blinking.
					if(blinkTimer <= 0)
					{
	                    hudVisible = !hudVisible;
	                    blinkTimer = 50;
					}
					else
						blinkTimer -= frameDelta;
	                
	                if ((blinkTimeLeft -= frameDelta) <= 0) 
					{
						blinkActive = false;
	                    hudVisible = true;
					}
				}
				
				// Only one minute is added per update, so after a long frame countdown can stay
				// negative and the clock catches up over later frames; forceClockTick forces one minute
				// even when no time is owed.
				if(countdown < 0 || forceClockTick)
				{
					// One in-game minute = 1500ms
					countdown += 1500;
					
					// Adds one minute to the calendar and gameTime.
					advanceMinutes(0, 0, 1);
					// 分钟数 = Minute + 60 * Hour
					minuteOfDay = getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE);
				    
	                // Example: 14:35 gives 875. The ranges overlap, so between 120 and 240 with
	                // nightPenaltyDue set the night block runs last and leaves sequence 1.
	                if (minuteOfDay >= 120 && minuteOfDay < 720) 
	                {
	                	// From 2:00 to 12:00 the boost flag is set and the player's effect sprite
	                	// shows sequence 0.
	                	Character.isBoosted = true;
	                	if(player.effectWidget == null)
							player.selectWidget(4);
	                	if(player.effectWidget.sequenceIndex != 0)
	                		player.effectWidget.setSequence(0);
	                }	
	                if (minuteOfDay >= 240 && minuteOfDay < 720) 
	                {
	                	if (morningPenaltyDue)
	                	{
	                		// morningPenaltyDue is cleared here, so the stat drop happens once per set;
	                		// nightPenaltyDue below works the same way.
	                		setStat(2, stats[2] - 5);
			            	statusPanelDirty = true;
	                		morningPenaltyDue = false;
	                		penalized = true;
	                	
	                		// busy stops this clock and the actions until the room page counts
	                		// penaltyTimer down.
	                		busy = true;
	                		Character.isBoss = true;
			            	penaltyTimer = 2000;
	                	}
	                }
	                if (minuteOfDay >= 360 && minuteOfDay < 720) 
	                {
	                	// penalized set by either penalty above blocks this reset for the current
	                	// day.
	                	if (dayEnded && !penalized)
	                	{
		                	dayEnded = false;
		                	Character.isBoosted = false;
	                		// Morning reset: the 29 action counts are cleared, slot 0 is selected
	                		// and the top page is replaced by the room, so the scene loads again.
	                		for(int i = 0; i < 29; i++)
	                			actionCounts[i] = 0;
	                		selectedSlot = 0;
	                		replacePage(9, true);
		                	introDone = true;
	                	}
	                }
	                
	                if ((minuteOfDay >= 1200 || minuteOfDay <= 240) && nightPenaltyDue)
	                {
	                	Character.isScrolling = true;
	                	
	                	if(player.effectWidget == null)
							player.selectWidget(4);
	                	
	                	if(player.effectWidget.sequenceIndex != 1)
	                		player.effectWidget.setSequence(1);
	                }
	                if ((minuteOfDay >= 1380 || minuteOfDay <= 120) && nightPenaltyDue)
	                {
	            		setStat(1, stats[1] - 5);
	            		
	            		statusPanelDirty = true;
	            		nightPenaltyDue = false;
	            		penalized = true;
	            	
	                	busy = true;
	            		Character.isBoss = true;
	                	
		            	penaltyTimer = 2000;
	                }
	            }
				
				forceClockTick = false;
				
			}
			// Whenever page 6 is on top, the room is pushed again, so closing the room returns to
			// it at once.
			if(index == stackTop)
				pushPage(9);
		}
		else if(event == 1)
		{
			if(buffer != null)
			{
				// The 128 by 91 room buffer goes under the 24-pixel status bar.
				graphics.drawImage(buffer, 0, 24, Graphics.TOP | Graphics.LEFT);
	            // statusPanelDirty marks the status panel for one redraw.
	            if(statusPanelDirty)
	            {
	                drawStatusBar();
	                statusPanelDirty = false;
	            }
			}
		}
		else if(event == 2)
		{
			statusPanelDirty = true;
			
			// Set on entry so that the next morning check resets the day.
			dayEnded = true;
			
			messageIcon = new TextRenderer(4203228);

			roomCursor = new TextRenderer(4202788);

			// Resource 6 is also retained by the title page; the leave event releases it.
			retainResource(6);
			reloadResources();
			
			messageIcon.posX = 8;
			messageIcon.posY = 128;
			messageIcon.setSequence(0);
			
			roomCursor.setSequence(1);
			
			blinkActive = false;
			
			actionInProgress = false;
		}
		else if(event == 3)
		{
			// releaseScene drops the room buffer and every widget of the other characters.
			releaseScene();
			
			thinkingSprite.release();
			// thinkingSprite must be set before this state exits.
			thinkingSprite = null;
			
			releaseResource(6);
			
			reloadResources();
		}
	}

	
	
	/**
	 * Page 10, pushed by the room while no scene is loaded. Each update does one step so the
	 * screen can show progress: the header, the room drawn into buffer, one scene object per step,
	 * then the actors. Phase 2 gives the player its extra widgets and phase 3 pops the page; the
	 * leave event places the player and sets sceneLoaded.
	 */
	private static void handleSceneLoadPage(final int event, final int index)
	{
		if(event == 0)
		{
			// Counts down the time the arrival text is shown.
			timeLeft -= frameDelta;
			if(index == stackTop)
			{
				switch (sceneLoadPhase)
				{
					// Phase 0 lets one update pass before loading.
					case 0:
						sceneLoadPhase++;
					break;
					
					case 1:
						final int step = sceneLoadStep;
						final int sceneSlot = selectedSlot;
						if(step == 0)
						{
							// Load the scene data and read its header
							missCount = 0;
							// commandIndex now names the scene being loaded; it also picks the
							// room colors below.
							commandIndex = sceneSlot;
							Character.slotMask = 0;
							
							// Resource 1 stays retained until releaseScene.
							retainResource(sceneIds[sceneSlot]);
							retainResource(1);
							reloadResources();
							
							// sceneData keeps the loaded bytes reachable after the resource is
							// released just below.
							sceneData = (byte[]) resources[sceneIds[sceneSlot]];
							releaseResource(sceneIds[sceneSlot]);
							
							reloadResources();
							System.gc();
							
							dataPos = 0;
							
							// Header bytes are read unsigned (0..255): grid columns, grid rows,
							// origin x, origin y, then two start values.
							gridCols = sceneData[dataPos ++] & 0xff;
							gridRows = sceneData[dataPos ++] & 0xff;
							
							originX = sceneData[dataPos ++] & 0xff;
							originY = sceneData[dataPos ++] & 0xff;
							
							if(introDone || firstScene)
							{
								// A new day or a new game starts at tile 4, 4; the two stored
								// start bytes are skipped so the reads that follow stay in step.
								startCol = startRow = 4;
								dataPos += 2;
								firstScene = false;
							}
							else
							{
								startCol = sceneData[dataPos ++] & 0xff;
								startRow = sceneData[dataPos ++] & 0xff;
								cheatEnabled = false;
							}
							
							// One byte per tile, all -1 to begin with.
							frameTable = new byte[gridRows][gridCols];
							
							for(int i = 0; i < frameTable.length; i++)
								for(int j = 0; j < frameTable[i].length; j++)
									frameTable[i][j] = -1;
						}
						else if(step == 1)
						{
							// Draw the room into the off-screen buffer
							if(buffer == null)
								buffer = Image.createImage(128, 91);
							bufferGraphics = buffer.getGraphics();
							
							bufferGraphics.setColor(0);
							bufferGraphics.fillRect(0, 0, 128, 128);
							
							// left and top are where the two back walls meet; rowsHalf and
							// colsHalf are half the pixel length of each wall, 8 px per tile, so 8
							// columns give colsHalf 64.
							final int left = originX + 10;
							final int top = originY - 40 - 2 - 6 + 20;
							final int rowsHalf = (gridRows << 4) / 2;
							final int colsHalf = (gridCols << 4) / 2;
							fillScreen(0);
							
							// Floor
							bufferGraphics.setColor(floorColors[commandIndex]);
							// The floor is a rectangle below the walls, as wide as both half
							// lengths together and half as high.
							bufferGraphics.fillRect(left - rowsHalf, 48 + top, rowsHalf + colsHalf, (rowsHalf + colsHalf) / 2);
							drawStripedBar(bufferGraphics, 0, colsHalf, left - rowsHalf - 6, top + 6 + 40 + rowsHalf / 2, 6 + colsHalf, true, false);
							drawStripedBar(bufferGraphics, 0, rowsHalf, left + colsHalf + 6 - 2, top + 6 + 40 + colsHalf / 2, 6 + rowsHalf, false, false);
							
							// Top edges of the walls
							if(commandIndex != 5)
							{
								// Scene slot 5 gets no top edges; slot 4 draws only one, in
								// palette color 5.
								if(commandIndex == 4)
									drawStripedBar(bufferGraphics, colorPalette[5], 6, left, top, colsHalf + 6, true, false);
								else
								{
									drawStripedBar(bufferGraphics, colorPalette[4], 6, left, top, colsHalf + 6, true, false);
									drawStripedBar(bufferGraphics, colorPalette[4], 6, left - 2, top, rowsHalf + 6, false, false);
								}
							}
							
							// Walls
							drawWallBand(bufferGraphics, rightWallColors[commandIndex], left, top, colsHalf, true);
							drawWallBand(bufferGraphics, leftWallColors[commandIndex], left, top, rowsHalf, false);
							
							if(commandIndex != 5)
							{
								drawStripedBar(bufferGraphics, 6579300, 2, left, top + 6 + 40, colsHalf, true, false);
								drawStripedBar(bufferGraphics, 6579300, 2, left - 2, top + 6 + 40, rowsHalf, false, false);
							}
							
							drawStripedBar(bufferGraphics, 6579300, 6, left - rowsHalf - 6, top + 6 + 40 + rowsHalf / 2, 6 + colsHalf, true, false);
							drawStripedBar(bufferGraphics, 6579300, 6, left + colsHalf + 6 - 2, top + 6 + 40 + colsHalf / 2, 6 + rowsHalf, false, false);
							
							drawStripedBar(bufferGraphics, colorPalette[4], 42, left - rowsHalf - 6, top + 4 + rowsHalf / 2, 6, true, false);
							drawStripedBar(bufferGraphics, colorPalette[4], 42, left + colsHalf, top + 6 + colsHalf / 2, 6, true, true);
							
							// The byte after the header is the number of objects, which decides
							// how many object steps follow.
							sceneObjects = new TextRenderer[sceneData[dataPos ++] & 0xff];
						}
						// Read one scene object per step
						else if(step >= 2 && step < 2 + sceneObjects.length)
						{
							final int objectIndex = step - 2;
							sceneObjects[objectIndex] = new TextRenderer();
							final TextRenderer sprite = sceneObjects[objectIndex];
							// cursorSpot is filled at the end of the record and read by the room
							// to place its cursor.
							final byte[] aux = sprite.cursorSpot = new byte[4];
							
							// readState consumes the object's own fields and returns the new read
							// position.
							dataPos = sprite.readState(sceneData, dataPos);
							
							// Objects draw in file order with 16 per index; the room sorts
							// characters by their y instead.
							sprite.drawOrder = (objectIndex << 4) + 16;
							
							// Shift into the buffer's coordinates
							sprite.posY += 44;
							sprite.posX += 10;
							
							final byte mode = sceneData[dataPos ++];

							// Flag 512 marks objects drawn once into the buffer; the room does not
							// paint them each frame.
							sprite.setFlag(512, mode == 0 ? false : true);
							if (mode != 0)
							{
								final int frame = sceneData[dataPos ++] & 0xff;
								// The frame is left undrawn only for object 11 in scene 0 while
								// sceneFinished is set.
								if ((!sceneFinished || objectIndex != 11) || sceneSlot != 0) 
								    sprite.drawFrame(bufferGraphics, frame, sprite.posX, sprite.posY - 24, sprite.hasFlag(32) ? 1 : 0);
								
								 if (mode == 1) 
								 {
								     // Mode 1 objects remain only as pixels in the buffer; their
								     // sprite is released after drawing.
								     sprite.setFlag(1, true);
								     sprite.release();
								 }
							}
							else
								missCount ++;					 	
							
							// One byte of each record is skipped.
							++dataPos;
							
							final byte hasAux = sceneData[dataPos ++];
						 	if (hasAux != 0) 
						 	{
						 		final byte auxId = sceneData[dataPos ++];
						 		// The first byte holds the id, followed by actionArgCounts[auxId] data
						 		// bytes.
						 		final byte[] auxData = new byte[actionArgCounts[auxId] + 1];
						 		auxData[0] = auxId;
						 		for (int k = 1; k < auxData.length; k++)
						 		{
						 			auxData[k] = sceneData[dataPos ++];
						 		}
						 		sprite.commandBytes = auxData;
						 	}
						 	
						 	try
						 	{
							 	// The cursor spot gets the same 10 and 44 shift as the sprite; the
							 	// two bytes after it are kept as read.
							 	aux[0] = (byte)(10 + sceneData[dataPos ++]);
							 	aux[1] = (byte)(44 + sceneData[dataPos ++]);
							 	
							 	aux[2] = sceneData[dataPos ++];
							 	aux[3] = sceneData[dataPos ++];
						 	}
						 	catch (Exception e)
						 	{
						 		e.printStackTrace();
						 	}
						}
						// Actor initialisation
						else
						{
							releaseResource(sceneIds[sceneSlot]);
							reloadResources();
							
							// Room for every actor; actorCount says how many entries are valid.
							allActors = new Character[actors.length];
							
							debugOverlay = true;
							
							for (int i = 0; i < actors.length; i++)
							{
								actors[i].stateTop = 0;
								// Every actor restarts with a state stack holding only state 2.
								actors[i].pushState(2);
							}
							
							if(hasCompanion)
							{
								// A companion keeps flag 256, which the enter event cleared for
								// the other actors.
								companion.setFlag(256, true);
								companion.updatePosition();
							}
							
							if(sceneSlot == 5)
								actors[0].currentWidget.drawFrame(bufferGraphics, 106, 0, 50, 0);
							
							// The scene bytes are not needed once all objects are read.
							sceneData = null;
							
							sceneLoadPhase++;
						}
						sceneLoadStep ++;
					  break;
					
					case 2:
		                if (player.specialWidget == null) 
		                {
		                    player.specialWidget = new TextRenderer();
		                    player.specialWidget.load(2724, null, null, null, 0);
		                }
		                
		                if (player.effectWidget == null) 
						{
		                    player.effectWidget = new TextRenderer();
				   		    player.effectWidget.initialize(4203520);
		                }
		                
		                sceneLoadPhase++;
					  break;
				}
				
				// Loading finished
				if(sceneLoadPhase == 3)
				{
					fullRedraw = false;
					// popPage sends event 3 to this page, which places the player.
					popPage(true);
				}
			}
		}
		else if(event == 1)
		{
			fillScreen(0);

			// After a day reset the arrival text shows for the 2000 ms set on entry instead of the
			// progress bar.
			if(introDone && timeLeft > 0)
			{
				if(introDone)
				{

					fontWhite.drawString(graphics, getString(firstScene ? 22 : 23), 64, 64, 8, 1);
					player.currentWidget.setFlag(1, true);
				}
			}
			else
			{
				graphics.setColor(16759452);
				final int totalFrames = (sceneObjects != null ? sceneObjects.length : 22) + 3;
				// Progress runs from half to full, e.g. with 10 objects totalFrames is 13 and the
				// bar shows (sceneLoadStep + 13) / 26, full once all 13 steps are done; 22 stands in
				// for the count until step 1 reads it.
				drawProgress(sceneLoadStep + totalFrames, totalFrames << 1, getString(24), 0, 104, true);
			}

		}
		else if(event == 2)
		{
			releaseScene();
			
			// Actors from index 1 on clear flag 256; a companion sets it again in the actor step.
			for (int i = 1; i < actors.length; i++)
				actors[i].setFlag(256, false);
			
			FontData.closeAll();
			
			sceneLoadPhase = sceneLoadStep = 0;
			
			statusPanelDirty = true;
			
			// The first room update after loading drops the key that was down.
			allowInput = false;
			
			if(introDone)
				timeLeft = 2000;
		}
		else if(event == 3)
		{
			sceneLoaded = true;
			
			fillScreen(0);
			
			// A full bar is drawn on leave and stays until the room paints.
			drawProgress(10, 10, getString(24), 0, 104, true);
			
			// Place the player at the scene's start position
			player.posX = originX - (startRow << 3) + (startCol << 3) + 10;
			// With both start values at 4 this places the player at originX + 10, originY + 76; x
			// shifts 8 per step of startCol - startRow, y by 4 per step of their sum.
			player.posY = originY + (startRow << 2) + (startCol << 2) + 44;

			FontData.closeAll();
		}
	}

    /**
     * Handles page 11. Event 2 prepares an action from commandBytes, event 0 runs one update
     * step, event 1 paints, and event 3 tears the action down. Only the page whose index equals
     * stackTop advances the action and the result panel.
     */
    private static void handleActionPage(int event, int index) {
        if (event != 0) {
            if (event != 1) {
                if (event != 2) {
                    if (event == 3) {
                        // When the page closes mid-action the player is put back here; a finished
                        // action did so in completeAction.
                        if (!actionEnded) {
                            resetViews();
                        }
                        player.popState(false);

                        busy = false;
                        player.currentWidget.setFlag(1, false);
                        currentItem = null;
                        baseStats = null;
                        active = false;
                        actionInProgress = false;
                        if (hasCompanion) {
                            companion.setFlag(256, true);
                            hasCompanion = false;
                            // With a map, actions other than 0 clear dirtyMenu. For actions 2 and
                            // 26, flag 256 on companion is set and then cleared again.
                            if (actionId != 0) {
                                dirtyMenu = false;
                            }
                            if (actionId == 2 || actionId == 26) {
                                companion.setFlag(256, false);
                            }
                            companion = null;
                        }
                        hudVisible = true;
                        deadline = minutesOfDay();
                        Character.isBoss = false;
                        FontData.closeAll();
                        // The clock adds a minute on the next page 6 update.
                        forceClockTick = true;
                    }
                } else {
                    // Entering resets every per-action flag and timer and takes the action id from
                    // commandBytes.
                    applyGains = true;
                    panelFadingIn = true;
                    actionEnded = false;
                    startedAfterNoon = false;
                    boostUsed = false;
                    costChecked = false;
                    blockedByLimit = false;
                    unlocked = false;
                    labelOffset = 0;
                    gainStat = 0;
                    gainsPending = true;
                    // 80 is the value at which beginAction starts the action.
                    actionCountdown = 80;
                    timeLeft = 100;
                    fadeTimer = 100;
                    gainStepTimer = 300;
                    deadline = 0L;
                    gainApplied = 0;
                    gainTotal = 0;
                    resultText = "";
                    playerFrameTimer = 150;
                    baseStats = new short[4];
                    statDeltas = new short[4];

                    for (byte i = 0; i < 4; ++i) {
                        baseStats[i] = stats[i];
                    }

                    actionId = commandBytes[0];
                    // Only commands with byte 1 set to 1 use a scene object.
                    if (commandBytes[1] == 1) {
                        currentItem = sceneObjects[commandBytes[2]];
                    }

                    blinkActive = false;
                    active = true;
                    hudVisible = false;
                    costShown = false;
                    startMinutes = minutesOfDay();
                }
            } else {
                // The page below is drawn first, then the action over it.
                dispatchPage(index - 1, pageStack[index - 1], 1);
                if (blackScreen) {
                    fillScreen(0);
                    fontWhite.drawString(graphics, ". . .", 56, 64, 0, 20);
                } else if (actionStarted) {
                    if (currentItem != null && currentItem.fontData != null) {
                        // The item animates on every paint; it is drawn only while showItem is
                        // set, with flag 1 cleared just for the draw.
                        currentItem.advance();
                        if (showItem) {
                            currentItem.setFlag(1, false);
                            currentItem.paint(graphics);
                            currentItem.setFlag(1, true);
                        }
                    }
                    // playerFrameTimer is a 150-unit timer that steps the player widget once each time
                    // it runs out.
                    if ((playerFrameTimer -= frameDelta) <= 0) {
                        playerFrameTimer = 150;
                        player.currentWidget.advance();
                    }
                    if (hasCompanion) {
                        overlayItem.advance();
                        overlayItem.paint(graphics);
                    }
                }
                if (index == stackTop && panelActive) {
                    // Switches the panel to fading out once all gains are applied (gainStat 4) or
                    // the action could not run, provided anyFlagSet() holds or resultText is empty.
                    // fadeTimer is restarted as the 100-unit fade timer.
                    if ((anyFlagSet() || resultText == "")
                            && (gainStat == 4
                                    || !canAfford
                                    || blockedByLimit
                                    || resultText == "")) {
                        panelFadingIn = false;
                        fadeTimer = 100;
                    }
                    // fade the result panel out, or in and show it
                    if (!panelFadingIn) {
                        if (panelFade <= 0) {
                            panelActive = false;
                            return;
                        }
                        // panelFade is the panel's fade step. It falls by 14 per 100 units of
                        // frameDelta (24, 10, -4), and the sequence ends once it is at or below 0.
                        if ((fadeTimer -= frameDelta) <= 0) {
                            panelFade -= 14;
                            fadeTimer = 100;
                        }
                        drawStatusBar();
                        return;
                    }
                    if ((fadeTimer -= frameDelta) <= 0) {
                        panelFade = (byte) Math.min(panelFade + 14, 24);
                        fadeTimer = 100;
                    }
                    drawStatusBar();
                    if (panelFade < 24 || resultText == "" || doorReached) {
                        return;
                    }
                    fillFramedRect(12, 50, 104, 50, 0, 1585787);
                    fontWhite.drawText(
                            graphics,
                            resultText,
                            59,
                            56 + (costShown ? 23 : 0),
                            100,
                            50,
                            9,
                            1);
                    drawSoftKeys(fontWhite, 15, 0);
                    // A refused action shows only its text, and no gains follow.
                    if (!canAfford || blockedByLimit) {
                        return;
                    }
                    // gainsPending is set on event 2 and cleared here, so the gains are computed and
                    // ranked only once per action. The byte copy holds gains only within
                    // -128..127, and the ranking by equality below assumes they fit.
                    if (gainsPending) {
                        statDeltas[1] = calcGain(stat1Gains[actionId], 1);
                        statDeltas[0] = calcGain(stat0Gains[actionId], 0);
                        statDeltas[2] = calcGain(stat2Gains[actionId], 2);
                        statDeltas[3] = calcGain(stat3Gains[actionId], 3);
                        sortedGains = new byte[4];
                        for (byte i = 0; i < 4; ++i) {
                            sortedGains[i] = (byte) statDeltas[i];
                        }
                        // sort the gains from highest to lowest
                        for (byte first = 0; first < 3; ++first) {
                            for (byte second = (byte) (first + 1); second < 4; ++second) {
                                if (sortedGains[first] < sortedGains[second]) {
                                    byte swap = sortedGains[first];
                                    sortedGains[first] = sortedGains[second];
                                    sortedGains[second] = swap;
                                }
                            }
                        }
                        gainsPending = false;
                    }
                    // Rows start from the top on every paint.
                    labelOffset = 0;

                    boolean proceed;
                    // More than two completions of this action since the counts were last cleared
                    // give no gain. gainStat 4 skips the stat steps below.
                    if (actionCounts[actionId] > 2) {
                        resultText = getString(393220);
                        gainStat = 4;
                        proceed = false;
                    } else {
                        // Each stat with a non-zero table gain is listed once, in the order of its
                        // computed gain.
                        int shown1 = 0;
                        int shown0 = 0;
                        int shown2 = 0;
                        int shown3 = 0;
                        // label the stats in the order of their gains
                        for (byte rank = 0; rank < 4; ++rank) {
                            for (byte stat = 0; stat < 4; ++stat) {
                                if (statDeltas[stat] == sortedGains[rank]) {
                                    if (stat1Gains[actionId] != 0
                                            && stat == 1
                                            && shown1 == 0) {
                                        drawLabeledValue(statNames[1], 1);
                                        shown1 = 1;
                                        break;
                                    }
                                    if (stat0Gains[actionId] != 0
                                            && stat == 0
                                            && shown0 == 0) {
                                        drawLabeledValue(statNames[0], 0);
                                        shown0 = 1;
                                        break;
                                    }
                                    if (stat2Gains[actionId] != 0
                                            && stat == 2
                                            && shown2 == 0) {
                                        drawLabeledValue(statNames[2], 2);
                                        shown2 = 1;
                                        break;
                                    }
                                    if (stat3Gains[actionId] != 0
                                            && stat == 3
                                            && shown3 == 0) {
                                        drawLabeledValue(statNames[3], 3);
                                        shown3 = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        proceed = true;
                    }
                    if (proceed) {
                        // Here gainStepTimer is a 300-unit step timer. Each time it runs out, the
                        // current stat moves toward its gain: stat 0 takes the whole gain at once,
                        // the others one point per step. gainApplied holds what has been applied
                        // so far. When it equals the gain, or applyGains is false, gainStat moves
                        // to the next stat and gainApplied restarts at 0, until gainStat
                        // reaches 4.
                        gainStepTimer -= frameDelta;
                        lastStat = -10;
                        if (gainStat != 4) {
                            short target = statDeltas[gainStat];
                            if (gainStepTimer <= 0) {
                                if (gainApplied < target && applyGains) {
                                    if (gainStat == 0) {
                                        changeStat(target);
                                    } else {
                                        changeStat(1);
                                    }
                                } else if (gainApplied > target && applyGains) {
                                    if (gainStat == 0) {
                                        changeStat(target);
                                    } else {
                                        changeStat(-1);
                                    }
                                } else if (gainStat < 4) {
                                    gainStat++;
                                    gainApplied = 0;
                                }
                                gainStepTimer = 300;
                            }
                        }
                    }
                }
            }
        } else {
            // The pages below keep updating, so page 6's timers and the room's story events run
            // during the action.
            dispatchPage(index - 1, pageStack[index - 1], 0);
            if (!actionEnded && canAfford && !blockedByLimit && !isTimeUp()) {
                // move the game clock forward for the running action
                int hours = 2 * (durations[actionId] / 50);
                // The time added is hours * 60 + minutes seconds per update: duration 75 gives 2
                // and 60, so 180 s, and the 75-minute deadline is met after 25 updates; any
                // duration takes about 25 updates.
                int minutes = 2 * (durations[actionId] % 50 * 60) / 50;
                currentDate.setTime(gameTime + (hours * 60 + minutes) * 1000);
                calendar.setTime(currentDate);
                gameTime = calendar.getTime().getTime();
            }
            // Only the copy on top decides about the action; under the talk page it only moves
            // time.
            if (index != stackTop) {
                return;
            }
            if (actionEnded) {
                if (panelActive && !doorReached) {
                    return;
                }
                // A queued line for code 0 opens the talk page before this page closes.
                if (findEntry(0) != -1) {
                    activeIndex = 0;
                    pushPage(12);
                    return;
                }
                popPage(true);
                return;
            } else {
                // busy stops page 6's own minute counting while the action moves time.
                busy = true;
                if (!costChecked) {
                    boolean affordable;
                    // costTable values are negative for costs: budget 20 and cost -30 give -10,
                    // which refuses the action with string 393216.
                    if (budget + costTable[actionId] < 0) {
                        resultText = getString(393216);
                        actionEnded = true;
                        panelActive = true;
                        affordable = false;
                    } else {
                        affordable = true;
                    }
                    canAfford = affordable;
                    costChecked = true;
                }
                if (!canAfford || blockedByLimit) {
                    return;
                } else {
                    switch (actionId) {
                        case 0:
                            // Action 0 is a talk: commandBytes[2] is the actor, and the talk page
                            // opens over this one.
                            activeIndex = commandBytes[2];
                            pushPage(12);
                            return;
                        case 2:
                        case 26:
                            int widget;
                            int sequence;
                            // Action 2 starts with widget 3 and sequence 1, or widget 1 and
                            // sequence 6 with hasCompanion. Action 26 takes its values from the tables
                            // instead.
                            if (actionId == 26) {
                                widget = 1;
                                sequence = 4;
                            } else {
                                widget = 3;
                                sequence = 1;
                            }
                            if (hasCompanion) {
                                sequence = 6;
                                widget = 1;
                            }
                            if (actionId == 26
                                    ? tryCurrentAction()
                                    : beginAction(-1, widget, sequence)) {
                                showItem = true;
                                return;
                            }
                            if (actionId == 26) {
                                // beginAction lowers actionCountdown once per update from 79, so
                                // 78 is the second update after the start, 72 the eighth and 20
                                // the sixtieth.
                                if (actionCountdown == 78 && hasCompanion) {
                                    overlayItem.setFlag(1, true);
                                }
                                if (actionCountdown == 72) {
                                    player.currentWidget.setFlag(1, true);
                                    currentItem.setSequence(0);
                                } else if (actionCountdown == 20) {
                                    currentItem.setSequence(1);
                                }
                            }
                            // beginAction sets startedAfterNoon when an action 2 or 26 began after noon
                            // (startMinutes 721..1438). Such a run only waits for its deadline and
                            // never ends the day.
                            if (startedAfterNoon) {
                                if (hasCompanion && actionCountdown == 72) {
                                    blackScreen = true;
                                }
                                if (isTimeUp()) {
                                    completeAction();
                                    blackScreen = false;
                                    resultText = "";
                                }
                                return;
                            }
                            actionInProgress = true;
                            if (hasCompanion && actionCountdown == 72) {
                                blackScreen = true;
                            }
                            // Each update before noon also adds 9 minutes, so this action runs
                            // until noon.
                            advanceMinutes(0, 0, 9);
                            // from noon on the day is over
                            if (getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60
                                            + getCalendarField(0L, Calendar.MINUTE)
                                    >= 720) {
                                // The clock is set to exactly 12:00 for the new day.
                                resetToNoon((short) 12, (short) 0);
                                completeAction();
                                resultText = "";
                                dayEnded = true;
                                blackScreen = false;
                                Character.isBoss = false;
                                morningPenaltyDue = true;
                                nightPenaltyDue = true;
                                // Day end clears the per-action completion counts for 29 actions
                                // and the 9 by 36 itemUseCounts. It also counts daysLeft down
                                // before page 27 opens.
                                for (int i = 0; i < 29; ++i) {
                                    actionCounts[i] = 0;
                                }
                                for (int row = 0; row < 9; ++row) {
                                    for (int col = 0; col < 36; ++col) {
                                        itemUseCounts[row][col] = 0;
                                    }
                                }
                                --daysLeft;
                                Character.isBoosted = false;
                                sessionTicks = 0;
                                pushPage(27);
                                return;
                            }
                            return;
                        case 3:
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                                meetingReady = true;
                            }
                            return;
                        case 4:
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                            }
                            // dialogDone is set on every update of action 4, not only at
                            // completion.
                            dialogDone = true;
                            return;
                        case 5:
                        // Actions 5, 19 and 22 also clear nightPenaltyDue and Character.isScrolling, then
                        // fall through to the shared handling below.
                        case 19:
                        case 22:
                            nightPenaltyDue = false;
                            Character.isScrolling = false;
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                        case 16:
                        case 18:
                        case 23:
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                            }
                            return;
                        case 12:
                            if (checkRequirement(3)
                                    || tryCurrentAction()
                                    || !isTimeUp()) {
                                return;
                            }
                            completeAction();
                            secondTrialDone = true;
                            return;
                        case 13:
                            if (!checkRequirement(0)
                                            && !tryCurrentAction()
                                            && isTimeUp()) {
                                // Action 13 stores 75 in gainTotal before completing; calcGain
                                // sets it to 0 before its own use.
                                gainTotal = 75;
                                completeAction();
                            }
                            return;
                        case 14:
                            if (!checkRequirement(5)
                                            && !tryCurrentAction()
                                            && isTimeUp()) {
                                completeAction();
                            }
                            return;
                        case 15:
                            if (!checkRequirement(2)
                                            && !tryCurrentAction()
                                            && isTimeUp()) {
                                completeAction();
                                firstTrialDone = true;
                            }
                            return;
                        case 20:
                            // chapterOpen is set as soon as action 20 runs.
                            chapterOpen = true;
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                                sceneFinished = true;
                            }
                            return;
                        case 21:
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                            }
                            return;
                        case 25:
                            if (checkRequirement(1)
                                    || tryCurrentAction()
                                    || !isTimeUp()) {
                                return;
                            }
                            completeAction();
                            doorReached = true;
                            return;
                        case 27:
                            if (tryCurrentAction()) {
                                showItem = true;
                                return;
                            }
                            if (actionCountdown == 78 && hasCompanion) {
                                overlayItem.setFlag(1, true);
                            }
                            if (actionCountdown == 72) {
                                player.currentWidget.setFlag(1, true);
                                currentItem
                                        .setSequence(actionId == 27 ? 2 : 0);
                                return;
                            }
                            if (actionCountdown == 20) {
                                currentItem
                                        .setSequence(actionId == 27 ? 3 : 1);
                                return;
                            }
                            if (!isTimeUp()) {
                                return;
                            }
                            player.currentWidget.setFlag(1, false);
                            if (hasCompanion) {
                                overlayItem.setFlag(1, false);
                            }
                            completeAction();
                            return;
                        case 28:
                            // When allowed, action 28 ends at once and makes the next dialog close
                            // its page.
                            if (!checkRequirement(4)) {
                                closeAfterDialog = true;
                                actionEnded = true;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Applies delta to the stat at gainStat and records it in gainApplied. The sound plays only
     * for the first increase of each action, because boostUsed is cleared on event 2 of handleActionPage.
     */
    private static void changeStat(int delta) {
        setStat(gainStat, stats[gainStat] + delta);
        gainApplied += delta;
        lastStat = gainStat;
        if (!boostUsed && delta > 0) {
            playSound(1);
            boostUsed = true;
        }
    }

    private static boolean tryCurrentAction() {
        return beginAction(actionItemSequences[actionId], actionWidgets[actionId], actionPlayerSequences[actionId]);
    }

    private static boolean beginAction(int itemSequence, int widget, int playerSequence) {
        // Only a call with actionCountdown at 80 (set on event 2 of handleActionPage) starts the
        // action, and starting drops it to 79. Every later call only counts actionCountdown down by
        // one and returns false.
        // handleActionPage makes one call per update and treats 78, 72 and 20 as checkpoints of this
        // countdown.
        if (actionCountdown != 80) {
            --actionCountdown;
            return false;
        } else {
            if (itemSequence != -1) {
                // An item whose font data is gone is reset before its sequence is set.
                if (currentItem.fontData == null) {
                    currentItem.reset();
                }
                currentItem.setSequence(itemSequence);
            }
            player.selectWidget(widget);
            // The action spot is actionSpots[actionId] shifted 10 right and 44 down. The overlay
            // uses the same offsets on overlaySpots.
            player.currentWidget.posX = actionSpots[actionId][0] + 10;
            player.currentWidget.posY = actionSpots[actionId][1] + 44;
            // prevPlayerX and prevPlayerY keep the player's position from before the move to the action
            // spot.
            prevPlayerX = player.posX;
            prevPlayerY = player.posY;
            player.posX = actionSpots[actionId][0] + 10;
            player.posY = actionSpots[actionId][1] + 44;
            player.currentWidget.setSequence(playerSequence);
            actionStarted = true;
            // deadline is durations[actionId] minutes of game time from now.
            deadline = timeAt(0, 0, durations[actionId]);
            if (startMinutes < 1439 && startMinutes > 720 && (actionId == 2 || actionId == 26)) {
                startedAfterNoon = true;
            }

            actionCountdown--;
            player.currentWidget.setFlag(1, false);
            if (hasCompanion) {
                // The overlay is a new widget of the companion placed at overlaySpots.
                overlayItem = companion.createWidget();
                overlayItem.setFlag(1, false);
                overlayItem.posX = overlaySpots[actionId][0] + 10;
                overlayItem.posY = overlaySpots[actionId][1] + 44;
                switch (actionId) {
                    case 2:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 26:
                        overlayItem.setFlag(32, true);
                        break;
                    default:
                        break;
                }

                if (actionId == 2) {
                    player.currentWidget.posX += 2;
                    player.currentWidget.posY -= 6;
                }
                // The overlay sequence follows the companion's kind: kind 3 uses sequence 11.
                overlayItem.setSequence(9 + (companion.kind - 1));
                // The companion's own widget in this scene gets flag 1 until completeAction clears
                // it.
                if (companion.currentSceneSlot() == commandIndex) {
                    companion.currentWidget.setFlag(1, true);
                }
            }
            if (actionId == 25) {
                playSound(10);
            }
            if (actionId == 3 || actionId == 14) {
                playSound(8);
            }
            if (actionId == 15) {
                playSound(9);
            }
            if (actionId == 20 || actionId == 23 || actionId == 12) {
                playSound(7);
            }
            return true;
        }
    }

    /**
     * Ends a running action: restores the player, opens the result panel, counts the completion,
     * applies the money change and starts the HUD blink.
     */
    private static void completeAction() {
        actionEnded = true;
        resetViews();
        panelActive = true;
        // Before flag 15 is unlocked, stat 1 or 2 at 30 or more hides the panel for some actions;
        // after it and until flag 9, the limits are 45 and 60.
        if (unlockedFlags[15] != 1) {
            if (stats[1] >= 30 && (actionId == 20 || actionId == 23 || actionId == 19)) {
                panelActive = false;
            }
            if (stats[2] >= 30 && (actionId == 14 || actionId == 3 || actionId == 19)) {
                panelActive = false;
            }
        } else if (unlockedFlags[9] != 1) {
            if (stats[1] >= 45 && (actionId == 20 || actionId == 23 || actionId == 19)) {
                panelActive = false;
            }
            if (stats[2] >= 60 && (actionId == 14 || actionId == 3 || actionId == 19)) {
                panelActive = false;
            }
        }
        actionStarted = false;
        showItem = false;
        allowInput = false;
        resultText = " ";
        actionCounts[actionId]++;
        // Example: budget 9990 and a gain of 20 stop at 9999; costs are not limited here.
        if ((budget += costTable[actionId]) > 9999) {
            budget = 9999;
        }
        // Actions 13 and 14 show their cost in the message. costShown moves that text 23 pixels
        // down in the panel.
        if (actionId == 13 || actionId == 14) {
            resultText = getString(393236) + " $" + costTable[actionId];
            costShown = true;
        }
        blinkActive = true;
        blinkTimer = 50;
        blinkTimeLeft = 2000;
        if (hasCompanion) {
            overlayItem.release();
            overlayItem = null;
            if (companion.currentSceneSlot() == commandIndex) {
                companion.currentWidget.setFlag(1, false);
            }
        }
    }

    private static boolean checkRequirement(int slot) {
        // A block sets actionEnded, panelActive and blockedByLimit as well as the message, so callers
        // only need to return. Slot 4's message depends on dialogDone, which action 4 sets. A
        // completion count above 1 blocks the same way an empty slot does.
        if (storyFlags[slot] == 0) {
            actionEnded = true;
            panelActive = true;
            if (slot == 4) {
                if (dialogDone) {
                    resultText = getString(393218);
                } else {
                    resultText = getString(393217);
                }
            } else {
                resultText = getString(393219);
            }
            blockedByLimit = true;
            return true;
        } else if (actionCounts[actionId] > 1) {
            actionEnded = true;
            panelActive = true;
            resultText = getString(393220);
            blockedByLimit = true;
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTimeUp() {
        return gameTime >= deadline;
    }

    /**
     * For stat 0 the gain is the distance from the current value to amount, so the stat ends up
     * equal to amount. For other stats each point of amount adds 2 until base plus gain reaches
     * peakStats[stat], then adds 1. Example: base 28, threshold 30, amount 3 gives 2+1+1 = 4. A
     * negative amount is used as is. The result is doubled when hasCompanion is set. gainTotal is the
     * accumulator, so any value stored there before is lost.
     */
    private static short calcGain(byte amount, int stat) {
        gainTotal = 0;
        if (amount > 0) {
            if (stat == 0) {
                gainTotal = (short) (amount - stats[stat]);
            } else {
                // each point costs half as much once the stat reaches its threshold
                for (int i = 0; i < amount; ++i) {
                    int step = 2;
                    if (stats[stat] + gainTotal >= peakStats[stat]) {
                        step = 1;
                    }
                    gainTotal += step;
                }
            }
        } else if (amount < 0) {
            gainTotal += amount;
        }
        return (short) (gainTotal * (hasCompanion ? 2 : 1));
    }

  /**
   * Draws one gain row: the stat icon, frame stat + 2, and "name: + n" or "name: - n"; each call
   * moves the next row 15 px down.
   */
  private static void drawLabeledValue(String label, int stat) {
    iconSprite.drawFrame(graphics, stat + 2, 22, 66 + labelOffset, 0);
    String text = !applyGains ? (label + ": + 0") : (label + (statDeltas[stat] >= 0 ? ": + " : ": - ") + Math.abs(statDeltas[stat]));
    fontWhite.drawString(graphics, text, 37, 66 + labelOffset - 2, 12, 4);
    labelOffset += 0xf;
  }

  /**
   * Undoes beginAction's placement; the item's sequence is set back unless the pause menu is on
   * top.
   */
  private static void resetViews() {
    byte itemSequence;
    if (pageStack[stackTop] != 0xd && (itemSequence = actionItemSequences[actionId]) != -1) {
      currentItem.setSequence(itemSequence);
    }
    player.currentWidget.setFlag(1, false);
    player.currentWidget.setFlag(32, false);
    player.selectWidget(0);
    player.posX = prevPlayerX;
    player.posY = prevPlayerY;
  }

  /**
   * Opens a menu on the talk page with the cursor at 0; savedPositions has 4 slots, one per level
   * below the new menu.
   */
  private static void pushMenu(byte[] menu) {
    // remember the cursor position of the menu being left
    savedPositions[backStack.size()] = menuCursor;
    menuCursor = 0;
    backStack.push(menu);
  }

  // event 0: update, 1: paint, 2: enter, 3: leave, 4: reset cursor
  private static void handleTalkPage(int event, int depth) {
    if (event == 0) {
      // The page below is updated first, so the action page, the room and the clock keep running
      // during the talk.
      dispatchPage(depth - 1, pageStack[depth - 1], 0);
      if (depth == stackTop) {
        timer -= frameDelta;
        // States other than 1, 3 and 10 redraw on every update.
        if (menuPhase != 3 && menuPhase != 1 && menuPhase != 10) {
          needsRedraw = true;
        }
        switch (menuPhase) {
          case 0: {
            if (activeIndex != 0) {
              // For a partner other than the player, a line with text 524314 is queued while that
              // actor's areaFlags entry is not 1.
              if (activeIndex == 7 && areaFlags[7] != 1) {
                addEntry(524314, activeIndex, null);
              } else if (activeIndex == 8 && areaFlags[8] != 1) {
                addEntry(524314, activeIndex, null);
              } else if (areaFlags[activeIndex] != 1) {
                addEntry(524314, activeIndex, null);
              }
            }
            // Lines are matched by the actor's kind.
            int kind = actors[activeIndex].kind;
            int entry = findEntry(kind);
            String text;
            if (entry == -1) {
              text = null;
            } else {
              // Entries live in three parallel arrays (entryCodes, entryArgs, entryTextIds) that
              // must be shifted together, or they fall out of step for later entries.
              text = formatMessage(loadString(entryTextIds[entry] & 0xffff), kind, entryArgs[entry], 0);
              // the entry is used up, close the gap
              for (int j = entry + 1; j < entryCount; j++) {
                entryCodes[j - 1] = entryCodes[j];
                entryArgs[j - 1] = entryArgs[j];
                entryTextIds[j - 1] = entryTextIds[j];
              }
              entryCount--;
            }
            dialogText = text;
            if (text != null) {
              if (dialogText.startsWith(">>>")) {
                // A '>>>' line names a scene command and moves to state 11, which changes the
                // scene.
                sceneCommand = Integer.parseInt(dialogText.substring(3));
                selectedSlot = commandIndex;
                menuPhase = 11;
                return;
              }
              if (dialogText.startsWith("@")) {
                dialogText = dialogText.substring(1, dialogText.length());
                closeAfterDialog = true;
              } else if (dialogText.startsWith("#")) {
                // A '#' line unlocks that profile; the state stays 0, so the next line is picked
                // on the next update.
                preselectedProfile = activeIndex - 1;
                profileUnlocked[preselectedProfile] = 1;
                needsRedraw = true;
                return;
              }
              historyDepth = 0;
              textOffset = 0;
              timer = 50;
              menuPhase = 1;
              return;
            }
            // With no line left, the player's own talk ends and other partners get the menu.
            if (activeIndex == 0) {
              actionEnded = true;
              popPage(true);
              return;
            }
            menuPhase = 3;
            redrawPage = true;
            thinkingSprite.setSequence(4);
            return;
          }
          case 1:
            // Keys are taken only 50 ms after each page turn.
            if (timer <= 0) {
              // Mask 3178784 is the select mask 2129952 plus the down mask 1048832, so down also
              // moves on.
              if (hasFlag(3178784)) {
                // nextTextOffset is written by wrapText during the last paint; -1 means the final
                // page is showing.
                if (nextTextOffset == -1) {
                  if (closeAfterDialog) {
                    closeAfterDialog = false;
                    actionEnded = true;
                    popPage(true);
                    skipPaintPass = false;
                    return;
                  }
                  // After the last page, state 0 looks for the next queued line.
                  menuPhase--;
                } else {
                  textHistory[historyDepth++] = (short) textOffset;
                  if (historyDepth == 10) {
                    historyDepth--;
                  }
                  textOffset = nextTextOffset;
                  timer = 50;
                }
                needsRedraw = true;
                return;
              }
              if (hasFlag(131076)) {
                if (historyDepth - 1 >= 0) {
                  textOffset = textHistory[--historyDepth];
                  timer = 50;
                }
                needsRedraw = true;
                return;
              }
            }
            break;
          case 3: {
            int minutes;
            // From 6:00 to 12:00 the talk cannot go on and the page closes.
            if ((minutes = getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE)) >= 360 && minutes < 720) {
              actionEnded = true;
              popPage(true);
              return;
            }
            int oldPos = menuCursor;
            int key = handleMenuKeys(((byte[]) backStack.peek()).length);
            if (oldPos != menuCursor) {
              needsRedraw = true;
            }
            if (key >= 0) {
              // A disabled row ignores select.
              if (!isItemDisabled(menuCursor)) {
                playSound(2);
                switch (((byte[]) backStack.peek())[menuCursor]) {
                  case 28:
                  case 29:
                  case 30:
                  case 31:
                    // Codes 28 to 31 open categoryMenus[0] to [3].
                    nextMenu = categoryMenus[((byte[]) backStack.peek())[menuCursor] - 28];
                    menuPhase++;
                    return;
                  case 55:
                    // Code 55 goes back one level.
                    nextMenu = null;
                    menuPhase++;
                    return;
                  case 56:
                    nextMenu = menuOption56;
                    menuPhase++;
                    return;
                  case 57:
                    nextMenu = menuOption57;
                    menuPhase++;
                    return;
                  case 58:
                    nextMenu = menuOption58;
                    menuPhase++;
                    return;
                  case 59:
                    nextMenu = menuOption59;
                    menuPhase++;
                    return;
                  case 60:
                    nextMenu = pricedMenu;
                    menuPhase++;
                    return;
                  case 61:
                    nextMenu = specialMenu;
                    menuPhase++;
                    return;
                  default:
                    // Any other code is an item: the player thinks for 2000 ms first.
                    timer = 2000;
                    thinkingSprite.setSequence(4);
                    menuPhase = 5;
                    return;
                }
              }
              break;
            }
            // Back also goes up one level.
            if (hasFlag(16384)) {
              nextMenu = null;
              redrawPage = true;
              menuPhase++;
              return;
            }
            break;
          }
          case 4:
            if (nextMenu != null) {
              pushMenu(nextMenu);
              menuPhase = 3;
            } else if (backStack.size() <= 1) {
              actionEnded = true;
              popPage(true);
              skipPaintPass = false;
            } else {
              if (!backStack.isEmpty()) {
                // The cursor returns to where it was in the menu above.
                menuCursor = savedPositions[backStack.size() - 1];
                backStack.pop();
              }
              menuPhase = 3;
            }
            needsRedraw = true;
            redrawPage = true;
            return;
          case 5:
            thinkingSprite.advance();
            if (timer <= 0) {
              int actor = activeIndex;
              int item = ((byte[]) backStack.peek())[menuCursor];
              // Codes 36 to 54 are shop rows and count as item 28 + slot code, minus 1 unless the
              // slot code is 0: slot codes 0, 3, 4 and 6 give 28, 30, 31 and 33. Other items take
              // 15 minutes.
              if (item >= 36 && item <= 54) {
                byte slot = getSlotCode();
                item = 28 + slot + (slot == 0 ? 0 : -1);
              } else {
                advanceMinutes(0, 0, 15);
              }
              // The cost is paid and the use counted before the effect is known.
              budget -= itemCosts[item];
              itemUseCounts[actor][item]++;
              byte level = skillLevels[actor];
              // Two bytes per actor and item, 36 items per actor starting at actor 1: actor 2 and
              // item 5 read bytes 82 and 83.
              int levelNeeded = requirementTable[((actor - 1) * 36 << 1) + (item << 1)];
              int statNeeded = requirementTable[((actor - 1) * 36 << 1) + (item << 1) + 1];
              if (levelNeeded == 127) {
                levelNeeded = 999;
              }
              if (statNeeded == 127) {
                statNeeded = 999;
              }
              short stat = stats[actorStatIndex[actor]];
              int change = 0;
              // Item 20 always lowers the level by its power and resets the peak level.
              if (item == 20) {
                change = -itemPower[item];
                peakSkillLevels[activeIndex] = 0;
              } else if (level >= levelNeeded && stat >= statNeeded) {
                // Both needs met: a gain of 3 * power - 1, so power 2 gives 5; it drops to 2 when
                // the item's threshold is below the highest threshold both level and stat reach.
                change = 3 * itemPower[item] - 1;
                byte tier = levelThresholds[itemTier[item]];
                byte reached = 0;
                for (int t = 0; t < 7; t++) {
                  if (skillLevels[activeIndex] >= levelThresholds[t] && stat >= levelThresholds[t]) {
                    reached = levelThresholds[t];
                  }
                }
                if (tier < reached) {
                  change = 2;
                }
              } else if (level < levelNeeded && stat < statNeeded) {
                // Both needs unmet: a loss by tier, 1, 2, 3, 4 or 5 for tiers 0, 1, 2, 4 and 5, or
                // the item's power for tier 3; with only one need met the change is 0.
                if (level < levelNeeded && stat < statNeeded) {
                  byte tier;
                  switch (tier = itemTier[item]) {
                    case 0:
                      change = -1;
                      break;
                    case 1:
                      change = -2;
                      break;
                    case 2:
                      change = -3;
                      break;
                    case 4:
                      change = -4;
                      break;
                    case 5:
                      change = -5;
                      break;
                    default:
                      break;
                  }
                  if (tier == 3) {
                    change = -itemPower[item];
                  }
                }
              } else {
                change = 0;
              }
              // set when the item has no effect this time
              int noEffect = 0;
              // A fourth or later use always costs a point; a third use with a gain has no effect.
              if (itemUseCounts[actor][item] >= 4) {
                change = -1;
              } else if (itemUseCounts[actor][item] >= 3 && change > 0) {
                change = 0;
                noEffect = 1;
              }
              // With stat 0 at 30 or less about half the uses have no effect, and at 31 to 50
              // about four in five, decided by the current millisecond.
              if (stats[0] <= 30) {
                noEffect = System.currentTimeMillis() % 2L == 0L ? noEffect : 1;
              } else if (stats[0] <= 50) {
                noEffect = System.currentTimeMillis() % 5L == 0L ? noEffect : 1;
              }
              // The level never goes below 0, and a use without effect leaves it as it is.
              targetLevel = (short) Math.max(level + (noEffect != 0 ? 0 : change), 0);
              int result;
              // -100 stands for no effect and shows sequence 3.
              if ((result = noEffect != 0 ? -100 : change) == -100) {
                reactionSprite.setSequence(3);
              } else if (result > 0) {
                reactionSprite.setSequence(0);
                playSound(4);
              } else if (result < 0) {
                reactionSprite.setSequence(1);
                playSound(5);
              } else {
                reactionSprite.setSequence(2);
              }
              timer = 2000;
              menuPhase++;
              return;
            }
            break;
          case 6:
            reactionSprite.advance();
            // The bar blinks every 250 ms while the level is about to change.
            if ((stepTimer -= frameDelta) <= 0 && targetLevel != skillLevels[activeIndex]) {
              statusVisible = !statusVisible;
              stepTimer = 250;
            }
            if (timer <= 0) {
              int oldRank = getSkillRank(activeIndex);
              // setSkillLevel clamps to 0..125 and recomputes stat 4.
              setSkillLevel(activeIndex, targetLevel);
              refreshRankTitle();
              statusVisible = true;
              // A shop item that pleased the partner (sequence 0) starts a scene change in state
              // 8.
              if (((byte[]) backStack.peek())[menuCursor] >= 36 && ((byte[]) backStack.peek())[menuCursor] < 55 && reactionSprite.sequenceIndex == 0) {
                sceneCommand = ((byte[]) backStack.peek())[menuCursor] - 36;
                selectedSlot = getSlotCode();
                menuPhase = 8;
              } else {
                menuPhase = 0;
              }
              int newRank = getSkillRank(activeIndex);
              short stat = stats[actorStatIndex[activeIndex]];
              // A rank change resets the menu stack to the root menu.
              if (newRank < oldRank) {
                backStack.removeAllElements();
                pushMenu(rootMenu);
                return;
              }
              if (newRank > oldRank && stat >= rankRequirements[newRank]) {
                backStack.removeAllElements();
                pushMenu(rootMenu);
                return;
              }
            }
            break;
          case 8:
          case 11:
            // States 8 and 11: the talk closes, the action page beneath is replaced by the scene
            // loader, and the partner becomes the companion.
            releaseScene();
            actionEnded = true;
            popPage(true);
            replacePage(10, true);
            hasCompanion = true;
            companion = actors[activeIndex];
            return;
          case 9:
            // State 9 sets up the ending: both sprites go to set places and the text starts at y
            // 118.
            player.moveWidget.setPosition(14, 88);
            player.moveWidget.setSequence(4);
            savedX = actors[activeIndex].currentWidget.posX;
            savedY = actors[activeIndex].currentWidget.posY;
            actors[activeIndex].currentWidget.setPosition(10, 87);
            if (actors[activeIndex].currentWidget.hasFlag(32)) {
              actors[activeIndex].currentWidget.setFlag(32, false);
            }
            Character.frozen = true;
            // With skipEnding the wait is 0, so select works at once.
            timer = !skipEnding ? 25000 : 0;
            dayEnded = true;
            // Ending text per partner, ids from 524318 on, actor 1 first.
            endingText = formatMessage(loadString(524318 + activeIndex - 1), 0, null, 0);
            scrollTimer = 300;
            scrollY = 118;
            menuPhase++;
            return;
          case 10:
            if ((scrollTimer -= frameDelta) <= 0) {
              scrollY -= 2;
              scrollTimer = 300;
            }
            // Select after the wait puts the partner back and reloads the scene.
            if (canDismiss && hasFlag(2129952)) {
              actors[activeIndex].currentWidget.posX = savedX + 10;
              actors[activeIndex].currentWidget.posY = savedY + 44;
              Character.frozen = false;
              dayEnded = false;
              releaseScene();
              actionEnded = true;
              popPage(true);
              replacePage(10, true);
            }
            break;
          default:
            break;
        }
        return;
      }
    } else {
      if (event == 4) {
        needsRedraw = true;
        menuCursor = 0;
        return;
      }
      if (event == 1) {
        // With nothing new to draw, only the status panel is marked.
        if (!needsRedraw && menuPhase != 10) {
          statusPanelDirty = true;
          return;
        }
        statusPanelDirty = true;
        if (menuPhase != 3 && menuPhase != 4 && menuPhase != 10) {
          dispatchPage(depth - 1, pageStack[depth - 1], 1);
        } else if (menuPhase == 3 && redrawPage) {
          dispatchPage(depth - 1, pageStack[depth - 1], 1);
        }
        if (activeIndex != 0 && statusVisible) {
          graphics.setColor(16777215);
          // The partner's level as five icons of 25 levels each.
          drawProgress(skillLevels[activeIndex], 125, null, 2, 24, false);
          fontWhite.drawString(graphics, actorNames[activeIndex], 25, 31, 0, 4);
        }
        switch (menuPhase) {
          case 0:
          case 8:
          case 11:
            break;
          case 1: {
            graphics.setColor(16777215);
            // Dialog box at the bottom; nextTextOffset keeps where the next page starts.
            graphics.fillRoundRect(1, 88, 126, 30, 12, 12);
            graphics.setColor(0);
            graphics.drawRoundRect(0, 88, 128, 30, 12, 12);
            nextTextOffset = fontBlack.wrapText(graphics, dialogText, textOffset, dialogText.length(), 4, 90, 121, 25, 8, 0);
            drawArrows(textOffset != 0, nextTextOffset != -1);
            drawSoftKeys(fontWhite, 15, 0);
            break;
          }
          case 5:
          case 6: {
            Character actor = menuPhase == 5 ? player : actors[activeIndex];
            TextRenderer bubble = menuPhase == 5 ? thinkingSprite : reactionSprite;
            int actorX = actor.currentWidget.posX;
            // The actor is kept within x 20..108, while the bubble uses the position from before
            // the clamp.
            actor.currentWidget.posX = Math.max(20, Math.min(actor.currentWidget.posX, 108));
            bubble.posX = actorX + 7;
            bubble.posY = actor.currentWidget.posY - 32;
            if (menuPhase == 5) {
              // The thinking bubble flips to the left when the cursor is left of the player.
              bubble.setFlag(32, roomCursor.posX < player.posX);
              bubble.posX += roomCursor.posX < player.posX ? -14 : 0;
            }
            bubble.paint(graphics);
            break;
          }
          case 10:
            fillScreen(3158064);
            if (!skipEnding) {
              // The ending text is clipped to the right part of the screen.
              graphics.setClip(25, 0, 103, 118);
              fontWhite.drawText(graphics, endingText, 30, scrollY, 98, 200, 8, 4);
              graphics.setClip(0, 0, 128, 128);
            }
            actors[activeIndex].currentWidget.advance();
            actors[activeIndex].currentWidget.paint(graphics);
            player.moveWidget.advance();
            player.moveWidget.paint(graphics);
            // When the wait ends, the text starts over and select is allowed.
            if (timer <= 0) {
              canDismiss = true;
              scrollTimer = 300;
              scrollY = 118;
              timer = 25000;
            }
            if (canDismiss) {
              clearStatusBar();
              drawSoftKeys(fontWhite, 15, 0);
            }
            break;
          default: {
            byte[] items;
            // drawMenu reads doneFlags only during this call; it is cleared right after.
            doneFlags = new boolean[(items = (byte[]) backStack.peek()).length];
            for (int j = 0; j < items.length; j++) {
              doneFlags[j] = isItemDisabled(j);
            }
            drawMenuIndexed(null, activeLabels, items, menuCursor, 15, 41, 77, 0);
            doneFlags = null;
            drawSoftKeys(fontWhite, 1, 0);
            break;
          }
        }
        needsRedraw = false;
        return;
      }
      if (event == 2) {
        // Entering starts at state 0, with the menu stack at the root and a history of 10 pages.
        menuPhase = 0;
        if (reactionSprite == null) {
          reactionSprite = new TextRenderer(4202352);
        }
        if (thinkingSprite == null) {
          thinkingSprite = new TextRenderer(4202352);
        }
        // Menu codes 10 to 17 show the actor names in this order.
        labelTexts[10] = actorNames[2];
        labelTexts[11] = actorNames[7];
        labelTexts[12] = actorNames[3];
        labelTexts[13] = actorNames[6];
        labelTexts[14] = actorNames[5];
        labelTexts[15] = actorNames[1];
        labelTexts[16] = actorNames[4];
        labelTexts[17] = actorNames[8];
        activeLabels = labelTexts;
        backStack.removeAllElements();
        pushMenu(rootMenu);
        menuCursor = 0;
        statusVisible = true;
        refreshRankTitle();
        // busy stops page 6's clock during the talk.
        busy = true;
        confirmed = false;
        active = true;
        canDismiss = false;
        textHistory = new short[10];
        needsRedraw = true;
        redrawPage = true;
        return;
      }
      if (event == 3) {
        // Clears the level bar strip under the status bar.
        graphics.setColor(0);
        graphics.fillRect(0, 13, 128, 11);
        player.setFlag(128, false);
        busy = false;
        active = false;
        textHistory = null;
      }
    }
  }

  private static void refreshRankTitle() {
    formatMessage(rankTitles[getSkillRank(activeIndex)], activeIndex, null, 0);
  }

  /**
   * Decides whether a talk menu row is disabled. Code 55 and the root menu are never disabled; in
   * the special menu code 31 is disabled until chapterOpen; under the special menu a shop row
   * needs twice the negated cost of its item; elsewhere the row's item cost must not be above the
   * budget.
   */
  private static boolean isItemDisabled(int pos) {
    byte[] menu;
    if ((menu = (byte[]) backStack.peek())[pos] != 55 && menu != rootMenu) {
      if (menu == specialMenu) {
        if (chapterOpen) {
          return false;
        }
        if (menu[pos] == 31) {
          return true;
        }
      } else {
        if (backStack.contains(specialMenu)) {
          if (budget < -2 * costTable[shopItems[menu[pos] - 36]]) {
            return true;
          }
          return false;
        }
        if (menu == pricedMenu) {
          if (budget < itemCosts[pricedMenu[pos]]) {
            return true;
          }
          return false;
        }
        if (budget < itemCosts[menu[pos]]) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Slot code of the category menu on top: categoryMenus 0 to 3 give 0, 3, 4 and 6, any other menu
   * -1.
   */
  private static byte getSlotCode() {
    byte[] currentMenu = (byte[]) backStack.peek();
    byte[] slotCodes = {0, 3, 4, 6};
    for (int i = 0; i < specialMenu.length + 1; i++) {
      if (categoryMenus[i] == currentMenu) {
        return slotCodes[i];
      }
    }
    return -1;
  }

   /**
    * Runs as a staged loader: on event 0 each call does one step and moves updateScreenIndex on,
    * event 1 draws that index against a total of 10, and event 2 rewinds it.
    */
   private static void handleGameLoadPage(int event, int index) {
      if (event == 0) {
         switch (updateScreenIndex) {
            case 0:
               // Step 0 empties the messages, lines, events, flags and item counts of the previous
               // run.
               entryCursor = 0;
               entryCount = 0;
               penalized = false;
               eventCount = 0;

               for (int i = 0; i < 16; i++) {
                  unlockedFlags[i] = 0;
               }

               for (int i = 0; i < 9; i++) {
                  for (int j = 0; j < 36; j++) {
                     itemUseCounts[i][j] = 0;
                  }
               }

               updateScreenIndex++;
               return;
            case 1:
               // Both branches call loadCharacterNames first because it fills labels, which a new
               // game and a loaded one both need.
               if (slotMode == -1) {
                  loadCharacterNames();
                  // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based) and DAY_OF_MONTH.
                  // resetToNoon then fixes the time of day to 12:00:00.000 and sets gameTime
                  // from it.
                  calendar.set(Calendar.YEAR, 2004);
                  calendar.set(Calendar.MONTH, 6);
                  calendar.set(Calendar.DAY_OF_MONTH, 1);
                  resetToNoon((short) 12, (short) 0);
                  loadRequirementTable();
                  daysLeft = 40;
                  firstScene = true;
                  isHint = 1;
                  direction = 0;
                  isSilent = false;
                  Character.nextTick = 0L;
                  Character.lastTick = 0L;

                  for (byte actor = 1; actor < 9; actor++) {
                     peakSkillLevels[actor] = 0;
                     setSkillLevel(actor, 0);
                  }

                  for (byte i = 0; i < 8; i++) {
                     profileUnlocked[i] = 0;
                  }

                  // Must follow the loop above, which sets every actor's skill level to 0 and would
                  // otherwise overwrite this level.
                  setSkillLevel(2, skillLevels[2] + 10);
                  budget = 150;
                  System.arraycopy(stats, 0, peakStats, 0, stats.length);
                  // Event 4 watches stat 3 against the threshold 50; its row is [4, -2, -1, 50].
                  scheduleEvent(4, gameTime, new short[]{-2, -1, 50});
                  // Event 3 is due at 12:01 of the first day.
                  scheduleEvent(3, timeTodayAt(0, 12, 1), new short[]{0, 0});
                  scheduleEvent(16, gameTime);
                  scheduleEvent(18, gameTime);
                  scheduleEvent(39, gameTime);
                  System.arraycopy(initialStoryFlags, 0, storyFlags, 0, storyFlags.length);
                  // These zeroes must come after the arraycopy, which would otherwise overwrite
                  // them with the values from initialStoryFlags.
                  storyFlags[0] = 0;
                  storyFlags[4] = 0;
                  storyFlags[1] = 0;
                  storyFlags[2] = 0;
                  storyFlags[3] = 0;
                  storyFlags[5] = 0;
                  areaFlags[7] = 0;
                  areaFlags[1] = 0;
                  areaFlags[8] = 0;
                  areaFlags[3] = 0;
                  areaFlags[2] = 1;
                  areaFlags[5] = 1;
                  areaFlags[4] = 1;
                  areaFlags[6] = 1;
                  addEntry(524313, 4, null);
                  addEntry(524313, 5, null);
                  addEntry(524313, 6, null);
                  addEntry(524316, 2, null);
                  addEntry(524316, 4, null);
                  addEntry(524316, 5, null);
                  addEntry(524316, 6, null);
                  // Fresh completion counts; a loaded game reads its own into the array made by
                  // loader step 5.
                  actionCounts = new byte[29];
                  selectedSlot = 0;
                  morningPenaltyDue = true;
                  nightPenaltyDue = true;
               } else {
                  try {
                     loadCharacterNames();
                     // The record is read in exactly the order saveGame writes it; one field out
                     // of place shifts every later field.
                     RecordStore store = RecordStore.openRecordStore("NYNSAV", false);
                     DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                     targetArea = dis.readInt();
                     gameTime = dis.readLong();
                     currentDate.setTime(gameTime);
                     calendar.setTime(currentDate);
                     isSilent = dis.readBoolean();
                     // saveGame writes commandIndex here, so the saved scene becomes the slot to
                     // load.
                     selectedSlot = dis.readInt();
                     chapterOpen = dis.readBoolean();
                     dialogDone = dis.readBoolean();
                     sceneFinished = dis.readBoolean();
                     busy2 = dis.readBoolean();
                     canUpgrade = dis.readBoolean();
                     dirty = dis.readBoolean();
                     meetingReady = dis.readBoolean();
                     firstTrialDone = dis.readBoolean();
                     secondTrialDone = dis.readBoolean();
                     doorReached = dis.readBoolean();
                     daysLeft = dis.readByte();
                     isHint = dis.readByte();
                     direction = dis.readByte();
                     opacity = dis.readByte();
                     worldTheme = dis.readByte();
                     nightPenaltyDue = dis.readBoolean();
                     morningPenaltyDue = dis.readBoolean();
                     isInAction = dis.readBoolean();
                     dis.read(profileUnlocked);
                     Character.caption = dis.readUTF();
                     readShorts(dis, stats);
                     readShorts(dis, peakStats);
                     budget = dis.readShort();
                     dis.read(storyFlags);
                     dis.read(skillLevels);
                     dis.read(peakSkillLevels);
                     dis.read(areaFlags);
                     dis.read(actionCounts);

                     // Byte arrays are filled in place, so each array already has the length used
                     // when it was saved. eventData, entries and entryArgs rows are replaced by
                     // new arrays read from the stream.
                     for (int i = 0; i < itemUseCounts.length; i++) {
                        dis.read(itemUseCounts[i]);
                     }

                     eventCount = dis.readInt();
                     readLongs(dis, eventTimes);

                     for (int i = 0; i < eventData.length; i++) {
                        eventData[i] = readShortArray(dis);
                     }

                     dis.read(unlockedFlags);

                     for (int i = 0; i < entries.length; i++) {
                        entries[i] = readShortArray(dis);
                     }

                     for (int i = 0; i < entryStates.length; i++) {
                        readShorts(dis, entryStates[i]);
                     }

                     readLongs(dis, entryTimes);
                     entryCursor = dis.readInt();
                     readShorts(dis, entryCodes);
                     readShorts(dis, entryTextIds);

                     for (int i = 0; i < entryArgs.length; i++) {
                        entryArgs[i] = readShortArray(dis);
                     }

                     entryCount = dis.readInt();
                     store.closeRecordStore();
                     loadRequirementTable();
                  } catch (Exception e) {
                     // On any failure the step is not advanced, so it is tried again on the next
                     // update.
                     return;
                  }
               }

               updateScreenIndex++;
               return;
            case 2:
               hudVisible = true;
               isTransferring = false;
               // Creates every character from resource 11.
               loadCharacters(11, 2);
               updateScreenIndex++;
               return;
            case 3:
               updateScreenIndex++;
               return;
            case 4:
               // This is the last step and does not advance updateScreenIndex, so replacePage is
               // called again on every event 0 call until event 2 resets the index.
               replacePage(6, true);
               break;
            default:
               break;
         }
         return;
      }
      if (event == 1) {
         fillScreen(0);
         drawProgress(updateScreenIndex, 10, getString(24), 0, 104, true);
         return;
      }
      if (event == 2) {
         updateScreenIndex = 0;
         freeRoam = false;
      }
   }

   /**
    * Fills actorNames from the rows of resource 2, which is loaded only for this copy; more than
    * 10 rows would not fit.
    */
   private static void loadCharacterNames() {
      retainResource(2);
      reloadResources();
      byte[][] strings = (byte[][]) resources[2];
      for (int i = 0; i < strings.length; i++) {
         actorNames[i] = new String(strings[i]);
      }
      releaseResource(2);
      reloadResources();
   }

   /**
    * Frees what a scene holds: resource 1, every scene object, the widgets of the other
    * characters, the command and the room buffer.
    */
   private static void releaseScene() {
      releaseResource(1);
      reloadResources();

      if (sceneObjects != null) {
         for (int i = 0; i < sceneObjects.length; i++) {
            if (sceneObjects[i] != null)
               sceneObjects[i].release();
            sceneObjects[i] = null;
         }
      }
      sceneObjects = null;
      // Every character except player is freed, so the current map's data survives the release.
      for (int i = 0; i < actors.length; i++) {
         Character character;
         if ((character = actors[i]) != player)
            character.releaseWidgets();
      }

      commandBytes = null;
      buffer = null;
      bufferGraphics = null;
      System.gc();
   }

   /**
    * Draws 2-pixel-wide columns, each shifted one pixel vertically from the last, to form a
    * slanted band. With len 10 and isRow true it draws 5 columns from posX to posX+8. When isRow is
    * false the columns span posX-8 to posX, start 4 pixels lower and slant the opposite way.
    */
   private static void drawStripedBar(Graphics g, int color, int size, int posX, int posY, int len, boolean isRow, boolean dir) {
      int step = dir ? -1 : 1;
      int start = isRow ? posX : posX - len + 2;
      int end = isRow ? posX + len : posX + 2;

      if (!isRow) {
         posY += (len >> 1) - 1;
         step = -step;
      }

      g.setColor(color);
      for (int x = start; x < end; x += 2) {
         g.fillRect(x, posY, 2, size);
         posY += step;
      }
   }

   /**
    * len and isRow are passed on, with the slant direction fixed to false and a height of 40.
    */
   private static void drawWallBand(Graphics g, int color, int posX, int posY, int len, boolean isRow) {
      drawStripedBar(g, color, 40, posX - 2, posY + 6, len, isRow, false);
   }

   /**
    * Moves the game clock by the minutes given and sets gameTime from it.
    */
   private static void advanceMinutes(int ignoredDays, int ignoredHours, int minutes) {
      currentDate.setTime(timeAt(0, 0, minutes));
      calendar.setTime(currentDate);
      gameTime = calendar.getTime().getTime();
   }

   /**
    * Example: (0, 1, 30) gives 5400000.
    */
   private static long millisecondsValue(int days, int hours, int minutes) {
      return ((days * 24L + hours) * 60L + minutes) * 60L * 1000L;
   }

   /**
    * Game time plus the given span; gameTime itself does not change.
    */
   private static long timeAt(int days, int hours, int minutes) {
      return gameTime + millisecondsValue(days, hours, minutes);
   }

   // a time of 0 reads the field from the game calendar
   public static int getCalendarField(long ms, int field) {
      if (ms != 0L) {
         tempDate.setTime(ms);
         tempCalendar.setTime(tempDate);
         return tempCalendar.get(field);
      }
      return calendar.get(field);
   }

   /**
    * MM/DD of a time: MONTH field 0 and day 5 give "01/05"; a time of 0 formats the game clock.
    */
   private static String formatDate(long ms) {
      return new StringBuffer().append(zeroPad(getCalendarField(ms, Calendar.MONTH) + 1, 2)).append("/").append(zeroPad(getCalendarField(ms, Calendar.DAY_OF_MONTH), 2)).toString();
   }

   /**
    * Sets the clock to 12:00:00.000 of its current day.
    */
   private static void resetToNoon(short ignoredHour, short ignoredMinute) {
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      currentDate = calendar.getTime();
      gameTime = calendar.getTime().getTime();
   }

   /**
    * Game time of 12:01 today, keeping the current seconds: at 9:30 it adds 3 hours and -29
    * minutes, and at 14:10 the offset is negative.
    */
   private static long timeTodayAt(int ignoredDays, int ignoredHours, int ignoredMinutes) {
      return timeAt(0, 0, 0) + millisecondsValue(0, 12 - getCalendarField(0L, Calendar.HOUR_OF_DAY), 1 - getCalendarField(0L, Calendar.MINUTE));
   }

   /**
    * Example: 14:35 gives 875.
    */
   public static int minutesOfDay() {
      return getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE);
   }

   // zero-pads n to c digits
   private static String zeroPad(int n, int digits) {
      String zeros = new String("0000000000000000");
      String padded;
      // Keeps the last digits characters, so (7, 2) gives "07" and (123, 2) gives "23".
      return (padded = new StringBuffer().append(zeros).append(n).toString()).substring(padded.length() - digits);
   }

   /**
    * Draws title centered in a framed box at 26, 47.
    */
   private static void drawTitleBanner(String title, int posX, int posY, int unused) {
      fillFramedRect(26, 47, 77, 35, 0, 16777215);
      fillFramedRect(27, 48, 73, 31, 1585787, 1585787);

      fontWhite.drawString(graphics, title, 64, 61, 12, 1);
   }

   /**
    * Draws value out of max either as a thin red bar with an optional percent label (compact) or
    * as the talk page's level strip. Compact: pct = value * 100 / max, and the bar is 13 px per
    * started ten percent, so 5 of 10 gives 50% and 78 px, while 0 gives no bar.
    */
   private static void drawProgress(int value, int max, String label, int posx, int posy, boolean compact) {
      int pct = value * 100 / max;
      int fullBlocks = 1 + pct / 10;
      int fullIcons = value / 25;
      int partialIcon = value % 25 / 5;
      if (fullBlocks == 1 && value == 0) {
         fullBlocks = 0;
      }
      if (!compact) {
         graphics.setColor(0);
         graphics.fillRect(posx, posy - 3, 128, 11);
         graphics.fillRect(posx, posy - 11, 20, 19);
         graphics.setColor(2718084);
         graphics.fillRect(posx + 20, posy - 2, 128, 9);
         graphics.setColor(5939852);
         graphics.fillRect(posx, posy - 10, 18, 17);
         // Icon of the current partner, frame 28 + activeIndex - 1.
         iconSprite.drawFrame(graphics, 28 + activeIndex - 1, posx + 3, posy + 5, 0);
         // Five icons of 25 levels each: value 60 shows two full icons, frame 24 for the third (60
         // % 25 / 5 is 2) and empty ones after.
         for (int slot = 0; slot < 5; slot++) {
            if (slot < fullIcons) iconSprite.drawFrame(graphics, 27, posx + 12 * slot + 60, posy + 6, 0);
            else if (slot == fullIcons) iconSprite.drawFrame(graphics, 22 + partialIcon, posx + 12 * slot + 60, posy + 6, 0);
            else iconSprite.drawFrame(graphics, 22, posx + 12 * slot + 60, posy + 6, 0);
         }
      } else {
         graphics.setColor(16711680);
         graphics.fillRect(posx, posy, fullBlocks * 13, 1);
      }
      if (label != null && compact) {
         fontWhite.drawString(graphics, new StringBuffer().append(label).append(": ").append(pct).append("%").toString(), 64, posy - 5, 12, 1);
      }
   }

   /**
    * Icon frames 17 and 18 at the bottom center.
    */
   private static void drawArrows(boolean up, boolean down) {
      if (up) {
         iconSprite.drawFrame(graphics, 17, 65, 126, 0);
      }

      if (down) {
         iconSprite.drawFrame(graphics, 18, 59, 126, 0);
      }
   }

   /**
    * 15 means no label. leftLabel is drawn at the left edge and rightLabel right-aligned at the
    * right edge.
    */
   private static void drawSoftKeys(TextRenderer font, int rightLabel, int leftLabel) {
      if (leftLabel != 15)
         font.drawString(graphics, softkeyLabels[leftLabel], 2, 127, 0, 0);
      if (rightLabel != 15)
         font.drawString(graphics, softkeyLabels[rightLabel], 127, 127, 0, 8);
   }

   /**
    * The second fill is 2 px smaller at the same origin, so the borderColor border shows only on the right
    * and bottom.
    */
   private static void fillFramedRect(int x, int y, int width, int height, int borderColor, int fillColor) {
      graphics.setColor(borderColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width - 2, height - 2);
   }

   /**
    * Counts occurrences of ch, such as '|' title breaks or backslash option marks.
    */
   private static int countChar(String s, int ch) {
      int count = 0;
      for (int i = 0; i <= s.length() - 1; i++) {
         if (s.charAt(i) == ch)
            count++;
      }
      return count;
   }

   /**
    * Draws a framed menu or text box. The title may span lines split by '|'; height -1 sizes the
    * box to the list, y -1 centers it, x -10 widens it past the screen edges, and any other
    * negative x becomes 5. Only the page of rows holding selectedIdx is drawn, with arrows when
    * more pages exist.
    */
   private static void drawMenu(String title, String[] list, int selectedIdx, int x, int y, int height, int unused, boolean unusedBool) {
      int titleLines = title != null ? 1 + countChar(title, '|') : 0;
      int titleHeight = 1 + titleLines * 9;
      if (height < 0) {
         // Auto height is 9 px per row plus the title: 2 rows and a one-line title give 5 + 18 +
         // 10 = 33.
         height = 5 + list.length * 9 + titleHeight;
      }
      if (x < 0) {
         if (x != -10)
            x = 5;
      }
      if (y < 0) {
         y = 128 - height >> 1;
      }
      graphics.setColor(0);
      graphics.fillRect(x + 4, y + 1, 128 - 2 * (x + 2) + 1, height);
      graphics.setColor(16777215);
      graphics.fillRect(x + 1, y, 128 - (x << 1) - 2, height - 1);
      graphics.setColor(1585787);
      if (x == -10) {
         graphics.fillRect(x, y + titleHeight, 128 - (x << 1), height - titleHeight - 2);
      } else {
         graphics.fillRect(x + 2, y + titleHeight, 128 - 2 * (x + 2), height - titleHeight - 2);
      }
      y += 9;
      if (title != null) {
         fontBlack.drawString(graphics, title, 64, y, 7, 1);
         y += 10 * titleLines;
      }

      y -= 7;
      if (list != null) {
         height -= titleHeight + 2;
         int rowHeight = 8;
         int rowWidth = 128 - 2 * (x + 2);
         int rowY = y;
         int rowX = x + 2;
         // Rows per page from the box height: height 121 with a one-line title leaves 109 px, 13
         // rows.
         int perPage = height / rowHeight;
         // Rounds up: 14 rows at 13 per page give 2 pages.
         int pageCount = list.length / perPage + (perPage * (list.length / perPage) < list.length ? 1 : 0);
         int page = selectedIdx / perPage;
         int item = page * perPage;
         int end;

         graphics.setColor(3172793);
         for (end = Math.min(item + perPage, list.length); item < end; rowY += rowHeight) {
            if (item == selectedIdx) {
               graphics.fillRect(rowX, rowY + 1, rowWidth, rowHeight);
            }
            // On the title page the row equal to string 589966 is drawn in red.
            if (pageStack[stackTop] == 1 && list[item].equals(getString(589966))) {
               fontRed.drawString(graphics, list[item], 64, rowY + 5 + 3, 0, 1);
               // animTick % 4 < 2 makes the icon visible for 2 frames and hidden for 2.
               if (firstRun && animTick % 4L < 2L)
                  iconSprite.drawFrame(graphics, 41, 106, rowY + 5 + 4, 0);
            } else {
               (doneFlags != null && doneFlags[item] ? fontLight : fontWhite).drawString(graphics, list[item], 64, rowY + 5 + 3, 0, 1);
            }
            item++;
         }
         graphics.setColor(16711680);
         drawArrows(page > 0, page < pageCount - 1);
      }
   }

   /**
    * Maps each code to its label in list, so indexes are menu codes and not positions.
    */
   private static void drawMenuIndexed(String title, String[] list, byte[] indexes, int selectedIdx, int x, int y, int height, int unused) {
      String[] rowLabels = new String[indexes.length];

      for (int i = 0; i < indexes.length; i++)
         rowLabels[i] = list[indexes[i]];

      drawMenu(title, rowLabels, selectedIdx, x, y, height, unused, false);
   }

   // returns the chosen entry, -1 on cancel, -2 while nothing was chosen
   private static int handleMenuKeys(int itemCount) {
      // Up and down wrap around: up from row 0 of 5 goes to row 4.
      if (hasFlag(131076)) {
         menuCursor = menuCursor - 1;
         if (menuCursor < 0)
            menuCursor = itemCount - 1;
      } else if (hasFlag(1048832)) {
         menuCursor = menuCursor + 1;
         if (menuCursor >= itemCount)
            menuCursor = 0;
      } else if (hasFlag(2129952)) {
         // Title code 3 and pause menu row 4 are the sound switch, so select toggles it here.
         if (pageStack[stackTop] == 1 && titleMenuCodes[menuCursor] == 3 || pageStack[stackTop] == 13 && menuCursor == 4) {
            // Music is stopped while soundOn is still true, before the flag flips.
            if (soundOn) {
               stopSound();
            }
            soundOn = !soundOn;
         }

         // Sound 2 plays after the switch, so it is heard only when sound ends up on.
         playSound(2);
         return menuCursor;
      } else if (hasFlag(16384)) {
         return -1;
      }
      return -2;
   }

   /**
    * Blacks out the soft key line, the bottom 9 pixels.
    */
   private static void clearStatusBar() {
      graphics.setColor(0);
      graphics.fillRect(0, 119, 128, 9);
   }

   /**
    * Draws the clock in 12-hour form with an AM or PM icon, the day and date, the money and the
    * message indicator; the first three only while hudVisible. offsetY shifts the top line.
    */
   private static void drawHud(TextRenderer font, boolean unused, boolean showDate, boolean unused0, boolean showNotifier, int offsetY) {
      if (pageStack[stackTop] != 13) {
         graphics.setColor(0);
         // Outside the pause menu the bottom strip is cleared first.
         graphics.fillRect(0, 115, 128, 13);
      }
      if (hudVisible) {
         font.drawString(graphics, new StringBuffer().append(zeroPad(getCalendarField(0L, Calendar.HOUR), 2)).append(":").append(zeroPad(getCalendarField(0L, Calendar.MINUTE), 2)).toString(), 120, 31 + offsetY, 4, 24);
         iconSprite.drawFrame(graphics, getCalendarField(0L, Calendar.AM_PM) == 0 ? 14 : 15, 120, 31 + offsetY, 0);
      }
      if (showDate) {
         if (hudVisible) {
            font.drawString(graphics, dayNames[getCalendarField(0L, Calendar.DAY_OF_WEEK) - 1], 62, 31 + offsetY, 0, 24);
            font.drawString(graphics, formatDate(0L), 89, 31 + offsetY, 0, 24);
         }
      }
      if (hudVisible) {
         font.drawString(graphics, new StringBuffer().append("$").append(budget).toString(), 5, 31 + offsetY, 0, 20);
      }
      if (showNotifier && !active) {
         int pending = countUnreadEntries();
         if (pageStack[stackTop] != 36 && pageStack[stackTop] != 11 && !closeAfterDialog) {
            // Sound 3 plays only when the sprite switches from sequence 0 to 1, so it plays once
            // each time pending events appear. Screens 36 and 11 and a dialog that closes its page force the
            // sprite back to sequence 0.
            if (pending != 0 && messageIcon.sequenceIndex == 0 && !actionInProgress) {
               messageIcon.setSequence(1);
               playSound(3);
            } else if (pending == 0 && messageIcon.sequenceIndex == 1) {
               messageIcon.setSequence(0);
            }
         } else {
            messageIcon.setSequence(0);
         }
         // Placed at the bottom right and advanced after painting.
         messageIcon.setPosition(110, 128);
         messageIcon.paint(graphics);
         messageIcon.advance();
      }
   }

    /**
     * Capped at 20 entries. actorIndex is cut to a byte, so findEntry matches only codes in
     * -128..127.
     */
    private static void addEntry(int textId, int actorIndex, short[] args) {
        if(entryCount >= 20) return;
        entryCodes[entryCount] = (byte)actorIndex;
        entryTextIds[entryCount] = (short)textId;
        entryArgs[entryCount] = args;
        ++entryCount;
    }

    /**
     * Queues a dialogue line and adds a message with the same text and a target, replacing older
     * messages of that target; the new message starts as read (1) instead of new (0).
     */
    private static void addEntryWithTarget(int textId, int kind, int target, short[] args) {
        addEntry(textId, kind, null);
        replaceEntry(textId, kind, target, null);
        if(entryStates[entryCursor - 1][0] == 0) {
            entryStates[entryCursor - 1][0] = 1;
        }
    }

    /**
     * Oldest queued line for the actor code, or -1.
     */
    private static int findEntry(int actorIndex) {
        for(int i = 0; i < entryCount; ++i) {
            if(entryCodes[i] == actorIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds an event due at time; its row is the type followed by args. Beyond 80 events the call
     * is ignored.
     */
    private static void scheduleEvent(int type, long time, short[] args) {
        if(eventCount >= 80) return;
            eventData[eventCount] = new short[args.length + 1];
            System.arraycopy(args, 0, eventData[eventCount], 1, args.length);
            eventData[eventCount][0] = (short)type;
            eventTimes[eventCount] = time;
            ++eventCount;
    }

    /**
     * Moves the last event into the freed slot, so removal is constant time but entry order is not
     * kept.
     */
    private static void removeEvent(int eventIndex) {
        eventData[eventIndex] = eventData[--eventCount];
        eventTimes[eventIndex] = eventTimes[eventCount];
    }

    /**
     * Removes every message with the same target, then adds the new one; walking down keeps the
     * remaining indexes valid while removeEntry shifts later slots.
     */
    private static void replaceEntry(int textId, int kind, int target, short[] args) {

        for(int i = entryCursor - 1; i >= 0; --i) {
            if(entryStates[i][3] != -1 && entryStates[i][3] == target) {
                removeEntry(i);
            }
        }

        pushEntry(textId, kind, -1, target, args);
    }

    /**
     * Targets of 16 or more are ignored. Once 30 entries exist, the oldest is dropped first.
     * entries holds {textId, kind, args...} and entryStates holds {flag, extra, -1, target}.
     */
    private static void pushEntry(int textId, int kind, int extra, int target, short[] args) {
        if(target >= 16) {
            return;
        } else {
            if(entryCursor >= 30) {
                removeEntry(0);
            }

            int slot = entryCursor;

            int argCount = args == null?0:args.length;
                entries[slot] = new short[argCount + 2];
                if(argCount != 0) {
                    System.arraycopy(args, 0, entries[slot], 2, argCount);
                }

                entries[slot][0] = (short)textId;
                entries[slot][1] = (short)kind;
                entryStates[slot][0] = 0;
                entryStates[slot][1] = (short)extra;
                entryStates[slot][2] = -1;
                entryStates[slot][3] = (short)target;
                entryTimes[slot] = gameTime;
                entryCursor++;
        }
    }

    /**
     * Shifts later messages down by one. Shifting leaves the last two slots sharing one state
     * array, so the freed last slot gets a fresh one; its entries and entryTimes values stay until
     * the next push overwrites them.
     */
    private static void removeEntry(int entryIndex) {
        for(int i = entryIndex + 1; i < entryCursor; ++i) {
            entries[i - 1] = entries[i];
            entryStates[i - 1] = entryStates[i];
            entryTimes[i - 1] = entryTimes[i];
        }

        entryStates[entryCursor - 1] = new short[4];
        entryCursor--;
    }

    /**
     * Walks from the newest entry and returns the slot of the listIndex-th one that has a target.
     * If fewer exist, it returns their count rather than a slot.
     */
    private static int indexOfActiveEntry(int listIndex) {
        int seen = 0;

        for(int slot = entryCursor - 1; slot >= 0; --slot) {
            if(entryStates[slot][3] != -1) {
                if(seen == listIndex) {
                    return slot;
                }

                ++seen;
            }
        }

        return seen;
    }

    /**
     * Messages still in state 0; the HUD indicator turns on while any exist.
     */
    private static int countUnreadEntries() {
        int count = 0;
        for(int i = 0; i < entryCursor; ++i) {
            if(entryStates[i][0] == 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Fills a template: each '%' and the character after it are replaced, and other text is
     * copied. Codes with arguments read args from argStart on, one short each and four for 't', so
     * the template decides how many are used; unknown codes print nothing.
     */
    private static String formatMessage(String template, int actorIndex, short[] args, int argStart) {
        StringBuffer result = new StringBuffer();
        int segmentStart = 0;

        int argPos = argStart;

        for(int pos = 0; pos < template.length(); ++pos) {
            if(template.charAt(pos) == '%') {
                result.append(template.substring(segmentStart, pos));
                ++pos;    //equal to the next position in the string.
                char code;

                switch(code = template.charAt(pos)) {
                    case '-':
                        result.append("------------");
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                        // Digits '1'..'8' minus 48 give actorNames[1..8].
                        result.append(actorNames[-48 + code]);
                        break;
                    default:
                        break;
                    case 'D':
						result.append(dayNames[args[argPos++]]);
						break;
					case 'G':
						result.append("''");
						break;
					case 'L':
						int stringId;
						switch(args[argPos++]) {
							case 2:
							case 7:
								stringId = 524330;
								break;
							case 3:
							case 6:
								stringId = 524331;
								break;
							case 4:
							case 8:
								stringId = 524332;
								break;
							case 5:
							default:
								stringId = 524333;
						}

						result.append(formatMessage(loadString(stringId), 0, null, 0));
						break;
                    case 'Q':
                        result.append(getString(7));
                        break;
                    case 'b':
                        result.append(statNames[actorStatIndex[actorIndex]]);
                        break;
                    case 'c':
                        result.append(actorNames[actorIndex]);
                        break;
                    case 'd':
						result.append(args[argPos++]);
						break;
                    case 'f':
                    case 'g':
                    case 'h':
                    case 'i':
                    case 'j':
                        // 'f' to 'j' minus 100 give itemNames2[2] to [6].
                        result.append(itemNames2[code - 100]);
                        break;
                    case 'l':
                        result.append(itemNames2[args[argPos++]]);
                        break;
                    case 'm':
                        result.append(Character.caption);
                        break;
                    case 'n':
						result.append(actorNames[args[argPos++]]);
						break;
                    case 'o':
                    case 'p':
                    case 'q':
                    case 'r':
                        // Letters 'o'..'r' minus 111 give statNames[0..3].
                        result.append(statNames[-111 + code]);
                        break;
                    case 's':
						result.append(statNames[args[argPos++]]);
						break;
                    case 't':
                        // Four shorts make a 64-bit time, high part first.
                        long date = ((args[argPos++] & 65535L) << 48) //
                					| ((args[argPos++] & 65535L) << 32) //
                					| ((args[argPos++] & 65535L) << 16) //
                					| (args[argPos++] & 65535L);


                        result.append(dayNames[getCalendarField(date, Calendar.DAY_OF_WEEK) - 1] //
                					+ " " //
                					+ monthNames[getCalendarField(date, Calendar.MONTH)] //
                					+ " " //
                					+ getCalendarField(date, Calendar.DAY_OF_MONTH));
                        break;
                    case 'z':
                        // 'z' picks one of two strings by whether activeIndex equals direction.
                        result.append(loadString(activeIndex == direction?524326:524327));
                }

                segmentStart = pos + 1;
            }
        }

        // Text after the last code.
        result.append(template.substring(segmentStart, template.length()));
        return result.toString();
    }

    /**
     * Returns {gameTime, isSilent as 1 or 0}, skipping the leading int. Any failure, such as a
     * missing store or a short record, gives null.
     */
    private static long[] loadSaveData() {
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("NYNSAV", false)).getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            long[] result = new long[2];
            in.readInt();
            result[0] = in.readLong();
            result[1] = in.readBoolean()?1L:0L;
            store.closeRecordStore();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The delete is retried until it throws, so no store of this name is left before a new one is
     * written. With writeSave false this only erases the save. A failed write closes the store and
     * throws, so that page 27 shows its failure text.
     */
    private static void saveGame(boolean writeSave) {
        boolean deleted;
        do {
            deleted = false;

            try {
                RecordStore.deleteRecordStore("NYNSAV");
                deleted = true;
            } catch (Exception e) {
                ;
            }
        } while(deleted);

        System.gc();
        if(writeSave) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("NYNSAV", true);
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream out;

				(out = new DataOutputStream(bytesOut)).writeInt(targetArea);
				out.writeLong(gameTime);
				out.writeBoolean(isSilent);
				// The loaded scene slot is written here; handleGameLoadPage reads it into
				// selectedSlot.
				out.writeInt(commandIndex);
				out.writeBoolean(chapterOpen);
				out.writeBoolean(dialogDone);
				out.writeBoolean(sceneFinished);
				out.writeBoolean(busy2);
				out.writeBoolean(canUpgrade);
				out.writeBoolean(dirty);
				out.writeBoolean(meetingReady);
				out.writeBoolean(firstTrialDone);
				out.writeBoolean(secondTrialDone);
				out.writeBoolean(doorReached);
				out.writeByte(daysLeft);
				out.writeByte(isHint);
				out.writeByte(direction);
				out.writeByte(opacity);
				out.writeByte(worldTheme);
				out.writeBoolean(nightPenaltyDue);
				out.writeBoolean(morningPenaltyDue);
				out.writeBoolean(isInAction);
				out.write(profileUnlocked);
				out.writeUTF(Character.caption);
				writeShorts(out, stats);
				writeShorts(out, peakStats);
				out.writeShort(budget);
				out.write(storyFlags);
				out.write(skillLevels);
				out.write(peakSkillLevels);
				out.write(areaFlags);
				out.write(actionCounts);
            	
                int i;
                for(i = 0; i < itemUseCounts.length; ++i) {
					out.write(itemUseCounts[i]);
				}

				// Every event, message and line slot is written, used or not, so the record layout
				// depends only on the array lengths.
				out.writeInt(eventCount);
				writeLongs(out, eventTimes);

				for(i = 0; i < eventData.length; ++i) {
					writeShortArray(out, eventData[i]);
				}

				out.write(unlockedFlags);

				for(i = 0; i < entries.length; ++i) {
					writeShortArray(out, entries[i]);
				}

				for(i = 0; i < entryStates.length; ++i) {
					writeShorts(out, entryStates[i]);
				}

				writeLongs(out, entryTimes);
				out.writeInt(entryCursor);
				writeShorts(out, entryCodes);
				writeShorts(out, entryTextIds);

				for(i = 0; i < entryArgs.length; ++i) {
					writeShortArray(out, entryArgs[i]);
				}

				out.writeInt(entryCount);
                byte[] data = bytesOut.toByteArray();
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                try { store.closeRecordStore(); } catch (Exception e2) { }
                throw new RuntimeException(e.toString());
            }
        }

        System.gc();
    }

    /**
     * No length is written; the reader must use an array of the same length.
     */
    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }

    }

    /**
     * Fills the array in place with as many shorts as it holds.
     */
    private static void readShorts(DataInputStream in, short[] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }

    }

    private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            out.writeLong(values[i]);
        }

    }

    private static void readLongs(DataInputStream in, long[] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            values[i] = in.readLong();
        }

    }

    /**
     * Writes an int length, or -1 for null, then the shorts; readShortArray reads the same form
     * back.
     */
    private static void writeShortArray(DataOutputStream out, short[] values) throws IOException {
        if(values == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(values.length);
            writeShorts(out, values);
      }
    }

    private static short[] readShortArray(DataInputStream in) throws IOException {
        int length;
        if((length = in.readInt()) == -1) {
            return null;
        }
        short[] values = new short[length];
        readShorts(in, values);
        return values;
    }

    
    /**
     * The high 16 bits pick the resource and the low 16 bits its row, so 65537 is row 1 of
     * resource 1; that resource must be retained and loaded first.
     */
    private static String getString(int stringIndex) {
        return new String(((byte[][])resources[stringIndex >>> 16])[stringIndex & '\uffff']);
    }

    /**
     * Reads 7 bits per byte, most significant group first, while the high bit is set: bytes 0x81
     * 0x05 give 133. A read error ends it with the bits read so far.
     */
    private static int readVarInt(DataInputStream in) {
        int value = 0;

        byte b;
        try {
            do {
                b = in.readByte();
                value = value << 7 | b & 127;
            } while(b < 0);
        } catch (Exception e) {
            ;
        }

        return value;
    }

    /**
     * Marks a resource as requested: an unloaded one becomes a pending load, and a loaded one
     * waiting to be freed is kept. Nothing is read until reloadResources runs.
     */
    private static void retainResource(int index) {
        if((flagBits[index] & 1) == 0) {
            flagBits[index] = (byte)(flagBits[index] | 1);
            if((flagBits[index] & 2) == 0) {
                pendingLoads++;
            } else {
                pendingFrees--;
            }

            if(loadPhase == 1) {
                loadPhase = 2;
            }
        }

    }

    /**
     * Undoes a request: a loaded resource becomes a pending free, and an unloaded one stops being
     * a pending load.
     */
    private static void releaseResource(int index) {
        if((flagBits[index] & 1) != 0) {
            flagBits[index] = (byte)(flagBits[index] & -2);
            if((flagBits[index] & 2) != 0) {
                pendingFrees++;
            } else {
                pendingLoads--;
            }

            if(loadPhase == 1) {
                loadPhase = 2;
            }
        }

    }


    /**
     * flagBits bit 0 means requested and bit 1 means loaded. pendingLoads counts requested entries
     * that are not loaded, and pendingFrees counts loaded entries that are not requested.
     * loadPhase is 3 while freeing, 4 while loading and 1 when done.
     */
    private static void reloadResources() {
        loadPhase = 3;

        // This loop stops only through the counter, so pendingFrees must equal the number of
        // entries whose low two bits are exactly 2.
        for(int i = 0; pendingFrees > 0; ++i) {
            if((flagBits[i] & 3) == 2) {
                resources[i] = null;
                flagBits[i] = (byte)(flagBits[i] & -3);
                pendingFrees--;
            }
        }

        System.gc();
        loadPhase = 4;
        int index = 0;
        if(pendingLoads > 0) {
            try {
                // The packed file is read from its start each time; its records come in resource
                // index order, each starting with a varint length.
                DataInputStream dataIn = new DataInputStream("".getClass().getResourceAsStream("/0"));

                while(pendingLoads > 0) {
                    int resLen = readVarInt(dataIn);
                    // A requested and unloaded record is read; any other is skipped by its length.
                    if((flagBits[index] & 3) == 1) {

                        switch(dataIn.readUnsignedByte()) {
                            // Type 0: raw bytes, the length minus the type byte.
                            case 0:
                                int offset = 0;
                                byte[] bytes = new byte[resLen - 1];
                                int readLength;
                                while(offset < bytes.length && (readLength = dataIn.read(bytes, offset, bytes.length - offset)) != -1) {
                                    offset += readLength;
                                }

                                resources[index] = bytes;
                                break;
                            // Type 3: a varint count of blobs, each with its own varint length.
                            case 3:
                                byte[][] nestedResources = new byte[readVarInt(dataIn)][];

                                for(int nestedIndex = 0; nestedIndex < nestedResources.length; ++nestedIndex) {
                                    byte[] blob = new byte[readVarInt(dataIn)];
                                    int blobOffset = 0;

                                    int blobReadLength;
                                    while(blobOffset < blob.length && (blobReadLength = dataIn.read(blob, blobOffset, blob.length - blobOffset)) != -1) {
                                        blobOffset += blobReadLength;
                                    }

                                    nestedResources[nestedIndex] = blob;
                                }

                                resources[index] = nestedResources;
                        }

                        // Sets the loaded bit together with bit 2.
                        flagBits[index] = (byte)(flagBits[index] | 6);
                        pendingLoads--;
                        System.gc();
                        Thread.yield();
                    } else {
                        int skipped = 0;

                        int skipCount;
                        while(skipped < resLen) {
                            if((skipCount = (int)dataIn.skip(resLen - skipped)) >= 0) {
                                skipped += skipCount;
                            }
                        }
                    }

                    ++index;
                }

                dataIn.close();
                System.gc();
            } catch (Exception e) {
                ;
            }
        }

        loadPhase = 1;
    }

    /**
     * Sets full screen, loads the splash and the clips and starts at page 0; the splash time
     * counts from here.
     */
    public GameCanvas() {
		super.setFullScreenMode(true); 
		splashImage = loadImage(1049496); 
		loadSounds(); 
		sound = new Sound(soundClips[0], 1); 
		startTime = System.currentTimeMillis(); 
		FontData.closeAll(); 
		loadStep = 0; 
		pushPage(0);
    }

    /**
     * Creates an image from the bytes of a resource buffer.
     */
    private static Image loadImage(int resourceId) {
        FontData data;
        (data = FontData.load(resourceId)).loadBuffer();
        byte[] bytes;
        return Image.createImage(bytes = data.buffer, 0, bytes.length);
    }

    /**
     * Resumes; the first paint after it skips its draw pass.
     */
    public final void showNotify() {
        paused = false;
        skipPaintPass = true;
    }

    /**
     * The page on top of pageStack decides which per-page state is reset. paused stays true
     * until showNotify, which pauses both paint and the loop in run.
     */
    public final void hideNotify() {
        paused = true;
        if(pageStack[stackTop] == 9 || pageStack[stackTop] == 11 || pageStack[stackTop] == 12 || pageStack[stackTop] == 33 || pageStack[stackTop] == 1) {
            fullRedraw = true;
        }

        if(pageStack[stackTop] == 36) {
            // The message list gets the pause menu over it when the game is hidden.
            pushPage(13);
        }

        // Pages 33, 1, 31 and 41 come back on row 1, every other page on row 0.
        menuCursor = pageStack[stackTop] != 33 && pageStack[stackTop] != 1 && pageStack[stackTop] != 31 && pageStack[stackTop] != 41?0:1;
        if(pageStack[stackTop] == 13) {
        	textOffset = 0;
        }

        if(pageStack[stackTop] == 1 || pageStack[stackTop] == 31) {
            titleMenuCursor = 1;
        }

        needsRedraw = true;
        statusPanelDirty = true;
        stopSound();
    }

    /**
     * One frame: takes new key presses, updates the top page, draws it unless a page change
     * happened, then does the key and cheat bookkeeping.
     */
    public final void paint(Graphics g) {
        if(paused) return;
        // New presses are keys down now but not at the previous paint: holding '5' gives bit 5 on
        // the first paint and 0 after.
        pressedKeys = ~keyState & keys;
        keyState = keys;
        flags = clicks;
        clicks = 0;
        painting = true;
        if(fullRedraw) {
            dispatchPage(stackTop, pageStack[stackTop], 4);
            }

        int i;

        for(i = 0; i < drawCount; ++i) {
            // The draw list is emptied each frame; the room fills it again.
            drawList[i] = null;
        }

        drawCount = 0;
        graphics = g;
        dispatchPage(stackTop, pageStack[stackTop], 0);
        if(skipPaintPass) {
            skipPaintPass = false;
        } else {
            // Pages from 38 up, except 41, do their drawing during the update, so they get no draw
            // event.
            if(pageStack[stackTop] < 38 || pageStack[stackTop] == 41) {
				dispatchPage(stackTop, pageStack[stackTop], 1);
			}
        }

        // A key released before this frame saw it is cleared only now, after it counted as pressed
        // once.
        if(keysReleased != 0) {
			keys = 0;
		}

        keysReleased = 0;
        ++animTick;
        ++paintCount;
        fullRedraw = false;
        if(lastClickMask == cheatKeyMasks[cheatStep]) {
            if(cheatStep >= 3) {
                cheatOn = !cheatOn;
                cheatStep = 0;
            }
        } else {
            cheatStep = 0;
        }

        if(cheatOn) {
            g.setColor(65280);
            g.drawString("cheat!", 125, 110, Graphics.TOP | Graphics.RIGHT);
        }

        painting = false;
        }

    /**
     * Loops until running is false: measures frameDelta, repaints and waits for the paint, hands
     * over a pending request, then sleeps 5 ms. When the loop ends the app is destroyed.
     */
    public final void run() {
        running = true;
        lastTime = System.currentTimeMillis();

        try {
            while(running) {
                if(!paused) {
                    long now;
                    frameDelta = (int)((now = System.currentTimeMillis()) - lastTime);
                    lastTime = now;
                    if(!painting && !paused) {
                        GameCanvas.this.repaint();
                        GameCanvas.this.serviceRepaints();
                    }

                    if(pendingRequest != null) {
                        running = false;
                        GloftPSNI.instance.platformRequest(pendingRequest);
                    }

                    Thread.sleep(5L);
                    }
            }
        } catch (Exception e) {
            ;
        }

        GloftPSNI.instance.destroyApp(true);
    }

    // Runs one event on the page at the given stack index: 0 updates, 1 paints, 2 opens and 3 closes it.
    private static void dispatchPage(int index, int page, int event) {
        FontData.closeAll();
        // An index outside the stack does nothing, such as index - 1 below the base page.
        if (index >= 0 && index <= stackTop) {
            // The page id is taken from pageStack at index.
            dispatch: switch (pageStack[index]) {
                case 0:
                    if (event == 1) {
                        if (splashImage != null) {
                            fillScreen(0);
                            graphics.drawImage(splashImage, 17, 52, 0);
                        }
                        if (loadStep == 1) {
                            loadFont(2);
                        }
                        loadStep++;
                        // loadStep grows once per paint and is checked after the increment. The
                        // splash therefore stays for at least 2 seconds and at least three paints,
                        // and font 2 is loaded on the second paint.
                        if (System.currentTimeMillis() - startTime > 2000L && loadStep > 2) {
                            splashImage = null;
                            System.gc();
                            loadStep = 0;
                            // setCurrentPage swaps the top page without enter events; page 38 does
                            // its work through loadStep.
                            setCurrentPage(38);
                            return;
                        }
                    }
                    break;
                case 1:
                    handleMainMenuPage(event, index);
                    return;
                case 2:
                    // Page 2, the new-game intro text: select erases the save and resets the stack
                    // to the game load page in new-game mode, back closes it.
                    if (event == 0) {
                        handleKeys();
                        if (hasFlag(2129952)) {
                            // The slot page opens in mode -1 after progress is saved with false.
                            // The title's highlight sweep starts again at 0.
                            slotMode = -1;
                            playSound(2);
                            saveGame(false);
                            sweepPos = 0;
                            resetToPage(30, true);
                            break;
                        }
                        if (hasFlag(16384)) {
                            popPage(true);
                            break;
                        }
                    } else if (event == 1) {
                        if (needsRedraw) {
                            graphics.setClip(0, 0, 128, 128);
                            drawStatusBar();
                            drawTextPage();
                            drawSoftKeys(fontWhite, 1, 0);
                            break;
                        }
                    } else {
                        if (event == 2) {
                            setTitleAndText(getString(458753), getString(458755));
                            // A new game starts with stat 0 at 70, the other three at 5, and a
                            // budget of 150.
                            stats[0] = 70;
                            stats[1] = 5;
                            stats[3] = 5;
                            stats[2] = 5;
                            budget = 150;
                            dialogDone = false;
                            targetArea = -1;
                            Character.caption = getString(458752);
                            break;
                        }
                        if (event == 3) {
                            detailText = null;
                        }
                    }
                    return;
                case 4:
                case 5:
                    handleAboutPage(event);
                    return;
                case 6:
                    handleGamePage(event, index);
                    return;
                case 9:
                    handleRoomPage(event, index);
                    return;
                case 10:
                    handleSceneLoadPage(event, index);
                    return;
                case 11:
                    handleActionPage(event, index);
                    return;
                case 12:
                    handleTalkPage(event, index);
                    return;
                case 13:
                    handlePauseMenuPage(event, index);
                    return;
                case 16:
                    handleHelpPage(event);
                    return;
                case 17:
                    // Page 17, one message. Select closes it together with the list and the pause
                    // menu beneath (three pops); back closes only it.
                    if (event == 0) {
                        handleKeys();
                        if (choosingOption) {
                            // Keys are ignored while nextPageOffset is not -1. The choice is clamped to
                            // the range 0 to optionCount - 1.
                            if (nextPageOffset == -1) {
                                if (hasFlag(2129952)) {
                                    entryStates[entryIndex][2] = (short) optionIndex;
                                    choosingOption = false;
                                    popPage(true);
                                    popPage(true);
                                    popPage(true);
                                    break;
                                }
                                // Mask 262160 is key '4' with code -3, and 524352 below is key '6'
                                // with code -4; they move the choice.
                                if (hasFlag(262160) && optionIndex > 0) {
                                    optionIndex--;
                                    break;
                                }
                                if (hasFlag(524352) && optionIndex < optionCount - 1) {
                                    optionIndex++;
                                    break;
                                }
                            }
                        } else {
                            if (hasFlag(2129952)) {
                                popPage(true);
                                popPage(true);
                                popPage(true);
                                break;
                            }
                            if (hasFlag(16384)) {
                                popPage(true);
                                break;
                            }
                        }
                    } else {
                        if (event == 1) {
                            drawTextPage();
                            if (choosingOption) {
                                drawSoftKeys(fontWhite, 15, 3);
                            } else {
                                drawSoftKeys(fontWhite, 1, 2);
                            }
                            drawStatusBar();
                            break;
                        }
                        if (event == 2) {
                            // Rows map to slots the same way as on the list page.
                            entryIndex = alertActive ? indexOfActiveEntry(chosenRow) : entryCursor - 1 - chosenRow;
                            // Title is the actor name and date; the text is the entry's string
                            // filled with its stored arguments, which start at index 2.
                            setTitleAndText(new StringBuffer().append(actorNames[entries[entryIndex][1]]).append(" ")
                                    .append(formatDate(entryTimes[entryIndex])).toString(),
                                    formatMessage(loadString(entries[entryIndex][0]), entries[entryIndex][1],
                                            entries[entryIndex], 2));
                            if (entryStates[entryIndex][0] == 0) {
                                // Opening a new message marks it read.
                                entryStates[entryIndex][0] = 1;
                            }
                            // A message with an extra value and no answer yet asks for a choice.
                            if (entryStates[entryIndex][1] != -1 && entryStates[entryIndex][2] == -1) {
                                choosingOption = true;
                                optionIndex = 0;
                                // The number of choices equals the number of backslash (92) marks in
                                // detailText.
                                optionCount = countChar(detailText, 92);
                            }
                        }
                    }
                    return;
                // Page 27, saving. State -1 asks to save, 0 offers the day-end options, 1 writes,
                // and 2 or 3 show success or failure for 2000 ms.
                case 27:
                    if (event == 0) {
                        if (index == stackTop) {
                            saveTimer -= frameDelta;
                            switch (saveState) {
                                case -1:
                                    if (needsRedraw) {
                                        dispatchPage(index - 1, pageStack[index - 1], 0);
                                    }
                                    switch (handleMenuKeys(2)) {
                                        case -1:
                                        case 1:
                                            popPage(true);
                                            break;
                                        case 0:
                                            // Confirming from state -1 goes straight to writing.
                                            saveState += 2;
                                            break dispatch;
                                        default:
                                            break;
                                    }
                                    break;
                                case 0:
                                    if (needsRedraw) {
                                        dispatchPage(index - 1, pageStack[index - 1], 0);
                                    }
                                    switch (handleMenuKeys(3)) {
                                        case -1:
                                        case 2:
                                            popPage(true);
                                            break dispatch;
                                        case 0:
                                        case 1:
                                            saveState++;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    needsRedraw = true;
                                    // When the pause menu is beneath, it is not updated while
                                    // writing.
                                    if (pageStack[stackTop - 1] != 13) {
                                        dispatchPage(index - 1, pageStack[index - 1], 0);
                                    }
                                    try {
                                        // saveGame throws when writing fails, which leads to state
                                        // 3.
                                        saveGame(true);
                                        saveState++;
                                    } catch (Exception e) {
                                        saveState = 3;
                                    }
                                    saveTimer = 2000;
                                    break;
                                case 2:
                                case 3:
                                    if (saveTimer <= 0) {
                                        // Day-end option 1 saves and then asks to quit.
                                        if (menuCursor == 1) {
                                            exitAfterSave = true;
                                            pushPage(33);
                                            break;
                                        }
                                        popPage(true);
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        }
                    } else if (event == 4) {
                        if (closeRequested) {
                            popPage(true);
                            break;
                        }
                    } else if (event == 1) {
                        switch (saveState) {
                            case -1:
                                {
                                    String title = getString(393239);
                                    dispatchPage(index - 1, pageStack[index - 1], 1);
                                    fillScreen(0);
                                    drawMenu(title, confirmLabels, menuCursor, -1, -1, -1, 0, false);
                                    drawSoftKeys(fontWhite, 1, 0);
                                    needsRedraw = false;
                                    break;
                                }
                            case 0:
                                dispatchPage(index - 1, pageStack[index - 1], 1);
                                // Days left, or days past with another title once daysLeft is
                                // negative.
                                drawMenu(daysLeft < 0
                                        ? new StringBuffer().append(getString(20)).append(" ").append(-daysLeft).toString()
                                        : new StringBuffer().append(daysLeft).append(getString(21)).toString(),
                                        saveOptions, menuCursor, -1, -1, -1, 0, false);
                                drawSoftKeys(fontWhite, 15, 0);
                                break;
                            case 1:
                            case 2:
                                if (!exitAfterSave && needsRedraw) {
                                    dispatchPage(index - 1, pageStack[index - 1], 1);
                                    fullRedraw = false;
                                    drawTitleBanner(getString(18), 48, 75, 33);
                                    needsRedraw = false;
                                    break;
                                }
                                break dispatch;
                            case 3:
                                if (needsRedraw) {
                                    if (pageStack[stackTop - 1] != 13) {
                                        dispatchPage(index - 1, pageStack[index - 1], 1);
                                    }
                                    drawTitleBanner(getString(19), 48, 75, 33);
                                    needsRedraw = false;
                                }
                                break dispatch;
                            default:
                                break dispatch;
                        }
                    } else if (event == 2) {
                        saveOptions = new String[]{getString(15), getString(16), getString(17)};
                        menuCursor = 0;
                        exitAfterSave = false;
                        closeRequested = false;
                    }
                    return;
                // Page 29, the rank reward screen with the player animating; key '5' or code -6
                // closes it and clears skipEnding.
                case 29:
                    if (event == 0) {
                        if (index == stackTop) {
                            eventSeen = true;
                            if (hasFlag(32800)) {
                                closeEvent();
                                popPage(true);
                                break;
                            }
                        }
                    } else if (event == 1) {
                        if (index == stackTop) {
                            fillScreen(1585787);
                            player.currentWidget.advance();
                            player.currentWidget.paint(graphics);
                            // Text offset by stat 3 / 50: offset 1 for levels 0 and 1, the level
                            // itself from 2 to 10, and 10 above.
                            int level = stats[3] / 50;
                            fontWhite.drawText(graphics,
                                    new StringBuffer().append(getString(393223))
                                    .append(getString(393223 + level > 393233 ? 393233 : 393223 + (level == 0 ? 1 : level)))
                                    .toString(), 24, 59, 104, 60, 9, 4);
                            drawSoftKeys(fontWhite, 15, 0);
                            break;
                        }
                    } else {
                        if (event == 2) {
                            player.selectWidget(1);
                            player.currentWidget.setPosition(64, 64);
                            player.currentWidget.setSequence(7);
                            break;
                        }
                        if (event == 3) {
                            player.selectWidget(0);
                            statusPanelDirty = true;
                            skipEnding = false;
                            eventSeen = false;
                        }
                    }
                    return;
                case 30:
                    handleGameLoadPage(event, index);
                    return;
                // Page 31: row 0 turns sound on, row 1 off; one update after the choice the page
                // becomes 39.
                case 31:
                    if (event == 0) {
                        if (index == stackTop) {
                            int choice = handleMenuKeys(2);
                            if (soundChosen) {
                                startMode = 0;
                                setCurrentPage(39);
                                loadStep = 0;
                            }
                            if (choice >= 0) {
                                soundOn = choice == 0;
                                soundChosen = true;
                                return;
                            }
                        }
                        break;
                    }
                    if (event == 1) {
                        fillScreen(0);
                        drawMenu(getString(11), confirmLabels, menuCursor, -1, 49, -1, 0, false);
                        drawSoftKeys(fontWhite, 15, 0);
                        return;
                    }
                    break;
                // Page 33, the quit prompt: row 0 ends the run loop, row 1 or back closes the
                // prompt.
                case 33:
                    if (event == 0) {
                        if (anyFlagSet()) {
                            needsRedraw = true;
                            switch (handleMenuKeys(2)) {
                                case -1:
                                case 1:
                                    closeRequested = true;
                                    popPage(true);
                                    break;
                                // Confirming does not pop anything. It stops the run loop and
                                // skips the next paint pass.
                                case 0:
                                    needsRedraw = false;
                                    running = false;
                                    skipPaintPass = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    } else if (event == 1) {
                        if (needsRedraw) {
                            if (pageStack[stackTop - 1] == 1) {
                                fillScreen(0);
                            } else if (pageStack[stackTop - 1] == 13) {
                                fillScreen(0);
                            }
                            drawMenu(getString(393221), confirmLabels, menuCursor, -1, -1, -1, 0, false);
                            drawSoftKeys(fontWhite, 1, 0);
                            needsRedraw = false;
                            break;
                        }
                    } else if (event == 2) {
                        menuCursor = 1;
                        needsRedraw = true;
                    }
                    return;
                // Page 34, shown when a run is over: row 0 continues from the save if one exists,
                // otherwise starts over with the intro; row 1 or back returns to the title loader.
                case 34:
                    if (event == 0) {
                        if (anyFlagSet()) {
                            needsRedraw = true;
                            int choice = handleMenuKeys(2);
                            if (choice == 0) {
                                if (loadSaveData() != null) {
                                    slotMode = 1;
                                    // A loaded game resumes without leave events for the pages
                                    // being dropped.
                                    resetToPage(30, false);
                                } else {
                                    resetToPage(2, true);
                                }
                                blinkTimer = 0;
                                break;
                            }
                            if (choice == 1 || choice == -1) {
                                setCurrentPage(39);
                                if (Debug.enabled) {
                                    moduleRequested = true;
                                }
                                loadStep = 0;
                                startMode = 1;
                                break;
                            }
                        }
                    } else if (event == 1) {
                        String title = getString(393238);
                        if (needsRedraw) {
                            fillScreen(0);
                            drawMenu(title, confirmLabels, menuCursor, -1, -1, -1, 0, false);
                            drawSoftKeys(fontWhite, 1, 0);
                            needsRedraw = false;
                            break;
                        }
                    } else if (event == 2) {
                        menuCursor = 1;
                        needsRedraw = true;
                    }
                    return;
                case 36:
                    handleMessageListPage(event, index);
                    return;
                // Page 38 loads one part per update so the bar can move: fonts, the action table,
                // the packed data and strings, the icons, the first-run flag, then Debug.init, and
                // finally hands over to page 31 with sound off.
                case 38:
                    if (loadStep == 1) {
                        loadFont(0);
                    } else if (loadStep == 2) {
                        loadFont(1);
                    } else if (loadStep == 3) {
                        loadFont(3);
                    } else if (loadStep == 4) {
                        loadFont(4);
                    } else if (loadStep == 5) {
                        actionCounts = new byte[29];
                        retainResource(10);
                        reloadResources();
                        byte[] data = (byte[]) resources[10];
                        int pos = 0;
                        // Resource 10 is a count byte followed by 20 bytes per action: duration,
                        // cost, four gains, action spot and overlay spot.
                        byte count = data[pos++];
                        durations = new short[count];
                        costTable = new short[count];
                        stat1Gains = new byte[count];
                        stat0Gains = new byte[count];
                        stat2Gains = new byte[count];
                        stat3Gains = new byte[count];
                        actionSpots = new short[count][2];
                        overlaySpots = new short[count][2];
                        for (int i = 0; i < count; i++) {
                            durations[i] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            // The cost is read unsigned and then cast, so values from 32768 up
                            // come out negative.
                            costTable[i] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            stat1Gains[i] = data[pos++];
                            stat0Gains[i] = data[pos++];
                            stat2Gains[i] = data[pos++];
                            stat3Gains[i] = data[pos++];
                            actionSpots[i][0] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            actionSpots[i][1] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            overlaySpots[i][0] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            overlaySpots[i][1] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                        }
                        releaseResource(10);
                        reloadResources();
                    } else if (loadStep == 6) {
                        retainResource(13);
                        retainResource(8);
                        retainResource(5);
                        retainResource(0);
                        retainResource(9);
                        retainResource(4);
                        retainResource(3);
                        reloadResources();
                        rawPack = (byte[]) resources[13];
                        byteReadPos = 0;
                        // The reads must keep exactly this order because each one advances
                        // byteReadPos through the same buffer. The results that are not kept still
                        // have to be read so that later fields stay aligned. menuOption57 comes
                        // before menuOption58 in the stream.
                        actionArgCounts = readByteArray();
                        tableGroups = new byte[7][];
                        for (byte i = 0; i < 7; i++) {
                            tableGroups[i] = readByteArray();
                        }
                        floorColors = readIntArray();
                        leftWallColors = readIntArray();
                        rightWallColors = readIntArray();
                        Character.slotPositions = new byte[7][];
                        for (byte i = 0; i < 7; i++) {
                            Character.slotPositions[i] = readByteArray();
                        }
                        initialStoryFlags = readByteArray();
                        itemCosts = readByteArray();
                        itemPower = readByteArray();
                        actorStatIndex = readByteArray();
                        itemTier = readByteArray();
                        levelThresholds = readByteArray();
                        rankRequirements = readByteArray();
                        shopItems = readByteArray();
                        readByteArray();
                        actionPlayerSequences = readByteArray();
                        actionItemSequences = readByteArray();
                        actionWidgets = readByteArray();
                        actionSlots = readByteArray();
                        readIntArray();
                        readByteArray();
                        rootMenu = readByteArray();
                        menuOption56 = readByteArray();
                        menuOption57 = readByteArray();
                        menuOption58 = readByteArray();
                        menuOption59 = readByteArray();
                        pricedMenu = readByteArray();
                        specialMenu = readByteArray();
                        extraMenu = readByteArray();
                        categoryMenus = new byte[4][];
                        for (int i = 0; i < 4; i++) {
                            categoryMenus[i] = readByteArray();
                        }
                        rawPack = null;
                        stringTable = (byte[][]) resources[8];
                        byte[][] textBytes = (byte[][]) resources[5];
                        itemNames2 = new String[textBytes.length];
                        for (int i = 0; i < textBytes.length; i++) {
                            itemNames2[i] = new String(textBytes[i]);
                        }
                        packedStrings = (byte[][]) resources[9];
                        byteReadPos = 0;
                        itemNames = readStringArray(29);
                        labelTexts = readStringArray(62);
                        monthNames = readStringArray(12);
                        dayNames = readStringArray(7);
                        moodTexts = readStringArray(7);
                        softkeyLabels = readStringArray(16);
                        menuLabels = readStringArray(20);
                        actionTexts = readStringArray(9);
                        rankTitles = readStringArray(6);
                        statNames = readStringArray(4);
                        // shop labels: item name followed by its price
                        for (int i = 0; i < shopItems.length; i++) {
                            labelTexts[36 + i] = new StringBuffer().append(itemNames[shopItems[i]]).append(" ($")
                                    .append(2 * -costTable[shopItems[i]]).append(")").toString();
                        }
                        packedStrings = null;
                        // Resources 0, 4 and 3 stay loaded for the rest of the run.
                        releaseResource(13);
                        releaseResource(8);
                        releaseResource(5);
                        releaseResource(9);
                        reloadResources();
                    } else if (loadStep == 8) {
                        iconSprite = new TextRenderer(4198404);
                        confirmLabels = new String[]{getString(0), getString(1)};
                    } else if (loadStep == 9) {
                        try {
                            // A missing NYNEXT record leaves firstRun true.
                            RecordStore store = RecordStore.openRecordStore("NYNEXT", false);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                            firstRun = stream.readBoolean();
                            store.closeRecordStore();
                        } catch (Exception e) {
                            // no stored record: the flag keeps its default
                        }
                    } else if (loadStep == 10) {
                        Debug.init();
                    }
                    if (++loadStep > 10) {
                        // Sound starts off, and page 31 asks the player.
                        soundOn = false;
                        menuCursor = 1;
                        soundChosen = false;
                        setCurrentPage(31);
                        return;
                    }
                    fillScreen(0);
                    drawProgress(loadStep, 10, "LOADING", 0, 104, true);
                    return;
                // Page 39 frees the game's widgets and loads the title picture, the save summary,
                // the bubble sprite and resource 7, then opens the title page, or page 40 over it
                // when requested.
                case 39:
                    if (loadStep != 0) {
                        if (loadStep == 1) {
                            buffer = null;
                            if (player != null) {
                                player.releaseWidgets();
                            }
                            if (backgroundImage == null) {
                                backgroundImage = loadImage(1048580);
                            }
                        } else if (loadStep == 2) {
                            saveData = loadSaveData();
                        } else if (loadStep == 3) {
                            if (thinkingSprite == null) {
                                thinkingSprite = new TextRenderer(4202352);
                            }
                        } else if (loadStep == 4) {
                            retainResource(7);
                            reloadResources();
                        }
                    }
                    if (++loadStep > 5) {
                        if (moduleRequested) {
                            moduleRequested = false;
                            // replacePage with false sends no leave event to the loader page.
                            replacePage(1, false);
                            setCurrentPage(40);
                            Debug.start("Loading ", 0);
                            return;
                        }
                        replacePage(1, false);
                        return;
                    }
                    fillScreen(0);
                    drawProgress(loadStep, 5, "LOADING", 0, 104, true);
                    return;
                // Page 40 passes held keys to Debug as codes and returns to page 39 when
                // Debug.handleKey returns true.
                case 40:
                    {
                        int key = 0;
                        if (isKeyHeld(131076)) {
                            key = 21;
                        } else if (isKeyHeld(1048832)) {
                            key = 32;
                        } else if (isKeyHeld(262160)) {
                            key = 23;
                        } else if (isKeyHeld(524352)) {
                            key = 24;
                        } else if (isKeyHeld(16384)) {
                            key = 26;
                        } else if (isKeyHeld(32768) || isKeyHeld(2097184)) {
                            key = 25;
                        }
                        if (Debug.handleKey(key)) {
                            setCurrentPage(39);
                            return;
                        }
                        // run hands this value to the platform once it is not null.
                        pendingRequest = Debug.statusText;
                        Debug.paint(graphics);
                        break;
                    }
                // Page 41, the return-to-title prompt: row 0 reloads the title, row 1 or back
                // closes it.
                case 41:
                    if (event == 0) {
                        if (anyFlagSet()) {
                            needsRedraw = true;
                            switch (handleMenuKeys(2)) {
                                case -1:
                                case 1:
                                    popPage(true);
                                    break;
                                case 0:
                                    setCurrentPage(39);
                                    loadStep = 0;
                                    startMode = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    } else if (event == 1) {
                        String title = getString(393237);
                        if (needsRedraw) {
                            fillScreen(0);
                            drawMenu(title, confirmLabels, menuCursor, -1, -1, -1, 0, false);
                            drawSoftKeys(fontWhite, 1, 0);
                            needsRedraw = false;
                            break;
                        }
                    } else if (event == 2) {
                        menuCursor = 1;
                        needsRedraw = true;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Page 1, the title. Event 2 prepares the prompt, the menu codes and the music; event 0 runs
     * the prompt sweep, the delay, the menu and the overwrite prompt; event 1 draws the background
     * and the current state; event 3 frees the title data.
     */
    private static void handleMainMenuPage(int event, int index)
    {
        boolean chosen = false;
        switch(event)
        {
        default:
            break;

        case 0:
            if(index != stackTop)
                break;
            timeLeft -= frameDelta;
            switch(startMode)
            {
            case 0:
                if(timeLeft <= 0)
                {
                    // Example: a 10-character prompt sweeps positions 0 to 29, and positions 10 to
                    // 29 light nothing, so every level decays to 0 for 20 steps.
                    if(++sweepPos >= sweepLevels.length + 20)
                        sweepPos = 0;
                    for(int i = 0; i < sweepLevels.length; i++)
                        sweepLevels[i] = i != sweepPos ? (byte)Math.max(sweepLevels[i] - 1, 0) : 5;

                    timeLeft = 50;
                }
                // Key '5' (bit 5) leaves the prompt.
                if(hasFlag(32))
                {
                    timeLeft = 50;
                    startMode = 1;
                }
                break;

            case 1:
                // Setup leaves menuDelay at -4, so this fires on the first update in state 1.
                if(--menuDelay <= 0)
                {
                    menuCursor = titleMenuCursor;
                    menuTitle = null;
                    titleMenuCodes = preparedMenuCodes;
                    timeLeft = 50;
                    startMode = 2;
                    needsRedraw = true;
                    startMode = 2;
                    playSound(2);
                }
                break;

            case 2:
                if(handleMenuKeys(titleMenuCodes.length) >= 0)
                    chosen = true;
                break;

            // State 3, the overwrite prompt: row 0 opens the intro of a new game.
            case 3:
                int choice = handleMenuKeys(2);
                if(choice == -1 || choice == 1)
                {
                    startMode = 2;
                    menuCursor = titleMenuCursor;
                } else
                if(choice == 0)
                    pushPage(2);
                break;
            }
            if(!chosen)
                break;
            titleMenuCursor = menuCursor;
            // Entries of titleMenuCodes are action codes, not positions; which codes appear depends on
            // saved data and Debug.enabled.
            switch(titleMenuCodes[menuCursor])
            {
            case 0:
                // New game with a save present asks first, with the cursor on row 1.
                menuCursor = saveData != null ? 1 : 0;
                if(saveData != null)
                {
                    startMode = 3;
                    break;
                }
                startMode = 2;
                pushPage(2);
                break;

            case 1:
                // Continuing loads the save through the game load page.
                slotMode = 1;
                resetToPage(30, true);
                break;

            case 4:
                showAbout = false;
                pushPage(4);
                break;

            case 5:
                showAbout = true;
                pushPage(5);
                break;

            case 6:
                pushPage(33);
                break;

            case 9:
                // Code 9, offered only with Debug.enabled, opens page 40 and clears the first-run
                // flag in the NYNEXT record.
                setCurrentPage(40);
                Debug.start("Loading ", 0);
                if(firstRun)
                {
                    firstRun = false;
                    RecordStore store = null;
                    try
                    {
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                        dataoutputstream.writeBoolean(firstRun);
                        byte record[] = bytearrayoutputstream.toByteArray();
                        store = RecordStore.openRecordStore("NYNEXT", true);
                        if(store.getNumRecords() <= 0)
                            store.addRecord(record, 0, record.length);
                        else
                            store.setRecord(1, record, 0, record.length);
                        store.closeRecordStore();
                    }
                    catch(Exception e)
                    {
                        // A failed write still closes the store.
                        try { store.closeRecordStore(); } catch(Exception ignored) { }
                    }
                }
                break;

            case 3:
            default:
                break;
            }
            break;

        case 4:
            menuCursor = titleMenuCursor;
            break;

        case 1:
            graphics.setColor(0xe49aa4);
            graphics.fillRect(0, 0, 128, 50);
            graphics.setColor(0x1c76d4);
            graphics.fillRect(0, 50, 128, 78);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            switch(startMode)
            {
            case 0:
                fontWhite.drawString(graphics, subtitle, 64, 126, 0, 1);
                if(animTick % 4L < 2L)
                    fontLight.drawString(graphics, message, 64, 110, 0, 1);
                break;

            case 3:
                drawMenu(getString(0x60006), confirmLabels, menuCursor, -1, 60, -1, 0, false);
                drawSoftKeys(fontWhite, 1, 0);
                break;

            case 2:
                // Row 3's label shows the current sound state.
                menuLabels[3] = buildSoundLabel();
                drawMenuIndexed(menuTitle, menuLabels, titleMenuCodes, menuCursor, -1, 55, 65, 0);
                drawSoftKeys(fontWhite, 15, 0);
                break;
            }
            break;

        case 2:
            if(thinkingSprite == null)
                thinkingSprite = new TextRenderer(0x401f70);
            timeLeft = 50;
            menuDelay = -4;
            sweepLevels = new byte[(message = getString(13)).length()];
            // The sweep starts 12 past the end of the text, so the first light comes after 8
            // steps.
            sweepPos = 12 + sweepLevels.length;
            subtitle = getString(14);
            retainResource(6);
            retainResource(9);
            reloadResources();
            boolean debugEnabled = Debug.enabled;
            if(saveData == null)
            {
                if(debugEnabled)
                    preparedMenuCodes = (new byte[] {
                        0, 9, 3, 4, 5, 6
                    });
                else
                    preparedMenuCodes = (new byte[] {
                        0, 3, 4, 5, 6
                    });
            } else
            {
                if(debugEnabled)
                    preparedMenuCodes = (new byte[] {
                        1, 0, 9, 3, 4, 5, 6
                    });
                else
                    preparedMenuCodes = (new byte[] {
                        1, 0, 3, 4, 5, 6
                    });
                // With a save, label 1 is followed by the saved date as MM/DD.
                menuLabels[1] = (new StringBuffer()).append(getString(0x90086)).append(" ").append(formatDate(saveData[0])).toString();
            }
            // The title music is not restarted on a redraw after hiding.
            if(!fullRedraw)
                playSound(0);
            FontData.closeAll();
            break;

        case 3:
            backgroundImage = null;
            subtitle = null;
            message = null;
            sweepLevels = null;
            preparedMenuCodes = null;
            titleMenuCodes = null;
            releaseResource(6);
            reloadResources();
            FontData.closeAll();
            break;
        }
    }

    /**
     * The switch label followed by string 0 when sound is on and string 1 when off.
     */
    private static String buildSoundLabel()
    {
        return (new StringBuffer()).append(getString(0x90013)).append(" ").append(getString(!soundOn ? 1 : 0)).toString();
    }

    /**
     * Builds every Character from resource 11: a count byte, one skipped byte, then each
     * character's schedule read in turn.
     */
    private static void loadCharacters(int i, int j)
    {
        retainResource(11);
        reloadResources();
        byte data[] = (byte[])resources[11];
        int pos = 0;
        // the first byte holds the character count, the second one is skipped
        actors = new Character[data[pos++] & 0xff];
        pos++;
        for(int index = 0; index < actors.length; index++)
        {
            actors[index] = new Character(index);
            pos = actors[index].loadSchedule(data, pos);
        }

        player = actors[0];
        releaseResource(11);
        reloadResources();
    }

    /**
     * Pushes a page and sends it event 2; the draw pass of the frame is skipped. The stack has 8
     * slots.
     */
    public static void pushPage(int page)
    {
        pageStack[++stackTop] = page;
        dispatchPage(stackTop, pageStack[stackTop], 2);
        skipPaintPass = true;
    }

    /**
     * Sends event 3 to the top page, removes it and sends event 4 to the page uncovered.
     */
    private static void popPage(boolean flag)
    {
        dispatchPage(stackTop, pageStack[stackTop], 3);
        --stackTop;
        dispatchPage(stackTop, pageStack[stackTop], 4);
        skipPaintPass = true;
    }

    private static void resetToPage(int page, boolean sendLeave)
    {
        if(sendLeave)
        {
            for(int j = stackTop; j >= 1; j--)
                dispatchPage(j, pageStack[j], 3);

        }
        stackTop = 0;
        pushPage(page);
    }

    private static void replacePage(int page, boolean sendLeave)
    {
        // sendLeave chooses whether the replaced page receives its leave event before the new page is
        // set up.
        if(sendLeave)
            dispatchPage(stackTop, pageStack[stackTop], 3);
        pageStack[stackTop] = page;
        dispatchPage(stackTop, pageStack[stackTop], 2);
        skipPaintPass = true;
    }

    private static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    private static void insertSorted(TextRenderer sprite)
    {
        for(int i = 0; i <= drawCount; i++)
        {
            // Keeps ascending order by drawOrder, and a new entry goes before existing equal
            // ones; the array needs a free slot at drawCount.
            if(drawList[i] == null || sprite.drawOrder <= drawList[i].drawOrder)
            {
                for(int j = drawCount; j > i; j--)
                    drawList[j] = drawList[j - 1];

                drawList[i] = sprite;
                drawCount++;
                break;
            }
        }

    }

    static void applyPatch(byte png[], byte patch[])
    {
        int length = Math.min(readInt3(png, 33), patch.length);
        System.arraycopy(patch, 0, png, 41, length);
        // The CRC lands at 41 + length, which is the chunk's CRC field only when the patch covers the
        // whole chunk.
        writeInt2(png, 41 + length, crc32(png, 37, length + 4));
    }

    // standard CRC-32 over data[offset .. offset + length), table built on first use
    static int crc32(byte data[], int offset, int length)
    {
        long crc = 0xffffffffL;
        if(crcTable == null)
        {
            crcTable = new long[256];
            for(int k = 0; k < 256; k++)
            {
                long value = k;
                for(int bit = 0; bit < 8; bit++)
                    if((value & 1L) != 0L)
                        value = 0xedb88320L ^ value >> 1;
                    else
                        value >>= 1;

                crcTable[k] = value;
            }

        }
        for(int k = offset; k < offset + length; k++)
            crc = crcTable[((int)crc ^ data[k]) & 0xff] ^ crc >> 8;

        return (int)(crc ^ 0xffffffffL);
    }

    // Walks the PNG chunks; with transform == 1 every row of the (uncompressed) image data
    // is mirrored horizontally, then the Adler-32 and CRC of the IDAT chunk are rewritten.
    static void decodePng(byte png[], int transform)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(png));
            int height = 0;
            int rowBytes = 0;
            int swapNibbles = 0;
            datainputstream.skip(8L);
            do
            {
                int chunkLength = datainputstream.readInt();
                switch(datainputstream.readInt())
                {
                case 1229472850: // IHDR
                    int width = datainputstream.readInt();
                    height = datainputstream.readInt();
                    byte bitDepth = datainputstream.readByte();
                    datainputstream.readByte();
                    rowBytes = (width * bitDepth) / 8 + 1;
                    swapNibbles = bitDepth == 4 ? 1 : 0;
                    datainputstream.skip(3L);
                    break;

                case 1229209940: // IDAT
                    int typePos = png.length - datainputstream.available() - 4;
                    // rowPos skips the chunk type (4), the zlib header (2) and a stored-block header
                    // (5), so it lands on the first row's filter byte; this holds only when the
                    // image data is one uncompressed stored block.
                    int rowPos = typePos + 11;
                    int swapCount = rowBytes >> 1;
                    datainputstream.skip(chunkLength);
                    for(int row = 0; row < height; row++)
                    {
                        if(transform == 1)
                        {
                            int right = (rowPos + rowBytes) - 1;
                            // left starts past the filter byte and right at the row's last byte; swapCount
                            // pairs are swapped toward the middle, so 8 data bytes give 4 swaps.
                            int left = rowPos + 1;
                            for(int swap = 0; swap < swapCount; swap++)
                            {
                                byte rightByte = png[right];
                                byte leftByte = png[left];
                                png[left++] = swapNibbles != 0 ? (byte)((rightByte & 0xf) << 4 | (rightByte & 0xf0) >> 4) : rightByte;
                                png[right--] = swapNibbles != 0 ? (byte)((leftByte & 0xf) << 4 | (leftByte & 0xf0) >> 4) : leftByte;
                            }

                        }
                        rowPos += rowBytes;
                    }

                    int dataLength = rowBytes * height;
                    // After the row loop, rowPos sits right past the raw data, where the zlib Adler-32
                    // trailer lives; the sum covers all rowBytes * height row bytes, filter bytes included.
                    // writeInt2's return value is used as the next offset, so the chunk CRC is
                    // written directly after the Adler-32.
                    rowPos = writeInt2(png, rowPos, (int)adler32(1L, png, rowPos - dataLength, dataLength));
                    // The chunk CRC covers the type and data (chunkLength + 4 bytes) from typePos, so it must be
                    // computed after the Adler-32 bytes change.
                    writeInt2(png, rowPos, crc32(png, typePos, chunkLength + 4));
                    break;

                default:
                    datainputstream.skip(chunkLength);
                    break;

                case 1229278788: // IEND
                    return;
                }
                datainputstream.skip(4L);
            } while(true);
        }
        catch(Exception exception) { }
    }

    // Adler-32 checksum over data[offset .. offset + length)
    private static long adler32(long l, byte data[], int offset, int length)
    {
        long sum1 = 1L;
        long sum2 = 0L;
        do
        {
            if(length-- <= 0)
                break;
            sum1 += data[offset++] & 0xff;
            sum2 += sum1;
            sum1 %= 65521L;
            sum2 %= 65521L;
        } while(true);
        return (sum2 << 16) | sum1;
    }

    private static boolean isKeyHeld(int mask)
    {
        return (flags & mask) != 0;
    }

    private static void setCurrentPage(int page)
    {
        pageStack[stackTop] = page;
    }

    private static void drawStatusBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 24);
        graphics.setColor(5791952);
        graphics.fillRect(1, 1, 126, 12);
        int x = 1;
        int stat = 0;
        while (stat < 5) {
            // The highlight applies only to stats 1 to 4. It swaps frame 8 + stat for
            // lastStat + 2, so with lastStat 2 the third column shows frame 4
            // instead of 10.
            if (lastStat + 8 == 8 + stat && stat != 0) {
                iconSprite.drawFrame(graphics, lastStat + 2, x, 11, 0);
            } else {
                iconSprite.drawFrame(graphics, 8 + stat, x, 11, 0);
            }
            if (stats[stat] == 999 && peakStats[stat] == 999) {
                fontWhite.drawString(graphics, "999", x + 10, 11, 0, 4);
            } else {
                fontWhite.drawString(graphics, new StringBuffer().append("").append(stats[stat]).toString(), x + 10, 11, 0, 4);
            }
            stat++;
            x += 24;
        }
        // stat 3 is derived from the other stats
        int total = 0;
        for (int index = 1; index <= 4; index++) {
            total += index == 3 ? 0 : stats[index];
        }
        total += 5;
        setStat(3, total);
    }

    private static void loadFont(int id) {
        if (id == 2) {
            if (fontWhite == null) {
                (fontWhite = new TextRenderer()).setMode(4195016, 2);
                fontWhite.sequenceIndex = 16777215;
                return;
            }
        } else if (id == 0) {
            if (fontGray == null) {
                (fontGray = new TextRenderer()).setMode(4195016, 1);
                fontGray.sequenceIndex = 6054024;
                return;
            }
        } else if (id == 1) {
            if (fontBlack == null) {
                (fontBlack = new TextRenderer()).setMode(4195016, 0);
                fontBlack.sequenceIndex = 0;
                return;
            }
        } else if (id == 3) {
            if (fontLight == null) {
                (fontLight = new TextRenderer()).setMode(4195016, 3);
                fontLight.sequenceIndex = 12630965;
                return;
            }
        } else if (id == 4 && fontRed == null) {
            (fontRed = new TextRenderer()).setMode(4195016, 4);
            fontRed.sequenceIndex = 16711680;
        }
    }

    /**
     * The block is read from resource slot 12 and kept in requirementTable before the slot is closed.
     */
    private static void loadRequirementTable() {
        retainResource(12);
        reloadResources();
        requirementTable = (byte[]) resources[12];
        releaseResource(12);
        reloadResources();
    }

    private static void setStat(int stat, int value) {
        stats[stat] = (short) Math.min(Math.max(value, 0), stat == 0 ? 100 : 999);
        peakStats[stat] = (short) Math.max(stats[stat], peakStats[stat]);
    }

    private static void setSkillLevel(int skill, int value) {
        skillLevels[skill] = (byte) Math.min(Math.max(value, 0), 125);
        peakSkillLevels[skill] = (byte) Math.max(skillLevels[skill], peakSkillLevels[skill]);
        // stat 4 is the average of skills 1 to 8
        int total = 0;
        for (int index = 1; index < 9; index++) {
            total += skillLevels[index];
        }
        stats[4] = (short) (total / 8);
        peakStats[4] = (short) Math.max(stats[4], peakStats[4]);
    }

    private static int getSkillRank(int skill) {
        int rank = -1;
        for (int index = 0; index < levelThresholds.length; index++) {
            if (skillLevels[skill] >= levelThresholds[index]) {
                rank++;
            }
        }
        return rank;
    }

    public static boolean isStageActive(int target) {
        if (pageStack[stackTop] == 12 && activeIndex == target) {
            return true;
        }
        return false;
    }

    private static void unlock(int flag, int textId) {
        if (textId == -1) {
            playSound(6);
        }
        unlockedFlags[flag] = 1;
        if (textId != -1) {
            showNotice(textId & 0xffff);
        }
    }

    private static void scheduleEvent(int type, long time) {
        scheduleEvent(type, time, new short[]{-1, -1});
    }

    private static void runEvent(int index) {
        if (eventCount == 0) {
            return;
        }
        short[] event = eventData[index];
        short type = event[0];
        short textId = event[1];
        short actorIndex = event[2];
        // An event fires only once gameTime reaches its scheduled time, and never while
        // canDismiss is set.
        if (gameTime >= eventTimes[index] && !canDismiss) {
            switch (type) {
                case 1:
                    if (cheatOn && getMoveState() == 0) {
                        removeEvent(index);
                        unlock(0, textId);
                        return;
                    }
                    break;
                case 2:
                    removeEvent(index);
                    pushEntry(textId, actorIndex, -1, -1, null);
                    return;
                case 3:
                    removeEvent(index);
                    addEntry(textId, actorIndex, null);
                    commandBytes = new byte[]{0, 0, 0};
                    player.pushState(3);
                    pendingTextId = 524379;
                    for (int step = 0; step < actors[2].schedule.length; step++) {
                        actors[2].schedule[step] = 0;
                    }
                    scheduleEvent(31, gameTime);
                    targetArea = actors[2].currentSceneSlot();
                    return;
                case 4:
                    // Only a value strictly above the threshold grants the reward. The loop then
                    // lifts the threshold past stats[3], so the same value cannot grant twice.
                    // This case never calls removeEvent, so it keeps checking.
                    if (stats[3] > event[3]) {
                        skipEnding = true;
                        // raise the threshold in steps until it passes the current value
                        while (stats[3] - event[3] >= 0) {
                            if (stats[3] >= 96 && stats[3] < 107) {
                                event[3] += 52;
                                continue;
                            }
                            event[3] += stats[3] >= 110 ? 53 : 50;
                        }
                    }
                    break;
                case 5:
                    {
                        short flag = event[3];
                        // Nothing happens while page 12 is on top. Once it is not, the event
                        // finishes, and the dialog is shown only if the flag is still locked.
                        if (pageStack[stackTop] != 12) {
                            removeEvent(index);
                            if (unlockedFlags[flag] == 0) {
                                short[] extra = new short[event.length - 4];
                                System.arraycopy(event, 4, extra, 0, extra.length);
                                pushEntry(textId, 2, -1, -1, extra);
                                return;
                            }
                        }
                        break;
                    }
                case 7:
                    {
                        removeEvent(index);
                        int dialogId = 524290;
                        int variant = 0;
                        switch (getRouteIndex()) {
                            case 1:
                                dialogId = 524342;
                                variant = 6;
                                break;
                            case 2:
                                dialogId = 524343;
                                variant = 8;
                                break;
                            default:
                                break;
                        }
                        replaceEntry(dialogId, 9, variant, null);
                        scheduleEvent(8, gameTime);
                        return;
                    }
                case 8:
                    if (commandIndex == 5) {
                        removeEvent(index);
                        int nextText = 524337;
                        switch (getRouteIndex()) {
                            case 1:
                                nextText = 524339;
                                break;
                            case 2:
                                nextText = 524346;
                                break;
                            default:
                                break;
                        }
                        scheduleEvent(35, gameTime, new short[]{(short) nextText, 0});
                        return;
                    }
                    break;
                case 9:
                    if (commandIndex == 4 && actors[2].currentSceneSlot() == 4) {
                        removeEvent(index);
                        unlock(3, 524293);
                        return;
                    }
                    break;
                case 14:
                    return;
                case 15:
                    if (budget < 50) {
                        removeEvent(index);
                        // Finishes once the budget is below 50. The second text is added only while
                        // skill 4 is under 25.
                        addEntry(524300, 0, null);
                        if (skillLevels[4] < 25) {
                            addEntry(524302, 0, null);
                            return;
                        }
                    }
                    break;
                case 16:
                    if (isStageActive(2) && menuPhase == 6 && reactionSprite.sequenceIndex == 0 && commandIndex == 4 && targetArea == 4) {
                        removeEvent(index);
                        addEntryWithTarget(524296, 2, 1, null);
                        scheduleEvent(38, gameTime);
                        scheduleEvent(15, gameTime);
                        targetArea = actors[4].currentSceneSlot();
                        return;
                    }
                    break;
                case 17:
                    if (menuPhase == 6 && reactionSprite.sequenceIndex == 1) {
                        removeEvent(index);
                        addEntry(11, activeIndex, null);
                        return;
                    }
                    break;
                case 18:
                    if (pageStack[stackTop] == 11 && actionId == 4 && actionEnded) {
                        removeEvent(index);
                        addEntry(524289, 0, null);
                        return;
                    }
                    break;
                case 20:
                    // Waits until message entry event[3] has a choice (slot 2 no longer -1), then
                    // sets slot 0 of entry entryCursor to 1 and restarts.
                    if (entryStates[event[3]][2] != -1) {
                        removeEvent(index);
                        doorReached = false;
                        statusVisible = false;
                        closeAfterDialog = true;
                        chapterOpen = false;
                        entryStates[entryCursor][0] = 1;
                        eventCount = 0;
                        try {
                            startChapter(false);
                            return;
                        } catch (Exception exception) {
                            return;
                        }
                    }
                    break;
                case 30:
                    if (commandIndex == 6 && doorReached) {
                        removeEvent(index);
                        addEntry(524306, 0, null);
                        pushEntry(524326, 2, 524326, -1, new short[]{0});
                        scheduleEvent(20, gameTime, new short[]{-2, -1, (short) (entryCursor - 1)});
                        return;
                    }
                    break;
                case 31:
                    if (dialogDone) {
                        removeEvent(index);
                        sceneFinished = false;
                        pendingTextId = 524380;
                        scheduleEvent(32, gameTime);
                        return;
                    }
                    break;
                case 32:
                    if (sceneFinished) {
                        storyFlags[4] = 1;
                        removeEvent(index);
                        targetArea = 5;
                        freeRoam = true;
                        for (int step = 0; step < actors[2].schedule.length; step++) {
                            actors[2].schedule[step] = (byte) (step % 2 == 0 ? 0 : 4);
                        }
                        scheduleEvent(7, timeTodayAt(0, 12, 1));
                        return;
                    }
                    break;
                case 35:
                    {
                        removeEvent(index);
                        actionCounts[3] = 0;
                        addEntry(textId, actorIndex, null);
                        commandBytes = new byte[]{0, 0, 0};
                        player.pushState(3);
                        int nextText = 524338;
                        switch (getRouteIndex()) {
                            case 1:
                                nextText = 524340;
                                break;
                            case 2:
                                nextText = 524347;
                                break;
                            default:
                                break;
                        }
                        meetingReady = false;
                        scheduleEvent(36, gameTime, new short[]{(short) nextText, 0});
                        return;
                    }
                case 36:
                    if (meetingReady) {
                        removeEvent(index);
                        addEntry(textId, actorIndex, null);
                        commandBytes = new byte[]{0, 0, 0};
                        player.pushState(3);
                        switch (getRouteIndex()) {
                            case 0:
                                unlock(0, -1);
                                scheduleEvent(37, gameTime);
                                targetArea = 4;
                                break;
                            case 1:
                                targetArea = 3;
                                unlock(6, -1);
                                areaFlags[8] = 1;
                                addEntry(524313, 8, null);
                                addEntry(524316, 8, null);
                                replaceEntry(524341, 9, 15, null);
                                // Needs entryCursor of at least 1. Slot 0 only goes from 0 to 1
                                // here and is never reset.
                                if (entryStates[entryCursor - 1][0] == 0) {
                                    entryStates[entryCursor - 1][0] = 1;
                                }
                                scheduleEvent(54, gameTime);
                                break;
                            case 2:
                                unlock(8, -1);
                                targetArea = 4;
                                replaceEntry(524362, 4, 7, null);
                                scheduleEvent(58, gameTime);
                                break;
                            default:
                                break;
                        }
                        meetingReady = false;
                        return;
                    }
                    break;
                case 37:
                    removeEvent(index);
                    replaceEntry(524292, 2, 3, null);
                    scheduleEvent(9, gameTime);
                    return;
                case 38:
                    if (skillLevels[4] >= 25) {
                        removeEvent(index);
                        addEntry(9, 4, null);
                        commandBytes = new byte[]{0, 0, 4};
                        player.pushState(3);
                        unlock(1, -1);
                        storyFlags[0] = 1;
                        storyFlags[5] = 1;
                        replaceEntry(524303, 9, 5, null);
                        targetArea = 4;
                        return;
                    }
                    break;
                case 39:
                    if (stats[1] >= 30 && stats[0] >= 30 && stats[2] >= 30 && stats[4] >= 30 && commandIndex != 5) {
                        removeEvent(index);
                        unlock(5, -1);
                        scheduleEvent(7, gameTime);
                        targetArea = 5;
                        return;
                    }
                    break;
                case 40:
                    if (stats[3] >= 350 && commandIndex != 6 && commandIndex != actors[8].currentSceneSlot()) {
                        removeEvent(index);
                        unlock(14, -1);
                        targetArea = 6;
                        storyFlags[1] = 1;
                        replaceEntry(524344, 8, 4, null);
                        scheduleEvent(41, gameTime);
                        return;
                    }
                    break;
                case 41:
                    if (commandIndex == 6) {
                        removeEvent(index);
                        unlock(4, -1);
                        scheduleEvent(42, gameTime, new short[]{57, 0});
                        return;
                    }
                    break;
                case 42:
                    removeEvent(index);
                    addEntry(textId, actorIndex, null);
                    commandBytes = new byte[]{0, 0, 0};
                    player.pushState(3);
                    addEntry(524316, 3, null);
                    scheduleEvent(30, gameTime);
                    return;
                case 43:
                    if (countPending(8) <= 0) {
                        removeEvent(index);
                        storyFlags[2] = 1;
                        scheduleEvent(55, gameTime, new short[]{69, 0});
                        return;
                    }
                    break;
                case 45:
                    removeEvent(index);
                    storyFlags[3] = 0;
                    addEntry(524350, 8, null);
                    scheduleEvent(46, gameTime);
                    return;
                case 46:
                    if (getRouteIndex() == 2) {
                        unlock(13, -1);
                        removeEvent(index);
                        targetArea = 5;
                        freeRoam = true;
                        scheduleEvent(7, gameTime);
                        return;
                    }
                    break;
                case 54:
                    removeEvent(index);
                    addEntry(524349, 8, null);
                    addEntry(524350, 8, null);
                    addEntry(524351, 8, null);
                    addEntry(524352, 8, null);
                    addEntry(524353, 8, null);
                    addEntry(524354, 8, null);
                    addEntry(524355, 8, null);
                    addEntry(524356, 8, null);
                    scheduleEvent(43, gameTime);
                    return;
                case 55:
                    if (firstTrialDone) {
                        boolean completed = false;
                        if (stats[2] < 60) {
                            unlock(15, -1);
                            addEntryWithTarget(524357, 8, 9, null);
                        } else if (stats[2] < 90) {
                            unlock(15, -1);
                            unlock(9, -1);
                            addEntryWithTarget(524358, 8, 10, null);
                            if (areaFlags[7] == 0) {
                                areaFlags[7] = 1;
                                addEntry(524359, 8, null);
                                addEntry(524371, 7, null);
                                addEntry(524372, 7, null);
                                addEntry(524373, 7, null);
                                addEntry(524374, 7, null);
                                addEntry(524375, 7, null);
                            }
                            scheduleEvent(56, gameTime);
                        } else {
                            unlock(15, -1);
                            unlock(9, -1);
                            unlock(10, -1);
                            if (unlockedFlags[12] == 1) {
                                addEntryWithTarget(524361, 8, 13, null);
                            } else {
                                addEntryWithTarget(524360, 8, 12, null);
                            }
                            completed = true;
                        }
                        removeEvent(index);
                        commandBytes = new byte[]{0, 0, 8};
                        player.pushState(3);
                        if (completed) {
                            if (unlockedFlags[12] == 1) {
                                scheduleEvent(46, gameTime);
                            }
                        } else {
                            scheduleEvent(43, gameTime);
                        }
                        firstTrialDone = false;
                        return;
                    }
                    break;
                case 56:
                    if (countPending(7) <= 0) {
                        addEntry(524316, 7, null);
                        removeEvent(index);
                        storyFlags[3] = 1;
                        scheduleEvent(57, gameTime, new short[]{89, 0});
                        return;
                    }
                    break;
                case 57:
                    if (secondTrialDone) {
                        boolean completed = false;
                        if (stats[1] < 60) {
                            addEntryWithTarget(524376, 7, 11, null);
                        } else if (stats[1] < 90) {
                            unlock(11, -1);
                            addEntryWithTarget(524377, 7, 12, null);
                        } else {
                            unlock(11, -1);
                            unlock(12, -1);
                            if (unlockedFlags[10] == 1) {
                                addEntryWithTarget(524361, 7, 13, null);
                            } else {
                                addEntryWithTarget(524378, 7, 10, null);
                            }
                            completed = true;
                        }
                        removeEvent(index);
                        commandBytes = new byte[]{0, 0, 7};
                        player.pushState(3);
                        if (completed) {
                            if (unlockedFlags[10] == 1) {
                                scheduleEvent(46, gameTime);
                            }
                        } else {
                            scheduleEvent(57, gameTime, new short[]{89, 0});
                        }
                        secondTrialDone = false;
                        return;
                    }
                    break;
                case 58:
                    if (commandIndex == 4 && actors[4].currentSceneSlot() == 4) {
                        removeEvent(index);
                        unlock(7, -1);
                        addEntry(524363, 0, null);
                        addEntry(524364, 0, null);
                        addEntry(524365, 0, null);
                        addEntry(524366, 0, null);
                        addEntry(524367, 0, null);
                        addEntry(524368, 0, null);
                        addEntry(524369, 0, null);
                        addEntry(524370, 0, null);
                        replaceEntry(524370, 4, 14, null);
                        if (entryStates[entryCursor - 1][0] == 0) {
                            entryStates[entryCursor - 1][0] = 1;
                        }
                        scheduleEvent(59, gameTime);
                        return;
                    }
                    break;
                case 59:
                    removeEvent(index);
                    addEntry(textId, actorIndex, null);
                    commandBytes = new byte[]{0, 0, 0};
                    player.pushState(3);
                    areaFlags[1] = 1;
                    addEntry(524316, 1, null);
                    areaFlags[3] = 1;
                    chapterOpen = true;
                    scheduleEvent(40, gameTime);
                    break;
                default:
                    break;
            }
        }
    }

    private static int getRouteIndex() {
        if (stats[2] >= 30) {
            if (stats[1] >= 90 && stats[4] >= 60 && stats[2] >= 90) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Page 9, the room. Updates go down to page 6 first so its clock keeps running, and every
     * character is updated, which refills allActors. The scene is loaded by page 10 on the first
     * update after the page is entered. On top, the cursor moves between the room's objects and
     * characters and commandBytes is set for the one under it, so that select makes the player's
     * state 0 push page 11; right soft opens the menu 13. The pending story events run on every
     * update, also under pages 11 and 12.
     */
    private static void handleRoomPage(int event, int index) {
        if (event == 0) {
            dispatchPage(index - 1, pageStack[index - 1], 0);
            if (!sceneLoaded) {
                if (index == stackTop) {
                    pushPage(10);
                }
                return;
            }
            actorCount = 0;
            for (int i = 0; i < actors.length; i++) {
                actors[i].updatePosition();
            }
            if (noticeTimer > 0 && (noticeTimer -= frameDelta) <= 0) {
                infoText = null;
            }
            if (index == stackTop) {
                // A penalty of page 6 stops the clock and the actions for penaltyTimer ms.
                if (busy && penaltyTimer > 0 && (penaltyTimer -= frameDelta) <= 0) {
                    busy = false;
                    Character.isBoss = false;
                }
                if (skipEnding && !eventSeen) {
                    pushPage(29);
                } else if (hasFlag(16384)) {
                    pushPage(13);
                } else {
                    // Objects with a command come first, then the characters other than the
                    // player; left or up picks the one before, right or down the one after.
                    int objects = 0;
                    TextRenderer[] targets = new TextRenderer[sceneObjects.length + actorCount];
                    int[] kinds = new int[targets.length];
                    for (int i = 0; i < sceneObjects.length; i++) {
                        if (sceneObjects[i].commandBytes != null) {
                            targets[objects++] = sceneObjects[i];
                        }
                    }
                    int count = objects;
                    for (int i = 0; i < actorCount; i++) {
                        if (allActors[i].kind != 0) {
                            kinds[count] = allActors[i].kind;
                            targets[count++] = allActors[i].currentWidget;
                        }
                    }
                    if (count == 0) {
                        commandBytes = null;
                    } else {
                        if (hasFlag(131076) || hasFlag(262160)) {
                            roomTarget--;
                        } else if (hasFlag(1048832) || hasFlag(524352)) {
                            roomTarget++;
                        }
                        roomTarget = (roomTarget + count) % count;
                        TextRenderer target = targets[roomTarget];
                        if (roomTarget < objects) {
                            commandBytes = target.commandBytes;
                            roomCursor.setPosition(target.cursorSpot[0] & 0xff, target.cursorSpot[1] & 0xff);
                        } else {
                            commandBytes = new byte[]{0, 0, (byte) kinds[roomTarget]};
                            roomCursor.setPosition(target.posX, target.posY - 24);
                        }
                    }
                    // The key that closed a scene load or an action is not taken as a command.
                    if (!allowInput) {
                        commandBytes = null;
                        allowInput = true;
                    }
                }
            }
            for (int i = eventCount - 1; i >= 0; i--) {
                runEvent(i);
            }
        } else if (event == 1) {
            dispatchPage(index - 1, pageStack[index - 1], 1);
            if (!sceneLoaded) {
                return;
            }
            // Sprites are drawn from the lowest drawOrder up. Objects get theirs from page 10,
            // characters sort by their y position.
            for (int i = 0; i < sceneObjects.length; i++) {
                if (!sceneObjects[i].hasFlag(512)) {
                    insertSorted(sceneObjects[i]);
                }
            }
            for (int i = 0; i < actorCount; i++) {
                allActors[i].currentWidget.drawOrder = allActors[i].currentWidget.posY;
                insertSorted(allActors[i].currentWidget);
            }
            for (int i = 0; i < drawCount; i++) {
                drawList[i].advance();
                drawList[i].paint(graphics);
            }
            if (index == stackTop && commandBytes != null) {
                roomCursor.advance();
                roomCursor.paint(graphics);
            }
            drawHud(fontWhite, false, true, false, true, 0);
            if (index == stackTop) {
                drawSoftKeys(fontWhite, 4, commandBytes != null ? 0 : 15);
            }
            if (infoText != null) {
                drawTitleBanner(infoText, 48, 75, 33);
            }
        } else if (event == 2) {
            sceneLoaded = false;
            roomTarget = 0;
        }
    }

    /**
     * Page 13, the in-game menu, drawn over the room. Back returns to the game. Row 4 is the
     * sound switch, which handleMenuKeys toggles itself; the other rows open the messages, the
     * profiles, the save page, the return to the title and the quit prompt.
     */
    private static void handlePauseMenuPage(int event, int index) {
        if (event == 0) {
            if (index == stackTop && anyFlagSet()) {
                needsRedraw = true;
                switch (handleMenuKeys(6)) {
                    case -1:
                        popPage(true);
                        break;
                    case 0:
                        pushPage(36);
                        break;
                    case 1:
                        // the list opens without a preselected profile
                        preselectedProfile = -1;
                        pushPage(16);
                        break;
                    case 2:
                        saveState = -1;
                        pushPage(27);
                        break;
                    case 3:
                        pushPage(41);
                        break;
                    case 5:
                        pushPage(33);
                        break;
                    default:
                        break;
                }
            }
        } else if (event == 1) {
            if (needsRedraw) {
                dispatchPage(index - 1, pageStack[index - 1], 1);
                // The title menu uses labels 0 to 9; this menu shows labels 10 to 15, with the
                // sound switch in row 4.
                String[] rows = new String[6];
                System.arraycopy(menuLabels, 10, rows, 0, rows.length);
                rows[4] = buildSoundLabel();
                drawMenu(null, rows, menuCursor, -1, -1, -1, 0, false);
                drawSoftKeys(fontWhite, 1, 0);
                needsRedraw = false;
            }
        } else if (event == 2 || event == 4) {
            menuCursor = 0;
            needsRedraw = true;
        }
    }

    // closing the rank notice takes the reward, so the room does not open it again
    private static void closeEvent() {
        skipEnding = false;
    }

    // lines still queued by addEntry for this target
    private static int countPending(int targetCode) {
        int count = 0;
        for (int i = 0; i < entryCount; ++i) {
            if (entryCodes[i] == targetCode) {
                ++count;
            }
        }
        return count;
    }

    // the player's current state, 0 while it is free in the room
    private static int getMoveState() {
        return player.stateStack[player.stateTop];
    }

    // shows row id of the dialogue table over the room for 2000 ms
    private static void showNotice(int id) {
        infoText = loadString(id);
        noticeTimer = 2000;
    }

    // The run is over after the last story event: page 34 asks whether to go on from the save.
    private static void startChapter(boolean sendLeave) {
        resetToPage(34, sendLeave);
    }
}
