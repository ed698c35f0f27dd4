/*
 * Moves a cursor, current, through a tree of Fragment nodes in top-down display order, entering
 * only nodes that are expanded. moveNext and movePrevious clear the old node's highlighted flag
 * and set the new node's flag. positionOfCurrent walks the same visible order from root to give
 * the cursor's zero-based row. current must lie below root, because both moves read its parent.
 */
package unnamed;

import java.util.Vector;

public final class NodeNavigator {
    
    public Fragment root = null;
    public Fragment current;
    public Fragment lastToggled;
    
    /*
     * Navigation logic.
     * 
     */
    
    public final void moveNext() {
        Fragment parent = current.parent;
        int index;
        
        current.highlighted = false;
        
        /*
         * Not expandable or has no children?
         * 
         */
        if (!(current.expanded & (current.childCount() > 0))) {
            /*
             * Last child of its parent?
             * 
             */
            if ((index = indexOfChild(parent, current)) == parent.childCount() - 1) {
                // When current has no open children and is the last sibling, the search climbs. If
                // every ancestor up to root is also a last child, nothing is found and current
                // stays where it is, highlighted again.
                Fragment grandparent;
                /*
                 * Has a grandparent? Climbs until an ancestor has a next sibling.
                 * 
                 */
                while ((grandparent = parent.parent) != null) {
                    /*
                     * get index of parent.
                     * 
                     */
                    index = indexOfChild(grandparent, parent);
                    
                    /*
                     * Move to the parent's next sibling, if any.
                     * 
                     */
                    if (index < grandparent.children.size() - 1) {
                        // Example: with A open holding A1 and A2, followed by B under root,
                        // moveNext from A2 finds A at index 0 of root and lands on B.
                        current = (Fragment)grandparent.children.elementAt(index + 1);
                        break;
                    }
                    parent = grandparent;
                }
            } else {
                // Otherwise the next sibling follows; an expanded node with children goes to its
                // first child instead, in the branch below.
                current = (Fragment)parent.children.elementAt(index + 1);
            }
        } else {
            current = (Fragment)current.children.elementAt(0);
        }
        
        current.highlighted = true;
    }
    
    public final void movePrevious() {
        Fragment parent = current.parent;
        int index = indexOfChild(parent, current);
        
        /*
         * first child?
         * 
         */
        if (index == 0) {
            /*
             * is not top level parent?
             * 
             */
            if (parent.parent != null) {
                // At a first child the cursor rises to the parent, unless the parent is the root,
                // in which case it stays and keeps its highlight.
                current.highlighted = false;
                current = parent;
            } else {
                return;
            }
        } else {
            current.highlighted = false;
            // An expanded previous sibling is entered at its bottom: from B in the moveNext
            // example, movePrevious reaches A2 rather than A.
            current = (Fragment)parent.children.elementAt(index - 1);
            if (current.expanded) {
                current = lastDescendant(current);
            }
        }
        
        current.highlighted = true;
    }
    
    /*
     * Finds the last descendant of specified fragment.
     * 
     * 
     */
    
    private static Fragment lastDescendant(Fragment fragment) {
        /*
         * Create pointer.
         * 
         */
        Fragment fragmentPointer = fragment;
        
        /*
         * Descend through the last children.
         * 
         */
        while ((fragment = fragmentPointer).childCount() > 0) {
            // Follows last children downward and stops at a leaf. A last child marked collapsed
            // yields its parent instead.
            fragmentPointer = (Fragment)fragment.children.elementAt(fragment.children.size() - 1);
            if (fragmentPointer.collapsed) {
                fragmentPointer = fragmentPointer.parent;
                break;
            }
            if (fragmentPointer.childCount() <= 0)
                break;
        }
        return fragmentPointer;
    }
    
    /**
     * Compares with equals and stops at the first match; when child is absent the result is the
     * child count, such as 3 for three children.
     */
    public static int indexOfChild(Fragment node, Fragment child) {
        int i = node.childCount();
        Vector v = node.children;
        int j;
        for (j = 0; j < i && !v.elementAt(j).equals(child); j++)
            ;
        return j;
    }
    
    /**
     * A one-element array lets the recursive walk share one counter. Each visited node adds one
     * before the match test, so the count includes current and 1 is subtracted; in the moveNext
     * example, A2 is counted third and reported as 2. If current is never reached, the result is
     * the number of visible nodes minus one.
     */
    public final int positionOfCurrent() {
        int index[] = { 0 };
        findCurrent(root, index);
        return index[0] - 1;
    }
    
    /**
     * null stands for root. Children of nodes that are not expanded are skipped, matching the
     * order that moveNext walks.
     */
    private boolean findCurrent(Fragment fragment, int i[]) {
        if (fragment == null)
            fragment = root;
        int count = fragment.childCount();
        Vector children = fragment.children;

        for (int j1 = 0; j1 < count; j1++) {
            i[0]++;
            Fragment frag2 = (Fragment)children.elementAt(j1);
            if (children.elementAt(j1).equals(current))
                return true;
            if (frag2.expanded && findCurrent(frag2, i))
                return true;
        }
        
        return false;
    }
    
}
