/*
 * Builds a small 8-bit indexed PNG in memory and checks two GameCanvas byte-level edits on it
 * against the JDK's CRC32, Adler32 and ImageIO. png() writes the signature and then IHDR, PLTE,
 * IDAT and IEND through chunk(), so every offset the tests use follows from fixed sizes: 8
 * signature bytes plus 25 for IHDR put PLTE's length field at 33 and its data at 41. The patch
 * test rewrites the PLTE CRC itself and expects the image to decode with the new colours. The
 * mirror test expects valid IDAT checksums and each row reversed.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * The palette patch (GameCanvas.applyPatch, then the CRC rewrite FrameCache does) and the mirrored
 * copy (GameCanvas.decodePng with transform 1) on an 8-bit indexed PNG laid out as the game's
 * are: IHDR, PLTE second, one IDAT whose zlib stream is one stored block of filter-0 rows, IEND.
 */
public class PngPatchTest {
    static final int W = 5, H = 3;
    /**
     * PALETTE and PIXELS are also read by SpriteDataTest, which computes its expected colours as
     * PALETTE[PIXELS[y][x]].
     */
    static final int[] PALETTE = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
    private static final int[] PATCH = {0x102030, 0x405060, 0x708090, 0xa0b0c0};
    static final int[][] PIXELS = {{0, 1, 2, 3, 0}, {3, 3, 2, 1, 1}, {2, 0, 0, 0, 1}};

    private static byte[] rgb(int[] colours) {
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            // The byte cast keeps only the low 8 bits, so 0xff0000 becomes ff 00 00.
            b[3 * i] = (byte) (colours[i] >> 16);
            b[3 * i + 1] = (byte) (colours[i] >> 8);
            b[3 * i + 2] = (byte) colours[i];
        }
        return b;
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes("US-ASCII"), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.writeInt(data.length);
        out.write(typed);
        // The PNG CRC covers the type and data but not the length field; getValue is unsigned, and
        // writeInt stores its low 32 bits.
        out.writeInt((int) crc.getValue());
    }

    static byte[] png() throws IOException {
        // Each row is W + 1 = 6 bytes, so raw is 18 bytes; the filter bytes stay 0 because new
        // arrays are zeroed.
        byte[] raw = new byte[H * (W + 1)]; // each row: filter byte 0, then one index a pixel
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) raw[y * (W + 1) + 1 + x] = (byte) PIXELS[y][x];
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // 0x78 0x01 is a zlib header for deflate with a 32K window, and 0x7801 = 30721 = 31 × 991
        // passes the header check.
        z.write(0x78);
        z.write(0x01);
        // BFINAL 1 and BTYPE 00: one final stored block, so the row bytes sit uncompressed in
        // IDAT.
        z.write(1); // final stored block
        z.write(raw.length);
        z.write(raw.length >> 8);
        // NLEN is the one's complement of LEN: for 18 bytes, LEN is 12 00 and NLEN is ED FF, since
        // write keeps the low byte.
        z.write(~raw.length);
        z.write(~raw.length >> 8);
        z.write(raw);
        Adler32 adler = new Adler32();
        adler.update(raw);
        new DataOutputStream(z).writeInt((int) adler.getValue());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(W);
        h.writeInt(H);
        h.write(new byte[] {8, 3, 0, 0, 0}); // 8 bits, indexed colour
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", rgb(PALETTE));
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static BufferedImage decode(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull("not a PNG ImageIO reads", image);
        assertEquals(W, image.getWidth());
        assertEquals(H, image.getHeight());
        return image;
    }

    private static long crc(byte[] b, int from, int length) {
        CRC32 crc = new CRC32();
        crc.update(b, from, length);
        return crc.getValue();
    }

    /**
     * Masked to an unsigned long so it compares equal to CRC32 and Adler32 getValue results above
     * 2^31.
     */
    private static long stored(byte[] b, int pos) { return GameCanvas.readInt3(b, pos) & 0xffffffffL; }

    @Test
    public void patchReplacesThePaletteAndTheRewrittenCrcIsValid() throws IOException {
        byte[] original = png();
        byte[] data = original.clone();
        GameCanvas.applyPatch(data, rgb(PATCH));
        int length = GameCanvas.readInt3(data, 33); // as FrameCache rewrites the CRC after the patch
        // The CRC goes after the 12 palette bytes at 41 + length and covers the type and data
        // starting at 37.
        GameCanvas.writeInt2(data, 41 + length, GameCanvas.crc32(data, 37, length + 4));

        assertEquals(PATCH.length * 3, length);
        assertArrayEquals(rgb(PATCH), Arrays.copyOfRange(data, 41, 41 + length));
        assertEquals("CRC of PLTE", crc(data, 37, length + 4), stored(data, 41 + length));
        assertArrayEquals("bytes before PLTE data", Arrays.copyOf(original, 41), Arrays.copyOf(data, 41));
        // Past the PLTE CRC: 41 + 12 data bytes + 4 CRC bytes = 57, where IDAT starts.
        int after = 45 + length;
        assertArrayEquals("chunks after PLTE", Arrays.copyOfRange(original, after, original.length),
                Arrays.copyOfRange(data, after, data.length));
        BufferedImage image = decode(data);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The 0xffffff mask drops the alpha byte that getRGB adds.
                assertEquals("pixel " + x + "," + y, PATCH[PIXELS[y][x]], image.getRGB(x, y) & 0xffffff);
            }
        }
    }

    @Test
    public void transformOneMirrorsEachRowAndKeepsTheChecksumsValid() throws IOException {
        byte[] data = png();
        BufferedImage before = decode(data);
        GameCanvas.decodePng(data, 1);

        // 33 + 12 (PLTE length, type and CRC fields) + 12 palette bytes = 57.
        int idat = 33 + 12 + PALETTE.length * 3; // length field of IDAT
        int idatLength = GameCanvas.readInt3(data, idat);
        // Past IDAT's length and type (8), the zlib header (2) and the stored-block header (5): 57
        // + 15 = 72.
        int raw = idat + 8 + 2 + 5, rawLength = H * (W + 1);
        Adler32 adler = new Adler32();
        adler.update(data, raw, rawLength);
        assertEquals("Adler-32 of the zlib stream", adler.getValue(), stored(data, raw + rawLength));
        assertEquals("CRC of IDAT", crc(data, idat + 4, idatLength + 4), stored(data, idat + 8 + idatLength));
        BufferedImage after = decode(data);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals("pixel " + x + "," + y, before.getRGB(W - 1 - x, y), after.getRGB(x, y));
            }
        }
    }
}
