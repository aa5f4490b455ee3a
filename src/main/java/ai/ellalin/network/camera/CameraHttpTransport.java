/*
 * Sends a CameraApiRequest over HttpURLConnection and returns the status code with the response
 * body as text. execute builds the URL from the configured base URL, applies method, timeouts and
 * headers, and writes any body. It then reads either the normal or the error stream under the
 * request's byte limit and disconnects in every case. The static helpers build a path and query
 * with sorted keys and percent-encoded values, so the same request yields the same string whatever
 * order its map has.
 */
package ai.ellalin.network.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera.ValueHelpers;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class CameraHttpTransport implements CameraApiTransport {
    private static final String TAG = "CameraHttpTransport";

    @NonNull
    private final CameraApiConfiguration configuration;

    public CameraHttpTransport(@NonNull CameraApiConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    @NonNull
    public CameraApiRawResponse execute(@NonNull CameraApiRequest request) throws IOException {
        HttpURLConnection connection = null;
        try {
            String url = buildUrl(configuration.getBaseUrl(), request);
            Logger.debug(TAG, "execute: method=" + request.getMethod() + ", path=" + request.getPath());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getMethod());
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);

            // Headers are set before writeBodyIfNeeded because HttpURLConnection rejects request
            // properties once opening the output stream has connected it.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            writeBodyIfNeeded(connection, request);

            int statusCode = connection.getResponseCode();
            // For status 400 and above getInputStream would throw, so the error stream is read
            // instead. If that stream is null, readBody returns an empty string.
            String body = readBody(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream(), request.getMaxResponseBytes());
            Logger.info(TAG, request.getMethod() + " " + request.getPath() + " status=" + statusCode);
            return new CameraApiRawResponse(statusCode, body);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @NonNull
    public static String buildUrl(@NonNull String baseUrl, @NonNull CameraApiRequest request) {
        // Unlike buildCanonicalPathAndQuery, this never goes through joinPath; the request path
        // and query are appended as buildPathAndQuery produces them.
        return com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.o(baseUrl)
                .append(buildPathAndQuery(request)).toString();
    }

    @NonNull
    public static String buildCanonicalPathAndQuery(@NonNull String baseUrl, @NonNull CameraApiRequest request) {
        try {
            // MalformedURLException is an IOException, so an unparsable base URL falls back to the
            // request path and query alone.
            String basePath = new URL(baseUrl).getPath();
            String path = joinPath(basePath, request.getPath());
            return buildPathAndQuery(path, request.getQuery());
        } catch (IOException failure) {
            Logger.log(5, TAG, "buildCanonicalPathAndQuery: invalid base url.", failure);
            return buildPathAndQuery(request);
        }
    }

    @NonNull
    public static String buildPathAndQuery(@NonNull CameraApiRequest request) {
        return buildPathAndQuery(request.getPath(), request.getQuery());
    }

    @NonNull
    private static String buildPathAndQuery(@NonNull String path, @NonNull Map<String, String> query) {
        // An empty path becomes "/". The TreeMap copy orders keys, so {b=2, a=1} on path /p gives
        // /p?a=1&b=2 whatever order the caller's map uses.
        StringBuilder url = new StringBuilder(path.isEmpty() ? "/" : path);
        if (!query.isEmpty()) {
            boolean first = true;
            url.append('?');
            for (Map.Entry<String, String> entry : new TreeMap<>(query).entrySet()) {
                if (!first) {
                    url.append('&');
                }
                url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                first = false;
            }
        }
        return url.toString();
    }

    @NonNull
    private static String joinPath(@NonNull String basePath, @NonNull String requestPath) {
        String normalizedBasePath = basePath.trim();
        String normalizedRequestPath = requestPath.trim();
        if (normalizedBasePath.isEmpty() || "/".equals(normalizedBasePath)) {
            return normalizedRequestPath.isEmpty() ? "/" : normalizedRequestPath;
        }
        // When the request path is empty or "/", the base path is returned with a leading slash
        // ensured and any trailing slash kept, so base api/ gives /api/.
        if (normalizedRequestPath.isEmpty() || "/".equals(normalizedRequestPath)) {
            return normalizedBasePath.startsWith("/") ? normalizedBasePath : "/" + normalizedBasePath;
        }
        if (normalizedBasePath.endsWith("/")) {
            // Drops the trailing slash of the base path.
            normalizedBasePath = kotlin.collections.unsigned.a_2.n(1, 0, normalizedBasePath);
        }
        // Each part gets a leading slash if it lacks one, so request v1/filters becomes
        // /v1/filters and base api becomes /api.
        if (!normalizedRequestPath.startsWith("/")) {
            normalizedRequestPath = "/" + normalizedRequestPath;
        }
        if (!normalizedBasePath.startsWith("/")) {
            normalizedBasePath = "/" + normalizedBasePath;
        }
        return ValueHelpers.appendBoth(new StringBuilder(), normalizedBasePath, normalizedRequestPath);
    }

    @NonNull
    public static String encode(@NonNull String value) {
        try {
            // URLEncoder uses form encoding, writing a space as + and ~ as %7E. The replacements
            // turn "a b~" from a+b%7E into a%20b~, the percent-encoding used in URL paths and
            // queries.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
                    .replace("+", "%20")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException failure) {
            Logger.log(5, TAG, "encode: UTF-8 is unavailable.", failure);
            return value;
        }
    }

    @NonNull
    public static String readBody(@Nullable InputStream stream, int maxResponseBytes) throws IOException {
        if (stream == null) {
            return "";
        }
        if (maxResponseBytes <= 0) {
            throw new IOException("invalid_response_body_limit");
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxResponseBytes, 8192))) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                // Comparing read with the remaining allowance avoids overflow in total + read.
                // With a limit of 10000, reads of 8192 then 2000 fail because only 1808 remain,
                // while a body of exactly the limit passes.
                if (read > maxResponseBytes - total) {
                    throw new IOException("response_body_too_large");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            // Bytes are decoded as UTF-8 regardless of any charset the response declares.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static void writeBodyIfNeeded(@NonNull HttpURLConnection connection, @NonNull CameraApiRequest request) throws IOException {
        byte[] bodyBytes = request.getBodyBytes();
        // Raw bytes take precedence over the JSON string; with neither, nothing is written and
        // doOutput stays unset.
        if (bodyBytes != null) {
            writeBodyBytes(connection, bodyBytes);
            return;
        }
        String body = request.getBodyJson();
        if (body == null) {
            return;
        }
        writeBodyBytes(connection, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBodyBytes(@NonNull HttpURLConnection connection, @NonNull byte[] body) throws IOException {
        connection.setDoOutput(true);
        // Fixed-length mode sends a Content-Length of the exact size and streams without
        // buffering. It must be set before getOutputStream connects.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(body);
        }
    }
}
