package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A non-focusable text row with an optional expand/collapse mark, indented by depth; width is
 * used as its left x and x as its width.
 */
public final class SoundItem extends BaseItem implements LangCodes {

    public byte[] data;
    public boolean flags     = false;
    public int    depth     = 0;
    public int    icon      = -1;
    public boolean hasCheckableMark = false;
    public int     textImageId      = -1;

    public SoundItem() {
    }

    public SoundItem(byte[] data, int id, boolean flags, int depth,
              boolean hasCheckableMark, int height, int icon, int textImageId) {
        this.data = data;
        this.width = id;
        this.flags = flags;
        this.depth = depth;
        this.icon = icon;
        this.hasCheckableMark = hasCheckableMark;
        this.visible = true;
        this.x = height;
        this.textImageId = textImageId;
    }

    public final void paint(final Graphics g, final int y) {
        // Each depth level past the first indents by 10 pixels; depth 3 gives 20.
        int xDec = (this.depth - 1) * 10;
        if (this.selected) {
            g.setClip(0, 0, 240, 320);
            g.setColor(100, 100, 100);
            // Grey frame two pixels outside the row, then a fill inset by one pixel inside it.
            g.fillRect(this.width - 2, y - 2, this.x, this.id + 4);
            g.setColor(0xD8B58D);
            g.fillRect(this.width + 1 - 2, y - 1, this.x - 2,
                    this.id + 2);
        }
        // An icon of -1 falls back to the renderer's default line height.
        final int n = (this.icon == -1) ? TextRenderer.getLineHeight()
                : this.icon;
        if (this.hasCheckableMark) {
            g.setClip(0, 0, 240, 320);

            g.setColor(100, 100, 100);

            g.drawRect(this.width, y, 8, 8);
            g.drawLine(this.width + 2, y + 4, this.width + 6, y + 4);
            // A horizontal stroke alone draws a minus; when flags is false the vertical stroke
            // turns it into a plus.
            if (!this.flags) {
                g.drawLine(this.width + 4, y + 2, this.width + 4, y + 6);
            }
            // Shift the text past the 8-pixel box plus a 4-pixel gap.
            xDec += 12;
        }
        TextRenderer.drawParagraph(g, this.width + xDec, y, this.x, -1, -1,
                this.data, 0, -1, n, 2, this.textImageId, null, 0, -16777216);
    }

    public final void updateLayout() {
        this.id = this.measureWidth(
                (this.icon == -1) ? TextRenderer.getLineHeight() : this.icon,
                2);
    }

    public final int getHeight() {
        return this.id;
    }

    private int measureWidth(final int n, final int n2) {
        int i = 0;
        int n3 = 0;
        // Totals line heights over wrapped lines; wrapBytes returns bytes consumed, zero when
        // nothing is left, and negative for the final line.
        while (true) {
            final int n4 = n;

            final int n5 = TextRenderer.wrapBytes(this.data, null, n3, -1,
                    this.x, n4, n2, this.textImageId);
            if (n5 == 0) {
                break;
            }
            if (MainCanvas.getInstance().isCjkIndex(this.textImageId)) {
                if (this.textImageId < 0) {
                    i += 13;
                } else {
                    i += LangCodes.lineSpacings[this.textImageId];
                }
            } else {
                i += LangCodes.fontInfo[n][1];
            }
            // A negative count still consumes its bytes before the loop stops.
            n3 += Math.abs(n5);
            if (n5 <= 0) {
                break;
            }
        }
        return i;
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

    public final void onKey(final int n) {
    }

    public final void setY(final int y) {
        this.y = y;
    }

    public final void release() {
    }

}
