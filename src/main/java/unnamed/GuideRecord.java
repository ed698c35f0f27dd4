/*
 * Holds a title, its Util.encode form computed once by the three-argument constructor, a subtitle
 * and a path; the no-argument constructor leaves all four empty.
 */
package unnamed;

public final class GuideRecord {
    public String title = "";
    public String encodedTitle = "";
    public String subtitle = "";
    public String path = "";

    public GuideRecord() {}

    public GuideRecord(String text, String text2, String text3) {
        this.title = text;
        this.encodedTitle = Util.encode(this.title);
        this.subtitle = text2;
        this.path = text3;
    }
}
