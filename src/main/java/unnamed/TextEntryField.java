/*
 * Single-line text entry over a fixed byte buffer, with an optional caption to its left. The
 * buffer starts filled with 95 and ends in a 0; appendByte writes at the cursor, key 5 erases
 * backwards, and keys 6 and 7 leave and enter editing. While editing, draw shows a light fill and,
 * when the cursor is visible, a cursor block. getText returns only the bytes before the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextEntryField extends Component implements Constants {

	public int fontIndex;
	public byte[] text;
	public byte[] caption = null;
	public int indent = 0;
	public int width = 0;
	public int align;

	private int cursor = 0;
	private boolean cursorVisible = false;
	private boolean focused = false;

	public TextEntryField() {
		// empty constructor
	}

	/**
	 * textLength must be at least 1, since the last slot is set to 0. With a caption the box is
	 * the width minus the indent: 160 and 60 give 100.
	 */
	public TextEntryField(byte[] label, int x, int y, int fontIndex, int textLength, int width_param, int indent_param, int align_param) {

		this.x = x;
		this.y = y;
		this.anchorY = y;
		this.fontIndex = fontIndex;
		this.maxWidth = width_param;

		this.text = new byte[textLength];
		for (int i = 0; i < this.text.length; i++) {
			this.text[i] = 95;
		}
		this.text[textLength - 1] = 0;

		this.cursor = 0;
		this.caption = label;
		this.indent = indent_param;

		if (this.caption != null) {
			this.width = width_param - indent_param;
		} else {
			this.width = this.maxWidth;
		}

		this.align = align_param;
	}

	public final void draw(Graphics graphics, int offsetY) {

		int x = this.x;
		int y = offsetY;

		// draw label
		if (this.caption != null) {
			Util.drawText(graphics, this.x, y, this.maxWidth, -1, -1, 
				this.caption, 0, -1, this.fontIndex, 2, this.align, null, 0, 0xFF000000);
		}

		x += this.indent;

		// draw text input
		if (this.focused) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(230, 230, 230);
			graphics.fillRect(x + 1, y - 2, this.width - 2, Constants.fontMetrics[this.fontIndex][1] + 2);

			if (this.cursorVisible) {

				int cursorOffset = 0;
				graphics.setClip(0, 0, 176, 220);

				if (this.cursor == this.text.length) {
					cursorOffset = Util.measureText(this.text, 0, this.cursor - 1, 4, 2, 0);
				} else {
					cursorOffset = Util.measureText(this.text, 0, this.cursor, 4, 2, 0);
				}

				graphics.setColor(189, 167, 141);
				graphics.fillRect(x + cursorOffset + 3, y, 9, Constants.fontMetrics[4][1] + 1);
			}
		}

		Util.drawText(graphics, this.text, x + 4, y, this.width, this.fontIndex, 2, 0);

		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0xC8C8C8);

		graphics.drawRect(this.x + this.indent, y - 2, this.width, Constants.fontMetrics[this.fontIndex][1] + 4);

		if (this.selected) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0x646464);
			// The selection frame is dotted; the stroke goes back to SOLID afterwards so later
			// drawing is not dotted.
			graphics.setStrokeStyle(Graphics.DOTTED);

			if (this.indent > 0) {
				// With an indent the frame surrounds the caption, whose height is measured wrapped
				// to the indent width.
				int labelHeight = Util.measureText(this.caption, this.fontIndex, 2, this.indent);
				graphics.drawRect(this.x - 2, y - 2, this.indent, labelHeight + 4);
			} else {
				graphics.drawRect(this.x, y - 2, this.width, Constants.fontMetrics[this.fontIndex][1] + 4);
			}

			graphics.setStrokeStyle(Graphics.SOLID);
		}
	}

	public final void layout() {

		int fontIdx = this.fontIndex;
		if (fontIdx == -1) {
			fontIdx = Util.defaultFontIndex();
		}

		if (this.caption != null) {
			// A caption's wrapped height plus 4 sets the height; without one it is a line height
			// plus 10.
			this.height = Util.measureText(this.caption, this.fontIndex, 2, this.indent) + 4;
		} else {
			this.height = Constants.fontMetrics[fontIdx][1] + 10;
		}
	}

	public final int getHeight() {
		return this.height;
	}

	public final int appendByte(byte c) {
		// The cursor stops on the last slot, which held the 0, so later bytes keep overwriting it.
		this.text[this.cursor] = c;
		if (this.cursor < this.text.length - 1) {
			this.cursor++;
		}
		return 0;
	}

	public final boolean isEditing() {
		return this.focused;
	}

	public final boolean isReadOnly() {
		return false;
	}

	public final void toggleCursor() {
		this.cursorVisible = !this.cursorVisible;
	}

	public final void handleKey(int keyCode) {

		switch (keyCode) {

			case 5: {
				// delete character and move cursor back
				this.text[this.cursor] = 95;
				if (this.cursor > 0) {
					this.cursor--;
				}
				this.text[this.cursor] = 95;
				break;
			}

			case 6: {
				this.focused = false;
				break;
			}
			
			case 7: {
				this.focused = true;
				break;
			}
		}
	}

	public final String getText() {
		// Only bytes before the cursor count, read as unsigned 0 to 255 before Util.convert.
		char[] chars = new char[this.cursor];

		for (int i = 0; i < this.cursor; i++) {
			chars[i] = (char)(this.text[i] & 0xFF);
		}

		String result = String.valueOf(chars);
		result = Util.convert(result);

		return result;
	}

	public final void setText(String value) {
		char c;

		// value must be non-null; the shorter of the two lengths is copied, and later slots and
		// the cursor stay as they are, so getText still ends at the old cursor.
		for (int i = 0; i < this.text.length; i++) {
			if (i < value.length()) {
				c = value.charAt(i);
				this.text[i] = Util.encodeChar(c);
			}
		}
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void onShow() {
	}
}
