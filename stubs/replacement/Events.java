// Stands in for the events server (service.events.example/events/getevents.php).
package replacement;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Events of a city that overlap the range dstart..dend (yyyy-mm-dd) and are in one of the asked
 * categories (cat=all, or -name-name...), as the XML list the program parses. The data file
 * events/events.txt gives each event's first day as days from today.
 */
final class Events implements Server.Handler {
    public byte[] handle(Server.Request request) throws IOException {
        String city = request.param("city");
        String cat = request.param("cat");
        String from = request.param("dstart");
        String to = request.param("dend");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<eventslist>\n<reg_success>1</reg_success>\n");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(Server.data("events/events.txt")), "ISO-8859-1"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.split(";", 7);
                if (line.startsWith("#") || f.length < 7 || !f[0].equals(city)) {
                    continue;
                }
                if (!cat.equals("all") && !("-" + cat + "-").contains("-" + f[3] + "-")) {
                    continue;
                }
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[1]));
                String start = format.format(day.getTime());
                day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(f[2]) - 1);
                String end = format.format(day.getTime());
                if (start.compareTo(to) > 0 || end.compareTo(from) < 0) {
                    continue;
                }
                xml.append("<event><name>").append(f[4]).append("</name><short_desc>").append(f[5])
                        .append("</short_desc>\n<desc>").append(f[6]).append("</desc>\n<start_date>").append(start)
                        .append("</start_date><end_date>").append(end).append("</end_date></event>\n");
            }
        } finally {
            in.close();
        }
        return xml.append("</eventslist>\n").toString().getBytes("ISO-8859-1");
    }
}
