/*
 * Loads a bitmap font resource into packed pixel data (1 bit per pixel, otherwise 2) and draws
 * text with it on an LCDUI Graphics. loadFont fills per-glyph chars, widths and byte offsets;
 * renderGlyph expands one glyph into a shared ARGB buffer, which drawChar draws directly or
 * drawCachedChar turns into Image objects kept in a static cache shared by every instance. The
 * text helpers measure, wrap and draw strings in which a backslash plus digit switches the colour
 * pair chosen through setPalette. That pair index is also part of the cache key, so each colour
 * gets its own cache slots.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private int glyphHeight;
    private char[] glyphChars;
    private String glyphString;
    private int[] glyphBuffer;
    private byte[] glyphWidths;
    /**
     * All glyphs' packed bytes back to back; glyph k spans glyphOffsets[k] up to glyphOffsets[k +
     * 1].
     */
    private byte[] glyphPixels;
    private int[] glyphOffsets;
    private int glyphCount;
    private int fillColor;
    /**
     * When its alpha byte is below full, renderGlyph ORs it onto the RGB of every drawn pixel; at
     * this fully opaque starting value that step is skipped.
     */
    private int outlineColor = 0xFF000000;
    private int backgroundColor;
    private boolean hasBackground;
    private int bitsPerPixel;
    /**
     * rowShift is log2 of pixels per byte; pixelIndexMask picks a pixel's position within its
     * byte, valueMask keeps one pixel's bits, and bitShiftFactor turns that position into a bit
     * shift.
     */
    private int rowShift;
    private int pixelIndexMask;
    private int valueMask;
    private int bitShiftFactor;
    /**
     * Advance returned for ' ', which is never drawn.
     */
    public int spaceWidth;
    private boolean loaded = false;
    /**
     * Holds the colour pair index from setColorIndex; the cache is used only while it is
     * non-negative, and it forms the low 8 bits of the cache key.
     */
    private int charSpacing;

    /** 标识位图字体实例 */
    private int instanceId;
    /** 图片缓存 */
    public static int cacheSize = 0, cacheIndex;
    /**
     * Counts constructed fonts so each one gets its own instanceId for cache keys.
     */
    private static int instanceCounter = 0;
    public static int cacheCount = 0;

    /**
     * Slot k holds the image of cachedChars.charAt(k) rendered under key cachedKeys[k];
     * setDuration allocates all three with the same length.
     */
    public static Image cachedImages[];
    public static String cachedChars;
    public static int cachedKeys[];

    public BitmapFont() {
        instanceCounter++;
        instanceId = instanceCounter;
    }

    public BitmapFont(String fontFile) {
        instanceCounter++;
        instanceId = instanceCounter;
        loadFont(fontFile);
    }

    /**
     * Reads a header (16-bit little-endian glyph count, height byte, bits-per-pixel byte), then,
     * per glyph, a little-endian char, a width byte and its packed pixels; returns false on a
     * missing resource, truncated data or any exception, with loaded left false.
     */
    boolean loadFont(String fontFile) {
        InputStream stream = null;
        // init default
        fillColor = 0xFF000000;
        backgroundColor = 0xFF000000;
        hasBackground = true;

        bitsPerPixel = 1;

        spaceWidth = 6;

        // Resource paths are made absolute, so "font.bin" is opened as "/font.bin".
        if (fontFile.charAt(0) != '/') {
            fontFile = "/" + fontFile;
        }
        try {
            // load font file data into memory from res.
            if ((stream = GameUtil.openResource(fontFile)) == null) {
                return false;
            }

            glyphCount = stream.read();
            if (glyphCount == -1) return false;
            int n = stream.read();
            if (n == -1) return false;
            glyphCount |= n << 8;
            glyphChars = new char[glyphCount];
            glyphWidths = new byte[glyphCount];
            glyphHeight = stream.read();
            if (glyphHeight == -1) return false;
            // One scratch buffer of height*height*2 ints is reused for every glyph, so it fits
            // glyphs up to twice as wide as they are tall.
            glyphBuffer = new int[glyphHeight * glyphHeight << 1];
            bitsPerPixel = stream.read();
            // One bit per pixel gives rowShift 3 (8 pixels a byte); two give rowShift 2 (4 pixels
            // a byte).
            rowShift = 4 - bitsPerPixel;
            if (bitsPerPixel == 1) {
                pixelIndexMask = 0x07;
                valueMask = 0x01;
                bitShiftFactor = 0;
            } else {
                pixelIndexMask = 0x03;
                valueMask = 0x03;
                bitShiftFactor = 1;
            }

            glyphOffsets = new int[glyphCount + 1];
            glyphOffsets[0] = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2];
            // Per-glyph read buffer; a glyph's packed data must fit in its 1000 bytes.
            byte[] b2 = new byte[1000];
            int n2 = 0;

            for (int i = 0; i < glyphCount; i++) {
                if (stream.read(buffer, 0, 2) == -1) return false;
                glyphChars[i] = (char) ((buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8));
                if ((n = stream.read()) == -1) return false;
                glyphWidths[i] = (byte) n;

                // Packed size is pixels >> rowShift plus one byte; e.g. width 6, height 12, 1 bit:
                // 72 >> 3 = 9, so 10 bytes.
                n2 = 1 + (glyphWidths[i] * glyphHeight >> rowShift);
                n = stream.read(b2, 0, n2);
                glyphOffsets[i + 1] = glyphOffsets[i] + n2;
                // Bytes are appended before the short-read check, but a short read still aborts
                // the whole load.
                bos.write(b2, 0, n2);
                if (n < n2) return false;
            }
            stream.close();

            glyphPixels = bos.toByteArray();
            bos.close();

            // indexOfChar searches this string, so index i lines up with glyphWidths[i] and
            // glyphOffsets[i].
            glyphString = new String(glyphChars);
            loaded = true;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Change font colors.
     * Returns void.
     * @param shadowColor int
     */
    public final void setShadowColor(int shadowColor) {
        // Alpha is forced to opaque; only the RGB of the argument is used.
        this.fillColor = shadowColor | 0xFF000000;
    }

    public final void setBackgroundColor(int val) {
        // -1 turns the background off; any other value is made opaque and drawn for 2-bit
        // background pixels.
        if (val == -1) {
            hasBackground = false;
        } else {
            hasBackground = true;
            this.backgroundColor = val | 0xFF000000;
        }
    }

    public final int drawChar(Graphics g, char code, int x, int y) {
        // Space advances by spaceWidth and '|' by nothing, neither drawn; getCharWidth treats them
        // the same way, so measured and drawn widths agree.
        if (code == ' ') return spaceWidth;
        if (code == '|') return 0;
        // With a cache allocated and a non-negative colour index, glyphs go through the image
        // cache instead of drawRGB.
        if (cacheSize > 0 && charSpacing >= 0) {
            return drawCachedChar(g, code, x, y);
        }

        if (!loaded) return 0;
        else {
            int charIndex = indexOfChar(code);
            if (charIndex == -1) return 0;
            else {
                byte w = glyphWidths[charIndex];
                //可视区域过滤
                if (g != null) {
                    // Glyphs wholly outside the clip are not drawn but still return their width,
                    // so the caller's x keeps advancing.
                    if (x + w <= g.getClipX() || x > g.getClipX()
                        + g.getClipWidth()) return w;
                    if (y + glyphHeight <= g.getClipY() || y
                        > g.getClipY()
                        + g.getClipHeight()) {
                        return w;
                    }
                }
                //图形变换处理
                renderGlyph(charIndex, glyphBuffer);
                // Scan length w matches renderGlyph's row-major layout of w pixels per row.
                GameUtil.drawRGB(g, glyphBuffer, 0, w,
                            x, y, w, glyphHeight, true, 0);
                return w;
            }
        }
    }

    /**
     * 设置字符间距标识, 小于0时不使用图片缓存.
     * @param i int
     */
    public final void setCharSpacing(int i) {
        charSpacing = i;
    }

    private int drawCachedChar(Graphics g, char code, int x, int y) {
        if (!loaded) return 0;
        else {
            int charIndex = indexOfChar(code);
            if (charIndex == -1) return 0;
            else {
                byte w = glyphWidths[charIndex];
                //可视区域过滤
                if (g != null) {
                    if (x + w <= g.getClipX() || x > g.getClipX()
                        + g.getClipWidth()) return w;
                    if (y + glyphHeight <= g.getClipY() || y
                        > g.getClipY()
                        + g.getClipHeight()) {
                        return w;
                    }
                }

                int i = cachedChars.indexOf(code);
                // Key joins this font's instanceId with the colour index, so the same char drawn
                // by another font or colour is a different entry.
                int key = (instanceId << 8) | this.charSpacing;
                if (i >= 0) {
                    // The first occurrence belongs to another key, so the loop walks later
                    // occurrences of the same char; i ends at a slot whose key matches, or -1 when
                    // none does.
                    if (cachedKeys[i] != key) {
                        boolean found = true;
                        while ((i >= 0) && (i < cacheSize)) {
                            i = cachedChars.indexOf(code, i);
                            if (i >= 0) {
                                if (cachedKeys[i] == key) {
                                    found = false;
                                    break;
                                }
                                i++;
                            }
                        }
                        if (found) i = -1;
                    }
                }

                if (i < 0) {
                    //图形变换处理
                    renderGlyph(charIndex, glyphBuffer);

                    // Slots are filled in ring order only until cacheCount reaches cacheSize;
                    // after that a miss builds a temporary image on every draw and stores nothing
                    // until setDuration resets the cache.
                    if (cacheCount < cacheSize) {
                        cacheIndex = (cacheIndex + 1) % cacheSize;
                        // cachedChars is rebuilt so the char at cacheIndex lines up with
                        // cachedKeys and cachedImages.
                        StringBuffer sb = new StringBuffer(cachedChars);
                        sb.setCharAt(cacheIndex, code);
                        cachedChars = sb.toString();
                        cachedKeys[cacheIndex] = key;
                        try {
                            cachedImages[cacheIndex] = GameUtil.createImage(
                                    glyphBuffer, w,
                                    glyphHeight, true);
                        } catch (Exception e) {}
                        cacheCount++;
                        g.drawImage(cachedImages[cacheIndex], x, y, 0);
                    } else {
                        try {
                            g.drawImage(GameUtil.createImage(glyphBuffer, w,
                                    glyphHeight, true), x, y, 0);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    g.drawImage(cachedImages[i], x, y, 0);
                }

                return w;
            }
        }
    }

    public final int getGlyphHeight() {
        return this.glyphHeight;
    }

    public final int getCharWidth(char code) {
        if (code == ' ') return spaceWidth;
        if (code == '|') return 0;
        int charIndex = indexOfChar(code);
        if (charIndex == -1) return 0;
        return glyphWidths[charIndex];
    }

    // get index of char from unicode. Returns -1 if it doesn't exist
    private int indexOfChar(char ch) {
        return glyphString.indexOf(ch);
    }

    // decode a glyph into an array of ARGB pixels
    private void renderGlyph(int charIndex, int[] pixels) {
        int glyphSize = glyphHeight * glyphWidths[charIndex];
        int pixelOffset = 0;
        int i = 0;
        if (pixels == null) pixels = new int[glyphSize];
        i = glyphSize;
        byte[] gpixels = glyphPixels;
        int glyphOffset = glyphOffsets[charIndex];
        // Pixels are decoded last to first, row-major with the glyph's width per row; with 1 bit,
        // pixel 10 reads byte 1 bit 2, with 2 bits, byte 2 shift 4.
        while (--i >= 0) {
            int index = i >> rowShift; //shift

            int shift = (i & pixelIndexMask) << bitShiftFactor;
            int val = (gpixels[glyphOffset + index] >> shift) & valueMask;

            // Raw 1 gives the fill colour, raw 2 or 3 the background when enabled, raw 0
            // transparent; 1-bit fonts therefore never show a background.
            if (--val == 0)
                pixels[pixelOffset + i] = fillColor | 0x0F000000;
            else if (hasBackground && val > 0)
                pixels[pixelOffset + i] = backgroundColor | 0x0F000000;
            else
                pixels[pixelOffset + i] = 0;
            if (pixels[pixelOffset + i] != 0) {
                if ((outlineColor & 0xFF000000) != 0xFF000000) {
                    pixels[pixelOffset + i] &= 0x00FFFFFF;
                    pixels[pixelOffset + i] |= outlineColor;
                }
            }
        }
    }


    /** colour pairs (body, outline; -1 = none) chosen by setColorIndex; the index also keys the glyph cache */
    private int[] colorPairs;
    /**
     * Extra pixels between wrapped lines, added by getLinesHeight and drawWrapped.
     */
    int lineGap = 0;
    static int measuredWidth;

    public final void setPalette(int[] pairs) {
        colorPairs = pairs;
    }

    public final void setColorIndex(int i) {
        // Index i reads pairs[2i] and pairs[2i + 1], so index 1 uses pairs[2] and pairs[3];
        // without a palette, or with an out-of-range index, nothing changes.
        if (colorPairs != null && i >= 0 && 2 * i + 1 < colorPairs.length) {
            setShadowColor(colorPairs[2 * i]);
            setBackgroundColor(colorPairs[2 * i + 1]);
            setCharSpacing(i);
        }
    }

    /** sets how many glyph images are kept */
    public final void setDuration(int size) {
        // Resets the cache for every font: slots start as char 0 with key 0 and no image, and
        // cacheIndex is kept, so the next store goes to the slot after it.
        cacheSize = size;
        cacheCount = 0;
        cachedImages = new Image[size];
        cachedKeys = new int[size];
        cachedChars = new String(new char[size]);
    }

    public final void resetLineGap() {
        lineGap = 0;
    }

    public final int getLinesHeight(int lines) {
        // E.g. 3 lines at height 12 with lineGap 0 give 36.
        return lines * (glyphHeight + lineGap);
    }

    // "\" and a digit picks a colour; it takes no room
    private static boolean isEscape(String text, int i) {
        // The length check keeps a trailing backslash an ordinary character.
        return text.charAt(i) == '\\' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
    }

    private int measure(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(text, i)) {
                // Skips the digit too; an escape has no width.
                i++;
            } else if (text.charAt(i) != '\n') {
                width += getCharWidth(text.charAt(i));
            }
        }
        return width;
    }

    public final void measureText(String text, Object unused) {
        measuredWidth = measure(text, 0, text.length());
    }

    /** lines of at most width pixels; Chinese has no spaces, so lines break by character.
     *  [0] the number of lines, then the end of each line */
    public final short[] wrapText(String text, int width) {
        // ends[k] for k >= 1 is line k's exclusive end index; slot 0 stays unused until result[0]
        // gets the count.
        short[] ends = new short[text.length() + 2];
        int lines = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isEscape(text, i)) {
                i++;
                continue;
            }
            int w = c == '\n' ? 0 : getCharWidth(c);
            // Breaks before a char that would overflow unless the line is still empty, so a char
            // wider than width sits alone; '\n' always ends a line at its own index and opens the
            // next with zero width.
            if (c == '\n' || (lineWidth + w > width && lineWidth > 0)) {
                ends[++lines] = (short) i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        ends[++lines] = (short) text.length();
        short[] result = new short[lines + 1];
        System.arraycopy(ends, 1, result, 1, lines);
        result[0] = (short) lines;
        return result;
    }

    private void drawLine(Graphics g, String text, int start, int end, int x, int y) {
        for (int i = start; i < end && i < text.length(); i++) {
            if (isEscape(text, i)) {
                // The digit picks a palette entry at once, and the change stays in effect for the
                // rest of the text and later calls.
                setColorIndex(text.charAt(++i) - '0');
            } else if (text.charAt(i) != '\n') {
                x += drawChar(g, text.charAt(i), x, y);
            }
        }
    }

    private int alignX(int x, int width, int anchor) {
        // HCENTER takes priority, then RIGHT; any other anchor is treated as left.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private int alignY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        // BASELINE is handled like BOTTOM, one glyphHeight up.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - height : y;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor, boolean escapes) {
        // Aligns on the whole text's width, newlines counted as zero; newlines are skipped, not
        // drawn as line breaks.
        drawLine(g, text, 0, text.length(), alignX(x, measure(text, 0, text.length()), anchor), alignY(y, glyphHeight, anchor));
    }

    public final void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int unusedA, int unusedB, int anchor, int unusedC) {
        // lines is wrapText's result; the block height lines[0]*(glyphHeight+lineGap) sets
        // vertical alignment, while each line is centred or right-aligned by its own width.
        int top = alignY(y, getLinesHeight(lines[0]), anchor);
        int start = 0;
        for (int l = 1; l <= lines[0]; l++) {
            int end = lines[l];
            // A line broken at '\n' starts on that newline, which is stepped over.
            if (start < text.length() && text.charAt(start) == '\n') {
                start++;
            }
            drawLine(g, text, start, end, alignX(x, measure(text, start, Math.min(end, text.length())), anchor), top);
            top += glyphHeight + lineGap;
            start = end;
        }
    }
}
