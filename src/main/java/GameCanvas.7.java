import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static Image splashImage;
    private static long startTime;
    private static int loadStep;
    private static int menuIndex;
    private static boolean soundChosen;
    private static String[] confirmLabels;
    /**
     * Page ids form a stack of at most 8. stackTop is the index of the top page, and parent pages
     * sit at lower indices.
     */
    private static int[] pageStack = new int[8];
    private static int stackTop = 0;
    private static boolean quitRequested = false;
    public static volatile boolean running;
    private static volatile boolean paused;
    private static int frameTime = 0;
    public static boolean fullRedraw = false;
    public static Graphics graphics;
    private static Actor[] actors;
    public static Actor mainActor;
    private static String[] eventTexts;
    private static int startMode;
    private static String statusText;
    private static Image backgroundImage;
    private static int frameCounter;
    private static boolean needsRedraw;
    private static String messageText;
    private static int pageOffset;
    private static TextRenderer textRenderer;
    private static byte[] itemCounts;
    private static short[] durations;
    private static short[] costTable;
    private static byte[] optionFlags;
    private static byte[] enemyData;
    private static byte[] itemData;
    private static byte[] dialogData;
    private static short[][] animFrames;
    private static short[][] iconPositions;
    private static byte resultValue;
    private static boolean musicEnabled = false;
    private static boolean alertShown = false;
    private static boolean vibrationEnabled = false;
    private static boolean eventFinished;
    private static int selectedEvent = -1;
    private static String[] itemNames;
    private static String[] extraTexts;
    private static String[] categoryNames;
    private static byte[] headerBytes;
    private static String[] statusTexts;
    private static String[] dayNames;
    private static String[] moodTexts;
    private static byte[][] blockTable;
    private static byte[][] tableGroups;
    private static byte[] levelData;
    private static String[] labelTexts;
    private static byte[] mapCols;
    private static byte[] armorData;
    private static byte[] indexBytes;
    private static String[] rankTexts;
    private static byte[] enemyTable;
    private static byte[] levelTable;
    private static byte[] itemTable;
    private static String[] stageTexts;
    private static String[] tipTexts;
    private static byte[] shopItems;
    private static boolean soundEnabled;
    private static int byteReadPos;
    private static byte[] dataBuffer;
    private static byte[][] stringData;
    private static short selectedId;
    private static int lockState;
    private static int listIndex;
    private static boolean sortAscending;
    private static int entryIndex;
    private static boolean choosingOption;
    private static int optionIndex;
    private static int optionCount;
    private static String detailText;
    private static Image titleImage;
    private static TextRenderer secondaryRenderer;
    private static int slotCursor;
    private static byte[] actionTimes;
    private static byte[] actionNeeds;
    private static byte[] dataBlockX;
    private static byte[] actionSlots;
    private static Stack eventStack;
    private static byte[] bgTiles;
    private static byte[] dataBlockA;
    private static byte[] dataBlockB;
    private static byte[] dataBlockC;
    private static byte[] dataBlockD;
    private static byte[] dataBlockE;
    private static byte[] dataBlockF;
    private static byte[] dataBlockG;
    private static byte[][] extraBlocks;
    private static String[] actionTexts;
    private static boolean eventSeen;
    private static int saveState;
    private static int saveTimer;
    private static boolean exitAfterSave;
    private static String[] saveOptions;
    private static boolean closeRequested;
    public static int currentLevel;
    public static byte[] saveBuffer;
    private static int slotMode;
    private static int[] levelThresholds;
    private static int[] statBonuses;
    private static int[] timeLimits;
    private static TextRenderer textBox;
    private static short[] stats;
    private static short maxStat;
    private static boolean eventPending;
    private static short[][] entries;
    private static short[][] entryStates;
    private static long[] entryTimes;
    private static int entryCount;
    private static Object[] resources;
    private static String moduleText;
    private static boolean recordFlag;
    private static boolean moduleRequested;
    private static long[] saveData;

    // Runs one event on the page at the given stack index: 0 updates, 1 paints, 2 opens and 3 closes it.
    private static void onEvent(int index, int page, int event) {
        FontData.closeAll();
        // Nothing runs for an index outside 0 to stackTop, although open fonts are always closed
        // first. The page handled is the id stored at pageStack[index].
        if (index >= 0 && index <= stackTop) {
            // The label lets the nested save and menu switches leave the whole page dispatch at
            // once with "break dispatch" instead of only their own switch.
            dispatch: switch (pageStack[index]) {
                case 0:
                    if (event == 1) {
                        if (splashImage != null) {
                            fillScreen(0);
                            graphics.drawImage(splashImage, 17, 52, 0);
                        }
                        if (loadStep == 1) {
                            loadGroup(2);
                        }
                        loadStep++;
                        // loadStep grows once per paint and is checked after the increment. The
                        // splash therefore stays for at least 2 seconds and at least three paints,
                        // and group 2 is loaded on the second paint.
                        if (System.currentTimeMillis() - startTime > 2000L && loadStep > 2) {
                            splashImage = null;
                            // The splash image is dropped and collected before page 38 starts
                            // loading. loadStep is reset so that page starts from step 0.
                            System.gc();
                            loadStep = 0;
                            setCurrentPage(38);
                            return;
                        }
                    }
                    break;
                case 1:
                    handleMainPage(event, index);
                    return;
                case 2:
                    if (event == 0) {
                        pollKeys();
                        if (isKeyPressed(2129952)) {
                            // The slot page opens in mode -1 after progress is saved with false.
                            // The slot list starts at offset 0.
                            slotMode = -1;
                            setGameMode(2);
                            saveProgress(false);
                            pageOffset = 0;
                            pushPage(30, true);
                            break;
                        }
                        if (isKeyPressed(16384)) {
                            popPage(true);
                            break;
                        }
                    } else if (event == 1) {
                        if (needsRedraw) {
                            // Drawing is clipped to the 128 by 128 area before the scene is
                            // repainted.
                            graphics.setClip(0, 0, 128, 128);
                            drawStatusBar();
                            drawScene();
                            drawSoftKeys(textBox, 1, 0);
                            break;
                        }
                    } else {
                        if (event == 2) {
                            setTitleAndText(getString(458753), getString(458755));
                            // A new game starts with stat 0 at 70, the other three at 5, and a
                            // maximum of 150.
                            stats[0] = 70;
                            stats[1] = 5;
                            stats[3] = 5;
                            stats[2] = 5;
                            maxStat = 150;
                            alertShown = false;
                            selectedEvent = -1;
                            Actor.caption = getString(458752);
                            break;
                        }
                        if (event == 3) {
                            detailText = null;
                        }
                    }
                    return;
                case 4:
                // Pages 4 and 5 share one handler, which gets only the event and not the stack
                // index.
                case 5:
                    handleMenuAction(event);
                    return;
                case 6:
                    handleStatusPage(event, index);
                    return;
                case 9:
                    handleItemPage(event, index);
                    return;
                case 10:
                    handleShopPage(event, index);
                    return;
                case 11:
                    handleFeedPage(event, index);
                    return;
                case 12:
                    handleTrainPage(event, index);
                    return;
                case 13:
                    handlePlayPage(event, index);
                    return;
                case 14:
                    handleOptionsPage(event, index);
                    return;
                case 16:
                    handleHelpPage(event);
                    return;
                case 17:
                    if (event == 0) {
                        pollKeys();
                        if (choosingOption) {
                            // Keys are ignored while lockState is not -1. The choice is clamped to
                            // the range 0 to optionCount - 1.
                            if (lockState == -1) {
                                if (isKeyPressed(2129952)) {
                                    // The chosen option is stored in the entry and three pages are
                                    // popped to return past the list pages.
                                    entryStates[entryIndex][2] = (short) optionIndex;
                                    choosingOption = false;
                                    popPage(true);
                                    popPage(true);
                                    popPage(true);
                                    break;
                                }
                                if (isKeyPressed(262160) && optionIndex > 0) {
                                    optionIndex--;
                                    break;
                                }
                                if (isKeyPressed(524352) && optionIndex < optionCount - 1) {
                                    optionIndex++;
                                    break;
                                }
                            }
                        } else {
                            if (isKeyPressed(2129952)) {
                                popPage(true);
                                popPage(true);
                                popPage(true);
                                break;
                            }
                            if (isKeyPressed(16384)) {
                                popPage(true);
                                break;
                            }
                        }
                    } else {
                        if (event == 1) {
                            drawScene();
                            if (choosingOption) {
                                drawSoftKeys(textBox, 15, 3);
                            } else {
                                drawSoftKeys(textBox, 1, 2);
                            }
                            drawStatusBar();
                            break;
                        }
                        if (event == 2) {
                            // In the unsorted order the list runs newest first. For example, with
                            // 5 entries, list index 1 maps to entry 3.
                            entryIndex = sortAscending ? sortedIndex(listIndex) : entryCount - 1 - listIndex;
                            setTitleAndText(new StringBuffer().append(categoryNames[entries[entryIndex][1]]).append(" ")
                                    .append(formatTime(entryTimes[entryIndex])).toString(),
                                    buildEntryText(getEntryName(entries[entryIndex][0]), entries[entryIndex][1],
                                            entries[entryIndex], 2));
                            // Opening an entry marks state 0 as 1. An option choice is offered
                            // only when the entry has options (state[1] != -1) and none has been
                            // chosen yet (state[2] == -1).
                            if (entryStates[entryIndex][0] == 0) {
                                entryStates[entryIndex][0] = 1;
                            }
                            if (entryStates[entryIndex][1] != -1 && entryStates[entryIndex][2] == -1) {
                                choosingOption = true;
                                optionIndex = 0;
                                // The number of choices equals the line count of detailText
                                // wrapped at width 92.
                                optionCount = countLines(detailText, 92);
                            }
                        }
                    }
                    return;
                case 27:
                    if (event == 0) {
                        if (index == stackTop) {
                            // saveTimer counts down by frame time only while this page is on top.
                            // The result message stays for 2000 ms before the page closes or moves
                            // to quit.
                            saveTimer -= frameTime;
                            switch (saveState) {
                                case -1:
                                    if (needsRedraw) {
                                        onEvent(index - 1, pageStack[index - 1], 0);
                                    }
                                    // On the plain confirm prompt, the first option adds 2 and
                                    // jumps straight from -1 to the saving state 1, skipping the
                                    // three-option menu.
                                    switch (handleMenuKeys(2)) {
                                        case -1:
                                        case 1:
                                            popPage(true);
                                            break;
                                        case 0:
                                            saveState += 2;
                                            break dispatch;
                                        default:
                                            break;
                                    }
                                    break;
                                case 0:
                                    if (needsRedraw) {
                                        onEvent(index - 1, pageStack[index - 1], 0);
                                    }
                                    // Options 0 and 1 both save. In states 2 and 3, option 1 is
                                    // also what sends the player on to the quit prompt once the
                                    // message times out.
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
                                    // When the page below is 13, it is not updated while saving,
                                    // so that page does not advance during the save.
                                    if (pageStack[stackTop - 1] != 13) {
                                        onEvent(index - 1, pageStack[index - 1], 0);
                                    }
                                    // Any failure while saving moves to state 3, which shows the
                                    // failure text instead of the success text.
                                    try {
                                        saveProgress(true);
                                        saveState++;
                                    } catch (Exception e) {
                                        saveState = 3;
                                    }
                                    saveTimer = 2000;
                                    break;
                                case 2:
                                case 3:
                                    if (saveTimer <= 0) {
                                        if (menuIndex == 1) {
                                            exitAfterSave = true;
                                            enterPage(33);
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
                        // closeRequested is set when the quit prompt is declined, so this page
                        // closes too instead of staying under it.
                        if (closeRequested) {
                            popPage(true);
                            break;
                        }
                    } else if (event == 1) {
                        switch (saveState) {
                            case -1:
                                {
                                    String title = getString(393239);
                                    onEvent(index - 1, pageStack[index - 1], 1);
                                    fillScreen(0);
                                    drawMenu(title, confirmLabels, menuIndex, -1, -1, -1, 0, false);
                                    drawSoftKeys(textBox, 1, 0);
                                    needsRedraw = false;
                                    break;
                                }
                            case 0:
                                onEvent(index - 1, pageStack[index - 1], 1);
                                // A negative result shows as string 20 followed by its magnitude,
                                // and otherwise as the number followed by string 21. For example,
                                // -5 gives string 20 plus " 5", and 5 gives "5" plus string 21.
                                drawMenu(resultValue < 0
                                        ? new StringBuffer().append(getString(20)).append(" ").append(-resultValue).toString()
                                        : new StringBuffer().append(resultValue).append(getString(21)).toString(),
                                        saveOptions, menuIndex, -1, -1, -1, 0, false);
                                drawSoftKeys(textBox, 15, 0);
                                break;
                            case 1:
                            case 2:
                                // While quitting after a save, the success message is not painted
                                // because the quit prompt is showing. needsRedraw limits the
                                // message to one paint.
                                if (!exitAfterSave && needsRedraw) {
                                    onEvent(index - 1, pageStack[index - 1], 1);
                                    fullRedraw = false;
                                    showMessage(getString(18), 48, 75, 33);
                                    needsRedraw = false;
                                    break;
                                }
                                break dispatch;
                            case 3:
                                if (needsRedraw) {
                                    if (pageStack[stackTop - 1] != 13) {
                                        onEvent(index - 1, pageStack[index - 1], 1);
                                    }
                                    showMessage(getString(19), 48, 75, 33);
                                    needsRedraw = false;
                                }
                                break dispatch;
                            default:
                                break dispatch;
                        }
                    } else if (event == 2) {
                        saveOptions = new String[]{getString(15), getString(16), getString(17)};
                        menuIndex = 0;
                        exitAfterSave = false;
                        closeRequested = false;
                    }
                    return;
                case 29:
                    if (event == 0) {
                        if (index == stackTop) {
                            eventSeen = true;
                            if (isKeyPressed(32800)) {
                                closeEvent();
                                popPage(true);
                                break;
                            }
                        }
                    } else if (event == 1) {
                        if (index == stackTop) {
                            fillScreen(1585787);
                            mainActor.sprite.update();
                            mainActor.sprite.paint(graphics);
                            int level = stats[3] / 50;
                            textBox.drawBox(graphics,
                                    new StringBuffer().append(getString(393223))
                                    .append(getString(393223 + level > 393233 ? 393233 : 393223 + (level == 0 ? 1 : level)))
                                    .toString(), 24, 59, 104, 60, 9, 4);
                            drawSoftKeys(textBox, 15, 0);
                            break;
                        }
                    } else {
                        if (event == 2) {
                            mainActor.setMode(1);
                            mainActor.sprite.setPosition(64, 64);
                            mainActor.sprite.setAnimation(7);
                            break;
                        }
                        // Closing resets the actor's mode and clears all the event flags so the
                        // next event can start.
                        if (event == 3) {
                            mainActor.setMode(0);
                            eventFinished = true;
                            eventPending = false;
                            eventSeen = false;
                        }
                    }
                    return;
                case 30:
                    handleSlotPage(event, index);
                    return;
                case 31:
                    if (event == 0) {
                        if (index == stackTop) {
                            int choice = handleMenuKeys(2);
                            // The switch to page 39 happens on the update after the choice is
                            // made, because soundChosen is tested before the new choice is stored.
                            if (soundChosen) {
                                startMode = 0;
                                setCurrentPage(39);
                                loadStep = 0;
                            }
                            if (choice >= 0) {
                                // Choice 0 turns sound on. Any other choice turns it off.
                                soundEnabled = choice == 0;
                                soundChosen = true;
                                return;
                            }
                        }
                        break;
                    }
                    if (event == 1) {
                        fillScreen(0);
                        drawMenu(getString(11), confirmLabels, menuIndex, -1, 49, -1, 0, false);
                        drawSoftKeys(textBox, 15, 0);
                        return;
                    }
                    break;
                case 33:
                    if (event == 0) {
                        if (isInputReady()) {
                            needsRedraw = true;
                            switch (handleMenuKeys(2)) {
                                case -1:
                                case 1:
                                    closeRequested = true;
                                    popPage(true);
                                    break;
                                // Confirming does not pop anything. It stops the run loop and
                                // marks the quit request.
                                case 0:
                                    needsRedraw = false;
                                    running = false;
                                    quitRequested = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    } else if (event == 1) {
                        if (needsRedraw) {
                            // The screen is cleared only over pages 1 and 13. Over any other page,
                            // the menu is drawn on top of that page's last frame.
                            if (pageStack[stackTop - 1] == 1) {
                                fillScreen(0);
                            } else if (pageStack[stackTop - 1] == 13) {
                                fillScreen(0);
                            }
                            String title = getString(393221);
                            drawMenu(title, confirmLabels, menuIndex, -1, -1, -1, 0, false);
                            drawSoftKeys(textBox, 1, 0);
                            needsRedraw = false;
                            break;
                        }
                    } else if (event == 2) {
                        // The second option is preselected, so pressing confirm straight away does
                        // not quit or restart.
                        menuIndex = 1;
                        needsRedraw = true;
                    }
                    return;
                case 34:
                    if (event == 0) {
                        if (isInputReady()) {
                            needsRedraw = true;
                            int choice = handleMenuKeys(2);
                            if (choice == 0) {
                                // With saved data, the slot page opens in mode 1. Without it, page
                                // 2 opens to set up a new game.
                                if (loadSaveData() != null) {
                                    slotMode = 1;
                                    pushPage(30, false);
                                } else {
                                    pushPage(2, true);
                                }
                                slotCursor = 0;
                                break;
                            }
                            // Declining or backing out reloads through page 39 in start mode 1. It
                            // also requests the debug page when Debug asks for it.
                            if (choice == 1 || choice == -1) {
                                setCurrentPage(39);
                                if (Debug.requested) {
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
                            drawMenu(title, confirmLabels, menuIndex, -1, -1, -1, 0, false);
                            drawSoftKeys(textBox, 1, 0);
                            needsRedraw = false;
                            break;
                        }
                    } else if (event == 2) {
                        menuIndex = 1;
                        needsRedraw = true;
                    }
                    return;
                case 36:
                    handleRecordPage(event, index);
                    return;
                case 38:
                    // This page advances one load step on every call, whatever the event, and
                    // draws a progress bar out of 10 between steps. Steps 0 and 7 do no loading of
                    // their own.
                    if (loadStep == 1) {
                        loadGroup(0);
                    } else if (loadStep == 2) {
                        loadGroup(1);
                    } else if (loadStep == 3) {
                        loadGroup(3);
                    } else if (loadStep == 4) {
                        loadGroup(4);
                    } else if (loadStep == 5) {
                        itemCounts = new byte[29];
                        retainResource(10);
                        reloadResources();
                        // The record is one signed count byte followed by 16 bytes per entry: two
                        // shorts, four bytes, then four more shorts. For example, a count of 3
                        // takes 1 + 3 * 16 = 49 bytes. Because the count is signed, the table can
                        // hold at most 127 entries.
                        byte[] data = (byte[]) resources[10];
                        int pos = 0;
                        byte count = data[pos++];
                        durations = new short[count];
                        costTable = new short[count];
                        optionFlags = new byte[count];
                        enemyData = new byte[count];
                        itemData = new byte[count];
                        dialogData = new byte[count];
                        animFrames = new short[count][2];
                        iconPositions = new short[count][2];
                        for (int i = 0; i < count; i++) {
                            // Each short is read unsigned and then cast, so stored values above
                            // 32767 come back negative. The shop labels below depend on negative
                            // costs.
                            durations[i] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            costTable[i] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            optionFlags[i] = data[pos++];
                            enemyData[i] = data[pos++];
                            itemData[i] = data[pos++];
                            dialogData[i] = data[pos++];
                            animFrames[i][0] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            animFrames[i][1] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            iconPositions[i][0] = (short) readUnsignedShort(data, pos);
                            pos += 2;
                            iconPositions[i][1] = (short) readUnsignedShort(data, pos);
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
                        dataBuffer = (byte[]) resources[13];
                        byteReadPos = 0;
                        // The reads must keep exactly this order because each one advances
                        // byteReadPos through the same buffer. The results that are not kept still
                        // have to be read so that later fields stay aligned. dataBlockC comes
                        // before dataBlockB in the stream.
                        headerBytes = readByteArray();
                        tableGroups = new byte[7][];
                        for (byte i = 0; i < 7; i++) {
                            tableGroups[i] = readByteArray();
                        }
                        levelThresholds = readIntArray();
                        statBonuses = readIntArray();
                        timeLimits = readIntArray();
                        Actor.frameSets = new byte[7][];
                        for (byte i = 0; i < 7; i++) {
                            Actor.frameSets[i] = readByteArray();
                        }
                        levelData = readByteArray();
                        mapCols = readByteArray();
                        armorData = readByteArray();
                        indexBytes = readByteArray();
                        enemyTable = readByteArray();
                        levelTable = readByteArray();
                        itemTable = readByteArray();
                        shopItems = readByteArray();
                        readByteArray();
                        actionTimes = readByteArray();
                        actionNeeds = readByteArray();
                        dataBlockX = readByteArray();
                        actionSlots = readByteArray();
                        readIntArray();
                        readByteArray();
                        bgTiles = readByteArray();
                        dataBlockA = readByteArray();
                        dataBlockC = readByteArray();
                        dataBlockB = readByteArray();
                        dataBlockD = readByteArray();
                        dataBlockE = readByteArray();
                        dataBlockF = readByteArray();
                        dataBlockG = readByteArray();
                        extraBlocks = new byte[4][];
                        for (int i = 0; i < 4; i++) {
                            extraBlocks[i] = readByteArray();
                        }
                        dataBuffer = null;
                        blockTable = (byte[][]) resources[8];
                        byte[][] textBytes = (byte[][]) resources[5];
                        extraTexts = new String[textBytes.length];
                        for (int i = 0; i < textBytes.length; i++) {
                            extraTexts[i] = new String(textBytes[i]);
                        }
                        stringData = (byte[][]) resources[9];
                        // byteReadPos is shared with the reads from resources[13], so it is reset
                        // before the string tables are read from resources[9]. Their counts and
                        // order must match that data.
                        byteReadPos = 0;
                        itemNames = readStrings(29);
                        labelTexts = readStrings(62);
                        statusTexts = readStrings(12);
                        dayNames = readStrings(7);
                        moodTexts = readStrings(7);
                        tipTexts = readStrings(16);
                        eventTexts = readStrings(20);
                        actionTexts = readStrings(9);
                        stageTexts = readStrings(6);
                        rankTexts = readStrings(4);
                        // shop labels: item name followed by its price
                        for (int i = 0; i < shopItems.length; i++) {
                            labelTexts[36 + i] = new StringBuffer().append(itemNames[shopItems[i]]).append(" ($")
                                    .append(2 * -costTable[shopItems[i]]).append(")").toString();
                        }
                        stringData = null;
                        // Resources 0, 4 and 3 are retained above but not released here, so they
                        // stay loaded after this step.
                        releaseResource(13);
                        releaseResource(8);
                        releaseResource(5);
                        releaseResource(9);
                        reloadResources();
                    } else if (loadStep == 8) {
                        textRenderer = new TextRenderer(4198404);
                        confirmLabels = new String[]{getString(0), getString(1)};
                    } else if (loadStep == 9) {
                        try {
                            // Passing false means the store is never created here. If it is
                            // absent, an exception is thrown and the catch below keeps the
                            // default.
                            RecordStore store = RecordStore.openRecordStore("NYNEXT", false);
                            byte[] record = store.getRecord(1);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                            recordFlag = stream.readBoolean();
                            store.closeRecordStore();
                        } catch (Exception e) {
                            // no stored record: the flag keeps its default
                        }
                    } else if (loadStep == 10) {
                        Debug.init();
                    }
                    // Once the last step is done, the sound prompt is reset with its second option
                    // preselected before page 31 is shown.
                    if (++loadStep > 10) {
                        soundEnabled = false;
                        menuIndex = 1;
                        soundChosen = false;
                        setCurrentPage(31);
                        return;
                    }
                    fillScreen(0);
                    drawLabeledValue(loadStep, 10, "LOADING", 0, 104, true);
                    return;
                case 39:
                    // Step 0 only counts up and step 5 only shows the bar. Actual work happens in
                    // steps 1 to 4, one step per call.
                    if (loadStep != 0) {
                        if (loadStep == 1) {
                            titleImage = null;
                            if (mainActor != null) {
                                mainActor.release();
                            }
                            if (backgroundImage == null) {
                                backgroundImage = loadImage(1048580);
                            }
                        } else if (loadStep == 2) {
                            saveData = loadSaveData();
                        } else if (loadStep == 3) {
                            if (secondaryRenderer == null) {
                                secondaryRenderer = new TextRenderer(4202352);
                            }
                        } else if (loadStep == 4) {
                            retainResource(7);
                            reloadResources();
                        }
                    }
                    // After page 40 switches back here, loadStep is still above 5 and
                    // moduleRequested is false. The next pass therefore goes straight to page 1
                    // without reloading anything.
                    if (++loadStep > 5) {
                        if (moduleRequested) {
                            moduleRequested = false;
                            replacePage(1, false);
                            setCurrentPage(40);
                            Debug.start("Loading ", 0);
                            return;
                        }
                        replacePage(1, false);
                        return;
                    }
                    fillScreen(0);
                    drawLabeledValue(loadStep, 5, "LOADING", 0, 104, true);
                    return;
                case 40:
                    {
                        int key = 0;
                        // Only the first held key in this order is passed on, and 0 is passed when
                        // none is held. When Debug reports done, loading resumes on page 39.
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
                        moduleText = Debug.statusText;
                        Debug.paint(graphics);
                        break;
                    }
                case 41:
                    if (event == 0) {
                        if (isInputReady()) {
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
                            drawMenu(title, confirmLabels, menuIndex, -1, -1, -1, 0, false);
                            drawSoftKeys(textBox, 1, 0);
                            needsRedraw = false;
                            break;
                        }
                    } else if (event == 2) {
                        menuIndex = 1;
                        needsRedraw = true;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
    }
}
