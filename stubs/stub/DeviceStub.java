// Stand-in for the Wi-Fi power-monitor device (for tests and local runs): answers the app's UDP JSON
// commands (as SendCommand builds them and ReceiveCommand parses the replies) on 127.0.0.1:6000
// from its own state and a simulated meter.
package stub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStub {
    public static final int DEFAULT_PORT = 6000;
    public static final int REPLY_PORT = 5100;
    static final long REPLY_DELAY_MS = 50;      // the app's send socket also binds 5100 and can take an instant reply
    static final String ADDRESS = "127.0.0.1";

    /** Solar generation on (GEN values in daylight hours) or off (GEN all 0). */
    public volatile boolean solar = true;
    /** Print one line per request and reply (main sets it). */
    public volatile boolean verbose = false;

    private final int port;
    private DatagramSocket socket;
    private Thread thread;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean silent = false;

    // device state
    private volatile String smId, smPass, tbid;
    private volatile Integer linkLevel;              // null: 0 until S_SM set an ID, then 3
    private volatile LocalDate firstDay = LocalDate.now().minusDays(400);
    private volatile String fwVersion = "v112";
    private final String baseVersion = "v100";
    private final String wifiMac = "02:00:5E:10:00:01";
    private final String wisunMac = "001D129012345678";
    private final String wisunAdr = "FE80:0000:0000:0000:021D:1290:1234:5678";
    // firmware update
    private boolean fwCollecting;
    private int fwNextSerial;
    private final List<String> fwLines = new ArrayList<>();
    private volatile List<String> fwReceived = List.of();
    private volatile int fwReject = -1, fwLose = -1;  // test hooks, one-shot

    public DeviceStub(int port) { this.port = port; }

    public synchronized void start() throws java.io.IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ADDRESS), port));
        thread = new Thread(this::loop, "DeviceStub-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) socket.close();
        if (thread != null) {
            try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        socket = null;
        thread = null;
    }

    public static void main(String[] args) throws Exception {
        DeviceStub d = new DeviceStub(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        d.verbose = true;
        d.start();
        System.out.println("DeviceStub on " + ADDRESS + ":" + d.port + ", first day " + d.firstDay);
        d.thread.join();
    }

    // ---- accessors for tests ----
    public String smId() { return smId; }
    public String smPass() { return smPass; }
    public String firmwareVersion() { return fwVersion; }
    public void setFirmwareVersion(String v) { fwVersion = v; }
    /** Lines of the last complete firmware file (after @END); empty before. */
    public List<String> receivedFirmware() { return fwReceived; }
    /** 920 link level reported as G_COM 920 STAT (0 = not linked, 1-4), overriding the S_SM rule. */
    public void setLinkLevel(int level) { linkLevel = level; }
    /** Raw requests received, oldest first (live, thread-safe list). */
    public List<String> requests() { return requests; }
    /** true: record requests but send no reply (the app then times out). */
    public void setSilent(boolean s) { silent = s; }
    public void setFirstDay(LocalDate d) { firstDay = d; }
    public LocalDate firstDay() { return firstDay; }
    /** Once: the firmware chunk with this serial arrives damaged (not taken, answered ERR=E71). */
    public void rejectChunk(int serial) { fwReject = serial; }
    /** Once: the firmware chunk with this serial is lost on the way (recorded, not taken, no reply). */
    public void loseChunk(int serial) { fwLose = serial; }

    private void loop() {
        byte[] buf = new byte[4096];
        DatagramSocket s = socket;
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                requests.add(req);
                if (verbose) System.out.println("<- " + req);
                if (silent) continue;
                if (lost(req)) continue;
                String reply = handle(req);
                if (reply == null) continue;
                Thread.sleep(REPLY_DELAY_MS);
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                SocketAddress to = new InetSocketAddress(p.getAddress(), REPLY_PORT);
                s.send(new DatagramPacket(out, out.length, to));
                if (verbose) System.out.println("-> " + reply);
            } catch (Exception e) {
                if (!s.isClosed()) System.err.println("DeviceStub: " + e);
            }
        }
    }

    // ---- requests ----
    private static final Pattern CMD = Pattern.compile("^\\{\\s*\"([A-Z0-9_]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern FW_VERSION = Pattern.compile("v(\\d+)\\.(\\d+)");
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    synchronized String handle(String req) {
        Matcher m = CMD.matcher(req);
        if (!m.find()) return null;                      // not a command: nothing to answer
        String cmd = m.group(1), serial = m.group(2).replace("\\/", "/");
        String key = "R" + cmd;
        try {
            switch (cmd) {
                case "S_SM": {
                    String id = str(req, "ID"), pass = str(req, "PSWD");
                    if (id == null || pass == null) return json(key, "ERR=E1");
                    smId = id; smPass = pass; tbid = serial;
                    return json(key, "OK", "TBID", tbid);
                }
                case "G_STAT":
                    return json(key, "OK", "FWV", fwVersion, "IP", ADDRESS, "BSV", baseVersion);
                case "G_COM": {
                    String type = str(req, "TYPE");
                    if ("WIFI".equals(type))
                        return json(key, "OK", "TYPE", "WIFI", "MAC", wifiMac, "ADR", ADDRESS, "STAT", "1", "ETC", "wattnow_0001");
                    if ("920".equals(type)) {
                        int level = linkLevel != null ? linkLevel : (smId == null ? 0 : 3);
                        return json(key, "OK", "TYPE", "920", "MAC", wisunMac, "ADR", wisunAdr, "STAT", String.valueOf(level));
                    }
                    return json(key, "ERR=E1");
                }
                case "G_CUR": return current(key);
                case "G_PWD": return day(key, date(req));
                case "G_PWDAC": return days(key, date(req), num(req, "CNT"));
                case "G_WATT": return watt(key, date(req), num(req, "CNT"));
                case "S_FW": return firmware(key, serial, req);
                default: return json(key, "ERR=E1");
            }
        } catch (RuntimeException e) {                  // bad DATE/CNT and the like
            return json(key, "ERR=E1");
        }
    }

    private static String str(String req, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(req);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;   // \" \\ \/ as JSON escapes them
    }

    private static int num(String req, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(req);
        if (!m.find()) throw new IllegalArgumentException("no " + name);
        return Integer.parseInt(m.group(1));
    }

    private static LocalDate date(String req) {
        return LocalDate.parse(String.format("%08d", num(req, "DATE")), YMD);
    }

    private String firmware(String key, String serial, String req) {
        if (serial.startsWith("@VER=")) return json(key, "OK");  // the version the device has now
        if (serial.equals("@BEGIN")) {
            fwCollecting = true; fwNextSerial = 0; fwLines.clear();
            return json(key, "OK");
        }
        if (serial.equals("@END")) {
            if (!fwCollecting) return json(key, "ERR=E70");
            fwCollecting = false;
            fwReceived = List.copyOf(fwLines);
            // a device learns its version from the image's first line (v1.14 is v114); naming none keeps the old
            Matcher v = FW_VERSION.matcher(fwLines.isEmpty() ? "" : fwLines.get(0));
            if (v.find()) fwVersion = "v" + v.group(1) + v.group(2);
            return json(key, "OK");
        }
        int at = req.indexOf("\"DT\":\"");
        if (serial.matches("[0-9A-Fa-f]{4}") && at >= 0) {
            int n = Integer.parseInt(serial, 16);
            boolean damaged = n == fwReject;
            if (damaged) fwReject = -1;
            if (!fwCollecting || n != fwNextSerial || damaged) return json(key, "ERR=E71");
            // DT is sent unescaped: take everything up to the closing "} of the request
            String dt = req.substring(at + 6, req.lastIndexOf("\"}"));
            for (String line : dt.split("<CR><LF>", -1)) fwLines.add(line);
            fwNextSerial++;
            return json(key, "OK");
        }
        return json(key, "ERR=E1");
    }

    private boolean lost(String req) {
        if (fwLose < 0 || !req.startsWith(String.format("{\"S_FW\":\"%04X\",", fwLose))) return false;
        fwLose = -1;
        return true;
    }

    // ---- simulated meter: Wh per hour (= average W over that hour) ----
    /** Consumption in Wh during hour h (h:00-h+1:00) of day d. */
    public int useWh(LocalDate d, int h) {
        double doy = d.getDayOfYear();
        double season = 1 + 0.30 * Math.cos(2 * Math.PI * (doy - 15) / 365.0)     // winter heating
                          + 0.15 * Math.cos(4 * Math.PI * (doy - 15) / 365.0);    // and summer cooling
        boolean weekend = d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
        double w = 220                                                     // standby
                 + 650 * Math.exp(-Math.pow(h - 7, 2) / 2.0)               // morning peak
                 + 900 * Math.exp(-Math.pow(h - 19.5, 2) / 4.0)            // evening peak
                 + (h >= 9 && h <= 17 ? (weekend ? 350 : 120) : 0);        // daytime
        double dayFactor = 0.9 + 0.2 * noise(d.toEpochDay(), 99);          // 0.9 .. 1.1 by date
        double hourFactor = 0.95 + 0.1 * noise(d.toEpochDay(), h);         // 0.95 .. 1.05 by hour
        return (int) Math.round(w * season * dayFactor * hourFactor);
    }

    /** Solar generation in Wh during hour h of day d (0 at night or with solar off). */
    public int genWh(LocalDate d, int h) {
        if (!solar || h < 6 || h > 17) return 0;
        double doy = d.getDayOfYear();
        double season = 1 + 0.25 * Math.cos(2 * Math.PI * (doy - 172) / 365.0);  // longest day highest
        double weather = 0.3 + 0.7 * noise(d.toEpochDay(), 77);                   // cloudy .. clear
        return (int) Math.round(2400 * Math.sin(Math.PI * (h + 0.5 - 6) / 12) * season * weather);
    }

    /** Deterministic value in [0,1) from a day and a salt. */
    private static double noise(long day, int salt) {
        long x = day * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        x ^= x >>> 33; x *= 0xFF51AFD7ED558CCDL; x ^= x >>> 33;
        return (x >>> 11) / (double) (1L << 53);
    }

    private boolean hasData(LocalDate d) { return !d.isBefore(firstDay) && !d.isAfter(LocalDate.now()); }

    private String current(String key) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate d = now.toLocalDate();
        int h = now.getHour(), min = now.getMinute();
        double vary = 1 + 0.08 * Math.sin(2 * Math.PI * min / 60.0);
        long use = Math.round(useWh(d, h) * vary);
        long gen = Math.round(genWh(d, h) * (1 - 0.04 * Math.cos(2 * Math.PI * min / 60.0)));
        double doy = d.getDayOfYear();
        double temp = 17 - 9 * Math.cos(2 * Math.PI * (doy - 20) / 365.0) + 3 * Math.sin(2 * Math.PI * (h - 9) / 24.0);
        double hum = 55 + 12 * Math.sin(2 * Math.PI * (doy - 100) / 365.0) - 6 * Math.sin(2 * Math.PI * (h - 9) / 24.0);
        return json(key, "OK", "USE", use - gen, "GEN", gen, "ETC1", round1(temp), "ETC2", round1(hum));
    }

    private String day(String key, LocalDate d) {
        if (!hasData(d)) return json(key, "ERR=E4");
        List<Object> use = new ArrayList<>(), gen = new ArrayList<>();
        for (int h = 0; h < 24; h++) { use.add(kwh(useWh(d, h))); gen.add(kwh(genWh(d, h))); }
        if (d.equals(LocalDate.now()))                    // today: hours from EXP on are the forecast
            return json(key, "OK", "EXP", LocalDateTime.now().getHour(), "USE", use, "GEN", gen);
        return json(key, "OK", "USE", use, "GEN", gen);
    }

    /** Measured hours of a day: all 24, or those before the current hour today. */
    private int measuredHours(LocalDate d) {
        return d.equals(LocalDate.now()) ? LocalDateTime.now().getHour() : 24;
    }

    private String days(String key, LocalDate from, int cnt) {
        if (cnt < 1 || cnt > 31) return json(key, "ERR=E1");   // the reply must stay within 1024 bytes
        List<Object> use = new ArrayList<>(), gen = new ArrayList<>();
        boolean missing = false;
        for (int i = 0; i < cnt; i++) {
            LocalDate d = from.plusDays(i);
            int u = 0, g = 0;
            if (hasData(d)) {
                for (int h = 0; h < measuredHours(d); h++) { u += useWh(d, h); g += genWh(d, h); }
            } else if (d.isBefore(firstDay)) missing = true;  // days after today are 0, not missing
            use.add(kwh(u)); gen.add(kwh(g));
        }
        return json(key, missing ? "ERR=E4" : "OK", "USE", use, "GEN", gen);
    }

    private String watt(String key, LocalDate from, int cnt) {
        int max = -1, min = Integer.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            LocalDate d = from.plusDays(i);
            if (!hasData(d)) continue;
            for (int h = 0; h < measuredHours(d); h++) { int w = useWh(d, h); max = Math.max(max, w); min = Math.min(min, w); }
        }
        if (max < 0) return json(key, "ERR=E4");
        return json(key, "OK", "USEMAX", max, "USEMIN", min);
    }

    // ---- JSON ----
    private static String kwh(int wh) {            // exact: 1234 Wh -> 1.234
        return java.math.BigDecimal.valueOf(wh, 3).stripTrailingZeros().toPlainString();
    }

    private static double round1(double v) { return Math.round(v * 10) / 10.0; }

    /** Object from key/value pairs: String values quoted, Number values plain, a List is an array of raw numbers. */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(kv[i]).append("\":");
            Object v = kv[i + 1];
            if (v instanceof List) sb.append('[').append(String.join(",", ((List<?>) v).stream().map(String::valueOf).toList())).append(']');
            else if (v instanceof Number) sb.append(v);
            else sb.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }
}
