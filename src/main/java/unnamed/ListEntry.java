package unnamed;

public final class ListEntry {
    
    /**
     * The title.
     */
    public String title;
    
    /**
     * The title in glyph code, as lists draw it.
     */
    public String encodedTitle;
    
    public String value;
    
    public String path;
    
    /*
     * Constructor.
     * 
     * 
     */
    
    public ListEntry() {
        // All fields start empty rather than null.
        title = "";
        encodedTitle = "";
        value = "";
        path = "";
    }
    
    public ListEntry (String p, String p2, String p3) {
        this.title = p;
        // encodedTitle is always derived from title.
        this.encodedTitle = TextRenderer.encodeString(this.title);
        this.value = p2;
        this.path = p3;
    }

}
