// Stand-in for the app's backend on 127.0.0.1 (free port): the JSON API (Api), OSS/VOD uploads served back by URL, the SMS log, and the MQTT broker (Broker).
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    /** What the server logged, e.g. the SMS codes it "sent" ("SMS to <phone>: 验证码 <code>"); read as a user reads an SMS. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    static final Gson GSON = new Gson();
    private static HttpServer http;
    private static ExecutorService pool;
    private static Broker broker;
    private static Api api;
    private static String base;

    /** Starts the server and its MQTT broker (once) and returns the base URL, e.g. "http://127.0.0.1:41234/". */
    public static synchronized String start() throws IOException {
        if (http != null) return base;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        broker = new Broker();
        Store store = new Store(base, broker.host);
        api = new Api(store, broker);
        broker.start(api);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.createContext("/", BackendServer::serve);
        http.setExecutor(pool);
        http.start();
        log("backend at " + base + ", MQTT broker at tcp://" + broker.host + ":" + Broker.PORT);
        return base;
    }

    /** Stops the server and the broker; the next start begins with empty data. */
    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        broker.stop();
        http = null;
    }

    /** Releases a new app version: /v1/app/update offers it to older versions, its APK served by URL. */
    public static synchronized void publishUpdate(String version, String title, String desc, byte[] apk) {
        api.publishUpdate(version, title, desc, apk);
    }

    static void log(String line) {
        LOG.add(line);
        System.out.println("[backend] " + line);
    }

    /** One request: verb, path, query and form fields (form first), multipart parts, and the signed-in user. */
    static final class Req {
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> parts = new LinkedHashMap<>();
        final Map<String, String> partTypes = new HashMap<>();
        final String token, contentType;
        final byte[] body;
        Store.User me;
        Map<String, String> vars = Map.of();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            token = ex.getRequestHeaders().getFirst("X-Token");
            contentType = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            body = ex.getRequestBody().readAllBytes();
            if (contentType.startsWith("application/x-www-form-urlencoded")) decode(new String(body, StandardCharsets.UTF_8));
            else if (contentType.startsWith("multipart/")) multipart();
            decode(ex.getRequestURI().getRawQuery());
        }

        private void decode(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart() {
            byte[] sep = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, sep, 0);
            while (at >= 0) {
                int head = at + sep.length + 2, split = indexOf(body, "\r\n\r\n".getBytes(), head), end = indexOf(body, sep, head);
                if (split < 0 || end < 0) break;
                String headers = new String(body, head, split - head, StandardCharsets.UTF_8);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                parts.put(name, Arrays.copyOfRange(body, split + 4, end - 2));
                if (headers.contains("filename="))
                    partTypes.put(name, headers.toLowerCase().contains("content-type:")
                            ? headers.replaceAll("(?si).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "application/octet-stream");
                else params.put(name, new String(parts.get(name), StandardCharsets.UTF_8));
                at = end;
            }
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = from; i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        String str(String k) {
            String v = params.containsKey(k) ? params.get(k) : vars.get(k);
            return v == null || v.isEmpty() || v.equals("null") ? null : v;
        }

        long lng(String k, long def) {
            String v = str(k);
            try {
                return v == null ? def : (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new Fail(10001, "参数 " + k + " 不是数字");
            }
        }

        int num(String k, int def) { return (int) lng(k, def); }
    }

    /** A refused request: the envelope carries this code and message. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static void serve(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            if (r.path.equals("/oss") || r.path.startsWith("/oss/") || r.method.equals("PUT") && !r.path.startsWith("/v1/")) {
                try {
                    Object[] file = api.object(r);
                    send(ex, (String) file[0], (byte[]) file[1]);
                } catch (Fail f) {
                    log(f.getMessage());
                    ex.sendResponseHeaders(f.code, -1);
                }
            } else if (r.path.equals("/v1/oss/sts/token")) {
                send(ex, "application/json", GSON.toJson(api.sts()).getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> env = new LinkedHashMap<>();
                try {
                    Object data = api.handle(r);
                    env.putAll(Store.obj("code", 0, "success", true, "msg", "ok", "data", data));
                } catch (Fail f) {
                    env.putAll(Store.obj("code", f.code, "success", false, "msg", f.getMessage(), "data", Map.of()));
                }
                send(ex, "application/json;charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            log("error on " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + t);
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
