/*
 * Writes the game's data files into src/main/resources/:
 *
 *   0              the resource container read by GameCanvas.reloadResources (19 entries)
 *   c d e f g h i  the FontData streams 0..6 (sprites, fonts, PNG tiles, palette patches, sounds)
 *
 * Everything written is a plain placeholder: blank flat-colour images, short neutral strings,
 * plain numbers and short tone sequences. The formats follow the code in src/main/java.
 *
 * Run from the repository root with JDK 17:
 *
 *   java tools/MakeData.java            writes into src/main/resources/
 *   java tools/MakeData.java DIR        writes into DIR
 *
 * The output is deterministic: every run writes the same bytes.
 *
 * Layout (id = stream << 20 | offset; every record is 4-aligned and padded to 4 bytes):
 *   /c  @2724 player special widget (fixed id)
 *   /d  @4 title background (ends before 920), @920 splash (fixed ids)
 *   /e  tile PNGs and the font's 4 palette patches, packed from @4
 *   /f  the scene object sprite @4
 *   /g  @4 sound list, @712 font, @4100 HUD, @8048 bubble, @8484 cursor, @8924 panel,
 *       @9216 effect widget (fixed ids)
 *   /h  @4 character sprite (fixed id)
 *   /i  the 11 sound clips, packed from @4
 */

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class MakeData {

    // ---------------------------------------------------------------------------------------
    // Fixed resource ids used by the code (stream << 20 | offset)
    // ---------------------------------------------------------------------------------------

    static final int ID_TITLE_BG = 0x100004;     // /d @4, GameCanvas page 39 loadImage
    /**
     * 1 << 20 | 920: stream /d, offset 0x398. The title background must end before this offset.
     */
    static final int ID_SPLASH = 0x100398;       // /d @920, GameCanvas constructor loadImage
    static final int ID_SOUND_LIST = 0x400004;   // /g @4, loadSounds
    /**
     * 0x4002C8 = 4 << 20 | 712.
     */
    static final int ID_FONT = 0x4002C8;         // /g @712, the 5 text fonts (palette patch 0..4)
    static final int ID_HUD = 0x401004;          // /g @4100, HUD icon sprite
    static final int ID_BUBBLE = 0x401F70;       // /g @8048, thought/reaction bubble sprite
    static final int ID_CURSOR = 0x402124;       // /g @8484, room cursor sprite
    static final int ID_PANEL = 0x4022DC;        // /g @8924, panel sprite
    static final int ID_EFFECT = 0x402400;       // /g @9216, player effect widget
    /**
     * Stream 0, so the id is just the offset; /c holds zeros from 4 up to 2724.
     */
    static final int ID_SPECIAL = 0xAA4;         // /c @2724, player special widget
    static final int ID_CHARACTER = 0x500004;    // /h @4, character sprite (player and NPCs)

    /** Stream letters: stream n is the file "/" + (char) ('c' + n). */
    static final int STREAM_C = 0;
    static final int STREAM_D = 1;
    static final int STREAM_E = 2;
    static final int STREAM_F = 3;
    static final int STREAM_G = 4;
    static final int STREAM_H = 5;
    static final int STREAM_I = 6;

    /** Number of actions (entry 10) and of NPC kinds plus the player (entry 11). */
    static final int ACTIONS = 29;
    /**
     * The player plus 8 NPCs: the row count of entries 2 and 11 and the length of the stat-index
     * table.
     */
    static final int CHARACTERS = 9;

    /** Sequences given to every sprite (uniform policy: sequence s shows frame 0). */
    static final int SEQUENCES = 17;

    // ---------------------------------------------------------------------------------------
    // Entry point
    // ---------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        File outDir;
        if (args.length > 0) {
            outDir = new File(args[0]);
        } else {
            // Checked only for the default, relative output path, so the files land inside the
            // repository.
            if (!new File("src/main/java").isDirectory()) {
                System.err.println("Run from the repository root: java tools/MakeData.java [outputDir]");
                System.exit(1);
            }
            outDir = new File("src/main/resources");
        }
        // An existing directory is used as is, and files already in it are overwritten.
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }

        Stream[] streams = new Stream[7];
        for (int i = 0; i < streams.length; i++) {
            streams[i] = new Stream(i);
        }

        // Tiles and palette patches (/e), sounds (/i), then the sprites that refer to them.
        Tiles tiles = writeTiles(streams[STREAM_E]);
        int[] soundIds = writeSounds(streams[STREAM_I]);
        writeFixedResources(streams, tiles, soundIds);
        int objectSpriteId = writeObjectSprite(streams[STREAM_F], tiles);

        // The container needs the object sprite's id, which is known only after /f is written.
        byte[] container = buildContainer(objectSpriteId);

        writeFile(new File(outDir, "0"), container);
        for (int i = 0; i < streams.length; i++) {
            // Stream i goes to the file 'c' + i: stream 0 is c, stream 6 is i.
            writeFile(new File(outDir, String.valueOf((char) ('c' + i))), streams[i].buf.toArray());
        }

        System.out.println("wrote " + outDir + File.separator + "0 (" + container.length + " bytes)");
        for (int i = 0; i < streams.length; i++) {
            System.out.println("wrote " + outDir + File.separator + (char) ('c' + i)
                    + " (" + streams[i].buf.size + " bytes)");
        }
    }

    static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Byte buffer
    // ---------------------------------------------------------------------------------------

    static final class Buf {
        byte[] data = new byte[256];
        int size;

        void u8(int v) {
            if (size == data.length) {
                // Doubles from 256, so appending stays amortised constant time.
                byte[] bigger = new byte[data.length * 2];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
            // Only the low 8 bits are kept; u16 and u32 rely on this to drop the higher bits.
            data[size++] = (byte) v;
        }

        void u16(int v) {
            // Big-endian, like u32.
            u8(v >> 8);
            u8(v);
        }

        void u32(int v) {
            u8(v >>> 24);
            u8(v >>> 16);
            u8(v >>> 8);
            u8(v);
        }

        void bytes(byte[] b) {
            for (int i = 0; i < b.length; i++) {
                u8(b[i]);
            }
        }

        void padTo4() {
            while (size % 4 != 0) {
                u8(0);
            }
        }

        byte[] toArray() {
            byte[] out = new byte[size];
            System.arraycopy(data, 0, out, 0, size);
            return out;
        }
    }

    // ---------------------------------------------------------------------------------------
    // FontData streams and resource records
    // ---------------------------------------------------------------------------------------

    /**
     * One FontData file. Offset 0 holds the stream header word (0: for /c its upper 12 bits are
     * the size of an unused lookup table, which must then be empty). Resources follow at 4-aligned
     * offsets; gaps are zero bytes.
     */
    static final class Stream {
        final int index;
        final Buf buf = new Buf();

        Stream(int index) {
            this.index = index;
            // Offset 0 holds the header word, so the first resource lands at offset 4.
            buf.u32(0);
        }

        int id(int offset) {
            return index << 20 | offset;
        }

        /** Appends a resource record at the next free 4-aligned offset and returns its id. */
        int add(byte[] record) {
            // Output of record() is already padded, so this only guards records built some other
            // way.
            buf.padTo4();
            int offset = buf.size;
            buf.bytes(record);
            check(offset);
            return id(offset);
        }

        /**
         * Places a resource record at a fixed id. limit is the first offset it must not reach
         * (the next fixed id in the same stream), or 0 for none.
         */
        void put(int id, byte[] record, int limit) {
            // The low 20 bits are the offset and the bits above them the stream.
            int offset = id & 0xFFFFF;
            if ((id >>> 20) != index) {
                throw new IllegalStateException("id " + hex(id) + " is not in stream " + index);
            }
            // Data only grows, so fixed ids in one stream must be put in ascending order, and no
            // add may pass one of them first.
            if (buf.size > offset) {
                throw new IllegalStateException("resource " + hex(id) + " overlaps earlier data");
            }
            while (buf.size < offset) {
                buf.u8(0);
            }
            buf.bytes(record);
            // Checked after writing, so the message reports where the record actually ends.
            if (limit > 0 && buf.size > limit) {
                throw new IllegalStateException("resource " + hex(id) + " ends at " + buf.size
                        + ", past the next fixed offset " + limit);
            }
            check(offset);
        }

        private void check(int offset) {
            // FrameCache keys images by (offset >> 2) & 0xFFFF, so offsets stay 4-aligned and
            // below 256 KiB; records are padded to 4 bytes.
            if (offset % 4 != 0 || buf.size % 4 != 0 || buf.size > 0x40000) {
                throw new IllegalStateException("bad layout in stream " + index + " at " + offset);
            }
        }
    }

    /** header (E << 20 | D), E extra values, D data bytes, zero padding to a multiple of 4. */
    static byte[] record(int[] extras, byte[] data) {
        // E gets the 12 bits above the 20-bit D: at most 4095 extras and 0xFFFFF data bytes.
        if (extras.length > 4095 || data.length > 0xFFFFF) {
            throw new IllegalStateException("record too large");
        }
        Buf b = new Buf();
        // Example: 1 extra and 100 data bytes give the header 0x00100064.
        b.u32(extras.length << 20 | data.length);
        for (int i = 0; i < extras.length; i++) {
            b.u32(extras[i]);
        }
        b.bytes(data);
        b.padTo4();
        return b.toArray();
    }

    static String hex(int v) {
        return "0x" + Integer.toHexString(v).toUpperCase();
    }

    // ---------------------------------------------------------------------------------------
    // PNG tiles (8-bit indexed, PLTE second, one stored deflate block)
    // ---------------------------------------------------------------------------------------

    /**
     * An 8-bit indexed PNG with 4 palette entries, in the form FrameCache and decodePng need:
     * IHDR, PLTE (second chunk, so its length is at byte 33 and its data at 41), tRNS, one IDAT
     * holding a zlib stream with a single stored deflate block (filter byte 0 on every row),
     * IEND. Palette index 0 is transparent. The tRNS length (1..4) is chosen so the file length
     * is a multiple of 4, so no bytes follow IEND after FontData rounds the size up.
     */
    static byte[] png(int width, int height, int[] palette, byte[] pixels) {
        // Exactly 4 palette entries, since the tRNS sizing and the 12-byte palette patches assume
        // them.
        if (palette.length != 4 || pixels.length != width * height) {
            throw new IllegalStateException("bad image");
        }
        // Each row starts with one filter-type byte.
        int rowBytes = width + 1;
        int rawLength = height * rowBytes;
        // The LEN field of a stored block is 16 bits.
        if (rawLength > 65535) {
            throw new IllegalStateException("image too large for one stored block");
        }
        byte[] raw = new byte[rawLength];
        for (int y = 0; y < height; y++) {
            raw[y * rowBytes] = 0;
            System.arraycopy(pixels, y * width, raw, y * rowBytes + 1, width);
        }

        Buf png = new Buf();
        png.u32(0x89504E47);
        png.u32(0x0D0A1A0A);

        Buf ihdr = new Buf();
        ihdr.u32(width);
        ihdr.u32(height);
        ihdr.u8(8);     // bit depth
        ihdr.u8(3);     // colour type: indexed
        ihdr.u8(0);     // compression
        ihdr.u8(0);     // filter method
        ihdr.u8(0);     // no interlace
        chunk(png, "IHDR", ihdr.toArray());

        Buf plte = new Buf();
        for (int i = 0; i < palette.length; i++) {
            plte.u8(palette[i] >> 16);
            plte.u8(palette[i] >> 8);
            plte.u8(palette[i]);
        }
        chunk(png, "PLTE", plte.toArray());

        // Fixed overhead: signature 8, IHDR 25, PLTE 24, tRNS 12, IDAT 12 + 2 + 5 + 4, IEND 12
        // = 104 bytes, a multiple of 4, so tRNS length + raw length must be one too.
        int alphaCount = 4 - rawLength % 4;
        byte[] alpha = new byte[alphaCount];
        for (int i = 0; i < alphaCount; i++) {
            // Only index 0 is transparent; palette entries past a shorter tRNS count as opaque in
            // PNG.
            alpha[i] = (byte) (i == 0 ? 0 : 255);
        }
        chunk(png, "tRNS", alpha);

        Buf idat = new Buf();
        // 0x7801 = 30721 = 31 * 991, so the zlib header check holds.
        idat.u8(0x78);                  // zlib header: deflate, 32K window
        idat.u8(0x01);                  // check bits, no dictionary, fastest
        idat.u8(0x01);                  // stored block, final
        // LEN is the only little-endian field here; NLEN is its one's complement.
        idat.u8(rawLength);             // LEN, little-endian
        idat.u8(rawLength >> 8);
        idat.u8(~rawLength);            // NLEN
        idat.u8(~rawLength >> 8);
        idat.bytes(raw);
        Adler32 adler = new Adler32();
        adler.update(raw, 0, raw.length);
        // The Adler-32 of the uncompressed rows, big-endian, ends the zlib stream.
        idat.u32((int) adler.getValue());
        chunk(png, "IDAT", idat.toArray());

        chunk(png, "IEND", new byte[0]);

        if (png.size % 4 != 0) {
            throw new IllegalStateException("png length " + png.size + " not a multiple of 4");
        }
        return png.toArray();
    }

    static void chunk(Buf out, String type, byte[] data) {
        byte[] typeBytes = ascii(type);
        out.u32(data.length);
        out.bytes(typeBytes);
        out.bytes(data);
        CRC32 crc = new CRC32();
        // The CRC covers type and data, not the length field.
        crc.update(typeBytes, 0, 4);
        crc.update(data, 0, data.length);
        out.u32((int) crc.getValue());
    }

    /** A flat image: every pixel has palette index 1. */
    static byte[] flat(int width, int height) {
        // Index 1 takes the colour in palette slot 1; index 0 would be transparent.
        byte[] pixels = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 1;
        }
        return pixels;
    }

    /** PLTE data of a 4-entry palette: the palette-patch payload for the font tile. */
    static byte[] paletteBytes(int[] palette) {
        Buf b = new Buf();
        for (int i = 0; i < palette.length; i++) {
            b.u8(palette[i] >> 16);
            b.u8(palette[i] >> 8);
            b.u8(palette[i]);
        }
        return b.toArray();
    }

    /** Resource ids of the tile images. */
    static final class Tiles {
        int font;
        int[] fontPatches = new int[4];
        int character;
        int special;
        int effect;
        int object;
        int hud;
        int bubble;
        int cursor;
        int panel;
    }

    /** Text colours of the five fonts (loadFont: black, gray, white, light, red); patch n recolours font n. */
    static final int[] FONT_COLOURS = {0x000000, 0x5C6088, 0xFFFFFF, 0xC0BAB5, 0xFF0000};

    static Tiles writeTiles(Stream s) {
        Tiles t = new Tiles();

        // Font tile: 8x8 in the text colour; the four patches recolour palette index 1 for the
        // gray, white, light and red fonts. Each patch is exactly the PLTE data length (12).
        int[] fontPalette = {0x000000, FONT_COLOURS[0], 0x000000, 0x000000};
        byte[] fontPng = png(8, 8, fontPalette, flat(8, 8));
        byte[][] patches = new byte[4][];
        for (int i = 0; i < 4; i++) {
            int[] p = {0x000000, FONT_COLOURS[i + 1], 0x000000, 0x000000};
            patches[i] = paletteBytes(p);
        }
        // The patch ids are needed in the tile's record, and the patches follow the tile, so the
        // tile's record size (which does not depend on the id values) fixes their offsets.
        int tileOffset = align4(s.buf.size);
        int tileRecordLength = record(new int[4], fontPng).length;
        // In /e the tile starts at 4 and its record is 4 + 16 + 180 (an 8x8 PNG) = 200 bytes, so
        // the 16-byte patch records sit at 204, 220, 236 and 252.
        int next = tileOffset + tileRecordLength;
        for (int i = 0; i < 4; i++) {
            t.fontPatches[i] = s.id(next);
            next += record(new int[0], patches[i]).length;
        }
        t.font = s.add(record(t.fontPatches, fontPng));
        for (int i = 0; i < 4; i++) {
            int id = s.add(record(new int[0], patches[i]));
            // Fails if add placed a patch anywhere other than the predicted offset.
            if (id != t.fontPatches[i]) {
                throw new IllegalStateException("patch layout");
            }
        }

        // Character: 10x20 body with a light mark on the right (the side it faces unmirrored).
        byte[] body = flat(10, 20);
        for (int y = 3; y < 7; y++) {
            // Columns 7 and 8 of rows 3..6 use palette index 2, the light colour.
            body[y * 10 + 7] = 2;
            body[y * 10 + 8] = 2;
        }
        t.character = s.add(record(new int[0], png(10, 20, new int[] {0x000000, 0x3070C0, 0xF0F0F0, 0x000000}, body)));
        t.special = s.add(record(new int[0], png(20, 10, new int[] {0x000000, 0x3070C0, 0x000000, 0x000000}, flat(20, 10))));
        t.effect = s.add(record(new int[0], png(8, 8, new int[] {0x000000, 0x80C0FF, 0x000000, 0x000000}, flat(8, 8))));
        t.object = s.add(record(new int[0], png(24, 12, new int[] {0x000000, 0x909090, 0x000000, 0x000000}, flat(24, 12))));
        t.hud = s.add(record(new int[0], png(8, 8, new int[] {0x000000, 0xE0C040, 0x000000, 0x000000}, flat(8, 8))));
        t.bubble = s.add(record(new int[0], png(16, 12, new int[] {0x000000, 0xF8F8F8, 0x000000, 0x000000}, flat(16, 12))));
        t.cursor = s.add(record(new int[0], png(6, 6, new int[] {0x000000, 0xFF8000, 0x000000, 0x000000}, flat(6, 6))));
        t.panel = s.add(record(new int[0], png(12, 8, new int[] {0x000000, 0x405060, 0x000000, 0x000000}, flat(12, 8))));
        return t;
    }

    static int align4(int v) {
        return (v + 3) & ~3;
    }

    // ---------------------------------------------------------------------------------------
    // Sprites and fonts (FontData.parse layout)
    // ---------------------------------------------------------------------------------------

    /** Tile table entry: source x, y and size inside the tile image. */
    static int entry(int x, int y, int w, int h) {
        // Each field has 8 bits, so x, y, w and h must be 0..255.
        return x | y << 8 | w << 16 | h << 24;
    }

    /** Glyph word: tile, entry index and signed x/y offsets; no flip bits. */
    static int glyph(int tile, int entryIndex, int xoff, int yoff) {
        // Offsets are two's complement bytes: -7 becomes 0xF9. The tile must stay below 8, or it
        // spills into the x byte.
        return tile << 5 | (xoff & 255) << 8 | (yoff & 255) << 16 | entryIndex << 24;
    }

    /**
     * A sprite or font with one tile image. Every frame has one glyph; every sequence is one
     * frame long (frame 0, delay 0, no hold).
     */
    static byte[] sprite(int tileId, int mask, int[] entries, int[] frames) {
        Buf d = new Buf();
        d.u8(0);                        // unused
        d.u8(1);                        // tile count
        d.u8(mask);                     // bit v builds FrameCache variant v (1 plain, 2 mirrored)
        d.u8(entries.length);
        for (int i = 0; i < entries.length; i++) {
            d.u32(entries[i]);
        }
        // The frame count is written as a single byte.
        if (frames.length > 255) {
            throw new IllegalStateException("too many frames");
        }
        d.u8(frames.length);
        for (int i = 0; i < frames.length; i++) {
            // Glyph count of this frame, always 1 here.
            d.u8(1);
            d.u32(frames[i]);
        }
        d.u8(SEQUENCES);
        for (int i = 0; i < SEQUENCES; i++) {
            d.u8(1);                    // length
            d.u8(0);                    // delay 0, no hold
            d.u8(0);                    // frame 0
        }
        // The one extra value is the tile image id.
        return record(new int[] {tileId}, d.toArray());
    }

    /** count frames, all showing the same glyph. */
    static int[] sameFrames(int count, int glyphWord) {
        int[] frames = new int[count];
        for (int i = 0; i < count; i++) {
            frames[i] = glyphWord;
        }
        return frames;
    }

    /**
     * The text font: frame c - 33 draws character c (137 frames, so '&', drawn as frame 136,
     * works too). Each glyph is a box standing on the text's y; its width is the advance.
     */
    static byte[] font(int tileId) {
        int[] entries = {
            entry(0, 0, 4, 7),   // 0: capitals, digits, most symbols
            entry(0, 0, 4, 5),   // 1: lower case
            entry(0, 0, 2, 7),   // 2: narrow
            entry(0, 0, 6, 7),   // 3: wide
            entry(0, 0, 2, 2),   // 4: dot and comma
            entry(0, 0, 4, 1),   // 5: dash and underscore
        };
        // Frame f draws character f + 33, so 137 frames span 33 ('!') to 169.
        int[] frames = new int[137];
        for (int f = 0; f < frames.length; f++) {
            char c = (char) (f + 33);
            int e;
            int yoff;
            if (c == '.' || c == ',') {
                e = 4;
                yoff = -2;
            } else if (c == '-' || c == '~' || c == '=') {
                e = 5;
                yoff = -4;
            } else if (c == '_') {
                e = 5;
                yoff = -1;
            } else if ("!'1:;Iijl|`".indexOf(c) >= 0) {
                e = 2;
                yoff = -7;
            } else if ("MWmw@%&#".indexOf(c) >= 0) {
                e = 3;
                yoff = -7;
            } else if (c >= 'a' && c <= 'z') {
                e = 1;
                yoff = -5;
            } else {
                e = 0;
                yoff = -7;
            }
            frames[f] = glyph(0, e, 0, yoff);
        }
        // Frame 136 is what the renderer draws for '&'.
        frames[136] = glyph(0, 3, 0, -7);
        return sprite(tileId, 1, entries, frames);
    }

    static void writeFixedResources(Stream[] streams, Tiles t, int[] soundIds) {
        Stream c = streams[STREAM_C];
        Stream d = streams[STREAM_D];
        Stream g = streams[STREAM_G];
        Stream h = streams[STREAM_H];

        // /d: title background (at most 912 bytes, the splash follows at 920) and splash.
        d.put(ID_TITLE_BG, record(new int[0],
                png(16, 16, new int[] {0x000000, 0x000000, 0x000000, 0x000000}, new byte[16 * 16])), ID_SPLASH & 0xFFFFF);
        d.put(ID_SPLASH, record(new int[0],
                png(94, 24, new int[] {0x000000, 0x304880, 0x000000, 0x000000}, flat(94, 24))), 0);

        // /g: sound list (E = 11 clip ids, D = 0), the fonts, HUD, bubble, cursor, panel, effect.
        if (soundIds.length != 11) {
            throw new IllegalStateException("need 11 sounds");
        }
        // Header 11 << 20 | 0 = 0x00B00000, followed by the 11 clip ids.
        g.put(ID_SOUND_LIST, record(soundIds, new byte[0]), ID_FONT & 0xFFFFF);
        g.put(ID_FONT, font(t.font), ID_HUD & 0xFFFFF);
        // HUD icons are drawn with their bottom on the given y (status bar y 11).
        g.put(ID_HUD, sprite(t.hud, 1, new int[] {entry(0, 0, 6, 6)},
                sameFrames(64, glyph(0, 0, 0, -7))), ID_BUBBLE & 0xFFFFF);
        // The bubble is drawn mirrored by the gift page, so it builds variant 1 too (mask 3).
        g.put(ID_BUBBLE, sprite(t.bubble, 3, new int[] {entry(0, 0, 16, 12)},
                sameFrames(1, glyph(0, 0, -8, -12))), ID_CURSOR & 0xFFFFF);
        // Each put's limit is the next fixed offset, so a sprite that grows past it throws instead
        // of shifting its neighbour.
        g.put(ID_CURSOR, sprite(t.cursor, 3, new int[] {entry(0, 0, 6, 6)},
                sameFrames(1, glyph(0, 0, -3, -6))), ID_PANEL & 0xFFFFF);
        g.put(ID_PANEL, sprite(t.panel, 3, new int[] {entry(0, 0, 12, 8)},
                sameFrames(1, glyph(0, 0, 0, -8))), ID_EFFECT & 0xFFFFF);
        g.put(ID_EFFECT, sprite(t.effect, 3, new int[] {entry(0, 0, 8, 8)},
                sameFrames(1, glyph(0, 0, -4, -8))), 0);

        // /c: the player's special widget (lying figure).
        c.put(ID_SPECIAL, sprite(t.special, 3, new int[] {entry(0, 0, 20, 10)},
                sameFrames(1, glyph(0, 0, -10, -10))), 0);

        // /h: the character sprite, standing on its position; 128 frames (scene slot 5 draws
        // frame 106), drawn mirrored for NPCs and overlays (mask 3).
        h.put(ID_CHARACTER, sprite(t.character, 3, new int[] {entry(0, 0, 10, 20)},
                sameFrames(128, glyph(0, 0, -5, -20))), 0);
    }

    /** Scene objects: frame 0 is a 12x12 box, frame 1 a flat 24x6 rug (for baked decorations). */
    static int writeObjectSprite(Stream f, Tiles t) {
        // Both entries start at the tile origin, so the 24x6 rug shows the top half of the 24x12
        // tile.
        int[] entries = {entry(0, 0, 12, 12), entry(0, 0, 24, 6)};
        // The offsets stand each glyph on its position: -6/-12 centres the box and -12/-6 the rug.
        int[] frames = {glyph(0, 0, -6, -12), glyph(0, 1, -12, -6)};
        return f.add(sprite(t.object, 3, entries, frames));
    }

    // ---------------------------------------------------------------------------------------
    // Sounds: Nokia Smart Messaging ringing tones (com.nokia.mid.sound.Sound type 1)
    // ---------------------------------------------------------------------------------------

    static final class Bits {
        final Buf buf = new Buf();
        int acc;
        int count;

        void put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // Most significant bit first; an octet is flushed after every 8th bit.
                acc = acc << 1 | (value >> i & 1);
                count++;
                if (count == 8) {
                    buf.u8(acc);
                    acc = 0;
                    count = 0;
                }
            }
        }

        /** Zero bits up to the next octet boundary. */
        void fill() {
            while (count != 0) {
                put(0, 1);
            }
        }
    }

    /**
     * A basic song with no title and one pattern played once: scale, style, tempo and volume
     * instructions, then the notes (4-bit note value, 3-bit duration, no specifier), then the
     * command end. With 3 or 6 notes the result is 16 or 20 bytes, a multiple of 4.
     */
    static byte[] tone(int[] notes, int duration, int tempo) {
        Bits b = new Bits();
        b.put(2, 8);                    // command length: 2 commands
        b.put(0x25, 7);                 // ringing-tone programming
        b.fill();
        b.put(0x1D, 7);                 // sound
        b.put(1, 3);                    // basic song type
        b.put(0, 4);                    // title length 0
        b.put(1, 8);                    // song sequence length: 1 pattern
        b.put(0, 3);                    // pattern header id
        b.put(0, 2);                    // pattern A
        b.put(0, 4);                    // loop value: no repeat
        // The four setting instructions plus one per note.
        b.put(4 + notes.length, 8);     // instruction count
        b.put(2, 3);                    // scale instruction
        b.put(1, 2);                    //   scale 2
        b.put(3, 3);                    // style instruction
        b.put(0, 2);                    //   natural
        b.put(4, 3);                    // tempo instruction
        b.put(tempo, 5);                //   beats-per-minute code
        b.put(5, 3);                    // volume instruction
        b.put(7, 4);                    //   level 7
        for (int i = 0; i < notes.length; i++) {
            b.put(1, 3);                // note instruction
            b.put(notes[i], 4);         //   1 = C ... 12 = H, 0 = pause
            b.put(duration, 3);         //   2 = 1/4, 3 = 1/8, 4 = 1/16
            b.put(0, 2);                //   no duration specifier
        }
        b.fill();
        b.put(0, 8);                    // command end
        byte[] out = b.buf.toArray();
        // Example for 3 notes: 16 bits up to the first fill, then 39 header + 25 instruction + 3 *
        // 12 note bits = 100, padded to 120, plus the end octet: 16 bytes. Four notes would give
        // 17 and throw.
        if (out.length % 4 != 0) {
            throw new IllegalStateException("tone length " + out.length);
        }
        return out;
    }

    static int[] writeSounds(Stream s) {
        int[][] notes = {
            {1, 5, 8, 1, 5, 8},     // 0: title
            {8, 10, 12},            // 1: stat up
            {5, 0, 5},              // 2: menu select
            {10, 0, 10},            // 3: message
            {1, 5, 8},              // 4: gift liked
            {8, 5, 1},              // 5: gift disliked
            {3, 7, 10},             // 6: unlock
            {12, 10, 8},            // 7
            {6, 6, 6},              // 8
            {3, 1, 3},              // 9
            {1, 3, 5, 6, 8, 10},    // 10
        };
        int[] ids = new int[notes.length];
        for (int i = 0; i < notes.length; i++) {
            // Duration 3 (1/8) and tempo code 14 for every clip; only 3- or 6-note lists pass the
            // length check.
            ids[i] = s.add(record(new int[0], tone(notes[i], 3, 14)));
        }
        return ids;
    }

    // ---------------------------------------------------------------------------------------
    // The /0 container
    // ---------------------------------------------------------------------------------------

    /** Big-endian groups of 7 bits, continuation bit on every byte but the last. */
    static void varint(Buf b, int n) {
        // Example: 300 = 2 * 128 + 44 gives 0x82 0x2C, and 0 gives the single byte 0. n is treated
        // as unsigned.
        int groups = 1;
        while ((n >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int g = groups - 1; g >= 0; g--) {
            int bits = n >>> (7 * g) & 0x7F;
            b.u8(g == 0 ? bits : bits | 0x80);
        }
    }

    static void rawEntry(Buf out, byte[] data) {
        // The length counts the type byte 0 as well as the data.
        varint(out, data.length + 1);
        out.u8(0);
        out.bytes(data);
    }

    static void stringEntry(Buf out, String[] rows) {
        Buf body = new Buf();
        // The length written after the body covers this type byte, the row count and the rows.
        body.u8(3);
        varint(body, rows.length);
        for (int i = 0; i < rows.length; i++) {
            byte[] text = text(rows[i]);
            varint(body, text.length);
            body.bytes(text);
        }
        varint(out, body.size);
        out.bytes(body.toArray());
    }

    static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // text() limits rows to 32..126, so the byte cast keeps each character exactly.
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    /** A text row: printable ASCII without the characters the text code treats specially. */
    static byte[] text(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 32 || c > 126 || "&%|/\\_".indexOf(c) >= 0) {
                throw new IllegalStateException("bad character in \"" + s + "\"");
            }
        }
        // "@" is allowed: it closes the talk page after the line (entry 8 row 26).
        if (s.startsWith(">>>") || s.startsWith("#")) {
            throw new IllegalStateException("special prefix in \"" + s + "\"");
        }
        return ascii(s);
    }

    /** rows "prefix + first" .. "prefix + (first + count - 1)" */
    static void tokens(String[] rows, int from, int count, String prefix, int first) {
        for (int i = 0; i < count; i++) {
            rows[from + i] = prefix + (first + i);
        }
    }

    static byte[] buildContainer(int objectSpriteId) {
        Scene[] scenes = buildScenes(objectSpriteId);

        Buf out = new Buf();
        // Entries carry no index, so their position is their number: 14 entries here, then 5
        // scenes, 19 in all.
        stringEntry(out, entry0());                               // 0 UI strings
        stringEntry(out, numbered("Profile ", 1, 8));             // 1 profiles (help pages)
        stringEntry(out, entry2());                               // 2 names
        stringEntry(out, entry3());                               // 3 About text
        stringEntry(out, new String[] {"Help text one. ", "Help text two. ", "Help text three."}); // 4
        stringEntry(out, numbered("T5-", 0, 7));                  // 5 item names 2
        stringEntry(out, entry6());                               // 6 in-game messages
        stringEntry(out, new String[] {"Player", "New game", "T7-2", "T7-3"});       // 7
        stringEntry(out, entry8());                               // 8 story texts
        stringEntry(out, entry9());                               // 9 string arrays
        rawEntry(out, actionTable(scenes));                       // 10 actions
        rawEntry(out, characterTable());                          // 11 characters
        rawEntry(out, requirementTable());                        // 12 gift requirements
        rawEntry(out, packedTables());                            // 13 packed tables
        for (int i = 0; i < scenes.length; i++) {
            rawEntry(out, scenes[i].bytes());                     // 14..18 scenes
        }
        return out.toArray();
    }

    static String[] numbered(String prefix, int first, int count) {
        String[] rows = new String[count];
        tokens(rows, 0, count, prefix, first);
        return rows;
    }

    static String[] entry0() {
        // Rows not set below keep their "T0-n" placeholders.
        String[] r = numbered("T0-", 0, 25);
        r[0] = "Yes";               // confirm pair, also On/Off
        r[1] = "No";
        r[2] = "Messages";          // message list title
        r[3] = "Requests";          // message list title, alert mode
        r[7] = "Reply";             // marker string (%Q, alert text start)
        r[10] = "People";           // profile list title
        r[11] = "Sound?";           // sound prompt title
        r[13] = "Press 5";          // blinking title message
        r[14] = "Placeholder data"; // title subtitle
        r[15] = "Save";             // save menu
        r[16] = "Save and quit";
        r[17] = "Continue";
        r[18] = "Saved";
        r[19] = "Save failed";
        r[20] = "Down";             // result prefix: "Down 5"
        r[21] = " up";              // result suffix: "5 up"
        r[24] = "Loading";
        return r;
    }

    static String[] entry2() {
        String[] r = new String[CHARACTERS];
        r[0] = "Player";
        for (int i = 1; i < CHARACTERS; i++) {
            r[i] = "Actor " + i;
        }
        return r;
    }

    static String[] entry3() {
        String[] r = numbered("T3-", 0, 8);
        r[0] = "About";
        r[1] = "Placeholder data";
        r[6] = "Version";           // the MIDlet-Version property is appended to this row
        return r;
    }

    static String[] entry6() {
        String[] r = numbered("T6-", 0, 24);
        r[0] = "Not enough money";
        r[4] = "Done too often";
        r[5] = "Quit?";
        r[6] = "Start over?";
        r[7] = "Grade ";            // page 29 header, one of rows 8..17 follows
        r[20] = "Earned";           // followed by " $" + amount
        r[21] = "Back to title?";
        r[22] = "Go on?";
        r[23] = "Save game?";        // page 27 title
        return r;
    }

    static String[] entry8() {
        String[] r = numbered("T8-", 0, 93);
        // 524314, the first-meeting line of an actor whose visit flag is 0, ends the talk;
        // otherwise the talk page would queue it again at once.
        r[26] = "@T8-26";
        return r;
    }

    static String[] entry9() {
        String[] r = new String[172];
        // 0..28 action names; row 19 is also the "Sound" label of the title menu.
        r[0] = "Talk";
        tokens(r, 1, 28, "Action ", 1);
        r[19] = "Sound";
        // 29..90 menu labels for codes 0..61 (36..54 are replaced by shop labels).
        for (int code = 0; code < 62; code++) {
            String label;
            if (code >= 28 && code <= 31) {
                label = "Group " + (code - 27);
            } else if (code >= 36 && code <= 54) {
                label = "Shop " + code;
            } else if (code == 55) {
                label = "Back";
            } else if (code >= 56) {
                label = "Menu " + (code - 55);
            } else {
                label = "Item " + code;
            }
            // The row is 29 + code: code 55 (Back) is row 84, and code 61 is row 90.
            r[29 + code] = label;
        }
        // 91..102 months, 103..109 weekdays (Sunday first, as Calendar.DAY_OF_WEEK - 1).
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int i = 0; i < 12; i++) {
            r[91 + i] = months[i];
        }
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        for (int i = 0; i < 7; i++) {
            r[103 + i] = days[i];
        }
        tokens(r, 110, 7, "T9-", 110);              // 110..116 mood texts (unused)
        tokens(r, 117, 16, "T9-", 117);             // 117..132 soft key labels
        r[117] = "Select";
        r[118] = "Back";
        r[119] = "OK";
        r[120] = "Choose";
        r[121] = "Menu";                            // the room's menu key
        tokens(r, 133, 20, "T9-", 133);             // 133..152 title menu labels, codes 0..19
        r[133] = "New game";
        r[134] = "Continue";
        r[136] = "Sound";
        r[137] = "Help";
        r[138] = "About";
        r[139] = "Quit";
        r[142] = "More";
        r[143] = "Messages";                        // 143..148 in-game menu rows (row 4 is the sound switch)
        r[144] = "People";
        r[145] = "Save";
        r[146] = "Title";
        r[148] = "Quit";
        tokens(r, 153, 9, "T9-", 153);              // 153..161 action texts (unused)
        tokens(r, 162, 6, "Rank ", 0);              // 162..167 rank titles
        tokens(r, 168, 4, "Stat ", 0);              // 168..171 stat names
        // Every row must be set, so a gap between the index ranges throws here.
        for (int i = 0; i < r.length; i++) {
            if (r[i] == null) {
                throw new IllegalStateException("entry 9 row " + i);
            }
        }
        return r;
    }

    // ---------------------------------------------------------------------------------------
    // Scenes (entries 14..18) and the tables that refer to them
    // ---------------------------------------------------------------------------------------

    /** Scene slots of entries 14..18 (sceneIds = {14, 0, 0, 15, 16, 17, 18}). */
    static final int[] SCENE_SLOTS = {0, 3, 4, 5, 6};

    /** NPC slot positions (x, y for slots 0..2) used in every scene slot. */
    static final int[] SLOT_POSITIONS = {14, 58, 94, 58, 34, 64};

    static final class SceneObject {
        int x;
        int y;
        int flip;
        int mode;           // 0 live, 1 baked and released, 2 baked and kept
        int frame;          // frame baked into the room image when mode != 0
        int auxAction = -1; // -1: no aux record
        int auxType;
        int auxArg;
    }

    static final class Scene {
        int slot;
        int spriteId;
        SceneObject[] objects;

        /**
         * Counts and coordinates are single bytes, so values must stay within 0..255.
         */
        byte[] bytes() {
            Buf b = new Buf();
            b.u8(6);            // grid columns
            b.u8(6);            // grid rows
            b.u8(54);           // origin x
            b.u8(24);           // origin y
            b.u8(4);            // start values (player at origin + (10, 76))
            b.u8(4);
            b.u8(objects.length);
            for (int i = 0; i < objects.length; i++) {
                SceneObject o = objects[i];
                b.u8(0);        // no per-tile palette patches
                b.u32(spriteId);
                b.u8(o.x);
                b.u8(o.y);
                b.u8(o.flip);
                b.u8(0);        // sequence
                // Mode 0 objects have no frame byte, so an object's length depends on its mode.
                b.u8(o.mode);
                if (o.mode != 0) {
                    b.u8(o.frame);
                }
                b.u8(0);        // skipped byte
                if (o.auxAction < 0) {
                    b.u8(0);
                } else {
                    b.u8(1);
                    b.u8(o.auxAction);      // aux id; 2 data bytes (actionArgCounts)
                    b.u8(o.auxType);
                    b.u8(o.auxArg);
                }
                b.u8(o.x);      // aux position, just above the object (the code adds 10 and 44)
                // y must be at least 14 or this byte wraps; the objects here use y 32 and up.
                b.u8(o.y - 14);
                b.u8(0);
                b.u8(0);
            }
            return b.toArray();
        }
    }

    /**
     * Aux type 1, with the object's index as argument. No frame is set, so a baked action shows
     * frame 0.
     */
    static SceneObject action(int x, int y, int mode, int action, int index) {
        SceneObject o = new SceneObject();
        o.x = x;
        o.y = y;
        o.mode = mode;
        o.auxAction = action;
        o.auxType = 1;
        o.auxArg = index;
        return o;
    }

    /**
     * Aux id 0, type 0 and the actor number; talk objects are always baked and kept (mode 2).
     */
    static SceneObject talk(int x, int y, int actor) {
        SceneObject o = new SceneObject();
        o.x = x;
        o.y = y;
        o.mode = 2;
        o.auxAction = 0;
        o.auxType = 0;
        o.auxArg = actor;
        return o;
    }

    static SceneObject decoration(int x, int y, int mode, int frame) {
        SceneObject o = new SceneObject();
        o.x = x;
        o.y = y;
        o.mode = mode;
        o.frame = frame;
        return o;
    }

    /**
     * Actions as objects spread over the five scenes, a talk object in four of them and a few
     * decorations. Actions 1, 6, 8, 17 and 24 get no object: the action page has no case for
     * them and would never finish. Live objects (mode 0) are drawn each frame together with the
     * characters through insertSorted, whose array has 10 slots; with the player and up to 3
     * NPCs that leaves 6, so each scene has at most 4 live objects. The other command objects
     * are baked into the room image and kept (mode 2), so they can still be selected and
     * animated. Scene slot 0 has 12 objects; object 11, the rug, offers action 20, which the
     * story waits for (the game stops drawing it once the action is done).
     */
    static Scene[] buildScenes(int spriteId) {
        int[][] actionsPerScene = {
            {2, 3, 4, 5, 7, 9, 10, 26},
            {11, 12, 13, 14},
            {15, 16, 18, 19},
            {21, 22, 23},
            {25, 27, 28},
        };
        Scene[] scenes = new Scene[5];
        for (int s = 0; s < 5; s++) {
            int[] actions = actionsPerScene[s];
            // Scene 0 adds a talk object, two decorations and the rug; the other scenes add two
            // extras.
            int extra = s == 0 ? 4 : 2;
            SceneObject[] objects = new SceneObject[actions.length + extra];
            for (int i = 0; i < actions.length; i++) {
                // two rows of five: screen y 76 and 90, screen x 24..104; every other object live
                int x = 14 + (i % 5) * 20;
                // x runs 14, 34, 54, 74, 94; from the sixth action on, the objects wrap to the
                // second row.
                int y = i < 5 ? 32 : 46;
                // Even indices are live, so scene 0 gets 4 live objects (0, 2, 4, 6), the limit.
                objects[i] = action(x, y, i % 2 == 0 ? 0 : 2, actions[i], i);
            }
            int n = actions.length;
            if (s == 0) {
                objects[n] = talk(104, 60, 1);                  // object 8
                objects[n + 1] = decoration(74, 46, 2, 0);      // objects 9, 10: baked and kept
                objects[n + 2] = decoration(94, 46, 2, 0);
                // Its argument n + 3 = 11 is its own object index, as with the other actions.
                objects[n + 3] = action(54, 64, 2, 20, n + 3);  // object 11: the rug
                objects[n + 3].frame = 1;
                objects[5].flip = 1;                            // a baked mirrored object
                objects[6].flip = 1;                            // a live mirrored object
            } else if (s == 1) {
                objects[n] = talk(104, 60, 3);
                objects[n + 1] = decoration(54, 64, 1, 1);
            } else if (s == 2) {
                objects[n] = decoration(104, 46, 2, 0);         // baked and kept, no command
                objects[n + 1] = talk(104, 60, 5);
            } else if (s == 3) {
                objects[n] = decoration(54, 64, 1, 1);
                objects[n + 1] = decoration(14, 46, 0, 0);      // live, no command
            } else {
                objects[n] = talk(104, 60, 7);
                objects[n + 1] = decoration(104, 46, 1, 0);
                objects[n + 1].flip = 1;                        // baked mirrored, then released
            }
            Scene scene = new Scene();
            scene.slot = SCENE_SLOTS[s];
            scene.spriteId = spriteId;
            scene.objects = objects;
            scenes[s] = scene;
        }
        return scenes;
    }

    /** Entry 10: count, then per action duration, cost, 4 gains, player spot, overlay spot. */
    static byte[] actionTable(Scene[] scenes) {
        // Indexed by action id; a slot stays null when no object offers that action.
        int[][] spots = new int[ACTIONS][];
        for (int s = 0; s < scenes.length; s++) {
            SceneObject[] objects = scenes[s].objects;
            for (int i = 0; i < objects.length; i++) {
                SceneObject o = objects[i];
                // > 0 skips talk objects (aux 0) and objects without an aux record (-1). An action
                // offered twice keeps the last spot.
                if (o.auxAction > 0) {
                    // player stands just in front of the object, a partner beside it
                    spots[o.auxAction] = new int[] {o.x, o.y + 8, o.x + 12, o.y + 8};
                }
            }
        }
        Buf b = new Buf();
        b.u8(ACTIONS);
        for (int a = 0; a < ACTIONS; a++) {
            int duration;
            int cost;
            if (a == 0) {
                duration = 10;
            } else if (a == 2 || a == 26) {
                duration = 480;
            } else {
                duration = 60;
            }
            if (a == 13 || a == 14) {
                cost = 20;          // earns money
            } else if (a >= 15) {
                cost = -5;          // costs money
            } else {
                cost = 0;
            }
            b.u16(duration);
            // Written as 16-bit two's complement: -5 becomes 0xFFFB.
            b.u16(cost & 0xFFFF);
            // gains: stat 1, stat 0, stat 2, stat 3. Stat 0 is set to the gain itself, so only
            // the two sleep actions touch it (back to 100).
            b.u8(a > 0 && a % 2 == 1 ? 1 : 0);
            // Only actions 2 and 26, the 480-minute ones, give stat 0 a value (100).
            b.u8(a == 2 || a == 26 ? 100 : 0);
            b.u8(a > 0 && a % 2 == 0 ? 1 : 0);
            b.u8(0);
            int[] spot = spots[a];
            if (spot == null) {
                // talk, and the actions no object offers
                spot = new int[] {54, 56, 66, 56};
            }
            for (int i = 0; i < 4; i++) {
                b.u16(spot[i]);
            }
        }
        // 16 bytes per action: duration 2, cost 2, gains 4, two spots 8.
        if (b.size != 1 + 16 * ACTIONS) {
            throw new IllegalStateException("entry 10 size");
        }
        return b.toArray();
    }

    /**
     * Entry 11: count, an ignored byte, then per character a flag byte and the weekly schedule
     * (index (weekday - 1) * 4 + hour / 6: the scene slot, -2 any scene, -1 none).
     * The player is everywhere. NPCs 1 and 2 are in the home scene (slot 0) from 06:00 to
     * 18:00 (NPC 2 from 12:00), NPC 3 from 18:00; NPC 8 is anywhere on Saturday afternoons.
     * At most 3 NPCs share a scene at any time.
     */
    static byte[] characterTable() {
        // per NPC: scene slot for the blocks 00-06, 06-12, 12-18, 18-24 (same every day)
        int[][] blocks = {
            {-2, -2, -2, -2},       // player
            {-1, 0, 0, 3},
            {-1, 4, 0, -1},
            {-1, -1, 5, 0},
            {-1, 3, 3, -1},
            {-1, -1, 4, 4},
            {-1, 5, -1, 5},
            {-1, 6, 6, -1},
            {-1, -1, 6, 6},
        };
        Buf b = new Buf();
        b.u8(CHARACTERS);
        b.u8(0);
        for (int k = 0; k < CHARACTERS; k++) {
            b.u8(k == 0 ? 0 : 1);
            for (int day = 0; day < 7; day++) {
                for (int block = 0; block < 4; block++) {
                    int value = blocks[k][block];
                    // Weekday 7 (Saturday) minus 1 is day 6; block 2 is 12:00 to 18:00.
                    if (k == 8 && day == 6 && block == 2) {
                        value = -2;
                    }
                    // -1 and -2 are written as the bytes 0xFF and 0xFE.
                    b.u8(value);
                }
            }
        }
        // Per character one flag byte and 7 * 4 = 28 schedule bytes.
        if (b.size != 2 + CHARACTERS * 29) {
            throw new IllegalStateException("entry 11 size");
        }
        return b.toArray();
    }

    /**
     * Entry 12: {level needed, stat needed} for actors 1..8 and items 0..35. Items 0..31 need
     * nothing; items 32..35 can never be satisfied (127), so both outcomes occur.
     */
    static byte[] requirementTable() {
        Buf b = new Buf();
        for (int actor = 1; actor <= 8; actor++) {
            for (int item = 0; item < 36; item++) {
                int v = item >= 32 ? 127 : 0;
                b.u8(v);
                b.u8(v);
            }
        }
        // 8 actors * 36 items * 2 bytes.
        if (b.size != 576) {
            throw new IllegalStateException("entry 12 size");
        }
        return b.toArray();
    }

    /**
     * Length byte first; values are cut to 8 bits, so -1 becomes 0xFF.
     */
    static void byteArray(Buf b, int[] values) {
        if (values.length > 255) {
            throw new IllegalStateException("array too long");
        }
        b.u8(values.length);
        for (int i = 0; i < values.length; i++) {
            b.u8(values[i]);
        }
    }

    static void intArray(Buf b, int[] values) {
        b.u8(values.length);
        for (int i = 0; i < values.length; i++) {
            b.u32(values[i]);
        }
    }

    static int[] filled(int length, int value) {
        int[] a = new int[length];
        for (int i = 0; i < length; i++) {
            a[i] = value;
        }
        return a;
    }

    /** Entry 13, in the order the loader reads it. */
    static byte[] packedTables() {
        Buf b = new Buf();
        byteArray(b, filled(ACTIONS, 2));                       // aux data length per aux id
        for (int i = 0; i < 7; i++) {
            byteArray(b, filled(ACTIONS, 0));                   // 7 tables, unused
        }
        // floor and wall colours per scene slot (0..6; slots 1 and 2 are never loaded)
        intArray(b, new int[] {0xA08060, 0x909090, 0x909090, 0x7C9C70, 0x8080A8, 0xA89070, 0x7090A0});
        intArray(b, new int[] {0xD8C8A8, 0xC0C0C0, 0xC0C0C0, 0xC8D8B8, 0xC0C0E0, 0xE0D0B0, 0xB8D0E0});
        intArray(b, new int[] {0xC8B898, 0xB0B0B0, 0xB0B0B0, 0xB8C8A8, 0xB0B0D0, 0xD0C0A0, 0xA8C0D0});
        for (int i = 0; i < 7; i++) {
            // One 6-byte position table for each scene slot 0..6.
            byteArray(b, SLOT_POSITIONS);                       // NPC slot positions
        }
        byteArray(b, filled(6, 0));                             // story flags at new game
        // One cost per menu code 0..61; only codes 0..35 cost anything.
        int[] itemCosts = new int[62];
        for (int i = 0; i < 36; i++) {
            itemCosts[i] = 5;
        }
        byteArray(b, itemCosts);                                // cost per menu code
        byteArray(b, filled(36, 1));                            // item power
        byteArray(b, new int[] {0, 1, 2, 3, 1, 2, 3, 1, 2});    // stat index per actor
        int[] tiers = new int[36];
        for (int i = 0; i < 36; i++) {
            tiers[i] = i % 7;
        }
        byteArray(b, tiers);                                    // item tier
        byteArray(b, new int[] {0, 20, 40, 60, 80, 100, 127});  // level thresholds (ranks 0..5)
        byteArray(b, filled(7, 0));                             // rank requirements
        // 19 items, one per shop code 36..54.
        byteArray(b, new int[] {15, 16, 17, 18, 20, 21, 22, 23, 24, 25, 26, 27, 28,
                15, 16, 17, 18, 20, 21});                       // shop items for codes 36..54
        byteArray(b, new int[0]);                               // discarded
        int[] perAction = new int[ACTIONS];
        // Only the talk action gets -1 (0xFF); every other action gets 0.
        perAction[0] = -1;
        byteArray(b, perAction);                                // player sequence per action
        byteArray(b, perAction);                                // item sequence per action
        byteArray(b, perAction);                                // widget per action
        byteArray(b, perAction);                                // item sequence on reset
        intArray(b, new int[0]);                                // discarded
        byteArray(b, new int[0]);                               // discarded
        // Codes 56..61 open the menus below; 55 is Back and ends every menu.
        byteArray(b, new int[] {56, 57, 58, 59, 60, 61, 55});   // root menu
        byteArray(b, new int[] {0, 1, 2, 55});                  // menu 56
        byteArray(b, new int[] {3, 4, 5, 55});                  // menu 57
        byteArray(b, new int[] {6, 7, 8, 55});                  // menu 58
        byteArray(b, new int[] {9, 10, 20, 55});                // menu 59
        byteArray(b, new int[] {12, 13, 32, 55});               // menu 60 (priced)
        byteArray(b, new int[] {28, 29, 30, 31, 55});           // menu 61 (special menu)
        byteArray(b, new int[0]);                               // read, opened by no code
        byteArray(b, new int[] {36, 37, 38, 39, 55});           // category menus (codes 28..31)
        byteArray(b, new int[] {40, 41, 42, 43, 44, 55});
        byteArray(b, new int[] {45, 46, 47, 48, 49, 55});
        byteArray(b, new int[] {50, 51, 52, 53, 54, 55});
        return b.toArray();
    }
}
