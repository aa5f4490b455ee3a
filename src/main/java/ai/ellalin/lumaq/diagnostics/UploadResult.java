/*
 * Holds the outcome of one SLS send, and through other constructors serves as a plain record of a
 * flag, a count and two untyped values. In the upload path, the no-argument constructor creates a
 * one-count latch. The callback router then fills result, rejectedCount and done and releases the
 * latch, and awaitResult turns that outcome into a normal return or an IOException.
 * reportRejections instead treats result as per-BridgeError counts and records one summary.
 */
package ai.ellalin.lumaq.diagnostics;

import android.view.KeyEvent;

import com.aliyun.sls.android.producer.LogProducerResult;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import analytics.BridgeSchemas;
import app.bridge.BridgeError;
import app.onboarding.TelemetryPayloadSupplier;
import app.devicemodel.RelightSyncHelper;
import app.view.bridge.BridgeItem;
import diagnostics.Tracer;

public final class UploadResult {
  public final Object callbackLatch;

  public boolean done;

  public int rejectedCount;

  public Object result;

  public UploadResult(final BridgeSchemas schemas) {
    // In this form result starts as an empty EnumMap keyed by BridgeError, which reportRejections
    // reads.
    result = new EnumMap<>(BridgeError.class);
    this.callbackLatch = schemas;
  }

  public void awaitResult() throws IOException {
    try {
      if (!((CountDownLatch) callbackLatch).await(45L, TimeUnit.SECONDS)) {
        throw new IOException("sls_callback_timeout");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the interruption, so callers further up can
      // still see it.
      Thread.currentThread().interrupt();
      throw new IOException("sls_upload_interrupted", e);
    }

    LogProducerResult snapshot;
    int rc;
    // Reads result and count under the same monitor the callback writes them with, so both come
    // from one callback.
    synchronized (this) {
      snapshot = (LogProducerResult) result;
      rc = rejectedCount;
    }
    if (snapshot == LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED
        || snapshot == LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID) {
      throw new SlsAuthorizationException();
    }
    // Success needs LOG_PRODUCER_OK and a positive log count; OK with a count of 0 still fails.
    if (snapshot != LogProducerResult.LOG_PRODUCER_OK || rc <= 0) {
      throw new IOException("sls_send_failed");
    }
  }

  public void reportRejections() {
    // done makes reporting one-time, so a second call records nothing.
    if (done) {
      return;
    }
    done = true;
    if (rejectedCount == 0) {
      return;
    }
    Map<String, Object> summaryAttrs = new LinkedHashMap<>();
    summaryAttrs.put("rejected_total", rejectedCount);
    // Every BridgeError name, lowercased, gets its count, or 0 when absent, so each reason appears
    // in the summary.
    for (BridgeError reason : BridgeError.values()) {
      summaryAttrs.put(
          reason.name().toLowerCase(Locale.ROOT),
          (Integer) ((EnumMap) result).getOrDefault(reason, 0));
    }
    try {
      Tracer.record(
          BridgeSchemas.summarySchema,
          new TelemetryPayloadSupplier(summaryAttrs, 5));
    } catch (Throwable ignored) {
    }
  }

  public UploadResult(final int count, final boolean flag, final String label, final String value) {
    this.done = flag;
    rejectedCount = count;
    this.callbackLatch = label;
    this.result = value;
  }

  public UploadResult(final RelightSyncHelper holder, final KeyEvent event) {
    this.result = holder;
    rejectedCount = ((BridgeItem[]) holder.holder).length;
    done = false;
    this.callbackLatch = event;
  }

  public UploadResult(final boolean flag, final File file, final int count, final Exception error) {
    this.done = flag;
    this.callbackLatch = file;
    rejectedCount = count;
    this.result = error;
  }

  /**
   * Only this constructor creates the CountDownLatch that awaitResult and the callback router cast
   * callbackLatch to.
   */
  public UploadResult() {
    callbackLatch = new CountDownLatch(1);
  }
}
