/*
 * Keeps a fixed-capacity, single-byte text field, optionally preceded by a label drawn from its
 * own bytes. Unused slots hold '_' and the last slot starts as 0. A cursor marks where appendByte
 * writes and where the delete key clears. paint fills the background, draws the label (optionally
 * rendered once into an ARGB array and reused), adds a framed input box and caret when focused,
 * and then draws the buffer. getText and setText convert between a String and the byte buffer
 * through Util.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EditField extends Component implements CommandListener {
    /**
     * Text bytes; '_' marks an empty slot.
     */
    public byte[] buffer;
    public byte[] source = null;
    public int labelWidth = 0;
    public int inputWidth = 0;
    public int fontIndex;
    /**
     * Kept within 0..buffer.length-1 by appendByte, handleKey and setText.
     */
    private int cursor = 0;
    private boolean caretOn = false;
    private boolean focused = false;
    public int color;
    public int lang;
    /**
     * Label pixels of size labelWidth*height, built on the first cached paint and reused until
     * clearCache.
     */
    public int[] cachedPixels = null;

    public EditField() {
    }

    /**
     * maxChar must be at least 1, otherwise buffer[maxChar - 1] throws
     * ArrayIndexOutOfBoundsException. The field starts invisible.
     */
    public EditField(byte[] source, int x, int widthVal, 
            int font, int maxChar, int maxPixels, 
            int source_width, int lang, int color) {
        
        this.x = x;
        maxWidth = widthVal;
        minWidth = widthVal;

        fontIndex = font;
        width = maxPixels;
        buffer = new byte[maxChar];

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = '_';
        }
        buffer[maxChar - 1] = 0;
        cursor = 0;
        this.source = source;
        labelWidth = source_width;

        if (this.source != null) {
            // With a label, the input area gets what the label leaves: maxPixels 170 and
            // source_width 60 give inputWidth 110.
            inputWidth = width - source_width;
        } else {
            inputWidth = width;
        }
        this.lang = lang;
        visible = false;
        this.color = color;
    }

    /**
     * Every drawing step resets the clip to the full 176x220 area, so the label and text are not
     * clipped to the field's bounds.
     */
    public final void paint(Graphics g, int y) {

        int txtX;

        /* Background color */
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.fillRect(x, y, width, height);

        /* Set color for source field and text field */
        if (selected) {
            g.setColor(16567812);
            /* Source field label */
            if (labelWidth > 0) {
                g.fillRect(x, y, labelWidth, height) ;
            }
        }

        if (source != null) {
            if (App.getInstance().isCacheEnabled()) {
                // Draws the label once at 0,0 into the pixel array and then blits it with alpha on
                // later paints. After height or the label changes, clearCache forces a rebuild.
                if (cachedPixels == null) {
                    cachedPixels = new int[labelWidth * height];
                    int baseLevel = CommandListener.metrics[fontIndex][4];
                    Util.drawText(g, 0, 0, labelWidth, -1, -1, source, 0, -1, fontIndex, 2, lang, cachedPixels, labelWidth, baseLevel);
                }
                g.setClip(0, 0, 176, 220);
                g.drawRGB(cachedPixels, 0, labelWidth, x, y + 1, labelWidth, height, true);
            } else {
                Util.drawText(g, x, y + 1, labelWidth, -1, -1, source, 0, -1, fontIndex, 2, lang, null, 0, -16777216);
            }
        }

        /* Text field */
        txtX = x + labelWidth + 1;

        if (focused) {
            // Set clip & color for Rectangle 
            g.setClip(0, 0, 176, 220);
            g.setColor(13158600);

            // Draw Rectangle for edit text
            g.fillRect(x + labelWidth, y, inputWidth, height);

            // Rectangle border of edit text 3D
            g.setClip(0, 0, 176, 220);
            g.setColor(100,100,100);
            // Dark top and left edges with white bottom and right edges give the input box a
            // sunken look.
            g.drawLine(txtX, y + 1, (txtX + inputWidth) - 3, y + 1);
            g.drawLine(txtX, y + 1, txtX, (y + CommandListener.metrics[fontIndex][1]) + 1);
            g.setColor(255,255,255);
            g.drawLine(txtX + 1, (y + CommandListener.metrics[fontIndex][1]) + 2, (txtX + inputWidth) - 3, (y + CommandListener.metrics[fontIndex][1]) + 2);
            g.drawLine((txtX + inputWidth) - 3, y + 2, (txtX + inputWidth) - 3, (y + CommandListener.metrics[fontIndex][1]) + 2);

            if (caretOn) {
                int caretX = 0;
                g.setClip(0, 0, 176, 220);
                if (cursor == buffer.length) {
                    // The caret's x offset is the rendered width of the buffer up to the cursor,
                    // so it sits just after the last typed character.
                    caretX = Util.measureText(buffer, 0, cursor - 1, 4, 2, caretX);
                } else {
                    caretX = Util.measureText(buffer, 0, cursor, 4, 2, caretX);
                }

                g.setColor(189,167,141);
                g.fillRect((txtX + caretX) + 3, y + 2, 9, CommandListener.metrics[4][1] - 1);

            }

        }
        /* Draw content on textField */

        Util.drawText(g, buffer, txtX + 2, y + 2, inputWidth, fontIndex, 2, 0);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * With a label, height follows the wrapped label height plus 4; otherwise it is the font's
     * metric row entry [1] plus 10. The default font is substituted only in the second branch.
     */
    public final void computeHeight() {
        int font;
        font = fontIndex;
        if (fontIndex == -1) {
            font = Util.defaultFontIndex();
        }
        height = source != null ? (Util.measureHeight(source, fontIndex, 2, labelWidth) + 4) :
            (CommandListener.metrics[font][1] + 10);
    }

    public final int getHeight() {
        return height;
    }

    /**
     * With 4 slots, three appends move the cursor to 3; a fourth writes slot 3, over the initial
     * 0, and the cursor stays. The result is always 0.
     */
    public final int appendByte(byte data) {
        buffer[cursor] = data;
        // cursor stays on the last slot once the buffer is full
        if (cursor < buffer.length - 1) {
            cursor++;
        }
        return 0;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final boolean isPassword() {
        return false;
    }

    public final void toggleCaret() {
        caretOn = !caretOn;
    }

    /**
     * Only codes 7, 6 and 5 are handled; any other key is ignored.
     */
    public final void handleKey(int iKey) {
        switch (iKey) {
            case 7: //was focus
                focused = true;
                return;
            case 6: //was unfocus
                focused = false;
                return;
            // After typing "ab" the cursor is 2: slot 2 is cleared, the cursor moves to 1 and slot
            // 1 is cleared, leaving "a". At cursor 0 only slot 0 is cleared.
            case 5: //delete
                buffer[cursor] = '_';
                if (cursor > 0) {
                    cursor--;
                }
                buffer[cursor] = '_';
                return;
        }
    }

    /**
     * Copies cursor+1 bytes, so the slot under the cursor, usually a '_', is included: "ab" with
     * cursor 2 gives "ab_" before normalizing. The & 0xFF mask keeps bytes above 127 as chars
     * 128..255.
     */
    public final String getText() {
        char[] displayText = new char[cursor + 1];
        for (int i = 0; i <= cursor; i++) {
            displayText[i] = (char) (buffer[i] & 0xFF);
        }
        return normalize(String.valueOf(displayText));
    }

    /**
     * A null content throws NullPointerException at content.length(). Text longer than the buffer
     * is cut to buffer.length characters.
     */
    public final void setText(String content) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = '_';
        }
        int length = buffer.length > content.length() ? content.length() : buffer.length;
        String contentText = content.substring(0, length);
        int i = 0; 
        while (i < length) {
            if (i < contentText.length()) {
                buffer[i] = charToByte(contentText.charAt(i));
            }
            i++;
        }
        // With a 5-slot buffer, "hi" leaves the cursor at 2, while "hello" fills every slot and
        // clamps the cursor to 4.
        cursor = contentText.length();
        if (cursor >= buffer.length) {
            cursor = buffer.length - 1;
        }
    }

    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Makes the next cached paint re-render the label.
     */
    public final void clearCache() {
        cachedPixels = null;
    }

    private static String normalize(String text) {
        return Util.normalize(text);
    }

    private static byte charToByte(char ch) {
        return Util.charToByte(ch);
    }
}
