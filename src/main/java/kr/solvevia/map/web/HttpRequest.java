package kr.solvevia.map.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public record HttpRequest(
    String method,
    String path,
    Map<String, String> query,
    Map<String, String> headers,
    InetAddress remoteAddress
) {
    private static final int MAX_REQUEST_LINE = 4096;
    private static final int MAX_HEADER_LINE = 4096;
    private static final int MAX_HEADER_BYTES = 16_384;
    private static final int MAX_QUERY_ITEMS = 16;

    public static HttpRequest read(InputStream input, InetAddress remoteAddress) throws IOException {
        String requestLine = readLine(input, MAX_REQUEST_LINE);
        if (requestLine == null || requestLine.isBlank()) throw new BadRequestException("empty request");
        String[] requestParts = requestLine.split(" ", -1);
        if (requestParts.length != 3 || !requestParts[2].matches("HTTP/1\\.[01]")) {
            throw new BadRequestException("invalid request line");
        }
        String method = requestParts[0];
        if (!method.matches("[A-Z]{3,7}")) throw new BadRequestException("invalid method");
        String target = requestParts[1];
        if (target.length() > 2048 || !target.startsWith("/") || target.indexOf('\\') >= 0) {
            throw new BadRequestException("invalid target");
        }

        Map<String, String> headers = new LinkedHashMap<>();
        int totalHeaderBytes = 0;
        while (true) {
            String line = readLine(input, MAX_HEADER_LINE);
            if (line == null) throw new BadRequestException("unexpected end of headers");
            totalHeaderBytes += line.length() + 2;
            if (totalHeaderBytes > MAX_HEADER_BYTES) throw new BadRequestException("headers too large");
            if (line.isEmpty()) break;
            int separator = line.indexOf(':');
            if (separator <= 0) throw new BadRequestException("invalid header");
            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1).trim();
            if (!key.matches("[a-z0-9-]{1,64}") || value.length() > 2048
                || headers.putIfAbsent(key, value) != null) {
                throw new BadRequestException("invalid or duplicate header");
            }
        }
        if (headers.containsKey("transfer-encoding")) {
            throw new BadRequestException("request bodies are not supported");
        }
        String contentLength = headers.get("content-length");
        if (contentLength != null && !"0".equals(contentLength)) {
            throw new BadRequestException("request bodies are not supported");
        }

        URI uri;
        try {
            uri = new URI(target);
        } catch (URISyntaxException error) {
            throw new BadRequestException("invalid request URI");
        }
        if (uri.isAbsolute() || uri.getFragment() != null || uri.getRawPath() == null) {
            throw new BadRequestException("invalid request URI");
        }
        String path = percentDecode(uri.getRawPath());
        // After decoding, reject traversal, NUL and backslash forms outright.
        if (!path.startsWith("/") || path.contains("..") || path.indexOf('\u0000') >= 0
            || path.indexOf('\\') >= 0
        ) {
            throw new BadRequestException("unsafe request path");
        }
        Map<String, String> query = parseQuery(uri.getRawQuery());
        return new HttpRequest(method, path, Collections.unmodifiableMap(query), Collections.unmodifiableMap(headers), remoteAddress);
    }

    public boolean hasValidSameOrigin() {
        String origin = headers.get("origin");
        if (origin == null || origin.isBlank() || "null".equals(origin)) return origin == null || origin.isBlank();
        String host = headers.get("host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-\\[\\]:]{1,255}")) return false;
        try {
            URI originUri = new URI(origin);
            String scheme = originUri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && originUri.getRawUserInfo() == null
                && originUri.getPath().isEmpty()
                && originUri.getQuery() == null
                && originUri.getFragment() == null
                && host.equalsIgnoreCase(originUri.getRawAuthority());
        } catch (URISyntaxException error) {
            return false;
        }
    }

    public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return result;
        String[] pairs = rawQuery.split("&", -1);
        if (pairs.length > MAX_QUERY_ITEMS) throw new BadRequestException("too many query parameters");
        for (String pair : pairs) {
            int separator = pair.indexOf('=');
            String rawKey = separator < 0 ? pair : pair.substring(0, separator);
            String rawValue = separator < 0 ? "" : pair.substring(separator + 1);
            String key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8);
            String value = URLDecoder.decode(rawValue, StandardCharsets.UTF_8);
            if (!key.matches("[A-Za-z][A-Za-z0-9-]{0,31}") || value.length() > 128
                || result.putIfAbsent(key, value) != null) {
                throw new BadRequestException("invalid or duplicate query parameter");
            }
        }
        return result;
    }

    private static String percentDecode(String raw) throws IOException {
        StringBuilder result = new StringBuilder(raw.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int index = 0;
        while (index < raw.length()) {
            char character = raw.charAt(index);
            if (character != '%') {
                result.append(character);
                ++index;
                continue;
            }
            bytes.reset();
            while (index < raw.length() && raw.charAt(index) == '%') {
                if (index + 2 >= raw.length()) throw new BadRequestException("invalid path encoding");
                try {
                    bytes.write(Integer.parseInt(raw.substring(index + 1, index + 3), 16));
                } catch (NumberFormatException error) {
                    throw new BadRequestException("invalid path encoding");
                }
                index += 3;
            }
            result.append(bytes.toString(StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    private static String readLine(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean sawCarriageReturn = false;
        while (bytes.size() <= maximum) {
            int next = input.read();
            if (next < 0) return bytes.size() == 0 ? null : bytes.toString(StandardCharsets.ISO_8859_1);
            if (sawCarriageReturn) {
                if (next != '\n') throw new BadRequestException("invalid line ending");
                return bytes.toString(StandardCharsets.ISO_8859_1);
            }
            if (next == '\r') {
                sawCarriageReturn = true;
                continue;
            }
            if (next == '\n') return bytes.toString(StandardCharsets.ISO_8859_1);
            bytes.write(next);
        }
        throw new BadRequestException("request line too long");
    }

    public static final class BadRequestException extends IOException {
        public BadRequestException(String message) { super(message); }
    }
}
