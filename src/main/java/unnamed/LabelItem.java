/*
 * Draws a row with a label followed by a bordered box that centers the text held in textData, and
 * adds a dotted frame around the label while selected. Its height comes from the font metrics of
 * its style, and every input callback does nothing, so the list's key and press forwarding leaves
 * it unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends BaseItem implements LangCodes
{
	/** Text drawn inside the box. */
	public byte[] textData;

	/** Label text drawn in front of the box. */
	public byte[] hintData;

	/**
	 * Row into LangCodes.metrics and the style passed to TextRenderer.
	 */
	public int style;

	/**
	 * Only state 0 draws the label and box; any other value draws only the selection frame.
	 */
	public int state = 0;
	public int availableWidth = 0;
	public int  labelOffset = 0;
	public int  lang;

	public LabelItem()
	{
	}

	public LabelItem(byte[] labelText, int left, int textStyle,
						int itemWidth, int labelOff, int language)
	{
		// Box text starts as an empty 256-byte buffer to be filled in later.
		textData       = new byte[256];
		hintData       = labelText;

		x              = left;
		style          = textStyle;
		width          = itemWidth;
		labelOffset    = labelOff;
		// The box width is the item width less the label width.
		availableWidth = itemWidth - labelOff;
		lang           = language;
	}

	public final void paint(Graphics g, int y)
	{
		g.setClip(0, 0, 240, 320);

		switch (state)
		{
			case 0:
			{
				if (hintData != null)
				{
					TextRenderer.drawParagraph(g, x, y, labelOffset, -1, -1, hintData, 0, -1, style, 2,
							lang, null, 0, -0x1000000);
				}

						int wrappedSize = TextRenderer.measureWrappedBytes(textData, 0, -1, style, 2, 0);
						// Centers the text in the box. With availableWidth 100 and wrapped text 40
						// wide, pad is 30.
						int pad = (availableWidth - wrappedSize) / 2;

						TextRenderer.drawParagraph(g, x + labelOffset + pad, y, width, -1, -1, textData, 0, -1, style, 2, 0, null, 0, -0x1000000);
						g.setColor(0xC8C8C8);
						g.setClip(0, 0, 240, 320);
						g.drawRect(x + labelOffset, y - 2, 
									availableWidth, LangCodes.metrics[style][1] + 4);

				break;
			}
		}

		if (selected)
		{
			int measuredH = 0;

			// Languages that isCjkIndex accepts are measured with the Unicode routine, all others
			// with the ASCII one.
			if (MainCanvas.getInstance().isCjkIndex(lang))
				measuredH = TextRenderer.measureUnicodeText(hintData, style, 2, labelOffset, lang);
			else
				measuredH = TextRenderer.measureAsciiText(hintData, style, 2, labelOffset);

			// The frame is never shorter than the box, which is the metrics column 1 value plus 4.
			if (measuredH < LangCodes.metrics[style][1] + 4) 
				measuredH = LangCodes.metrics[style][1] + 4;

			g.setColor(0x646464);
			g.setClip( 0,0,240,320);
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(x-2,y-2,labelOffset,measuredH);
			g.setStrokeStyle(Graphics.SOLID);
		}
	}

	public final void updateLayout()
	{
		int font;

		// A style of -1 takes the renderer's default font as the row into metrics.
		if ( (font = style) == -1)
			font = TextRenderer.getDefaultFont();

		// Height is the metrics column 1 value plus 10; a value of 16 gives 26.
		height = 10 + LangCodes.metrics[font][1];
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getPadding(byte value) 
	{
		return 0;
	}

	public final boolean isFocusable()
	{
		return false;
	}

	public final boolean isExpanded()
	{
		return false;
	}

	public final void onFocusLost()
	{
	}

	public final void onKey(int value)
	{
	}

	public final void setY(int value)
	{
		super.y = value;
	}

	public final void release()
	{
	}
}
