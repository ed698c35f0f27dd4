/*
 * Shows a block of byte-encoded text, indented by depth, with an optional 8x8 plus/minus box and a
 * two-tone highlight when selected. updateLayout must run after data, width, font or lang change,
 * because getHeight only returns the height it stored. measureHeight gets that height by asking
 * TextRenderer.wrapBytes for each wrapped line's byte count and adding a per-line height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A non-focusable text row with an optional expand/collapse mark, indented by depth.
 */
public final class SoundItem extends BaseItem implements LangCodes {

    public byte[] data;
    public boolean expanded  = false;
    public int    depth     = 0;
    public int    fontIndex = -1;
    public boolean hasExpandMark = false;
    public int     lang             = -1;

    public SoundItem() {
    }

    public SoundItem(byte[] data, int x, boolean expanded, int depth,
              boolean hasExpandMark, int width, int fontIndex, int lang) {
        this.data = data;
        this.x = x;
        this.expanded = expanded;
        this.depth = depth;
        this.fontIndex = fontIndex;
        this.hasExpandMark = hasExpandMark;
        this.selectable = true;
        this.width = width;
        this.lang = lang;
    }

    public final void paint(final Graphics g, final int y) {
        // Depth 1 gives no indent and each deeper level adds 10 pixels, so depth 3 starts the text
        // 20 pixels right of x.
        int xDec = (this.depth - 1) * 10;
        if (this.selected) {
            g.setClip(0, 0, 240, 320);
            g.setColor(100, 100, 100);
            g.fillRect(this.x - 2, y - 2, this.width, this.height + 4);
            g.setColor(0xD8B58D);
            // Inner fill is inset one pixel from the grey rectangle on every side, leaving a
            // one-pixel grey border.
            g.fillRect(this.x + 1 - 2, y - 1, this.width - 2,
                    this.height + 2);
        }
        // A font index of -1 falls back to the renderer's default font.
        final int font = (this.fontIndex == -1) ? TextRenderer.getDefaultFont()
                : this.fontIndex;
        if (this.hasExpandMark) {
            g.setClip(0, 0, 240, 320);

            g.setColor(100, 100, 100);

            g.drawRect(this.x, y, 8, 8);
            g.drawLine(this.x + 2, y + 4, this.x + 6, y + 4);
            // A horizontal stroke alone draws a minus; when expanded is false the vertical stroke
            // turns it into a plus.
            if (!this.expanded) {
                g.drawLine(this.x + 4, y + 2, this.x + 4, y + 6);
            }
            // Moves the text past the 8-pixel box plus a 4-pixel gap.
            xDec += 12;
        }
        TextRenderer.drawParagraph(g, this.x + xDec, y, this.width, -1, -1,
                this.data, 0, -1, font, 2, this.lang, null, 0, -16777216);
    }

    public final void updateLayout() {
        this.height = this.measureHeight(
                (this.fontIndex == -1) ? TextRenderer.getDefaultFont() : this.fontIndex,
                2);
    }

    public final int getHeight() {
        return this.height;
    }

    private int measureHeight(final int font, final int spacing) {
        int height = 0;
        int offset = 0;
        // A zero count means no text is left. A negative count marks the last line, whose length
        // is its magnitude. Counts 10, 7, -3 give three lines.
        while (true) {
            final int count = TextRenderer.wrapBytes(this.data, null, offset, -1,
                    this.width, font, spacing, this.lang);
            if (count == 0) {
                break;
            }
            // For these languages the line height comes from the per-language spacing table, or is
            // 13 when lang is negative. Otherwise it is column 1 of the font's entry.
            if (MainCanvas.getInstance().isCjkIndex(this.lang)) {
                if (this.lang < 0) {
                    height += 13;
                } else {
                    height += LangCodes.lineSpacings[this.lang];
                }
            } else {
                height += LangCodes.fontInfo[font][1];
            }
            // Uses the absolute value so that the negative last count still advances by its real
            // length.
            offset += Math.abs(count);
            if (count <= 0) {
                break;
            }
        }
        return height;
    }

    public final int getPadding(final byte b) {
        return 0;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final boolean isExpanded() {
        return false;
    }

    public final void onFocusLost() {
    }

    public final void onKey(final int key) {
    }

    public final void setY(final int y) {
        this.y = y;
    }

    public final void release() {
    }

}
