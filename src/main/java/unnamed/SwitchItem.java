/*
 * Draws a bordered box holding a scrollable ItemListView of choice rows and passes keys to it. Key
 * 7 first gives the box focus, shown by a light grey background. Then, when toggleable, each
 * further key 7 flips the selected row's checkState between 0 and 1. Key 5 drops focus and
 * restores the canvas cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SwitchItem extends BaseItem implements LangCodes {
    public int mode;
    public ItemListView panel;
    public boolean focused = false;
    /**
     * Set by the constructor and also by setValue.
     */
    public boolean toggleable = false;

    public SwitchItem() {

    }

    /**
     * width and height size both the box and the inner list.
     */
    public SwitchItem(int x, int y, int width, int height, boolean showIndicator) {
        this.x = x;
        this.fixedY = y;
        this.y = y;
        this.width = width;
        this.height = height;
        // The inner list is sized the same as the box, so paint can draw its buffer at the box
        // origin.
        panel = new ItemListView(width, height);
        panel.layoutItems(2);
        panel.selectFirstOnScreen();
        toggleable = showIndicator;
    }

    public final void addItem(BaseItem item) {
        panel.addItem(item);
        panel.layoutItems(2);
    }

    public final void clearItems() {
        panel.clearItems();
    }

    /**
     * Renders the inner list into its buffer, draws that buffer at x and baseline, adds a grey
     * border, and adds a dotted darker border when selected.
     */
    public final void paint(Graphics g, int baseline) {
        g.setClip(0, 0, 240, 320);
        if (focused) {
            panel.backgroundColor = 0xE6E6E6;
        } else {
            panel.resetBackground();
        }
        panel.paint();
        g.drawImage(panel.buffer, this.x, baseline, 0);

        g.setColor(0xC8C8C8);
        g.setClip(0, 0, 240, 320);
        g.drawRect(this.x, baseline, this.width, this.height);


        if (selected) {
            g.setColor(0x646464);
            g.setClip(0, 0, 240, 320);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(this.x, baseline, this.width, this.height);
            g.setStrokeStyle(Graphics.SOLID);
        }
    }

    /**
     * Only asks TextRenderer for the default font when mode is -1; otherwise it does nothing.
     */
    public final void updateLayout() {
        int state = mode;
        if (state == -1) {
            TextRenderer.getDefaultFont();
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getPadding(byte direction) {
        int m = 0;
        return m;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final boolean isExpanded() {
        return this.focused;
    }

    public final void onFocusLost() {

    }

    public final void onKey(int key) {
        switch (key) {
            case 1:
                panel.moveSelectionUp();
                return;

            case 3:
                panel.moveSelectionDown();
                break;

            // Leaving the box hands the cursor back to the canvas through restoreCursor.
            case 5:
                this.focused = false;
                MainCanvas.getInstance().restoreCursor();
                return;

            case 7:
                if (this.focused) {
                    if (toggleable) {
                        int current = readSelection();
                        // A negative checkState is left unchanged; 0 becomes 1, and any other
                        // value becomes 0.
                        if (current >= 0) {
                            setValue(current==0?1:0);
                        }
                        return;
                    }
                    this.focused = false;
                    return;
                }
                this.focused = true;
                return;

            default:
                break;
        }
    }

    public final void refresh() {
        panel.selectFirstOnScreen();
    }

    /**
     * Reads the checkState of the visible selected row of the inner list.
     */
    private int readSelection() {
        int index = panel.indexOfSelectedVisible();
        ChoiceItem item = (ChoiceItem) panel.getItem(index);
        return item.checkState ;
    }

    public final int getValue(int index) {
        ChoiceItem item = (ChoiceItem) panel.getItem(index);
        return item.checkState ;
    }
    private void setValue(int val) {
        int index = panel.indexOfSelectedVisible();
        ChoiceItem item = (ChoiceItem) panel.getItem(index);
        item.checkState = val;
        toggleable = true;
    }
    /**
     * Returns the index of the visible selected row, not the number of rows.
     */
    public final int getCount() {
        return panel.indexOfSelectedVisible();
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void release() {
    }
}
