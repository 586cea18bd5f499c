/*
 * Serves the app's HTTP requests on the loopback address, each on a thread of a cached pool:
 * handle parses the query, route picks an answer by method and path ending and returns its code,
 * content type and body, and handle records the request line with that code before sending. Data
 * files are read again on every request, the given data dir before the default one. Posted own
 * reports and images are kept only in memory, under ids from one shared counter, and show up in
 * the felt reports, quake report counts and deleted list served later. A RuntimeException while
 * routing becomes a 500 answer.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * STAND-IN, not part of the app: a small local HTTP server (JDK only) that plays the app's vendor data
 * servers, so runs and tests never reach the network. The app is pointed at it with the system property
 * {@code app.server.url} (see app.net.HttpClient.redirect); paths are matched by their path part only.
 * Every answer is computed at request time from the data files and from what was posted; nothing is canned.
 * Data files (stubs/server/data, or a data dir given at start; a file missing there is taken from the
 * default dir), one record a line, '#' lines are comments:
 * <ul>
 * <li>quakes.dat: quake feed records in the app's absolute layout
 *   uid$deleted$mod$parentId$time$mag*10$magType$depth*10$sourceId$sourceName[$lat$lon$location$w$country$continent$state$status$type$reports].
 *   All data times (quakes, reports, news, volcanoes, alerts, articles) are shifted by one offset so that the
 *   newest quake is 60 s old at request time; a line "#noshift" in quakes.dat keeps the times as written.</li>
 * <li>archive.dat: same layout, absolute times (never shifted); served together with the shifted live quakes.</li>
 * <li>reports.dat: felt reports uid$quakeId$time$lat$lon$location$intensity$description$mag.</li>
 * <li>volcanoes.dat: uid$name$type$descr$country$lat$lon$alt$status$modified$img$imgCaption$url$eruptions$eruptionStyle$statusText.</li>
 * <li>news.dat: volcano news volcanoId$status$statusText$newsId$description$mod$source$title$url$img$code$volcanoName.</li>
 * <li>faults.dat: fault records as the app's faults file. settings.dat: the '#'-separated remote settings line,
 *   optionally prefixed "xx:" for language xx.</li>
 * <li>tsunami.dat / articles.dat: one JSON result object a line (keys as the app reads them); "{base}" is
 *   replaced by this server's base URL.</li>
 * </ul>
 */
public final class StandInServer {

    private static final Pattern SUFFIX = Pattern.compile("_(15min|1hr|2hr|4hr|4d|14d)(?=\\.php)");
    private static final Pattern JSON_TIME = Pattern.compile("\"(tstamp|updated|pubDate|pubdate|expiry)\"\\s*:\\s*(\\d+)");
    private static final Pattern JSON_ISO = Pattern.compile("\"(publishedAt|updatedAt)\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final Path defaultDir;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextId = new AtomicInteger(9000001);
    /** Own reports posted (form fields plus id, access, quakeId, mag), by report id. */
    private final Map<Integer, Map<String, String>> ownReports = new ConcurrentHashMap<>();
    /** Images posted (form fields plus id, access, ext), by media id; bytes in mediaData. */
    private final Map<Integer, Map<String, String>> media = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> mediaData = new ConcurrentHashMap<>();
    /** Records "uid$flag" of reports deleted through the own-report POST. */
    private final List<String> deletedReports = new CopyOnWriteArrayList<>();
    /** Every request line served, "METHOD /path?query code". */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.defaultDir = findDefaultDir();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port, Path dataDirOrNull) throws IOException {
        return new StandInServer(port, dataDirOrNull);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public List<String> requests() { return requests; }
    public Map<Integer, Map<String, String>> ownReports() { return ownReports; }
    public Map<Integer, Map<String, String>> media() { return media; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer s = start(port, args.length > 1 ? Path.of(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = parseQuery(rawQuery);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host : baseUrl();
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            Object[] r = route(ex, path, q, base);
            code = (Integer) r[0];
            type = (String) r[1];
            body = r[2] instanceof byte[] ? (byte[]) r[2] : ((String) r[2]).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            body = ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        requests.add(ex.getRequestMethod() + " " + path + (rawQuery != null ? "?" + rawQuery : "") + " " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object[] route(HttpExchange ex, String p, Map<String, String> q, String base) throws IOException {
        long now = Instant.now().getEpochSecond();
        Matcher m;
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, Object> form = parseForm(ex);
            if (p.endsWith("/eqReportFromApps.php")) return ownReport(form, now);
            if (p.endsWith("/imageUploadApp.php")) return upload(form);
            return answer(404, "no such endpoint");
        }
        if (p.endsWith("/ping")) return answer(200, "pong " + now);
        if ((m = match(p, ".*/eqReportData(1d|2h|10m)?\\.dat")) != null) {
            long win = m.group(1) == null ? Long.MAX_VALUE / 4 : Map.of("1d", 86400L, "2h", 7200L, "10m", 600L).get(m.group(1));
            return answer(200, feltReports(now, win, 0));
        }
        if ((m = match(p, ".*/eqReportData-(\\d+)\\.dat")) != null) return answer(200, feltReports(now, Long.MAX_VALUE / 4, toInt(m.group(1))));
        if (p.matches(".*/getSettings[^/]*\\.php")) return answer(200, settings(q.getOrDefault("lang", "")));
        if (p.endsWith("/getDailySeismiLevel.php")) return answer(200, seismicLevel(now));
        // The licence server always refuses: -3 is the app's "failed" result, no expiry is granted.
        if (p.endsWith("/activateToken.php")) return answer(200, "-3");
        if (p.endsWith("/deletedData.dat")) return answer(200, deletedData());
        if (p.endsWith("/faults.dat")) return answer(200, String.join("\n", lines("faults.dat")));
        if (p.endsWith("/vlDataStatus.dat")) return answer(200, volcanoStatus(now));
        if (p.endsWith("/vlDataUpdate.dat")) return answer(200, volcanoUpdates(now));
        if ((m = match(p, ".*/vlData-(\\d+)\\.dat")) != null) return volcanoFile(now, toInt(m.group(1)));
        if ((m = match(p, ".*/nData-(\\d+)\\.dat")) != null) return newsFile(now, toInt(m.group(1)));
        if ((m = match(p, ".*/quakesArchive-(\\d+)-(\\d+)-(\\d+)(?:-([A-Za-z]{2}))?\\.dat")) != null) return archive(now, m);
        if (p.matches(".*/getLastTsunamiMessages[^/]*\\.php")) return jsonList("alerts", jsonItems("tsunami.dat", now, window(p), base, q), now, window(p));
        if (p.matches(".*/getLastArticles[^/]*\\.php")) return jsonList("articles", jsonItems("articles.dat", now, window(p), base, q), now, window(p));
        if (p.endsWith("/getQuakes.php")) return answer(200, feed(now, q));
        if ((m = match(p, ".*/media/(\\d+)\\.\\w+")) != null) {
            byte[] img = mediaData.get(toInt(m.group(1)));
            return img == null ? answer(404, "no such image") : new Object[]{200, "image/" + media.get(toInt(m.group(1))).get("ext"), img};
        }
        if (p.matches("(?i).*\\.(png|jpe?g|gif|webp)")) return new Object[]{200, "image/png", png(p)};
        if (p.matches(".*(\\.html|/getEQfeltReports\\.php|/earthquake-report\\.php|/|/m)")) return page(now, p, q, base);
        return answer(404, "no such endpoint");
    }

    private static Object[] answer(int code, String text) {
        return new Object[]{code, "text/plain; charset=utf-8", text};
    }

    /** {"key":{"tstamp":now,"range":window,"results":[...]}} */
    private static Object[] jsonList(String key, List<String> items, long now, long win) {
        String text = "{\"" + key + "\":{\"tstamp\":" + now + ",\"range\":" + win + ",\"results\":[" + String.join(",", items) + "]}}";
        return new Object[]{200, "application/json; charset=utf-8", text};
    }

    private static Matcher match(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    /** The time span a "_15min".."_14d" script suffix asks for, in seconds; no suffix is one day. */
    private static long window(String path) {
        Matcher m = SUFFIX.matcher(path);
        if (!m.find()) return 86400;
        return Map.of("15min", 900L, "1hr", 3600L, "2hr", 7200L, "4hr", 14400L, "4d", 345600L, "14d", 1209600L).get(m.group(1));
    }

    // ---------------------------------------------------------------- data files

    /** stubs/server/data, looked for upwards from the working directory, then from where this class was loaded. */
    private static Path findDefaultDir() {
        List<Path> starts = new ArrayList<>(List.of(Path.of("").toAbsolutePath()));
        try {
            starts.add(Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception | Error ignored) {
            // no code source: the working directory only
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                if (Files.isDirectory(d.resolve("stubs/server/data"))) return d.resolve("stubs/server/data");
            }
        }
        return null;
    }

    private List<String> rawLines(String name) {
        for (Path dir : new Path[]{dataDir, defaultDir}) {
            if (dir != null && Files.isRegularFile(dir.resolve(name))) {
                try {
                    return Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return List.of();
    }

    private List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        for (String l : rawLines(name)) if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim());
        return out;
    }

    private List<String[]> records(String name) {
        List<String[]> out = new ArrayList<>();
        for (String l : lines(name)) out.add(l.split("\\$", -1));
        return out;
    }

    /** Seconds added to every data time so that the newest quake in quakes.dat is 60 s old now. */
    private long shift(long now) {
        if (rawLines("quakes.dat").contains("#noshift")) return 0;
        long max = 0;
        for (String[] f : records("quakes.dat")) if (f.length > 4) max = Math.max(max, toLong(f[4]));
        return max == 0 ? 0 : now - 60 - max;
    }

    /** The live quakes with shifted times; a root's report count includes the own reports posted for it. */
    private List<String[]> quakes(long now) {
        long sh = shift(now);
        List<String[]> out = new ArrayList<>();
        for (String[] f : records("quakes.dat")) {
            if (f.length < 10) continue;
            f[2] = String.valueOf(toLong(f[2]) + sh);
            f[4] = String.valueOf(toLong(f[4]) + sh);
            if (f.length > 19) f[19] = String.valueOf(toInt(f[19]) + countOwnReports(toInt(f[0])));
            out.add(f);
        }
        out.sort(Comparator.comparingLong((String[] f) -> toLong(f[4])).reversed());
        return out;
    }

    private int countOwnReports(int quakeId) {
        int n = 0;
        for (Map<String, String> r : ownReports.values()) if (toInt(r.get("quakeId")) == quakeId) n++;
        return n;
    }

    // ---------------------------------------------------------------- quakes

    /**
     * The feed getQuakes.php?minMag=M&amp;maxAge=S[&amp;range=R] (as app.data.ReportSync builds it): three header
     * lines (generation time, window a1 = S of quake times, window a2 = R of changes, a2 = a1 without range, i.e.
     * a full list), then the quakes of at least M, the first record absolute and the rest delta-coded against it.
     */
    private String feed(long now, Map<String, String> q) {
        long a1 = toLong(q.get("maxAge")) > 0 ? toLong(q.get("maxAge")) : 86400;
        long a2 = toLong(q.get("range")) > 0 ? Math.min(toLong(q.get("range")), a1) : a1;
        double minMag = q.containsKey("minMag") ? toDouble(q.get("minMag")) : -9;
        Set<String> roots = new HashSet<>();
        List<String[]> all = quakes(now), out = new ArrayList<>();
        for (String[] f : all) {
            if (toLong(f[3]) == 0 && toLong(f[4]) >= now - a1 && toLong(f[4]) <= now && toInt(f[5]) >= Math.round(minMag * 10)) roots.add(f[0]);
        }
        for (String[] f : all) {
            boolean inRange = roots.contains(toLong(f[3]) == 0 ? f[0] : f[3]);
            if (inRange && toLong(f[2]) >= now - a2) out.add(f);
        }
        return now + "\n" + a1 + "\n" + a2 + (out.isEmpty() ? "" : "\n" + encode(out));
    }

    /** First record absolute (with the deleted field), the others as offsets from it, as RecordParser reads them. */
    private static String encode(List<String[]> recs) {
        List<String[]> rs = new ArrayList<>(recs);
        Set<String> parents = new HashSet<>();
        for (String[] f : rs) if (toLong(f[3]) != 0) parents.add(f[3]);
        int first = 0;
        for (int i = 0; i < rs.size(); i++) {
            if (!parents.contains(rs.get(i)[0]) && !"1".equals(rs.get(i)[1])) { first = i; break; }
        }
        String[] f0 = rs.remove(first);
        long u0 = toLong(f0[0]), m0 = toLong(f0[2]), t0 = toLong(f0[4]);
        StringBuilder sb = new StringBuilder(String.join("$", f0));
        for (String[] f : rs) {
            sb.append('\n').append(u0 - toLong(f[0]));
            if ("1".equals(f[1])) continue;
            long parent = toLong(f[3]);
            sb.append('$').append(m0 - toLong(f[2])).append('$').append(parent == 0 ? 0 : u0 - parent).append('$').append(t0 - toLong(f[4]));
            for (int k = 5; k < f.length; k++) sb.append('$').append(f[k]);
        }
        return sb.toString();
    }

    /** Archive by year (M=0), month (D=0) or day, worldwide or for one country: the records without header lines. */
    private Object[] archive(long now, Matcher m) {
        int y = toInt(m.group(1)), mo = toInt(m.group(2)), d = toInt(m.group(3));
        LocalDate from, to;
        try {
            from = LocalDate.of(y, Math.max(mo, 1), Math.max(d, 1));
            to = mo == 0 ? from.plusYears(1) : d == 0 ? from.plusMonths(1) : from.plusDays(1);
        } catch (RuntimeException e) {
            return answer(400, "bad date");
        }
        long t1 = from.toEpochSecond(java.time.LocalTime.MIN, ZoneOffset.UTC), t2 = to.toEpochSecond(java.time.LocalTime.MIN, ZoneOffset.UTC);
        String cc = m.group(4);
        List<String[]> all = new ArrayList<>(records("archive.dat"));
        all.addAll(quakes(now));
        Set<String> roots = new HashSet<>();
        for (String[] f : all) {
            if (f.length > 14 && toLong(f[3]) == 0 && !"1".equals(f[1]) && toLong(f[4]) >= t1 && toLong(f[4]) < t2
                    && (cc == null || cc.equalsIgnoreCase(f[14]))) roots.add(f[0]);
        }
        List<String[]> out = new ArrayList<>();
        for (String[] f : all) if (roots.contains(toLong(f[3]) == 0 ? f[0] : f[3]) && !"1".equals(f[1])) out.add(f);
        return out.isEmpty() ? answer(404, "no quakes in this archive") : answer(200, encode(out));
    }

    private String seismicLevel(long now) {
        double energy = 0;
        for (String[] f : quakes(now)) {
            if (toLong(f[3]) == 0 && !"1".equals(f[1]) && toLong(f[4]) >= now - 86400) energy += Math.pow(10, 1.5 * toInt(f[5]) / 10.0);
        }
        // magnitude equivalent of the energy of all quakes of the last 24 hours
        return energy == 0 ? "0" : String.format(Locale.ROOT, "%.2f", Math.log10(energy) / 1.5);
    }

    private String deletedData() {
        List<String> out = new ArrayList<>(deletedReports);
        for (String[] f : records("quakes.dat")) if (f.length > 1 && "1".equals(f[1])) out.add(f[0] + "$1");
        return String.join("@", out);
    }

    // ---------------------------------------------------------------- felt reports, own reports, images

    /** Felt reports (data file and posted own reports) younger than win seconds, or all reports of one quake. */
    private String feltReports(long now, long win, int quakeId) {
        long sh = shift(now);
        List<String[]> all = new ArrayList<>();
        for (String[] f : records("reports.dat")) {
            if (f.length < 9) continue;
            f[2] = String.valueOf(toLong(f[2]) + sh);
            all.add(f);
        }
        for (Map<String, String> r : ownReports.values()) {
            all.add(new String[]{r.get("id"), r.get("quakeId"), r.get("crdate"), r.get("lat"), r.get("lon"), clean(r.get("location")),
                    r.getOrDefault("experience", "0"), clean(r.get("comment")), r.get("mag")});
        }
        all.sort(Comparator.comparingLong((String[] f) -> toLong(f[2])).reversed());
        List<String> out = new ArrayList<>();
        for (String[] f : all) {
            if (quakeId != 0 ? toInt(f[1]) == quakeId : toLong(f[2]) >= now - win) out.add(String.join("$", Arrays.copyOf(f, 9)));
        }
        return String.join("@", out);
    }

    /** Own report: stores, updates or deletes it and answers "reportId access quakeId" plus the matched quake. */
    private Object[] ownReport(Map<String, Object> form, long now) {
        Map<String, String> f = new LinkedHashMap<>();
        form.forEach((k, v) -> { if (v instanceof String) f.put(k, (String) v); });
        int id = toInt(f.get("reportId"));
        Map<String, String> old = id > 0 ? ownReports.get(id) : null;
        if (id > 0 && (old == null || !old.get("access").equals(f.get("access")))) return answer(403, "unknown report or wrong access code");
        if ("1".equals(f.get("delete"))) {
            if (old != null) {
                ownReports.remove(id);
                deletedReports.add(id + "$2");
            }
            return answer(200, id + " " + f.get("access") + " " + (old != null ? old.get("quakeId") : "0"));
        }
        if (old == null) {
            id = nextId.getAndIncrement();
            f.put("access", accessCode());
        }
        f.put("id", String.valueOf(id));
        if (toLong(f.get("crdate")) <= 0) f.put("crdate", String.valueOf(now));
        String[] quake = matchQuake(quakes(now), f);
        f.put("quakeId", quake == null ? "0" : quake[0]);
        f.put("mag", quake == null ? "0" : String.valueOf(toInt(quake[5]) / 10.0));
        ownReports.put(id, f);
        String reply = id + " " + f.get("access") + " " + f.get("quakeId");
        if (quake != null) {
            quake = quakes(now).stream().filter(x -> x[0].equals(f.get("quakeId"))).findFirst().orElse(quake);
            reply += "\n" + String.join("$", quake);
        }
        return answer(200, reply);
    }

    /** The quake a report belongs to: the given quakeId, else the quake nearest in time that could be felt there. */
    private static String[] matchQuake(List<String[]> quakes, Map<String, String> f) {
        int qid = toInt(f.get("quakeId"));
        long qt = toLong(f.get("quakeTime")), cr = toLong(f.get("crdate"));
        double lat = toDouble(f.get("lat")), lon = toDouble(f.get("lon"));
        String[] best = null;
        long bestDt = Long.MAX_VALUE;
        for (String[] q : quakes) {
            if (toLong(q[3]) != 0 || "1".equals(q[1]) || q.length < 12) continue;
            if (qid > 0) {
                if (toInt(q[0]) == qid) return q;
                continue;
            }
            long t = toLong(q[4]);
            boolean inTime = qt > 0 ? Math.abs(t - qt) <= 300 : t <= cr + 60 && t >= cr - 3 * 3600;
            double mag = toInt(q[5]) / 10.0, radiusKm = 20 * Math.pow(10, 0.35 * (mag - 2));
            long dt = Math.abs((qt > 0 ? qt : cr) - t);
            if (inTime && distanceKm(lat, lon, toDouble(q[10]), toDouble(q[11])) <= radiusKm && dt < bestDt) {
                best = q;
                bestDt = dt;
            }
        }
        return best;
    }

    /** Image upload for an own report: answers "mediaId access url"; a delete answers "deleted mediaId". */
    private Object[] upload(Map<String, Object> form) {
        Map<String, String> report = ownReports.get(toInt((String) form.get("reportId")));
        if (report == null || !report.get("access").equals(form.get("accessReport"))) return answer(403, "unknown report or wrong access code");
        int id = toInt((String) form.get("mediaId"));
        Map<String, String> m = id > 0 ? media.get(id) : null;
        if (id > 0 && (m == null || !m.get("access").equals(form.get("access")))) return answer(403, "unknown image or wrong access code");
        if ("1".equals(form.get("delete"))) {
            media.remove(id);
            mediaData.remove(id);
            return answer(200, "deleted " + id);
        }
        byte[] file = form.get("image") instanceof byte[] ? (byte[]) form.get("image") : null;
        if (m == null && file == null) return answer(400, "no image");
        if (m == null) {
            id = nextId.getAndIncrement();
            m = new ConcurrentHashMap<>(Map.of("id", String.valueOf(id), "access", accessCode()));
            media.put(id, m);
        }
        for (String k : new String[]{"caption", "license", "email", "reportId"}) if (form.get(k) instanceof String) m.put(k, (String) form.get(k));
        if (file != null) {
            String name = String.valueOf(form.getOrDefault("image.filename", "image.jpg")).toLowerCase(Locale.ROOT);
            m.put("ext", name.matches(".*\\.(png|gif|webp)") ? name.substring(name.lastIndexOf('.') + 1) : "jpeg");
            mediaData.put(id, file);
        }
        return answer(200, id + " " + m.get("access") + " /app/media/" + id + "." + m.get("ext"));
    }

    private String accessCode() {
        return String.format("%08x", random.nextInt());
    }

    private String settings(String lang) {
        String all = null;
        for (String l : lines("settings.dat")) {
            if (l.startsWith(lang + ":") && !lang.isEmpty()) return l.substring(lang.length() + 1);
            if (all == null && !l.matches("^[a-z]{2}:.*")) all = l;
        }
        return all == null ? "" : all;
    }

    // ---------------------------------------------------------------- volcanoes

    private List<String[]> volcanoes(long now) {
        long sh = shift(now);
        List<String[]> out = new ArrayList<>();
        for (String[] f : records("volcanoes.dat")) {
            if (f.length < 15) continue;
            f = Arrays.copyOf(f, 16);
            f[9] = String.valueOf(toLong(f[9]) + sh);
            if (f[15] == null) f[15] = "";
            // the status of the newest news item that is newer than the volcano record
            String[] n = latestNews(now, f[0]);
            if (n != null && toLong(n[5]) > toLong(f[9])) {
                f[8] = n[1];
                f[15] = n[2];
                f[9] = n[5];
            }
            out.add(f);
        }
        return out;
    }

    private List<String[]> news(long now) {
        long sh = shift(now);
        List<String[]> out = new ArrayList<>();
        for (String[] f : records("news.dat")) {
            if (f.length < 10) continue;
            f = Arrays.copyOf(f, 12);
            f[5] = String.valueOf(toLong(f[5]) + sh);
            f[10] = String.valueOf(toInt(f[10]));
            if (f[11] == null) f[11] = "";
            out.add(f);
        }
        out.sort(Comparator.comparingLong((String[] f) -> toLong(f[5])).reversed());
        return out;
    }

    private String[] latestNews(long now, String volcanoId) {
        return news(now).stream().filter(n -> n[0].equals(volcanoId)).findFirst().orElse(null);
    }

    private String volcanoStatus(long now) {
        List<String> out = new ArrayList<>();
        for (String[] v : volcanoes(now)) out.add(v[0] + "$" + v[8] + "$" + v[15] + "$" + v[9]);
        return String.join("@", out);
    }

    private String volcanoUpdates(long now) {
        List<String> out = new ArrayList<>();
        for (String[] n : news(now)) if (toLong(n[5]) >= now - 1209600) out.add(String.join("$", n));
        return String.join("@", out);
    }

    /** One volcano's full record, followed by its newest news item (same fields as the update record). */
    private Object[] volcanoFile(long now, int id) {
        for (String[] v : volcanoes(now)) {
            if (toInt(v[0]) != id) continue;
            String rec = String.join("$", v);
            String[] n = latestNews(now, v[0]);
            if (n != null) rec += "$" + String.join("$", n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], n[11]);
            return answer(200, rec);
        }
        return answer(404, "no such volcano");
    }

    private Object[] newsFile(long now, int newsId) {
        for (String[] n : news(now)) if (toInt(n[3]) == newsId) return answer(200, String.join("$", n));
        return answer(404, "no such news item");
    }

    // ---------------------------------------------------------------- JSON lists (tsunami alerts, articles)

    /** The JSON data lines with shifted times that are newer than the window (articles: of the language and category asked for). */
    private List<String> jsonItems(String file, long now, long win, String base, Map<String, String> q) {
        long sh = shift(now);
        String lang = q.getOrDefault("lang", "");
        String lang3 = lang.isEmpty() ? "" : new Locale(lang).getISO3Language();
        List<String> out = new ArrayList<>();
        for (String l : lines(file)) {
            l = l.replace("{base}", base);
            Matcher m = JSON_TIME.matcher(l);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, "\"" + m.group(1) + "\":" + (toLong(m.group(2)) + sh));
            m.appendTail(sb);
            m = JSON_ISO.matcher(sb.toString());
            sb = new StringBuilder();
            long newest = 0;
            while (m.find()) {
                Instant t = OffsetDateTime.parse(m.group(2)).toInstant().plusSeconds(sh);
                newest = Math.max(newest, t.getEpochSecond());
                m.appendReplacement(sb, "\"" + m.group(1) + "\":\"" + t + "\"");
            }
            m.appendTail(sb);
            l = sb.toString();
            for (String k : new String[]{"tstamp", "pubDate", "pubdate"}) newest = Math.max(newest, toLong(jsonValue(l, k)));
            if (newest < now - win) continue;
            if ("articles.dat".equals(file)) {
                String al = jsonValue(l, "language");
                if (!lang.isEmpty() && al != null && !al.equalsIgnoreCase(lang) && !al.equalsIgnoreCase(lang3)) continue;
                String cat = jsonValue(l, "category");
                String want = q.getOrDefault("category", "1");
                if (!want.equals("*") && !(cat == null ? "2" : cat).equals(want)) continue;
            }
            out.add(l);
        }
        return out;
    }

    private static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"([^\"]*)\"|(-?[\\d.]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    // ---------------------------------------------------------------- pages and images

    /** A plain generated page; pages about a quake, its felt reports, volcano news, articles or alerts list that data. */
    private Object[] page(long now, String p, Map<String, String> q, String base) {
        StringBuilder b = new StringBuilder();
        String title = p.replaceAll(".*/([^/]+?)(\\.\\w+)?$", "$1").replace('-', ' ');
        Matcher m;
        int quakeId = toInt(q.get("quakeId")) != 0 ? toInt(q.get("quakeId")) : toInt(q.get("quake"));
        if ((m = match(p, ".*/(\\d+)/info\\.html")) != null) quakeId = toInt(m.group(1));
        if (quakeId != 0) {
            for (String[] f : quakes(now)) {
                if (toInt(f[0]) != quakeId || f.length < 13) continue;
                title = "M" + toInt(f[5]) / 10.0 + " " + f[12].replace("#", "");
                b.append(li(Instant.ofEpochSecond(toLong(f[4])) + ", depth " + toInt(f[7]) / 10.0 + " km, " + f[10] + " / " + f[11] + ", source " + f[9]));
            }
            b.append("<h2>Felt reports</h2>");
            for (String r : feltReports(now, 0, quakeId).split("@")) if (!r.isEmpty()) b.append(li(r.split("\\$")[5] + ": " + r.split("\\$")[7]));
        } else if (p.matches(".*(today|heute|hoy|oggi|derniers|segodnya|simera|allquakes)\\.html")) {
            for (String[] f : quakes(now)) {
                if (f.length > 12 && toLong(f[3]) == 0 && toLong(f[4]) >= now - 86400) b.append(li("M" + toInt(f[5]) / 10.0 + " " + f[12].replace("#", "") + " " + Instant.ofEpochSecond(toLong(f[4]))));
            }
        } else if (p.matches(".*(volcanonews|vaac|view_news/\\d+/news)\\.html")) {
            m = match(p, ".*/view_news/(\\d+)/news\\.html");
            for (String[] n : news(now)) {
                if (m == null || toInt(n[3]) == toInt(m.group(1))) b.append(li(Instant.ofEpochSecond(toLong(n[5])) + " " + n[7] + ": " + n[4]));
            }
        } else if (p.matches(".*/news/(earthquakes|a-[\\w-]+)\\.html|.*/tsunami/\\d+\\.html")) {
            boolean tsunami = p.contains("/tsunami/");
            String id = p.replaceAll(".*/(a-[\\w-]+|\\d+)\\.html", "$1");
            Map<String, String> filter = Map.of("category", p.endsWith("earthquakes.html") ? "2" : "*");
            for (String l : jsonItems(tsunami ? "tsunami.dat" : "articles.dat", now, Long.MAX_VALUE / 4, base, filter)) {
                if (p.endsWith("earthquakes.html") || l.contains("\"" + id + "\"") || l.contains("\"uid\":" + id + ",")) {
                    b.append(li(esc(jsonValue(l, "title")) + " - " + esc(jsonValue(l, tsunami ? "summary" : "body"))));
                }
            }
        } else {
            b.append("<p>").append(esc(p)).append(" as served by the stand-in server: ").append(quakes(now).size()).append(" quakes, ")
                    .append(volcanoes(now).size()).append(" volcanoes.</p>");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><ul>" + b + "</ul></body></html>";
        return new Object[]{200, "text/html; charset=utf-8", html};
    }

    private static String li(String s) {
        return "<li>" + esc(s) + "</li>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 96x64 PNG, a vertical gradient in a colour taken from the path. */
    static byte[] png(String path) throws IOException {
        int w = 96, h = 64, rgb = path.hashCode();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) for (int s = 16; s >= 0; s -= 8) z.write(((rgb >> s) & 0xff) * (h + y) / (2 * h));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(intBytes(data.length));
        out.write(t);
        out.write(data);
        out.write(intBytes((int) crc.getValue()));
    }

    private static byte[] intBytes(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---------------------------------------------------------------- request parsing and helpers

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Form fields of a multipart/form-data or url-encoded POST; a file part is kept as bytes plus "name.filename". */
    private static Map<String, Object> parseForm(HttpExchange ex) throws IOException {
        byte[] b = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!ct.startsWith("multipart/") || !bm.find()) {
            out.putAll(parseQuery(new String(b, StandardCharsets.UTF_8)));
            return out;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(b, delim, 0);
        while (i >= 0) {
            int start = i + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = head < 0 ? -1 : indexOf(b, delim, head + 4);
            if (next < 0) break;
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, head + 4, Math.max(head + 4, next - 2));
            Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                if (fm.find()) {
                    out.put(nm.group(1), content);
                    out.put(nm.group(1) + ".filename", fm.group(1));
                } else {
                    out.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            i = next;
        }
        return out;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int k = 0; k < pat.length; k++) if (b[i + k] != pat[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("[$@\\r\\n]", " ").trim();
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static long toLong(String s) {
        return (long) toDouble(s);
    }

    private static int toInt(String s) {
        return (int) toDouble(s);
    }

    private static double toDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
