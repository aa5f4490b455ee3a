package ai.ellalin.lumaq

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import app.prefs.SharedPrefsCache
import app.relight.RelightPrefs
import app.relight.RelightWebBridge
import backend.BackendServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The AI relight editor (PolaroidRelightActivity), its page and the page's bridge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RelightEditorJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val page = "https://appassets.androidplatform.net/index.html"

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF806040.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Opens the editor with the extras the photo preview's relight button passes for record 7. */
    private fun start(): Pair<ActivityController<PolaroidRelightActivity>, File> {
        val dir = File(app.filesDir, "photos/7").apply { mkdirs() }
        File(dir, "filter_output.jpg").outputStream().use {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val intent = Intent(app, PolaroidRelightActivity::class.java)
            .putExtra("ai.ellalin.lumaq.extra.PHOTO_DIR", dir.absolutePath)
            .putExtra("ai.ellalin.lumaq.extra.RECORD_DB_ID", 7L)
            .putExtra("ai.ellalin.lumaq.extra.PHOTO_ID", "7")
            .putExtra("ai.ellalin.lumaq.extra.IS_RE_EDIT", false)
            .putExtra("ai.ellalin.lumaq.extra.RELIGHT_TASK_ID", UUID.randomUUID().toString())
        return Robolectric.buildActivity(PolaroidRelightActivity::class.java, intent).setup() to dir
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun text(a: PolaroidRelightActivity, s: String): TextView? =
        views(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == s }

    private fun waitFor(what: () -> Boolean): Boolean {
        repeat(1000) { ShadowLooper.idleMainLooper(); if (what()) return true; Thread.sleep(10) }
        return false
    }

    /** The page's request for url, as the WebView hands it to the editor's client. */
    private fun request(view: WebView, url: String): WebResourceResponse? =
        shadowOf(view).webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })

    @Test
    fun editorLoadsItsPageAndAnswersTheBridge() {
        val (controller, dir) = start()
        val a = controller.get()
        // No model for this device here: the pipeline ends with the code's own message, no retry.
        val unsupported = app.getString(R.string.relight_model_device_unsupported)
        assertTrue("editor says $unsupported", waitFor { text(a, unsupported)?.visibility == View.VISIBLE })
        assertEquals(View.GONE, text(a, app.getString(R.string.relight_retry))!!.visibility)

        // The material task's hand-off when the maps are ready: the page loads.
        a.startPreparedRelight(dir, 7L)
        ShadowLooper.idleMainLooper()
        val view = a.webView!!
        assertEquals(page, shadowOf(view).lastLoadedUrl)
        val bridge = shadowOf(view).getJavascriptInterface("EllaLinNativeHost") as RelightWebBridge
        val served = request(view, page)!!
        assertEquals(200, served.statusCode)
        assertArrayEquals(app.assets.open("relight_web_client/index.html").readBytes(), served.data.readBytes())
        shadowOf(view).webViewClient.onPageFinished(view, page) // as the WebView does when the page is up
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("api[\"setLifecycle\"](\"active\")"))

        // The page's session fetch: the record store can't open in this tree, so the code answers 500,
        // the page reports its runtime error and the reveal timeout ends the run with a retry.
        assertEquals(500, request(view, "https://appassets.androidplatform.net/api/relight/session")!!.statusCode)
        bridge.onRelightClientEvent("{\"event\":\"runtimeError\",\"payload\":{\"phase\":\"material-load\",\"message\":\"session 500\"}}")
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertNotNull(text(a, app.getString(R.string.relight_model_inference_failed)))
        assertEquals(View.VISIBLE, text(a, app.getString(R.string.relight_retry))!!.visibility)

        // The page's save: the record save fails here; the editor says so and answers the page's promise.
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)
        bridge.saveRelightWebClientImage(dataUrl, "android-session-7-1", "{\"intensity\":0.28,\"orbitAngleDeg\":0}", "save-1")
        assertTrue(waitFor { (ShadowToast.getLatestToast()?.view as? TextView)?.text == app.getString(R.string.relight_save_failed) })
        ShadowLooper.idleMainLooper()
        val js = shadowOf(view).lastEvaluatedJavascript
        assertTrue(js, js.contains("api[\"resolveSave\"](\"save-1\",{\"ok\":false"))

        // The page's close with a clean state closes the editor.
        bridge.closeRelightPageWithPayload("{\"dirty\":false}")
        ShadowLooper.idleMainLooper()
        assertTrue(a.isFinishing)
        controller.destroy()
    }

    @Test
    fun editorAsksTheBackendForItsModel() {
        // A phone the all-phones setting allows asks the backend for its model; the stand-in answers
        // that none is published, and the editor waits for one with the code's own message.
        RelightPrefs.setRelightOnAllPhones(true)
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        BackendServer.start(8080)
        try {
            val (controller, _) = start()
            val waiting = app.getString(R.string.relight_model_network_required)
            assertTrue("editor says $waiting", waitFor { text(controller.get(), waiting)?.visibility == View.VISIBLE })
            controller.destroy()
        } finally {
            BackendServer.stop()
            SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
            RelightPrefs.setRelightOnAllPhones(false)
        }
    }

    @Test
    fun pageRequestsStayInsideItsAssetFolder() {
        val (controller, dir) = start()
        val a = controller.get()
        a.startPreparedRelight(dir, 7L)
        ShadowLooper.idleMainLooper()
        val view = a.webView!!
        val host = "https://appassets.androidplatform.net/"
        assertEquals(400, request(view, host + "../app_route_mappings.json")!!.statusCode)
        assertEquals(404, request(view, host + "missing.js")!!.statusCode)
        assertEquals(403, request(view, "https://example.com/index.html")!!.statusCode)
        controller.destroy()
    }
}
