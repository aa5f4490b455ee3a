/*
 * Sends the log producer's HTTP requests under a cancellation flag, a fixed since-boot deadline
 * and an external gate, all checked by isAllowed before connecting, after the connection is
 * registered and again before the body is written. Only HTTPS requests to the two listed host
 * suffixes, with no user info and bodies up to 307200 bytes, go out. Each open connection stays in
 * activeConnections until send finishes, so cancelAll can disconnect it mid-request; POST outcomes
 * are passed to the ResponseCache.
 */
package analytics.sls;

import android.os.SystemClock;

import com.aliyun.sls.android.producer.LogProducerHttpTool;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SlsHttpClient implements LogProducerHttpTool.NetworkInterface {
  public final AuthorizationCheck networkGate;
  /**
   * Compared with SystemClock.elapsedRealtime(), so it is a point on the since-boot clock, not a
   * duration.
   */
  public final long deadlineMillis;
  public final ResponseCache metrics;
  /**
   * A concurrent set, so cancelAll can iterate while send threads add and remove connections.
   */
  public final ConcurrentHashMap.KeySetView activeConnections = ConcurrentHashMap.newKeySet();
  public volatile boolean cancelled;

  public SlsHttpClient(AuthorizationCheck networkGate,
      long deadlineMillis, ResponseCache metrics) {
    this.networkGate = networkGate;
    this.deadlineMillis = deadlineMillis;
    this.metrics = metrics;
  }

  public final boolean isAllowed() {
    return !cancelled
        && SystemClock.elapsedRealtime() < deadlineMillis && networkGate.getAsBoolean();
  }

  public final void cancelAll() {
    // The flag is set before disconnecting, so any send that has not yet passed its next isAllowed
    // check stops there.
    cancelled = true;
    for (Object obj : activeConnections) {
      ((HttpURLConnection) obj).disconnect();
    }
  }

  @Override
  public final LogProducerHttpTool.NetworkResponse send(String url, String method, String[] headers, byte[] body) {
    LogProducerHttpTool.NetworkResponse response = new LogProducerHttpTool.NetworkResponse();
    // -1 with no errorMessage marks a request refused before sending; exceptions below also set
    // errorMessage to "network_failed".
    response.statusCode = -1;
    response.headers = new HashMap();
    HttpURLConnection connection = null;
    try {
      if (!isAllowed()) {
        return response;
      }
      URL innerUrl = new URL(url);
      String lowerCase = innerUrl.getHost().toLowerCase(Locale.ROOT);
      // Only HTTPS requests to SLS endpoints without user info are sent.
      if (!"https".equalsIgnoreCase(innerUrl.getProtocol())
          || (!lowerCase.endsWith(".log.aliyuncs.com")
          && !lowerCase.endsWith(".log-global.aliyuncs.com"))
          || innerUrl.getUserInfo() != null
          || (body != null && body.length > 307200)) {
        return response;
      }
      connection = (HttpURLConnection) innerUrl.openConnection();
      // Redirects are not followed, so a 3xx reply is returned as-is and the request never moves
      // off the checked host.
      connection.setInstanceFollowRedirects(false);
      // Both timeouts use the remaining deadline capped at 10000 ms and floored at 1 ms, because 0
      // would mean no timeout; with 3500 ms left, both are 3500.
      int connectTimeout = (int) Math.max(
          1L, Math.min(10000L, deadlineMillis - SystemClock.elapsedRealtime()));
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(connectTimeout);
      connection.setRequestMethod(method);
      int rawSize = 0;
      // headers alternates names and values; an odd length or a non-numeric x-log-bodyrawsize
      // throws and ends as network_failed.
      for (int i = 0; i < headers.length; i += 2) {
        connection.setRequestProperty(headers[i], headers[i + 1]);
        if ("x-log-bodyrawsize".equalsIgnoreCase(headers[i])) {
          rawSize = Integer.parseInt(headers[i + 1]);
        }
      }
      // Registered before the second check, so a cancelAll racing with this point is either seen
      // by isAllowed or disconnects this connection.
      activeConnections.add(connection);
      if (isAllowed()) {
        if ("POST".equals(method)) {
          connection.setDoOutput(true);
          // POST needs a non-null body; fixed-length mode streams it without HttpURLConnection
          // buffering the whole request.
          connection.setFixedLengthStreamingMode(body.length);
          byte[] payload = body;
          try (OutputStream output = connection.getOutputStream()) {
            if (!isAllowed()) {
              return response;
            }
            output.write(payload);
          }
        }
        response.statusCode = connection.getResponseCode();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
          if (entry.getKey() != null
              && (entry.getKey().equalsIgnoreCase("x-log-requestid")
                  || entry.getKey().equalsIgnoreCase("x-log-time"))) {
            List<String> values = entry.getValue();
            // Only x-log-requestid and x-log-time are kept, under lower-case keys, and only when
            // each has a single value of at most 256 characters.
            if (values.size() == 1 && values.get(0).length() <= 256) {
              response.headers.put(entry.getKey().toLowerCase(Locale.ROOT), values);
            }
          }
        }
        if ("POST".equals(method)) {
          // The kept request id, or null, goes to the metrics cache with the status, the body and
          // the parsed raw size.
          List list = response.headers.get("x-log-requestid");
          metrics.storeResponse(response.statusCode, body,
              list == null ? null : (String) list.get(0), rawSize);
        }
      }
      return response;
    } catch (Exception e) {
      response.statusCode = -1;
      response.errorMessage = "network_failed";
    } finally {
      // Runs on every exit path, including the early returns inside try, so no connection stays
      // registered or open.
      if (connection != null) {
        activeConnections.remove(connection);
        connection.disconnect();
      }
    }
    return response;
  }
}
