// Stand-in for the maker's tariff download server (for tests and local runs): serves the tariff CSV
// files that DialogFragSettingAdd downloads (in the format its saveDB reads) over HTTP on 127.0.0.1.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TariffServer {
    public static final int DEFAULT_PORT = 8080;
    public static final Charset SJIS = Charset.forName("Shift_JIS");

    /** File name -> {company name (as in the app's list), short name}. */
    private static final Map<String, String[]> FILES = Map.of(
            "wt_9507_001.csv", new String[]{"四国電力株式会社", "四国電力"});

    private final int port;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean brokenNext;
    private volatile long stallNext;

    public TariffServer(int port) { this.port = port; }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());   // a stalled transfer holds up no other
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Number of HTTP requests received (any path). */
    public int requestCount() { return requests.get(); }
    /** Once: the next file's prices don't parse (the app's import of it fails). */
    public void breakNext() { brokenNext = true; }
    /** Once: the next file stops half way for this long before the rest is sent. */
    public void stallNext(long millis) { stallNext = millis; }

    public static void main(String[] args) throws IOException {
        TariffServer s = new TariffServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("TariffServer on http://127.0.0.1:" + s.port + "/<any path>/wt_9507_001.csv");
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String[] company = FILES.get(name);
        byte[] body = company != null && "GET".equals(ex.getRequestMethod())
                ? csv(company[0], company[1]).replace("29.76", brokenNext ? "x" : "29.76").getBytes(SJIS) : null;
        long stall = stallNext;
        brokenNext = false;
        stallNext = 0;
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "text/csv; charset=Shift_JIS");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (stall > 0) Thread.sleep(stall);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the app gave up on a stalled transfer
            }
        }
        ex.close();
    }

    /** Line 0 company, 1 short name, 2-3 headers, 4-27 use price per hour, 28 header, 29-52 sell price per hour. */
    static String csv(String company, String shortName) {
        StringBuilder sb = new StringBuilder();
        sb.append("会社名,").append(company).append("\r\n");
        sb.append("略称,").append(shortName).append("\r\n");
        sb.append("買電単価,円/kWh\r\n");
        sb.append("時,単価\r\n");
        for (int h = 0; h < 24; h++)                       // day/night tariff: night 23:00-7:00
            sb.append(h).append(',').append(h >= 7 && h < 23 ? "29.76" : "17.26").append("\r\n");
        sb.append("売電単価,円/kWh\r\n");
        for (int h = 0; h < 24; h++)
            sb.append(h).append(',').append("16.00").append("\r\n");
        return sb.toString();
    }
}
