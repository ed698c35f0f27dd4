package unnamed;

import java.util.Vector;

/**
 * A node of the topic tree: the root, a topic or a subtopic, with its name in glyph code.
 */
public final class Fragment {
    public Fragment parent;
    public Vector children = new Vector();
    /** The name, a byte[] */
    public Object text;
    /** 0 for the root, 1 for a topic, 2 for a subtopic */
    public int depth;
    public boolean expanded;
    public boolean highlighted;
    public boolean collapsed;

    /** The node is not added to the parent: the caller adds it */
    public Fragment(Fragment parent, byte[] text) {
        this.parent = parent;
        this.text = text;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    public int childCount() {
        return children.size();
    }

    public void addChild(Fragment child) {
        children.addElement(child);
    }

    public void insertChild(Fragment child, int index) {
        children.insertElementAt(child, index);
    }
}
