/*
 * Read-only text label whose height is its wrapped line count times the font's line height; it
 * paints a framed highlight when selected, and its editing methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Component implements Constants {

	public byte[] glyphs;
	public int fontIndex = -1;

	public TextLabel() {
		// empty constructor
	}

	public TextLabel(byte[] text, int x, int y, int fontIndex, boolean wrap, int maxWidth) {
		this.glyphs = text;
		this.x = x;
		this.fontIndex = fontIndex;
		this.wrap = wrap;
		this.maxWidth = maxWidth;
	}

	public final void draw(Graphics graphics, int y) {

		final int BORDER = 2;

		graphics.setClip(0, 0, 176, 220);

		if (this.selected) {
			graphics.setColor(100, 100, 100);
			graphics.fillRect(this.x - BORDER, y - BORDER, this.maxWidth, this.height + (BORDER * 2));
			graphics.setColor(0xD8B58D);
			graphics.fillRect(this.x + 1 - BORDER, y - 1, this.maxWidth - (BORDER), this.height + BORDER);
		}

		int font = this.fontIndex;

		// A fontIndex of -1 means Util's default font, here and in layout.
		if (font == -1) {
			font = Util.defaultFontIndex();
		}

		if (this.glyphs != null) {
			Util.drawText(graphics, this.glyphs, this.x + 0, y, this.maxWidth - 0, font, 2, 0);
		}
	}

	public final void layout() {

		int fontIdx = this.fontIndex;

		if (fontIdx == -1) {
			fontIdx = Util.defaultFontIndex();
		}

		// Without glyphs the height keeps its previous value.
		if (this.glyphs != null) {
			this.height = measureLines(fontIdx, 2);
		}
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * Each measureText call yields the signed amount lineX advances for the next wrapped line: 0
	 * ends the loop, a positive amount adds a line and continues, a negative one adds a final line
	 * and stops. Results 10 then -4 give two line heights.
	 */
	private int measureLines(int fontIndex, int anchor) {

		int lineHeight = 0;
		int lineX = 0;
		int lineWidth;

		// add one line height per wrapped line
		while ((lineWidth = Util.measureText(this.glyphs, null, lineX, -1, this.maxWidth, 
				fontIndex, anchor, 0)) != 0) {
			lineHeight += Constants.fontMetrics[fontIndex][1];
			lineX += Math.abs(lineWidth);

			if (lineWidth <= 0) {
				break;
			}
		}

		return lineHeight;
	}

	public final int appendByte(byte c) {
		return 0;
	}

	public final boolean isEditing() {
		return false;
	}

	public final boolean isReadOnly() {
		return false;
	}

	public final void toggleCursor() {
	}

	public final void handleKey(int keyCode) {
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void onShow() {
	}
}
