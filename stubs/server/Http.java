// Part of the server stand-in (stubs/server), which replaces the servers the app calls; see StandinServer.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stand-in (stand-in for the app's back ends): one HTTP exchange read into a
 * {@link Req} (query, form or multipart body, cookies), the answers ({@link Resp}) and a small
 * path router. JSON goes through Gson; null map values are left out.
 */
final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    /** One request. Form values win over query values in {@link #p}. */
    static final class Req {
        final String method;
        final String host;
        final String path;
        final Headers headers;
        final Map<String, String> query;
        final Map<String, String> form = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        final byte[] body;
        String[] args = new String[0];

        Req(String method, String host, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.query = parseForm(rawQuery);
            // The last value of a cookie wins: HttpURLConnection puts the cookies of its cookie
            // store first and the ones the caller set after them.
            for (String line : headers.getOrDefault("Cookie", List.of())) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            String type = headers.getFirst("Content-Type");
            if (body.length == 0) return;
            if (type != null && type.startsWith("multipart/") && type.contains("boundary=")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
        }

        String p(String name) {
            String v = form.get(name);
            if (v == null && parts.containsKey(name)) v = parts.get(name).text();
            return v != null ? v : query.get(name);
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        private void parseMultipart(String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Part part = new Part();
                Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (m.find()) part.name = m.group(1);
                int end = next - 2; // the CRLF before the delimiter
                part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
                if (part.name != null) parts.put(part.name, part);
                pos = next;
            }
        }
    }

    static final class Part {
        String name;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One answer. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Resp header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    /** Thrown by a handler to answer at once (auth and parameter errors). */
    static final class Fail extends RuntimeException {
        final Resp resp;

        Fail(Resp resp) {
            super(null, null, false, false);
            this.resp = resp;
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Resp json(int status, Object o) {
        return new Resp(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(Object o) {
        return json(200, o);
    }

    /** The error body the clients read: {"errors":{"code":…,"message":…}}. */
    static Resp error(int status, int code, String message) {
        return json(status, obj("errors", obj("code", code, "message", message)));
    }

    static Fail fail(int status, int code, String message) {
        return new Fail(error(status, code, message));
    }

    static Resp html(int status, String body) {
        return new Resp(status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp page(String title, String body) {
        return html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    static Resp redirect(String location) {
        return new Resp(302, "text/html; charset=utf-8", new byte[0]).header("Location", location);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    static Req read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buf);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        return new Req(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
                ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), buf.toByteArray());
    }

    static void write(HttpExchange ex, Resp r) throws IOException {
        ex.getResponseHeaders().add("Content-Type", r.type);
        for (String[] h : r.headers) ex.getResponseHeaders().add(h[0], h[1]);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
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

    /** Routes by method and path pattern; "{x}" matches one path segment, passed on in Req.args. */
    static final class Router {
        interface Handler {
            Resp handle(Req r);
        }

        private final List<Object[]> routes = new ArrayList<>();

        Router on(String method, String pattern, Handler h) {
            routes.add(new Object[]{method, Pattern.compile(pattern.replaceAll("\\{\\w+}", "([^/]+)")), h});
            return this;
        }

        Resp route(Req r) {
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(r.path);
                if (!route[0].equals(r.method) || !m.matches()) continue;
                r.args = new String[m.groupCount()];
                for (int i = 0; i < r.args.length; i++) r.args[i] = m.group(i + 1);
                return ((Handler) route[2]).handle(r);
            }
            return error(404, 404, "Not Found: " + r.method + " " + r.path);
        }
    }
}
