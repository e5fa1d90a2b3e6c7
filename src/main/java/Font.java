/*
 * Draws, measures and word-wraps text with a bitmap font cut from a PNG, for MIDP Graphics.
 * loadHeader fills the static counts and charMap, and it must run before any Font is built,
 * because loadResources sizes its width tables from those statics. Text moves between methods as
 * byte arrays from encodeString: four header bytes that wrapText uses to remember its last wrap,
 * then one code per character, so every measuring, wrapping and drawing method starts reading at
 * offset 4. Colour variants are made by editing the PNG palette and rewriting its CRC before
 * decoding, giving one Image per colour. drawWrapped saves the caller's clip and restores it
 * before each return.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font {

    /**
     * Reads the .cm resource: byte one is the number of glyphs for codes from 32 (asciiCount),
     * byte two the number of further single glyphs (extendedOffset), byte three the number of
     * charMap entries, and a fourth byte that is skipped; the map follows. A name without a
     * leading '/' is resolved relative to String's package, because String's class loads the
     * resource.
     */
    public static void loadHeader(String s) {
        InputStream in = null;
        // open is cleared only after the normal close, so the finally block closes the stream only
        // when an exception cut the read short.
        boolean open = false;
        try {
            if ((in = "".getClass().getResourceAsStream(s + ".cm")) == null) {
                System.out.println("in == null");
            }
            open = true;
            Font.asciiCount = in.read();
            Font.extendedOffset = in.read();
            // Single glyphs are numbered ASCII first, then extended, so glyphCount is the first
            // index past them; composed widths are stored from this index in glyphWidths.
            Font.glyphCount = Font.asciiCount + Font.extendedOffset;
            Font.mappingCount = in.read();
            in.read();
            readCharMap(in);
            in.close();
            open = false;
        } catch (Exception e) {
            System.out.println("#" + e.toString());
        } finally {
            try {
               if (open && in != null) {
                   in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fills the static charMap only once, so later calls, including those made for other fonts,
     * keep the first map. Each entry is four bytes: a big-endian key holding a character's
     * two-byte UTF-8 form, then two glyph codes. Example: bytes C3 89 45 27 give charMap[2n] =
     * 0xC389 ('É') and charMap[2n+1] = 0x4527, which drawWrapped draws as 'E' and an apostrophe
     * centred over each other.
     */
    public static void readCharMap(InputStream in) {
        if (charMap == null) {
            charMap = new char[mappingCount << 1];
            int i = 0;
            byte data[] = new byte[mappingCount << 2];
            try {
                in.read(data);
            } catch (IOException e) {
            }
            for (int j = 0; i < mappingCount << 1;) {
                char c = (char)(((data[j++] & 0xff) << 8 | data[j++] & 0xff) & 0xffff);
                byte high = data[j++];
                byte low = data[j++];
                charMap[i++] = c;
                charMap[i++] = (char)(((high & 0xff) << 8 | low & 0xff) & 0xffff);
            }
        }
    }

    /**
     * The lcdui default font serves the system-font path of drawWrapped and getFontHeight; color
     * starts white, but loadResources sets it to colorBase straight away.
     */
    public Font(String s, int colorBase, int colors[]) {
        imagesByColor = new Hashtable();
        font = javax.microedition.lcdui.Font.getDefaultFont();
        color = 0xffffff;
        loadResources(s, colorBase, colors);
    }

    /**
     * Builds the per-instance tables from the statics set by loadHeader: the image or images, the
     * glyph widths from the .off resource, each glyph's place in the image, the composed widths
     * and the per-code advances. With colors, one Image per colour goes into imagesByColor;
     * without colors, only image is set.
     */
    public void loadResources(String s, int colorBase, int colors[]) {
        baseColor = colorBase;
        color = baseColor;
        InputStream in = null;
        try {
            if (colors != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in = "".getClass().getResourceAsStream(s + ".png");
                byte data[] = new byte[512];
                int count;
                while ((count = in.read(data)) > 0) {
                    out.write(data, 0, count);
                }
                data = out.toByteArray();
                image = Image.createImage(data, 0, data.length);
                imagesByColor.put(new Integer(color), image);
                for (int i = 0; i < colors.length; i++) {
                    // The palette edits build on the same bytes: step i turns the colour left by
                    // step i-1 (baseColor at first) into colors[i]. Example: base 0xFFFFFF and
                    // colors {0xFF0000, 0x00FF00} recolour white to red, then red to green.
                    setRGBColor(data, i != 0 ? colors[i - 1] : baseColor, colors[i]);
                    imagesByColor.put(new Integer(colors[i]), Image.createImage(data, 0, data.length));
                }
            } else {
                image = Image.createImage(s + ".png");
            }
        } catch (Exception e) {
            System.out.println("+" + e.toString());
        } finally {
            // Closed here so that a failed read does not leave the stream open either.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // .off layout: one byte rowCount, then rowCount row heights (one for each strip of glyphs
        // in the image), then glyphCount widths.
        int row = 0;
        glyphWidths = new byte[glyphCount + mappingCount];
        glyphRegionIndex = new byte[glyphCount];
        try {
            int rowCount = (in = "".getClass().getResourceAsStream(s + ".off")).read();
            lineEndIndex = new byte[rowCount];
            glyphHeights = new byte[rowCount];
            // maxRowOffset ends as the tallest row and is used as the bitmap line height when
            // measuring and drawing.
            maxRowOffset = 0;
            for (int i = 0; i < rowCount; i++) {
                glyphHeights[i] = (byte)(in.read() & 0xff);
                if (maxRowOffset < glyphHeights[i]) {
                    maxRowOffset = glyphHeights[i];
                }
            }
            // getGlyphWidth and the pen step in drawWrapped add widthBias to each stored width, so
            // each glyph advances one pixel beyond its width in the image, before letterSpacing.
            widthBias = 1;
            in.read(glyphWidths, 0, glyphCount);
        } catch (Exception e) {
            System.out.println("\243" + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // Lays the glyphs out left to right in image rows: rowX is the end of the previous glyph,
        // so each glyph's x is the sum of the widths before it. Glyph 0 (space) is never taken
        // from the image and adds no width, so glyph 1 also starts at 0. Example: widths 3, 4, 5
        // for glyphs 1 to 3 give x offsets 0, 3, 7. Offsets are stored as bytes and read back with
        // & 0xff, so they reach up to 255.
        int rowX = 0;
        int width = image.getWidth();
        for (int i = 0; i < glyphCount; i++) {
            glyphRegionIndex[i] = (byte)(rowX & 0xff);
            if (i != 0) {
                rowX += glyphWidths[i];
            }
            // glyph does not fit on this row of the image: it starts the next row
            if (rowX > width) {
                // i-- makes the loop visit this glyph again with rowX 0, so its x becomes 0 and
                // its width opens the new row; lineEndIndex records the previous glyph as the last
                // one on the old row. A glyph that ends exactly at the image width still fits.
                i--;
                lineEndIndex[row] = (byte)(i & 0xff);
                rowX = 0;
                row++;
            }
        }
        // The last row's end is -1, which drawGlyph reads as 255, so its search always stops at
        // this row for any glyph index up to 255.
        lineEndIndex[lineEndIndex.length - 1] = -1;
        // Composed widths follow the single glyphs: entry n is stored at glyphCount + n and holds
        // the larger width of its two parts, without the bias. getGlyphWidth reaches the same slot
        // for code 128 + extendedOffset + n, because asciiCount + extendedOffset + n equals
        // glyphCount + n.
        int widthIndex = glyphCount;
        for (int i = 1; i < charMap.length; i += 2) {
            byte first = (byte)(charMap[i] >> 8 & 0xff);
            byte second = (byte)(charMap[i] & 0xff);
             byte combined = (byte)(Math.max(getGlyphWidth(first), getGlyphWidth(second)) - widthBias & 0xff);
            glyphWidths[widthIndex++] = combined;
        }

        // advanceWidths is indexed by the unsigned code byte and already includes widthBias; codes
        // below 32 stay 0, so line breaks add no width. The (byte) cast makes codes from 128
        // negative, which getGlyphWidth treats as extended.
        advanceWidths = new byte[255];
        for (int code = 32; code < 128 + extendedOffset + mappingCount; code++) {
            advanceWidths[code] = (byte)(getGlyphWidth((byte)code) & 0xff);
        }

        // Code 95 measures as a space and drawWrapped draws it as blank space; wrapText breaks
        // only at 32, so 95 acts as a space that keeps words together.
        advanceWidths[95] = advanceWidths[32];
    }

    /**
     * Switches image to the copy made for this colour. The colour should be baseColor or one of
     * the colors given to loadResources, because only those have entries in imagesByColor.
     */
    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            image = (Image)imagesByColor.get(new Integer(color));
        }
    }

    public int getFontHeight() {
        return font.getHeight();
    }

    /**
     * Evicts entries in whatever order Hashtable enumerates its keys until there is room, then
     * stores the array. It is called only while cacheLimit is positive.
     */
    public static void cachePut(String key, byte data[]) {
        while (cache.size() >= cacheLimit) {
            Enumeration keys;
            if ((keys = cache.keys()).hasMoreElements()) {
                cache.remove(keys.nextElement());
            }
        }

        cache.put(key, data);
    }

    /**
     * Upper-cases the string, then gives each char one byte after four zero header bytes. Chars
     * below 128 keep their code; others are turned into their two-byte UTF-8 form and looked up
     * among the charMap keys, giving 128 + extendedOffset + entry index. Example: 'É' (0xC9) forms
     * key 0xC389; as entry 2 with extendedOffset 10 it encodes as 140 (byte -116). A char with no
     * entry stays 0, which the bitmap path draws as nothing.
     */
    public static byte[] encodeString(String s) {
        if (s == null) {
            return null;
        }
        String upper = s.toUpperCase();

        // The cached array itself is returned and wrapText writes into it, so all callers asking
        // for equal strings share one array and its wrap state.
        if (cacheLimit > 0) {
            byte cached[] = (byte[])cache.get(upper);
            if (cached != null) {
                return cached;
            }
        }
        int length = upper.length();
        byte encoded[] = new byte[4 + length];
        for (int j = 0; j < length; j++) {
            char c = upper.charAt(j);
            if ((c & 0xff80) != 0) {
                // 0xC080 supplies the UTF-8 lead and continuation bits, c << 2 & 0x1f00 moves bits
                // 6 to 10 into the high byte, and c & 0x3f keeps the low six bits.
                char key = (char)(49280 | c << 2 & 0x1f00 | c & 0x3f);
                for (int k = 0; k < mappingCount << 1; k += 2) {
                    if (key != charMap[k]) {
                        continue;
                    }
                    encoded[4 + j] = (byte)(-128 + extendedOffset + (k >> 1));
                    break;
                }

            } else {
                encoded[4 + j] = (byte)(c & 0x7f);
            }
        }

        if (cacheLimit > 0) {
            cachePut(upper, encoded);
        }
        return encoded;
    }

    /**
     * Decodes everything after the four header bytes, so data must be at least four bytes long.
     */
    public static String decodeBytes(byte data[]) {
        return decodeRange(data, 4, data.length - 4);
    }

    /**
     * Inverse of encodeString for count bytes from offset. Bytes from 128 up are read as mapped
     * codes, at least 128 + extendedOffset, which is all encodeString produces there.
     */
    public static String decodeRange(byte data[], int offset, int count) {
        char chars[] = new char[count];
        for (int k = 0; k < count; k++) {
            if ((data[offset + k] & 0xff) >= 128) {
                // XOR with 0xffffff80 turns the sign-extended byte into its unsigned value minus
                // 128: byte -116 gives 12, which with extendedOffset 10 is entry 2, whose key sits
                // at charMap[4].
                chars[k] = charMap[(data[offset + k] ^ 0xffffff80) - extendedOffset << 1];
                // Undoes the UTF-8 packing: key 0xC389 gives 0x09 | 0x300 >> 2 = 0xC9.
                chars[k] = (char)((chars[k] & 0x3f) | (chars[k] & 0x1f00) >> 2);
            } else {
                chars[k] = (char)(data[offset + k] & 0x7f);
            }
        }

        return new String(chars);
    }

    /**
     * Returns the width including widthBias for a code byte: 0 to 31 give 0, 32 to 127 index
     * glyphWidths from code 32, and negative bytes (128 to 255 unsigned) index from asciiCount,
     * which also reaches the composed widths stored past glyphCount.
     */
    public int getGlyphWidth(byte code) {
        if (0 <= code && code < 32) {
            return 0;
        }
        if ((code & 0xffffff80) == 0) {
            return glyphWidths[code - 32] + widthBias;
        } else {
            return glyphWidths[(code ^ 0xffffff80) + asciiCount] + widthBias;
        }
    }

    /**
     * Measures only up to the first CR or LF. Example: advances 5 and 6, letterSpacing 1 and
     * widthBias 1 give (5+1)+(6+1)-2 = 11; the subtraction drops the spacing and bias after the
     * last character. Text with only the header measures 0.
     */
    public int measureWidth(byte text[]) {
        int width = 0;
        int pos = 4;
        int length = text.length;

        if (pos >= length) {
            return 0;
        }
        for (; pos < length && text[pos] != 10 && text[pos] != 13; pos++) {
            width += advanceWidths[text[pos] & 0xff] + letterSpacing;
        }
        return width - (widthBias + letterSpacing);
    }

    public int measureStringWidth(String s) {
        return measureWidth(encodeString(s));
    }

    public int getLineAdvance() {
        return maxRowOffset + lineSpacing;
    }

    /**
     * Counts lines as one plus each CR or LF byte, so a CR LF pair counts as two breaks. Example:
     * one break with maxRowOffset 10 and lineSpacing 2 gives 12+12-2 = 22, with no spacing below
     * the last line.
     */
    public int measureTotalHeight(byte text[]) {
        int lineHeight = maxRowOffset + lineSpacing;
        int height = lineHeight;
        int pos = 4;
        int length = text.length;
        if (pos >= length) {
            return 0;
        }
        for (; pos < length; pos++) {
            if (text[pos] == 10 || text[pos] == 13) {
                height += lineHeight;
            }
        }

        return height - lineSpacing;
    }

    /**
     * Uses the same count as measureTotalHeight, but with the lcdui font height, for the
     * system-font path.
     */
    public int measureHeight(byte text[]) {
        int lineHeight = getFontHeight() + lineSpacing;
        int height = lineHeight;
        int pos = 4;
        int length = text.length;
        if (pos >= length) {
            return 0;
        }
        for (; pos < length; pos++) {
            if (text[pos] == 10 || text[pos] == 13) {
                height += lineHeight;
            }
        }

        return height - lineSpacing;
    }

    /**
     * Breaks the text in place for a pixel width by turning chosen spaces into CR (13), and
     * returns the line count, kept in one header byte. Widths always come from advanceWidths;
     * systemFont only takes part in the header match.
     */
    public int wrapText(byte text[], int width, boolean systemFont) {
        if (text == null || text.length <= 4) {
            return 0;
        }
        int lineStart = 0;
        int breakPos = 0;
        int lines = 0;
        int pos = 4;
        int length = text.length;
        int wrappedWidth;
        // header bytes hold the width and line count of the last wrap
        if ((wrappedWidth = ((text[0] & 0x7f) << 8) + (text[1] & 0xff)) == width && systemFont == ((text[0] & 0x80) != 0)) {
            return text[2] & 0xff;
        }
        // An earlier wrap at another width left CRs where spaces were, so every CR is turned back
        // into a space before wrapping again; LF bytes are kept.
        if (wrappedWidth != 0) {
            do {
                if (text[pos] == 13) {
                    text[pos] = 32;
                }
            } while (++pos < length);
            pos = 4;
        }
        for (; pos < length; pos++) {
            int lineWidth = 0;
            // Adds advances until the line reaches width or meets a break or the end; pos ends
            // just past the last character counted.
            while (lineWidth < width && pos < length && text[pos] != 10 && text[pos] != 13) {
                lineWidth += advanceWidths[text[pos] & 0xff] + letterSpacing;
                // At a space, breakPos records it as the latest break point unless the next char
                // is one of !?;:@/-, so a line never starts with such a mark. A space that
                // overflows becomes the break at once, unless such a mark follows it, in which
                // case the earlier break point is used.
                if (text[pos] == 32) {
                    if (lineWidth >= width) {
                        if (pos + 1 < length && "!?;:@/-".indexOf(text[pos + 1]) != -1) {
                            pos++;
                            continue;
                        }
                        breakPos = pos;
                        break;
                    }
                    if (++pos < length) {
                        if ("!?;:@/-".indexOf(text[pos]) == -1) {
                            breakPos = pos - 1;
                        }
                        continue;
                    }
                }
                pos++;
            }

            // breakPos <= lineStart means no space was found on this line after its start.
            if (lineWidth >= width) {
                if (breakPos <= lineStart) {
                    // no space to break at: hyphenate the word and wrap again
                    String key = decodeBytes(text);
                    // Before this line pos is one past the character that overflowed. After pos -=
                    // 2, characters before index pos - 1 stay, '-' and LF go to pos - 1 and pos,
                    // and text from pos - 1 onward is copied two bytes later, so the overflowing
                    // character and the two before it start the next line. The copy's header bytes
                    // stay zero, so the recursive call wraps it from scratch and keeps the CRs
                    // already placed.
                    pos -= 2;
                    byte hyphenated[] = new byte[text.length + 2];
                    for (int k = 4; k < pos - 1; k++) {
                        hyphenated[k] = text[k];
                    }

                    hyphenated[pos - 1] = 45;
                    hyphenated[pos] = 10;
                    for (int k = pos - 1; k < text.length; k++) {
                        hyphenated[k + 2] = text[k];
                    }

                    int result = wrapText(hyphenated, width, systemFont);

                    // The caller's array is not replaced; the hyphenated copy reaches later
                    // callers only through this cache entry, keyed by the decoded text, and only
                    // when cacheLimit is positive.
                    if (cacheLimit > 0) {
                        cachePut(key, hyphenated);
                    }
                    return result;
                }
                // The chosen space becomes CR and scanning resumes there; the outer pos++ steps
                // past it, so lineStart marks the break.
                text[breakPos] = 13;
                pos = breakPos;
            }
            lineStart = pos;
            lines++;
        }

        // The width is kept in 15 bits across bytes 0 and 1, and bit 7 of byte 0 holds systemFont.
        text[0] = (byte)(width >> 8 & 0xff);
        if (systemFont) {
            text[0] |= 0x80;
        }
        text[1] = (byte)(width & 0xff);
        text[2] = (byte)(lines & 0xff);
        return lines;
    }

    /**
     * Draws one encoded string with no box and returns bits 10 to 19 of the packed result, the
     * widest line.
     */
    public int drawString(Graphics graphics, String s, int x, int y, int anchor) {
        int result = drawBytes(graphics, encodeString(s), x, y, -1, -1, 0, anchor);
        return result >> 10 & 0x3ff;
    }

    public int drawBytes(Graphics graphics, byte text[], int x, int y, int boxWidth, int boxHeight, int scrollY,
            int anchor) {
        return drawWrapped(graphics, text, x, y, boxWidth, boxHeight, scrollY, anchor, false);
    }

    /**
     * Draws encoded text at (x, y) using the Graphics anchor bits 1 HCENTER, 2 VCENTER, 4 LEFT, 8
     * RIGHT, 16 TOP, 32 BOTTOM and 64 BASELINE, with 0 taken as TOP|LEFT. A positive boxWidth or
     * boxHeight clips the output to a box, and scrollY moves the text up inside it. Lines end at
     * CR or LF. Bit 0x200000 is set when lines lie above the box top and is returned alone when no
     * line can be seen; 0x400000 marks drawing stopped at the box bottom.
     */
    public int drawWrapped(Graphics graphics, byte text[], int x, int y, int boxWidth, int boxHeight, int scrollY,
            int anchor, boolean systemFont) {
        int pos = 4;
        int length = text.length;
        int top = y;
        int flags = 0;
        int lineHeight = maxRowOffset + lineSpacing;
        int maxWidth = 0;
        if (pos >= length) {
            return 0;
        }
        if (anchor == 0) {
            anchor = 20;
        }
        // BOTTOM or BASELINE lifts the text by its whole height and VCENTER by half, so lines are
        // always laid out downward from top.
        if (systemFont) {
            if ((anchor & 0x60) != 0) {
                top -= measureHeight(text);
            } else if ((anchor & 2) != 0) {
                top -= measureHeight(text) >> 1;
            }
            lineHeight = getFontHeight() + lineSpacing;
        } else if ((anchor & 0x60) != 0) {
            top -= measureTotalHeight(text);
        } else if ((anchor & 2) != 0) {
            top -= measureTotalHeight(text) >> 1;
        }
        int boxTop = top;
        int lineY = top - scrollY;
        saveClip(graphics);
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        int penX;
        if (boxWidth > 0) {
            // The anchor sets the box's left edge: RIGHT puts x at the box's right side, HCENTER
            // at its middle.
            penX = (anchor & 8) != 0 ? x - boxWidth : (anchor & 1) != 0 ? x - (boxWidth >> 1) : x;
            if (boxHeight > 0) {
                intersectClip(graphics, penX, boxTop, boxWidth, boxHeight);
            } else {
                // Without a box height, the clip runs down from boxTop by the current clip height,
                // still limited by intersectClip to the existing clip.
                intersectClip(graphics, penX, boxTop, boxWidth, clipHeight);
            }
        } else {
            // With no box width, the current clip width stands in for it.
            penX = (anchor & 8) != 0 ? x - clipWidth : (anchor & 1) != 0 ? x - (clipWidth >> 1) : x;
            if (boxHeight > 0) {
                intersectClip(graphics, penX, boxTop, clipWidth, boxHeight);
            }
        }
        // Saved again so clipWidth and clipHeight now describe the box; the first values are
        // restored before each return below.
        saveClip(graphics);
        if (boxHeight > 0) {
            // The first line's glyphs would start too low to show, since lineHeight - lineSpacing
            // is the glyph height, so nothing is drawn.
            if (lineY >= boxTop + boxHeight - (lineHeight - lineSpacing)) {
                graphics.setClip(savedX, savedY, savedWidth, savedHeight);
                return 0x200000;
            }
            // skip the lines scrolled above the box
            for (; lineY <= boxTop - lineHeight; lineY += lineHeight) {
                flags |= 0x200000;
                int ch;
                do {
                    ch = text[pos++] & 0xff;
                } while (pos < length && ch != 13 && ch != 10);
                if (pos >= length) {
                    graphics.setClip(savedX, savedY, savedWidth, savedHeight);
                    return 0x200000;
                }
            }

            // Example: boxTop 100, lineHeight 12 and scrollY 30 give lineY 70; two lines are
            // skipped (70 and 82 are at most 88), and the next, at 94, is cut by the box top, so
            // the flag stays set.
            if (lineY < boxTop) {
                flags |= 0x200000;
            }
        }
        if (!systemFont) {
            boolean alignFirst = false;
            boolean drawing;
            // For HCENTER or RIGHT, a measuring pass first sets penX from the first line's width,
            // then the labelled loop starts drawing again from the same pos; otherwise drawing
            // starts at once from penX.
            if ((anchor & 9) != 0) {
                alignFirst = true;
                drawing = true;
            } else {
                drawing = false;
            }
            lines:
            while (true) {
                if (drawing) {
                    boolean measuring = alignFirst;
                    for (; pos < length; pos++) {
                        int ch = text[pos] & 0xff;
                        if (!measuring && ch >= 32) {
                            int advance;
                            // Space and code 95 only advance by the space width glyphWidths[0];
                            // nothing is drawn for them.
                            if (ch != 32 && ch != 95) {
                                if (ch < 128) {
                                    advance = drawGlyph(graphics, ch - 32, penX, lineY);
                                } else {
                                    ch -= 128;
                                    if (ch < extendedOffset) {
                                        advance = drawGlyph(graphics, ch + asciiCount, penX, lineY);
                                    } else {
                                        // composed character: both parts drawn centred in the combined width
                                        int mapped = ch - extendedOffset;
                                        for (int shift = 8; shift >= 0; shift -= 8) {
                                            int part;
                                            if ((part = charMap[(mapped << 1) + 1] >> shift & 0xff) >= 32) {
                                                if (part < 128) {
                                                    part -= 32;
                                                } else {
                                                    // A part of 128 or above is an extended glyph at
                                                    // asciiCount + (part - 128).
                                                    part -= 128 - asciiCount;
                                                }
                                                if (part < glyphCount) {
                                                    // (combined - part) >> 1 centres the part: a
                                                    // combined width of 7 and a part of 5 shift it right
                                                    // by 1.
                                                    drawGlyph(graphics, part, penX + (glyphWidths[glyphCount + mapped] -
                                                            glyphWidths[part] >> 1), lineY);
                                                }
                                            }
                                        }
                                        advance = glyphWidths[glyphCount + mapped];
                                    }
                                }
                            } else {
                                advance = glyphWidths[0];
                            }
                            // Each step adds widthBias and letterSpacing, matching the
                            // advanceWidths plus letterSpacing used when measuring.
                            penX += advance + (widthBias + letterSpacing);
                        } else if (measuring || ch == 10 || ch == 13) {
                            int lineX;
                            // Without LEFT, the line is measured ahead, from this position to the
                            // next break, and placed by the anchor using the same sum as
                            // measureWidth. With LEFT, the line just drawn is measured from penX
                            // afterwards and every line starts at x.
                            if ((anchor & 4) == 0) {
                                int p = pos;
                                int sum = advanceWidths[text[p] & 0xff];
                                int next = letterSpacing;
                                int total;
                                while (true) {
                                    total = sum + next;
                                    if (++p >= length || text[p] == 10 || text[p] == 13) {
                                        break;
                                    }
                                    sum = total;
                                    next = advanceWidths[text[p] & 0xff] + letterSpacing;
                                }
                                int lineWidth;
                                if ((lineWidth = total - (widthBias + letterSpacing)) > maxWidth) {
                                    maxWidth = lineWidth;
                                }
                                lineX = (anchor & 8) != 0 ? x - lineWidth : (anchor & 1) != 0 ? x - (lineWidth >> 1) : x;
                            } else {
                                int lineWidth;
                                if ((lineWidth = penX - x) > maxWidth) {
                                    maxWidth = lineWidth;
                                }
                                lineX = x;
                            }
                            penX = lineX;
                            // The measuring pass only places the pen; continue lines returns with
                            // drawing false, which switches to drawing with measuring off, so the
                            // line is drawn from the same pos.
                            if (measuring) {
                                drawing = false;
                                continue lines;
                            }
                            lineY += lineHeight;
                            // Stops once the next line would start at or below the box bottom,
                            // packing boxHeight and boxWidth in place of the measured values.
                            if (boxHeight > 0 && lineY >= boxTop + boxHeight) {
                                graphics.setClip(savedX, savedY, savedWidth, savedHeight);
                                return flags | 0x400000 | boxHeight | boxWidth << 10;
                            }
                        }
                    }
                    int lineWidth;
                    // The last line has no break after it, so with LEFT its width is taken here.
                    if ((anchor & 4) != 0 && (lineWidth = penX - x) > maxWidth) {
                        maxWidth = lineWidth;
                    }
                    break;
                }
                alignFirst = false;
                drawing = true;
            }

       } else {
            graphics.setFont(font);
            GameCanvas.setColor(graphics, color);
            // Each line is gathered in this 40-char buffer before a single drawChars call, so a
            // line must not be longer than 40 characters.
            char chars[] = new char[40];
            // Only the horizontal anchor bits are passed on, together with TOP, because the
            // vertical offset was already applied to top.
            int textAnchor = anchor & 0xd | 0x10;
            int count = 0;
            while (pos < length) {
                int ch;
                if ((ch = text[pos] & 0xff) < 32) {
                    if (ch == 10 || ch == 13) {
                        graphics.drawChars(chars, 0, count, x, lineY, textAnchor);
                        lineY += lineHeight;
                        int charsWidth;
                        if ((charsWidth = font.charsWidth(chars, 0, count)) > maxWidth) {
                            maxWidth = charsWidth;
                        }
                        count = 0;
                        pos++;
                        continue;
                    }
                } else if (ch < 128) {
                    chars[count] = (char)ch;
                } else {
                    int index = ch - (128 + extendedOffset) << 1;
                    // Uses the same UTF-8 unpacking as decodeRange to recover the character from
                    // its charMap key for the lcdui font.
                    chars[count] = (char)((charMap[index] & 0x1f00) >> 2 | charMap[index] & 0x3f);
                }
                pos++;
                count++;
            }

            if (count > 0) {
                graphics.drawChars(chars, 0, count, x, lineY, textAnchor);
                lineY += lineHeight;
                int charsWidth;
                if ((charsWidth = font.charsWidth(chars, 0, count)) > maxWidth) {
                    maxWidth = charsWidth;
                }
            }
            flags |= maxWidth << 10;
        }
        graphics.setClip(savedX, savedY, savedWidth, savedHeight);
        // result packs the status flags, the used height and the widest line (shifted by 10)
        if (boxHeight > 0 && lineY + lineHeight > boxTop + boxHeight) {
            return flags | 0x400000 | boxHeight | maxWidth << 10;
        } else {
            // Otherwise the height runs from boxTop to the bottom of the last line.
            return flags | lineY + lineHeight - boxTop | maxWidth << 10;
        }
    }

    /**
     * Finds the image row holding the glyph by walking lineEndIndex and summing the heights of the
     * rows passed for its y, then copies that region (x from glyphRegionIndex, full row height) to
     * (x, y) anchored TOP|LEFT. Returns the width without widthBias; callers add the spacing.
     */
    public int drawGlyph(Graphics graphics, int glyph, int x, int y) {
        int row = 0;
        int rowY = 0;
        byte glyphWidth = glyphWidths[glyph];
        byte rowHeight;
        do {
            rowHeight = glyphHeights[row];
            if ((lineEndIndex[row++] & 0xff) >= glyph) {
                break;
            }
            rowY += rowHeight;
        } while (true);
        graphics.drawRegion(image, glyphRegionIndex[glyph] & 0xff, rowY, glyphWidth, rowHeight, 0, x, y, 20);
        return glyphWidth;
    }

    /**
     * clipRight and clipBottom are cached for intersectClip; drawWrapped calls this twice, before
     * and after narrowing the clip to the box.
     */
    public void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    /**
     * Sets the clip to the overlap of the rectangle with the last saved clip, and returns false
     * without changing the clip when the overlap is empty in either direction. Example: a saved
     * clip of x 0 to 240 and a box at x 200 with width 100 give a clip of x 200 to 240.
     */
    public boolean intersectClip(Graphics graphics, int x, int y, int width, int height) {
        int left = x;
        int right = x + width;
        if (left < clipX) {
            left = clipX;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (right <= left) {
            return false;
        }
        int top = y;
        int bottom = y + height;
        if (top < clipY) {
            top = clipY;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        if (bottom <= top) {
            return false;
        }
        graphics.setClip(left, top, right - left, bottom - top);
        return true;
    }

    /**
     * Changes the first palette entry equal to RGB fromColor into RGB toColor, then rewrites the
     * PLTE CRC so the PNG still decodes. The chunk length sits in the 4 bytes before "PLTE".
     */
    public static void setRGBColor(byte png[], int fromColor, int toColor) {
        int chunkStart = indexOfBytes(png, "PLTE".getBytes());
        int pos = chunkStart;
        // The PNG chunk length is big-endian, and PLTE holds three bytes per entry.
        int entryCount = readBigEndianInt(png, pos - 4) / 3;
        int entry = 0;
        for (pos += 4; entry < entryCount; entry++) {
            // Reads four bytes and drops the last with >>> 8, leaving the entry's R, G and B as
            // 0xRRGGBB to compare with fromColor.
            if ((readBigEndianInt(png, pos) >>> 8) != fromColor) {
                pos += 3;
                continue;
            }
            png[pos] = (byte)(toColor >>> 16 & 0xff);
            png[pos + 1] = (byte)(toColor >>> 8 & 0xff);
            png[pos + 2] = (byte)(toColor & 0xff);
            break;
        }

        // recompute the CRC of the PLTE chunk
        int crc = computeCrc(png, chunkStart, entryCount * 3 + 4);
        // With 16 entries: 48 data bytes, CRC over 52 bytes from "PLTE", written at
        // chunkStart + 52.
        pos = chunkStart + entryCount * 3 + 4;
        // Stored big-endian, as PNG requires.
        png[pos] = (byte)(crc >>> 24 & 0xff);
        png[pos + 1] = (byte)(crc >>> 16 & 0xff);
        png[pos + 2] = (byte)(crc >>> 8 & 0xff);
        png[pos + 3] = (byte)(crc & 0xff);
    }

    /**
     * & 0xff on each byte stops sign extension from filling the upper bits.
     */
    public static int readBigEndianInt(byte data[], int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 |
                (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * Returns the first offset where the whole pattern matches, comparing from each start until a
     * mismatch.
     */
    public static int indexOfBytes(byte data[], byte pattern[]) {
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; data[i + j] == pattern[j]; j++) {
                if (j + 1 == pattern.length) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Builds the standard CRC-32 table used by PNG (reflected polynomial 0xEDB88320): each entry
     * is its byte shifted through eight rounds.
     */
    public static void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int j = i;
            for (int k = 0; k < 8; k++) {
                j = (j & 1) == 1 ? (j >>> 1 ^ 0xedb88320) : j >>> 1;
            }
            crcTable[i] = j;
        }

    }

    public static int updateCrc(int crc, byte data[], int offset, int length) {
        for (int i = 0; i < length; i++) {
            // Only the low 8 bits of crc ^ data are used, so the byte's sign extension has no
            // effect.
            crc = crcTable[(crc ^ data[i + offset]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    public static int computeCrc(byte data[], int offset, int length) {
        // Starts from all ones and inverts the result, the PNG CRC convention.
        return updateCrc(-1, data, offset, length) ^ 0xffffffff;
    }

    public javax.microedition.lcdui.Font font;
    public Image image;
    /**
     * Shared by all instances: even slots hold UTF-8 keys, odd slots hold two glyph codes, the
     * first in the high byte.
     */
    public static char charMap[] = null;
    public int widthBias;
    /**
     * Raw widths: glyphCount single glyphs (ASCII from code 32, then extended), followed by
     * mappingCount composed widths.
     */
    public byte glyphWidths[];
    /**
     * x offset of each glyph within its image row, read unsigned.
     */
    public byte glyphRegionIndex[];
    public byte glyphHeights[];
    /**
     * Index of the last glyph in each image row; the final row holds -1.
     */
    public byte lineEndIndex[];
    public static int asciiCount;
    public static int extendedOffset;
    public static int glyphCount;
    public int maxRowOffset;
    public byte advanceWidths[];
    public static int mappingCount;
    /**
     * Maps upper-cased strings to encoded arrays for all instances; wrapText changes these arrays
     * in place.
     */
    public static Hashtable cache = new Hashtable();
    /**
     * A value of 0 or less turns caching off in encodeString and wrapText.
     */
    public static int cacheLimit = 32;
    public int letterSpacing;
    public int lineSpacing;
    public int baseColor;
    public int color;
    /**
     * Last clip recorded by saveClip.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int clipRight;
    public int clipBottom;
    public Hashtable imagesByColor;
    public static int crcTable[];

    static {
        // Runs once when the class loads, so the table is ready before setRGBColor computes any
        // CRC.
        initCrcTable();
    }

    public static boolean isLeftSoftKey(int runtimeKey) {
        if (runtimeKey == -6) {
            return true;
        }
        return false;
    }

    public static boolean isRightSoftKey(int runtimeKey) {
        if (runtimeKey == -7) {
            return true;
        }
        return false;
    }

    public static boolean isClearKey() {
        return false;
    }

    /**
     * Leaves imagesByColor, font and all tables unset; calling loadResources with colors needs the
     * table made by the other constructor.
     */
    public Font() {

    }
}
