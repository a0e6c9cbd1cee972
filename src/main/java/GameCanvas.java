import com.nokia.mid.sound.Sound;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable {
    private static Image splashImage;
    private static long startTime;
    private static int missCount;
    private static int loadStep;
    private static int scriptPos;
    private static boolean busy;
    private static String[] activeLabels;
    private static int[] counters = new int[8];
    private static int loadState = 0;
    private static boolean finishing = false;
    /**
     * Volatile so a change made on one thread is seen by the game loop on another.
     */
    public static volatile boolean running;
    private static volatile boolean painting;
    private static volatile boolean running2;
    private static long lastTime = 0L;
    private static int frameDelta = 0;
    public static boolean fullScreen = false;
    public static Graphics graphics;
    private static long animTick = 0L;
    private static Character[] actors;
    public static Character player;
    private static String[] menuLabels;
    private static int mapWidth;
    private static byte[] mapHeader;
    private static String currentText;
    private static byte[] currentScript;
    private static Image backgroundImage;
    private static int activeIndex;
    private static boolean confirmed;
    private static String message;
    private static String subtitle;
    private static byte[] encounterTable;
    private static int scrollSpeed;
    private static int loadCounter;
    private static TextRenderer dialogScreen;
    private static byte[] codes;
    private static short[] enemyStats;
    private static short[] enemyStats2;
    private static byte[] enemyData;
    private static byte[] bgTiles;
    private static byte[] itemData;
    private static byte[] dialogData;
    private static short[][] animFrames;
    private static short[][] bossFrames;
    private static byte actionId;
    private static byte armorType;
    private static boolean confirmShown = false;
    private static boolean errorShown = false;
    private static boolean bossDefeated = false;
    private static boolean cheatOn = false;
    private static boolean dirtyMenu = false;
    private static boolean allyVisible = false;
    private static boolean canEquip = false;
    private static boolean introSeen = false;
    private static boolean dialogPending = false;
    private static boolean alertPending = false;
    private static boolean blinkOn = false;
    private static boolean needsRedraw;
    private static int selectedIndex = -1;
    private static boolean gameOver = false;
    private static int lastKey = -1;
    /**
     * By keyCodeToMask these bits are the keys '0', '7', '1' and '4'.
     */
    private static int[] dpadMasks = {1, 128, 2, 16};
    private static int cheatStep;
    private static boolean pendingSave = false;
    private static short[] frameIndices;
    private static String[] itemNames;
    private static String[] itemNames2;
    private static String[] labels3;
    private static byte[] itemSlots;
    private static String[] itemNames3;
    private static String[] promptItems;
    private static String[] mapNames;
    private static byte[][] stringTable;
    private static byte[][] frameTable;
    private static byte[] flags2;
    private static String[] enemyNames;
    private static byte[] bytesA;
    private static byte[] bytesB;
    private static byte[] buffSlots;
    private static String[] skillNames;
    private static byte[] actionTimes;
    private static byte[] actionNeeds;
    private static byte[] actionSlots;
    private static String[] dialogLines;
    private static String[] infoLines;
    private static byte[] fieldData;
    private static int hpBonus;
    private static int mpBonus;
    private static int atkBonus;
    private static int defBonus;
    private static int expBonus;
    private static int luckBonus;
    private static int bonusRound;
    private static boolean audioReady;
    private static Sound sound;
    private static byte[][] soundClips;
    private static int playingSound;
    private static int keyState;
    private static int heldKeys;
    private static int keys;
    private static int keysReleased;
    private static int moveDirX;
    private static int flags;
    private static int clicks;
    private static int lastClickMask;
    private static int byteReadPos;
    private static byte[] rawPack;
    private static byte[][] packedStrings;
    private static boolean hasSaveSlot;
    private static int cursorRow;
    private static short[] costTable;
    private static short pendingCount;
    private static int currentValue;
    private static int gridHeight;
    private static byte[] headerBytes;
    private static int phase;
    private static int targetIndex;
    private static int gridRows;
    private static boolean alertActive;
    private static String[] textLines;
    private static int originX;
    private static boolean hasMap;
    private static int cameraX;
    private static int cameraY;
    private static String dialogText;
    private static String dialogName;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static TextRenderer fontHighlight;
    private static TextRenderer fontSelected;
    private static boolean dirty;
    private static boolean dialogBusy;
    private static boolean hasBonus;
    private static TextRenderer cursor;
    private static int dialogReadIndex;
    private static int dialogWriteIndex;
    private static int dialogCount;
    private static boolean canBuy;
    private static boolean canUse;
    private static boolean autoAim;
    private static boolean hasRope;
    private static boolean attacking;
    private static boolean active;
    private static boolean inBattle;
    private static boolean hasFailed;
    private static boolean endingSeen;
    private static int confirmTimer;
    private static int countdown;
    private static int cursorColumn;
    private static int cursorLimit;
    private static int cursorStart;
    private static int levelTimer;
    private static int bonusTimer;
    private static boolean unlocked;
    private static boolean actionStarted;
    private static boolean dayEnded;
    private static boolean canAct;
    private static boolean exiting;
    private static boolean stateChanged;
    private static boolean bossEnraged;
    private static boolean cheatEnabled;
    private static boolean strongAttackReady;
    private static boolean boostUsed;
    private static boolean recvMsgReady;
    private static boolean allowCancel;
    private static byte accessoryType;
    private static byte brightness;
    private static byte contrast;
    private static short bossId;
    private static short playerLevel;
    private static short playerHp;
    private static short money;
    private static short energyTimer;
    private static short playerDef;
    private static short[] baseStats;
    private static short[] itemCounts;
    private static int menuCursor;
    private static int menuStep;
    private static int menuItems;
    private static int detailCursor;
    private static TextRenderer menuPage;
    private static long deadline;
    private static String musicName;
    private static TextRenderer confirmScreen;
    private static byte[] levelTable;
    private static boolean muted;
    private static boolean introDone;
    private static boolean blockedByLimit;
    private static int textTimer;
    private static byte[] itemTable;
    private static byte[] enemyTable;
    private static byte[] cloudData;
    private static byte[] endingData;
    private static Character ally;
    private static Stack backStack;
    private static String[] optionLabels;
    private static int[] keyHistory;
    private static byte[] optionFlags;
    private static byte[] stageData;
    private static byte[] tileData;
    private static byte[] spawnData;
    private static byte[] eventData;
    private static byte[] shopData;
    private static byte[] questData;
    private static byte[] statusData;
    private static byte[][] animTable;
    private static TextRenderer overlayItem;
    private static int textIndex;
    private static int scrollIndex;
    private static int textOffset;
    private static byte[] enemyData2;
    private static int leftBtnX;
    private static int rightBtnX;
    private static int anchorX;
    private static int anchorY;
    private static int goldValue;
    private static boolean animating;
    private static boolean animating2;
    private static short bossMaxHp;
    private static int expTimer;
    private static byte[][] textRows;
    private static String saveName;
    private static String currentMapName;
    private static int blinkTimer;
    private static int subTimer;
    private static short[] bossStats;
    private static short budget;
    private static boolean blinking;
    private static boolean dialogPending2;
    private static String[] menuTexts;
    private static byte[] itemSlotsB;
    private static int battleTurn;
    private static boolean isRaining;
    private static boolean hasThunder;
    private static boolean autoSave;
    private static boolean showFps;
    private static boolean hasItem;
    private static boolean holdingShoot;
    private static boolean hasAction;
    private static String infoText;
    private static int arenaRound;
    private static int attitude;
    private static boolean bossPending;
    private static boolean active2;
    private static boolean isDirty;
    private static boolean fpsVisible;
    private static boolean allowInput;
    private static int pendingValue;
    private static int goldAmount;
    private static boolean hasError;
    private static String[] hintTexts;
    private static boolean errorOccurred;
    private static Image coinImage;
    private static Image cursorImage;
    private static Image cursorHighlight;
    private static String[] helpTexts;
    private static byte difficulty;
    private static int stackCapacity;
    private static int cameraZoom;
    public static Character[] allActors;
    public static int actorCount;
    private static byte[][] frameData;
    private static TextRenderer[] fontCache;
    public static byte[] commandBytes;
    private static int weatherState;
    private static int weatherParticleCount;
    private static int cloudType;
    private static int dayCounter;
    public static int commandIndex;
    private static int cameraRotation;
    private static byte[] encounterTable2;
    private static int introDelay;
    private static boolean dialogResponsePending;
    public static boolean debugOverlay;
    private static int bannerAlpha;
    private static int[] colorPalette;
    private static int[] fadePalette;
    private static int[] shadePalette;
    private static int[] tintPalette;
    private static Calendar calendar;
    private static Date currentDate;
    public static long gameTime;
    private static Calendar alarmClock;
    private static Date lastDate;
    private static boolean[] doneFlags;
    private static TextRenderer menuItemToRender;
    private static TextRenderer dialogCache;
    private static TextRenderer textBox;
    private static TextRenderer titleRenderer;
    private static TextRenderer footerRenderer;
    private static short[][] cachedFrames;
    private static long[] entryTimes;
    private static int activeSlot;
    private static byte[] stateBytes;
    private static short[] attackPower;
    private static short[] durations;
    private static short spawnCount;
    private static byte[] statusBytes;
    private static byte[] slotTypes;
    private static byte[] slotLevels;
    private static byte[] slotStates;
    private static byte[] extraBytes;
    private static short[] iconX;
    private static short[] iconY;
    private static short[][] iconFrames;
    private static int iconCount;
    private static boolean iconsDirty;
    public static byte direction;
    private static byte limitType;
    private static byte moveType;
    private static boolean bgmLoop;
    private static boolean bgmPending;
    private static short[][] effectFrames;
    private static short[][] effectBounds;
    private static long[] effectTimes;
    private static int effectCount;
    private static int effectSpeed;
    private static Object[] resources;
    private static byte[] flagBits;
    private static int gridLocationX;
    private static int gridLocationY;
    private static boolean isLoading;
    private static int dialogIndex;
    private static TextRenderer[] dialogStack;
    private static int dialogCapacity;
    private static long[] cooldownTimes;
    private static String pendingMessage;
    private static boolean autoAdvance;
    private static boolean locked;
    private static long[] savedTimes;

    static {
        byte[] bs = {0, 30, 65, 125};
        byte[] bs1 = {0, 30, 65, 125};
        frameIndices = new short[]{14, 0, 0, 15, 16, 17, 18};
        labels3 = new String[10];
        sound = null;
        soundClips = new byte[11][];
        playingSound = -1;
        keyState = 0;
        heldKeys = 0;
        keys = 0;
        keysReleased = 0;
        moveDirX = 0;
        flags = 0;
        clicks = 0;
        // One header byte per entry in the 8-entry list, nonzero meaning the entry can be opened.
        headerBytes = new byte[8];
        menuStep = -1;
        backStack = new Stack<>();
        keyHistory = new int[4];
        textRows = new byte[9][36];
        battleTurn = 0;
        hasAction = false;
        isDirty = false;
        stackCapacity = 3;
        colorPalette = new int[]{12697256, 14740188, 13938572, 13749922, 6579300, 6439610};
        fadePalette = new int[7];
        shadePalette = new int[7];
        tintPalette = new int[7];
        // currentDate is taken from the same Calendar kept in calendar.
        currentDate = (calendar = Calendar.getInstance()).getTime();
        alarmClock = Calendar.getInstance();
        lastDate = new Date();
        // cachedFrames and entryTimes are parallel, 80 slots each.
        cachedFrames = new short[80][];
        entryTimes = new long[80];
        stateBytes = new byte[16];
        attackPower = new short[5];
        durations = new short[5];
        statusBytes = new byte[6];
        // slotTypes, slotLevels and slotStates are parallel, 9 slots each.
        slotTypes = new byte[9];
        slotLevels = new byte[9];
        slotStates = new byte[9];
        // iconX, iconY and iconFrames are parallel, 20 slots each.
        iconX = new short[20];
        iconY = new short[20];
        iconFrames = new short[20][];
        iconCount = 0;
        bgmLoop = true;
        // effectFrames, effectBounds and effectTimes are parallel, 30 slots each, each bound
        // holding 4 values.
        effectFrames = new short[30][];
        effectBounds = new short[30][4];
        effectTimes = new long[30];
        effectSpeed = 1;
        // resources and flagBits are parallel, 19 slots each.
        resources = new Object[19];
        flagBits = new byte[19];
        isLoading = false;
        dialogIndex = 0;
        // dialogCapacity must match the length of dialogStack.
        dialogStack = new TextRenderer[10];
        dialogCapacity = 10;
        pendingMessage = null;
        autoAdvance = true;
        locked = false;
    }

    private static String loadString(int i) {
        // Only the low 16 bits pick the row, so index 65537 reads the same entry as index 1.
        return new String(stringTable[i & 0xffff]);
    }

    /**
     * Sound: play a sound by index
     */
    private static void playSound(int soundIndex) {

        if (audioReady) {
            // Any current sound is stopped before a new one starts. If the new slot is empty, the
            // old sound stays dropped and nothing plays.
            stopSound();

            if (soundClips[soundIndex] != null) {
                sound = new Sound(soundClips[soundIndex], 1);
            }

            if (sound != null) {
                sound.play(1);
            }

            // The index is recorded whenever audio is ready, even if that slot had no clip and
            // nothing was created.
            playingSound = soundIndex;
        }
    }

    /**
     * Sound: stop playing sound
     */
    private static void stopSound() {
        // A negative playingSound means nothing is loaded, so stop and release are skipped.
        if (playingSound < 0) {
            return;
        }
        sound.stop();
        sound.release();
        // The player is released and dropped before the next one is built, so only one Sound is
        // held at a time. gc is only a request to reclaim its data.
        sound = null;
        System.gc();
        // -1 marks "nothing playing", which playSound and the check above rely on.
        playingSound = -1;
    }

    private static void loadSounds() {
        // The ids listed by this resource fill soundClips in order. soundClips has 11 slots, so
        // more than 11 ids overflows it.
        int[] soundIds = FontData.load(4194308).extraValues;

        for (int i = 0; i < soundIds.length; i++) {
            FontData resource = FontData.load(soundIds[i]);
            resource.loadBuffer();
            // Each clip is copied into its own array, so it stays independent of the resource's
            // buffer.
            soundClips[i] = new byte[resource.buffer.length];
            System.arraycopy(resource.buffer, 0, soundClips[i], 0, resource.buffer.length);
        }
    }

    protected final void keyPressed(int keyCode) {
        lastClickMask = keyCodeToMask(keyCode);

        // cheatStep cycles 0..3, one step per press, over the four entries of dpadMasks.
        cheatStep++;
        if (cheatStep > dpadMasks.length - 1) {
            cheatStep = 0;
        }
        // The pressed key replaces, not joins, the current masks. An unmapped key (mask 0) clears
        // them.
        clicks = keys = keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        clicks = keys = keyCodeToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int keyMask = keyCodeToMask(keyCode);

        // Keys present in keyState are cleared from the live masks at once. Any other release is
        // accumulated in keysReleased.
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
        // '*' takes bit 11 and '#' bit 10, the reverse of their order here. Bits 12, 13 and 16 are
        // never produced.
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
        return 0; //No mapping
    }

    /**
     * Action Input: check if flag is set
     */
    public static final boolean hasFlag(int flag) {
        // True if any bit of flag is held, so a mask of several keys matches any one of them.
        if ((heldKeys & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Action: check if any flag is set
     */
    private static boolean anyFlagSet() {
        if (heldKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Helper: read unsigned byte without consuming
     */
    public static int readUnsignedByte(byte[] data, int pos) {
        // Masking turns the signed byte into 0..255, so 0xFF gives 255, not -1.
        return data[pos] & 0xff;
    }

    /**
     * Helper: read unsigned short without consuming
     */
    private static int readUnsignedShort(byte[] data, int pos) {
        // Big-endian, 0..65535. Bytes 01 02 give 258.
        return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
    }

    /**
     * Helper: read 4-byte int without consuming
     */
    public static int readInt3(byte[] data, int pos) {
        // Big-endian. The top byte lands in the sign bit, so FF FF FF FF gives -1 and 00 00 01 00
        // gives 256.
        return ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
    }

    /**
     * Read: byte array
     */
    private static byte[] readByteArray() {
        // The length prefix is one unsigned byte, so at most 255 bytes. The cursor moves past the
        // prefix and the data, 1 + n bytes.
        byte[] arr = new byte[rawPack[byteReadPos++] & 0xff];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (byte) rawPack[byteReadPos++];
        }
        return arr;
    }

    /**
     * Read: int array
     */
    private static int[] readIntArray() {
        // Count prefix of one unsigned byte, then 4 big-endian bytes per value. The cursor moves 1
        // + 4n bytes.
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
        String[] arr = new String[count];
        for (int i = 0; i < arr.length; i++) {
            // Strings come from packedStrings, not rawPack, but share the byteReadPos cursor as
            // the row index. Reading 3 strings at cursor 10 takes rows 10 to 12 and leaves the
            // cursor at 13.
            arr[i] = new String(packedStrings[byteReadPos + i]);
        }
        byteReadPos += count;
        return arr;
    }

    /**
     * Helper: write 4-byte int
     */
    public static int writeInt2(byte[] data, int pos, int value) {
        // Big-endian, the inverse of readInt3. The returned position lets writes be chained.
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
        return pos + 4;
    }

    private static void handleSceneAction(int action) {
        if (action == 0) {
            switch (phase) {
                case 0:
                    handleMenuKeys(8);

                    // 2129952 is bits 21, 15 and 5 (2097152 + 32768 + 32), so keyCode -5, keyCode
                    // -6 or '5' opens the entry. An entry whose header byte is zero cannot be
                    // opened.
                    if (hasFlag(2129952) && headerBytes[scriptPos] != 0) {
                        // labels3 is offset by one: entry i uses label i + 1, so the 8 entries use
                        // slots 1..8 of its 10.
                        setTitleAndText(labels3[1 + scriptPos], formatMessage(getString(65536 + scriptPos), 0, null, 0));
                        ++phase;
                        return;
                    }

                    // 16384 is bit 14, produced only by keyCode -7. It pops this page and ends the
                    // step.
                    if (hasFlag(16384)) {
                        popPage(true);
                        return;
                    }

                    break;
                case 1:
                    // Text is built once on entering phase 1, then phase 2 only scrolls it until
                    // key bit 14 returns to the list.
                    setTitleAndText(labels3[1 + scriptPos], formatMessage(getString(65536 + scriptPos), 0, null, 0));
                    ++phase;
                    return;
                case 2:
                    handleKeys();

                    if (hasFlag(16384)) {
                        phase = 0;
                    }

                    break;
            }

        } else if (action == 4) {
            phase = 0;

        } else if (action == 1) {
            clearStatusBar();

            switch (phase) {
                case 0:
                    String[] arr = new String[8];
                    for (int i = 0; i < 8; ++i) {
                        // Entries with a zero header byte are listed as "???" instead of their
                        // label.
                        arr[i] = headerBytes[i] != 0 ? labels3[i + 1] : "???";
                    }
                    drawMenu(getString(10), arr, scriptPos, -10, 0, 121, 0, false);
                    drawItemNames(textBox, 1, headerBytes[scriptPos] != 0 ? 0 : 15);
                    break;
                case 2:
                    drawItemNames(textBox, 1, 15);
                    // Leaving the list clears the value and alert state before the soft keys are
                    // redrawn.
                    currentValue = 0;
                    alertActive = false;
                    updateSoftKeys();
                    break;
            }

        } else if (action == 2) {
            // A preselected row skips the list: phase 1 builds that entry's text at once. Without
            // one, browsing starts at entry 0 in phase 0.
            if (cursorRow != -1) {
                phase = 1;
                scriptPos = cursorRow;
            } else {
                scriptPos = 0;
            }
            // Resource 1 is retained before the reload so it survives it.
            retainResource(1);
            reloadResources();
        }
    }

    private static void handleMenuAction(int action) {
        if (action == 0) {
            handleKeys();

            if (hasFlag(16384)) {
                popPage(true);
                return;
            }

        } else if (action == 1) {
            clearStatusBar();
            alertActive = false;
            drawItemNames(textBox, 1, 15);
            updateSoftKeys();
        } else if (action == 2) {

            // With a save slot, the rows of resources[3] are joined into one text. Otherwise three
            // fixed strings are shown.
            if (hasSaveSlot) {
                // resources[3] must hold a byte[][] here, or the cast throws.
                byte[][] saveData = (byte[][]) resources[3];
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < saveData.length; ++i) {
                    sb.append(new String(saveData[i]));
                    // The version property is appended only after row 6, the seventh row. If the
                    // property is absent, StringBuffer appends the text "null".
                    if (i == 6) {
                        sb.append(" ");
                        sb.append(((MIDlet) GloftPSNI.instance).getAppProperty("MIDlet-Version"));
                    }
                    // Every row, the last included, is followed by "|".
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

}
