/*
 * Shows a block of wrapped text from imageData that never takes focus or input. The frame field
 * holds the font index, with -1 meaning TextRenderer's default. updateLayout sets the height from
 * the number of wrapped lines, and paint draws the text, adding a grey frame around a filled inner
 * area when the item is selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectorItem extends BaseItem implements LangCodes {
   public byte[] imageData;
   public int frame = -1;

   public SelectorItem() {
   }

   public SelectorItem(byte[] imageData, int x, int top, int frame, boolean selectable, int width) {
      this.imageData = imageData;
      this.x = x;
      this.frame = frame;
      this.selectable = selectable;
      this.width = width;
   }

   public final void paint(Graphics graphics, int top) {
      graphics.setClip(0, 0, 240, 320);
      // The inner fill is inset by one pixel on each side of the grey rectangle, leaving a
      // one-pixel grey border all round.
      if (this.selected) {
         graphics.setColor(100, 100, 100);
         graphics.fillRect(this.x - 2, top - 2, this.width, this.height + 4);
         graphics.setColor(14202253);
         graphics.fillRect(this.x + 1 - 2, top - 1, this.width - 2, this.height + 2);
      }

      // Frame -1 means the default font from TextRenderer is used as the font index.
      int font = this.frame == -1 ? TextRenderer.getDefaultFont() : this.frame;
      if (this.imageData != null) {
         TextRenderer.drawLines(graphics, this.imageData, this.x + 0, top, this.width - 0, font, 2, 0);
      }

   }

   public final void updateLayout() {
      int font = this.frame;
      if (font == -1) {
         font = TextRenderer.getDefaultFont();
      }

      if (this.imageData != null) {
         // Without text, height keeps its previous value.
         this.height = this.measureHeight(font, 2);
      }

   }

   public final int getHeight() {
      return this.height;
   }

   // sums the line heights of the wrapped text
   private int measureHeight(int font, int spacing) {
      // A line length of 0 stops before adding anything. Otherwise each call adds one line height
      // and moves the offset past that line. A negative length also counts its line but ends the
      // loop, e.g. lengths 12, 9 and -4 give three line heights.
      int height = 0;
      int offset = 0;
      int lastLine = 0;

      int lineLength;
      do {
         if ((lineLength = TextRenderer.wrapBytes(this.imageData, (byte[])null, offset, -1, this.width, font, spacing, 0)) == 0) {
            return height;
         }

         height += fontMetrics[font][1];
         offset += Math.abs(lineLength);
      } while(lineLength > 0);

      return height;
   }

   /**
    * Takes no input: the code is ignored and 0 is returned.
    */
   public final int getPadding(byte code) {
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

   public final void onKey(int key) {
   }

   public final void setY(int y) {
      this.y = y;
   }

   public final void release() {
   }
}
