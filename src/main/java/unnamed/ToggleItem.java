/*
 * Boxes a scrollable ItemList of child rows inside a bordered rectangle and acts as a two-state
 * control. The select key enters the checked state, which turns the list background grey. While
 * checked, it either flips the cursor row's value between 0 and 1 or leaves the state again. Key 5
 * always unchecks and redraws the screen, and keys 1 and 3 move the cursor. Rows are added through
 * addChild, which re-lays out the list each time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends Component implements CommandListener {
    public boolean checked = false;
    public int focusIndex;
    public ItemList list;
    public boolean toggleable = false;

    public ToggleItem() {}

    /**
     * offset starts at y, and the inner list is sized to the box.
     */
    public ToggleItem(int x, int y, int width, int height, boolean toggleable) {
        this.x = x;
        this.y = y;
        this.offset = y;
        this.width = width;
        this.height = height;
        this.list = new ItemList(width, height);
        this.list.arrange(2);
        this.list.reset();
        this.toggleable = toggleable;
    }

    public final void addChild(Component child) {
        this.list.add(child);
        this.list.arrange(2);
    }

    public final void clearChildren() {
        this.list.dispose();
    }

    /**
     * The clip is reset to the full 176 by 220 screen before each step; a focused item gets a
     * second, dotted border in a darker grey.
     */
    public final void paint(Graphics g, int offsetY) {
        g.setClip(0, 0, 176, 220);
        if (this.checked) {
            this.list.background = 0xE6E6E6;
        } else {
            this.list.clearFill();
        }
        this.list.paintAll();
        g.drawImage(this.list.buffer, this.x, offsetY, 0);
        g.setColor(13158600);
        g.setClip(0, 0, 176, 220);
        g.drawRect(this.x, offsetY, this.width, this.height);
        if (this.focused) {
            g.setColor(6579300);
            g.setClip(0, 0, 176, 220);
            g.setStrokeStyle(1);
            g.drawRect(this.x, offsetY, this.width, this.height);
            g.setStrokeStyle(0);
        }
    }

    public final void onFocus() {
        // Notifies only when focusIndex is -1.
        if (this.focusIndex == -1)
            Util.notifyChange();
    }

    public final void onShow() {}

    public final void onHide() {}

    public final int getHeight() {
        return this.height;
    }

    public final int getLayoutFlags(byte pass) {
        return 0;
    }

    public final boolean isFocusable() {
        return false;
    }

    public final void onCommand(int action) {
        switch (action) {
            case 1:
                this.list.moveUp();
            break;
            case 3:
                this.list.moveDown();
            break;
            case 7:
                // Unchecked goes to checked. When checked and toggleable, a row value of 1 becomes
                // 0 and 0 becomes 1, and a negative value is left alone. When checked and not
                // toggleable, it unchecks.
                if (this.checked) {
                    if (this.toggleable) {
                        int val = this.readCurrentValue();
                        if (val >= 0) {
                            this.writeValue(val == 0 ? 1 : 0);
                        }
                    } else {
                        this.checked = false;
                    }
                } else {
                    this.checked = true;
                }
            break;
            case 5:
                this.checked = false;
                MainCanvas.instance().redraw();
            break;
        }
    }

    public final void refresh() {
        this.list.reset();
    }

    private int readCurrentValue() {
        int cursor = this.list.getCursor();
        ListItem item = (ListItem) this.list.getItem(cursor);
        return item.value;
    }

    public final int getValueAt(int index) {
        ListItem item = (ListItem) this.list.getItem(index);
        return item.value;
    }

    private void writeValue(int val) {
        int cursor = this.list.getCursor();
        ListItem item = (ListItem) this.list.getItem(cursor);
        item.value = val;
        // After any write the item stays toggleable.
        this.toggleable = true;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final int getCount() {
        // Returns the cursor index, not a row count.
        return this.list.getCursor();
    }

    public final void setOffset(int newOffset) {
        this.offset = newOffset;
    }
}
