import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite data as FontData reads it from a resource stream, and the images FrameCache makes of it
 * and draws. Each resource is laid into FontData's in-memory copy of stream 6, at offset 4, with
 * one extra value. Images need MicroEmulator, so the harness hosts the blank probe MIDlet of
 * EmulatedStorageTest and the test calls the classes its class loader loads.
 */
public class SpriteDataTest {
    /**
     * Stream 6 goes in the bits from 20 up, and offset 4 goes below them.
     */
    private static final int RESOURCE = 6 << 20 | 4;
    private static final int W = PngPatchTest.W, H = PngPatchTest.H;
    private static MidletHarness harness;
    private static Statics fontData, frameCache;

    @BeforeClass
    public static void start() throws Exception {
        harness = new MidletHarness(EmulatedStorageTest.Probe.class.getName(), "emulator/GloftPSNI.jad").start();
        ClassLoader loader = harness.midlet().getClass().getClassLoader();
        fontData = new Statics(loader.loadClass("FontData"));
        frameCache = new Statics(loader.loadClass("FrameCache"));
    }

    @AfterClass
    public static void stop() {
        if (harness != null) harness.stop();
    }

    @After
    public void clearStream() { lay(null); }

    /** Stream 6: its header word, the resource's size word (one extra value), the value 0, the data. */
    private static void lay(byte[] data) {
        byte[] stream = null;
        if (data != null) {
            // The data is padded to a multiple of 4 after the 12 header bytes, so 261 bytes take
            // 12 + 264.
            stream = new byte[12 + (data.length + 3 & ~3)];
            // The extra value goes at bit 20, above the length.
            int size = 1 << 20 | data.length;
            // The size word is written big-endian at bytes 4 to 7, and bytes 8 to 11 stay 0.
            for (int i = 0; i < 4; i++) stream[4 + i] = (byte) (size >> 24 - 8 * i);
            System.arraycopy(data, 0, stream, 12, data.length);
        }
        ((byte[][]) fontData.get("preloaded"))[6] = stream;
        fontData.call("closeStream", 6);
    }

    private static Object member(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object[] frames(int mask) throws Exception {
        lay(PngPatchTest.png());
        // The tests read the variant for mask bit n from frames[n]: mask 6 gives 1 and 2, and mask
        // 1 gives 0.
        return (Object[]) frameCache.call("createFrames", new int[] {RESOURCE}, new byte[] {(byte) mask}, null, 0);
    }

    private static void release(Object[] frames) {
        for (Object frame : frames) if (frame != null) frameCache.invoke(frame, "release");
    }

    private static int[] pixels(Image image, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Alpha is dropped so the values compare with the 24-bit palette.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    @Test
    public void anAnimationOf255FramesLoadsWhole() throws Exception {
        byte[] data = new byte[6 + 255];
        data[3] = 1;          // after the unused byte, no tiles, no frames: one animation
        data[4] = (byte) 255; // of 255 frames
        data[5] = 7;          // its timing byte
        for (int i = 0; i < 255; i++) data[6 + i] = (byte) i;
        lay(data);
        Object[] state = (Object[]) fontData.call("loadState", RESOURCE, null, null, null, 0);
        byte[] animation = ((byte[][]) member(state[0], "sequences"))[0];
        // One timing byte comes before the 255 frame indexes, giving 256 bytes, and the last is
        // frame 254.
        assertEquals(256, animation.length);
        assertEquals(7, animation[0]);
        assertEquals((byte) 254, animation[255]);
    }

    /** Variants 1 (mirrored) and 2 both miss the cache: each is made from the file's own bytes. */
    @Test
    public void eachVariantIsMadeFromTheUnchangedImage() throws Exception {
        Object[] frames = frames(6);
        try {
            int[] mirrored = pixels((Image) member(frames[1], "image"), W, H);
            int[] plain = pixels((Image) member(frames[2], "image"), W, H);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int[] row = PngPatchTest.PIXELS[y];
                    assertEquals("mirrored " + x + "," + y, PngPatchTest.PALETTE[row[W - 1 - x]], mirrored[y * W + x]);
                    assertEquals("variant 2 " + x + "," + y, PngPatchTest.PALETTE[row[x]], plain[y * W + x]);
                }
            }
        } finally {
            release(frames);
        }
    }

    /** A region from (1,1) as large as the image runs past its right and bottom edges. */
    @Test
    public void aRegionPastTheEdgesDrawsTheLastColumnAndRow() throws Exception {
        Object[] frames = frames(1);
        try {
            Image target = Image.createImage(8, 8);
            // Only the 4 x 2 pixels inside the image are drawn. A mutable image starts white, so
            // the rest stays 0xffffff.
            frameCache.invoke(frames[0], "drawRegion", target.getGraphics(), 0, 0, W, H, 1, 1, 20, 0);
            int[] drawn = pixels(target, 8, 8);
            for (int y = 0; y < H - 1; y++) {
                for (int x = 0; x < W - 1; x++) {
                    assertEquals(x + "," + y, PngPatchTest.PALETTE[PngPatchTest.PIXELS[y + 1][x + 1]], drawn[y * 8 + x]);
                }
            }
            // Index W - 1 is pixel (4, 0), and index (H - 1) * 8 is pixel (0, 2) in the 8-wide
            // target.
            assertEquals("nothing right of the region", 0xffffff, drawn[W - 1]);
            assertEquals("nothing below the region", 0xffffff, drawn[(H - 1) * 8]);
        } finally {
            release(frames);
        }
    }
}
