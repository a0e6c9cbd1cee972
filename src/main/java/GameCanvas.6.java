import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	private static Image splashImage;
	private static long startTime;
	private static int loadStep = 0;
	private static int scriptPos = 0;
    private static int[] keyHistory = new int[8];
    private static int stackTop = 0;
    private static boolean exiting = false;
    public static volatile boolean running;
    private static volatile boolean painting;
    private static volatile boolean running2;
    private static long lastTime = 0;
    private static int frameDelta = 0;
    public static boolean fullScreen = false;
    public static Graphics graphics;



    private static long animTick=0L;
    private static Image backgroundImage;
    private static int animIndex = 0;
    private static boolean needsRedraw;
    private static String message;

    private static byte[] dataBuffer2;
    private static int cursor2;
    private static int cursorCol;
    private static byte[] cache;

    private static byte unused19;
    private static byte byteFieldC;
    private static boolean alertPending = false;
    private static boolean muted = false;
    private static boolean hasBonus = false;
    private static boolean busy2 = false;
    private static boolean canUpgrade = false;
    private static boolean dirty = false;

    private static boolean leftFlag = false;
    private static boolean bonusRound = false;
    private static boolean hasFailed = false;

    private static boolean downFlag = false;
    private static boolean gameOver;

    private static int lastKey = -1;
    // key mask sequence that toggles the cheat display
    private static int[] dpadMasks = new int[] { 1, 128, 2, 16 };
    private static int cheatStep = 0;
    private static boolean cheatOn = false;
    private static String[] itemNames2;
    private static String[] labels3;
    private static String[] names;
    private static String[] hintTexts;
    private static byte[] indexBytes;
    private static String[] helpTexts;
    private static Sound sound;
    private static byte[][] soundClips;
	private static int keyState;
	private static int heldKeys;
	private static int keys;
	private static int keysReleased;
	private static int flags;
	private static int clicks;
	private static int lastClickMask;
	private static byte[] headerBytes;
	
	
	
	private static boolean canEquip;
	private static boolean canUse;
	private static Stack backStack;
	private static int activeIndex;
	private static byte[][] matrixCounts;
	private static int menuTimer;
	public static Actor[] allActors;
	public static int actorCount;
	public static byte[] commandBytes;
	public static int commandIndex;
	public static long gameTime;
	private static short[][] cellGrid;
	private static long[] timestamps;
	private static int actorSlots;
	private static byte[] codes;
	private static short[] baseStatValues;
	private static short[] frameIndices;
	private static short budget;
	private static byte[] itemSlots;
	private static byte[] baseLevels;


	private static byte[] counters;             
	private static byte[] flags2;
	private static short[] attackPower;             
	private static short[] defensePower;
	private static short[][] entryArgs;             
	private static int dayCounter;
	public static byte direction;
	private static byte brightness;
	private static byte contrast;                   
	private static boolean allyVisible;                   
	private static boolean alwaysOn;
	private static short[][] bossFrames;                   
	private static short[][] bossHitboxes;                   
	private static long[] entryTimes;                   
	private static int eventIndex;                   
	private static int eventCount;                   
	private static Object[] resources;                   
	private static byte[] flagBits;                   
	private static int cameraZoom;                   
	private static int cameraRotation;                   
	private static int paintCount;                   
	private static TextRenderer[] dialogStack;
	private static int dialogMax;                   
	private static String infoText;

    /**
     * Capped at 20 entries. targetCode is cut to a byte, so findEntry matches only codes in
     * -128..127.
     */
    private static void addEntry(int value, int targetCode, short[] args) {
        if(dayCounter >= 20) return;
        attackPower[dayCounter] = (byte)targetCode;
        defensePower[dayCounter] = (short)value;
        entryArgs[dayCounter] = args;
        ++dayCounter;
    }

    private static void addEntryWithTarget(int value, int kind, int targetCode, short[] args) {
        addEntry(value, kind, (short[])null);
        replaceEntry(value, kind, targetCode, (short[])null);
        if(bossHitboxes[eventIndex - 1][0] == 0) {
            bossHitboxes[eventIndex - 1][0] = 1;
        }
    }

    private static int findEntry(int targetCode) {
        for(int i = 0; i < dayCounter; ++i) {
            if(attackPower[i] == targetCode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Capped at 80. Element 0 holds the type and args follow it.
     */
    private static void addTimedEntry(int type, long time, short[] args) {
        if(actorSlots >= 80) return;
            cellGrid[actorSlots] = new short[args.length + 1];
            System.arraycopy(args, 0, cellGrid[actorSlots], 1, args.length);
            cellGrid[actorSlots][0] = (short)type;
            timestamps[actorSlots] = time;
            ++actorSlots;
    }

    /**
     * Moves the last entry into the freed slot, so removal is constant time but entry order is not
     * kept.
     */
    private static void removeTimedEntry(int entryIndex) {
        cellGrid[entryIndex] = cellGrid[--actorSlots];
        timestamps[entryIndex] = timestamps[actorSlots];
    }

    /**
     * Removes every entry already aimed at this target, then pushes the new one. The scan runs
     * downward so the shifts made by removeEntry do not skip entries. A target of -1 is never
     * matched.
     */
    private static void replaceEntry(int value, int kind, int targetIndex, short[] args) {
        int targetCode = targetIndex;

        for(int i = eventIndex - 1; i >= 0; --i) {
            if(bossHitboxes[i][3] != -1 && bossHitboxes[i][3] == targetCode) {
                removeEntry(i);
            }
        }

        pushEntry(value, kind, -1, targetIndex, args);
    }

    /**
     * Targets of 16 or more are ignored. Once 30 entries exist, the oldest is dropped first.
     * bossFrames holds {value, kind, args...} and bossHitboxes holds {flag, extra, -1, target}.
     */
    private static void pushEntry(int value, int kind, int extra, int targetIndex, short[] args) {
        if(targetIndex >= 16) {
            return;
        } else {
            if(eventIndex >= 30) {
                removeEntry(0);
            }

            int slot = eventIndex;

            int argCount = args == null?0:args.length;
                bossFrames[slot] = new short[argCount + 2];
                if(argCount != 0) {
                    System.arraycopy(args, 0, bossFrames[slot], 2, argCount);
                }

                bossFrames[slot][0] = (short)value;
                bossFrames[slot][1] = (short)kind;
                bossHitboxes[slot][0] = 0;
                bossHitboxes[slot][1] = (short)extra;
                bossHitboxes[slot][2] = -1;
                bossHitboxes[slot][3] = (short)targetIndex;
                entryTimes[slot] = gameTime;
                eventIndex++;
        }
    }

    private static void removeEntry(int entryIndex) {
        for(int scriptIndex = entryIndex + 1; scriptIndex < eventIndex; ++scriptIndex) {
            bossFrames[scriptIndex - 1] = bossFrames[scriptIndex];
            bossHitboxes[scriptIndex - 1] = bossHitboxes[scriptIndex];
            entryTimes[scriptIndex - 1] = entryTimes[scriptIndex];
        }

        // Each slot gets its own fresh zeroed row, so the shifted rows never share an array.
        bossHitboxes[eventIndex - 1] = new short[4];
        eventIndex--;
    }

    /**
     * Walks from the newest entry and returns the slot of the entryIndex-th one that has a target.
     * If fewer exist, it returns their count rather than a slot.
     */
    private static int indexOfActiveEntry(int entryIndex) {
        int cursor = 0;

        for(int scriptIndex = eventIndex - 1; scriptIndex >= 0; --scriptIndex) {
            if(bossHitboxes[scriptIndex][3] != -1) {
                if(cursor == entryIndex) {
                    return scriptIndex;
                }

                ++cursor;
            }
        }

        return cursor;
    }

    private static int countActiveEntries() {
        int count = 0;
        for(int i = 0; i < eventIndex; ++i) {
            if(bossHitboxes[i][0] == 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * A '%' (37) followed by a code character is replaced by its expansion. Only codes that
     * consume args advance argPos. Unknown codes drop both characters.
     */
    private static String formatMessage(String template, int index, short[] args, int argStart) {
        StringBuffer buffer = new StringBuffer();
        int segmentStart = 0;

        int argPos = argStart;

        for(int pos = 0; pos < template.length(); ++pos) {
            char ch;
            if((ch = template.charAt(pos)) == 37) {
                buffer.append(template.substring(segmentStart, pos));
                ++pos;    //equal to the next position in the string.
                char code;

                switch(code = template.charAt(pos)) {
                    case '-':
                        buffer.append("------------");
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                        // Digits '1'..'8' minus 48 give labels3[1..8].
                        buffer.append(labels3[-48 + code]);
                        break;
                    default:
                        break;
                    case 'D':
						buffer.append(hintTexts[args[argPos++]]);
						break;
					case 'G':
						buffer.append("''");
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

						// The loaded string is formatted again with no args, so it may only use
						// codes that take none.
						buffer.append(formatMessage(loadString(stringId), 0, (short[])null, 0));
						break;
                    case 'Q':
                        buffer.append(getString(7));
                        break;
                    case 'b':
                        buffer.append(helpTexts[indexBytes[index]]);
                        break;
                    case 'c':
                        buffer.append(labels3[index]);
                        break;
                    case 'd':
						buffer.append(args[argPos++]);
						break;
                    case 'f':
                    case 'g':
                    case 'h':
                    case 'i':
                    case 'j':
                        // Letters 'f'..'j' minus 100 give itemNames2[2..6].
                        buffer.append(itemNames2[(int)code - 100]);
                        break;
                    case 'l':
                        buffer.append(itemNames2[args[argPos++]]);
                        break;
                    case 'm':
                        buffer.append(Actor.label);
                        break;
                    case 'n':
						buffer.append(labels3[args[argPos++]]);
						break;
                    case 'o':
                    case 'p':
                    case 'q':
                    case 'r':
                        // Letters 'o'..'r' minus 111 give helpTexts[0..3].
                        buffer.append(helpTexts[-111 + code]);
                        break;
                    case 's':
						buffer.append(helpTexts[args[argPos++]]);
						break;
                    case 't':
                        // Four shorts, most significant first, are each masked to 16 bits and
                        // rejoined into one long. For example, 0, 0, 1, 0 gives 65536.
                        long date = (((long)args[argPos++] & 65535L) << 48) //
                					| (((long)args[argPos++] & 65535L) << 32) //
                					| (((long)args[argPos++] & 65535L) << 16) //
                					| ((long)args[argPos++] & 65535L);


                        buffer.append(hintTexts[getCalendarField(date, 7) - 1] //
                					+ " " //
                					+ names[getCalendarField(date, 2)] //
                					+ " " //
                					+ getCalendarField(date, 5));
                        break;
                    case 'z':
                        buffer.append(loadString(activeIndex == direction?524326:524327));
                }

                segmentStart = pos + 1;
            }
        }

        buffer.append(template.substring(segmentStart, template.length()));
        return buffer.toString();
    }

    /**
     * Returns {gameTime, alwaysOn as 1 or 0}, skipping the leading int. Any failure, such as a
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
     * written. With isNew false this only erases the save.
     */
    private static void saveGame(boolean isNew) {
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
        if(isNew) {
            try {
                RecordStore store = RecordStore.openRecordStore("NYNSAV", true);
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream out;

				(out = new DataOutputStream(bytesOut)).writeInt(lastKey);
				out.writeLong(gameTime);
				out.writeBoolean(alwaysOn);
				out.writeInt(commandIndex);
				out.writeBoolean(alertPending);
				out.writeBoolean(muted);
				out.writeBoolean(hasBonus);
				out.writeBoolean(busy2);
				out.writeBoolean(canUpgrade);
				out.writeBoolean(dirty);
				out.writeBoolean(leftFlag);
				out.writeBoolean(bonusRound);
				out.writeBoolean(hasFailed);
				out.writeBoolean(downFlag);
				out.writeByte(unused19);
				out.writeByte(byteFieldC);
				out.writeByte(direction);
				out.writeByte(brightness);
				out.writeByte(contrast);
				out.writeBoolean(canUse);
				out.writeBoolean(canEquip);
				out.writeBoolean(allyVisible);
				out.write(headerBytes);
				out.writeUTF(Actor.label);
				writeShorts(out, baseStatValues);
				writeShorts(out, frameIndices);
				out.writeShort(budget);
				out.write(itemSlots);
				out.write(baseLevels);
				out.write(counters);
				out.write(flags2);
				out.write(cache);
            	
                int i;
                for(i = 0; i < matrixCounts.length; ++i) {
					out.write(matrixCounts[i]);
				}

				out.writeInt(actorSlots);
				writeLongs(out, timestamps);

				for(i = 0; i < cellGrid.length; ++i) {
					writeShortArray(out, cellGrid[i]);
				}

				out.write(codes);

				for(i = 0; i < bossFrames.length; ++i) {
					writeShortArray(out, bossFrames[i]);
				}

				for(i = 0; i < bossHitboxes.length; ++i) {
					writeShorts(out, bossHitboxes[i]);
				}

				writeLongs(out, entryTimes);
				out.writeInt(eventIndex);
				writeShorts(out, attackPower);
				writeShorts(out, defensePower);

				for(i = 0; i < entryArgs.length; ++i) {
					writeShortArray(out, entryArgs[i]);
				}

				out.writeInt(dayCounter);
                byte[] data = bytesOut.toByteArray();
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception e) {
                ;
            }
        }

        System.gc();
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        for(int i = 0; i < values.length; ++i) {
            out.writeShort(values[i]);
        }

    }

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
     * A length of -1 stands for null, and readShortArray returns null for it.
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
     * The high 16 bits pick the resource and the low 16 bits pick the entry in it. The resource
     * must already be loaded as a byte[][].
     */
    private static String getString(int stringIndex) {
        return new String(((byte[][])resources[stringIndex >>> 16])[stringIndex & '\uffff']);
    }

    /**
     * Big-endian groups of 7 bits, with the high bit set on every byte except the last. For
     * example, 0x81 0x00 gives (1 << 7) | 0 = 128. If the stream fails, the bits read so far are
     * returned.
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
     * Marks an entry as requested and adjusts the counters. An already loaded entry leaves the
     * pending-free count instead of joining the pending-load count. A completed reload state (1)
     * is moved to 2.
     */
    private static void retainResource(int index) {
        if((flagBits[index] & 1) == 0) {
            flagBits[index] = (byte)(flagBits[index] | 1);
            if((flagBits[index] & 2) == 0) {
                cameraZoom++;
            } else {
                cameraRotation--;
            }

            if(eventCount == 1) {
                eventCount = 2;
            }
        }

    }

    /**
     * Mirror of retainResource. A loaded entry becomes pending-free; an unloaded one is dropped
     * from the pending-load count.
     */
    private static void releaseResource(int index) {
        if((flagBits[index] & 1) != 0) {
            flagBits[index] = (byte)(flagBits[index] & -2);
            if((flagBits[index] & 2) != 0) {
                cameraRotation++;
            } else {
                cameraZoom--;
            }

            if(eventCount == 1) {
                eventCount = 2;
            }
        }

    }


    /**
     * flagBits bit 0 means requested and bit 1 means loaded. cameraZoom counts requested entries
     * that are not loaded, and cameraRotation counts loaded entries that are not requested.
     * eventCount is 3 while freeing, 4 while loading and 1 when done.
     */
    private static void reloadResources() {
        eventCount = 3;

        // This loop stops only through the counter, so cameraRotation must equal the number of
        // entries whose low two bits are exactly 2.
        for(int offsetIndex = 0; cameraRotation > 0; ++offsetIndex) {
            if((flagBits[offsetIndex] & 3) == 2) {
                resources[offsetIndex] = null;
                flagBits[offsetIndex] = (byte)(flagBits[offsetIndex] & -3);
                cameraRotation--;
            }
        }

        System.gc();
        eventCount = 4;
        int index = 0;
        if(cameraZoom > 0) {
            try {
                DataInputStream dataIn = new DataInputStream("".getClass().getResourceAsStream("/0"));

                // The "/0" stream holds the entries in index order, each prefixed by its varint
                // length. Unwanted entries are skipped, so index stays aligned with the stream.
                while(cameraZoom > 0) {
                    int resLen = readVarInt(dataIn);
                    if((flagBits[index] & 3) == 1) {
                        int remaining = resLen;

                        int type;
                        switch(type = dataIn.readUnsignedByte()) {
                            case 0:
                                int offset = 0;
                                // resLen includes the type byte just read, so the raw payload is
                                // one byte shorter.
                                byte[] bytes = new byte[--remaining];
                                int readLength;
                                // read may return fewer bytes than asked, so it loops until the
                                // buffer is full or the stream ends.
                                while(offset < bytes.length && (readLength = dataIn.read(bytes, offset, bytes.length - offset)) != -1) {
                                    offset += readLength;
                                }

                                resources[index] = bytes;
                                break;
                            case 3:
                                // Type 3 is a count followed by that many varint-length blobs,
                                // stored as byte[][]. getString can only read resources of this
                                // form.
                                byte[][] nestedResources = new byte[readVarInt(dataIn)][];

                                for(int nestedIndex = 0; nestedIndex < nestedResources.length; ++nestedIndex) {
                                    byte[] b = new byte[readVarInt(dataIn)];
                                    int offset2 = 0;

                                    int readLength2;
                                    while(offset2 < b.length && (readLength2 = dataIn.read(b, offset2, b.length - offset2)) != -1) {
                                        offset2 += readLength2;
                                    }

                                    nestedResources[nestedIndex] = b;
                                }

                                resources[index] = nestedResources;
                        }

                        flagBits[index] = (byte)(flagBits[index] | 6);
                        cameraZoom--;
                        System.gc();
                        Thread.yield();
                    } else {
                        int skipped = 0;

                        int skipCount;
                        while(skipped < resLen) {
                            if((skipCount = (int)dataIn.skip((long)(resLen - skipped))) >= 0) {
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

        eventCount = 1;
    }

    public GameCanvas() {
		super.setFullScreenMode(true); 
		splashImage = loadImage(1049496); 
		// loadSounds must run first, since the Sound is built from soundClips[0].
		loadSounds(); 
		sound = new Sound(soundClips[0], 1); 
		startTime = System.currentTimeMillis(); 
		FontData.closeAll(); 
		loadStep = 0; 
		pushPage(0);
    }

    private static Image loadImage(int resourceId) {
        FontData data;
        (data = FontData.load(resourceId)).loadBuffer();
        byte[] buffer;
        return Image.createImage(buffer = data.buffer, 0, buffer.length);
    }

    public final void showNotify() {
        running2 = false;
        exiting = true;
    }

    /**
     * The page on top of keyHistory decides which per-page state is reset. running2 stays true
     * until showNotify, which pauses both paint and the loop in run.
     */
    public final void hideNotify() {
        running2 = true;
        if(keyHistory[stackTop] == 9 || keyHistory[stackTop] == 11 || keyHistory[stackTop] == 12 || keyHistory[stackTop] == 33 || keyHistory[stackTop] == 1) {
            fullScreen = true;
        }

        if(keyHistory[stackTop] == 36) {
            pushPage(13);
        }

        scriptPos = keyHistory[stackTop] != 33 && keyHistory[stackTop] != 1 && keyHistory[stackTop] != 31 && keyHistory[stackTop] != 41?0:1;
        if(keyHistory[stackTop] == 13) {
        	menuTimer = 0;
        }

        if(keyHistory[stackTop] == 1 || keyHistory[stackTop] == 31) {
            cursorCol = 1;
        }

        needsRedraw = true;
        gameOver = true;
        stopSound();
    }

    public final void paint(Graphics g) {
        if(running2) return;
        // Bits set now but not at the previous paint, i.e. keys newly pressed this frame.
        heldKeys = ~keyState & keys;
        keyState = keys;
        flags = clicks;
        clicks = 0;
        painting = true;
        // Pass 4 runs only on frames flagged by hideNotify. The flag is cleared at the end of
        // every paint.
        if(fullScreen) {
            renderScene(stackTop, keyHistory[stackTop], 4);
            }

        int i;

        for(i = 0; i < dialogMax; ++i) {
            dialogStack[i] = null;
        }

        dialogMax = 0;
        graphics = g;
        renderScene(stackTop, keyHistory[stackTop], 0);
        // The first paint after showNotify skips pass 1.
        if(exiting) {
            exiting = false;
        } else {
            // Pass 1 runs only for pages below 38 and for page 41.
            if(keyHistory[stackTop] < 38 || keyHistory[stackTop] == 41) {
				renderScene(stackTop, keyHistory[stackTop], 1);
			}
        }

        // keys is cleared only after a frame has used it, so a press released mid-frame is still
        // seen once.
        if(keysReleased != 0) {
			keys = 0;
		}

        keysReleased = 0;
        ++animTick;
        ++paintCount;
        fullScreen = false;
        if(lastClickMask == dpadMasks[cheatStep]) {
            if(cheatStep >= 3) {
                cheatOn = !cheatOn;
                cheatStep = 0;
            }
        } else {
            cheatStep = 0;
        }

        if(cheatOn) {
            g.setColor(65280);
            g.drawString("cheat!", 125, 110, 24);
        }

        painting = false;
        }

    public final void run() {
        running = true;
        lastTime = System.currentTimeMillis();

        try {
            while(running) {
                if(!running2) {
                    long now;
                    frameDelta = (int)((now = System.currentTimeMillis()) - lastTime);
                    lastTime = now;
                    // Repaint is not requested while a paint is in progress. serviceRepaints makes
                    // the paint finish before the sleep.
                    if(!painting && !running2) {
                        GameCanvas.this.repaint();
                        GameCanvas.this.serviceRepaints();
                    }

                    // A pending request ends the loop and is passed to the platform. The app is
                    // then destroyed.
                    if(infoText != null) {
                        running = false;
                        ((MIDlet)GloftPSNI.midlet).platformRequest(infoText);
                    }

                    Thread.sleep(5L);
                    }
            }
        } catch (Exception e) {
            ;
        }

        // This is reached both on a normal stop and after any exception in the loop.
        GloftPSNI.midlet.destroyApp(true);
    }

}
