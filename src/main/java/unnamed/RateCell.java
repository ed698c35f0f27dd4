/*
 * Draws a framed cell with an optional icon and three text lines, and ignores layout, keys and
 * focus. paint draws a black outline offset by one pixel under a yellow one, then stops while
 * hidden is true, which it is until set false. setIcon copies one region of a shared image, found
 * through imageIndex and imageRects, into a private image that paint centres in a 50-pixel column.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fixed-height cell that never takes focus.
 */
public final class RateCell extends BaseItem implements LangCodes {
    public Image image;
    public String line1 = "";
    public String line2 = "";
    public String line3 = "";
    public boolean hidden = true;
    public int fontIndex = 4;

    public RateCell(int x, int y, int width, int height) {
        this.x = x;
        this.fixedY = y;
        super.y = y;
        this.width = width;
        this.height = height;
        selectable = false;
    }

    public void updateLayout() {
    }

    public int getHeight() {
        return height;
    }

    public int getPadding(byte position) {
        return 0;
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
        gc.setColor(0);
        gc.drawRect(x + 1, y + 1, width, height);
        gc.setColor(252, 206, 4);
        gc.drawRect(x, y, width, height);
        if (hidden) {
            return;
        }
        if (image != null) {
            int l = (height - image.getHeight()) / 2;
            // Centres the icon vertically in the cell and horizontally in the 50-pixel column left
            // of the text.
            int h = ((50 - image.getWidth()) / 2);

            gc.setClip(x + h, y + l, image.getWidth(), image.getHeight());
            gc.drawImage(image, x + h, y + l, 0);
        }
        
        // line1 and line3 start at the column's edge; line2 sits 40 pixels further right on the
        // first row.
        TextRenderer.drawText(gc, x + 50, y + 5, line1.getBytes(), 0, -1, fontIndex, 2, false, width, 0, null, 0, 0, 0xFF000000);
        TextRenderer.drawText(gc, x + 90, y + 5, line2.getBytes(), 0, -1, fontIndex, 2, false, width, 0, null, 0, 0, 0xFF000000);
        TextRenderer.drawText(gc, x + 50, y + 20, line3.getBytes(), 0, -1, fontIndex, 2, false, width, 0, null, 0, 0, 0xFF000000);
    }

    public void setIcon(int id, Image image) {
        this.image = null;
        if (((id >= 0) & (id < LangCodes.imageIndex.length))) {
            int index = LangCodes.imageIndex[id];
            // imageRects holds four values per region: x, y, width and height. Drawing the source
            // shifted by -x, -y leaves only that region in the new image. An id outside imageIndex
            // leaves image null.
            this.image = Image.createImage(LangCodes.imageRects[index * 4 + 2], LangCodes.imageRects[index * 4 + 3]);
            Graphics gc = this.image.getGraphics();
            gc.drawImage(image, 0 - LangCodes.imageRects[index * 4], 0 - LangCodes.imageRects[index * 4 + 1], 0);
        }
    }

    public void release() {
    }
}
