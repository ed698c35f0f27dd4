/*
 * Keeps a vertical list of BaseItem rows, lays them out top to bottom, and paints the part inside
 * a scrolled viewport into an off-screen image. layoutItems assigns y values and contentHeight,
 * which the scroll, selection and paint methods read later, so it has to run after items are added
 * or resized. Selection lives in each item's selected flag; the move methods pick the target by
 * selectable position and then adjust scrollOffset so it shows. The key and press calls forward to
 * the first selected item by raw index.
 */
package unnamed;

import java.util.Vector;

/**
 * Rows are stacked top to bottom. Positions count only selectable items and are zero-based, while
 * getItemY, getItemHeight and the selected-item calls use raw vector indices.
 */
public final class ItemListView  implements LangCodes
{
	/**
	 * BaseItem rows in display order; the index here is the raw index the item getters take.
	 */
	private Vector items;

	/** Current scroll offset in pixels. */
	public int scrollOffset;

	/** Viewport width in pixels. */
	public int width;

	/** Viewport height in pixels. */
	public int height;

	/**
	 * Off-screen image the rows are drawn into; graphics draws on it and is replaced whenever
	 * resize makes a new image.
	 */
	public javax.microedition.lcdui.Image buffer; 
	public javax.microedition.lcdui.Graphics 	  graphics;
	/**
	 * Set only by layoutItems and includes the start offset, so it can differ from getTotalHeight
	 * by that amount.
	 */
	public int contentHeight;

	/**
	 * Start y last passed to layoutItems, reused by relayout; it stays -1 until the first layout.
	 */
	private int layoutStartY = -1;

	public boolean scrollbarVisible = true;
	/**
	 * Width of the scrollbar thumb; the outline is always drawn 4 wide at width - 5, whatever this
	 * holds.
	 */
	public int scrollbarWidth = 4;

	public int backgroundColor = 0xFFFFFF;


	/**
	 * No buffer is made here, so graphics stays null until resize creates one.
	 */
	public ItemListView()
	{
		items = new Vector();
	}

	public ItemListView(int width, int height)
	{
		this.width = width;
		this.height = height;
		items = new Vector();
		buffer = javax.microedition.lcdui.Image.createImage(width, height);

		graphics = buffer.getGraphics();
		graphics.setColor(255,255,255);
		graphics.fillRect(0,0,width,height);
	}

	public final void resize(int newHeight)
	{	
		height = newHeight;
		// Drops the old image before allocating the new one so both need not be held at once.
		buffer = null;

		TextRenderer.collectGarbage();

		buffer = javax.microedition.lcdui.Image.createImage(width,height);
		graphics = buffer.getGraphics();
		// Fills the new buffer blue; paint overwrites it with backgroundColor on the next frame.
		graphics.setColor(0,0,200);
		graphics.fillRect(0,0,width,height);
	}

	public final void paintBackground()
	{
		graphics.setClip( 0,0,width,height);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0,0,width,height);
	}

	public final int addItem(BaseItem children)
	{
		int ret = -1;
		if (items != null)
		{
			items.addElement(children);
			// Returns the size after adding, which is the new item's raw index plus one.
			ret = items.size();
		}

		return ret;
	}

	public final BaseItem getItem(int value)
	{
		BaseItem ret = null;

		if (items != null && value < items.size()) 
			ret = (BaseItem)items.elementAt(value);

		return ret;
	}

	public final void clearItems()
	{
		if (items != null) items.removeAllElements();
	}

	public final int relayout()
	{
		// Lays out again from the remembered start y, or from -1 if layoutItems was never called.
		return layoutItems(layoutStartY);
	}

	public final int layoutItems(int startY)
	{
		if (items == null) return -1;

		layoutStartY = startY;
		int currentY  = startY;
		int size 	  = items.size();

		BaseItem child = null;

		for (int i = 0; i < size; i++)
		{
			child = (BaseItem)items.elementAt(i);
			child.updateLayout();

			// spacedBelow items add cellColumns of spacing below them. For example, heights 20 and 30,
			// both spaced, with spacing 2 and start 0 give y values 0 and 22 and a content height
			// of 54.
			currentY += (child.spacedBelow) ? 
					(child.getHeight() + (MainCanvas.getInstance()).cellColumns)
					: // <- spacing
					(child.getHeight());

			// Only items with a negative fixedY get their y reassigned. Other items keep
			// their current y.
			if (child.fixedY < 0) child.setY(startY);

			startY = currentY;
		}

		// Content height includes the start offset and the spacing after the last spaced item.
		contentHeight    = currentY;
		// The scrollbar shows only while the laid-out content is taller than the viewport.
		scrollbarVisible = contentHeight > height;

		return 0;
	}

	public final int getItemCount()
	{
		return (items != null) ? items.size() : -1;
	}

	public final int indexOfSelectedVisible()
	{
		int index 			= -1;
		int n 		  		= 0;
		BaseItem 	  		  item	   = null;

		if (items != null)
		{
			int size = items.size();

			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (item.selectable) n++;

				if (item.selected)
				{
					index = n;
					break;
				}
			}
		}

		// Gives the zero-based position among selectable items. With no selection, n is never stored
		// and the result is -2, so callers test for >= 0 or > 0.
		return index - 1;
	}

	/**
	 * Raw vector index of the first item with its selected flag set, or -1 when none is.
	 */
	private int findSelectedItem()
	{
		BaseItem item = null;
		int i    	= 0;
		int count 	= -1;

		if (items != null)
		{
			int size = items.size();

			for (; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (!item.selected) continue;
				count = i; break;
			}
		}
		else
		{
			count = -1;
		}

		return count;
	}

	/**
	 * True when at least index + 1 selectable items exist; a negative index gives false.
	 */
	private boolean isItemVisible(int index)
	{
		boolean ret = false;
		int n 		= 0;
		BaseItem item = null;
		int size;

		if (items != null)
		{
			size = items.size();

			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (item.selectable) n++;

				if (n == index + 1)
				{
					ret = item.selectable;
					break;
				}
			}
		}

		return ret;
	}

	private void clearSelection()
	{
		int size;
		int index = 0;

		if ( (index = indexOfSelectedVisible()) >= 0)
		{
			BaseItem 	  selected = (BaseItem)items.elementAt(index);
			selected.selected = false;
		}

		if (items != null)
		{
			size = items.size();

			BaseItem item;

			// Clears the flag on every item, so none stays selected after this returns.
			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				item.selected = false;
			}
		}
	}

	/**
	 * If fewer than index + 1 selectable items exist, the loop ends without a match and nothing
	 * stays selected.
	 */
	public final void selectItem(int index)
	{
		clearSelection();

		int size = items.size();
		int n 	 = 0;
		BaseItem item;

		for (int i = 0; i < size; i++)
		{
			item = (BaseItem)items.elementAt(i);
			if (item.selectable) n++;

			if (n == index + 1)
			{
				BaseItem child = (BaseItem)items.elementAt(i);
				child.selected = true;
				break;
			}
		}
	}

	public final void scrollToItem(int index)
	{
		int size;
		int n = 0;
		BaseItem item;

		if (items != null)
		{
			size = items.size();

			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (item.selectable) n++;
				if (n != index + 1) continue;

				// Only scrolls down: the item's bottom ends 2 px above the viewport bottom. With
				// height 280, y 300 and item height 20, the offset becomes 42, so the view ends at
				// 322.
				if (item.y + item.height > scrollOffset + height)
				{
					scrollOffset = (item.y - (height - item.height)) + 2;
					break;
				}
				break;
			}
		}
	}

	private void scrollNearItem(int index)
	{
		int size;
		int n = 0;
		BaseItem item;

		if (items != null)
		{
			size = items.size();

			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (item.selectable) n++;
				if (n != index + 1) continue;

				// Only scrolls up, putting the item's top 5 px below the viewport top; an item at
				// y 3 gives -2, clamped to 0.
				if (item.y <= scrollOffset) scrollOffset = item.y - 5;
				if (scrollOffset < 0)	
				{
					scrollOffset = 0;
					break;
				}

				break;
			}
		}
	}

	public final void centerItem(int index)
	{
		int n 	   = 0;
		int size   = 0;
		// This local shadows the viewport height field; it holds the summed item heights, while
		// this.height is the viewport.
		int height = getTotalHeight();

		BaseItem item;

		if (items != null)
		{
			size = items.size();

			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (item.selectable) n++;
				if (n != index + 1) continue;

				// Puts the item's top at mid-viewport, then clamps. With a 100 px viewport, total
				// 300 and y 280, the offset is 230, which would show past the end, so it becomes
				// 200.
				scrollOffset = (item.y - (this.height / 2));
				if (scrollOffset < 0) scrollOffset = 0;

				if ( (item.y + item.height) < this.height) scrollOffset = 0;

				if ( (height < scrollOffset + this.height) & 
						(height > this.height) )
				{
					scrollOffset = height - this.height;
				}
				break;
			}
		}
	}

	public final int getItemY(int index)
	{
		int ret           = 0;
		BaseItem item = null;

		if (items != null && (item = (BaseItem)items.elementAt(index)) != null) 
			ret = item.y;

		return ret;
	}

	public final int getItemHeight(int index)
	{
		int ret           = 0;
		BaseItem item = null;

		if (items != null && (item = (BaseItem)items.elementAt(index)) != null) 
			ret = item.height;

		return ret;
	}

	/**
	 * Sums heights plus spacing the same way layoutItems does, but without the start offset and
	 * without calling updateLayout.
	 */
	private int getTotalHeight()
	{
		int ret = 0;
		BaseItem child;

		if (items != null)
		{
			int size = items.size();
			for (int i = 0; i < size; i++)
			{
				child = (BaseItem)items.elementAt(i);

				ret += (child.spacedBelow) ? 
						(child.getHeight() + (MainCanvas.getInstance()).cellColumns)
						: // <- spacing
						(child.getHeight());
			}
		}

		return ret;
	}

	public final void selectFirstOnScreen()
	{
		BaseItem item;

		if (items != null)
		{
			int size = items.size();

			// Clear
			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				item.selected = false;
			}

			// Set
			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				// Compares against the viewport height without adding scrollOffset, so the chosen
				// item is the first selectable one whose bottom lies within the first screen of
				// content.
				if ((item.selectable) & (item.y + item.height < height))
				{
					item.selected=true;
					break;
				}
			}
		}
	}

	/**
	 * Moves to the previous selectable item and scrolls it near the top. At position 0 or with no
	 * selection, it scrolls up 10 px and drops the selection unless the first selectable item lies
	 * fully inside the viewport.
	 */
	public final void moveSelectionUp()
	{
		int index = 0;

		if ( (index = indexOfSelectedVisible()) > 0)
		{
			if (isItemVisible(index-1))
			{
				selectItem(index-1);
				scrollNearItem(index-1);
				return;
			}

			scrollOffset -= 10;
			if (scrollOffset < 0) scrollOffset = 0;
		}
		else
		{
			if (!(isItemInView(index))) clearSelection();

			scrollOffset -= 10;
			if (scrollOffset < 0) scrollOffset = 0;
		}
	}

	public final void moveSelectionDown()
	{
		int index = 0;

		if ( (index = indexOfSelectedVisible()) >= 0)
		{
			if (isItemVisible(index+1))
			{
				selectItem(index + 1);
				scrollToItem(index+1);

				return;
			}

			// Stops once the viewport bottom reaches the content end less one spacing step, so the
			// view does not scroll into the trailing gap.
			if ( (scrollOffset + this.height) >= 
					(contentHeight - (MainCanvas.getInstance()).cellColumns) )
			{
				return;
			}

			// Past the last selectable item, it scrolls 20 px, marks the lowest selectable item
			// now showing and scrolls so its bottom fits.
			scrollOffset += 20;
			if (!(selectLastInView())) return;

			scrollToItem( indexOfSelectedVisible() );
		}
		else
		{
			if ((scrollOffset + this.height) >= contentHeight) return;

			// With no selection, it scrolls 13 px and selects the lowest selectable item whose top
			// is inside the viewport.
			scrollOffset += 13;
			if (!(selectLastInView())) return;

			scrollToItem( indexOfSelectedVisible() );
		}
	}

	private boolean selectLastInView()
	{
		boolean ret = false;
		int     size;

		if (items != null)
		{
			size = items.size();
			BaseItem item;

			// Scans backwards, so the selected item is the lowest selectable one whose top is above
			// the viewport's bottom edge.
			for (int i = size-1; i >= 0; i--)
			{
				item = (BaseItem)items.elementAt(i);

				if ((item.selectable) && (item.y < scrollOffset + height))
				{
					item.selected = true;
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * True only when the item lies strictly inside the viewport, with its top below scrollOffset
	 * and its bottom above the viewport bottom.
	 */
	private boolean isItemInView(int index)
	{
		int  		  n   	 = 0;
		int  		  size;
		boolean 	  ret	 = false;
		BaseItem item;

		if (items != null)
		{
			size = items.size();

			for (int i = 0; i < size; i++)
			{
				item = (BaseItem)items.elementAt(i);
				if (item.selectable) n++;

				if ( (n == index+1) && (item.y > scrollOffset) & 
						(item.y + item.height < scrollOffset + height) )
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	public final void paint()
	{
		paintBackground();

		BaseItem item;
		int cnt = getItemCount();

		for (int i = 0; i < cnt; i++)
		{
			item = getItem(i);
			// Items that overlap the viewport are drawn at their y less scrollOffset; the rest are
			// told to release.
			if ( (item.y+item.height > scrollOffset) & (item.y < scrollOffset + height) )
			{
				item.paint(graphics, item.y - scrollOffset);
			}
			else
			{
				item.release();
			}
		}

		if (scrollbarVisible)
		{
			graphics.setClip(0,0,240,320);
			graphics.setColor(100,100,100);
			graphics.drawRect(width-5,0,
					4,height-1);


			int thumbY = 0;
			int scrollSize;

			if ( (scrollSize = contentHeight - height) > 0 )
			{
				// The 10 px thumb moves in proportion to the scroll offset. With height 200,
				// content 600 and offset 200, thumbY = 200 * 190 / 400 = 95.
				thumbY = scrollOffset * (height - 10) / scrollSize;
			}

			// Keeps the whole thumb inside the viewport even when scrollOffset runs past the
			// content end.
			if (thumbY  + 10 > height) thumbY = height - 10;

			graphics.fillRect(width-scrollbarWidth, thumbY, 
					scrollbarWidth, 10);

		}
	}

	public final void dispatchKey(byte keyCode)
	{
		int index = 0;
		BaseItem item  = null;

		// The key goes to the selected item's getPadding, and its return value is ignored.
		if ( (index = findSelectedItem()) >= 0)
			(item = (BaseItem)items.elementAt(index)).getPadding(keyCode);
	}

	public final boolean activateSelected()
	{
		int  index 		 = 0;
		boolean result   = false;

		if ( (index = findSelectedItem()) >= 0)
			result = (((BaseItem)items.elementAt(index))).isFocusable();

		return result;
	}

	public final boolean selectedItemHandled()
	{
		int index 			 = 0;
		boolean result = false;

		if ( (index = findSelectedItem()) >= 0)
			result = (((BaseItem)items.elementAt(index))).isExpanded();

		return result;
	}

	public final void pressSelected(int x, int y)
	{
		int index = 0;

		// The x and y arguments are not used; only the first selected item's onFocusLost runs.
		if ( (index = findSelectedItem()) >= 0)
			(((BaseItem)items.elementAt(index))).onFocusLost();
	}

	public final void notifySelected(int value)
	{
		int index;

		if ( (index = findSelectedItem()) >= 0)
			(((BaseItem)items.elementAt(index))).onKey(value);
	}

	public final void resetBackground()
	{
		backgroundColor = 0xFFFFFF;
	}
}
