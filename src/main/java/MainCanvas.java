import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose game state lives entirely in static fields. runEvent drives the story as a list of
 * timed events, each of which finishes itself once its condition holds.
 */
public final class MainCanvas extends Canvas implements Runnable {
    private static Image bufferImage;
    private static int counter;
    /**
     * stateStack[stateDepth] is the current state. States 11 and 12 are the ones runEvent and
     * isMenuShownFor check.
     */
    private static int[] stateStack = new int[8];
    private static int stateDepth = 0;
    private static volatile boolean running;
    public static Graphics graphics;
    private static Actor[] actors;
    public static Actor mainActor;
    private static String[] texts;
    private static int textIndex;
    private static byte[] resourceData;
    private static int resourceOffset;
    private static String message;
    private static byte[] mapData;
    private static int offsetX;
    private static int offsetY;
    private static SpriteFont iconFont;
    private static byte[] eventFlags;
    private static byte currentMode;
    private static boolean chapterOpen = false;
    private static boolean dialogDone = false;
    private static boolean sceneFinished = false;
    private static boolean meetingReady = false;
    private static boolean firstTrialDone = false;
    private static boolean secondTrialDone = false;
    private static boolean doorReached = false;
    private static boolean freeRoam = false;
    private static int pendingTextId = -1;
    private static int targetArea = -1;
    private static boolean canMove = false;
    private static byte[] levelThresholds;
    private static byte menuCursor;
    private static int highlightedStat;
    private static boolean itemConfirmed;
    private static SpriteFont choiceFont;
    private static int menuType;
    private static int menuTarget;
    private static boolean encounterPending;
    private static boolean eventsPaused;
    private static boolean restartRequested;
    public static byte[] frameSequence;
    public static int currentArea;
    public static long gameTime;
    private static SpriteFont fontGray;
    private static SpriteFont fontBlack;
    private static SpriteFont fontWhite;
    private static SpriteFont fontLight;
    private static SpriteFont fontRed;
    private static short[][] eventData;
    private static long[] eventTimes;
    private static int eventCount;
    private static byte[] unlockedFlags;
    private static short[] stats;
    private static short[] peakStats;
    private static short energy;
    private static byte[] storyFlags;
    private static byte[] skillLevels;
    private static byte[] peakSkillLevels;
    private static byte[] areaFlags;
    private static byte[] loadedBlock;
    private static boolean rewardGranted;
    private static short[][] chapters;
    private static int chapterIndex;
    private static Object[] resources;

    /**
     * Draws five stat columns 24 pixels apart, starting at x 1, then recomputes stat 3.
     */
    private static void drawStatusBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 24);
        graphics.setColor(5791952);
        graphics.fillRect(1, 1, 126, 12);
        int x = 1;
        int stat = 0;
        while (stat < 5) {
            // The highlight applies only to stats 1 to 4. It swaps frame 8 + stat for
            // highlightedStat + 2, so with highlightedStat 2 the third column shows frame 4
            // instead of 10.
            if (highlightedStat + 8 == 8 + stat && stat != 0) {
                iconFont.drawFrame(graphics, highlightedStat + 2, x, 11, 0);
            } else {
                iconFont.drawFrame(graphics, 8 + stat, x, 11, 0);
            }
            if (stats[stat] == 999 && peakStats[stat] == 999) {
                fontWhite.drawText(graphics, "999", x + 10, 11, 0, 4);
            } else {
                fontWhite.drawText(graphics, new StringBuffer().append("").append(stats[stat]).toString(), x + 10, 11, 0, 4);
            }
            stat++;
            x += 24;
        }
        // stat 3 is derived from the other stats
        int total = 0;
        // The sum runs after the drawing loop, so the number drawn for stat 3 is the one set on
        // the previous call.
        for (int index = 1; index <= 4; index++) {
            total += index == 3 ? (short) 0 : stats[index];
        }
        // Stat 3 is stats 1, 2 and 4 plus 5, clamped by setStat. For example, stats of 40, 30 and
        // 20 give 95.
        total += 5;
        setStat(3, total);
    }

    /**
     * Each font is loaded on its first request only. Ids outside 0..4 do nothing.
     */
    private static void loadFont(int id) {
        if (id == 2) {
            if (fontWhite == null) {
                (fontWhite = new SpriteFont()).load(4195016, 2);
                fontWhite.color = 16777215;
                return;
            }
        } else if (id == 0) {
            if (fontGray == null) {
                (fontGray = new SpriteFont()).load(4195016, 1);
                fontGray.color = 6054024;
                return;
            }
        } else if (id == 1) {
            if (fontBlack == null) {
                (fontBlack = new SpriteFont()).load(4195016, 0);
                fontBlack.color = 0;
                return;
            }
        } else if (id == 3) {
            if (fontLight == null) {
                (fontLight = new SpriteFont()).load(4195016, 3);
                fontLight.color = 12630965;
                return;
            }
        } else if (id == 4 && fontRed == null) {
            (fontRed = new SpriteFont()).load(4195016, 4);
            fontRed.color = 16711680;
        }
    }

    /**
     * The block is read from resource slot 12 and kept in loadedBlock before the slot is closed.
     */
    private static void loadExtraBlock() {
        openResource(12);
        collectGarbage();
        loadedBlock = (byte[]) resources[12];
        closeResource(12);
        collectGarbage();
    }

    /**
     * Stat 0 is clamped to 0..100 and every other stat to 0..999. peakStats keeps the highest
     * value ever set, so setStat(0, 150) stores 100.
     */
    private static void setStat(int stat, int value) {
        stats[stat] = (short) Math.min(Math.max(value, 0), stat == 0 ? 100 : 999);
        peakStats[stat] = (short) Math.max(stats[stat], peakStats[stat]);
    }

    /**
     * Skills are clamped to 0..125, which fits a signed byte.
     */
    private static void setSkillLevel(int skill, int value) {
        skillLevels[skill] = (byte) Math.min(Math.max(value, 0), 125);
        peakSkillLevels[skill] = (byte) Math.max(skillLevels[skill], peakSkillLevels[skill]);
        // stat 4 is the average of skills 1 to 8
        int total = 0;
        for (int index = 1; index < 9; index++) {
            total += skillLevels[index];
        }
        // Skill 0 is left out, and integer division truncates. Skills summing to 100 give stat 4 a
        // value of 12. Stat 4 is written directly, not through setStat.
        stats[4] = (short) (total / 8);
        peakStats[4] = (short) Math.max(stats[4], peakStats[4]);
    }

    /**
     * Counts the thresholds the skill meets, minus one. The result is -1 when none is met, and the
     * order of levelThresholds does not matter.
     */
    private static int getSkillRank(int skill) {
        int rank = -1;
        for (int index = 0; index < levelThresholds.length; index++) {
            if (skillLevels[skill] >= levelThresholds[index]) {
                rank++;
            }
        }
        return rank;
    }

    public static boolean isMenuShownFor(int target) {
        if (stateStack[stateDepth] == 12 && menuTarget == target) {
            return true;
        }
        return false;
    }

    /**
     * The sound plays only when no text id is given. Otherwise a notice is shown instead.
     */
    private static void unlock(int flag, int textId) {
        if (textId == -1) {
            playSound(6);
        }
        unlockedFlags[flag] = 1;
        if (textId != -1) {
            // The mask drops the high bits, so 524293 shows notice 5.
            showNotice(textId & 0xffff);
        }
    }

    /**
     * Schedules with -1 as both text id and actor index.
     */
    private static void scheduleEvent(int type, long time) {
        scheduleEvent(type, time, new short[]{-1, -1});
    }

    /**
     * Events are read as type, text id and actor index, then case-specific values from event[3]
     * on. A case that breaks instead of finishing leaves its event to be checked again on a later
     * call.
     */
    private static void runEvent(int index) {
        // Returns before eventData is indexed while no events are pending.
        if (eventCount == 0) {
            return;
        }
        short[] event = eventData[index];
        short type = event[0];
        short textId = event[1];
        short actorIndex = event[2];
        // An event fires only once gameTime reaches its scheduled time, and never while
        // eventsPaused is set.
        if (gameTime >= eventTimes[index] && !eventsPaused) {
            switch (type) {
                case 1:
                    if (canMove && getMoveState() == 0) {
                        finishEvent(index);
                        unlock(0, textId);
                        return;
                    }
                    break;
                case 2:
                    finishEvent(index);
                    showDialog(textId, actorIndex, -1, -1, null);
                    return;
                case 3:
                    finishEvent(index);
                    addActorText(textId, actorIndex, null);
                    frameSequence = new byte[]{0, 0, 0};
                    mainActor.setAnimation(3);
                    pendingTextId = 524379;
                    for (int step = 0; step < actors[2].moves.length; step++) {
                        actors[2].moves[step] = 0;
                    }
                    scheduleEvent(31, gameTime);
                    targetArea = actors[2].getArea();
                    return;
                case 4:
                    // Only a value strictly above the threshold grants the reward. The loop then
                    // lifts the threshold past stats[3], so the same value cannot grant twice.
                    // This case never calls finishEvent, so it keeps checking.
                    if (stats[3] > event[3]) {
                        rewardGranted = true;
                        // raise the threshold in steps until it passes the current value
                        while (stats[3] - event[3] >= 0) {
                            // The step is 52 for values 96 to 106, 53 from 110 and 50 otherwise.
                            // With stats[3] at 120 and a threshold of 100, one step of 53 moves
                            // the threshold to 153.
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
                        // Nothing happens while menu state 12 is on top. Once it is not, the event
                        // finishes, and the dialog is shown only if the flag is still locked.
                        if (stateStack[stateDepth] != 12) {
                            finishEvent(index);
                            if (unlockedFlags[flag] == 0) {
                                // The values from event[4] on are passed to the dialog. An event
                                // of length 4 passes an empty array.
                                short[] extra = new short[event.length - 4];
                                System.arraycopy(event, 4, extra, 0, extra.length);
                                showDialog(textId, 2, -1, -1, extra);
                                return;
                            }
                        }
                        break;
                    }
                case 7:
                    {
                        finishEvent(index);
                        int dialogId = 524290;
                        int variant = 0;
                        // The route is read again at each step, so cases 7, 8, 35 and 36 can
                        // follow different routes if the stats change between them.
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
                        placeNpc(dialogId, 9, variant, null);
                        scheduleEvent(8, gameTime);
                        return;
                    }
                case 8:
                    if (currentArea == 5) {
                        finishEvent(index);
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
                        // The (short) cast keeps only the low 16 bits, so 524337 is stored as 49.
                        scheduleEvent(35, gameTime, new short[]{(short) nextText, 0});
                        return;
                    }
                    break;
                case 9:
                    if (currentArea == 4 && actors[2].getArea() == 4) {
                        finishEvent(index);
                        unlock(3, 524293);
                        return;
                    }
                    break;
                case 14:
                    // Returns without finishing, so this event stays pending.
                    return;
                case 15:
                    if (energy < 50) {
                        finishEvent(index);
                        // Finishes once energy is below 50. The second text is added only while
                        // skill 4 is under 25.
                        addActorText(524300, 0, null);
                        if (skillLevels[4] < 25) {
                            addActorText(524302, 0, null);
                            return;
                        }
                    }
                    break;
                case 16:
                    if (isMenuShownFor(2) && menuType == 6 && choiceFont.color == 0 && currentArea == 4 && targetArea == 4) {
                        finishEvent(index);
                        setNpcDialog(524296, 2, 1, null);
                        scheduleEvent(38, gameTime);
                        scheduleEvent(15, gameTime);
                        targetArea = actors[4].getArea();
                        return;
                    }
                    break;
                case 17:
                    if (menuType == 6 && choiceFont.color == 1) {
                        finishEvent(index);
                        addActorText(11, menuTarget, null);
                        return;
                    }
                    break;
                case 18:
                    if (stateStack[stateDepth] == 11 && menuCursor == 4 && itemConfirmed) {
                        finishEvent(index);
                        addActorText(524289, 0, null);
                        return;
                    }
                    break;
                case 20:
                    // Waits until the chapter named by event[3] has a value other than -1 in slot
                    // 2, then marks the current chapter in slot 0 and restarts.
                    if (chapters[event[3]][2] != -1) {
                        finishEvent(index);
                        doorReached = false;
                        encounterPending = false;
                        restartRequested = true;
                        chapterOpen = false;
                        chapters[chapterIndex][0] = 1;
                        // Dropping every pending event here makes runEvent return at once until
                        // new events are scheduled. Any exception from startChapter is swallowed.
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
                    if (currentArea == 6 && doorReached) {
                        finishEvent(index);
                        addActorText(524306, 0, null);
                        showDialog(524326, 2, 524326, -1, new short[]{0});
                        scheduleEvent(20, gameTime, new short[]{-2, -1, (short) (chapterIndex - 1)});
                        return;
                    }
                    break;
                case 31:
                    if (dialogDone) {
                        finishEvent(index);
                        // sceneFinished is cleared before event 32 is scheduled, so event 32 waits
                        // for a new finish rather than one left over from earlier.
                        sceneFinished = false;
                        pendingTextId = 524380;
                        scheduleEvent(32, gameTime);
                        return;
                    }
                    break;
                case 32:
                    if (sceneFinished) {
                        storyFlags[4] = 1;
                        finishEvent(index);
                        targetArea = 5;
                        freeRoam = true;
                        for (int step = 0; step < actors[2].moves.length; step++) {
                            actors[2].moves[step] = (byte) (step % 2 == 0 ? 0 : 4);
                        }
                        scheduleEvent(7, makeTime(0, 12, 1));
                        return;
                    }
                    break;
                case 35:
                    {
                        finishEvent(index);
                        eventFlags[3] = 0;
                        addActorText(textId, actorIndex, null);
                        frameSequence = new byte[]{0, 0, 0};
                        mainActor.setAnimation(3);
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
                        // Cleared before scheduling event 36, which waits for it to be set again.
                        meetingReady = false;
                        scheduleEvent(36, gameTime, new short[]{(short) nextText, 0});
                        return;
                    }
                case 36:
                    if (meetingReady) {
                        finishEvent(index);
                        addActorText(textId, actorIndex, null);
                        frameSequence = new byte[]{0, 0, 0};
                        mainActor.setAnimation(3);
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
                                addActorText(524313, 8, null);
                                addActorText(524316, 8, null);
                                placeNpc(524341, 9, 15, null);
                                // Needs chapterIndex of at least 1. Slot 0 only goes from 0 to 1
                                // here and is never reset.
                                if (chapters[chapterIndex - 1][0] == 0) {
                                    chapters[chapterIndex - 1][0] = 1;
                                }
                                scheduleEvent(54, gameTime);
                                break;
                            case 2:
                                unlock(8, -1);
                                targetArea = 4;
                                placeNpc(524362, 4, 7, null);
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
                    finishEvent(index);
                    placeNpc(524292, 2, 3, null);
                    scheduleEvent(9, gameTime);
                    return;
                case 38:
                    if (skillLevels[4] >= 25) {
                        finishEvent(index);
                        addActorText(9, 4, null);
                        frameSequence = new byte[]{0, 0, 4};
                        mainActor.setAnimation(3);
                        unlock(1, -1);
                        storyFlags[0] = 1;
                        storyFlags[5] = 1;
                        placeNpc(524303, 9, 5, null);
                        targetArea = 4;
                        return;
                    }
                    break;
                case 39:
                    // Needs stats 0, 1, 2 and 4 all at 30 or more, and the player outside area 5.
                    if (stats[1] >= 30 && stats[0] >= 30 && stats[2] >= 30 && stats[4] >= 30 && currentArea != 5) {
                        finishEvent(index);
                        unlock(5, -1);
                        scheduleEvent(7, gameTime);
                        targetArea = 5;
                        return;
                    }
                    break;
                case 40:
                    // Stat 3 is at least 5 by its formula, so reaching 350 depends on stats 1, 2
                    // and 4.
                    if (stats[3] >= 350 && currentArea != 6 && currentArea != actors[8].getArea()) {
                        finishEvent(index);
                        unlock(14, -1);
                        targetArea = 6;
                        storyFlags[1] = 1;
                        placeNpc(524344, 8, 4, null);
                        scheduleEvent(41, gameTime);
                        return;
                    }
                    break;
                case 41:
                    if (currentArea == 6) {
                        finishEvent(index);
                        unlock(4, -1);
                        scheduleEvent(42, gameTime, new short[]{57, 0});
                        return;
                    }
                    break;
                case 42:
                    finishEvent(index);
                    addActorText(textId, actorIndex, null);
                    frameSequence = new byte[]{0, 0, 0};
                    mainActor.setAnimation(3);
                    addActorText(524316, 3, null);
                    scheduleEvent(30, gameTime);
                    return;
                case 43:
                    if (countPending(8) <= 0) {
                        finishEvent(index);
                        storyFlags[2] = 1;
                        scheduleEvent(55, gameTime, new short[]{69, 0});
                        return;
                    }
                    break;
                case 45:
                    finishEvent(index);
                    storyFlags[3] = 0;
                    addActorText(524350, 8, null);
                    scheduleEvent(46, gameTime);
                    return;
                case 46:
                    if (getRouteIndex() == 2) {
                        unlock(13, -1);
                        finishEvent(index);
                        targetArea = 5;
                        freeRoam = true;
                        scheduleEvent(7, gameTime);
                        return;
                    }
                    break;
                case 54:
                    finishEvent(index);
                    addActorText(524349, 8, null);
                    addActorText(524350, 8, null);
                    addActorText(524351, 8, null);
                    addActorText(524352, 8, null);
                    addActorText(524353, 8, null);
                    addActorText(524354, 8, null);
                    addActorText(524355, 8, null);
                    addActorText(524356, 8, null);
                    scheduleEvent(43, gameTime);
                    return;
                case 55:
                    // Outcome bands by stats[2] are below 60, 60 to 89, and 90 and up. Only the
                    // top band counts as completed. The lower bands reschedule event 43, which
                    // leads back here.
                    if (firstTrialDone) {
                        boolean completed = false;
                        if (stats[2] < 60) {
                            unlock(15, -1);
                            setNpcDialog(524357, 8, 9, null);
                        } else if (stats[2] < 90) {
                            unlock(15, -1);
                            unlock(9, -1);
                            setNpcDialog(524358, 8, 10, null);
                            if (areaFlags[7] == 0) {
                                areaFlags[7] = 1;
                                addActorText(524359, 8, null);
                                addActorText(524371, 7, null);
                                addActorText(524372, 7, null);
                                addActorText(524373, 7, null);
                                addActorText(524374, 7, null);
                                addActorText(524375, 7, null);
                            }
                            scheduleEvent(56, gameTime);
                        } else {
                            unlock(15, -1);
                            unlock(9, -1);
                            unlock(10, -1);
                            // Event 46 is scheduled only by whichever trial reaches its top band
                            // second. Case 55 checks flag 12, which case 57 sets, and case 57
                            // checks flag 10, which case 55 sets.
                            if (unlockedFlags[12] == 1) {
                                setNpcDialog(524361, 8, 13, null);
                            } else {
                                setNpcDialog(524360, 8, 12, null);
                            }
                            completed = true;
                        }
                        finishEvent(index);
                        frameSequence = new byte[]{0, 0, 8};
                        mainActor.setAnimation(3);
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
                        addActorText(524316, 7, null);
                        finishEvent(index);
                        storyFlags[3] = 1;
                        scheduleEvent(57, gameTime, new short[]{89, 0});
                        return;
                    }
                    break;
                case 57:
                    if (secondTrialDone) {
                        boolean completed = false;
                        // Same bands by stats[1]. The lower bands reschedule this event directly
                        // with the same values.
                        if (stats[1] < 60) {
                            setNpcDialog(524376, 7, 11, null);
                        } else if (stats[1] < 90) {
                            unlock(11, -1);
                            setNpcDialog(524377, 7, 12, null);
                        } else {
                            unlock(11, -1);
                            unlock(12, -1);
                            if (unlockedFlags[10] == 1) {
                                setNpcDialog(524361, 7, 13, null);
                            } else {
                                setNpcDialog(524378, 7, 10, null);
                            }
                            completed = true;
                        }
                        finishEvent(index);
                        frameSequence = new byte[]{0, 0, 7};
                        mainActor.setAnimation(3);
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
                    if (currentArea == 4 && actors[4].getArea() == 4) {
                        finishEvent(index);
                        unlock(7, -1);
                        addActorText(524363, 0, null);
                        addActorText(524364, 0, null);
                        addActorText(524365, 0, null);
                        addActorText(524366, 0, null);
                        addActorText(524367, 0, null);
                        addActorText(524368, 0, null);
                        addActorText(524369, 0, null);
                        addActorText(524370, 0, null);
                        placeNpc(524370, 4, 14, null);
                        if (chapters[chapterIndex - 1][0] == 0) {
                            chapters[chapterIndex - 1][0] = 1;
                        }
                        scheduleEvent(59, gameTime);
                        return;
                    }
                    break;
                case 59:
                    finishEvent(index);
                    addActorText(textId, actorIndex, null);
                    frameSequence = new byte[]{0, 0, 0};
                    mainActor.setAnimation(3);
                    areaFlags[1] = 1;
                    addActorText(524316, 1, null);
                    areaFlags[3] = 1;
                    chapterOpen = true;
                    scheduleEvent(40, gameTime);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns 0 while stats[2] is under 30, and 2 only when stats[1] and stats[2] are at least 90
     * and stats[4] is at least 60. Otherwise it returns 1. For example, stats[2] of 50 gives 1.
     */
    private static int getRouteIndex() {
        if (stats[2] >= 30) {
            if (stats[1] >= 90 && stats[4] >= 60 && stats[2] >= 90) {
                return 2;
            }
            return 1;
        }
        return 0;
    }
}
