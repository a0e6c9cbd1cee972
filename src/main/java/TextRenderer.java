import javax.microedition.lcdui.Graphics;

/**
 * Renders in-game text and animated glyph sequences using a {@link FontData}
 * instance.  Two usage modes are supported:
 *
 * <ul>
 *   <li><b>String mode</b> – call {@link #drawString}, {@link #drawText}, or
 *       {@link #wrapText} to render static text directly.</li>
 *   <li><b>Animation mode</b> – call {@link #setSequence} and {@link #advance}
 *       each frame, then {@link #paint} to draw the current animation frame.</li>
 * </ul>
 *
 * <p>The string rendering methods understand the following control characters
 * embedded in the text: {@code '|'} (line break), {@code '\\'} (escape, skipped),
 * and {@code '_'} (blank/space glyph).
 */
final class TextRenderer {

    /** The active font-data resource. {@code null} until {@link #load} is called. */
    FontData fontData;

    /** X position of the animated sprite in pixels. */
    int posX;

    /** Y position of the animated sprite in pixels. */
    int posY;

    /** Draw-order key; GameCanvas.insertSorted sorts sprites by it. */
    int drawOrder;

    /** Index of the currently active animation sequence. */
    int sequenceIndex;

    // --- internal animation state ---
    private int[] tileImageIds;
    private int resourceId;
    private int frameIndex;
    private int flags;
    private int frameTimer;
    private byte[] variantMasks;
    private byte[] patchIndices;
    private FrameCache[] renderers;

    // -- Scene-object cursor spot and command, set and read by GameCanvas
    byte[] cursorSpot;
    byte[] commandBytes;

    /** Flag bitmask: the frame did not change on the last tick. */
    private static final int FLAG_SAME_FRAME    = 2;
    /** Flag bitmask: sequence has reached its end. */
    private static final int FLAG_COMPLETE      = 4;

    // =========================================================================
    // Construction and loading
    // =========================================================================

    TextRenderer() {
    }

    /**
     * Constructs a new {@code TextRenderer} from the given font-data resource.
     *
     * @param resource packed resource identifier passed to {@link #load}
     */
    TextRenderer(int resource) {
        initialize(resource);
    }

    /**
     * Reloads all resources in the current layout.
     */
    final void reset() {
        // load() clears all flags to 0, so they are saved here and restored after the reload.
        // Sequence and frame still restart at 0.
        int flagsBefore = flags;
        load(resourceId, tileImageIds, variantMasks, patchIndices, 15);
        flags = flagsBefore;
    }

    /**
     * Loads font data, animation frames, and variant-mask/patch arrays.
     *
     * @param resource  packed resource identifier (fileIndex&lt;&lt;20 | offset)
     * @param imageIds  tile image resource ids, or {@code null} to use defaults
     * @param masks     variant mask bytes, or {@code null} to use defaults
     * @param patches   patch bytes, or {@code null} to use defaults
     * @param group     cache group passed on to {@link FrameCache#createFrames}
     */
    final void load(int resource, int[] imageIds, byte[] masks, byte[] patches, int group) {
        resourceId = resource;

        // loadState ORs the font's own mask bytes into a non-null masks array in place, so the
        // caller's array is changed.
        Object[] state = FontData.loadState(resource, imageIds, masks, patches, group);

        fontData = (FontData) state[0];
        renderers = (FrameCache[]) state[1];
        tileImageIds = imageIds;
        variantMasks = masks;
        patchIndices = patches;

        if (tileImageIds == null) {
            tileImageIds = fontData.tileImageIds;
        }

        if (variantMasks == null) {
            variantMasks = fontData.maskBytes;
        }

        if (patchIndices == null) {
            patchIndices = fontData.defaultPatches;
        }

        // Every load restarts the animation, so callers that set a position, flags or a sequence
        // must do it after loading.
        sequenceIndex = 0;
        frameIndex = 0;
        flags = 0;
        frameTimer = 0;
    }

    /**
     * Initialises the renderer with a minimal configuration.
     *
     * @param resource packed resource identifier
     */
    final void initialize(int resource) {
        load(resource, null, null, null, 15);
    }

    /**
     * Reads the renderer state from a byte array and starts the stored sequence.
     *
     * @param data   source byte array
     * @param offset read cursor
     * @return updated read cursor
     */
    public final int readState(byte[] data, int offset) {
        // A one-byte length prefix allows 0..255 patch bytes. Zero gives null, so the font's
        // default patches are used.
        short len = (short) (GameCanvas.readUnsignedByte(data, offset++) & 255);
        byte[] patches = len == 0 ? null : new byte[len];

        for (int i = 0; i < len; i++) {
            patches[i] = data[offset++];
        }

        int id = GameCanvas.readInt3(data, offset);
        // The resource id takes four bytes of the record.
        offset += 4;
        int posX0 = GameCanvas.readUnsignedByte(data, offset++);
        int posY0 = GameCanvas.readUnsignedByte(data, offset++);
        boolean flipX = GameCanvas.readUnsignedByte(data, offset++) != 0;
        byte[] masks = new byte[8];

        for (int i = 0; i < masks.length; i++) {
            // Every mask byte becomes 2 when the flip byte is non-zero, and 1 otherwise.
            masks[i] = (byte) (1 << (flipX ? 1 : 0));
        }

        // Position, flip flag and sequence are applied after load(), because load() resets them.
        load(id, null, masks, patches, 15);
        this.posX = posX0;
        this.posY = posY0;
        // Flag 32 becomes the horizontal flip bit in paint().
        setFlag(32, flipX);
        // The sequence byte is the last field of the record; the returned cursor points just past
        // it.
        setSequence(GameCanvas.readUnsignedByte(data, offset++));
        return offset;
    }

    /**
     * Loads a resource with a single patch byte.
     *
     * @param resource packed resource identifier
     * @param patch    patch byte value
     */
    final void setMode(int resource, int patch) {
        patchIndices = new byte[] { (byte) patch };
        load(resource, null, null, patchIndices, 15);
    }

    /**
     * Draws a single animation frame.
     *
     * @param graphics render target
     * @param frame    animation frame index
     * @param x        screen X
     * @param y        screen Y
     * @param flip     flip flags ({@code 1}=H, {@code 2}=V)
     */
    final void drawFrame(Graphics graphics, int frame, int x, int y, int flip) {
        // Glyphs are drawn from last to first, so the first glyph in a frame ends up on top.
        for (int j = fontData.frames[frame].length; --j >= 0;) {
            fontData.drawGlyph(renderers, fontData.frames[frame][j],
                    graphics, x, y, patchIndices, flip);
        }
    }

    /**
     * Renders the current animation frame at the sprite's position, honouring
     * flip flags. Does nothing while flag 1 is set.
     *
     * @param graphics the target {@link Graphics} context
     */
    final void paint(Graphics graphics) {
        if (fontData == null) {
            return;
        }

        if (!hasFlag(1)) {
            // Byte 0 of a sequence is its timing byte, so frame indices start at slot 1. Flag 32
            // maps to flip bit 1 and flag 64 to flip bit 2.
            drawFrame(graphics, fontData.sequences[sequenceIndex][frameIndex + 1], posX, posY,
                    (hasFlag(32) ? 1 : 0) + (hasFlag(64) ? 2 : 0));
        }
    }

    /**
     * Advances the animation by one tick. When the frame timer expires the
     * sequence moves to the next frame; at its end it either holds the last
     * frame or restarts, and sets FLAG_COMPLETE.
     */
    final void advance() {
        if (fontData == null) {
            return;
        }

        // While flag 8 is set, the timer and frame do not change.
        if (!hasFlag(8)) {
            if (frameTimer <= 0) {
                ++frameIndex;
                // The low 5 bits give a delay of 0..31 ticks before the next frame change.
                frameTimer = fontData.sequences[sequenceIndex][0] & 31;
                setFlag(FLAG_SAME_FRAME, false);

                // length - 1 is the number of frames, because slot 0 is the timing byte.
                if (frameIndex >= fontData.sequences[sequenceIndex].length - 1) {
                    if ((fontData.sequences[sequenceIndex][0] & 64) >> 6  != 0) {
                        // Bit 6 of the timing byte holds the last frame: step back onto it and
                        // report that the frame did not change.
                        --frameIndex;
                        setFlag(FLAG_SAME_FRAME, true);
                    } else {
                        restartSequence();
                    }

                    // In both branches completion is reported on the tick that passes the end.
                    // After a restart this sets the bit again, which restartSequence had just
                    // cleared.
                    setFlag(FLAG_COMPLETE, true);
                    return;
                }
                return;
            }

            --frameTimer;
        } else if (frameTimer <= 0) {
            if (frameIndex >= fontData.sequences[sequenceIndex].length - 1) {
                setFlag(FLAG_COMPLETE, true);
                return;
            }

            return;
        }

        // This is reached only on ticks where the frame did not change.
        setFlag(FLAG_SAME_FRAME, true);
    }

    /**
     * Sets or clears a flag.
     *
     * @param flag flag bitmask
     * @param on   {@code true} to set
     */
    final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /**
     * Returns {@code true} if all of the supplied flag bits are set.
     */
    final boolean hasFlag(int flag) {
        // Every bit of the mask must be set, so a multi-bit mask needs all of them, and hasFlag(0)
        // is always true.
        if ((flags & flag) == flag) {
            return true;
        }

        return false;
    }

    /**
     * Resets the animation to frame 0 and clears same-frame/complete flags.
     */
    private void restartSequence() {
        frameIndex = 0;
        // The timer is reloaded so frame 0 stays for the full delay of the sequence.
        frameTimer = fontData.sequences[sequenceIndex][0] & 31;
        setFlag(FLAG_SAME_FRAME, false);
        setFlag(FLAG_COMPLETE, false);
    }

    /**
     * Changes the current animation sequence and resets to frame 0.
     *
     * @param sequence index of the new sequence
     */
    final void setSequence(int sequence) {
        // Before the first load the call is ignored and sequenceIndex keeps its old value.
        if (fontData == null) {
            return;
        }

        sequenceIndex = sequence;
        restartSequence();
    }

    /**
     * Sets the sprite screen position.
     */
    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Releases all resources held by this renderer.
     */
    public final void release() {
        if (fontData != null) {
            // With fontData cleared, paint, advance and setSequence do nothing until the next
            // load.
            fontData = null;
        }

        if (renderers != null) {
            for (int i = 0; i < renderers.length; ++i) {
                if (renderers[i] != null) {
                    renderers[i].release();
                }
            }

            renderers = null;
        }
    }

    /**
     * Renders a complete string at the given position.
     * Equivalent to calling {@link #drawLine} over the whole string.
     *
     * @param graphics   render target
     * @param text       string to draw
     * @param x          X position
     * @param y          top Y position
     * @param lineHeight pixels between lines
     * @param anchor     Graphics anchor (HCENTER = centre, RIGHT = right)
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int lineHeight, int anchor) {
        drawLine(graphics, text, 0, text.length(), x, y, lineHeight, anchor);
    }

    /**
     * Draws a substring with alignment applied.
     * Handles '|' line breaks and '_' characters inside the range.
     *
     * @param graphics   render target
     * @param text       full string
     * @param offset     start index
     * @param len        number of characters
     * @param x          draw X position
     * @param y          draw Y position
     * @param lineHeight pixels between lines
     * @param anchor     Graphics anchor (HCENTER = centre, RIGHT = right)
     */
    private void drawLine(Graphics graphics, String text, int offset, int len, int x, int y, int lineHeight, int anchor) {
        if (len == 0) {
            return;
        }

        // The end is clamped to the string length, so an oversized len is allowed.
        int limit = Math.min(offset + len, text.length());
        int drawPenX = x;
        int drawPenY = y;
        // Only the text before the first '|' is measured. Later lines are realigned when their '|'
        // is reached.
        int textWidth = measureWidth(text, offset, len);
        // Right alignment (RIGHT) takes priority over centring (HCENTER). A 41 px line centred on x
        // starts at x - 20.
        if ((anchor & Graphics.RIGHT) != 0) {
            drawPenX -= textWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            drawPenX -= textWidth >> 1;
        }

        for (int i = offset; i < limit; i++) {
            char c;
            int advance;

            switch (c = text.charAt(i)) {
            case ' ':
                advance = 5;
                break;

            case '\\':
                // A backslash is skipped without any advance.
                continue;

            case '|':
                // Each line after a '|' is aligned by the width of the text up to the next '|'.
                int nextSegmentWidth = measureWidth(text, i + 1, limit);
                if ((anchor & Graphics.RIGHT) != 0) {
                    drawPenX = x - nextSegmentWidth;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    drawPenX = x - (nextSegmentWidth >> 1);
                } else {
                    drawPenX = x;
                }

                drawPenY += lineHeight;
                continue;

            default:
                // The glyph table starts at '!' (code 33), so character c uses frame c - 33.
                if (c - '!' < fontData.frames.length && c >= '!') {
                    if (c == '&') {
                        c = 169;
                    }

                    advance = charWidth(c);
                    drawFrame(graphics, c - 33, drawPenX, drawPenY, 0);
                } else if (c == '_') {
                    advance = 4;
                    drawFrame(graphics, 12, drawPenX, drawPenY, 0);
                } else {
                    advance = 5;
                }
            }

            // Every character gets a 1 px gap, matching the widths added in measureWidth.
            drawPenX += advance + 1;
        }
    }

    /**
     * Word-wraps and renders a complete string within a bounding box.
     * Equivalent to calling {@link #wrapText} over the whole string.
     *
     * @param graphics   render target
     * @param text       string to draw
     * @param x          draw X position
     * @param y          top of the box
     * @param maxWidth   wrap width in pixels
     * @param maxHeight  box height in pixels
     * @param lineHeight pixels between lines
     * @param anchor     Graphics anchor and mode flags
     * @return see {@link #wrapText}
     */
    public final int drawText(Graphics graphics, String text, int x, int y, int maxWidth, int maxHeight, int lineHeight, int anchor) {
        return wrapText(graphics, text, 0, text.length(), x, y, maxWidth, maxHeight, lineHeight, anchor);
    }

    /**
     * Word-wraps a substring and draws it line by line inside a bounding box.
     *
     * @param graphics   render target
     * @param text       full string
     * @param offset     start index
     * @param len        number of characters
     * @param x          draw X position
     * @param y          top of the box
     * @param maxWidth   wrap width in pixels
     * @param maxHeight  box height in pixels
     * @param lineHeight pixels between lines
     * @param anchor     Graphics anchor (HCENTER = centre, RIGHT = right); 0x10000 counts lines
     *                   without drawing
     * @return the number of lines when counting; otherwise the index of the
     *         first character that did not fit, or -1 if all text was drawn
     */
    public final int wrapText(Graphics graphics, String text, int offset, int len, int x, int y, int maxWidth, int maxHeight, int lineHeight, int anchor) {
        int limit = Math.min(text.length(), offset + len);
        int regionStart = offset;
        int wordEnd = offset - 1;
        int lineWidth = 0;
        int wordWidth = 0;
        int lineIndex = 0;
        int bottomY = y + maxHeight;
        // Non-zero: count lines only, without drawing.
        int countOnly = (anchor & 65536) != 0 ? 1 : 0;
        // The first line is drawn one lineHeight below y.
        int penY = y + lineHeight;

        for (int j = offset; j < limit; ++j) {
            char c = text.charAt(j);
            boolean newLine = false;
            boolean skipDraw = (anchor & 4 & 8) != 0;

            switch (c) {
            // '/' and '|' force a break. The break character itself is not drawn, because the next
            // region starts after it.
            case '/':
            case '|':
                newLine = true;
                wordEnd = j;
                wordWidth = 0;
                skipDraw = false;
                break;

            case '\\':
                break;

            case '_':
                // '_' adds 5 px straight to the line width; a pending word is not committed.
                lineWidth += 5;
                break;

            case ' ':
                // A space commits the pending word plus 6 px for itself, and marks a possible
                // break point.
                lineWidth += wordWidth + 5 + 1;
                wordEnd = j;
                wordWidth = 0;
                break;

            default:
                // Each glyph counts its width plus a 1 px gap.
                wordWidth += charWidth(c) + 1;
            }

            // On overflow the line breaks at the last space. wordWidth is kept, so the carried
            // word counts toward the next line. A line with no space yet does not break, so a word
            // wider than maxWidth runs past it.
            if (lineWidth + wordWidth > maxWidth && wordEnd >= regionStart) {
                newLine = true;
            }

            // The last character always flushes the line, including itself.
            if (j == limit - 1) {
                newLine = true;
                wordEnd = j + 1;
                skipDraw = false;
            }

            if (newLine) {
                ++lineIndex;

                if (!skipDraw && wordEnd - regionStart > 0 && countOnly == 0) {
                    // lineHeight is passed as 0 because line breaks are handled here, not in
                    // drawLine.
                    drawLine(graphics, text, regionStart, wordEnd - regionStart, x, penY, 0, anchor);
                }

                regionStart = wordEnd + 1;
                lineWidth = 0;
                // Stops once the next line would reach the box bottom. With y = 0, lineHeight = 10
                // and maxHeight = 30, lines are drawn at 10 and 20, then it returns.
                if ((penY += lineHeight) >= bottomY) {
                    if (countOnly != 0) {
                        return lineIndex;
                    }

                    if (regionStart < limit) {
                        // This returns the index where the caller can continue drawing the rest of
                        // the text.
                        return regionStart;
                    }

                    return -1;
                }
            }
        }

        if (countOnly != 0) {
            return lineIndex;
        }

        return -1;
    }

    /**
     * Returns the advance width of a single glyph in pixels.
     *
     * @param c glyph character code
     * @return advance width in pixels
     */
    private int charWidth(int c) {
        // Characters outside the glyph table and empty frames advance 5 px.
        if (c >= '!' && c - 33 < fontData.frames.length) {
            if (fontData.frames[c - '!'].length == 0) {
                return 5;
            } else {
                // The width comes from byte 2 of the tile entry used by the frame's last glyph.
                int glyph = fontData.frames[c - '!'][fontData.frames[c - '!'].length - 1];
                int tile = FontData.extractField(glyph, 2);
                int entry = fontData.glyphMap[tile][FontData.extractField(glyph, 5)];
                return FontData.extractSecondByte(entry, 2);
            }
        } else {
            return 5;
        }
    }

    /**
     * Measures the total pixel width of text starting at {@code offset}
     * for {@code len} characters (or until a {@code '|'} appears).
     * Used internally for text alignment.
     */
    private int measureWidth(String text, int offset, int len) {
        int limit = Math.min(text.length(), offset + len);
        int width = 0;

        for (int i = offset; i < limit; ++i) {
            char c;

            switch (c = text.charAt(i)) {
            case '_':
                width += 5;
                break;

            case ' ':
                width = width + 5 + 1;
                break;

            // Measurement stops at the first '|', so only the current line is measured.
            case '|':
                return width;

            // drawLine skips a backslash without any advance.
            case '\\':
                break;

            default:
                width = width + charWidth(c) + 1;
            }
        }

        return width;
    }
}
