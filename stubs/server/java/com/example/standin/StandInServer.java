// Stand-in for the company web service (Service.aspx, used by Base.DBSearch) and the knowledge-base
// file host (Common.Repair_* and Common.UpLoad* paths): not the real thing. One small HTTP server on
// 127.0.0.1 that runs the app's SQL on H2 in MySQL mode (schema and seed in stubs/server/*.sql) and
// stores and serves files under a data folder, for the tests and the start program.
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * One server per start call. Each instance has its own in-memory database, and every web-service
 * reply, errors included, is status 200 with a text body.
 */
public class StandInServer {
    /** Folders of the file host, relative to /webhost/app_knbase/ and to the data folder. */
    static final String[] FOLDERS = {"app_images", "app_films", "sys_images/app_knbase/Repair", "sys_files/app_knbase/Repair"};
    static final String HOST = "/webhost/app_knbase/";
    static final String PRODUCT_SQL = "SELECT PC_ID id, PC_Name name, PC_Name_EN name_en, PC_Sort sort, PC_UpID pid, PC_Code code"
            + " FROM web_productclass ORDER BY PC_Sort";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final AtomicInteger COUNT = new AtomicInteger();

    private final File projectDir, dataDir;
    private final String url;
    private final Connection keeper; // keeps the in-memory database alive until stop()
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer(File projectDir, File dataDir) throws SQLException {
        this.projectDir = projectDir.getAbsoluteFile();
        this.dataDir = dataDir.getAbsoluteFile();
        // The counter and nanoTime give every instance its own database name, so two servers in
        // one JVM never share data. DATABASE_TO_UPPER=FALSE keeps identifiers as written, and
        // CASE_INSENSITIVE_IDENTIFIERS lets the SQL use any case.
        url = "jdbc:h2:mem:standin" + COUNT.incrementAndGet() + "_" + System.nanoTime()
                + ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        // An in-memory H2 database is dropped when its last connection closes. This one stays open
        // while each request opens and closes its own.
        keeper = DriverManager.getConnection(url, "sa", "");
    }

    /** Loads schema and seed into a new H2 database, copies the seeded files and listens on a free port. */
    public static StandInServer start(File projectDir, File dataDir) throws Exception {
        StandInServer s = new StandInServer(projectDir, dataDir);
        // Seeded before listening, so the first request already sees the seed data.
        s.reset();
        // Port 0 lets the system pick a free port. Only the loopback address is bound.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.createContext("/Service.aspx", s::service);
        s.http.createContext(HOST, s::files);
        // A cached pool means a slow request never holds up the others. Daemon threads let the JVM
        // exit even without stop().
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Fresh state: the database dropped and reloaded, the data folder holding only the seeded files. */
    public synchronized void reset() throws Exception {
        try (Statement st = keeper.createStatement()) {
            // Emptied first, so schema.sql always runs on a database with no tables.
            st.execute("DROP ALL OBJECTS");
            for (String f : new String[]{"schema.sql", "seed.sql"})
                st.execute("RUNSCRIPT FROM '" + new File(projectDir, "stubs/server/" + f).getPath().replace("'", "''") + "' CHARSET 'UTF-8'");
        }
        Path data = dataDir.toPath(), seeded = new File(projectDir, "stubs/server/files").toPath();
        if (Files.exists(data))
            try (Stream<Path> all = Files.walk(data)) {
                // Reverse order visits files before their folders, so each folder is empty when it
                // is deleted. The data folder itself is kept.
                for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
                    if (!p.equals(data)) Files.delete(p);
            }
        for (String f : FOLDERS) Files.createDirectories(data.resolve(f));
        if (Files.isDirectory(seeded))
            try (Stream<Path> all = Files.walk(seeded)) {
                for (Path p : (Iterable<Path>) all::iterator)
                    if (Files.isRegularFile(p)) {
                        // Going through the relative path keeps the seeded subfolders, e.g.
                        // files/app_images/a.png becomes data/app_images/a.png.
                        Path to = data.resolve(seeded.relativize(p).toString());
                        Files.createDirectories(to.getParent());
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
            }
    }

    /** Runs SQL with JDBC '?' parameters; rows keyed by column label (CLOBs read as text). */
    public List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // A statement that gives an update count rather than rows yields an empty list.
            return ps.execute() ? rows(ps.getResultSet()) : new ArrayList<>();
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        // shutdownNow interrupts requests that are still running.
        if (pool != null) pool.shutdownNow();
        try {
            keeper.close();
        } catch (SQLException ignored) {
        }
    }

    /** Starts the server (args: project folder, data folder) and prints its base address. */
    public static void main(String[] args) throws Exception {
        File project = new File(args.length > 0 ? args[0] : ".");
        File data = args.length > 1 ? new File(args[1]) : new File(project, "target/standin-data");
        System.out.println(start(project, data).base());
        Thread.currentThread().join();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    // ---- the web service: Service.aspx?&function=...&parameter=[{...}]&sqlcmd=... ----

    private void service(HttpExchange ex) throws IOException {
        String reply;
        try {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                q.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            Map<String, Object> p = parameters(q.get("parameter"));
            String fn = q.getOrDefault("function", "");
            try (Connection c = connect()) {
                switch (fn) {
                    case "get": reply = json(select(c, q.get("sqlcmd"), p)); break;
                    case "modify": reply = modify(c, q.get("sqlcmd"), p); break;
                    case "product": reply = json(select(c, PRODUCT_SQL, p)); break;
                    case "updatecall": reply = updateCall(c, p); break;
                    case "longtxt": reply = setCallColumn(c, q.get("Call_ID"), q.get("Columns"), q.get("Txt")); break;
                    case "sign":
                        String sign = q.get("sign");
                        // Zero or more pairs of hex digits after 0x, so "0x" alone passes and
                        // "0x1" does not.
                        if (sign == null || !sign.matches("0x([0-9A-Fa-f]{2})*"))
                            throw new SQLException("sign is not 0x followed by hex digits");
                        reply = setCallColumn(c, q.get("Call_ID"), "Call_signin", sign);
                        break;
                    default: throw new SQLException("Unknown function '" + fn + "'");
                }
            }
        } catch (Exception e) {
            // Some exceptions carry no message; toString keeps the reply from being null.
            reply = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private List<Map<String, Object>> select(Connection c, String sql, Map<String, Object> p) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, p)) {
            return ps.execute() ? rows(ps.getResultSet()) : new ArrayList<>();
        }
    }

    /** Runs every ';'-separated statement in one transaction; replies [{"affected":n}]. */
    private String modify(Connection c, String sql, Map<String, Object> p) throws SQLException {
        int n = 0;
        // All statements share one transaction, so a failure in any of them rolls back the earlier
        // ones too.
        c.setAutoCommit(false);
        try {
            // A null or blank command runs nothing and replies affected 0.
            for (String one : split(sql == null ? "" : sql))
                try (PreparedStatement ps = prepare(c, one, p)) {
                    ps.execute();
                    // getUpdateCount is -1 for a statement that returns rows, so a SELECT adds
                    // nothing. "UPDATE ... (2 rows); SELECT ..." replies [{"affected":2}].
                    n += Math.max(0, ps.getUpdateCount());
                }
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        }
        return "[{\"affected\":" + n + "}]";
    }

    /** Parameter ID is the call; every other parameter X (or Call_X) sets the web_call column Call_X. */
    private String updateCall(Connection c, Map<String, Object> p) throws SQLException {
        // Throws when no ID parameter is given.
        Object id = lookup(p, "ID");
        Map<String, Integer> cols = columns(c, "web_call");
        StringBuilder set = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            if (e.getKey().equalsIgnoreCase("ID")) continue;
            // Case-insensitive prefix test: "Status" and "call_Status" both name Call_Status.
            String name = e.getKey().regionMatches(true, 0, "Call_", 0, 5) ? e.getKey() : "Call_" + e.getKey();
            String col = real(cols, name);
            if (col == null) throw new SQLException("Unknown column '" + name + "' in 'field list'");
            set.append(set.length() == 0 ? "" : ", ").append(col).append(" = ?");
            values.add(forColumn(e.getValue(), cols.get(col)));
        }
        // A request holding only ID is refused rather than run as an empty SET.
        if (set.length() == 0) throw new SQLException("nothing to update");
        // The ID is added last to match the trailing WHERE placeholder.
        values.add(id);
        return update(c, "UPDATE web_call SET " + set + " WHERE Call_ID = ?", values);
    }

    /** longtxt and sign: one web_call column (checked against the table) of one call. */
    private String setCallColumn(Connection c, String callId, String column, String value) throws SQLException {
        Map<String, Integer> cols = columns(c, "web_call");
        String col = column == null ? null : real(cols, column);
        if (col == null) throw new SQLException("Unknown column '" + column + "' in 'field list'");
        List<Object> values = new ArrayList<>();
        values.add(forColumn(value, cols.get(col)));
        values.add(callId);
        return update(c, "UPDATE web_call SET " + col + " = ? WHERE Call_ID = ?", values);
    }

    private String update(Connection c, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
            int n = ps.executeUpdate();
            // Both callers put the call ID last, so the message names it.
            if (n == 0) throw new SQLException("No call with Call_ID '" + values.get(values.size() - 1) + "'");
            return "[{\"affected\":" + n + "}]";
        }
    }

    private static Map<String, Integer> columns(Connection c, String table) throws SQLException {
        Map<String, Integer> cols = new LinkedHashMap<>();
        // The condition 1 = 0 reads the column names and types without fetching rows.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.put(md.getColumnName(i), md.getColumnType(i));
        }
        return cols;
    }

    private static String real(Map<String, Integer> cols, String name) {
        for (String col : cols.keySet()) if (col.equalsIgnoreCase(name)) return col;
        return null;
    }

    /** A form text for a column: blank is NULL for a number, date or flag, and a number is read as one. */
    private static Object forColumn(Object v, int type) {
        // Numbers, booleans and null from the JSON pass through unchanged.
        if (!(v instanceof String)) return v;
        String s = ((String) v).trim();
        switch (type) {
            // Text columns keep the value untrimmed, blank included.
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                return v;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                // For a number column, "" becomes NULL and " 12 " becomes 12. Text that is not a
                // number, such as "abc", is passed on for the database to reject.
                if (s.isEmpty()) return null;
                try {
                    return new BigDecimal(s);
                } catch (NumberFormatException e) {
                    return v;
                }
            default:
                // Dates, flags and other types: blank becomes NULL, otherwise the untrimmed text
                // is passed.
                return s.isEmpty() ? null : v;
        }
    }

    /** Prepares SQL whose @name markers (outside quotes) become JDBC parameters bound from p. */
    private static PreparedStatement prepare(Connection c, String sql, Map<String, Object> p) throws SQLException {
        if (sql == null || sql.trim().isEmpty()) throw new SQLException("Query was empty");
        StringBuilder out = new StringBuilder();
        List<Object> values = new ArrayList<>();
        // Inside quotes '@' is copied as is. A doubled quote closes and reopens, so the state
        // stays right. "a=@id and b='@x'" becomes "a=? and b='@x'", binding only id.
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == '@' && i + 1 < sql.length() && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
                int j = i + 1;
                while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) j++;
                values.add(lookup(p, sql.substring(i + 1, j)));
                out.append('?');
                // Set to j - 1 because the loop increment moves on to j.
                i = j - 1;
                continue;
            }
            out.append(ch);
        }
        PreparedStatement ps = c.prepareStatement(out.toString());
        try {
            for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, values.get(i));
        } catch (SQLException e) {
            // Closed here, since the caller never receives a statement whose binding failed.
            ps.close();
            throw e;
        }
        return ps;
    }

    private static Object lookup(Map<String, Object> p, String name) throws SQLException {
        // An exact name wins. Otherwise the first name in map order that matches, ignoring case,
        // is used. A parameter present with a null value counts as defined.
        if (p.containsKey(name)) return p.get(name);
        for (Map.Entry<String, Object> e : p.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        throw new SQLException("Parameter '@" + name + "' must be defined.");
    }

    /** Splits SQL on ';' outside quotes, dropping blank pieces. */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        char quote = 0;
        int start = 0;
        // One step past the end is read as ';', so a last piece with no trailing ';' is still
        // taken. "a;;b; " gives ["a", "b"], with whitespace kept inside pieces.
        for (int i = 0; i <= sql.length(); i++) {
            char ch = i < sql.length() ? sql.charAt(i) : ';';
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (ch == ';') {
                if (!sql.substring(start, Math.min(i, sql.length())).trim().isEmpty()) out.add(sql.substring(start, Math.min(i, sql.length())));
                start = i + 1;
            }
        }
        return out;
    }

    private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (rs) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // A Clob is read as a String while the result set is still open. Labels keep
                    // aliases, such as "c" in content().
                    row.put(md.getColumnLabel(i), v instanceof Clob ? rs.getString(i) : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    // ---- the file host under /webhost/app_knbase/ ----

    private void files(HttpExchange ex) throws IOException {
        // getPath is already percent-decoded.
        String path = ex.getRequestURI().getPath().substring(HOST.length());
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (post && (path.equals("app_getimages.php") || path.equals("app_getfilms.php"))) {
            upload(ex, path.equals("app_getimages.php") ? "app_images" : "app_films");
            return;
        }
        if (!post && path.equals("app_getdata.php")) {
            content(ex);
            return;
        }
        for (String folder : FOLDERS) {
            // Only a direct child of one of the folders is served: name may contain no separator.
            // For example sys_images/app_knbase/Repair/a.png.
            String name = path.startsWith(folder + "/") ? path.substring(folder.length() + 1) : null;
            File f = name == null || !safe(name) ? null : new File(new File(dataDir, folder), name);
            // A POST to any other path falls through to 404.
            if (!post && f != null && f.isFile()) {
                send(ex, 200, type(name), Files.readAllBytes(f.toPath()));
                return;
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    /** Stores the multipart part "uploadedfile" (as Base.TakeVideo.UpLoadVideo writes it) in a folder. */
    private void upload(HttpExchange ex, String folder) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.toLowerCase().indexOf("boundary=");
        String reply = "There was an error uploading the file, please try again!";
        // With no boundary in Content-Type the error text is sent, still with status 200.
        if (b >= 0) {
            // The boundary may be quoted or followed by more parameters. Each part starts with
            // "--" and the boundary.
            byte[] delim = ("--" + type.substring(b + 9).split(";")[0].trim().replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            for (int at = indexOf(body, delim, 0); at >= 0; ) {
                int head = at + delim.length, dataAt = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
                // A part's data ends just before CRLF and the next delimiter. The search starts
                // after the blank line, so the part's headers never match.
                int next = dataAt < 0 ? -1 : indexOf(body, ("\r\n" + new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), dataAt + 4);
                if (next < 0) break;
                String headers = new String(body, head, dataAt - head, StandardCharsets.UTF_8);
                String name = attribute(headers, "filename");
                if ("uploadedfile".equals(attribute(headers, "name")) && name != null) {
                    // Keeps only the last segment of a client path, for '/' and '\' alike.
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    if (safe(name)) {
                        Path to = new File(new File(dataDir, folder), name).toPath();
                        Files.createDirectories(to.getParent());
                        Files.write(to, java.util.Arrays.copyOfRange(body, dataAt + 4, next));
                        reply = "The file " + name + " has been uploaded";
                    }
                    // Only the first "uploadedfile" part counts. If its name is rejected, the
                    // error text is sent.
                    break;
                }
                // next points at the CRLF, so plus 2 lands on the next delimiter.
                at = next + 2;
            }
        }
        send(ex, 200, "text/html; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** app_getdata.php?id=<Repair_ID>&lang=tw|en: that repair's content as a page. */
    private void content(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        // Any lang other than "en", missing included, reads Repair_Content.
        String column = "en".equalsIgnoreCase(q.get("lang")) ? "Repair_Content_EN" : "Repair_Content";
        List<Map<String, Object>> rows;
        try {
            // A failed query is answered like a missing repair, with 404.
            rows = query("SELECT " + column + " c FROM web_repair WHERE Repair_ID = ?", q.get("id"));
        } catch (Exception e) {
            rows = new ArrayList<>();
        }
        if (rows.isEmpty()) {
            send(ex, 404, "text/plain; charset=utf-8", "No such repair".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object c = rows.get(0).get("c");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + (c == null ? "" : c) + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String attribute(String headers, String key) {
        // A ';' or whitespace must come before the key, so "name" does not match inside
        // "filename".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static boolean safe(String name) {
        // "." and ".." have no separators, so they are refused by name.
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".");
    }

    private static String type(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- HTTP, form and JSON helpers ----

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body. Passing 0 would mean a chunked body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A field without '=' gets "". '+' decodes to a space. A repeated field keeps its last
            // value.
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The parameter text "[{"name":value,...}]" (or blank) as a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parameters(String text) throws SQLException {
        Map<String, Object> p = new LinkedHashMap<>();
        if (text == null || text.trim().isEmpty()) return p;
        JsonReader r = new JsonReader(text);
        Object v = r.value();
        r.ws();
        // Anything but whitespace after the first value is refused.
        if (r.i != text.length()) throw new SQLException("parameter: trailing text");
        // Either one object or an array of objects. Later keys overwrite earlier ones:
        // [{"a":1},{"a":2,"b":"x"}] gives a=2, b="x".
        for (Object o : v instanceof List ? (List<Object>) v : List.of(v)) {
            if (!(o instanceof Map)) throw new SQLException("parameter: not an object");
            p.putAll((Map<String, Object>) o);
        }
        return p;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Boolean) sb.append(v);
        else if (v instanceof BigDecimal) sb.append(((BigDecimal) v).toPlainString());
        else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and the infinities have no JSON form, so they are written as null.
            sb.append(Double.isFinite(d) ? String.valueOf(v) : "null");
        } else if (v instanceof Number) sb.append(v);
        else if (v instanceof java.sql.Timestamp) write(sb, ((java.sql.Timestamp) v).toLocalDateTime().format(STAMP));
        else if (v instanceof java.sql.Date) write(sb, ((java.sql.Date) v).toLocalDate().atStartOfDay().format(STAMP));
        else if (v instanceof java.time.LocalDate) write(sb, ((java.time.LocalDate) v).atStartOfDay().format(STAMP));
        else if (v instanceof java.time.LocalDateTime) write(sb, ((java.time.LocalDateTime) v).format(STAMP));
        else if (v instanceof byte[]) {
            // Two uppercase hex digits per byte: {1, -1} becomes "0x01FF", the same form the sign
            // function takes in.
            StringBuilder hex = new StringBuilder("0x");
            for (byte x : (byte[]) v) hex.append(String.format("%02X", x));
            write(sb, hex.toString());
        } else {
            // Strings (and times, as text); all but printable ASCII escaped, so the reply is plain ASCII.
            String s = v.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    /** A small JSON reader for the parameter text: objects, arrays, strings, numbers, true/false/null. */
    static final class JsonReader {
        final String s;
        int i;

        JsonReader(String s) {
            this.s = s;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        SQLException bad() {
            return new SQLException("parameter: bad JSON at " + i);
        }

        Object value() throws SQLException {
            ws();
            if (i >= s.length()) throw bad();
            // The character is read before eat moves i, for the string test below.
            char c = s.charAt(i);
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    Object k = value();
                    // Keys must be strings followed by ':'.
                    if (!(k instanceof String) || !eat(':')) throw bad();
                    m.put((String) k, value());
                } while (eat(','));
                if (!eat('}')) throw bad();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw bad();
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; i < s.length(); i++) {
                    char ch = s.charAt(i);
                    if (ch == '"') {
                        i++;
                        return sb.toString();
                    }
                    if (ch != '\\') {
                        sb.append(ch);
                        continue;
                    }
                    // A backslash as the last character ends the loop, which gives bad JSON.
                    if (++i >= s.length()) break;
                    char e = s.charAt(i);
                    switch (e) {
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            // Needs four characters after 'u'.
                            if (i + 4 >= s.length()) throw bad();
                            sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        // Any other escaped character stands for itself, so \", \\ and \/ all
                        // work.
                        default: sb.append(e);
                    }
                }
                throw bad();
            }
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            // No leading '+', and "1." and ".5" are refused.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw bad();
            i = m.end();
            String n = m.group();
            // Whole numbers become Long and the rest Double: "12" gives 12L, "1e3" gives 1000.0.
            return m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }
    }
}
