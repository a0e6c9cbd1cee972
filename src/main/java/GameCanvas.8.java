import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
    implements Runnable
{
    private static Image splashImage;
    private static int timeLeft;
    private static int scriptPos;
    private static String confirmOptions[];
    private static int keyHistory[] = new int[8];
    private static int stackTop = 0;
    private static boolean exiting = false;
    public static volatile boolean running;
    private static int frameDelta = 0;
    public static boolean fullScreen = false;
    public static Graphics canvas;
    private static long ticks = 0L;
    private static Character characters[];
    public static Character activeCharacter;
    private static String menuLabels[];
    private static int battleState;
    private static byte dataBuffer[];
    private static String menuTitle;
    private static byte dataBlock[];
    private static Image bg;
    private static int animIndex;
    private static boolean needsRedraw;
    private static String message;
    private static String subtitle;
    private static byte dataBuffer2[];
    private static int cursor2;
    private static int cursorCol;
    private static byte extraBytes[];
    private static short durations[];
    private static boolean initDone = false;
    private static boolean loadDone = false;
    private static boolean exitRequested = false;
    private static boolean soundEnabled;
    private static int canvasFlags;
    private static boolean alternateMode;
    private static TextRenderer dialogCache;
    private static TextRenderer renderers[];
    public static byte commandBytes[];
    private static int loadState;
    private static Calendar calendar;
    private static TextRenderer textBox;
    private static TextRenderer font;
    private static Object resources[];
    private static TextRenderer sortedRenderers[];
    private static int sortedCount;
    private static long crcTable[];
    private static boolean firstRun;
    private static long gameData[];

    private static void runStateMachine(int i, int j)
    {
        boolean flag = false;
        switch(i)
        {
        default:
            break;

        case 0:
            // Only the page on top of the stack updates.
            if(j != stackTop)
                break;
            timeLeft -= frameDelta;
            switch(battleState)
            {
            case 0:
                if(timeLeft <= 0)
                {
                    // The sweep runs 20 steps past the message end as a pause. It starts at 12 +
                    // length, so the first wave begins after 8 steps of 50.
                    if(++cursor2 >= dataBuffer2.length + 20)
                        cursor2 = 0;
                    for(int l1 = 0; l1 < dataBuffer2.length; l1++)
                        dataBuffer2[l1] = l1 != cursor2 ? (byte)Math.max(dataBuffer2[l1] - 1, 0) : 5;

                    timeLeft = 50;
                }
                if(hasFlag(32))
                {
                    timeLeft = 50;
                    battleState = 1;
                }
                break;

            case 1:
                // Setup leaves animIndex at -4, so this fires on the first update in state 1.
                if(--animIndex <= 0)
                {
                    scriptPos = cursorCol;
                    menuTitle = null;
                    dataBuffer = dataBlock;
                    timeLeft = 50;
                    battleState = 2;
                    needsRedraw = true;
                    battleState = 2;
                    playSound(2);
                }
                break;

            case 2:
                int k1 = handleMenuKeys(dataBuffer.length);
                if(k1 >= 0)
                    flag = true;
                break;

            case 3:
                int i2 = handleMenuKeys(2);
                if(i2 == -1 || i2 == 1)
                {
                    battleState = 2;
                    scriptPos = cursorCol;
                } else
                if(i2 == 0)
                    pushPage(2);
                break;
            }
            if(!flag)
                break;
            cursorCol = scriptPos;
            // Entries of dataBuffer are action codes, not positions; which codes appear depends on
            // saved data and Loader.enabled.
            switch(dataBuffer[scriptPos])
            {
            case 0:
                // With saved data the confirmation opens with the cursor on option 1, which
                // returns to the menu.
                scriptPos = gameData != null ? 1 : 0;
                if(gameData != null)
                {
                    battleState = 3;
                    break;
                }
                battleState = 2;
                pushPage(2);
                break;

            case 1:
                loadState = 1;
                resetToPage(30, true);
                break;

            case 4:
                alternateMode = false;
                pushPage(4);
                break;

            case 5:
                alternateMode = true;
                pushPage(5);
                break;

            case 6:
                pushPage(33);
                break;

            case 9:
                setCurrentPage(40);
                Loader.log("Loading ", 0);
                if(firstRun)
                {
                    firstRun = false;
                    try
                    {
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                        dataoutputstream.writeBoolean(firstRun);
                        byte abyte0[] = bytearrayoutputstream.toByteArray();
                        RecordStore recordstore = RecordStore.openRecordStore("NYNEXT", true);
                        // The store holds a single boolean record; a new store gets id 1 from
                        // addRecord, so later writes go to record 1.
                        if(recordstore.getNumRecords() <= 0)
                            recordstore.addRecord(abyte0, 0, abyte0.length);
                        else
                            recordstore.setRecord(1, abyte0, 0, abyte0.length);
                        recordstore.closeRecordStore();
                    }
                    catch(Exception exception4) { }
                }
                break;

            case 3:
            default:
                break;
            }
            break;

        case 4:
            scriptPos = cursorCol;
            break;

        case 1:
            canvas.setColor(0xe49aa4);
            canvas.fillRect(0, 0, 128, 50);
            canvas.setColor(0x1c76d4);
            canvas.fillRect(0, 50, 128, 78);
            canvas.drawImage(bg, 0, 0, 0);
            switch(battleState)
            {
            case 0:
                textBox.drawString(canvas, subtitle, 64, 126, 0, 1);
                // The message shows for 2 of every 4 ticks.
                if(ticks % 4L < 2L)
                    font.drawString(canvas, message, 64, 110, 0, 1);
                break;

            case 3:
                String s = getString(0x60006);
                drawMenu(s, confirmOptions, scriptPos, -1, 60, -1, 0, false);
                drawItemNames(textBox, 1, 0);
                break;

            case 2:
                menuLabels[3] = buildStatusText();
                drawMenuIndexed(menuTitle, menuLabels, dataBuffer, scriptPos, -1, 55, 65, 0);
                drawItemNames(textBox, 15, 0);
                break;
            }
            break;

        case 2:
            if(dialogCache == null)
                dialogCache = new TextRenderer(0x401f70);
            timeLeft = 50;
            animIndex = -4;
            dataBuffer2 = new byte[(message = getString(13)).length()];
            cursor2 = 12 + dataBuffer2.length;
            subtitle = getString(14);
            retainResource(6);
            retainResource(9);
            reloadResources();
            boolean flag1 = Loader.enabled;
            if(gameData == null)
            {
                if(flag1)
                    dataBlock = (new byte[] {
                        0, 9, 3, 4, 5, 6
                    });
                else
                    dataBlock = (new byte[] {
                        0, 3, 4, 5, 6
                    });
            } else
            {
                if(flag1)
                    dataBlock = (new byte[] {
                        1, 0, 9, 3, 4, 5, 6
                    });
                else
                    dataBlock = (new byte[] {
                        1, 0, 3, 4, 5, 6
                    });
                menuLabels[1] = (new StringBuffer()).append(getString(0x90086)).append(" ").append(formatDate(gameData[0])).toString();
            }
            if(!fullScreen)
                playSound(0);
            FontData.closeAll();
            break;

        case 3:
            bg = null;
            subtitle = null;
            message = null;
            dataBuffer2 = null;
            dataBlock = null;
            dataBuffer = null;
            releaseResource(6);
            reloadResources();
            FontData.closeAll();
            break;
        }
    }

    private static String buildStatusText()
    {
        return (new StringBuffer()).append(getString(0x90013)).append(" ").append(getString(!soundEnabled ? 1 : 0)).toString();
    }

    private static void loadResources(int i, int j)
    {
        retainResource(11);
        reloadResources();
        byte abyte0[] = (byte[])resources[11];
        int k = 0;
        // the first byte holds the character count, the second one is skipped
        characters = new Character[abyte0[k++] & 0xff];
        k++;
        for(int i1 = 0; i1 < characters.length; i1++)
        {
            characters[i1] = new Character(i1);
            k = characters[i1].loadFrame(abyte0, k);
        }

        activeCharacter = characters[0];
        releaseResource(11);
        reloadResources();
    }

    public static void pushPage(int i)
    {
        // Slot 0 is the base page and there are 8 slots, so more than 7 pushes overflow the array.
        keyHistory[++stackTop] = i;
        notifyStack(stackTop, keyHistory[stackTop], 2);
        exiting = true;
    }

    private static void popPage(boolean flag)
    {
        notifyStack(stackTop, keyHistory[stackTop], 3);
        // Popping with stackTop at 0 indexes slot -1 and throws.
        --stackTop;
        notifyStack(stackTop, keyHistory[stackTop], 4);
        exiting = true;
    }

    private static void resetToPage(int i, boolean flag)
    {
        if(flag)
        {
            // Leave events go from the top down to slot 1; slot 0 keeps its page, and the new page
            // goes into slot 1.
            for(int j = stackTop; j >= 1; j--)
                notifyStack(j, keyHistory[j], 3);

        }
        stackTop = 0;
        pushPage(i);
    }

    private static void replacePage(int i, boolean flag)
    {
        // flag chooses whether the replaced page receives its leave event before the new page is
        // set up.
        if(flag)
            notifyStack(stackTop, keyHistory[stackTop], 3);
        keyHistory[stackTop] = i;
        notifyStack(stackTop, keyHistory[stackTop], 2);
        exiting = true;
    }

    private static void fillScreen(int i)
    {
        canvas.setColor(i);
        canvas.fillRect(0, 0, 128, 128);
    }

    private static void insertSorted(TextRenderer textrenderer)
    {
        for(int i = 0; i <= sortedCount; i++)
        {
            // Keeps ascending order by extraValue, and a new entry goes before existing equal
            // ones; the array needs a free slot at sortedCount.
            if(sortedRenderers[i] == null || textrenderer.extraValue <= sortedRenderers[i].extraValue)
            {
                for(int j = sortedCount; j > i; j--)
                    sortedRenderers[j] = sortedRenderers[j - 1];

                sortedRenderers[i] = textrenderer;
                sortedCount++;
                break;
            }
        }

    }

    static void applyPatch(byte abyte0[], byte abyte1[])
    {
        // Offset 33 is the length field of the chunk after the 25-byte IHDR chunk, 37 is its type
        // and 41 its data; the copy is capped by both that length and the patch size.
        int i = Math.min(readInt(abyte0, 33), abyte1.length);
        System.arraycopy(abyte1, 0, abyte0, 41, i);
        // The CRC lands at 41 + i, which is the chunk's CRC field only when the patch covers the
        // whole chunk.
        writeInt(abyte0, 41 + i, crc32(abyte0, 37, i + 4));
    }

    // standard CRC-32 over abyte0[i .. i + j), table built on first use
    static int crc32(byte abyte0[], int i, int j)
    {
        long l = 0xffffffffL;
        if(crcTable == null)
        {
            crcTable = new long[256];
            for(int k = 0; k < 256; k++)
            {
                long l1 = k;
                for(int i1 = 0; i1 < 8; i1++)
                    if((l1 & 1L) != 0L)
                        l1 = 0xedb88320L ^ l1 >> 1;
                    else
                        l1 >>= 1;

                crcTable[k] = l1;
            }

        }
        for(int k = i; k < i + j; k++)
            l = crcTable[((int)l ^ abyte0[k]) & 0xff] ^ l >> 8;

        return (int)(l ^ 0xffffffffL);
    }

    // Walks the PNG chunks; with j == 1 every row of the (uncompressed) image data
    // is mirrored horizontally, then the Adler-32 and CRC of the IDAT chunk are rewritten.
    static void decodePng(byte abyte0[], int j)
    {
        // Malformed data or running off the end throws, and the exception is swallowed, so the
        // buffer may be left partly rewritten.
        try
        {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            int k = 0;
            int i1 = 0;
            int j1 = 0;
            // Skips the 8-byte PNG signature.
            datainputstream.skip(8L);
            do
            {
                int k1 = datainputstream.readInt();
                switch(datainputstream.readInt())
                {
                case 1229472850: // IHDR
                    int l = datainputstream.readInt();
                    k = datainputstream.readInt();
                    byte l1 = datainputstream.readByte();
                    datainputstream.readByte();
                    // Bytes per row plus one filter byte; for example, width 16 at 4 bits gives 16
                    // * 4 / 8 + 1 = 9.
                    i1 = (l * l1) / 8 + 1;
                    j1 = l1 == 4 ? 1 : 0;
                    datainputstream.skip(3L);
                    break;

                case 1229209940: // IDAT
                    int l2 = abyte0.length - datainputstream.available() - 4;
                    // i3 skips the chunk type (4), the zlib header (2) and a stored-block header
                    // (5), so it lands on the first row's filter byte; this holds only when the
                    // image data is one uncompressed stored block.
                    int i3 = l2 + 11;
                    int j3 = i1 >> 1;
                    datainputstream.skip(k1);
                    for(int k3 = 0; k3 < k; k3++)
                    {
                        if(j == 1)
                        {
                            int l4 = (i3 + i1) - 1;
                            // j5 starts past the filter byte and l4 at the row's last byte; j3
                            // pairs are swapped toward the middle, so 8 data bytes give 4 swaps.
                            int j5 = i3 + 1;
                            for(int l5 = 0; l5 < j3; l5++)
                            {
                                byte byte0 = abyte0[l4];
                                byte byte1 = abyte0[j5];
                                // At 4 bits per pixel each byte holds two pixels, so the nibbles
                                // are swapped as well as the bytes.
                                abyte0[j5++] = j1 != 0 ? (byte)((byte0 & 0xf) << 4 | (byte0 & 0xf0) >> 4) : byte0;
                                abyte0[l4--] = j1 != 0 ? (byte)((byte1 & 0xf) << 4 | (byte1 & 0xf0) >> 4) : byte1;
                            }

                        }
                        i3 += i1;
                    }

                    int i4 = i1 * k;
                    // After the row loop, i3 sits right past the raw data, where the zlib Adler-32
                    // trailer lives; the sum covers all i1 * k row bytes, filter bytes included.
                    int i5 = (int)adler32(1L, abyte0, i3 - i4, i4);
                    // writeInt's return value is used as the next offset, so the chunk CRC is
                    // written directly after the Adler-32.
                    i3 = writeInt(abyte0, i3, i5);
                    // The chunk CRC covers the type and data (k1 + 4 bytes) from l2, so it must be
                    // computed after the Adler-32 bytes change.
                    int j4 = crc32(abyte0, l2, k1 + 4);
                    writeInt(abyte0, i3, j4);
                    break;

                default:
                    datainputstream.skip(k1);
                    break;

                case 1229278788: // IEND
                    return;
                }
                // Skips the 4-byte CRC that ends every chunk.
                datainputstream.skip(4L);
            } while(true);
        }
        catch(Exception exception) { }
    }

    // Adler-32 checksum over abyte0[i .. i + j)
    private static long adler32(long l, byte abyte0[], int i, int j)
    {
        long l1 = 1L;
        long l2 = 0L;
        do
        {
            if(j-- <= 0)
                break;
            l1 += abyte0[i++] & 0xff;
            l2 += l1;
            // Reducing modulo 65521 on every byte keeps both sums far below long overflow.
            l1 %= 65521L;
            l2 %= 65521L;
        } while(true);
        return (l2 << 16) | l1;
    }

    private static boolean isFlagSet(int i)
    {
        boolean flag;
        return flag = (canvasFlags & i) != 0;
    }

    private static void setCurrentPage(int i)
    {
        // Unlike replacePage, this changes the top entry without sending any events.
        keyHistory[stackTop] = i;
    }
}
