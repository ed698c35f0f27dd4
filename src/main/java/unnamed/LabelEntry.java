package unnamed;

/**
 * One request: its code, its URL and, for a SOAP call, its body and SOAPAction.
 */
public final class LabelEntry {
   public int code;
   public String url;
   public String body;
   public String soapAction;

   public LabelEntry(int code, String url, String body, String soapAction) {
      this.code = code;
      this.url = url;
      this.body = body;
      this.soapAction = soapAction;
   }

   /**
    * Body and SOAPAction are always null here.
    */
   public LabelEntry(int code, String url) {
      this.code = code;
      this.url = url;
      this.body = null;
      this.soapAction = null;
   }
}
