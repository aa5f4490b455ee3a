/*
 * Runs diagnostic log uploads in the background and supplies the STS credentials they need.
 * scheduleUpload uses an atomic flag, so a call starts nothing while the flag is already true.
 * fetchStsCredentials is synchronized, so concurrent callers share one cache: the last response
 * and its expiry on the elapsed-realtime clock. uploadSpanName declares the upload span's numeric
 * attributes with their ranges, plus the error codes the span can report.
 */
package ai.ellalin.lumaq.diagnostics

import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraLogStsCredentialsResponse
import ai.ellalin.network.camera.CameraLogStsCredentialsValidator
import android.content.Context
import android.os.SystemClock
import app.analytics.RelightMaterialQnnRunner
import app.relight.debug.CameraApiClients
import app.util.ThreadPools
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import java.util.concurrent.atomic.AtomicBoolean

/** Uploads the local diagnostic events to SLS with short-lived STS credentials. */
object MobileLogUploader {
    /**
     * True once scheduleUpload has started a task; its compare-and-set turns a second start into a
     * no-op until the flag is false again.
     */
    @JvmField
    val uploadInProgress = AtomicBoolean(false)

    @JvmField
    val uploadSpanName: AbTestEvent =
        AbTestEvent(
            RelightMaterialQnnRunner("platform.mobile_log_upload", "upload").apply {
                // Event counts are capped at one billion, and snapshot_bytes at 20 × 1024 × 1024 =
                // 20,971,520 bytes.
                putAttribute("snapshot_events", TraceAttributes.longRange(0L, 1_000_000_000L))
                putAttribute("snapshot_bytes", TraceAttributes.longRange(0L, 20L * 1024L * 1024L))
                putAttribute("operation_events", TraceAttributes.longRange(0L, 1_000_000_000L))
                putAttribute("diagnostic_events", TraceAttributes.longRange(0L, 1_000_000_000L))
                // These three are the error codes declared for the upload span.
                addErrorCode("sts_credentials_unavailable")
                addErrorCode("invalid_sts_credentials")
                addErrorCode("sls_upload_failed")
            },
        )

    private var cached: CameraLogStsCredentialsResponse? = null
    /**
     * Measured on SystemClock.elapsedRealtime, so wall-clock changes do not shorten or extend the
     * cached credentials' life.
     */
    private var cachedExpiry = 0L

    /** Starts one upload in the background unless one is already running. */
    @JvmStatic
    fun scheduleUpload(context: Context) {
        if (uploadInProgress.compareAndSet(false, true)) {
            // The application context is passed so the background task keeps no reference to the
            // caller's activity or service context.
            ThreadPools.executeNamed("mobile-log-upload", RelightTaskRunner(context.applicationContext, 0))
        }
    }

    /**
     * Returns credentials that stay valid for two more minutes: the last ones when [allowCached]
     * and still valid, otherwise new ones from the backend.
     */
    @Synchronized
    fun fetchStsCredentials(context: Context, allowCached: Boolean): CameraLogStsCredentialsResponse {
        val current = cached
        // Reuses the cache only with at least two minutes left. With expiry 500,000 and now
        // 390,000, only 110,000 ms remain, which is under 120,000, so new credentials are fetched.
        if (allowCached && current != null && cachedExpiry - SystemClock.elapsedRealtime() >= 120_000L) {
            return current
        }
        // Taken before the network request, so the lifetime the validator returns is counted from
        // the request's start and the expiry lands early rather than late.
        val start = SystemClock.elapsedRealtime()
        val response = CameraApiClients.getClient(context)
            .executeEnvelope(CameraApiEndpoints.logStsCredentials(), CameraLogStsCredentialsResponse::class.java)
        // If validate throws, cached and cachedExpiry keep their old values, because neither is
        // assigned until it returns.
        cachedExpiry = start + CameraLogStsCredentialsValidator.validate(response, System.currentTimeMillis())
        cached = response
        return response
    }
}
