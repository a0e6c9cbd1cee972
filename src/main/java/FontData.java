import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite-font parser and glyph renderer.
 *
 * <p>A resource is addressed by a packed integer: the upper 12 bits select
 * the stream (resource file {@code "/" + (char) ('c' + index)}) and the
 * lower 20 bits give the byte offset within that file.</p>
 *
 * <h3>Resource layout (binary)</h3>
 * <pre>
 *   [header(4)]                                        <- low 20 bits: data size, high 12 bits: value count
 *   [extraValues(4 * count)]
 *   [unused(1)]
 *   [tileCount(1)]
 *   repeated tileCount times:
 *     [mask(1)]
 *     [entryCount(1)]
 *     [entry(4)] * entryCount
 *   [frameCount(1)]
 *   repeated frameCount times:
 *     [glyphCount(1)]
 *     [glyph(4)] * glyphCount
 *   [animCount(1)]
 *   repeated animCount times:
 *     [animLength(1)]
 *     [animFlags(1)]                                   <- bits 0-4 = frame delay, bit 6 = hold last frame
 *     [animFrames(animLength)]                         <- frame indices
 * </pre>
 *
 * <h3>Glyph encoding (32-bit)</h3>
 * <pre>
 *   bit   3     vertical flip
 *   bit   4     horizontal flip
 *   bits  5- 7  tile index
 *   bits  8-15  X offset (signed)
 *   bits 16-23  Y offset (signed)
 *   bits 24-31  entry index within the tile's table
 * </pre>
 */
final class FontData {

    // =========================================================================
    // Shared static stream state
    // =========================================================================

    /** Currently open streams; {@code null} slots have not been opened yet. */
    private static DataInputStream[] streams = new DataInputStream[7];

    /** Next read position in each stream (bytes). */
    private static int[] positions = new int[7];

    /** Header word read from each stream when it is opened. */
    private static int[] streamHeaders = new int[7];

    /** Table of values read from the header of stream 0. */
    private static int[] lookupTable;

    /**
     * Optional in-memory contents for each stream; read instead of the
     * resource file when set.
     */
    private static byte[][] preloaded = new byte[7][];

    // =========================================================================
    // Per-instance fields  — one instance per resource loaded by FontData.load()
    // =========================================================================

    /** Load counter; incremented in {@link #loadState}. */
    private int version;

    /** Tile image resource ids, taken from the resource's extra values. */
    int[] tileImageIds;

    /**
     * One mask byte per tile, OR-ed into caller-supplied masks in {@link #loadState}.
     */
    byte[] maskBytes;

    /** Default patch bytes. */
    byte[] defaultPatches;

    /**
     * Per-tile entry tables. Each 32-bit entry packs a source position and a
     * size (width in bits 16–23, height in bits 24–31).
     * Used by {@link #drawGlyph}.
     */
    int[][] glyphMap;

    /**
     * Frames. Each entry is a list of packed glyphs
     * (32-bit values decoded by {@link #drawGlyph}).
     */
    int[][] frames;

    /**
     * Animation sequences. Each entry is an array of raw bytes:
     * {@code [0]} = timing/hold flags, {@code [1..n]} = frame indices.
     * Used by {@link TextRenderer}.
     */
    byte[][] sequences;

    /** Stream index this instance reads from. */
    private int streamId;

    /** Declared data size (rounded up to a 4-byte boundary) for buffered reads. */
    private int dataSize;

    /** Extra 32-bit values read after the resource header. */
    int[] extraValues;

    /** Read position within {@link #buffer}. */
    private int readPos;

    /** In-memory copy of the data block, filled by {@link #loadBuffer}. */
    byte[] buffer;

    // =========================================================================
    // Static stream helpers
    // =========================================================================

    /**
     * Opens (or reopens) the given stream, seeking to position 0.
     * If the stream was already open it is closed first.
     *
     * @param streamId stream index
     */
    private static void openStream(int streamId) {
        // A stream can only be read forward, so reopening is the only way to return to position 0.
        if (streams[streamId] != null) {
            closeStream(streamId);
        }

        // Open (or attach) the underlying file or preloaded byte array for this stream.
        try {
            // A preloaded array takes precedence over the resource file.
            if (preloaded[streamId] == null) {
                if (streams[streamId] == null) {
                    // Stream 0 reads "/c", stream 1 reads "/d", and so on. Stream indices must be
                    // 0..6 to fit the static arrays.
                    String path = new StringBuffer().append("/").append(String.valueOf((char)(99 + streamId))).toString();
                    streams[streamId] = new DataInputStream(new Object().getClass().getResourceAsStream(path));
                }
            } else {
                streams[streamId] = new DataInputStream(new ByteArrayInputStream(preloaded[streamId]));
            }

            // Open failures are swallowed; later reads from the stream return 0.
            positions[streamId] = 0;
        } catch (Exception ex) {
        }

        // Read the stream's header word.
        streamHeaders[streamId] = readInt(streamId);

        // For stream 0, read the table whose size is in the header's upper 12 bits.
        if (streamId == 0 && lookupTable == null) {
            // The table is read only on the first open of stream 0. Its size is the header's upper
            // 12 bits, so it holds 0..4095 values.
            lookupTable = new int[(streamHeaders[streamId] >> 20) & 4095];

            for (int k = 0; k < lookupTable.length; k++) {
                lookupTable[k] = readInt(streamId);
            }
        }
    }

    /**
     * Closes the given stream and resets its position to 0.
     *
     * @param streamId stream index
     */
    private static void closeStream(int streamId) {
        try {
            if (streams[streamId] != null) {
                streams[streamId].close();
            }
        } catch (Exception ex) {
        }

        positions[streamId] = 0;
        // Clearing the slot makes the next read reopen the stream lazily.
        streams[streamId] = null;
    }

    /**
     * Convenience method — closes all open streams.
     */
    public static void closeAll() {
        for (int i = 0; i < streams.length; i++) {
            closeStream(i);
        }
    }

    /**
     * Reads a single 32-bit big-endian integer from the given stream and
     * advances the position counter by 4.
     *
     * @param streamId stream index
     * @return 32-bit value, or 0 on error
     */
    private static int readInt(int streamId) {
        if (streams[streamId] == null) {
            openStream(streamId);
        }

        int result;
        try {
            result = streams[streamId].readInt();
        } catch (Exception ex) {
            // A failed read returns 0 and leaves the position unchanged.
            return 0;
        }
        positions[streamId] += 4;
        return result;
    }

    /**
     * Reads a single byte from the given stream and advances the position
     * counter by 1.
     *
     * @param streamId stream index
     * @return signed byte value, or 0 on error
     */
    private static byte readByte(int streamId) {
        if (streams[streamId] == null) {
            openStream(streamId);
        }

        byte result;
        try {
            result = streams[streamId].readByte();
        } catch (Exception ex) {
            return 0;
        }
        positions[streamId]++;
        return result;
    }

    /**
     * Reads up to {@code length} bytes from the given stream into {@code buf}
     * starting at {@code offset}.  Advances the position counter by the number
     * of bytes actually read; on error the counter is left unchanged.
     *
     * @param streamId stream index
     * @param buf      destination array
     * @param offset   write position in {@code buf}
     * @param length   maximum number of bytes to read
     */
    private static void readBytes(int streamId, byte[] buf, int offset, int length) {
        if (streams[streamId] == null) {
            openStream(streamId);
        }

        int count = 0;
        int read;

        try {
            // read() may return fewer bytes than requested, so the loop repeats until length bytes
            // are read or the stream ends (-1).
            while (count < length && (read = streams[streamId].read(buf, offset + count, length - count)) >= 0) {
                count += read;
            }
        } catch (Exception ex) {
            // On an exception the position is not advanced, even for bytes already copied.
            return;
        }
        positions[streamId] += count;
    }

    /**
     * Seeks forward to {@code target} by skipping bytes.
     * Reopens the stream from position 0 if {@code target} is behind the
     * current read position.
     *
     * @param streamId stream index
     * @param target   desired absolute position in bytes
     */
    private static void skipBytes(int streamId, int target) {
        // Seeking backwards reopens the stream and then skips forward from the start.
        if (streams[streamId] == null || target < positions[streamId]) {
            openStream(streamId);
        }

        int toSkip = target - positions[streamId];
        int skipped = 0;
        int s;

        try {
            while (skipped < toSkip) {
                s = (int) streams[streamId].skip(toSkip - skipped);
                if (s >= 0) {
                    skipped += s;
                }
            }
        } catch (Exception ex) {
            return;
        }

        // The position advances by the full requested distance.
        positions[streamId] += toSkip;
    }

    // =========================================================================
    // Loading
    // =========================================================================

    /**
     * Seeks to a packed resource, reads its header word and extra values,
     * and returns an instance positioned at the start of the resource data.
     *
     * @param resource packed resource identifier
     * @return a new {@code FontData} reading from the resource's stream
     */
    static FontData load(int resource) {
        FontData data = new FontData();
        // The upper 12 bits select the stream and the lower 20 bits give the offset. For example,
        // 0x00100010 means stream 1, offset 16.
        int streamId = (resource >> 20) & 4095;
        resource &= 1048575;
        data.streamId = streamId;
        skipBytes(data.streamId, resource);
        int sizeFlags = readInt(data.streamId);
        data.dataSize = sizeFlags & 1048575;
        // The size is rounded up to a multiple of 4: 13 becomes 16.
        data.dataSize = data.dataSize + 3 & ~3;

        int num;
        // The upper 12 bits of the size word give the number of extra 32-bit values that follow.
        if ((num = sizeFlags >> 20 & 4095) > 0) {
            data.extraValues = new int[num];

            for (int i = 0; i < num; ++i) {
                data.extraValues[i] = readInt(data.streamId);
            }
        }

        return data;
    }

    /**
     * Parses a resource and returns a ready-to-use {@code FontData}
     * along with its associated {@link FrameCache} rendering frames.
     *
     * @param resource  packed resource identifier
     * @param imageIds  caller-supplied tile image ids, or {@code null} to use defaults
     * @param masks     caller-supplied mask array, or {@code null} to use the font's own
     * @param patches   caller-supplied patch bytes, or {@code null} to use the font's own
     * @param group     cache group passed on to {@link FrameCache#createFrames}
     * @return two-element Object array:
     *         {@code [0]} {@link FontData}, {@code [1]} {@link FrameCache} array
     */
    static Object[] loadState(int resource, int[] imageIds, byte[] masks, byte[] patches, int group) {
        FontData data = null;
        (data = new FontData()).parse(resource);
        data.version++;

        if (imageIds == null) {
            // The resource must carry at least one extra value per tile, because that many are
            // copied.
            imageIds = new int[data.glyphMap.length];
            System.arraycopy(data.tileImageIds, 0, imageIds, 0, imageIds.length);
        }

        if (masks == null) {
            masks = data.maskBytes;
        } else {
            // Only the overlapping range is merged, and the caller's array is modified in place.
            for (int i = 0; i < masks.length && i < data.maskBytes.length; i++) {
                masks[i] |= data.maskBytes[i];
            }
        }

        if (patches == null) {
            patches = data.defaultPatches;
        }

        FrameCache[] renderers = FrameCache.createFrames(imageIds, masks, patches, group);
        Object[] result = new Object[2];
        result[0] = data;
        result[1] = renderers;

        return result;
    }

    /**
     * Reads the tile tables, frames and animation sequences of a resource
     * into this instance.
     *
     * @param resource packed resource identifier
     */
    private void parse(int resource) {
        // The temporary loader is positioned just after the extra values and has no buffer, so all
        // reads below go to the stream.
        FontData tmpLoader = load(resource);

        defaultPatches = new byte[8];
        tileImageIds = tmpLoader.extraValues;
        tmpLoader.readByteBuffered(); // skip unused byte

        // All counts are read as unsigned bytes, so each table holds 0..255 entries.
        glyphMap = new int[tmpLoader.readByteBuffered() & 255][];
        maskBytes = new byte[glyphMap.length];

        int j;
        for (j = 0; j < glyphMap.length; j++) {
            maskBytes[j] = tmpLoader.readByteBuffered();
            glyphMap[j] = new int[tmpLoader.readByteBuffered() & 255];

            for (int k = 0; k < glyphMap[j].length; k++) {
                glyphMap[j][k] = tmpLoader.readIntBuffered();
            }
        }

        frames = new int[tmpLoader.readByteBuffered() & 255][];

        for (j = 0; j < frames.length; j++) {
            frames[j] = new int[tmpLoader.readByteBuffered() & 255];

            for (int k = 0; k < frames[j].length; k++) {
                frames[j][k] = tmpLoader.readIntBuffered();
            }
        }

        sequences = new byte[tmpLoader.readByteBuffered() & 255][];

        for (j = 0; j < sequences.length; j++) {
            // Slot 0 holds the timing byte and frame indices follow from slot 1.
            sequences[j] = new byte[1 + (tmpLoader.readByteBuffered() & 255)];
            sequences[j][0] = tmpLoader.readByteBuffered();

            int length = sequences[j].length - 1;

            // The frame indices are bulk-copied from whichever source the loader uses.
            if (tmpLoader.buffer == null) {
                readBytes(tmpLoader.streamId, sequences[j], 1, length);
            } else {
                System.arraycopy(tmpLoader.buffer, tmpLoader.readPos, sequences[j], 1, length);
                tmpLoader.readPos += length;
            }
        }
    }

    /**
     * Renders a single glyph at the given screen position.
     *
     * <p>Decodes the packed 32-bit glyph value to extract the tile index,
     * entry index, flip flags, and draw offsets.  Resolves the correct
     * {@link FrameCache} frame from the flattened array (layout:
     * {@code glyphRenderers[(tile * 4) + flipMode]}) and delegates to
     * {@link FrameCache#drawRegion}.
     *
     * @param glyphRenderers flattened frame caches to index from
     * @param glyph          32-bit packed glyph value
     * @param g              render target
     * @param x              sprite X position
     * @param y              sprite Y position
     * @param patches        patch bytes (one per tile)
     * @param flipMode       base flip flags XORed with per-glyph flip bits
     */
    final void drawGlyph(FrameCache[] glyphRenderers, int glyph, Graphics g, int x, int y, byte[] patches, int flipMode) {
        // X and Y offsets are signed bytes, -128..127.
        byte xOffset = (byte) (glyph >> 8);
        byte yOffset = (byte) (glyph >> 16);
        int tile = glyph >> 5 & 7;

        int packed = glyphMap[tile][glyph >> 24 & 255];
        int width = packed >> 16 & 255;
        // The unsigned shift keeps heights of 128..255 positive.
        int height = packed >>> 24;
        boolean flipX = (flipMode & 1) != 0;
        boolean flipY = (flipMode & 2) != 0;
        // A horizontal flip mirrors the offset and subtracts the width. With x = 50, offset 3 and
        // width 10, drawX is 37 when flipped and 53 when not.
        int drawX = flipX ? x - xOffset - width : x + xOffset;
        int drawY = flipY ? y - yOffset - height : y + yOffset;
        // Tiles beyond the patches array use 0.
        byte patch = tile < patches.length ? patches[tile] : 0;
        boolean renderFlipX = (glyph >> 4 & 1) != 0;
        boolean renderFlipY = (glyph >> 3 & 1) != 0;
        flipX = flipX ^ renderFlipX;
        flipY = flipY ^ renderFlipY;
        // Each tile needs four renderers, one per flip combination. Tile 2 flipped both ways uses
        // slot 11.
        int slotIndex = (tile << 2) + (flipX ? 1 : 0) + (flipY ? 2 : 0);
        // '+' binds tighter than '^', so the last argument is flipMode XOR both glyph flip bits,
        // the same combination used for the slot.
        glyphRenderers[slotIndex].drawRegion(g, drawX, drawY, width, height, packed & 255, packed >> 8 & 255, patch, flipMode ^ (glyph >> 4 & 1) + ((glyph >> 3 & 1) << 1));
    }

    // =========================================================================
    // Buffered reading
    // =========================================================================

    /**
     * Loads the rest of the data block into an internal buffer for random access.
     * After calling this method {@link #readIntBuffered()} and
     * {@link #readByteBuffered()} read from the buffer instead of the stream.
     */
    final void loadBuffer() {
        // This reads dataSize bytes from the current stream position, which is the start of the
        // data after load().
        buffer = new byte[dataSize];
        readBytes(streamId, buffer, 0, buffer.length);
        readPos = 0;
    }

    /**
     * Reads the next 32-bit value from the internal buffer
     * (falls back to {@link #readInt} if the buffer has not been loaded).
     *
     * @return 32-bit big-endian value
     */
    private int readIntBuffered() {
        if (buffer == null) {
            return readInt(streamId);
        } else {
            int result = GameCanvas.readInt3(buffer, readPos);
            // Buffered reads advance by the same 4 bytes as stream reads, so the two paths stay
            // interchangeable.
            readPos += 4;
            return result;
        }
    }

    /**
     * Reads the next byte from the internal buffer
     * (falls back to {@link #readByte} if the buffer has not been loaded).
     *
     * @return signed byte value
     */
    private byte readByteBuffered() {
        if (buffer == null) {
            return readByte(streamId);
        } else {
            // After loadBuffer, reads past dataSize throw an exception instead of returning 0 as
            // stream reads do.
            return buffer[readPos++];
        }
    }

    /**
     * Extracts a named field from a packed 32-bit glyph value.
     *
     * @param packed 32-bit packed glyph word
     * @param field  field selector:
     *               0 = X offset (signed byte), 1 = Y offset (signed byte),
     *               2 = tile index, 3 = horizontal flip bit, 4 = vertical flip bit,
     *               5 = entry index (byte 3, unsigned), otherwise 0
     * @return extracted field value
     */
    public static int extractField(int packed, int field) {
        // The fields follow the same bit layout that drawGlyph decodes.
        switch (field) {
            case 0:
                return (byte) (packed >> 8);

            case 1:
                return (byte) (packed >> 16);

            case 2:
                return packed >> 5 & 7;

            case 3:
                return packed >> 4 & 1;

            case 4:
                return packed >> 3 & 1;

            case 5:
                return packed >> 24 & 255;

            default:
                return 0;
        }
    }

    /**
     * Returns byte 2 of a packed tile entry (bits 16–23 unsigned).
     * This is the width used for advance-width calculations.
     */
    public static int extractSecondByte(int packed, int unused) {
        // The second argument is ignored.
        return packed >> 16 & 255;
    }
}
