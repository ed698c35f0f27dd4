package unnamed;

import java.io.Reader;

import org.kxml2.io.KXmlParser;

/**
 * The XML pull parser the event replies are read with; it hands on to kXML 2. next() gives
 * 1 at the end of the document, 2 for a start tag, 3 for an end tag and 4 for text.
 */
public final class Source {
    private final KXmlParser parser = new KXmlParser();
    /** Name of the tag of the last start or end tag */
    public String text;

    public void setInput(Reader reader) throws Exception {
        parser.setInput(reader);
    }

    public int next() throws Exception {
        int type = parser.next();
        text = parser.getName();
        return type;
    }

    public String getText() {
        return parser.getText();
    }

    public int getPosition() {
        return parser.getColumnNumber();
    }
}
