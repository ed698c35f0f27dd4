package unnamed;

public final class LabeledText {
    public String source = "";
    public String encodedSource = "";
    public String target = "";

    public LabeledText() {
    }

    /**
     * encodedSource keeps the encoded form of source. target is stored as given.
     */
    public LabeledText(String source, String target) {
        this.source = source;
        this.encodedSource = TextRenderer.encodeString(this.source);
        this.target = target;
    }
}//class
