package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List item base. Positions and height stay -1 until layout sets them.
 */
public abstract class BaseItem implements LangCodes {
    
    /*
     * Position and dimensions.
     * 
     */
    
    public int x, y, width;
    
    /*
     * Computed height.
     * 
     */
    
    public int height = -1;
    
    public int fixedY = -1;
    
    /*
     * Config.
     * 
     */
    
    /**
     * Selection flag.
     * 
     */
    public boolean selected = false;
    
    /**
     * Whether the list can select the item.
     * 
     */
    public boolean selectable = true;
    
    /**
     * Whether the list leaves spacing below the item.
     * 
     */
    public boolean spacedBelow = true;
    
    /*
     * Owner.
     * 
     */
    public ItemListView owner;
    
    /*
     * Empty initializer.
     * 
     * 
     */
    
    public BaseItem() {
        // -1 marks position, width and height as not yet computed.
        height = -1;
        x = -1;
        y = -1;
        width = -1;
    }
    
    /*
     * Abstract item layout and rendering.
     * 
     */
    
    public abstract int getHeight();
    
    /**
     * Must run before getHeight, which may still return -1 otherwise.
     */
    public abstract void updateLayout();
    
    public abstract void paint(Graphics g, int Y);
    
    public abstract int getPadding(byte b);
    
    public abstract boolean isFocusable();
    
    public abstract boolean isExpanded();
    
    public abstract void setY(int y);
    
    /*
     * Selection handling.
     * 
     * (items are owned by list view).
     */
    
    public abstract void onFocusLost();
    
    public abstract void onKey(int keyId);
    
    public abstract void release();
    
}
