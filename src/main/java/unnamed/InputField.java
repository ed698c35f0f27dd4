/*
 * Provides an editable text box holding a fixed number of byte codes, optionally preceded by a
 * label drawn from icon in a column labelWidth wide. Empty positions hold underscores. getPadding
 * writes each entered code at the cursor, key 5 erases backwards, and keys 6 and 7 turn the active
 * state off and on. While active, the box gets a light fill, and a cursor block is drawn when
 * cursorVisible, toggled by onFocusLost, is set. getText turns the codes before the cursor back
 * into a string, and setText fills the buffer from a string.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputField extends BaseItem implements LangCodes {
   public byte[] buffer;
   private boolean active = false;
   private int cursor = 0;
   private boolean cursorVisible = false;
   public byte[] icon = null;
   public int fontIndex;
   public int labelWidth = 0;
   public int width2 = 0;
   public int style;

   public InputField() {
   }

   public InputField(byte[] icon, int x, int y, int fontIndex, int length, int width, int labelWidth, int style) {
      this.x = x;
      this.y = y;
      this.fixedY = y;
      this.fontIndex = fontIndex;
      this.width = width;
      this.buffer = new byte[length];

      // empty positions show an underscore
      for(int i = 0; i < this.buffer.length; ++i) {
         this.buffer[i] = 95;
      }

      // The last byte is 0 rather than an underscore, so only length - 1 positions show as empty
      // slots.
      this.buffer[length - 1] = 0;
      this.cursor = 0;
      this.icon = icon;
      this.labelWidth = labelWidth;
      // Box width. With an icon the label is taken out, e.g. width 200 and labelWidth 60 give 140.
      this.width2 = this.icon != null ? this.width - this.labelWidth : this.width;
      this.style = style;
   }

   public final void paint(Graphics graphics, int top) {
      if (this.icon != null) {
         TextRenderer.drawParagraph(graphics, this.x, top, this.width, -1, -1, this.icon, 0, -1, this.fontIndex, 2, this.style, (int[])null, 0, -16777216);
      }

      if (this.active) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(230, 230, 230);
         // The active fill sits one pixel inside the outline drawn further down, which is width2
         // wide.
         graphics.fillRect(this.x + this.labelWidth + 1, top - 2, this.width2 - 2, fontMetrics[this.fontIndex][1] + 2);
         if (this.cursorVisible) {
            graphics.setClip(0, 0, 240, 320);
            byte[] text;
            int start;
            int end;
            if (this.cursor == this.buffer.length) {
               text = this.buffer;
               start = 0;
               end = this.cursor - 1;
            } else {
               text = this.buffer;
               start = 0;
               end = this.cursor;
            }

            // The cursor block is measured and sized with font 4, whatever fontIndex is.
            int cursorX = TextRenderer.measureWrappedBytes(text, start, end, 4, 2, 0);
            graphics.setColor(189, 167, 141);
            graphics.fillRect(this.x + this.labelWidth + cursorX + 3, top, 9, fontMetrics[4][1] + 1);
         }
      }

      // The text is drawn after the fill and the cursor, so it stays on top of them.
      TextRenderer.drawLines(graphics, this.buffer, this.x + this.labelWidth + 4, top, this.width2, this.fontIndex, 2, 0);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(13158600);
      graphics.drawRect(this.x + this.labelWidth, top - 2, this.width2, fontMetrics[this.fontIndex][1] + 4);
      if (this.selected) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(6579300);
         graphics.setStrokeStyle(1);
         // With a label column, the selection frame surrounds the label at its wrapped height;
         // otherwise it surrounds the box.
         if (this.labelWidth > 0) {
            int labelHeight = TextRenderer.measureAsciiText(this.icon, this.fontIndex, 2, this.labelWidth);
            graphics.drawRect(this.x - 2, top - 2, this.labelWidth, labelHeight + 4);
         } else {
            graphics.drawRect(this.x, top - 2, this.width2, fontMetrics[this.fontIndex][1] + 4);
         }

         graphics.setStrokeStyle(0);
      }

   }

   public final void updateLayout() {
      int font = this.fontIndex;
      // -1 selects TextRenderer's default font for the one-line height only; the label height is
      // measured with fontIndex as given.
      if (font == -1) {
         font = TextRenderer.getDefaultFont();
      }

      // With an icon the height is the wrapped label height plus 4, otherwise one
      // line plus 10.
      this.height = this.icon != null ? TextRenderer.measureAsciiText(this.icon, this.fontIndex, 2, this.labelWidth) + 4 : fontMetrics[font][1] + 10;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Writes the code at the cursor and advances until the last byte, where later codes overwrite
    * that byte. Returns 0.
    */
   public final int getPadding(byte code) {
      this.buffer[this.cursor] = code;
      if (this.cursor < this.buffer.length - 1) {
         ++this.cursor;
      }

      return 0;
   }

   public final boolean isFocusable() {
      return this.active;
   }

   public final boolean isExpanded() {
      return false;
   }

   public final void onFocusLost() {
      this.cursorVisible = !this.cursorVisible;
   }

   public final void onKey(int key) {
      switch(key) {
      case 5:
         // Backspace restores underscores at the cursor and at the position before it, stepping
         // back unless already at 0.
         this.buffer[this.cursor] = 95;
         if (this.cursor > 0) {
            --this.cursor;
         }

         this.buffer[this.cursor] = 95;
      default:
         break;
      case 6:
         this.active = false;
         break;
      case 7:
         this.active = true;
      }

   }

   public final String getText() {
      // Only the bytes before the cursor count as text, e.g. after three entered codes the cursor
      // is 3 and getText returns three characters, whatever follows.
      char[] chars = new char[this.cursor];

      for(int i = 0; i < this.cursor; ++i) {
         chars[i] = (char)(this.buffer[i] & 255);
      }

      return TextRenderer.mapStringCodes(String.valueOf(chars));
   }

   public final void setText(String text) {
      // Writes each character's TextRenderer.charToCode value at the same index, up to the
      // buffer's length. Positions past the string's end keep what they held, and the cursor is
      // not moved.
      for(int i = 0; i < this.buffer.length; ++i) {
         if (i < text.length()) {
            char ch = text.charAt(i);
            byte code = TextRenderer.charToCode(ch);
            this.buffer[i] = code;
         }
      }

   }

   public final void setY(int y) {
      this.y = y;
   }

   public final void release() {
   }
}
