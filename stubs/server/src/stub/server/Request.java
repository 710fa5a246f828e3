// Stand-in for the app's market server (and for WeChat's token exchange, a sign-in service), written for tests and runs.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One parsed HTTP request: method, path, headers, query, url-encoded form and multipart parts. */
final class Request {

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final String method;
    final String path;
    final Map<String, String> query;
    final Map<String, String> form;
    private final HttpExchange exchange;
    private final byte[] body;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getPath();
        this.query = decode(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        boolean formBody = type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded");
        this.form = formBody ? decode(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A parameter from the form body, else from the query string; null if absent. */
    String param(String key) {
        return form.containsKey(key) ? form.get(key) : query.get(key);
    }

    boolean has(String key) {
        return form.containsKey(key) || query.containsKey(key);
    }

    /** Decodes "a=1&b%5Bc%5D=x+y" (keys and values) with URLDecoder, UTF-8. */
    static Map<String, String> decode(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(urlDecode(key), urlDecode(value));
        }
        return out;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The multipart part with the given name, or null (also when the body is not multipart). */
    Part part(String name) {
        String type = header("Content-Type");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) return null;
        String boundary = headerParam(type, "boundary");
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) start++;
            int headersEnd = indexOf(body, headEnd, start);
            if (headersEnd < 0) break;
            int dataStart = headersEnd + headEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) break;
            String partName = null, filename = null, contentType = null;
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String headerName = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (headerName.equals("content-disposition")) {
                    partName = headerParam(value, "name");
                    filename = headerParam(value, "filename");
                } else if (headerName.equals("content-type")) {
                    contentType = value;
                }
            }
            if (name.equals(partName)) {
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                return new Part(filename, contentType, data);
            }
            pos = dataEnd + 2;
        }
        return null;
    }

    /** The value of `key=value` or `key="value"` among the ';'-separated parameters of a header value. */
    private static String headerParam(String headerValue, String key) {
        for (String piece : headerValue.split(";")) {
            piece = piece.trim();
            int eq = piece.indexOf('=');
            if (eq < 0 || !piece.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String value = piece.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
