/*
 * Builds one HTTP/1.1 response from a status, an optional content type, extra headers and a body;
 * write sends a Latin-1 header block, then the UTF-8 body.
 */
package kr.solvevia.map.web;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One HTTP/1.1 response; every connection is closed after it. */
public final class HttpResponse {
    private final int status;
    private final String contentType;
    private final String body;
    /**
     * Insertion order is kept, so extra headers go out in the order added; a repeated name keeps
     * its place and takes the last value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private HttpResponse(int status, String contentType, String body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static HttpResponse json(int status, String body) {
        return new HttpResponse(status, "application/json; charset=utf-8", body);
    }

    public static HttpResponse text(int status, String contentType, String body) {
        return new HttpResponse(status, contentType, body);
    }

    /**
     * No content type, so write sends no Content-Type line.
     */
    public static HttpResponse empty(int status) { return new HttpResponse(status, null, ""); }

    /** Adds to this response and returns it, so calls can be chained. */
    public HttpResponse header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** A non-null allowedOrigin is echoed as the CORS allowance for that origin. */
    public void write(OutputStream output, String allowedOrigin) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: a body of "é" is one character but
        // two bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
        if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
        headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        // 204 and 304 carry no body, so they carry no length either.
        if (status != 204 && status != 304) head.append("Content-Length: ").append(bytes.length).append("\r\n");
        if (allowedOrigin != null) {
            // Vary: Origin tells caches the response depends on the Origin header, since the
            // allowance names that one origin.
            head.append("Access-Control-Allow-Origin: ").append(allowedOrigin).append("\r\nVary: Origin\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        output.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.write(bytes);
        output.flush();
    }

    private String reason() {
        return switch (status) {
            case 200 -> "OK";
            case 202 -> "Accepted";
            case 204 -> "No Content";
            case 304 -> "Not Modified";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 429 -> "Too Many Requests";
            // Statuses not listed still go out, with this placeholder reason phrase.
            default -> "Status";
        };
    }
}
