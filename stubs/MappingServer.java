/*
 * Stand-in for the mapping server that the Gradle plugin uploads ProGuard mapping files to.
 * The real server cannot be had, so this stub accepts the same upload and stores the file locally.
 *
 * Usage: java stubs/MappingServer.java <port> <storeDir>   (port 0 = pick a free port)
 *
 * POST /api/upload/map, multipart/form-data with the text fields project_key and appversion
 * and one file part (the plugin uses the field name file_dir). The file is stored as
 * <storeDir>/<project_key>/<appversion>/<original filename>. Only the JDK is used.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class MappingServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/MappingServer.java <port> <storeDir>");
            System.exit(2);
        }
        Path store = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/upload/map", exchange -> {
            try {
                handle(exchange, store);
            } catch (Exception e) {
                reply(exchange, 500, "error: " + e);
            }
        });
        server.start();
        System.out.println("MappingServer listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange, Path store) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/upload/map")) {
            reply(exchange, 404, "not found");
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "method not allowed");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = type == null ? null : BOUNDARY.matcher(type);
        if (m == null || !type.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
            reply(exchange, 400, "expected a multipart/form-data body");
            return;
        }
        String boundary = m.group(1) != null ? m.group(1) : m.group(2);
        byte[] body = exchange.getRequestBody().readAllBytes();

        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileData = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 >= body.length || (body[pos] == '-' && body[pos + 1] == '-')) break; // closing delimiter
            int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int end = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
            if (headersStart < 2 || end < 0) break; // malformed part
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) {
                fileName = file.group(1);
                fileData = content;
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = end + 2; // skip the CRLF in front of the next delimiter
        }

        String key = fields.get("project_key");
        String version = fields.get("appversion");
        if (key == null || version == null || fileData == null || fileName == null || fileName.isEmpty()) {
            reply(exchange, 400, "missing field: need project_key, appversion and a file part");
            return;
        }
        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        Path dir = store.resolve(safe(key)).resolve(safe(version));
        Files.createDirectories(dir);
        Path target = dir.resolve(safe(fileName));
        Files.write(target, fileData);

        String result = String.format("{\"project_key\":\"%s\",\"appversion\":\"%s\",\"file\":\"%s\",\"bytes\":%d}",
                json(key), json(version), json(target.getFileName().toString()), fileData.length);
        System.out.println("stored " + target + " " + result);
        System.out.flush();
        reply(exchange, 200, result);
    }

    /** Makes a single path segment: no separators, no "..", never empty. */
    private static String safe(String s) {
        String cleaned = s.replaceAll("[/\\\\\\x00]", "_").replace("..", "_").trim();
        return cleaned.isEmpty() || cleaned.equals(".") ? "_" : cleaned;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
