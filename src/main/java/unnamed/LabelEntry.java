package unnamed;

/**
 * Holds a code with a title and up to two more strings.
 */
public final class LabelEntry {
   public int code;
   public String title;
   public String subtitle;
   public String detail;

   public LabelEntry(int code, String title, String subtitle, String detail) {
      this.code = code;
      this.title = title;
      this.subtitle = subtitle;
      this.detail = detail;
   }

   /**
    * Subtitle and detail are always null here.
    */
   public LabelEntry(int code, String title) {
      this.code = code;
      this.title = title;
      this.subtitle = null;
      this.detail = null;
   }
}
