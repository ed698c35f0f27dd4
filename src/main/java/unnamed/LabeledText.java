package unnamed;

public final class LabeledText {
    public String source = "";
    public String sourceText = "";
    public String target = "";

    public LabeledText() {
    }

    /**
     * sourceText keeps the encoded form of source. target is stored as given.
     */
    public LabeledText(String source, String target) {
        this.source = source;
        this.sourceText = TextRenderer.encodeString(this.source);
        this.target = target;
    }
}//class
