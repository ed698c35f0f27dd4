// Stand-in for the schedule service the flight timetable (BrowserScreen, DataLoader) calls: the
// status page and the SOAP operations FindPlaces, FindCarriers and FindFlights, answered from the
// small weekly timetable in stubs/data/timetable/timetable.txt.
package replacement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

final class Timetable implements Server.Handler {
    static final String NS = "http://ws.schedules.example/schedule";

    public byte[] handle(Server.Request request) throws IOException {
        if (request.path.endsWith("/status.php")) {
            return status(request).getBytes(StandardCharsets.US_ASCII);
        }
        Document call;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            call = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body));
        } catch (Exception e) {
            return null;
        }
        String action = request.headers.get("soapaction");
        String operation = action == null ? "" : action.replace("\"", "").substring(action.replace("\"", "").lastIndexOf('/') + 1);
        List<String[]> lines = read();
        StringBuilder out = new StringBuilder();
        if (operation.equals("FindPlaces")) {
            for (String[] place : lines) {
                if (place[0].equals("P") && holds(text(call, "text"), place[1], place[2], place[3], place[4])) {
                    out.append("<place>").append(el("code", place[1])).append(el("name", place[2])).append(el("city", place[3]))
                            .append(el("country", place[4])).append("</place>");
                }
            }
        } else if (operation.equals("FindCarriers")) {
            for (String[] carrier : lines) {
                if (carrier[0].equals("C") && holds(text(call, "text"), carrier[1], carrier[2])) {
                    out.append("<carrier>").append(el("code", carrier[1])).append(el("name", carrier[2])).append("</carrier>");
                }
            }
        } else if (operation.equals("FindFlights")) {
            flights(call, lines, out);
        } else {
            return null;
        }
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + operation + "Response xmlns=\"" + NS + "\">" + out + "</" + operation + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    /** Result 1 and a session key for the IMEI and code given; -100 (invalid request) when either is missing */
    private static String status(Server.Request request) {
        boolean complete = request.query.containsKey("imei") && request.query.containsKey("c");
        String key = complete ? "k" + Integer.toHexString((request.param("imei") + "|" + request.param("c")).hashCode()) : "";
        return "<?xml version=\"1.0\"?><status><result>" + (complete ? 1 : -100) + "</result><key>" + key + "</key></status>";
    }

    /**
     * Flights leaving on each day from dateFrom to dateTo (a week from today when not given) that
     * run that weekday and match the places, direct flag, flight number and carrier asked for.
     */
    private static void flights(Document call, List<String[]> lines, StringBuilder out) {
        Map<String, String[]> places = new HashMap<String, String[]>();
        Map<String, String> carriers = new HashMap<String, String>();
        List<String[]> flights = new ArrayList<String[]>();
        for (String[] line : lines) {
            if (line[0].equals("P")) places.put(line[1], line);
            if (line[0].equals("C")) carriers.put(line[1], line[2]);
            if (line[0].equals("F")) flights.add(line);
        }
        flights.sort(Comparator.comparing((String[] flight) -> flight[5]));
        LocalDate from = text(call, "dateFrom").isEmpty() ? LocalDate.now() : LocalDate.parse(text(call, "dateFrom"));
        LocalDate to = text(call, "dateTo").isEmpty() ? from.plusDays(6) : LocalDate.parse(text(call, "dateTo"));
        String number = text(call, "number").replace(" ", "").toUpperCase();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (String[] f : flights) {
                String[] stops = f[11].equals("-") ? new String[0] : f[11].split(",");
                boolean via = text(call, "viaCode").isEmpty() && text(call, "via").isEmpty();
                for (String stop : stops) {
                    via |= place(places.get(stop), text(call, "viaCode"), text(call, "via"));
                }
                if (!f[9].contains(String.valueOf(day.getDayOfWeek().getValue())) || !place(places.get(f[3]), text(call, "fromCode"), text(call, "from"))
                        || !place(places.get(f[4]), text(call, "toCode"), text(call, "to")) || !via
                        || (text(call, "direct").equals("true") && stops.length > 0) || !(f[1] + f[2]).contains(number)
                        || !(text(call, "carrier").isEmpty() || text(call, "carrier").equals(f[1]))) {
                    continue;
                }
                StringBuilder days = new StringBuilder();
                for (char d = '1'; d <= '7'; d++) {
                    days.append(f[9].indexOf(d) < 0 ? '.' : d);
                }
                String[] dep = places.get(f[3]), arr = places.get(f[4]);
                out.append("<flight>").append(el("carrierName", carriers.get(f[1]))).append(el("carrier", f[1])).append(el("number", f[2]))
                        .append(el("aircraft", f[10])).append(el("duration", f[8]))
                        .append(el("depAirport", dep[2] + " (" + dep[1] + ")")).append(el("depTerminal", f[13])).append(el("depTime", f[5]))
                        .append(el("depDate", day.toString()))
                        .append(el("arrAirport", arr[2] + " (" + arr[1] + ")")).append(el("arrTerminal", f[14])).append(el("arrTime", f[6]))
                        .append(el("arrDate", day.plusDays(Integer.parseInt(f[7])).toString())).append(el("remarks", f[15].equals("-") ? "" : f[15]))
                        .append(el("stops", stops.length == 0 ? "0" : stops.length + " (" + String.join(", ", stops) + ")"))
                        .append(el("days", days.toString())).append(el("operator", carriers.get(f[12]))).append("</flight>");
            }
        }
    }

    /** A place matches its code when one is given, else a typed text held in its code, name or city */
    private static boolean place(String[] place, String code, String text) {
        return code.isEmpty() ? holds(text, place[1], place[2], place[3]) : code.equals(place[1]);
    }

    private static boolean holds(String text, String... values) {
        for (String value : values) {
            if (value.toLowerCase().contains(text.toLowerCase().trim())) return true;
        }
        return false;
    }

    private static String text(Document call, String name) {
        NodeList nodes = call.getElementsByTagNameNS(NS, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    private static List<String[]> read() throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Server.data("timetable/timetable.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) lines.add(line.split("\\|"));
        }
        return lines;
    }
}
