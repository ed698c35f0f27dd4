/*
 * Draws a one-line horizontal bar of text items with one item selected, lays the items out left to
 * right, and lets the caller move the selection with wrap-around. addItem, selectNext and
 * selectPrevious each rerun layoutItems, which stores every item's x position and drawn width in
 * itemBounds, and paint then reads those bounds. The bar height is set only by updateLayout, so it
 * must run before paint or getHeight give a useful value.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CarouselBar extends BaseItem implements LangCodes
{
  public int styleIndex;
  public int fontSize;
  public Vector items = new Vector();
  /**
   * Row i holds item i's left x in [0] and its drawn width in [1]; layoutItems replaces the array
   * once there are more items than rows.
   */
  public int[][] itemBounds = new int[3][3];
  public int selectedIndex = 0;

  public CarouselBar( int pSideGap, int pFill, int pWidth, int pStyle, int pSize )
  {
    // intialize common data
    x = pSideGap;
    width = pWidth;
    fixedY = pFill;
    y = pFill;

    styleIndex = pStyle;
    fontSize = pSize;

    selectable = false;

    layoutItems();
  }

  public void addItem( byte[] pText )
  {
  	pText = TextRenderer.encodeBytes( pText );

    items.addElement( pText );

    layoutItems();
  }

  public void paint( Graphics g, int pTop )
  {
    // clean bar
    g.setClip( 0, 0, 240, 320 );

    g.setColor( 0xFCCE04 );
    // The bar height is set by updateLayout from the style's size table plus 2.
    g.fillRect( x, pTop, width, height );
    g.setColor( 0x000000 );
    g.drawRect( x, pTop, width, height );

    // draw content
    int size = items.size();

    for ( int i = 0; i < size; i++ )
    {
      byte[] blah = (byte[]) items.elementAt( i );

      // The selected item is drawn whole in fontSize, while the others are drawn by style and cut
      // to the width layoutItems allowed them.
      if ( selectedIndex == i )
        TextRenderer.drawText( g, itemBounds[i][0], pTop+1,
                       blah, 0, -1, fontSize, 2, false,
                       240, 0, null, 0, 0, 0xFF000000 );
      else
      {
        int height = LangCodes.sizeTable[ styleIndex ][4];

        TextRenderer.drawStyledLine( g, itemBounds[i][0], pTop+1,
                       blah, itemBounds[i][1], styleIndex, 0, null, 0, height );
      }
    }

    // draw separators
    g.setClip( 0, 0, 240, 320 );
    g.setColor( 255, 255, 255 );

    // Each separator sits in the 5-pixel gap layoutItems leaves before item i, 4 pixels left of
    // its start; the height used here is the field, since the local in the loop above is out of
    // scope.
    for ( int i = 1; i < size; i++ )
      g.drawLine( itemBounds[i][0] - 4, pTop+1,
                  itemBounds[i][0] - 4, pTop+height-2 );
  }

  public void updateLayout()
  {
    height = LangCodes.sizeTable[styleIndex][1] + 2;
  }

  public int getHeight()
  {
    return height;
  }

  public boolean isFocusable()
  {
    return false;
  }

  public boolean isExpanded()
  {
    return false;
  }

  public void onFocusLost(){}

  public void onKey( int key ){}

  public void release(){}

  public int getPadding( byte pEdge )
  {
    return 0;
  }

  public void layoutItems()
  {
    int size = items.size();

    if ( itemBounds.length < size )
      itemBounds = new int[size][2];

    int selectedWidth = 0;
    int normalWidth = 0;
    int h = 0;

    for ( int i = 0; i < size; i++ )
    {
      byte[] blah = (byte[]) items.elementAt( i );

      itemBounds[i][1] = TextRenderer.measureWrappedBytes
                         ( blah, 0, -1, fontSize, 2, 0 );

      if ( selectedIndex == i )
      {
        selectedWidth += TextRenderer.measureWrappedBytes
                         ( blah, 0, -1, fontSize, 2, 0 );

      }
      else
      {
        normalWidth += TextRenderer.measureWrappedBytes
                       ( blah, 0, -1, styleIndex, 2, 0 );
      }
    }

    int start = x + 2;
    // Example: with x 2, width 206, three items and a selected width of 60, start is 4 and
    // spaceLeft is 206 - 60 - 10 - 8 = 128; if the items overflow, each unselected item gets 128 /
    // 2 = 64.
    int spaceLeft = width - selectedWidth - ( size - 1 ) * 5 - start * 2;

    // not enough room: share the rest among the unselected items
    if ( normalWidth + selectedWidth > width - start * 2 && size > 1 )
      spaceLeft /= size - 1;

    for ( int i = 0; i < size; i++ )
    {
      items.elementAt( i );

      itemBounds[i][0] = start;

      if ( selectedIndex == i )
      {
        start += selectedWidth;
      }
      else
      {
        int width = itemBounds[i][1];

        // An unselected item wider than its share is clipped to spaceLeft, so paint draws it cut
        // short.
        if ( width < spaceLeft )
          start += width;
        else
        {
          start += spaceLeft;
          itemBounds[i][1] = spaceLeft;
        }
      }

      start += 5;
    }
  }

  public void selectNext()
  {
    selectedIndex++;

    if ( selectedIndex >= items.size() )
      selectedIndex = 0;

    layoutItems();
  }

  public void selectPrevious()
  {
    selectedIndex--;

    // With no items, selectedIndex ends at -1 here, while selectNext ends at 0.
    if ( selectedIndex < 0 )
      selectedIndex = items.size() - 1;

    layoutItems();
  }

  public void setY( int pTop )
  {
    y = pTop;
  }
}
