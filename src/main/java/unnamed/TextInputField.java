/*
 * A one-line text entry item that stores typed characters as byte codes in a fixed-size buffer,
 * fills unused slots with 95, and paints an optional label area beside an inset box with a block
 * cursor. getPadding writes one character at the cursor and advances it. onKey erases backward or
 * switches the active flag that isFocusable returns and that gates drawing of the box and cursor.
 * Each onFocusLost call flips cursor visibility, so repeated calls make it blink. updateLayout
 * must run before paint, because paint sizes its fills and the cached label from height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends BaseItem implements LangCodes {
    public byte[] buffer;
    public byte[] glyphData = null;
    public int iconWidth = 0;
    public int lang;
    public int bgColor;
    /**
     * Index of the next slot to write; getPadding stops advancing at the last slot and setText
     * clamps to it, so it stays within 0..buffer.length-1.
     */
    private int cursor = 0;
    private boolean cursorVisible = false;
    public int styleIndex;
    public int textWidth = 0;
    private boolean active = false;
    /**
     * Label pixels rendered once in CJK mode; release clears them so the next paint renders them
     * again, and their size is fixed from the height at first paint.
     */
    public int[] cachedPixels = null;

    public TextInputField() {}

    public TextInputField(byte[] glyphData, int left, int top, int styleIndex, int capacity, int itemWidth, int iconWidth, int lang, int bgColor) {
        this.x = left;
        this.y = top;
        this.fixedY = top;
        this.styleIndex = styleIndex;
        this.width = itemWidth;
        this.buffer = new byte[capacity];
        // 95 ('_') marks an empty slot
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = (byte) 95;
        }
        // A capacity of 0 fails here with index -1; the 0 in the last slot can later be
        // overwritten by getPadding or setText.
        this.buffer[capacity - 1] = 0;
        this.cursor = 0;
        this.glyphData = glyphData;
        this.iconWidth = iconWidth;
        // With a label the box takes what remains after it, e.g. itemWidth 200 and iconWidth 60
        // give 140; without one it spans the full width.
        this.textWidth = this.glyphData != null ? itemWidth - iconWidth : this.width;
        this.lang = lang;
        this.spacedBelow = false;
        this.bgColor = bgColor;
    }

    @Override
    public final void paint(Graphics g, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        if (selected) {
            g.setColor(16567812);
            if (iconWidth > 0) {
                g.fillRect(x, y, iconWidth, height);
            }
        }
        if (glyphData != null) {
            MainCanvas.getInstance();
            if (MainCanvas.isCjkLang()) {
                // render the label once into an ARGB buffer and reuse it
                if (cachedPixels == null) {
                    // One int per pixel, rows iconWidth wide, matching the scanlength that drawRGB
                    // uses below.
                    cachedPixels = new int[height * iconWidth];
                    int background = LangCodes.styleMetrics[styleIndex][4];
                    TextRenderer.drawParagraph(g, 0, 0, iconWidth, -1, -1, glyphData, 0, -1, styleIndex, 2, lang, cachedPixels, iconWidth, background);
                }
                g.setClip(0, 0, 240, 320);
                g.drawRGB(cachedPixels, 0, iconWidth, x, y + 1, iconWidth, height, true);
            } else {
                TextRenderer.drawParagraph(g, x, y + 1, iconWidth, -1, -1, glyphData, 0, -1, styleIndex, 2, lang, null, 0, -16777216);
            }
        }
        int x3 = x + iconWidth + 1;
        if (active) {
            g.setClip(0, 0, 240, 320);
            g.setColor(13158600);
            g.fillRect(x + iconWidth, y, textWidth, height);
            g.setClip(0, 0, 240, 320);
            g.setColor(100, 100, 100);
            g.drawLine(x3, y + 1, (x3 + textWidth) - 3, y + 1);
            g.drawLine(x3, y + 1, x3, y + 1 + LangCodes.styleMetrics[styleIndex][1]);
            g.setColor(255, 255, 255);
            g.drawLine(x3 + 1, y + LangCodes.styleMetrics[styleIndex][1] + 2, (x3 + textWidth) - 3, y + LangCodes.styleMetrics[styleIndex][1] + 2);
            g.drawLine((x3 + textWidth) - 3, y + 2, (x3 + textWidth) - 3, y + LangCodes.styleMetrics[styleIndex][1] + 2);
            if (cursorVisible) {
                g.setClip(0, 0, 240, 320);
                // Width of the bytes before the cursor, so the block is drawn just after the text
                // already typed.
                int w_ = TextRenderer.measureWrappedBytes(buffer, 0, cursor == buffer.length ? cursor - 1 : cursor, 4, 2, 0);
                g.setColor(189, 167, 141);
                g.fillRect(x3 + w_ + 3, y + 2, 9, LangCodes.styleMetrics[4][1] - 1);
            }
        }
        TextRenderer.drawLines(g, buffer, x3 + 2, y + 2, textWidth, styleIndex, 2, 0);
        g.setClip(0, 0, 240, 320);
    }

    @Override
    public final void updateLayout() {
        int style = styleIndex;
        if (style == -1) {
            style = TextRenderer.getDefaultFont();
        }
        int h;
        int padding;
        if (glyphData != null) {
            // With a label, height follows the label wrapped to iconWidth plus 4; otherwise it is
            // the style's line height plus 10.
            h = TextRenderer.measureAsciiText(glyphData, styleIndex, 2, iconWidth);
            padding = 4;
        } else {
            h = LangCodes.styleMetrics[style][1];
            padding = 10;
        }
        this.height = h + padding;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final int getPadding(byte c) {
        // Once the cursor reaches the last slot it stays there, so each further character
        // overwrites that slot. Always returns 0.
        this.buffer[this.cursor] = c;
        if (this.cursor < this.buffer.length - 1) {
            this.cursor++;
        }
        return 0;
    }

    @Override
    public final boolean isFocusable() {
        return this.active;
    }

    @Override
    public final boolean isExpanded() {
        return false;
    }

    @Override
    public final void onFocusLost() {
        this.cursorVisible = !this.cursorVisible;
    }

    @Override
    public final void onKey(int key) {
        switch (key) {
            case 5:
                // Key 5 blanks the current slot, steps back and blanks that slot too; at cursor 0
                // it blanks slot 0 twice.
                this.buffer[this.cursor] = 95;
                if (this.cursor > 0) {
                    this.cursor--;
                }
                this.buffer[this.cursor] = 95;
                return;
            case 6:
                this.active = false;
                return;
            case 7:
                this.active = true;
                return;
            default:
                return;
        }
    }

    public final String getText() {
        // Copies cursor+1 bytes, so the slot at the cursor is included, e.g. after typing two
        // characters it returns those two codes plus the code in slot 2.
        char[] chars = new char[cursor + 1];
        for (int i = 0; i <= cursor; i++) {
            chars[i] = (char) (buffer[i] & 255);
        }
        return TextRenderer.mapStringCodes(String.valueOf(chars));
    }

    public final void setText(String text) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) 95;
        }
        int len = buffer.length;
        // Text longer than the buffer is cut to capacity; with capacity 10 and 12 characters, len
        // is 10 and the cursor becomes 10, then is clamped to 9.
        if (len > text.length()) {
            len = text.length();
        }
        String t = text.substring(0, len);
        for (int i = 0; i < len; i++) {
            if (i < t.length()) {
                byte c = TextRenderer.charToCode(t.charAt(i));
                this.buffer[i] = c;
            }
        }
        cursor = t.length();
        if (cursor >= buffer.length) {
            cursor = buffer.length - 1;
        }
    }

    @Override
    public final void setY(int y) {
        this.y = y;
    }

    @Override
    public final void release() {
        cachedPixels = null;
    }
}
