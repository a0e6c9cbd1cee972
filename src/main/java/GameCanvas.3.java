import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Image splashImage;
    private static int mapWidth;
    private static int cursor;
    private static boolean blinkOn;
    private static String[] labels;
    private static int[] keyHistory = new int[8];
    private static int stackTop = 0;
    public static volatile boolean running;
    private static long lastTime = 0L;
    private static int frameDelta = 0;
    public static Graphics graphics;
    private static long startTime = 0L;
    private static Character[] characters;
    public static Character player;
    private static byte[] dataBlock;
    private static Image backgroundImage;
    private static String message;
    private static byte[] dataBuffer;
    private static int scriptPos;
    private static byte[] cache;
    private static short[] durations;
    private static short[] costTable;
    private static byte[] optionAFlags;
    private static byte[] enemyData;
    private static byte[] itemData;
    private static byte[] dialogData;
    private static short[][] animFrames;
    private static short[][] iconPositions;
    private static byte daysLeft;
    private static boolean action20Tried = false;
    private static boolean canUpgrade = false;
    private static boolean dirty = false;
    private static boolean alertPending = false;
    private static boolean bonusRound = false;
    private static boolean dialogPending = false;
    private static boolean hasFailed = false;
    private static byte[][] stringTable;
    private static String[] helpTexts;
    private static boolean busy;
    private static boolean dayEnded;
    private static boolean autoSave;
    private static int blinkTimer;
    private static int bonusTimer2;
    private static boolean inMenu;
    private static boolean active;
    private static boolean canEquip;
    private static boolean canUse;
    private static boolean actionInProgress;
    private static boolean introDone;
    private static boolean inSequence;
    private static boolean canAct;
    private static boolean blockedByLimit;
    private static boolean introSeen;
    private static boolean actionStarted;
    private static boolean endingSeen;
    private static boolean checkedOnce;
    private static boolean autoAim;
    private static boolean boostUsed;
    private static boolean lateStage;
    private static boolean showFps;
    private static boolean unlocked;
    private static byte actionId;
    private static byte armorType;
    private static byte accessoryType;
    private static short playerLevel;
    private static short playerHp;
    private static short money;
    private static short energyTimer;
    private static short playerDef;
    private static short pendingCount;
    private static short[] baseStats;
    private static short[] itemCounts;
    private static int startMinutes;
    private static int lastStat;
    private static int cameraX;
    private static int cameraY;
    private static TextRenderer currentItem;
    private static long deadline;
    private static String saveName;
    private static TextRenderer overlayItem;
    private static byte[] encounterTable2;
    private static boolean inBattleFlag;
    private static boolean atStep;
    private static boolean attacking;
    private static int battleTurn;
    private static byte[] actionPlayerSequences;
    private static byte[] actionItemSequences;
    private static byte[] actionWidgets;
    private static Character activeSprite;
    private static int pageArg;
    private static byte[][] matrixCounts;
    private static boolean lastActionReached;
    private static boolean hasMap;
    private static boolean dirtyMenu;
    private static boolean highlightActive;
    private static int sessionTicks;
    private static TextRenderer[] fontCache;
    public static byte[] commandBytes;
    public static int commandIndex;
    private static Calendar calendar;
    private static Date currentDate;
    public static long gameTime;
    private static TextRenderer textBox;
    private static byte[] progressFlags;
    private static short[] baseStatValues;
    private static short[] frameIndices;
    private static short budget;
    private static byte[] itemSlots;

    /**
     * Handles one page. Phase 2 prepares an action from commandBytes, phase 0 runs one update
     * step, phase 1 paints, and phase 3 tears the action down. Only the page whose index equals
     * stackTop advances the action and the result panel.
     */
    private static void dispatch(int phase, int index) {
        if (phase != 0) {
            if (phase != 1) {
                if (phase != 2) {
                    if (phase == 3) {
                        if (!atStep) {
                            resetViews();
                        }
                        Character character = player;
                        character.popState(false);

                        busy = false;
                        player.currentWidget.setFlag(1, false);
                        currentItem = null;
                        baseStats = null;
                        active = false;
                        actionInProgress = false;
                        if (hasMap) {
                            activeSprite.setFlag(256, true);
                            hasMap = false;
                            // With a map, actions other than 0 clear dirtyMenu. For actions 2 and
                            // 26, flag 256 on activeSprite is set and then cleared again.
                            if (actionId != 0) {
                                dirtyMenu = false;
                            }
                            if (actionId == 2 || actionId == 26) {
                                activeSprite.setFlag(256, false);
                            }
                            activeSprite = null;
                        }
                        inMenu = true;
                        deadline = minutesOfDay();
                        Character.isBoss = false;
                        FontData.closeAll();
                        introDone = true;
                    }
                } else {
                    attacking = true;
                    autoAim = true;
                    atStep = false;
                    introSeen = false;
                    boostUsed = false;
                    checkedOnce = false;
                    blockedByLimit = false;
                    unlocked = false;
                    pendingCount = 0;
                    playerDef = 0;
                    showFps = true;
                    playerLevel = 80;
                    mapWidth = 100;
                    money = 100;
                    playerHp = 300;
                    deadline = 0L;
                    accessoryType = 0;
                    battleTurn = 0;
                    saveName = "";
                    energyTimer = 150;
                    // baseStats keeps the stat values from the start, before any gain is applied.
                    baseStats = new short[4];
                    itemCounts = new short[4];

                    for (byte i = 0; i < 4; ++i) {
                        baseStats[i] = baseStatValues[i];
                    }

                    // commandBytes[0] picks the action. When commandBytes[1] is 1, commandBytes[2]
                    // selects the item font. Action 0 uses commandBytes[2] as its page argument
                    // instead.
                    actionId = commandBytes[0];
                    if (commandBytes[1] == 1) {
                        currentItem = fontCache[commandBytes[2]];
                    }

                    autoSave = false;
                    active = true;
                    inMenu = false;
                    inBattleFlag = false;
                    // beginAction compares startMinutes with 720..1439 to tell whether the action
                    // began after noon.
                    startMinutes = minutesOfDay();
                }
            } else {
                updateSlot(index - 1, keyHistory[index - 1], 1);
                if (lateStage) {
                    fillScreen(0);
                    textBox.drawString(graphics, ". . .", 56, 64, 0, 20);
                } else if (actionStarted) {
                    if (currentItem != null && currentItem.fontData != null) {
                        currentItem.advance();
                        if (endingSeen) {
                            currentItem.setFlag(1, false);
                            currentItem.paint(graphics);
                            currentItem.setFlag(1, true);
                        }
                    }
                    // energyTimer is a 150-unit timer that steps the player widget once each time
                    // it runs out.
                    if ((energyTimer -= frameDelta) <= 0) {
                        energyTimer = 150;
                        player.currentWidget.advance();
                    }
                    if (hasMap) {
                        overlayItem.advance();
                        overlayItem.paint(graphics);
                    }
                }
                if (index == stackTop && inSequence) {
                    // Switches the panel to fading out once all gains are applied (playerDef 4) or
                    // the action could not run, provided anyFlagSet() holds or saveName is empty.
                    // money is restarted as the 100-unit fade timer.
                    if ((anyFlagSet() || saveName == "")
                            && (playerDef == 4
                                    || !canAct
                                    || blockedByLimit
                                    || saveName == "")) {
                        autoAim = false;
                        money = 100;
                    }
                    // fade the result panel out, or in and show it
                    if (!autoAim) {
                        if (armorType <= 0) {
                            inSequence = false;
                            return;
                        }
                        // armorType is the panel's fade step. It falls by 14 per 100 units of
                        // frameDelta (24, 10, -4), and the sequence ends once it is at or below 0.
                        if ((money -= frameDelta) <= 0) {
                            armorType -= 14;
                            money = 100;
                        }
                        drawStatusPanel();
                        return;
                    }
                    if ((money -= frameDelta) <= 0) {
                        // Rises by 14 per 100 units and stops at 24 (0, 14, 24).
                        armorType = (byte) Math.min(armorType + 14, 24);
                        money = 100;
                    }
                    drawStatusPanel();
                    // The message and gains are drawn only when the panel is fully in, and not
                    // after a failure.
                    if (armorType < 24 || saveName == "" || hasFailed) {
                        return;
                    }
                    fillFramedRect(12, 50, 104, 50, 0, 1585787);
                    textBox.drawText(
                            graphics,
                            saveName,
                            59,
                            56 + (inBattleFlag ? 23 : 0),
                            100,
                            50,
                            9,
                            1);
                    drawItemNames(textBox, 15, 0);
                    if (!canAct || blockedByLimit) {
                        return;
                    }
                    // showFps is set in phase 2 and cleared here, so the gains are computed and
                    // ranked only once per action. The byte copy holds gains only within
                    // -128..127, and the ranking by equality below assumes they fit.
                    if (showFps) {
                        int optionValue = optionAFlags[actionId];
                        itemCounts[1] = calcGain((byte) optionValue, 1);
                        itemCounts[0] = calcGain(enemyData[actionId], 0);
                        itemCounts[2] = calcGain(itemData[actionId], 2);
                        itemCounts[3] = calcGain(dialogData[actionId], 3);
                        encounterTable2 = new byte[4];
                        for (byte i = 0; i < 4; ++i) {
                            encounterTable2[i] = (byte) itemCounts[i];
                        }
                        // sort the gains from highest to lowest
                        for (byte first = 0; first < 3; ++first) {
                            for (byte second = (byte) (first + 1); second < 4; ++second) {
                                if (encounterTable2[first] < encounterTable2[second]) {
                                    byte swap = encounterTable2[first];
                                    encounterTable2[first] = encounterTable2[second];
                                    encounterTable2[second] = swap;
                                }
                            }
                        }
                        showFps = false;
                    }
                    pendingCount = 0;

                    boolean proceed;
                    // More than two completions of this action since the counts were last cleared
                    // give no gain. playerDef 4 skips the stat steps below.
                    if (cache[actionId] > 2) {
                        saveName = getString(393220);
                        playerDef = 4;
                        proceed = false;
                    } else {
                        int shown1 = 0;
                        int shown0 = 0;
                        int shown2 = 0;
                        int shown3 = 0;
                        // label the stats in the order of their gains
                        for (byte rank = 0; rank < 4; ++rank) {
                            for (byte stat = 0; stat < 4; ++stat) {
                                // Each rank labels the first stat whose gain matches and whose
                                // table entry is nonzero. The shown flags keep a stat from being
                                // labeled twice when gains tie. Stats with a zero entry are never
                                // labeled.
                                if (itemCounts[stat] == encounterTable2[rank]) {
                                    if (optionAFlags[actionId] != 0
                                            && stat == 1
                                            && shown1 == 0) {
                                        drawLabeledValue(helpTexts[1], 1);
                                        shown1 = 1;
                                        break;
                                    }
                                    if (enemyData[actionId] != 0
                                            && stat == 0
                                            && shown0 == 0) {
                                        drawLabeledValue(helpTexts[0], 0);
                                        shown0 = 1;
                                        break;
                                    }
                                    if (itemData[actionId] != 0
                                            && stat == 2
                                            && shown2 == 0) {
                                        drawLabeledValue(helpTexts[2], 2);
                                        shown2 = 1;
                                        break;
                                    }
                                    if (dialogData[actionId] != 0
                                            && stat == 3
                                            && shown3 == 0) {
                                        drawLabeledValue(helpTexts[3], 3);
                                        shown3 = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        proceed = true;
                    }
                    if (proceed) {
                        // Here playerHp is a 300-unit step timer. Each time it runs out, the
                        // current stat moves toward its gain: stat 0 takes the whole gain at once,
                        // the others one point per step. accessoryType holds what has been applied
                        // so far. When it equals the gain, or attacking is false, playerDef moves
                        // to the next stat and accessoryType restarts at 0, until playerDef
                        // reaches 4.
                        playerHp -= frameDelta;
                        // lastStat is reset every frame, so it names a stat only in the frame
                        // where changeStat touched it.
                        lastStat = -10;
                        if (playerDef != 4) {
                            short target = itemCounts[playerDef];
                            if (playerHp <= 0) {
                                if (accessoryType < target && attacking) {
                                    if (playerDef == 0) {
                                        changeStat(target);
                                    } else {
                                        changeStat(1);
                                    }
                                } else if (accessoryType > target && attacking) {
                                    if (playerDef == 0) {
                                        changeStat(target);
                                    } else {
                                        changeStat(-1);
                                    }
                                } else if (playerDef < 4) {
                                    playerDef++;
                                    accessoryType = 0;
                                }
                                playerHp = 300;
                            }
                        }
                    }
                }
            }
        } else {
            updateSlot(index - 1, keyHistory[index - 1], 0);
            if (!atStep && canAct && !blockedByLimit && !isTimeUp()) {
                // move the game clock forward for the running action
                int hours = 2 * (durations[actionId] / 50);
                int minutes = 2 * (durations[actionId] % 50 * 60) / 50;
                int offsetHours = hours;
                currentDate.setTime(gameTime + ((0 + offsetHours) * 60 + minutes) * 1000);
                calendar.setTime(currentDate);
                gameTime = calendar.getTime().getTime();
            }
            // Everything below acts only for the page on top of the stack.
            if (index != stackTop) {
                return;
            }
            // After a completion or a block, waits for the result panel to finish unless the
            // action failed. Then it opens page 12 if findEntry(0) finds something, and otherwise
            // closes this page.
            if (atStep) {
                if (inSequence && !hasFailed) {
                    return;
                }
                if (findEntry(0) != -1) {
                    pageArg = 0;
                    pushPage(12);
                    return;
                }
                popPage(true);
                return;
            } else {
                busy = true;
                // Affordability is checked once per action. A cost that would take budget below 0
                // blocks it. The cost is added to budget only in completeAction.
                if (!checkedOnce) {
                    boolean affordable;
                    if (budget + costTable[actionId] < 0) {
                        saveName = getString(393216);
                        atStep = true;
                        inSequence = true;
                        affordable = false;
                    } else {
                        affordable = true;
                    }
                    canAct = affordable;
                    checkedOnce = true;
                }
                if (!canAct || blockedByLimit) {
                    return;
                } else {
                    switch (actionId) {
                        case 0:
                            pageArg = commandBytes[2];
                            pushPage(12);
                            return;
                        case 2:
                        case 26:
                            int widget;
                            int sequence;
                            // Action 2 starts with widget 3 and sequence 1, or widget 1 and
                            // sequence 6 with hasMap. Action 26 takes its values from the tables
                            // instead.
                            if (actionId == 26) {
                                widget = 1;
                                sequence = 4;
                            } else {
                                widget = 3;
                                sequence = 1;
                            }
                            if (hasMap) {
                                sequence = 6;
                                widget = 1;
                            }
                            if (actionId == 26
                                    ? tryCurrentAction()
                                    : beginAction(-1, widget, sequence)) {
                                endingSeen = true;
                                return;
                            }
                            if (actionId == 26) {
                                if (playerLevel == 78 && hasMap) {
                                    overlayItem.setFlag(1, true);
                                }
                                if (playerLevel == 72) {
                                    player.currentWidget.setFlag(1, true);
                                    currentItem.setSequence(0);
                                } else if (playerLevel == 20) {
                                    currentItem.setSequence(1);
                                }
                            }
                            // beginAction sets introSeen when an action 2 or 26 began after noon
                            // (startMinutes 721..1438). Such a run only waits for its deadline and
                            // never ends the day.
                            if (introSeen) {
                                if (hasMap && playerLevel == 72) {
                                    lateStage = true;
                                }
                                if (isTimeUp()) {
                                    completeAction();
                                    lateStage = false;
                                    saveName = "";
                                }
                                return;
                            }
                            actionInProgress = true;
                            if (hasMap && playerLevel == 72) {
                                lateStage = true;
                            }
                            setDate(0, 0, 9);
                            // from noon on the day is over
                            if (getCalendarField(0L, 11) * 60
                                            + getCalendarField(0L, 12)
                                    >= 720) {
                                resetToNoon((short) 12, (short) 0);
                                completeAction();
                                saveName = "";
                                dayEnded = true;
                                lateStage = false;
                                Character.isBoss = false;
                                canEquip = true;
                                canUse = true;
                                // Day end clears the per-action completion counts for 29 actions
                                // and the 9 by 36 matrixCounts. It also counts daysLeft down
                                // before page 27 opens.
                                for (int i = 0; i < 29; ++i) {
                                    cache[i] = 0;
                                }
                                for (int row = 0; row < 9; ++row) {
                                    for (int col = 0; col < 36; ++col) {
                                        matrixCounts[row][col] = 0;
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
                                alertPending = true;
                            }
                            return;
                        case 4:
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                            }
                            canUpgrade = true;
                            return;
                        case 5:
                        // Actions 5, 19 and 22 also clear canUse and Character.isScrolling, then
                        // fall through to the shared handling below.
                        case 19:
                        case 22:
                            canUse = false;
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
                            // checkRequirement returns true when blocked. So actions 12 and 25
                            // stop on a block, on the start update, or while time remains, and
                            // complete otherwise.
                            if (checkRequirement(3)
                                    || tryCurrentAction()
                                    || !isTimeUp()) {
                                return;
                            }
                            completeAction();
                            dialogPending = true;
                            return;
                        case 13:
                            if (!checkRequirement(0)
                                            && !tryCurrentAction()
                                            && isTimeUp()) {
                                battleTurn = 75;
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
                                bonusRound = true;
                            }
                            return;
                        case 20:
                            action20Tried = true;
                            if (!tryCurrentAction() && isTimeUp()) {
                                completeAction();
                                dirty = true;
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
                            hasFailed = true;
                            return;
                        case 27:
                            if (tryCurrentAction()) {
                                endingSeen = true;
                                return;
                            }
                            if (playerLevel == 78 && hasMap) {
                                overlayItem.setFlag(1, true);
                            }
                            if (playerLevel == 72) {
                                player.currentWidget.setFlag(1, true);
                                currentItem
                                        .setSequence(actionId == 27 ? 2 : 0);
                                return;
                            }
                            if (playerLevel == 20) {
                                currentItem
                                        .setSequence(actionId == 27 ? 3 : 1);
                                return;
                            }
                            if (!isTimeUp()) {
                                return;
                            }
                            player.currentWidget.setFlag(1, false);
                            if (hasMap) {
                                overlayItem.setFlag(1, false);
                            }
                            completeAction();
                            return;
                        case 28:
                            // Action 28 has no timed part: once its requirement holds it goes
                            // straight to the ended state.
                            if (!checkRequirement(4)) {
                                lastActionReached = true;
                                atStep = true;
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
     * Applies delta to the stat at playerDef and records it in accessoryType. The sound plays only
     * for the first increase of each action, because boostUsed is cleared in phase 2.
     */
    private static void changeStat(int delta) {
        setValue(playerDef, baseStatValues[playerDef] + delta);
        accessoryType += delta;
        lastStat = playerDef;
        if (!boostUsed && delta > 0) {
            playSound(1);
            boostUsed = true;
        }
    }

    private static boolean tryCurrentAction() {
        return beginAction(actionItemSequences[actionId], actionWidgets[actionId], actionPlayerSequences[actionId]);
    }

    private static boolean beginAction(int itemSequence, int widget, int playerSequence) {
        // Only a call with playerLevel at 80 (set in phase 2) starts the action, and starting
        // drops it to 79. Every later call only counts playerLevel down by one and returns false.
        // dispatch makes one call per update and treats 78, 72 and 20 as checkpoints of this
        // countdown.
        if (playerLevel != 80) {
            --playerLevel;
            return false;
        } else {
            if (itemSequence != -1) {
                if (currentItem.fontData == null) {
                    currentItem.reset();
                }
                currentItem.setSequence(itemSequence);
            }
            player.selectWidget(widget);
            // The action spot is animFrames[actionId] shifted 10 right and 44 down. The overlay
            // uses the same offsets on iconPositions.
            player.currentWidget.posX = animFrames[actionId][0] + 10;
            player.currentWidget.posY = animFrames[actionId][1] + 44;
            // cameraX and cameraY keep the player's position from before the move to the action
            // spot.
            cameraX = player.posX;
            cameraY = player.posY;
            player.posX = animFrames[actionId][0] + 10;
            player.posY = animFrames[actionId][1] + 44;
            player.currentWidget.setSequence(playerSequence);
            actionStarted = true;
            deadline = timeAt(0, 0, durations[actionId]);
            int startMinute = startMinutes;
            if (startMinute < 1439 && startMinute > 720 && (actionId == 2 || actionId == 26)) {
                introSeen = true;
            }

            playerLevel--;
            player.currentWidget.setFlag(1, false);
            if (hasMap) {
                overlayItem = activeSprite.createWidget();
                overlayItem.setFlag(1, false);
                overlayItem.posX = iconPositions[actionId][0] + 10;
                overlayItem.posY = iconPositions[actionId][1] + 44;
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
                // The overlay sequence is chosen by sprite kind, starting at 9 for kind 1.
                overlayItem.setSequence(9 + (activeSprite.kind - 1));
                if (activeSprite.currentFrameValue() == commandIndex) {
                    activeSprite.currentWidget.setFlag(1, true);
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

    private static void completeAction() {
        atStep = true;
        resetViews();
        inSequence = true;
        // Before progress flag 15 is set, a stat of 30 or more skips the result panel for the
        // actions that raise it. After flag 15 and before flag 9 the limits are 45 and 60. Once
        // both flags are set, the panel always shows. Action 19 is checked against both stats.
        if (progressFlags[15] != 1) {
            if (baseStatValues[1] >= 30 && (actionId == 20 || actionId == 23 || actionId == 19)) {
                inSequence = false;
            }
            if (baseStatValues[2] >= 30 && (actionId == 14 || actionId == 3 || actionId == 19)) {
                inSequence = false;
            }
        } else if (progressFlags[9] != 1) {
            if (baseStatValues[1] >= 45 && (actionId == 20 || actionId == 23 || actionId == 19)) {
                inSequence = false;
            }
            if (baseStatValues[2] >= 60 && (actionId == 14 || actionId == 3 || actionId == 19)) {
                inSequence = false;
            }
        }
        actionStarted = false;
        endingSeen = false;
        highlightActive = false;
        saveName = " ";
        cache[actionId]++;
        // Budget is capped at 9999. There is no lower clamp here because the start check rejects
        // costs that would take it below 0.
        if ((budget += costTable[actionId]) > 9999) {
            budget = 9999;
        }
        // Actions 13 and 14 show their cost in the message. inBattleFlag moves that text 23 pixels
        // down in the panel.
        if (actionId == 13 || actionId == 14) {
            saveName = getString(393236) + " $" + costTable[actionId];
            inBattleFlag = true;
        }
        autoSave = true;
        blinkTimer = 50;
        bonusTimer2 = 2000;
        if (hasMap) {
            overlayItem.release();
            overlayItem = null;
            if (activeSprite.currentFrameValue() == commandIndex) {
                activeSprite.currentWidget.setFlag(1, false);
            }
        }
    }

    private static boolean checkRequirement(int slot) {
        // A block sets atStep, inSequence and blockedByLimit as well as the message, so callers
        // only need to return. Slot 4's message depends on canUpgrade, which action 4 sets. A
        // completion count above 1 blocks the same way an empty slot does.
        if (itemSlots[slot] == 0) {
            atStep = true;
            inSequence = true;
            if (slot == 4) {
                if (canUpgrade) {
                    saveName = getString(393218);
                } else {
                    saveName = getString(393217);
                }
            } else {
                saveName = getString(393219);
            }
            blockedByLimit = true;
            return true;
        } else if (cache[actionId] > 1) {
            atStep = true;
            inSequence = true;
            saveName = getString(393220);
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
     * frameIndices[stat], then adds 1. Example: base 28, threshold 30, amount 3 gives 2+1+1 = 4. A
     * negative amount is used as is. The result is doubled when hasMap is set. battleTurn is the
     * accumulator, so any value stored there before is lost.
     */
    private static short calcGain(byte amount, int stat) {
        battleTurn = 0;
        if (amount > 0) {
            if (stat == 0) {
                battleTurn = (short) (amount - baseStatValues[stat]);
            } else {
                // each point costs half as much once the stat reaches its threshold
                for (int i = 0; i < amount; ++i) {
                    int step = 2;
                    if (baseStatValues[stat] + battleTurn >= frameIndices[stat]) {
                        step = 1;
                    }
                    battleTurn += step;
                }
            }
        } else if (amount < 0) {
            battleTurn += amount;
        }
        return (short) (battleTurn * (hasMap ? 2 : 1));
    }
}
