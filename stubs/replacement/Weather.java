package replacement;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * get.php, the weather server: the forecast of the city whose id comes as accid, from
 * stubs/data/weather/forecast.txt (id;Name;then four parts code, degrees C, m/s, hPa). The reply is
 * '#'-led ';'-ended fields: the city, today's date, then the four parts as
 * n:code,0,temperature,0,0,0,wind,0,pressure. An id the data lacks gets the same fields with empty
 * parts.
 */
final class Weather implements Server.Handler {
    public byte[] handle(Server.Request request) throws IOException {
        String id = request.param("accid");
        String[] city = {id, "", "", "", "", ""};
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(Server.data("weather/forecast.txt")), "ISO-8859-1"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith(id + ";")) {
                    city = line.split(";");
                }
            }
        } finally {
            in.close();
        }
        StringBuilder out = new StringBuilder("#").append(city[1]).append(";#")
                .append(new SimpleDateFormat("yyyy-MM-dd").format(new Date())).append(';');
        for (int i = 0; i < 4; i++) {
            out.append('#').append(i).append(':');
            String[] part = city[i + 2].split(",");
            if (part.length == 4) {
                int temperature = Integer.parseInt(part[1]);
                out.append(part[0]).append(",0,").append(temperature > 0 ? "+" : "").append(temperature)
                        .append(",0,0,0,").append(part[2]).append(",0,").append(part[3]);
            } else {
                out.append(',');
            }
            out.append(';');
        }
        return out.toString().getBytes("ISO-8859-1");
    }
}
