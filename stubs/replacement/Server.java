package replacement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the servers the program names (*.example): one small HTTP server on
 * 127.0.0.1, reached through the JVM's proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort). Each
 * path the program calls has its handler; every reply is computed from the request and the data
 * in stubs/data (system property stubs.data).
 */
public final class Server implements Runnable {

    /** Computes the reply body for one request, or null for 404 */
    public interface Handler {
        byte[] handle(Request request) throws IOException;
    }

    /** One request as the program sends it */
    public static final class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> query = new HashMap<String, String>();
        public final Map<String, String> headers = new HashMap<String, String>();
        public byte[] body = new byte[0];
        /** The query as sent, undecoded */
        public String queryText = "";

        public String param(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }
    }

    private static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();

    static {
        ROUTES.put("/amr/reg.php", new Registration());
        ROUTES.put("/amr/loadfont.php", new Fonts());
        ROUTES.put("/amr/topics.php", new Phrasebook());
        ROUTES.put("/amr/getphrase.php", new Phrasebook());
        ROUTES.put("/amr/getallguides.php", new Guides());
        ROUTES.put("/amr/guides.php", new Guides());
        ROUTES.put("/events/getevents.php", new Events());
        ROUTES.put("/currency/current.txt", new Currency());
        ROUTES.put("/weather/get.php", new Weather());
        ROUTES.put("/schedule/status.php", new Timetable());
        ROUTES.put("/schedule/soap", new Timetable());
    }

    private final ServerSocket socket;
    /** Every request served, oldest first: "host path?query" */
    public final java.util.List<String> log = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    public Server(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int port() {
        return socket.getLocalPort();
    }

    public static File data(String name) {
        return new File(System.getProperty("stubs.data", "stubs/data"), name);
    }

    public Server start() {
        Thread thread = new Thread(this, "replacement-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        socket.close();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            Request request = read(in);
            byte[] body = null;
            if (request != null) {
                Handler handler = ROUTES.get(request.path);
                log.add(request.host + " " + request.path + "?" + request.queryText);
                body = handler == null ? null : handler.handle(request);
            }
            OutputStream out = client.getOutputStream();
            String head = body == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n"
                    : "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n";
            out.write((head + "Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The request line is taken leniently: the method is the first word, the version the last,
     * and the target all between, so raw spaces in a query are kept.
     */
    private Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null) {
            return null;
        }
        Request request = new Request();
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        request.method = line.substring(0, first);
        String target = last > first ? line.substring(first + 1, last) : line.substring(first + 1);
        for (String header = line(in); header != null && header.length() > 0; header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                request.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
        }
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            request.host = target.substring(7, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        } else {
            request.host = request.headers.get("host");
        }
        int mark = target.indexOf('?');
        request.path = mark < 0 ? target : target.substring(0, mark);
        request.queryText = mark < 0 ? "" : target.substring(mark + 1);
        for (String pair : request.queryText.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        String length = request.headers.get("content-length");
        if (length != null) {
            request.body = new byte[Integer.parseInt(length)];
            int done = 0;
            while (done < request.body.length) {
                int n = in.read(request.body, done, request.body.length - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
        }
        return request;
    }

    private static String decode(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                try {
                    out.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buffer.write(c);
            }
        }
        if (c == -1 && buffer.size() == 0) {
            return null;
        }
        return buffer.toString("ISO-8859-1");
    }

    /** Starts the server: java -cp target/classes replacement.Server [port] */
    public static void main(String[] args) throws IOException {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on 127.0.0.1:" + server.port() + ", data in " + data("").getAbsolutePath());
        server.run();
    }
}
