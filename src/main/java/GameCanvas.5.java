import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static Image splashImage;
   // currently highlighted menu entry
   private static int scriptPos;
   // stack of open screen ids, topped at keyPos
   private static int[] screenStack = new int[8];
   private static int keyPos = 0;
   private static volatile boolean isRunning;
   public static Graphics graphics;
   // frame counter used for blinking
   private static long enableA = 0L;
   private static Character[] allChar;
   public static Character curmap;
   private static int stateValue;
   private static byte[] byteArr;
   private static Image backgroundImage;
   private static int menuOffset;
   private static int tickValue;
   private static TextRenderer img2;
   private static byte[] prowObjSet;
   private static short[] shortData;
   private static short[][] shortDataTable;
   private static byte cd_balance;
   private static byte isHint;
   private static boolean isInfluence = false;
   private static boolean isTriggered = false;
   private static boolean isSched3 = false;
   private static boolean isSched4 = false;
   private static boolean isSched5 = false;
   private static boolean isSched6 = false;
   private static boolean isSched7 = false;
   private static boolean isSched0 = false;
   private static boolean isSched1 = false;
   private static boolean isSched2 = false;
   private static boolean isProgressing = false;
   private static int lastTruckEventCode = -1;
   private static String[] labels;
   private static String[] dayOfWeek;
   private static byte[][] byteData;
   private static byte[] slotSet0;
   private static String[] softkeyLabels;
   private static boolean isSoundOn;
   private static Sound sound;
   private static short soundType;
   private static byte[] doneShop;
   private static Image buffer;
   private static Graphics backGraphics;
   private static TextRenderer notifySprite;
   private static boolean isArrival;
   private static boolean isTransferring;
   private static boolean drawTransferFlag;
   private static boolean isStrict;
   private static boolean isUseScreen;
   private static boolean isEmploy;
   private static boolean isAutofight;
   private static boolean isUseCmd;
   private static int bagLevel;
   private static int playerIcon;
   private static byte[][] actorFlag;
   private static boolean isPreviewScreen;
   private static int updateScreenIndex;
   private static TextRenderer[] spriteSheets;
   public static byte[] logar;
   // -1 starts a new game, anything else loads the saved one
   private static int saveSlot;
   private static Calendar calendar;
   private static Date dateTimePassed;
   public static long gameTime;
   private static Calendar tempCalendar;
   private static Date tempDate;
   private static boolean[] doneMap;
   private static TextRenderer blackFont;
   private static TextRenderer txtFont;
   private static TextRenderer fontVisible;
   private static TextRenderer fontEnabled;
   private static short[][] numberList;
   private static long[] gameEventArr;
   private static int gameEventCounts;
   private static byte[] cmdQueue;
   private static short[] initAptArr;
   private static short[] aptitude;
   private static short cd_money;
   private static byte[] mapSlots;
   private static byte[] mapLevels;
   private static byte[] mapCmds;
   private static byte[] mapFlags;
   private static short[] fxArr;
   private static short[] prowObjParams;
   private static short[][] objSet;
   private static int leftTurns;
   public static byte appearMode;
   private static byte opacity;
   private static byte worldTheme;
   private static boolean isInAction;
   private static boolean isSilent;
   private static short[][] arrayList;
   private static short[][] cdArray;
   private static long[] timeArr;
   private static int eventA;
   private static Object[] resourcesArr;
   private static boolean isFreeze;

   /**
    * Runs as a staged loader: in phase 0 each call does one step and moves updateScreenIndex on,
    * phase 1 draws that index against a total of 10, and phase 2 rewinds it.
    */
   private static void updateScreen(int phase, int arg) {
      if (phase == 0) {
         switch (updateScreenIndex) {
            case 0:
               eventA = 0;
               leftTurns = 0;
               isArrival = false;
               gameEventCounts = 0;

               for (int i = 0; i < 16; i++) {
                  cmdQueue[i] = 0;
               }

               for (int i = 0; i < 9; i++) {
                  for (int j = 0; j < 36; j++) {
                     actorFlag[i][j] = 0;
                  }
               }

               updateScreenIndex++;
               return;
            case 1:
               // Both branches call loadGameProgress first because it fills labels, which a new
               // game and a loaded one both need.
               if (saveSlot == -1) {
                  loadGameProgress();
                  // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based) and DAY_OF_MONTH.
                  // resetCalendar then fixes the time of day to 12:00:00.000 and sets gameTime
                  // from it.
                  calendar.set(1, 2004);
                  calendar.set(2, 6);
                  calendar.set(5, 1);
                  resetCalendar((short) 12, (short) 0);
                  refreshArrays();
                  cd_balance = 40;
                  isStrict = true;
                  isHint = 1;
                  appearMode = 0;
                  isSilent = false;
                  Character.nextTick = 0L;
                  Character.lastTick = 0L;

                  for (byte map = 1; map < 9; map++) {
                     mapCmds[map] = 0;
                     setMapState(map, 0);
                  }

                  for (byte shop = 0; shop < 8; shop++) {
                     doneShop[shop] = 0;
                  }

                  // Must follow the loop above, which sets every map state to 0 and would
                  // otherwise overwrite this level.
                  setMapState(2, mapLevels[2] + 10);
                  cd_money = 150;
                  System.arraycopy(initAptArr, 0, aptitude, 0, initAptArr.length);
                  setTimeMap(4, gameTime, new short[]{-2, -1, 50});
                  setTimeMap(3, calculateOffsetTime(0, 12, 1), new short[]{0, 0});
                  addGameEventCount(16, gameTime);
                  addGameEventCount(18, gameTime);
                  addGameEventCount(39, gameTime);
                  System.arraycopy(slotSet0, 0, mapSlots, 0, mapSlots.length);
                  // These zeroes must come after the arraycopy, which would otherwise overwrite
                  // them with the values from slotSet0.
                  mapSlots[0] = 0;
                  mapSlots[4] = 0;
                  mapSlots[1] = 0;
                  mapSlots[2] = 0;
                  mapSlots[3] = 0;
                  mapSlots[5] = 0;
                  mapFlags[7] = 0;
                  mapFlags[1] = 0;
                  mapFlags[8] = 0;
                  mapFlags[3] = 0;
                  mapFlags[2] = 1;
                  mapFlags[5] = 1;
                  mapFlags[4] = 1;
                  mapFlags[6] = 1;
                  setItem(524313, 4, null);
                  setItem(524313, 5, null);
                  setItem(524313, 6, null);
                  setItem(524316, 2, null);
                  setItem(524316, 4, null);
                  setItem(524316, 5, null);
                  setItem(524316, 6, null);
                  prowObjSet = new byte[29];
                  bagLevel = 0;
                  isEmploy = true;
                  isAutofight = true;
               } else {
                  // Fields are read in the exact order the save record was written, so any change
                  // here must match the writer byte for byte. Any exception returns before
                  // updateScreenIndex moves on, so this step is attempted again on the next call.
                  try {
                     loadGameProgress();
                     RecordStore store = RecordStore.openRecordStore("NYNSAV", false);
                     byte[] record = store.getRecord(1);
                     DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                     lastTruckEventCode = dis.readInt();
                     gameTime = dis.readLong();
                     dateTimePassed.setTime(gameTime);
                     calendar.setTime(dateTimePassed);
                     isSilent = dis.readBoolean();
                     bagLevel = dis.readInt();
                     isInfluence = dis.readBoolean();
                     isTriggered = dis.readBoolean();
                     isSched3 = dis.readBoolean();
                     isSched4 = dis.readBoolean();
                     isSched5 = dis.readBoolean();
                     isSched6 = dis.readBoolean();
                     isSched7 = dis.readBoolean();
                     isSched0 = dis.readBoolean();
                     isSched1 = dis.readBoolean();
                     isSched2 = dis.readBoolean();
                     cd_balance = dis.readByte();
                     isHint = dis.readByte();
                     appearMode = dis.readByte();
                     opacity = dis.readByte();
                     worldTheme = dis.readByte();
                     isAutofight = dis.readBoolean();
                     isEmploy = dis.readBoolean();
                     isInAction = dis.readBoolean();
                     dis.read(doneShop);
                     Character.label = dis.readUTF();
                     readShorts(dis, initAptArr);
                     readShorts(dis, aptitude);
                     cd_money = dis.readShort();
                     dis.read(mapSlots);
                     dis.read(mapLevels);
                     dis.read(mapCmds);
                     dis.read(mapFlags);
                     dis.read(prowObjSet);

                     // Byte arrays are filled in place, so each array already has the length used
                     // when it was saved. numberList, arrayList and objSet rows are replaced by
                     // new arrays read from the stream.
                     for (int i = 0; i < actorFlag.length; i++) {
                        dis.read(actorFlag[i]);
                     }

                     // The count is read before the array it describes, matching the save order.
                     gameEventCounts = dis.readInt();
                     readLongs(dis, gameEventArr);

                     for (int i = 0; i < numberList.length; i++) {
                        numberList[i] = readShortArray(dis);
                     }

                     dis.read(cmdQueue);

                     for (int i = 0; i < arrayList.length; i++) {
                        arrayList[i] = readShortArray(dis);
                     }

                     for (int i = 0; i < cdArray.length; i++) {
                        readShorts(dis, cdArray[i]);
                     }

                     readLongs(dis, timeArr);
                     eventA = dis.readInt();
                     readShorts(dis, fxArr);
                     readShorts(dis, prowObjParams);

                     for (int i = 0; i < objSet.length; i++) {
                        objSet[i] = readShortArray(dis);
                     }

                     leftTurns = dis.readInt();
                     store.closeRecordStore();
                     refreshArrays();
                  } catch (Exception e) {
                     return;
                  }
               }

               updateScreenIndex++;
               return;
            case 2:
               drawTransferFlag = true;
               isTransferring = false;
               startTransition(11, 2);
               updateScreenIndex++;
               return;
            case 3:
               updateScreenIndex++;
               return;
            case 4:
               // This is the last step and does not advance updateScreenIndex, so switchScreen is
               // called again on every phase 0 call until phase 2 resets the index.
               switchScreen(6, true);
               break;
            default:
               break;
         }
         return;
      }
      if (phase == 1) {
         clearScreen(0);
         drawProgress(updateScreenIndex, 10, getString(24), 0, 104, true);
         return;
      }
      if (phase == 2) {
         updateScreenIndex = 0;
         isProgressing = false;
      }
   }

   private static void loadGameProgress() {
      loadResources(2);
      reloadResources();
      byte[][] strings = (byte[][]) resourcesArr[2];
      for (int i = 0; i < strings.length; i++) {
         labels[i] = new String(strings[i]);
      }
      unloadResources(2);
      reloadResources();
   }

   private static void releaseObject() {
      unloadResources(1);
      reloadResources();

      if (spriteSheets != null) {
         for (int i = 0; i < spriteSheets.length; i++) {
            if (spriteSheets[i] != null)
               spriteSheets[i].releaseImg();
            spriteSheets[i] = null;
         }
      }
      spriteSheets = null;
      // Every character except curmap is freed, so the current map's data survives the release.
      for (int i = 0; i < allChar.length; i++) {
         Character character;
         if ((character = allChar[i]) != curmap)
            character.freeObject();
      }

      logar = null;
      buffer = null;
      backGraphics = null;
      System.gc();
   }

   /**
    * Draws 2-pixel-wide columns, each shifted one pixel vertically from the last, to form a
    * slanted band. With len 10 and isRow true it draws 5 columns from c3 to c3+8. When isRow is
    * false the columns span c3-8 to c3, start 4 pixels lower and slant the opposite way.
    */
   private static void drawStripedBar(Graphics g, int c, int size, int c3, int c4, int len, boolean isRow, boolean dir) {
      int step = dir ? -1 : 1;
      int start = isRow ? c3 : c3 - len + 2;
      int end = isRow ? c3 + len : c3 + 2;

      if (!isRow) {
         c4 += (len >> 1) - 1;
         step = -step;
      }

      g.setColor(c);
      for (int x = start; x < end; x += 2) {
         g.fillRect(x, c4, 2, size);
         c4 += step;
      }
   }

   /**
    * The bar width is passed as len and dir as isRow, with the slant direction fixed to false and
    * a height of 40.
    */
   private static void drawStripeBar(Graphics g, int c, int c3, int c4, int c2, boolean dir) {
      drawStripedBar(g, c, 40, c3 - 2, c4 + 6, c2, dir, false);
   }

   /**
    * Only minutes are used. The new time is gameTime plus that many minutes, and gameTime is moved
    * to it.
    */
   private static void setDate(int ignoredDays, int ignoredHours, int minutes) {
      dateTimePassed.setTime(timeInMs(0, 0, minutes));
      calendar.setTime(dateTimePassed);
      gameTime = calendar.getTime().getTime();
   }

   private static long millisecondsValue(int days, int hours, int minutes) {
      // days * 24L forces long arithmetic, so large spans do not overflow int. For example (1, 2,
      // 30) gives ((24+2)*60+30)*60000 = 95,400,000 ms.
      return ((days * 24L + hours) * 60L + minutes) * 60L * 1000L;
   }

   private static long timeInMs(int days, int hours, int minutes) {
      return gameTime + millisecondsValue(days, hours, minutes);
   }

   // a time of 0 reads the field from the game calendar
   public static int getCalendarField(long ms, int c) {
      if (ms != 0L) {
         tempDate.setTime(ms);
         tempCalendar.setTime(tempDate);
         return tempCalendar.get(c);
      }
      return calendar.get(c);
   }

   private static String formatTime(long s) {
      // MONTH is zero-based, hence the +1, giving "MM/DD".
      return new StringBuffer().append(my_convert(getCalendarField(s, 2) + 1, 2)).append("/").append(my_convert(getCalendarField(s, 5), 2)).toString();
   }

   /**
    * The arguments are ignored. The game time is always set to noon of the calendar's current day.
    */
   private static void resetCalendar(short sh1, short sh2) {
      calendar.set(11, 12);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      dateTimePassed = calendar.getTime();
      gameTime = calendar.getTime().getTime();
   }

   /**
    * The arguments are ignored. The result is 12:01 on the current game day, for example +3 h and
    * -29 min from 09:30. Seconds are not adjusted.
    */
   private static long calculateOffsetTime(int s1, int s2, int s) {
      return timeInMs(0, 0, 0) + millisecondsValue(0, 12 - getCalendarField(0L, 11), 1 - getCalendarField(0L, 12));
   }

   public static int getTotalMinutes() {
      // Minutes since midnight, for example 13:45 gives 825.
      return getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
   }

   // zero-pads n to c digits
   private static String my_convert(int n, int c) {
      String zeros = new String("0000000000000000");
      String padded;
      // Keeps the last c characters, so (7, 2) gives "07" and (123, 2) gives "23".
      return (padded = new StringBuffer().append(zeros).append(n).toString()).substring(padded.length() - c);
   }

   private static void drawTitleBanner(String title, int c, int posY, int unused) {
      // Only title is used. Position and size are fixed.
      fillFramedRect(26, 47, 77, 35, 0, 16777215);
      fillFramedRect(27, 48, 73, 31, 1585787, 1585787);

      txtFont.drawString(graphics, title, 64, 61, 12, 1);
   }

   private static void drawProgress(int value, int max, String label, int posx, int posy, boolean compact) {
      // max must not be 0. For value 3 and max 10, pct is 30 and the compact bar is 4 blocks of 13
      // px. A value of 0 draws no blocks.
      int pct = value * 100 / max;
      int fullBlocks = 1 + pct / 10;
      // Each icon is worth 25, with 5-point partial steps. For example 60 gives 2 full icons and
      // partial frame 24.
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
         img2.drawFrame(graphics, 28 + playerIcon - 1, posx + 3, posy + 5, 0);
         for (int slot = 0; slot < 5; slot++) {
            if (slot < fullIcons) img2.drawFrame(graphics, 27, posx + 12 * slot + 60, posy + 6, 0);
            else if (slot == fullIcons) img2.drawFrame(graphics, 22 + partialIcon, posx + 12 * slot + 60, posy + 6, 0);
            else img2.drawFrame(graphics, 22, posx + 12 * slot + 60, posy + 6, 0);
         }
      } else {
         graphics.setColor(16711680);
         graphics.fillRect(posx, posy, fullBlocks * 13, 1);
      }
      if (label != null && compact) {
         txtFont.drawString(graphics, new StringBuffer().append(label).append(": ").append(pct).append("%").toString(), 64, posy - 5, 12, 1);
      }
   }

   private static void drawArrows(boolean up, boolean down) {
      if (up) {
         img2.drawFrame(graphics, 17, 65, 126, 0);
      }

      if (down) {
         img2.drawFrame(graphics, 18, 59, 126, 0);
      }
   }

   /**
    * 15 means no label. right is drawn at the left edge and left is drawn right-aligned at the
    * right edge.
    */
   private static void drawItemNames(TextRenderer font, int left, int right) {
      if (right != 15)
         font.drawString(graphics, softkeyLabels[right], 2, 127, 0, 0);
      if (left != 15)
         font.drawString(graphics, softkeyLabels[left], 127, 127, 0, 8);
   }

   /**
    * The second fill is 2 px smaller at the same origin, so the c5 border shows only on the right
    * and bottom.
    */
   private static void fillFramedRect(int c, int c2, int c3, int c4, int c5, int c6) {
      graphics.setColor(c5);
      graphics.fillRect(c, c2, c3, c4);
      graphics.setColor(c6);
      graphics.fillRect(c, c2, c3 - 2, c4 - 2);
   }

   private static int countChar(String s, int ch) {
      int count = 0;
      for (int i = 0; i <= s.length() - 1; i++) {
         if (s.charAt(i) == ch)
            count++;
      }
      return count;
   }

   private static void drawMenu(String title, String[] list, int selectedIdx, int c, int c2, int height, int c4, boolean unusedBool) {
      // Each '|' in the title adds one 9-px line.
      int titleLines = title != null ? 1 + countChar(title, '|') : 0;
      int titleHeight = 1 + titleLines * 9;
      if (height < 0) {
         height = 5 + list.length * 9 + titleHeight;
      }
      // Any negative x other than -10 becomes 5. -10 is kept so the body fill can span the full
      // width.
      if (c < 0) {
         if (c != -10)
            c = 5;
      }
      if (c2 < 0) {
         // Shift binds after the subtraction, so this centres the menu. For example 4 items
         // without a title give height 42 and y 43.
         c2 = 128 - height >> 1;
      }
      graphics.setColor(0);
      graphics.fillRect(c + 4, c2 + 1, 128 - 2 * (c + 2) + 1, height);
      graphics.setColor(16777215);
      graphics.fillRect(c + 1, c2, 128 - (c << 1) - 2, height - 1);
      graphics.setColor(1585787);
      if (c == -10) {
         graphics.fillRect(c, c2 + titleHeight, 128 - (c << 1), height - titleHeight - 2);
      } else {
         graphics.fillRect(c + 2, c2 + titleHeight, 128 - 2 * (c + 2), height - titleHeight - 2);
      }
      c2 += 9;
      if (title != null) {
         blackFont.drawString(graphics, title, 64, c2, 7, 1);
         c2 += 10 * titleLines;
      }

      c2 -= 7;
      if (list != null) {
         height -= titleHeight + 2;
         int rowHeight = 8;
         int rowWidth = 128 - 2 * (c + 2);
         int rowY = c2;
         int rowX = c + 2;
         int n = selectedIdx;
         // The height remaining after the title must hold at least one 8-px row, or the page
         // arithmetic divides by zero. A height of 42 leaves 39, which is 4 rows per page.
         int perPage = height / rowHeight;
         int pageCount = list.length / perPage + (perPage * (list.length / perPage) < list.length ? 1 : 0);
         int page = n / perPage;
         int item = page * perPage;
         int end;

         graphics.setColor(3172793);
         for (end = Math.min(item + perPage, list.length); item < end; rowY += rowHeight) {
            if (item == n) {
               graphics.fillRect(rowX, rowY + 1, rowWidth, rowHeight);
            }
            if (screenStack[keyPos] == 1 && list[item].equals(getString(589966))) {
               fontEnabled.drawString(graphics, list[item], 64, rowY + 5 + 3, 0, 1);
               // enableA % 4 < 2 makes the icon visible for 2 frames and hidden for 2.
               if (isFreeze && enableA % 4L < 2L)
                  img2.drawFrame(graphics, 41, 106, rowY + 5 + 4, 0);
            } else {
               (doneMap != null && doneMap[item] ? fontVisible : txtFont).drawString(graphics, list[item], 64, rowY + 5 + 3, 0, 1);
            }
            item++;
         }
         graphics.setColor(16711680);
         drawArrows(page > 0, page < pageCount - 1);
      }
   }

   private static void drawMenuIndexed(String title, String[] list, byte[] indexes, int selectedIdx, int c, int c2, int height, int c4) {
      // selectedIdx counts positions in indexes, not in list.
      String[] entries = new String[indexes.length];

      for (int i = 0; i < indexes.length; i++)
         entries[i] = list[indexes[i]];

      drawMenu(title, entries, selectedIdx, c, c2, height, c4, false);
   }

   // returns the chosen entry, -1 on cancel, -2 while nothing was chosen
   private static int handleMenuKeys(int itemCount) {
      // Handles one key per call, in the order up, down, select, cancel, with the selection
      // wrapping at both ends.
      if (hasFlag(131076)) {
         scriptPos = scriptPos - 1;
         if (scriptPos < 0)
            scriptPos = itemCount - 1;
      } else if (hasFlag(1048832)) {
         scriptPos = scriptPos + 1;
         if (scriptPos >= itemCount)
            scriptPos = 0;
      } else if (hasFlag(2129952)) {
         if (screenStack[keyPos] == 1 && byteArr[scriptPos] == 3 || screenStack[keyPos] == 13 && scriptPos == 4) {
            // Music is stopped while isSoundOn is still true, before the flag flips.
            if (isSoundOn) {
               stopMusic();
            }
            isSoundOn = !isSoundOn;
         }

         playMusic(2);
         return scriptPos;
      } else if (hasFlag(16384)) {
         return -1;
      }
      return -2;
   }

   private static void clearStatusBar() {
      graphics.setColor(0);
      graphics.fillRect(0, 119, 128, 9);
   }

   private static void drawHud(TextRenderer font, boolean unused, boolean showHint, boolean unused0, boolean showClock, int i1) {
      if (screenStack[keyPos] != 13) {
         graphics.setColor(0);
         graphics.fillRect(0, 115, 128, 13);
      }
      if (drawTransferFlag) {
         font.drawString(graphics, new StringBuffer().append(my_convert(getCalendarField(0L, 10), 2)).append(":").append(my_convert(getCalendarField(0L, 12), 2)).toString(), 120, 31 + i1, 4, 24);
         img2.drawFrame(graphics, getCalendarField(0L, 9) == 0 ? 14 : 15, 120, 31 + i1, 0);
      }
      if (showHint) {
         if (drawTransferFlag) {
            font.drawString(graphics, dayOfWeek[getCalendarField(0L, 7) - 1], 62, 31 + i1, 0, 24);
            font.drawString(graphics, formatTime(0L), 89, 31 + i1, 0, 24);
         }
      }
      if (drawTransferFlag) {
         font.drawString(graphics, new StringBuffer().append("$").append(String.valueOf(cd_money)).toString(), 5, 31 + i1, 0, 20);
      }
      if (showClock && !isUseScreen) {
         int pending = countPendingEvents();
         if (screenStack[keyPos] != 36 && screenStack[keyPos] != 11 && !isPreviewScreen) {
            // Sound 3 plays only when the sprite switches from sequence 0 to 1, so it plays once
            // each time pending events appear. Screens 36 and 11 and the preview screen force the
            // sprite back to sequence 0.
            if (pending != 0 && notifySprite.sequenceIndex == 0 && !isUseCmd) {
               notifySprite.setSequence(1);
               playMusic(3);
            } else if (pending == 0 && notifySprite.sequenceIndex == 1) {
               notifySprite.setSequence(0);
            }
         } else {
            notifySprite.setSequence(0);
         }
         notifySprite.setPosition(110, 128);
         notifySprite.paint(graphics);
         notifySprite.advance();
      }
   }
}
