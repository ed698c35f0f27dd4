/*
 * Draws a one-line grey label inside a black frame and ignores keys and focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Grey label that never takes focus. align selects the layoutTable row that gives the height and the font height.
 */
public final class TextLine extends BaseItem implements LangCodes {
    public byte[] text;
    public int align;

    public TextLine(int x, int y, int width, int align) {
        this.x = x;
        this.fixedY = y;
        super.y = y;
        this.width = width;
        this.align = align;
        selectable = false;
    }

    public void updateLayout() {
        // Height is set only here, as the row's line height plus two pixels; until this runs,
        // getHeight returns whatever height already held.
        height = LangCodes.layoutTable[align][1] + 2;
    }

    public int getHeight() {
        return height;
    }

    public int getPadding(byte position) {
        return 0;
    }

    public void setText(byte[] text) {
        this.text = text;
        // Stored in the renderer's encoded form, so callers pass plain bytes.
        this.text = TextRenderer.encodeBytes(this.text);
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isExpanded() {
        return false;
    }

    public void setY(int y) {
        super.y = y;
    }

    public void onFocusLost() {
    }

    public void onKey(int key) {
    }

    public void paint(Graphics gc, int y) {
        gc.setClip(0, 0, 240, 320);
        gc.setColor(200,200,200);
        gc.fillRect(x, y, width, height);
                gc.setColor(0);
         gc.drawRect(x, y, width, height);       
        int fontHeight = LangCodes.layoutTable[align][4];
        if (text != null) {
            // Text is inset 3 pixels and limited to the width minus 5; a null text draws only the
            // box.
            TextRenderer.drawStyledLine(gc, x + 3, y + 1, text, width - 5, align, 0, null, 0, fontHeight);
        }//if

    }

    public void release() {

    }
}
