/*
 * Shows a labelled currency value held in a 12-byte buffer of character codes, with a filled label
 * box on the left and an outlined value box beside it. setAmount formats an amount given in
 * thousandths into the buffer. Key 7 starts editing: it pads the buffer back to 12 bytes and
 * places the cursor. getPadding then stores each entered code at the cursor, key 5 erases
 * backwards with spaces, and key 6 ends editing. onFocusLost toggles cursorVisible, which paint
 * reads to show or hide the cursor block while active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CurrencyField extends BaseItem implements LangCodes {
   /**
    * Holds raw character codes that paint passes through TextRenderer.encodeBytes. setAmount can
    * leave it shorter than 12 bytes until key 7 resizes it.
    */
   public byte[] buffer;
   /**
    * Rebuilt on each cursor paint and used only to measure where the cursor block goes.
    */
   public byte[] displayBuffer;
   private int fontIndex;
   private int labelWidth;
   private int valueX;
   private int valueWidth;
   private boolean active;
   private int cursor;
   private boolean cursorVisible;
   private String text;
   private byte[] label;

   public CurrencyField(int x, int y, int fontIndex, int width) {
      this.fontIndex = 4;
      this.labelWidth = 40;
      this.label = null;
      this.valueX = 0;
      this.valueWidth = 0;
      this.cursor = 0;
      this.cursorVisible = false;
      this.buffer = new byte[12];
      this.displayBuffer = new byte[12];
      this.active = false;
      // The value box starts 10 past the label box, e.g. x 10 and width 220 give valueX 60 and
      // valueWidth 160.
      this.valueX = x + this.labelWidth + 10;
      this.valueWidth = width - this.valueX;
      this.x = x;
      this.y = y;
      this.fixedY = y;
      this.fontIndex = fontIndex;
      this.width = width;
   }

   public final void paint(Graphics graphics, int top) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(252, 206, 4);
      graphics.fillRect(this.x, top, this.labelWidth, this.height);
      graphics.drawRect(this.valueX, top, this.valueWidth, this.height);
      graphics.setColor(100, 100, 100);
      graphics.drawRect(this.x, top, this.labelWidth, this.height);
      if (this.label != null) {
         int labelTextWidth = TextRenderer.measureWrappedBytes(this.label, 0, -1, this.fontIndex, 2, 0);
         // Centres the label in its box, e.g. a labelWidth of 40 and a text width of 24 give an
         // offset of 8.
         int offset = (this.labelWidth - labelTextWidth) / 2;
         TextRenderer.drawLines(graphics, this.label, this.x + offset, top + 1, this.width, this.fontIndex, 2, 0);
      }

      TextRenderer.drawLines(graphics, TextRenderer.encodeBytes(this.buffer), this.valueX + 3, top + 1, this.width, this.fontIndex, 2, 0);
      if (this.active & this.cursorVisible) {
         graphics.setClip(0, 0, 240, 320);
         this.displayBuffer = TextRenderer.encodeBytes(this.buffer);
         byte[] shown;
         int start;
         int end;
         // The cursor block goes after the width of the text before the cursor; at the buffer's
         // end the measurement stops one byte earlier.
         if (this.cursor == this.buffer.length) {
            shown = this.displayBuffer;
            start = 0;
            end = this.cursor - 1;
         } else {
            shown = this.displayBuffer;
            start = 0;
            end = this.cursor;
         }

         int cursorX = TextRenderer.measureWrappedBytes(shown, start, end, this.fontIndex, 2, 0);
         graphics.setColor(189, 167, 141);
         graphics.fillRect(this.valueX + cursorX + 2, top + 1, 7, fontMetrics[this.fontIndex][1] + 2);
      }

      if (this.selected) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(100, 100, 100);
         graphics.drawRect(this.x - 2, top - 2, this.width + 4, this.height + 4);
      }

   }

   public final void updateLayout() {
      // Height is the font's fontMetrics entry at index 1 plus 2, the same extent the cursor block
      // is drawn with.
      this.height = fontMetrics[this.fontIndex][1] + 2;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Stores one entered code at the cursor and moves right. At the last byte the cursor stays put,
    * so further codes overwrite that byte. Always returns 0.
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
         // Backspace blanks the byte at the cursor, steps back unless already at 0, and blanks
         // that byte too, then falls through to the default return.
         this.buffer[this.cursor] = 32;
         if (this.cursor > 0) {
            --this.cursor;
         }

         this.buffer[this.cursor] = 32;
      default:
         return;
      case 6:
         this.active = false;
         return;
      case 7:
         this.active = true;
         byte[] resized = new byte[12];
         int length;
         // Copies at most 12 bytes into a fresh 12-byte array, so a shorter buffer from setAmount
         // is padded with zeros and a longer one is cut.
         if ((length = this.buffer.length) > 0) {
            if (length > 12) {
               length = 12;
            }

            System.arraycopy(this.buffer, 0, resized, 0, length);
         }

         this.buffer = resized;
         // the cursor goes behind the last character that is not blank
         this.cursor = 11;

         // Takes one off 11 for every blank or zero byte in positions 0 to 10, e.g. "12,34"
         // followed by zeros has six such bytes and gives cursor 5, just after the 4.
         for(int i = 10; i >= 0; --i) {
            if (this.buffer[i] == 32 | this.buffer[i] == 0) {
               --this.cursor;
            }
         }

         if (this.cursor < 0) {
            this.cursor = 0;
         }
      }

   }

   public final void setY(int y) {
      this.y = y;
   }

   public final void setText(String text) {
      this.text = text;
      if (this.text != null && this.text.length() > 0) {
         int start = 0;
         // The label is the part of text before the first semicolon, while the text field keeps
         // the whole string.
         int separator = this.text.indexOf(";");
         this.label = TextRenderer.encodeBytes(this.text.substring(start, separator).getBytes());
      }

   }

   public final void setAmount(long amount) {
      // thousandths are shown as "whole,fraction" with two fraction digits at most
      long fraction = amount % 1000L;
      // The fraction's size is zero-padded to three digits, e.g. 12345 gives "12,34", 12005 gives
      // "12,00" and -12345 gives "-12,34".
      String whole = String.valueOf(amount / 1000L);
      String fractionText = String.valueOf(Math.abs(fraction) + 1000L).substring(1);
      if (fractionText.length() > 2) {
         fractionText = fractionText.substring(0, 2);
      }

      String result = new StringBuffer().append(whole).append(",").append(fractionText).toString();
      // Longer results are cut to 10 characters plus "..", e.g. 123456789012345 gives
      // "123456789012,34" (15 characters), which is shown as "1234567890..".
      if (result.length() > 12) {
         result = new StringBuffer().append(result.substring(0, 10)).append("..").toString();
      }

      // The buffer takes the string's bytes, so its length becomes the result's length, at most
      // 12.
      this.buffer = result.getBytes();
   }

   public final void release() {
   }
}
