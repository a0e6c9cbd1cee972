import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static Image offscreenImage;
  private static int scriptPos;
  private static boolean settingEnabled;
  private static String[] messages;
  private static int[] pageStack = new int[8];
  private static int stackTop = 0;
  private static boolean exiting = false;
  public static volatile boolean running;
  private static long lastTime = 0L;
  private static int frameTime = 0;
  public static boolean suspended = false;
  public static Graphics g;
  private static long startTime = 0L;
  private static Player[] actors;
  public static Player player;
  private static int canvasWidth;
  private static int canvasHeight;
  private static boolean needsRedraw;
  private static String titleText;
  private static String subtitleText;
  private static byte[] resourceData;
  private static int loadStep;
  private static TextRenderer hud;
  private static short[] statLimits;
  private static short[] costTable;
  private static boolean busy2 = false;
  private static boolean muted = false;
  private static boolean painted;
  private static String[] labels;
  private static String[] menuLabels;
  private static byte[] itemCosts;
  private static byte[] itemPower;
  private static byte[] actorStatIndex;
  private static byte[] itemTier;
  private static byte[] tierThresholds;
  private static byte[] rankRequirements;
  private static String[] rankTitles;
  private static byte[] costIndices;
  private static int unlockIndex;
  private static byte[] unlockFlags;
  private static TextRenderer cursor;
  private static TextRenderer thinkingSprite;
  private static boolean busy;
  private static boolean sceneActive;
  private static boolean active;
  private static int selectedSlot;
  private static byte actionId;
  private static short labelOffset;
  private static short[] statDeltas;
  private static int cameraX;
  private static int cameraY;
  private static TextRenderer currentItem;
  private static boolean closing;
  private static boolean showDeltas;
  private static byte[] actionSequences;
  private static Player targetActor;
  private static Stack backStack;
  private static String[] activeLabels;
  private static int[] savedPositions;
  private static byte[] rootMenu;
  private static byte[] menuOption56;
  private static byte[] menuOption58;
  private static byte[] menuOption57;
  private static byte[] menuOption59;
  private static byte[] pricedMenu;
  private static byte[] specialMenu;
  private static byte[] menuOption61;
  private static byte[][] categoryMenus;
  private static TextRenderer reactionSprite;
  private static int savedX;
  private static int savedY;
  private static int phase;
  private static byte[] nextMenu;
  private static int activeIndex;
  private static int timer;
  private static int scrollTimer;
  private static int scrollY;
  private static int blinkTimer;
  private static boolean statusVisible;
  private static boolean canDismiss;
  private static short targetLevel;
  private static int commandIndex;
  private static byte[][] usageCounts;
  private static String dialogText;
  private static String endingText;
  private static int textOffset;
  private static int nextTextOffset;
  private static short[] textHistory;
  private static short historyDepth;
  private static boolean closeAfterDialog;
  private static boolean redrawPage;
  private static boolean infoOpened;
  private static boolean confirmed;
  public static int defaultSlot;
  private static boolean[] disabledItems;
  private static TextRenderer dialogFont;
  private static TextRenderer textBox;
  private static short[] baseStatValues;
  private static short budget;
  private static byte[] actorLevels;
  private static byte[] actorFlags;
  private static byte[] visitFlags;
  private static byte[] requirementTable;
  private static short[] attackPower;
  private static short[] defensePower;
  private static short[][] entryArgs;
  private static int entryCount;
  private static boolean skipEnding;

  private static void drawLabeledValue(String label, int index) {
    hud.drawFrame(g, index + 2, 22, 66 + labelOffset, 0);
    String s = !showDeltas ? (label + ": + 0") : (label + (statDeltas[index] >= 0 ? ": + " : ": - ") + Math.abs(statDeltas[index]));
    textBox.drawString(g, s, 37, 66 + labelOffset - 2, 12, 4);
    labelOffset += 0xf;
  }

  private static void resetViews() {
    byte b;
    if (pageStack[stackTop] != 0xd && (b = actionSequences[actionId]) != -1) {
      currentItem.setSequence(b);
    }
    player.currentWidget.setFlag(1, false);
    player.currentWidget.setFlag(32, false);
    player.selectWidget(0);
    player.posX = cameraX;
    player.posY = cameraY;
  }

  private static void pushScript(byte[] data) {
    // remember the cursor position of the menu being left
    savedPositions[backStack.size()] = scriptPos;
    scriptPos = 0;
    backStack.push(data);
  }

  // event 0: update, 1: paint, 2: enter, 3: leave, 4: reset cursor
  private static void onEvent(int event, int depth) {
    // Only the topmost page runs the phase machine below; pages underneath still get their update
    // first, so they keep animating behind this one.
    if (event == 0) {
      dispatchPage(depth - 1, pageStack[depth - 1], 0);
      if (depth == stackTop) {
        timer -= frameTime;
        // Phases 1 and 3 ask for a repaint only when a key changes something, and phase 10
        // repaints every frame anyway; all other phases repaint every tick.
        if (phase != 3 && phase != 1 && phase != 10) {
          needsRedraw = true;
        }
        switch (phase) {
          case 0: {
            if (activeIndex != 0) {
              // An actor whose visit flag is not 1 gets message 524314 before any queued entry.
              if (activeIndex == 7 && visitFlags[7] != 1) {
                showMessage(524314, activeIndex, null);
              } else if (activeIndex == 8 && visitFlags[8] != 1) {
                showMessage(524314, activeIndex, null);
              } else if (visitFlags[activeIndex] != 1) {
                showMessage(524314, activeIndex, null);
              }
            }
            int kind = actors[activeIndex].kind;
            int entry = findEntry(kind);
            String text;
            if (entry == -1) {
              text = null;
            } else {
              // Entries live in three parallel arrays (attackPower, entryArgs, defensePower) that
              // must be shifted together, or they fall out of step for later entries.
              String formatted = formatMessage(loadString(defensePower[entry] & 0xffff), kind, entryArgs[entry], 0);
              // the entry is used up, close the gap
              for (int j = entry + 1; j < entryCount; j++) {
                attackPower[j - 1] = attackPower[j];
                entryArgs[j - 1] = entryArgs[j];
                defensePower[j - 1] = defensePower[j];
              }
              entryCount--;
              text = formatted;
            }
            dialogText = text;
            if (text != null) {
              // ">>>" followed by a number jumps straight to phase 11 with that number as the
              // command; a non-numeric tail makes parseInt throw.
              if (dialogText.startsWith(">>>")) {
                commandIndex = Integer.parseInt(dialogText.substring(3));
                selectedSlot = defaultSlot;
                phase = 11;
                return;
              }
              // "@" shows the rest as dialog and closes the page when it is dismissed; "#" shows
              // nothing and only sets the unlock flag of slot activeIndex - 1.
              if (dialogText.startsWith("@")) {
                dialogText = dialogText.substring(1, dialogText.length());
                closeAfterDialog = true;
              } else if (dialogText.startsWith("#")) {
                unlockIndex = activeIndex - 1;
                unlockFlags[unlockIndex] = 1;
                needsRedraw = true;
                return;
              }
              historyDepth = 0;
              textOffset = 0;
              timer = 50;
              phase = 1;
              return;
            }
            // No entry left: actor 0 closes the page, any other actor opens the item menu.
            if (activeIndex == 0) {
              closing = true;
              popPage(true);
              return;
            }
            phase = 3;
            redrawPage = true;
            thinkingSprite.setSequence(4);
            return;
          }
          case 1:
            // Keys are ignored until the 50 timer runs out after each page turn, so one held key
            // cannot skip several pages.
            if (timer <= 0) {
              if (keyPressed(3178784)) {
                // nextTextOffset is written by drawPaged during the last paint; -1 means the final
                // page is showing.
                if (nextTextOffset == -1) {
                  if (closeAfterDialog) {
                    closeAfterDialog = false;
                    closing = true;
                    popPage(true);
                    exiting = false;
                    return;
                  }
                  // Back to phase 0, which fetches the next queued entry for this actor.
                  phase--;
                } else {
                  textHistory[historyDepth++] = (short) textOffset;
                  // textHistory holds 10 offsets; at the cap the newest offset keeps overwriting
                  // the last slot, so paging back skips the pages in between.
                  if (historyDepth == 10) {
                    historyDepth--;
                  }
                  textOffset = nextTextOffset;
                  timer = 50;
                }
                needsRedraw = true;
                return;
              }
              if (keyPressed(131076)) {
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
            // Minutes are the two fields combined as first * 60 + second; for example 7 and 30
            // give 450. Any value from 360 to 719 closes the page.
            if ((minutes = calendarField(0L, 11) * 60 + calendarField(0L, 12)) >= 360 && minutes < 720) {
              closing = true;
              popPage(true);
            }
            int oldPos = scriptPos;
            int key = handleMenuKeys(((byte[]) backStack.peek()).length);
            if (oldPos != scriptPos) {
              needsRedraw = true;
            }
            if (key >= 0) {
              if (!isItemDisabled(scriptPos)) {
                playSound(2);
                // Codes 28 to 61 open a submenu (28 to 31 index categoryMenus, 55 only goes back
                // through phase 4); any other code is an item, used after a 2000 wait in phase 5.
                switch (((byte[]) backStack.peek())[scriptPos]) {
                  case 28:
                  case 29:
                  case 30:
                  case 31:
                    nextMenu = categoryMenus[((byte[]) backStack.peek())[scriptPos] - 28];
                    phase++;
                    return;
                  case 55:
                    nextMenu = null;
                    phase++;
                    return;
                  case 56:
                    nextMenu = menuOption56;
                    phase++;
                    return;
                  case 57:
                    nextMenu = menuOption57;
                    phase++;
                    return;
                  case 58:
                    nextMenu = menuOption58;
                    phase++;
                    return;
                  case 59:
                    nextMenu = menuOption59;
                    phase++;
                    return;
                  case 60:
                    nextMenu = pricedMenu;
                    phase++;
                    return;
                  case 61:
                    nextMenu = menuOption61;
                    phase++;
                    return;
                  default:
                    timer = 2000;
                    thinkingSprite.setSequence(4);
                    phase = 5;
                    return;
                }
              }
              break;
            }
            if (keyPressed(16384)) {
              nextMenu = null;
              redrawPage = true;
              phase++;
              return;
            }
            break;
          }
          case 4:
            if (nextMenu != null) {
              pushScript(nextMenu);
              phase = 3;
            } else if (backStack.size() <= 1) {
              closing = true;
              popPage(true);
              exiting = false;
            } else {
              if (!backStack.isEmpty()) {
                // savedPositions[size - 1] is the cursor stored when the current top was pushed,
                // that is, the cursor of the menu now being returned to.
                scriptPos = savedPositions[backStack.size() - 1];
                backStack.pop();
              }
              phase = 3;
            }
            needsRedraw = true;
            redrawPage = true;
            return;
          case 5:
            thinkingSprite.advance();
            if (timer <= 0) {
              int actor = activeIndex;
              int item = ((byte[]) backStack.peek())[scriptPos];
              // Codes 36 to 54 are charged as the item of their category: slot codes 0, 3, 4, 6
              // give items 28, 30, 31, 33.
              if (item >= 36 && item <= 54) {
                byte slot = getSlotCode();
                item = 28 + slot + (slot == 0 ? 0 : -1);
              } else {
                applyEffect(0, 0, 15);
              }
              budget -= itemCosts[item];
              usageCounts[actor][item]++;
              byte level = actorLevels[actor];
              // Two bytes per item, 36 items per actor, starting at actor 1; for example actor 2,
              // item 5 reads bytes 82 (level) and 83 (stat). 127 means the requirement cannot be
              // met.
              int levelNeeded = requirementTable[((actor - 1) * 36 << 1) + (item << 1)];
              int statNeeded = requirementTable[((actor - 1) * 36 << 1) + (item << 1) + 1];
              if (levelNeeded == 127) {
                levelNeeded = 999;
              }
              if (statNeeded == 127) {
                statNeeded = 999;
              }
              byte statIndex = actorStatIndex[actor];
              short stat = baseStatValues[statIndex];
              int change = 0;
              // Item 20 always lowers the level by its power and clears the actor's flag, whatever
              // the requirements.
              if (item == 20) {
                change = -itemPower[item];
                actorFlags[activeIndex] = 0;
              } else if (level >= levelNeeded && stat >= statNeeded) {
                change = 3 * itemPower[item] - 1;
                byte tier = tierThresholds[itemTier[item]];
                byte reached = 0;
                // reached ends as the last of the 7 thresholds that both level and stat meet; an
                // item whose own tier threshold is below that gives only +2.
                for (int t = 0; t < 7; t++) {
                  if (actorLevels[activeIndex] >= tierThresholds[t] && stat >= tierThresholds[t]) {
                    reached = tierThresholds[t];
                  }
                }
                if (tier < reached) {
                  change = 2;
                }
              } else if (level < levelNeeded && stat < statNeeded) {
                if (level < levelNeeded && stat < statNeeded) {
                  byte tier;
                  // Tiers 0 to 5 give -1, -2, -3, -power, -4, -5; other tiers give 0. Meeting only
                  // one of the two requirements also gives 0.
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
              // From the fourth use on, an item always costs 1 level; the third use turns a gain
              // into no effect.
              if (usageCounts[actor][item] >= 4) {
                change = -1;
              } else if (usageCounts[actor][item] >= 3 && change > 0) {
                change = 0;
                noEffect = 1;
              }
              // A low first base stat makes items fail often: at 30 or below, whenever the
              // millisecond clock is odd; from 31 to 50, unless it is a multiple of 5.
              if (baseStatValues[0] <= 30) {
                noEffect = System.currentTimeMillis() % 2L == 0L ? noEffect : 1;
              } else if (baseStatValues[0] <= 50) {
                noEffect = System.currentTimeMillis() % 5L == 0L ? noEffect : 1;
              }
              // The level never drops below 0, and a failed use keeps it unchanged.
              targetLevel = (short) Math.max(level + (noEffect != 0 ? 0 : change), 0);
              int result;
              // -100 marks a failed use. The reaction sequence chosen here (0 gain, 1 loss, 2 no
              // change, 3 failed) is tested again in phase 6.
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
              phase++;
              return;
            }
            break;
          case 6:
            reactionSprite.advance();
            // The level display blinks every 250 while the new level differs from the shown one.
            if ((blinkTimer -= frameTime) <= 0 && targetLevel != actorLevels[activeIndex]) {
              statusVisible = !statusVisible;
              blinkTimer = 250;
            }
            if (timer <= 0) {
              int oldRank = levelRank(activeIndex);
              setLevel(activeIndex, targetLevel);
              refreshRankTitle();
              statusVisible = true;
              // A category item (36 to 54) that produced a gain leads to phase 8 with its command
              // index counted from 36.
              if (((byte[]) backStack.peek())[scriptPos] >= 36 && ((byte[]) backStack.peek())[scriptPos] < 55 && reactionSprite.sequenceIndex == 0) {
                commandIndex = ((byte[]) backStack.peek())[scriptPos] - 36;
                selectedSlot = getSlotCode();
                phase = 8;
              } else {
                phase = 0;
              }
              int newRank = levelRank(activeIndex);
              short stat = baseStatValues[actorStatIndex[activeIndex]];
              // The phase was set above; a rank change only resets the menu stack to the root
              // menu, so the cursor starts on its first entry.
              if (newRank < oldRank) {
                backStack.removeAllElements();
                pushScript(rootMenu);
                return;
              }
              if (newRank > oldRank && stat >= rankRequirements[newRank]) {
                backStack.removeAllElements();
                pushScript(rootMenu);
                return;
              }
            }
            break;
          case 8:
          case 11:
            releaseResources();
            closing = true;
            popPage(true);
            replacePage(10, true);
            infoOpened = true;
            targetActor = actors[activeIndex];
            return;
          case 9:
            player.iconWidget.setPosition(14, 88);
            player.iconWidget.setSequence(4);
            savedX = actors[activeIndex].currentWidget.x;
            savedY = actors[activeIndex].currentWidget.y;
            actors[activeIndex].currentWidget.setPosition(10, 87);
            if (actors[activeIndex].currentWidget.hasFlag(32)) {
              actors[activeIndex].currentWidget.setFlag(32, false);
            }
            Player.frozen = true;
            // With skipEnding the timer is already 0, so the first paint of phase 10 allows
            // dismissal at once.
            timer = !skipEnding ? 25000 : 0;
            sceneActive = true;
            endingText = formatMessage(loadString(524318 + activeIndex - 1), 0, null, 0);
            // The ending text starts at y 118 and scrolls up 2 pixels every 300.
            scrollTimer = 300;
            scrollY = 118;
            phase++;
            return;
          case 10:
            if ((scrollTimer -= frameTime) <= 0) {
              scrollY -= 2;
              scrollTimer = 300;
            }
            if (canDismiss && keyPressed(2129952)) {
              actors[activeIndex].currentWidget.x = savedX + 10;
              actors[activeIndex].currentWidget.y = savedY + 44;
              Player.frozen = false;
              sceneActive = false;
              releaseResources();
              closing = true;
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
        scriptPos = 0;
        return;
      }
      if (event == 1) {
        // Nothing is drawn without a pending redraw, except in phase 10, which animates every
        // frame.
        if (!needsRedraw && phase != 10) {
          painted = true;
          return;
        }
        painted = true;
        // In phases 3 and 4 the page underneath is redrawn only when redrawPage asks for it,
        // keeping menu moves cheap.
        if (phase != 3 && phase != 4 && phase != 10) {
          dispatchPage(depth - 1, pageStack[depth - 1], 1);
        } else if (phase == 3 && redrawPage) {
          dispatchPage(depth - 1, pageStack[depth - 1], 1);
        }
        if (activeIndex != 0 && statusVisible) {
          g.setColor(16777215);
          drawNumber(actorLevels[activeIndex], 125, null, 2, 24, false);
          textBox.drawString(g, labels[activeIndex], 25, 31, 0, 4);
        }
        switch (phase) {
          case 0:
          case 8:
          case 11:
            break;
          case 1: {
            g.setColor(16777215);
            g.fillRoundRect(1, 88, 126, 30, 12, 12);
            g.setColor(0);
            g.drawRoundRect(0, 88, 128, 30, 12, 12);
            nextTextOffset = dialogFont.drawPaged(g, dialogText, textOffset, dialogText.length(), 4, 90, 121, 25, 8, 0);
            drawScrollArrows(textOffset != 0, nextTextOffset != -1);
            drawSoftKeys(textBox, 15, 0);
            break;
          }
          case 5:
          case 6: {
            Player actor = phase == 5 ? player : actors[activeIndex];
            TextRenderer bubble = phase == 5 ? thinkingSprite : reactionSprite;
            int actorX = actor.currentWidget.x;
            // The actor is kept within x 20 to 108, but the bubble follows the x it had before
            // clamping.
            actor.currentWidget.x = Math.max(20, Math.min(actor.currentWidget.x, 108));
            bubble.x = actorX + 7;
            bubble.y = actor.currentWidget.y - 32;
            if (phase == 5) {
              // When the cursor is left of the player the thought bubble is mirrored and moved 14
              // to the left.
              bubble.setFlag(32, cursor.x < player.posX);
              bubble.x += cursor.x < player.posX ? -14 : 0;
            }
            bubble.paint(g);
            break;
          }
          case 10:
            fillBackground(3158064);
            if (!skipEnding) {
              // The text is clipped to the column from x 25, and the clip is reset to the full 128
              // by 128 screen afterwards.
              g.setClip(25, 0, 103, 118);
              textBox.drawWrapped(g, endingText, 30, scrollY, 98, 200, 8, 4);
              g.setClip(0, 0, 128, 128);
            }
            actors[activeIndex].currentWidget.advance();
            actors[activeIndex].currentWidget.paint(g);
            player.iconWidget.advance();
            player.iconWidget.paint(g);
            // When the timer runs out the prompt appears and the text restarts from the bottom
            // with a new 25000 timer, so it loops until dismissed.
            if (timer <= 0) {
              canDismiss = true;
              scrollTimer = 300;
              scrollY = 118;
              timer = 25000;
            }
            if (canDismiss) {
              drawContinuePrompt();
              drawSoftKeys(textBox, 15, 0);
            }
            break;
          default: {
            byte[] items;
            // drawMenu reads disabledItems only during this call; it is cleared right after.
            disabledItems = new boolean[(items = (byte[]) backStack.peek()).length];
            for (int j = 0; j < items.length; j++) {
              disabledItems[j] = isItemDisabled(j);
            }
            drawMenu(null, activeLabels, items, scriptPos, 15, 41, 77, 0);
            disabledItems = null;
            drawSoftKeys(textBox, 1, 0);
            break;
          }
        }
        needsRedraw = false;
        return;
      }
      if (event == 2) {
        phase = 0;
        if (reactionSprite == null) {
          reactionSprite = new TextRenderer(4202352);
        }
        if (thinkingSprite == null) {
          thinkingSprite = new TextRenderer(4202352);
        }
        // Menu labels 10 to 17 take the actor labels in this fixed order.
        menuLabels[10] = labels[2];
        menuLabels[11] = labels[7];
        menuLabels[12] = labels[3];
        menuLabels[13] = labels[6];
        menuLabels[14] = labels[5];
        menuLabels[15] = labels[1];
        menuLabels[16] = labels[4];
        menuLabels[17] = labels[8];
        activeLabels = menuLabels;
        backStack.removeAllElements();
        pushScript(rootMenu);
        scriptPos = 0;
        statusVisible = true;
        refreshRankTitle();
        busy = true;
        confirmed = false;
        active = true;
        canDismiss = false;
        // Ten entries, matching the history cap in phase 1; it is released on leave.
        textHistory = new short[10];
        needsRedraw = true;
        redrawPage = true;
        return;
      }
      if (event == 3) {
        g.setColor(0);
        g.fillRect(0, 13, 128, 11);
        player.setFlag(128, false);
        busy = false;
        active = false;
        textHistory = null;
      }
    }
  }

  private static void refreshRankTitle() {
    formatMessage(rankTitles[levelRank(activeIndex)], activeIndex, null, 0);
  }

  private static boolean isItemDisabled(int pos) {
    byte[] menu;
    // The back entry (55) and every root menu entry are never disabled.
    if ((menu = (byte[]) backStack.peek())[pos] != 55 && menu != rootMenu) {
      if (menu == specialMenu) {
        if (busy2) {
          return false;
        }
        if (((byte[]) backStack.peek())[pos] == 31) {
          return true;
        }
      } else {
        // Anywhere below specialMenu the budget may go negative down to twice the cost from
        // costTable; those menus must hold only codes of 36 or more.
        if (backStack.contains(specialMenu)) {
          if (budget < -2 * costTable[costIndices[((byte[]) backStack.peek())[pos] - 36]]) {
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

  private static byte getSlotCode() {
    byte[] currentMenu = (byte[]) backStack.peek();
    byte[] slotCodes = {0, 3, 4, 6};
    // Returns the slot code of the category menu on top, or -1 when the top menu is not one of
    // them.
    for (int i = 0; i < specialMenu.length + 1; i++) {
      if (categoryMenus[i] == currentMenu) {
        return slotCodes[i];
      }
    }
    return -1;
  }
}
