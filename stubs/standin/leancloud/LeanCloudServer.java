// Stand-in for the LeanCloud REST server: objects per class in memory on 127.0.0.1; answers storage-core's create, update, fetch and query requests (a class without objects gives error 101, as on LeanCloud).
package standin.leancloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class LeanCloudServer {
    private static LeanCloudServer instance;
    private final Map<String, List<JSONObject>> classes = new LinkedHashMap<>();
    private final HttpServer server;

    private LeanCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "leancloud-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per class loader and sets the property "berries.server" to its URL. */
    public static synchronized LeanCloudServer get() {
        if (instance == null) {
            try {
                instance = new LeanCloudServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("berries.server", instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores a copy of the fields as a new object; returns its objectId. */
    public synchronized String insert(String className, JSONObject fields) {
        try {
            JSONObject o = new JSONObject(fields.toString());
            String now = iso(new Date());
            o.put("objectId", o.optString("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 24)));
            o.put("createdAt", plain(o.opt("createdAt") != null ? o.get("createdAt") : now));
            o.put("updatedAt", plain(o.opt("updatedAt") != null ? o.get("updatedAt") : o.get("createdAt")));
            classes.computeIfAbsent(className, k -> new ArrayList<>()).add(o);
            return o.getString("objectId");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Copies of the objects of a class, in insertion order. */
    public synchronized List<JSONObject> all(String className) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject o : table(className)) copies.add(copy(o));
        return copies;
    }

    public synchronized void clear() {
        classes.clear();
    }

    private List<JSONObject> table(String className) {
        return classes.getOrDefault(className, new ArrayList<>());
    }

    /**
     * Request headers are never read, so the X-LC-Id and X-LC-Key credentials that LeanCloud
     * requires are neither needed nor checked here.
     */
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String out;
        try {
            String body = read(ex.getRequestBody());
            Object res = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    query(ex.getRequestURI().getRawQuery()), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            if (res == null) {
                status = 404;
                out = error(101, "Class or object doesn't exists.");
            } else {
                out = res.toString();
            }
        } catch (Exception e) {
            status = 400;
            out = error(1, String.valueOf(e.getMessage()));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized Object route(String method, String path, Map<String, String> q, JSONObject body) throws Exception {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        // The first path segment, the API version in LeanCloud paths such as /1.1/, is not
        // checked.
        if (p.length < 3 || !p[1].equals("classes")) return null;
        String cls = p[2];
        JSONObject found = p.length > 3 ? find(cls, p[3]) : null;
        switch (method) {
            case "POST":
                if (p.length > 3) return null;
                String id = insert(cls, new JSONObject());
                JSONObject created = find(cls, id);
                apply(created, body);
                return new JSONObject().put("objectId", id).put("createdAt", created.get("createdAt"));
            case "PUT":
                if (found == null) return null;
                apply(found, body);
                found.put("updatedAt", iso(new Date()));
                return new JSONObject().put("objectId", found.get("objectId")).put("updatedAt", found.get("updatedAt"));
            case "GET":
                if (p.length > 3) return found == null ? null : copy(found);
                return classes.containsKey(cls) ? select(cls, q) : null;
            // DELETE and batch requests, which LeanCloud supports, get the 404 error 101 here.
            default:
                return null;
        }
    }

    /**
     * Only where, order, skip and limit are read; the keys, include and count parameters that
     * LeanCloud accepts are ignored, and limit has no upper cap here, while LeanCloud allows at
     * most 1000.
     */
    private JSONObject select(String cls, Map<String, String> q) throws Exception {
        JSONObject where = new JSONObject(q.getOrDefault("where", "{}"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : table(cls)) if (matches(o, where)) list.add(copy(o));
        String order = q.get("order");
        if (order != null) {
            String[] keys = order.split(",");
            list.sort((a, b) -> {
                for (String k : keys) {
                    boolean desc = k.startsWith("-");
                    String key = desc ? k.substring(1) : k;
                    int c = compare(a.opt(key), b.opt(key));
                    if (c != 0) return desc ? -c : c;
                }
                return 0;
            });
        }
        int skip = Integer.parseInt(q.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        JSONArray results = new JSONArray();
        for (int i = skip; i < list.size() && results.length() < limit; i++) results.put(list.get(i));
        return new JSONObject().put("results", results);
    }

    private static boolean matches(JSONObject o, JSONObject where) throws JSONException {
        Iterator<String> keys = where.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object cond = where.get(key);
            Object value = o.opt(key);
            if (cond instanceof JSONObject && !((JSONObject) cond).has("__type")) {
                JSONObject ops = (JSONObject) cond;
                Iterator<String> it = ops.keys();
                while (it.hasNext()) {
                    String op = it.next();
                    Object arg = ops.get(op);
                    int c = compare(value, arg);
                    boolean ok;
                    switch (op) {
                        case "$gt": ok = value != null && c > 0; break;
                        case "$gte": ok = value != null && c >= 0; break;
                        case "$lt": ok = value != null && c < 0; break;
                        case "$lte": ok = value != null && c <= 0; break;
                        // Any other operator that LeanCloud supports, such as $ne, $in, $exists or
                        // $regex, throws here, so handle answers 400 with code 1.
                        default: throw new IllegalArgumentException("unsupported condition " + op);
                    }
                    if (!ok) return false;
                }
            } else if (value == null || compare(value, cond) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Compares numbers, strings and dates ({"__type":"Date","iso":...} or the ISO text of createdAt/updatedAt). */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        Object x = plain(a), y = plain(b);
        if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if (j.has("iso")) return j.optString("iso");
            if (j.has("objectId")) return j.optString("objectId");
        }
        return v;
    }

    /** Applies the fields of a save; the SDK's operations (__op) are not used by the app. */
    private static void apply(JSONObject o, JSONObject body) throws JSONException {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object v = body.get(key);
            if (v instanceof JSONObject && ((JSONObject) v).has("__op")) throw new IllegalArgumentException("unsupported operation");
            if (!key.equals("objectId") && !key.equals("createdAt") && !key.equals("updatedAt")) o.put(key, v);
        }
    }

    private JSONObject find(String cls, String id) {
        for (JSONObject o : table(cls)) if (id.equals(o.optString("objectId"))) return o;
        return null;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"error\":" + JSONObject.quote(msg) + "}";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
