/*
 * Runs the app's background services under Robolectric: the adb-driven debug service that stores
 * tuning settings, the two upload services of the ":sls_upload" process called through their
 * binder interfaces, and one run from the launcher activity to uploads on moving to the
 * background. Upload results arrive on callbacks, so each call hands them over through a one-slot
 * blocking queue and waits up to 20 seconds. The process name set on ShadowApplication decides
 * which services may be created. OtherProcess makes an in-process binder behave like a remote one,
 * and KeptLogProducers keeps each destroyed log producer client so the sent logs can be inspected
 * afterwards.
 */
package ai.ellalin.lumaq

import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService
import ai.ellalin.lumaq.diagnostics.ISlsUploadCallback
import ai.ellalin.lumaq.diagnostics.ISlsUploadService
import ai.ellalin.lumaq.diagnostics.MobileLogUploader
import ai.ellalin.lumaq.diagnostics.SlsUploadService
import analytics.sls.AuthorizationService
import analytics.sls.DiskCache
import analytics.sls.UploadCallback
import analytics.sls.UploadService
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.prefs.SharedPrefsCache
import backend.BackendServer
import com.aliyun.sls.android.producer.LogProducerClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Instant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServicesJobTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
    private fun pfd(f: File) = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)

    /** `adb shell am startservice -n ai.ellalin.lumaq/.LumaQDebugService -a <action> --ei thread_num N` and friends. */
    @Test
    fun debugServiceAppliesAdbSettingsAndStops() {
        // Only create is run here; each command goes through startCommand with a fresh start id.
        val controller = Robolectric.buildService(LumaQDebugService::class.java).create()
        var id = 0
        // The default extras block adds nothing, so a call without a block sends the bare action.
        fun send(action: String, extras: Intent.() -> Unit = {}) =
            controller.withIntent(Intent(action).apply(extras)).startCommand(0, ++id)
        // Reads -1 when the key is absent, which the assertions use to tell a cleared setting from
        // a stored one.
        fun threads() = SharedPrefsCache.getInt(-1, "relight", "litert_cpu_thread_num")

        send("set_litert_cpu_thread_num") { putExtra("thread_num", 4) }
        assertEquals(4, threads())
        // The service stops itself after handling a command.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // 9 is rejected and leaves the stored 4, while 0 removes the setting so the read falls
        // back to -1.
        send("set_litert_cpu_thread_num") { putExtra("thread_num", 9) }
        assertEquals(4, threads())
        send("set_litert_cpu_thread_num") { putExtra("thread_num", 0) }
        assertEquals(-1, threads())
        send("set_relight_postprocess_thread_num") { putExtra("thread_num", 8) }
        assertEquals(8, SharedPrefsCache.getInt(-1, "relight", "relight_postprocess_thread_num"))
        // Sending no thread_num extra clears the stored 8 as well.
        send("set_relight_postprocess_thread_num")
        assertEquals(-1, SharedPrefsCache.getInt(-1, "relight", "relight_postprocess_thread_num"))

        fun device() = SharedPrefsCache.getString("relight", "face_parse_model_infer_device", "unset")
        // The value is trimmed and upper-cased before it is stored. An unknown device such as tpu
        // is ignored, and an empty one removes the key.
        send("set_face_parse_model_infer_device") { putExtra("infer_device", " gpu ") }
        assertEquals("GPU", device())
        send("set_face_parse_model_infer_device") { putExtra("infer_device", "tpu") }
        assertEquals("GPU", device())
        send("set_face_parse_model_infer_device") { putExtra("infer_device", "") }
        assertEquals("unset", device())
        // An unknown action must not throw; no state is checked after it.
        send("no_such_action")
    }

    /**
     * Expiration defaults to one hour ahead so the credentials are valid; passing a past instant
     * makes them expired.
     */
    private fun credentials(expiration: String = Instant.now().plusSeconds(3600).toString()) = Bundle().apply {
        putString("access_key_id", "STS.key"); putString("access_key_secret", "secret"); putString("security_token", "token")
        putString("expiration", expiration); putString("region_id", "cn-hangzhou")
        putString("log_endpoint", "https://cn-hangzhou.log.aliyuncs.com"); putString("project", "lumaq-logs"); putString("logstore", "events")
    }

    /** The diagnostics snapshot upload runs only in the ":sls_upload" process and reports (status, user operations, diagnostics). */
    @Test
    fun slsUploadServiceUploadsSnapshotsInItsOwnProcess() {
        // Outside the ":sls_upload" process creating the service throws, so the process name must
        // be set before create.
        assertThrows(IllegalStateException::class.java) { Robolectric.buildService(SlsUploadService::class.java).create() }
        ShadowApplication.setProcessName("ai.ellalin.lumaq:sls_upload")
        val service = Robolectric.buildService(SlsUploadService::class.java).create().get()
        // queryLocalInterface hands back the service's own implementation, so these calls run
        // in-process without parcelling.
        val upload = service.onBind(Intent(app, SlsUploadService::class.java))
            .queryLocalInterface("ai.ellalin.lumaq.diagnostics.ISlsUploadService") as ISlsUploadService
        // Runs one upload and waits for reportCounts; poll returns null on timeout, and the !!
        // turns that into a failure.
        fun run(request: Bundle, snapshot: File): List<Int> {
            val result = ArrayBlockingQueue<List<Int>>(1)
            val callback = object : ISlsUploadCallback {
                override fun reportCounts(status: Int, operations: Int, diagnostics: Int) { result.put(listOf(status, operations, diagnostics)) }
                override fun asBinder() = Binder()
            }
            pfd(snapshot).use { upload.upload(request, it, callback) }
            return result.poll(20, TimeUnit.SECONDS)!!
        }
        // Three lines: two with featureId user.operation and one camera.
        val snapshot = file("snapshot.jsonl", """{"featureId":"user.operation","n":1}""" + "\n" + """{"featureId":"camera"}""" + "\n" + """{"featureId":"user.operation"}""" + "\n")
        // With the expected count matching the three lines, the callback reports status 0, two
        // operation lines and one diagnostic line.
        assertEquals(listOf(0, 2, 1), run(credentials().apply { putInt("expected_event_count", 3) }, snapshot))
        // A declared count of 4, expired credentials and a snapshot with an unparseable line each
        // report status 2 with both counts zero.
        assertEquals(listOf(2, 0, 0), run(credentials().apply { putInt("expected_event_count", 4) }, snapshot))
        assertEquals(listOf(2, 0, 0), run(credentials("2001-01-01T00:00:00Z").apply { putInt("expected_event_count", 3) }, snapshot))
        assertEquals(listOf(2, 0, 0), run(credentials().apply { putInt("expected_event_count", 3) }, file("bad.jsonl", "{}\nnot json\n{}\n")))
    }

    /** The analytics batch upload checks the batch against its request and asks the app for permission before sending. */
    @Test
    fun analyticsUploadServiceSendsAuthorizedBatches() {
        // The analytics service is also created under the ":sls_upload" name.
        ShadowApplication.setProcessName("ai.ellalin.lumaq:sls_upload")
        val service = Robolectric.buildService(SlsAnalyticsUploadService::class.java).create().get()
        val upload = service.onBind(Intent(app, SlsAnalyticsUploadService::class.java))
            .queryLocalInterface("ai.ellalin.lumaq.analytics.sls.ISlsAnalyticsUploadService") as UploadService
        val batch = """{"event":"shot"}""" + "\n" + """{"event":"share"}""" + "\n"
        val batchFile = file("batch.jsonl", batch)
        // The defaults match the batch exactly: its SHA-256 hex, its byte length and two records.
        // Callers override hash or count to break the match.
        fun request(hash: String = DiskCache.sha256Hex(batch.toByteArray()), count: Int = 2) = Bundle().apply {
            putString("owner", "main"); putLong("epoch", 3); putString("batch", "b1"); putInt("bytes", batch.toByteArray().size)
            putString("hash", hash); putInt("count", count)
            putString("credentials", """{"accessKeyId":"STS.key","accessKeySecret":"secret","securityToken":"token","expiration":"${Instant.now().plusSeconds(3600)}","logEndpoint":"https://cn-hangzhou.log.aliyuncs.com","project":"lumaq-logs","logstore":"events"}""")
        }
        fun run(request: Bundle, authorized: Boolean): Bundle {
            val result = ArrayBlockingQueue<Bundle>(1)
            val auth = object : AuthorizationService {
                // Grants only the epoch, owner and batch that request() sends, and only when
                // authorized is true.
                override fun isAuthorized(epoch: Long, owner: String?, batch: String?) = authorized && epoch == 3L && owner == "main" && batch == "b1"
                override fun asBinder() = Binder()
            }
            val callback = object : UploadCallback {
                override fun onResult(bundle: Bundle) { result.put(bundle) }
                override fun asBinder() = Binder()
            }
            upload.upload(request, pfd(batchFile), auth, callback)
            return result.poll(20, TimeUnit.SECONDS)!!
        }
        // A matching, authorized batch reports OK and echoes the batch id and the record count.
        run(request(), true).let { assertEquals("OK", it.getString("status")); assertEquals("b1", it.getString("batch")); assertEquals(2, it.getInt("count")) }
        // A refusal from the authorization service gives status 10; a wrong hash or a wrong count
        // gives 8.
        assertEquals("10", run(request(), false).getString("status"))
        assertEquals("8", run(request(hash = "0".repeat(64)), true).getString("status"))
        assertEquals("8", run(request(count = 3), true).getString("status"))
    }

    /**
     * One upload through the app's own start: consent, recorded events, a memory warning, then the app going to the
     * background. The ":sls_upload" services are bound as the app binds them (Robolectric runs one process) and the
     * system's install of the manifest's startup provider is done by hand (Robolectric installs none). The first move
     * to the background finds the backend down: nothing is sent and the events stay for the next try, which sends
     * them once the backend serves the credentials. A sandbox of its own (diagnostics, analytics and the process
     * lifecycle start once per process); the producer stand-in's package is instrumented to keep each client.
     */
    @Test
    @Config(instrumentedPackages = ["com.aliyun.sls.android.producer"], shadows = [KeptLogProducers::class])
    fun movingToTheBackgroundUploadsDiagnosticsAndAnalytics() {
        // Points backend requests at the local host; BackendServer starts only later, so the first
        // move to the background finds nothing listening.
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        // Services are created under the upload process name, then the name is switched back so
        // the app's own code runs as the main process.
        ShadowApplication.setProcessName("ai.ellalin.lumaq:sls_upload")
        val diagnostics = Robolectric.buildService(SlsUploadService::class.java).create().get()
        val analytics = Robolectric.buildService(SlsAnalyticsUploadService::class.java).create().get()
        ShadowApplication.setProcessName(app.packageName)
        // Each bind to an upload service gets its binder wrapped in OtherProcess, so the app's
        // calls go through parcels.
        for ((service, binder) in listOf(SlsUploadService::class.java to diagnostics.onBind(null), SlsAnalyticsUploadService::class.java to analytics.onBind(null))) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, service), ComponentName(app, service), OtherProcess(binder))
        }
        // Runs the manifest's androidx startup initializers, which the system would otherwise run
        // at process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.ellalin.lumaq.androidx-startup")

        val startup = Robolectric.buildActivity(LumaQStartupActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LumaQStartupActivity::class.java)).setup()
        val agree = app.getString(R.string.startup_personal_info_guide_agree)
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        // Waits for the consent screen's agree text, clicks it, then builds the activity that the
        // click started from its class name.
        assertTrue(waitUntil { views(startup.get().window.decorView).any { it is TextView && it.text.toString() == agree } })
        views(startup.get().window.decorView).first { it is TextView && it.text.toString() == agree }.performClick()
        ShadowLooper.idleMainLooper()
        val onboarding = Robolectric.buildActivity(Class.forName(shadowOf(startup.get()).nextStartedActivity.component!!.className)
            .asSubclass(Activity::class.java)).setup()
        // This low-memory warning later shows up as the platform.runtime/memory_pressure log.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        // Counts buffered analytics files; orEmpty covers a directory that does not exist yet.
        fun buffered() = File(app.cacheDir, "sls_analytics/v1").list().orEmpty().count { it.endsWith(".ndjson") }
        assertTrue("analytics events buffered", waitUntil { buffered() > 0 })

        // the backend is down: the batch waits for a retry and the diagnostics upload ends without sending
        startup.pause().stop().destroy()
        // Stopping the last visible activity moves the app to the background, which starts both
        // uploads.
        onboarding.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // With the backend down, the diagnostics upload must finish and a non-empty retry marker
        // must be stored for the analytics batch.
        assertTrue(waitUntil { !MobileLogUploader.uploadInProgress.get() && SharedPrefsCache.getString("analytics.sls", "retry", "") != "" })
        // No producer client was destroyed, so nothing was sent, and the events are still on disk.
        assertTrue(KeptLogProducers.kept.isEmpty())
        assertTrue(buffered() > 0)

        val server = BackendServer.start(8080)
        try {
            // back in the foreground the retry sends the analytics records; the next move to the background the logs
            onboarding.restart().resume()
            // Collects, from every kept client, the log entries carrying the key: reportingEventId
            // marks analytics records and featureId marks diagnostics logs.
            fun sent(key: String) = KeptLogProducers.kept.flatMap { it.logs }.map { it.content }.filter { it.containsKey(key) }
            assertTrue("analytics records sent", waitUntil {
                sent("reportingEventId").isNotEmpty() && SharedPrefsCache.getString("analytics.sls", "retry", "") == "" })
            // The second move to the background sends the diagnostics logs.
            onboarding.pause().stop()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertTrue("diagnostics logs sent", waitUntil { sent("featureId").isNotEmpty() && !MobileLogUploader.uploadInProgress.get() })
            val records = sent("reportingEventId")
            assertTrue(records.toString(), records.any { it["reportingEventId"] == "launch_start" })
            // Each log is keyed as featureId/operationId/eventState/errorCode, e.g.
            // user.operation/launch_start/success/ with an empty error code.
            val logs = sent("featureId").map { "${it["featureId"]}/${it["operationId"]}/${it["eventState"]}/${it["errorCode"].orEmpty()}" }
            assertTrue(logs.toString(), logs.containsAll(listOf("user.operation/launch_start/success/", "platform.runtime/memory_pressure/success/")))
            // The backend must have handed out log credentials during the run.
            assertFalse(server.store().logCredentials.isEmpty())
        } finally {
            BackendServer.stop()
            SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
        }
    }

    /**
     * Each round advances the main looper clock 20 ms and sleeps 20 ms, for at most 1500 rounds,
     * so both posted tasks and other threads get to progress.
     */
    private fun waitUntil(what: () -> Boolean): Boolean {
        repeat(1500) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (what()) return true
            Thread.sleep(20)
        }
        return false
    }
}

/**
 * A service's binder as another process hands it over: no local interface, so every call goes through its parcels.
 * The service takes the call once the caller's transaction has returned: Robolectric lets a parcelled file
 * descriptor be read only after the caller has closed its own, where a real binder hands over a duplicate at once.
 */
private class OtherProcess(private val service: IBinder) : Binder() {
    /**
     * Returning null keeps callers from taking the local-interface shortcut, so they build a proxy
     * and transact.
     */
    override fun queryLocalInterface(descriptor: String): IInterface? = null

    /**
     * The incoming parcel is copied because data belongs to the caller's transaction. The real
     * call is posted to the main looper and runs after this returns, so reply stays empty and the
     * result of post stands for the transaction's success.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val call = Parcel.obtain().apply { appendFrom(data, 0, data.dataSize()) }
        return Handler(Looper.getMainLooper()).post { service.transact(code, call, Parcel.obtain(), flags) }
    }
}

/** Keeps each client of the SLS log producer stand-in as an upload destroys it, with the logs it was given. */
@Implements(value = LogProducerClient::class, isInAndroidSdk = false)
class KeptLogProducers {
    /**
     * Robolectric injects the instance whose method was intercepted.
     */
    @RealObject
    lateinit var client: LogProducerClient

    /**
     * Replaces the real destroy, so the client stays in the list with the logs it was given.
     */
    @Implementation
    fun destroyLogProducer() {
        kept += client
    }

    /**
     * A thread-safe list, so clients can be appended while the test reads it.
     */
    companion object {
        @JvmField
        val kept = CopyOnWriteArrayList<LogProducerClient>()
    }
}
