package unnamed;

import java.util.Vector;

/**
 * Builds the timetable service's requests and reads its replies for BrowserScreen.
 */
public final class DataLoader {
    public String dateParam = "";
    public String errorText = "";

    public static void fetchPage(SoapClient client, String imei, ResponseListener listener, String code) {
    }

    public void fetchCategories(SoapClient client, String text, ResponseListener listener) {
    }

    public void fetchPairs(SoapClient client, String text, ResponseListener listener) {
    }

    public void fetchSearch(SoapClient client, String a, String b, String c, String d, String e, String f, String g, String h, String i, ResponseListener listener) {
    }

    public int parseStatus(String reply) {
        return 0;
    }

    public Vector parseList(String reply) {
        return new Vector();
    }

    public static Vector parsePairs(String reply) {
        return new Vector();
    }

    public Vector parseEntries(String reply) {
        return new Vector();
    }
}
