/*
 * A drop-down choice field for an ItemListView, made of a label in the left indent, a box showing
 * the current choice, and a nested ItemListView of ChoiceItems that opens below the box. addChoice
 * appends to the nested list and to choices in step, so list position i pairs with the caller's
 * value at choices index i. getSelectedValue and indexOfChoice translate between those positions
 * and values. Key ids 5 and 7 toggle the open state and ask the owner to relayout, because
 * updateLayout adds the nested list's height only while expanded. Ids 1 and 3 move the nested
 * selection only while it is open, and id 6 closes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExpandableItem extends BaseItem implements LangCodes {
    
    public Vector choices;
    
    public ItemListView subList;
    
    public boolean expanded = false;
    
    public int fontIndex;
    
    public byte[] iconData = null;
    
    public int indent = 0;
    
    public int innerWidth = 0;
    
    public int textHeight = 0;
    
    public int lang;
    
    /*
     * Constructor.
     * 
     * 
     */
    
    public ExpandableItem() {
    }
    
    public ExpandableItem(ItemListView parent, int left, int top, int maxWidth, int listHeight, int font, byte[] iconData, int indent, int lang) {
        x = left;
        y = top;
        width = maxWidth;
        fontIndex = font;
        choices = new Vector();
        this.iconData = iconData;
        this.indent = indent;
        // The box starts after indent pixels, which hold the iconData label. Example: width 200,
        // indent 60 gives a 140 px box.
        innerWidth = width - indent;
        owner = parent;
        
        // The nested list is as wide as the box and listHeight tall; it is laid out and given a
        // first selection while still empty.
        subList = new ItemListView(innerWidth, listHeight);
        
        subList.layoutItems(2);
        subList.selectFirstOnScreen();
        
        this.lang = lang;
    }
    
    /*
     * Loads a choice into the list.
     * 
     * 
     */
    
    public final int addChoice(byte[] text, int choiceIndex) {
        /*
         * Add choice element.
         * 
         */
        choices.addElement(new Integer(choiceIndex));
        
        /*
         * Add item into list.
         * 
         */
        subList.addItem(new ChoiceItem(text, 2, -1, 4, true, innerWidth - 7, lang));
        subList.layoutItems(2);
        subList.selectFirstOnScreen();
        
        /*
         * Grow the list to its content while the content stays small.
         * 
         */
        if (subList.height < subList.contentHeight && subList.contentHeight < 60)
            subList.resize(subList.contentHeight);
        
        // Returns the new item's position in the nested list, which is also its index in choices;
        // the third call returns 2.
        return subList.getItemCount() - 1;
    }
    
    /*
     * Rendering.
     * 
     * 
     */
    
    public final void paint(Graphics g, int y) {
        /*
         * Reset clip.
         * 
         */
        g.setClip(0, 0, 240, 320);
        g.setColor(200, 200, 200);
        // A font index of -1 selects the renderer's default font; the rest of paint uses this
        // local and draws at the y argument rather than the field.
        int fontIndex = this.fontIndex == -1 ? TextRenderer.getDefaultFont() : this.fontIndex;
        
        int X = x + indent;
        // The box height is the font's fontTable entry 1 plus 4 px, the same value updateLayout
        // starts from.
        int H = LangCodes.fontTable[fontIndex][1] + 4;
        
        /*
         * Render box outline.
         * 
         */
        g.drawRect(X, y, innerWidth, H);
        
        // The label is drawn from x and wrapped to indent - 4 px, keeping a 4 px gap before the
        // box.
        if (iconData != null) {
            TextRenderer.drawText(g, x, y + 2, iconData, 0, -1, fontIndex, 2, false, indent - 4, lang, null, 0, 0, 0xff000000);
        }
        
        int selectionIndex;
        
        // The box shows text only when the nested list reports a selected visible item; the value
        // of choices at that position is not used here.
        if ((selectionIndex = subList.indexOfSelectedVisible()) >= 0) {
            ChoiceItem selectedItem = (ChoiceItem)subList.getItem(selectionIndex);
            byte[] sTxt = (byte[])selectedItem.text;
            
            /*
             * Render selected choice.
             * 
             */
            int txtW = LangCodes.fontTable[fontIndex][4];
            
            // Text starts 10 px into the box, leaving room for lcImage drawn at 2 px; the width
            // passed is the font's fontTable entry 4.
            TextRenderer.drawStyledLine(g, X + 10, y + 2, sTxt, innerWidth - 10, fontIndex, lang, null, 0, txtW);
            
            g.setClip(0, 0, 240, 320);
            g.drawImage(MainCanvas.getInstance().lcImage, X + 2, y + 2, 0);
        }
        
        // The open list is painted into its own buffer, copied just under the box at the y
        // argument plus the box height, then outlined at its own size.
        if (expanded) {
            int listY = y + LangCodes.fontTable[fontIndex][1] + 4;
            subList.paint();
            g.setClip(0, 0, 240, 320);
            g.drawImage(subList.buffer, X, listY, 0);
            g.setColor(200, 200, 200);
            g.drawRect(X, listY, subList.width, subList.height);
        }
        
        // The focus frame surrounds the label area when there is an indent, and the box otherwise.
        // Both use textHeight from updateLayout, which is 0 until layout first runs.
        if (selected) {
            g.setColor(100, 100, 100);
            g.setClip(0, 0, 240, 320);
            g.setStrokeStyle(1);
            if (indent > 0) {
                g.drawRect(x - 2, y, indent, textHeight);
            } else {
                g.drawRect(x, y, innerWidth, textHeight);
            }
            g.setStrokeStyle(0);
        }
    }
    
    /**
     * Height is the box line plus the list height when expanded, but never less than the label
     * text height plus 4.
     */
    public final void updateLayout() {
        int font = fontIndex;
        // A font index of -1 is replaced by the value from getDefaultFont.
        if (font == -1) {
            font = TextRenderer.getDefaultFont();
        }
        // Example: a font entry of 16 gives 20, and an open 45 px nested list makes 65. A label
        // measured at 36 becomes textHeight 40, which is below 65, so height stays 65.
        height = LangCodes.fontTable[font][1] + 4;
        if (expanded) {
            choices.size();
            height += subList.height;
        }
        textHeight = TextRenderer.measureAsciiText(iconData, font, 2, indent);
        textHeight += 4;
        if (textHeight > height)
            height = textHeight;
    }
    
    public final int getHeight() {
        return height;
    }
    
    public final int getPadding(byte b) {
        return 0;
    }
    
    public final boolean isFocusable() {
        return false;
    }
    
    public final boolean isExpanded() {
        return expanded;
    }
    
    /*
     * Key processing.
     * 
     * 
     */
    
    public final void onKey(int keyId) {
        switch (keyId) {
        case 1: // '\001'
            scrollUp();
            break;
            
        case 3: // '\003'
            scrollDown();
            break;
            
        case 5: // '\005'
        case 7: // '\007'
            // Opening or closing changes this item's height, so the owner relayouts its items. On
            // opening, the owner also scrolls to its own selected visible item.
            if (expanded) {
                expanded = false;
                if (owner != null)
                    owner.relayout();
            } else {
                expanded = true;
                if (owner != null) {
                    owner.relayout();
                    int selectionIndex = owner.indexOfSelectedVisible();
                    owner.scrollToItem(selectionIndex);
                }
                subList.indexOfSelectedVisible();
            }
            break;
            
        
        case 6: // '\006'
            expanded = false;
            if (owner != null)
                owner.relayout();
            break;
        }
    }
    
    /*
     * Selection processing.
     * 
     */
    
    public final void onFocusLost() {
    }
    
    /**
     * Up and down keys reach the nested list only while it is open; when it is closed they do
     * nothing here.
     */
    private void scrollUp() {
        if (expanded)
            subList.moveSelectionUp();
    }
    
    private void scrollDown() {
        if (expanded)
            subList.moveSelectionDown();
    }
    
    /*
     * Selection retrieval.
     * 
     */
    
    public final int getSelectedIndex() {
        return subList.indexOfSelectedVisible();
    }
    
    public final int getSelectedValue() {
        int i = subList.indexOfSelectedVisible();
        
        // Returns -1 when nothing is selected; otherwise it returns the value stored at the same
        // position in choices.
        Integer integer = new Integer(-1);
        if (i >= 0) {
            integer = (Integer)choices.elementAt(i);
        }
        
        int j = integer;
        return j;
    }
    
    /**
     * Linear search for the first position whose stored value equals indexChecked; duplicates
     * resolve to the earliest, and -1 means absent. The result is the position that setSelected
     * expects.
     */
    public final int indexOfChoice(int indexChecked) {
        int choiceCount = choices.size();
        
        int index = 0;
        
        while (index < choiceCount) {
            Integer storedIndex = (Integer)choices.elementAt(index);
            
            /*
             * Check for match:
             * 
             */
            if (storedIndex.intValue() == indexChecked)
                return index;
            index++;
        }

        return -1;
    }
    
    /**
     * i is a position in the nested list, not a stored value; pass the result of indexOfChoice to
     * select by value.
     */
    public final void setSelected(int i) {
        subList.selectItem(i);
        subList.centerItem(i);
    }
    
    /**
     * Only y is stored; nothing is laid out again.
     */
    public final void setY(int y) {
        this.y = y;
    }
    
    public final void release() {
    }
    
}
