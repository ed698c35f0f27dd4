/*
 * Shows a labelled amount: a filled 40-pixel label box, then an outlined field holding up to 12
 * bytes of text, with a cursor block while focused and visible. setSource supplies the label and
 * setAmount formats a value in thousandths into the text. Key 7 starts editing by copying the text
 * into a fresh 12-byte buffer, which appendByte and key 5 then change at the cursor. layout must
 * run before draw, since the boxes and the cursor block use the height it sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AmountField extends Component implements Constants {

	private int fontIndex = 4;
	private int labelWidth = 40;
	private int fieldX = 0;
	private int fieldWidth = 0;
	private int cursor = 0;
	private boolean cursorVisible = false;
	private String rawValue;
	private byte[] label = null;
	public byte[] text = new byte[12];
	public byte[] displayText = new byte[12];
	private boolean focused = false;

	/**
	 * The field starts 10 pixels after the label box, and its width is the given width minus that
	 * absolute x; for x 5 and width 170, fieldX is 55 and fieldWidth 115.
	 */
	public AmountField(int x, int y, int fontIndex, int width) {

		this.fieldX = x + this.labelWidth + 10;
		this.fieldWidth = width - this.fieldX;

		this.x = x;
		this.y = y;
		this.anchorY = y;
		this.fontIndex = fontIndex;
		this.maxWidth = width;
	}

	public final void draw(Graphics graphics, int y) {

		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(252, 206, 4);
		graphics.fillRect(this.x, y, this.labelWidth, this.height);
		graphics.drawRect(this.fieldX, y, this.fieldWidth, this.height);
		graphics.setColor(100, 100, 100);
		graphics.drawRect(this.x, y, this.labelWidth, this.height);

		if (this.label != null) {

			int labelWidth = Util.measureText(this.label, 0, -1, this.fontIndex, 2, 0);
			// Centres the label in the box: a 24-pixel label gets an offset of (40 - 24) / 2 = 8.
			int tmp = (this.labelWidth - labelWidth) / 2;

			Util.drawText(graphics, this.label, this.x + tmp, y + 1,
				this.maxWidth, this.fontIndex, 2, 0);
		}

		Util.drawText(graphics, Util.convert(this.text), this.fieldX + 3, y + 1,
			this.maxWidth, this.fontIndex, 2, 0);

		if (this.focused & this.cursorVisible) {

			int cursorX = 0;
			graphics.setClip(0, 0, 176, 220);
			
			this.displayText = Util.convert(this.text);

			if (this.cursor == this.text.length) {
				cursorX = Util.measureText(this.displayText, 0, this.cursor - 1, this.fontIndex, 2, 0);
			} else {
				cursorX = Util.measureText(this.displayText, 0, this.cursor, this.fontIndex, 2, 0);
			}

			graphics.setColor(189, 167, 141);
			graphics.fillRect(this.fieldX + cursorX + 2, y + 1, 7,
				Constants.fontMetrics[this.fontIndex][1] + 2);
		}

		if (this.selected) {
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(100, 100, 100);
			graphics.drawRect(this.x - 2, y - 2, this.maxWidth + 4, this.height + 4);
		}
	}

	public final void layout() {
		this.height = Constants.fontMetrics[this.fontIndex][1] + 2;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * Writes at the cursor and advances, except on the last slot, so later bytes keep overwriting
	 * that slot; the result is always 0.
	 */
	public final int appendByte(byte c) {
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

			// Clears the cursor slot to 32, steps back, and clears that slot too; at position 0
			// only slot 0 changes.
			case 5: {
				this.text[this.cursor] = 32;
				if (this.cursor > 0) {
					this.cursor--;
				}
				this.text[this.cursor] = 32;
				break;
			}

			case 6: {
				this.focused = false;
				break;
			}

			case 7: {
				this.focused = true;

				// Text longer than 12 bytes is cut to 12, and shorter text, such as setAmount
				// leaves, is padded with zero bytes.
				byte[] buffer = new byte[12];
				int length = this.text.length;

				if (length > 0) {
					if (length > 12) {
						length = 12;
					}
					System.arraycopy(this.text, 0, buffer, 0, length);
				}

				this.text = buffer;
				this.cursor = 12 - 1;

				// move the cursor back over trailing blanks
				for (int i = 12 - 2; i >= 0; i--) {

					// Each byte 32 or 0 in slots 0 to 10 moves the cursor back one; for "12,34"
					// slots 5 to 10 are zero, so the cursor goes from 11 to 5.
					if (this.text[i] == 32 | this.text[i] == 0) {
						this.cursor--;
					}
				}

				if (this.cursor < 0) {
					this.cursor = 0;
				}

				break;
			}
		}
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void setSource(String value) {
		this.rawValue = value;
		parseLabel();
	}

	private void parseLabel() {
		
		String result = "";

		if (this.rawValue != null && this.rawValue.length() > 0) {

			int start = 0;
			int end = start;
			end = this.rawValue.indexOf(";");
			// Keeps the text before the first ';', so "Total;x" gives "Total". A non-empty value
			// needs a ';', since indexOf gives -1 and substring(0, -1) throws; a null or empty
			// value keeps the previous label.
			result = this.rawValue.substring(start, end);
			this.label = Util.convert(result.getBytes());
		}
	}

	/**
	 * The amount is in thousandths, and the fraction is the remainder's size zero-padded to three
	 * digits, of which two are kept. 12345 gives "12,34"; 12005 gives "12,00"; -12345 gives "-12,34".
	 */
	public final void setAmount(long amount) {

		long balance = amount % 1000;
		long balanceInt = amount / 1000;

		String result = String.valueOf(balanceInt);
		// Adding 1000 gives a four-digit string whose last three digits are the padded remainder:
		// 5 becomes "1005", then "005".
		String fraction = String.valueOf(Math.abs(balance) + 1000).substring(1);

		if (fraction.length() > 2) {
			fraction = fraction.substring(0, 2);
		}

		result = result + "," + fraction;

		// A result over 12 characters keeps 10 and gains "..", so 13 characters become 12.
		if (result.length() > 12) {
			result = result.substring(0, 10) + "..";
		}

		this.text = result.getBytes();
	}

	public final void onShow() {
	}
}
