package unnamed;

public final class Entry2 {
    
    /**
     * The title.
     */
    public String title;
    
    /**
     * The sort key.
     */
    public String sortKey;
    
    public String value;
    
    public String path;
    
    /*
     * Constructor.
     * 
     * 
     */
    
    public Entry2() {
        // All fields start empty rather than null.
        title = "";
        sortKey = "";
        value = "";
        path = "";
    }
    
    public Entry2 (String p, String p2, String p3) {
        this.title = p;
        // sortKey is always derived from title.
        this.sortKey = TextRenderer.encodeString(this.title);
        this.value = p2;
        this.path = p3;
    }

}
