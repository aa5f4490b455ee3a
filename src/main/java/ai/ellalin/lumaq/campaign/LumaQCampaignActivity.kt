/*
 * Hosts a campaign web page inside a Compose screen that has a title bar and a retry overlay shown
 * when loading fails. onCreate checks the launch extras that launch() writes and finishes at once
 * if any check fails; it must set analyticsState and titleState before any other member uses them.
 * Page enter and leave analytics come from a PageTracker that is updated by the activity's own
 * onPause, onResume and onDestroy, and by the process-wide onStop, because the activity also
 * observes ProcessLifecycleOwner. The activity's onStop posts a delayed runnable, which a later
 * resume, a process stop or destroy cancels or runs early.
 */
package ai.ellalin.lumaq.campaign

import ai.ellalin.lumaq.R
import activity.DeepLinkParser
import activity.RouteSource
import analytics.AnalyticsBridge
import analytics.CampaignCallback
import analytics.Exposure
import analytics.Leave
import analytics.PageTracker
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.webkit.WebViewCompat
import app.album2.DeferredActionRunnable
import app.album2.isLumaqUrl
import app.album2.parseHttpsUri
import app.analytics.ActivityLifecycleAware
import app.analytics.AnalyticsTracker
import app.analytics.EventIdentifier
import app.analytics.PageTracker as PageViewRegistry
import app.image.RelightCallback
import app.model.ModelEntry
import app.postcard.MultiActionCallback
import app.ui.common.LumaQBackButton
import app.update.StartupTask
import app.web.TitleState
import java.util.IdentityHashMap

/**
 * It is both an Activity and a process lifecycle observer, so onStop() is the activity's own stop
 * and onStop(owner) is the stop of the whole app.
 */
class LumaQCampaignActivity : ComponentActivity(), DefaultLifecycleObserver, ActivityLifecycleAware {
    /**
     * Set once in onCreate, and only from extras that passed validation.
     */
    lateinit var campaignData: ModelEntry
    var webView: WebView? = null
    val contentUrl = mutableStateOf("")
    val pageTitle = mutableStateOf("")
    val loadFailed = mutableStateOf(false)
    @JvmField
    val loadCounter = mutableIntStateOf(0)
    /**
     * Keyed by reference identity, so each WebView instance maps to its own bridge. Entries are
     * removed in releaseWebView.
     */
    val webViewBindings = IdentityHashMap<WebView, AnalyticsBridge>()
    lateinit var analyticsState: PageTracker
    /**
     * Both stay "none" unless onCreate finds a valid EventIdentifier in the matching extra.
     */
    var fromPage = "none"
    var fromModule = "none"
    lateinit var titleState: TitleState
    @JvmField
    var backPressed = false
    val handler = Handler(Looper.getMainLooper())
    /**
     * stopPending and stoppedAtMillis are set by the activity's onStop and cleared by the process
     * onStop. A value of -1 means no stop is pending.
     */
    var stopPending = false
    val pendingStopRunnable = DeferredActionRunnable(this, 11)
    var stoppedAtMillis = -1L

    /**
     * The title is padded 56dp on each side so that centred text stays clear of the back button.
     * The failure overlay is drawn after the web view in the same Box and uses the same opaque
     * background, so it fully covers the page.
     */
    @Composable fun CampaignScreen() {
        Column(modifier = Modifier.fillMaxSize().background(backgroundColor), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Box(modifier = Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
                LumaQBackButton({ CampaignCallback(this@LumaQCampaignActivity, 0).invoke() }, Modifier.align(Alignment.CenterStart))
                Text(pageTitle.value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1, modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp))
            }
            Box(modifier = Modifier.fillMaxSize()) {
                // A new counter value recreates the web view
                key(loadCounter.intValue) { CampaignWebView(contentUrl.value) }
                if (loadFailed.value) {
                    Column(modifier = Modifier.fillMaxSize().background(backgroundColor).padding(horizontal = 32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.campaign_loading_failed), color = Color.LightGray, textAlign = TextAlign.Center)
                        Text(stringResource(R.string.campaign_retry), color = Color.White, modifier = Modifier.padding(top = 18.dp).clickable { CampaignCallback(this@LumaQCampaignActivity, 1).invoke() })
                    }
                }
            }
        }
    }

    @Composable fun CampaignWebView(url: String) {
        AndroidView(factory = { context -> RelightCallback(this, url, 25).invoke(context) as WebView }, modifier = Modifier.fillMaxSize(), onRelease = { view -> MultiActionCallback(this, 5).invoke(view) })
    }

    /**
     * The bridge is torn down only if it is ready and still points at this exact view. Its handler
     * and listener flag are read first and the binding is cleared before removal, so the binding
     * is inert even if removal throws. Each step is wrapped separately so that one failure does
     * not stop the view from being detached and destroyed.
     */
    fun releaseWebView(view: WebView) {
        val binding = webViewBindings.remove(view)
        if (binding != null && binding.bridgeReady && binding.webView === view) {
            val scriptHandler = binding.scriptHandler
            val listenerRegistered = binding.scriptInstalled
            binding.bridgeReady = false
            binding.webView = null
            binding.scriptHandler = null
            binding.scriptInstalled = false
            if (scriptHandler != null) {
                try { scriptHandler.remove() } catch (e: Throwable) {}
            }
            if (listenerRegistered) {
                try { WebViewCompat.removeWebMessageListener(view, "__lumaqCampaignAnalyticsV1") } catch (e: Throwable) {}
            }
            try { binding.eventCounter.reportRejections() } catch (e: Throwable) {}
        }
        runCatching { view.stopLoading() }
        runCatching { view.webChromeClient = WebChromeClient() }
        runCatching { view.webViewClient = WebViewClient() }
        runCatching { (view.parent as? ViewGroup)?.removeView(view) }
        runCatching { view.removeAllViews() }
        runCatching { view.destroy() }
    }

    /**
     * A null exposure reports nothing. A foreground return reports its source as "none", because
     * the user came back from the background rather than from the page that launched this
     * activity.
     */
    fun trackExposure(exposure: Exposure?) {
        val event = exposure ?: return
        val target = event.trackInfo
        val fromModuleValue = if (event.isForegroundReturn) "none" else fromModule
        val fromPageValue = if (event.isForegroundReturn) "none" else fromPage
        AnalyticsTracker.trackPageLeave(target.eventId, target, "page_enter",
            AnalyticsTracker.properties("trigger", "page_enter",
                "from_module", fromModuleValue, "from_page", fromPageValue,
                "page_layer", "native_container", "event_origin", "native"))
    }

    /**
     * Stops the page, marks it not visible for analytics, shows the retry overlay and finishes the
     * title with the given failure title.
     */
    fun onLoadFailed(failedTitle: String?) {
        webView?.stopLoading()
        analyticsState.isVisible = false
        loadFailed.value = true
        titleState.title = failedTitle
        titleState.finished = true
        pageTitle.value = titleState.finish()
    }

    /**
     * Clears what onLoadFailed set, and leaves the title empty until the new load supplies one.
     */
    fun resetState() {
        titleState.url = contentUrl.value
        titleState.subtitle = null
        titleState.title = null
        titleState.finished = false
        pageTitle.value = ""
        loadFailed.value = false
        analyticsState.isVisible = false
    }

    /**
     * Records the back press before finishing so that onDestroy can report the leave as a back
     * navigation.
     */
    override fun onBackPressed() { backPressed = true; finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<ComponentActivity>.onCreate(savedInstanceState)
        val launchData = intent.getStringExtra(EXTRA_CAMPAIGN_ID)?.let { id ->
            intent.getStringExtra(EXTRA_CONTENT_URL)?.let { url ->
                val fallbackUrl = intent.getStringExtra(EXTRA_FALLBACK_URL)?.takeIf { it.isNotEmpty() }
                val urlAllowed = fallbackUrl == null || parseHttpsUri(fallbackUrl)?.port == -1
                if (DeepLinkParser.isValidId(id) && url.isLumaqUrl() && urlAllowed) {
                    val trackingEvent = intent.getStringExtra(EXTRA_TRACK_EVENT)
                    val trackingModule = intent.getStringExtra(EXTRA_TRACK_MODULE)
                    val trackingPage = intent.getStringExtra(EXTRA_TRACK_PAGE)
                    // Tracking info is built only if at least one of the three extras exists, and
                    // missing parts become empty strings. If EventIdentifier rejects them with
                    // IllegalArgumentException, tracking is dropped rather than the launch. The
                    // TTL defaults to 0.
                    val trackInfo = if (trackingEvent == null && trackingModule == null && trackingPage == null) null else try {
                        EventIdentifier(trackingEvent.orEmpty(), trackingModule.orEmpty(), trackingPage.orEmpty())
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                    ModelEntry(id, url, fallbackUrl, intent.getIntExtra(EXTRA_TTL_SECONDS, 0), trackInfo)
                } else null
            }
        }
        // Returns before the lateinit fields are set, which is why onDestroy checks
        // analyticsState.isInitialized.
        if (launchData == null) { finish(); return }
        campaignData = launchData
        contentUrl.value = launchData.contentUrl
        analyticsState = PageTracker(launchData.extra, StartupTask(4))
        titleState = TitleState(contentUrl.value, getString(R.string.campaign_default_title))
        fromPage = intent.getStringExtra(EXTRA_FROM_PAGE)?.takeIf { EventIdentifier.isValid(it) } ?: "none"
        fromModule = intent.getStringExtra(EXTRA_FROM_MODULE)?.takeIf { EventIdentifier.isValid(it) } ?: "none"
        // Lets onStop(owner) fire when the whole app goes to the background, not just this
        // activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        setContent { CampaignScreen() }
    }

    /**
     * Saves the foreground flag before clearing it. The process onStop reads wasForeground to
     * decide whether a leave is owed.
     */
    override fun onPause() { analyticsState.wasForeground = analyticsState.isForeground; analyticsState.isForeground = false; super<ComponentActivity>.onPause() }

    /**
     * If the activity stopped less than one second ago, the pending runnable runs now instead of
     * waiting, and then its callback is removed. If the app went to the background while the page
     * was exposed, the page is re-entered with the active or pending track, a fresh enter time and
     * the foreground-return flag. Otherwise beginExposure decides.
     */
    override fun onResume() {
        super<ComponentActivity>.onResume()
        if (stopPending) pendingStopRunnable.run()
        handler.removeCallbacks(pendingStopRunnable)
        analyticsState.isForeground = true
        val exposure = if (analyticsState.wasVisible && analyticsState.exposed) {
            analyticsState.wasVisible = false
            (analyticsState.activeTrack ?: analyticsState.pendingTrack)?.let {
                analyticsState.enterMs = analyticsState.nowMs() as Long
                Exposure(it, true)
            }
        } else analyticsState.beginExposure()
        trackExposure(exposure)
    }

    override fun onStart(owner: LifecycleOwner) {}

    /**
     * A process stop supersedes any pending activity stop, so the pending runnable is cancelled
     * without running. wasVisible is set only when not finishing, so that the next onResume
     * re-enters the page.
     */
    override fun onStop(owner: LifecycleOwner) {
        // Only the activity currently on top reports the app going to the background
        val isCurrent = synchronized(PageViewRegistry.resumeLock) { PageViewRegistry.resumedActivity?.get() === this }
        if (!isCurrent) return
        handler.removeCallbacks(pendingStopRunnable)
        stopPending = false
        stoppedAtMillis = -1L
        val finishing = isFinishing
        val leave = if (analyticsState.wasForeground) {
            analyticsState.wasForeground = false
            if (analyticsState.exposed && !finishing) analyticsState.wasVisible = true
            analyticsState.leave("none", false, "none", analyticsState.nowMs() as Long)
        } else null
        trackPageLeave(leave)
    }

    /**
     * Schedules the runnable for 1000 ms later. For example, a stop at t=5000 runs it at t=6000
     * unless onResume, the process stop or onDestroy comes first.
     */
    override fun onStop() { handler.removeCallbacks(pendingStopRunnable); stopPending = true; stoppedAtMillis = SystemClock.elapsedRealtime(); handler.postDelayed(pendingStopRunnable, HOST_STOP_DETECTION_DELAY_MS); super<ComponentActivity>.onStop() }
    /**
     * Removes the observer first so that no process stop arrives during teardown. It then flushes
     * a pending stop and always reports a final leave to "unknown" before releasing the web view.
     */
    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        handler.removeCallbacks(pendingStopRunnable)
        if (stopPending) pendingStopRunnable.run()
        stopPending = false
        if (::analyticsState.isInitialized) {
            val isBack = backPressed
            val nowMs = analyticsState.nowMs() as Long
            analyticsState.wasForeground = false
            val leave = analyticsState.leave("unknown", isBack, "unknown", nowMs)
            trackPageLeave(leave)
        }
        webView?.let { releaseWebView(it) }
        webView = null
        super<ComponentActivity>.onDestroy()
    }

    companion object {
        /**
         * Shared by the screen and the failure overlay so that the overlay hides the web view
         * beneath it.
         */
        val backgroundColor = Color(0xFF121218)

        @JvmStatic
        fun trackPageLeave(leave: Leave?) {
            val event = leave ?: return
            val target = event.trackInfo
            AnalyticsTracker.trackPageLeave("page_leave_${target.pageId}", target, "page_exit",
                AnalyticsTracker.properties("event_id", "page_leave",
                    "trigger", "page_exit", "to_module", event.toModule, "to_page", event.toPage,
                    "stay_duration", event.durationMs, "is_back", event.isBack,
                    "page_layer", "native_container",
                    "event_origin", "native"))
        }

        @JvmStatic
        fun launch(owner: Activity, data: ModelEntry, source: RouteSource) {
            val intent = Intent(owner, LumaQCampaignActivity::class.java).putExtra(EXTRA_CAMPAIGN_ID, data.name)
                .putExtra(EXTRA_CONTENT_URL, data.contentUrl).putExtra(EXTRA_FALLBACK_URL, data.items)
                .putExtra(EXTRA_TTL_SECONDS, data.version)
                .putExtra(EXTRA_FROM_PAGE, PageViewRegistry.resolvePageView(owner)?.pageId ?: "none")
                .putExtra(EXTRA_FROM_MODULE, PageViewRegistry.resolvePageView(owner)?.moduleId ?: "none")
            // Without extra, no tracking extras are written, so onCreate sees all three as null
            // and sets no tracking info.
            data.extra?.let {
                intent.putExtra(EXTRA_TRACK_EVENT, it.eventId).putExtra(EXTRA_TRACK_MODULE, it.moduleId)
                    .putExtra(EXTRA_TRACK_PAGE, it.pageId)
            }
            owner.startActivity(intent)
        }

        private const val EXTRA_CAMPAIGN_ID = "campaign_id"
        private const val EXTRA_CONTENT_URL = "content_url"
        private const val EXTRA_FALLBACK_URL = "fallback_url"
        private const val EXTRA_TTL_SECONDS = "ttl_seconds"
        private const val EXTRA_TRACK_EVENT = "track_event"
        private const val EXTRA_TRACK_MODULE = "track_module"
        private const val EXTRA_TRACK_PAGE = "track_page"
        private const val EXTRA_FROM_PAGE = "from_page"
        private const val EXTRA_FROM_MODULE = "from_module"
        /**
         * The window in which a resume after the activity's onStop still runs the deferred stop
         * action early.
         */
        private const val HOST_STOP_DETECTION_DELAY_MS = 1_000L
    }
}
