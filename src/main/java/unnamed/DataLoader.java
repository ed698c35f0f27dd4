package unnamed;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Builds the schedule service's requests and reads its replies for BrowserScreen. Request 0 is
 * the status page, a plain POST with the IMEI and the registration code; it answers a result and
 * a session key. Requests 1 (places), 6 (carriers) and 7 (flights) are SOAP 1.1 calls to one
 * endpoint, told apart by their SOAPAction, each carrying that key in its header.
 */
public final class DataLoader {
    static final String SERVICE = "http://ws.schedules.example/schedule/";
    static final String NS = "http://ws.schedules.example/schedule";

    /** Departure date of the last search, set by BrowserScreen */
    public String dateParam = "";
    /** Session key from the status page; empty when the service gave none */
    public String sessionKey = "";

    public static void fetchPage(SoapClient client, String imei, ResponseListener listener, String code) {
        client.enqueue(new LabelEntry(0, SERVICE + "status.php?imei=" + imei + "&c=" + code), listener);
        client.requestExecCommand();
    }

    /** Places whose code or name holds text */
    public void fetchCategories(SoapClient client, String text, ResponseListener listener) {
        call(client, 1, "FindPlaces", element("text", text), listener);
    }

    /** Carriers whose code or name holds text */
    public void fetchPairs(SoapClient client, String text, ResponseListener listener) {
        call(client, 6, "FindCarriers", element("text", text), listener);
    }

    /**
     * Flights between two places (each a code picked from a list or a typed name), optionally
     * through a third, departing between two dates (y-mm-dd), direct only when direct is "true",
     * with a flight number holding number and run by carrier when these are not empty.
     */
    public void fetchSearch(SoapClient client, String fromCode, String toCode, String from, String to, String viaCode, String via, String dateFrom, String dateTo, String direct, String number, String carrier, ResponseListener listener) {
        call(client, 7, "FindFlights", element("fromCode", fromCode) + element("toCode", toCode) + element("from", from) + element("to", to) + element("viaCode", viaCode) + element("via", via)
                + element("dateFrom", dateFrom) + element("dateTo", dateTo) + element("direct", direct) + element("number", number) + element("carrier", carrier), listener);
    }

    /**
     * 1 with the session key in sessionKey, or the service's error result (-100 to -400); 0 when
     * the reply holds no status.
     */
    public int parseStatus(String reply) {
        Vector records = read(reply, "status");
        sessionKey = "";
        if (records.size() == 0) return 0;
        Hashtable status = (Hashtable) records.elementAt(0);
        sessionKey = get(status, "key");
        try {
            return Integer.parseInt(get(status, "result").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Places as ListEntry: the name, code and country to list, and the code as value and path */
    public Vector parseList(String reply) {
        Vector places = read(reply, "place");
        for (int i = 0; i < places.size(); i++) {
            Hashtable place = (Hashtable) places.elementAt(i);
            String code = get(place, "code");
            places.setElementAt(new ListEntry(get(place, "name") + " (" + code + "), " + get(place, "country"), code, code), i);
        }
        return places;
    }

    /** Carriers as LabeledText: the name to show and the code as target */
    public static Vector parsePairs(String reply) {
        Vector carriers = read(reply, "carrier");
        for (int i = 0; i < carriers.size(); i++) {
            Hashtable carrier = (Hashtable) carriers.elementAt(i);
            carriers.setElementAt(new LabeledText(get(carrier, "name") + " (" + get(carrier, "code") + ")", get(carrier, "code")), i);
        }
        return carriers;
    }

    /**
     * Flights as Entry. BrowserScreen shows most fields as they are, so they are kept in glyph
     * code; minutes and the stops, days and operator fields stay plain text.
     */
    public Vector parseEntries(String reply) {
        Vector flights = read(reply, "flight");
        for (int i = 0; i < flights.size(); i++) {
            Hashtable flight = (Hashtable) flights.elementAt(i);
            Entry entry = new Entry();
            entry.airline = encoded(flight, "carrierName");
            entry.flightNumber = encoded(flight, "number");
            entry.airlineCode = encoded(flight, "carrier");
            entry.aircraft = encoded(flight, "aircraft");
            entry.minutes = get(flight, "duration");
            entry.departureAirport = encoded(flight, "depAirport");
            entry.departureTerminal = encoded(flight, "depTerminal");
            entry.departureTime = encoded(flight, "depTime");
            entry.departureDate = encoded(flight, "depDate");
            entry.arrivalAirport = encoded(flight, "arrAirport");
            entry.arrivalTerminal = encoded(flight, "arrTerminal");
            entry.arrivalTime = encoded(flight, "arrTime");
            entry.arrivalDate = encoded(flight, "arrDate");
            entry.remarks = encoded(flight, "remarks");
            entry.stops = get(flight, "stops");
            entry.days = get(flight, "days");
            entry.operator = get(flight, "operator");
            flights.setElementAt(entry, i);
        }
        return flights;
    }

    private void call(SoapClient client, int code, String operation, String parameters, ResponseListener listener) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><Session xmlns=\""
                + NS + "\">" + escape(sessionKey) + "</Session></soap:Header><soap:Body><" + operation + " xmlns=\"" + NS + "\">" + parameters + "</" + operation
                + "></soap:Body></soap:Envelope>";
        client.enqueue(new LabelEntry(code, SERVICE + "soap", body, "\"" + NS + "/" + operation + "\""), listener);
        client.requestExecCommand();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    /** The body is sent one byte a character, so characters past ASCII go as references */
    private static String escape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' || c == '<' || c > 126) out.append("&#").append((int) c).append(';');
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * Each element named record becomes a table of the texts of the elements inside it. A reply
     * that is cut short or is no XML gives the records read before the fault.
     */
    private static Vector read(String reply, String record) {
        Vector records = new Vector();
        Hashtable current = null;
        String tag = "";
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new StringReader(reply));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals(record)) records.addElement(current = new Hashtable());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = "";
                } else if (event == XmlPullParser.TEXT && current != null && tag.length() > 0) {
                    current.put(tag, parser.getText());
                }
            }
        } catch (Exception e) {
        }
        return records;
    }

    private static String get(Hashtable record, String name) {
        Object value = record.get(name);
        return value == null ? "" : (String) value;
    }

    private static String encoded(Hashtable record, String name) {
        return TextRenderer.encodeString(get(record, name));
    }
}
