package replacement;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * current.txt, the currency server: the rates of the day from stubs/data/currency/rates.txt (a date
 * line, then CODE;units per USD;Name lines) turned into the price of one unit in USD. The reply is
 * the date line, two blank lines, CODE;rate;0;Name;; lines and a closing END line, the two blank
 * lines and the END line being the filler the program skips.
 */
final class Currency implements Server.Handler {
    public byte[] handle(Server.Request request) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(Server.data("currency/rates.txt")), "ISO-8859-1"));
        try {
            StringBuilder out = new StringBuilder(in.readLine()).append("\n\n\n");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] field = line.split(";");
                if (field.length == 3) {
                    double usd = 1 / Double.parseDouble(field[1]);
                    out.append(field[0]).append(';').append(String.format(java.util.Locale.ROOT, "%.4f", usd))
                            .append(";0;").append(field[2]).append(";;\n");
                }
            }
            return out.append("END\n").toString().getBytes("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
