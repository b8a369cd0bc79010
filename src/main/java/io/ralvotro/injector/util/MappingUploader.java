/*
 * Uploads one file plus text form fields as a single multipart/form-data POST and returns the
 * server's reply as text. The body is written in a fixed order: one part per text field, then the
 * file part, then the closing boundary. The status is read only after the output stream is closed.
 * The reply is read from the error stream when the status is 400 or more, copied through
 * FileUtil.copy and decoded as UTF-8. Only then does the status decide between returning the text
 * and throwing.
 */
package io.ralvotro.injector.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class MappingUploader {
    private static final String LINE_END = "\r\n";

    /**
     * Sends a multipart/form-data POST of the text fields and the file under fieldName, and gives
     * back the response body. A status of 400 or more throws.
     */
    public static String postFile(String url, Map<String, String> headers, String fieldName, File file, Map<String, String> fields) throws IOException {
        // The same string must open every part and end the body; the current milliseconds after a
        // fixed prefix make it differ between calls.
        String boundary = "----imqa" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Caller headers are set after Content-Type, so a Content-Type among them would replace
        // the multipart one and its boundary.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // Try-with-resources closes the stream, which ends the request body before getResponseCode
        // waits for the reply.
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                write(out, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE_END + LINE_END
                        + field.getValue() + LINE_END);
            }
            write(out, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
            // The file bytes follow the blank line raw; the CRLF written next belongs to the final
            // delimiter, not to the file.
            Files.copy(file.toPath(), out);
            write(out, LINE_END + "--" + boundary + "--" + LINE_END);
        }

        int status = connection.getResponseCode();
        // getInputStream throws on error statuses, so the error stream is used there instead; it
        // can be null, hence the check below.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                FileUtil.copy(stream, body);
            }
        }
        String response = body.toString("UTF-8");
        // The message carries the reply, e.g. status 500 with body "x" gives "Upload failed with
        // status 500: x".
        if (status >= 400) {
            throw new IOException("Upload failed with status " + status + ": " + response);
        }
        return response;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
