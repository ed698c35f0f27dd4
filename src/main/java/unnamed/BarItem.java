/*
 * Paints a non-selectable horizontal bar: a filled rectangle in color with its labels spaced
 * evenly across it. The labels are stored in frames as byte arrays, either encoded from strings by
 * TextRenderer.encodeBytes or taken from the MainCanvas string table by id. The bar's height comes
 * only from updateLayout, which reads the font's row of LangCodes.layoutTable, so updateLayout
 * must run before paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BarItem extends BaseItem implements LangCodes {
	public int index;
	public Vector frames = new Vector();
	public int color;

	public BarItem(String[] labels, int x, int y, int width, int fontIndex, int color) {
		this.x = x;
		this.fixedY = y;
		// y starts equal to fixedY until setY replaces it.
		this.y = y;
		this.width = width;
		this.index = fontIndex;
		this.selectable = false;
		this.spacedBelow = false;
		this.color = color;
		int count = labels.length;
		int i = 0;
		while (i < count) {
			String label = labels[i];
			// Plain string labels pass through encodeBytes; the id constructor below adds its
			// table entries unchanged.
			byte[] encoded = TextRenderer.encodeBytes(label.getBytes());
			this.frames.addElement(encoded);
			++i;
		}
	}

	public BarItem(int[] stringIds, int x, int y, int width, int fontIndex, int color) {
		this.x = x;
		this.fixedY = y;
		this.y = y;
		this.width = width;
		this.index = fontIndex;
		this.selectable = false;
		this.spacedBelow = false;
		this.color = color;
		int count = stringIds.length;
		int i = 0;
		while (i < count) {
			// The table's own array reference is added, so frames shares it with the string table.
			byte[] label = MainCanvas.getInstance().strings[stringIds[i]];
			this.frames.addElement(label);
			++i;
		}
	}

	public final void paint(Graphics graphics, int top) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(this.color);
		// The height is set by updateLayout.
		graphics.fillRect(this.x, top, this.width, this.height);
		int count = this.frames.size();
		// labels must not be empty, since a count of 0 divides by zero. With width 200 and 4 labels
		// they start at 0, 50, 100 and 150.
		int step = this.width / count;
		int i = 0;
		while (i < count) {
			// Each label is drawn at its column's left edge, measured from 0 rather than from x,
			// at the passed top rather than y.
			TextRenderer.drawText(graphics, 0 + step * i, top, (byte[])this.frames.elementAt(i), 0, -1, this.index, 2, false, 240, 0, null, 0, 0, -16777216);
			++i;
		}
	}

	public final void onKey(int key) {
	}

	public final boolean isFocusable() {
		return false;
	}

	public final boolean isExpanded() {
		return false;
	}

	public final void updateLayout() {
		// Height is column 1 of the font's layoutTable row plus 2; a value of 14 gives 16.
		this.height = LangCodes.layoutTable[this.index][1] + 2;
	}

	public final void onFocusLost() {
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void release() {
	}

	public final int getPadding(byte value) {
		return 0;
	}
}
