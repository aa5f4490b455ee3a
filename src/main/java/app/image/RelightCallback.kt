/*
 * Routes many small callbacks through one Function1 class: the constructor stores two captured
 * values and a kind number, and invoke casts first, second and the argument to the types that kind
 * expects, then runs that branch. A wrong kind or mismatched captures fail with a
 * ClassCastException at the first cast, because nothing checks types beforehand. The branches
 * cover sparkle overlays, relight progress and source writing, album record actions with relight
 * eligibility checks, web bridge results, agreement link clicks, four-digit code entry, lifecycle
 * observers and two WebView factories. Most branches return Unit. Kinds 0, 19, 23 and the fallback
 * branch return a bitmap, a view or a cleanup object. The unchecked-cast suppression covers the
 * casts to generic lists and lambda types.
 */
@file:Suppress("UNCHECKED_CAST")

package app.image

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.PolaroidShareSaveToAlbumActivity
import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import ai.ellalin.lumaq.diagnostics.EventAttributesSupplier
import ai.ellalin.lumaq.diagnostics.RelightPrecheckTask
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.g_2
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.util.f_2
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import analytics.AnalyticsBridge
import analytics.BridgeSchemas
import analytics.OriginWhitelist
import analytics.WebTitleClient
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera6.CameraCategory
import app.camera6.CameraModeCatalog
import app.capture.RetroSparkleSnapshot
import app.platform.InsetsPaddingListener
import app.filter.BlockReason
import app.filter.BlockedResult
import app.filter.FaceReady
import app.filter.NeedsFaceCheck
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.filter.RelightResult
import app.filter.RelightEntryChecker
import app.gesture.PagerItem
import app.gesture.ThumbnailStrip
import app.gesture.ViewMode
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.album2.isAllowedAppUrl
import app.onboarding2.DisposableCleanup
import app.onboarding2.PlayerLifecycleObserver
import app.postcard.CallbackDispatcher
import app.prefs.SharedPrefsCache
import app.relight.DownloadProgress
import app.relight.FeatureState
import app.relight.MobileRelightSyncResult
import app.relight.RelightAnalyticsSnapshot
import app.relight.RelightFeatureGate
import app.relight.RelightInputCache
import app.relight.RelightPhotoFiles
import app.relight.RelightSourceWriter
import app.relight.ResolvedOutput
import app.relight.debug.AgreementPolicy
import app.relight.debug.CampaignWebViewClient
import app.relight.debug.backgroundColor
import app.lumaq.support.LumaUtils
import app.camera3.ImageSaver
import app.camera3.CapturedRecordCallback
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import diagnostics.Tracer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** One [Function1] shared by several callbacks; [kind] selects which one runs. */
public class RelightCallback(
    @JvmField public val first: Any?,
    @JvmField public val second: Any?,
    @JvmField public val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * Any kind outside the listed numbers falls through to the campaign WebView branch at the end,
     * so an unknown kind gets no error of its own and fails only if its captures are not a
     * LumaQCampaignActivity and a String.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val content = first as CreativeRenderer
                val snapshot = second as RetroSparkleSnapshot
                // Returns the same Bitmap object it received, not a copy, after the overlay call
                // has been given that bitmap and the snapshot.
                val bitmap = arg as Bitmap
                RelightSupport.drawSparkleOverlay(content.appContext, bitmap, snapshot)
                return bitmap
            }
            5 -> {
                val store = first as PolaroidRecordStore
                val changed = second as Ref.BooleanRef
                val value = arg as String?
                store.applyDerivedDatabaseRecoveryState(value)
                // The flag is set from whether a value arrived, not from anything the store call
                // reports, so any non-null string marks a change, including an empty one.
                changed.element = value != null
                return Unit
            }
            6 -> {
                // A null signal means the download has no cancellation, so every progress update
                // is forwarded. With a signal, updates stop once it reports cancelled.
                val signal = first as RelightCancellationSignal?
                val callback = second as (DownloadProgress) -> Unit
                val progress = arg as DownloadProgress
                if (signal == null || !signal.isCancelled()) {
                    callback.invoke(progress)
                }
                return Unit
            }
            7 -> {
                val output = first as ResolvedOutput
                val signal = second as RelightCancellationSignal?
                val target = arg as File
                // When no signal is captured, a new RelightCancellationSignal is made here, so the
                // writer always gets a non-null signal.
                RelightSourceWriter.writeRelightSource(output.filterOutput, target, signal ?: RelightCancellationSignal(), g_2(output, 2))
                return Unit
            }
            8 -> {
                val callback = first as (Any?) -> Unit
                val item = second as PagerItem
                // The Boolean argument is only cast, which enforces its type. Its value is
                // ignored, so the callback gets the item's selection whichever way it flips.
                arg as Boolean
                callback.invoke(item.selection)
                return Unit
            }
            9 -> {
                val items = first as List<*>
                val selected = second as String?
                val strip = arg as ThumbnailStrip
                // The list is cast unchecked to PolaroidRecord elements. A wrong element type
                // would surface later inside the strip, not here.
                strip.setRecords(selected, items as List<PolaroidRecord>)
                return Unit
            }
            10 -> {
                val id = first as String?
                val dispatcher = second as (String, String) -> Unit
                val action = arg as String
                if (id != null) {
                    // Nothing is dispatched without an id. Note the order: the action string goes
                    // first and the id second.
                    dispatcher.invoke(action, id)
                }
                return Unit
            }
            11 -> {
                val action = first as String
                val activity = second as CapturedImageListActivity
                val record = arg as PolaroidRecord
                // Action names that match no branch fall through silently and still return Unit.
                when (action) {
                    "timestamp" -> {
                        AnalyticsTracker.track(
                            AnalyticsEvent.ALBUM_TIMESTAMP_CLICK,
                            CapturedImageListActivity.recordAnalyticsProperties(record),
                        )
                        val recordId = record.id
                        // The watermark editor finds the record only through the
                        // "watermark_record_id" extra, so that key must match what the editor
                        // reads.
                        activity.startActivity(
                            Intent(activity, PolaroidWatermarkEditActivity::class.java)
                                .putExtra("watermark_record_id", recordId),
                        )
                    }
                    "share" -> {
                        AnalyticsTracker.track(
                            AnalyticsEvent.ALBUM_SHARE_CLICK,
                            CapturedImageListActivity.albumOpenAnalyticsProperties(ViewMode.LARGE, 1),
                        )
                        // Preparing the file, building the URI and starting the chooser share one
                        // runCatching, so a failure at any step, such as a missing file or a path
                        // outside the provider's roots, ends in the log and the share-failed toast
                        // instead of a crash.
                        runCatching {
                            val uris = arrayOfNulls<Uri>(1)
                            val shareFile = ImageUtils.prepareShareFile(activity, record, record.resolveFile())
                            // The authority is built as the package name plus ".fileprovider", so
                            // it has to match the FileProvider declared for the app.
                            uris[0] = FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".fileprovider",
                                shareFile,
                            )
                            activity.startActivity(
                                Intent.createChooser(
                                    LumaUtils.buildShareIntent(activity, ArrayList(uris.filterNotNull())),
                                    activity.getString(R.string.polaroid_share),
                                ),
                            )
                        }.onFailure {
                            Logger.error("CapturedImageListActivity", "shareRecord failed: ${record.id}", it)
                            ToastUtils.showToast(
                                activity,
                                activity.getString(R.string.polaroid_share_failed),
                                Toast.LENGTH_SHORT,
                            )
                        }
                    }
                    "save" -> {
                        AnalyticsTracker.track(
                            AnalyticsEvent.SAVE_ALBUM_CLICK,
                            CapturedImageListActivity.albumOpenAnalyticsProperties(ViewMode.LARGE, 1),
                        )
                        // Builds the same single content URI as share. The intent then goes
                        // straight to the save-to-album screen instead of a chooser.
                        runCatching {
                            val uris = arrayOfNulls<Uri>(1)
                            val shareFile = ImageUtils.prepareShareFile(activity, record, record.resolveFile())
                            uris[0] = FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".fileprovider",
                                shareFile,
                            )
                            val shareIntent = LumaUtils.buildShareIntent(activity, ArrayList(uris.filterNotNull()))
                            // Intent(shareIntent) copies the share intent's action, data and
                            // extras. setClass then sends it explicitly to
                            // PolaroidShareSaveToAlbumActivity, and the extra turns on its manual
                            // save prompt.
                            activity.startActivity(
                                Intent(shareIntent)
                                    .setClass(activity, PolaroidShareSaveToAlbumActivity::class.java)
                                    .putExtra("ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED", true),
                            )
                        }.onFailure {
                            Logger.error("CapturedImageListActivity", "saveRecord failed: ${record.id}", it)
                            ToastUtils.showToast(
                                activity,
                                activity.getString(R.string.polaroid_edit_save_failed),
                                Toast.LENGTH_SHORT,
                            )
                        }
                    }
                    "relight" -> {
                        val relightEntryChecker = activity.relightEntryChecker
                        AnalyticsTracker.track(
                            AnalyticsEvent.ALBUM_PHOTO_RELIGHTING_CLICK,
                            CapturedImageListActivity.recordAnalyticsProperties(record),
                        )
                        // creates the checker before the eligibility check runs
                        relightEntryChecker.value
                        // The record id is read once here. The face-check bookkeeping further down
                        // compares and stores this value.
                        val originalPath = record.originalImagePath
                        val recordId = record.id
                        // Checks run in a fixed order and the first failure wins: record file,
                        // feature gate, imported-photo flag, raw camera mode, then face and
                        // negative status. A record with an empty file and a disabled feature
                        // therefore reports INVALID_RECORD.
                        val eligibility = run check@{
                            // File.length() returns 0 for a file that does not exist, so a missing
                            // original and an empty one are both blocked as invalid.
                            if (originalPath.isNullOrEmpty() || File(originalPath).length() <= 0L) {
                                return@check BlockedResult(BlockReason.INVALID_RECORD)
                            }
                            if (RelightFeatureGate.featureState != FeatureState.ENABLED) {
                                return@check BlockedResult(BlockReason.FEATURE_DISABLED)
                            }
                            // origin 1: imported photo
                            if (record.source == 1 &&
                                !SharedPrefsCache.getBoolean("relight", "imported_image_relight_enabled", false)
                            ) {
                                return@check BlockedResult(BlockReason.IMPORTED_PHOTO_UNSUPPORTED)
                            }
                            // A blank camera mode falls back to the camera category, then to the
                            // empty string. For example, a mode of "  " with category "X" looks up
                            // filter "X".
                            val cameraMode = record.cameraMode?.takeUnless { it.isBlank() }
                                ?: record.cameraCategory
                                ?: ""
                            // Only raw-category filters are limited, and only to the modes in
                            // RAW_RELIGHT_MODES. Non-raw modes pass this step whatever their name.
                            if (CameraModeCatalog.findFilter(cameraMode).category == CameraCategory.Raw &&
                                !RelightEntryChecker.RAW_RELIGHT_MODES.contains(cameraMode)
                            ) {
                                return@check BlockedResult(BlockReason.UNSUPPORTED_CAMERA_MODE)
                            }
                            val sourceFile = File(originalPath)
                            val hasNegative = RelightEntryChecker.hasNegative(record)
                            // Unless the skip-face-detection preference is on, relight needs a
                            // cached face parse next to the original file. With the skip on, only
                            // the negative's presence and pending state decide.
                            if (!SharedPrefsCache.getBoolean(
                                    "ai.lm.cam_view",
                                    "magic.relight.skipFaceDetection.enabled",
                                    false,
                                )
                            ) {
                                // If the cache or its JSON is missing, no verdict can be given
                                // yet, so the result is NeedsFaceCheck and a background check
                                // starts below.
                                if (RelightPhotoFiles.readFaceParseCache(sourceFile.parentFile) == null) {
                                    return@check NeedsFaceCheck
                                }
                                val faceResult = RelightPhotoFiles.readFaceParseJson(sourceFile.parentFile)
                                    ?: return@check NeedsFaceCheck
                                when {
                                    // A parse without "success" set to true blocks with NO_FACE
                                    // even when a negative exists. The negative is consulted only
                                    // after a face was found.
                                    !faceResult.optBoolean("success", false) -> BlockedResult(BlockReason.NO_FACE)
                                    hasNegative -> FaceReady
                                    // A negative that is still being saved gets its own reason, so
                                    // the user sees a message other than the one for a negative
                                    // that was never made.
                                    ImageSaver.isNegativePending(recordId) -> BlockedResult(BlockReason.NEGATIVE_PENDING)
                                    else -> BlockedResult(BlockReason.MISSING_NEGATIVE)
                                }
                            } else if (!hasNegative) {
                                BlockedResult(
                                    if (ImageSaver.isNegativePending(recordId)) {
                                        BlockReason.NEGATIVE_PENDING
                                    } else {
                                        BlockReason.MISSING_NEGATIVE
                                    },
                                )
                            } else {
                                FaceReady
                            }
                        }
                        when (eligibility) {
                            FaceReady -> activity.openRelightForRecord(record)
                            NeedsFaceCheck -> {
                                // cachedLabel holds the record id of the face check in flight.
                                // Tapping the same record again only shows the wait toast and
                                // starts no second task.
                                if (activity.cachedLabel == recordId) {
                                    ToastUtils.showToast(
                                        activity,
                                        activity.getString(R.string.relight_face_detecting_wait),
                                        Toast.LENGTH_SHORT,
                                    )
                                } else {
                                    // pendingCount goes up once per started check and its new
                                    // value becomes this request's id. For example, the third
                                    // check started in this activity gets id 3, and the callback
                                    // carries that id with the activity and record.
                                    val requestId = ++activity.pendingCount
                                    activity.cachedLabel = recordId
                                    ToastUtils.showToast(
                                        activity,
                                        activity.getString(R.string.relight_face_analyzing),
                                        Toast.LENGTH_SHORT,
                                    )
                                    // This is the checker that was forced at the top of the
                                    // relight branch. It is handed to the precheck task on the
                                    // named thread pool.
                                    val checker = relightEntryChecker.value
                                    val onResult = CapturedRecordCallback(requestId, activity, record)
                                    val sourceFile = if (originalPath != null) File(originalPath) else null
                                    if (sourceFile == null) {
                                        // With no original path the callback is told FAILED at
                                        // once, on this thread, and no task is queued.
                                        onResult.invoke(RelightResult.FAILED)
                                    } else {
                                        ThreadPools.executeNamed(
                                            "polaroid.relight.shared.precheck",
                                            RelightPrecheckTask(checker, activity, sourceFile, record, onResult),
                                        )
                                    }
                                }
                            }
                            is BlockedResult -> {
                                // messages follow the declaration order of BlockReason
                                val messageRes = when (eligibility.reason.ordinal) {
                                    0 -> R.string.relight_missing_negative
                                    1 -> R.string.relight_imported_photo_unsupported
                                    2 -> R.string.relight_unsupported_photo
                                    3 -> R.string.relight_missing_negative
                                    4 -> R.string.relight_face_detecting_wait
                                    5 -> R.string.relight_no_face
                                    6 -> R.string.relight_face_detection_failed
                                    7 -> R.string.relight_unsupported_photo
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                // Every blocked reason ends in one short toast. No activity is
                                // opened for a blocked record.
                                ToastUtils.showToast(activity, activity.getString(messageRes), Toast.LENGTH_SHORT)
                            }
                        }
                    }
                }
                return Unit
            }
            12 -> {
                val activity = first as PolaroidRelightActivity
                val requestId = second as String?
                val result = arg as MobileRelightSyncResult
                val bridge = activity.webBridge
                // With no web bridge attached, the sync result is dropped. The request id and all
                // four result fields go through unchanged.
                if (bridge != null) {
                    bridge.postSyncResult(
                        requestId,
                        result.succeeded,
                        result.caseId,
                        result.message,
                        result.retryable,
                    )
                }
                return Unit
            }
            13 -> {
                val activity = first as PolaroidRelightActivity
                val callback = second as (RelightAnalyticsSnapshot?) -> Unit
                // A null snapshot keeps the earlier analyticsSnapshot. The callback receives that
                // kept value.
                val snapshot = (arg as RelightAnalyticsSnapshot?) ?: activity.analyticsSnapshot
                activity.analyticsSnapshot = snapshot
                callback.invoke(snapshot)
                return Unit
            }
            14 -> {
                val signal = first as RelightCancellationSignal
                val activity = second as PolaroidRelightActivity
                val progress = arg as DownloadProgress
                // Cancellation is checked once, here on the calling thread, before posting. The
                // posted work gets the signal, activity and progress, so it can check again on the
                // main thread.
                if (!signal.isCancelled()) {
                    ThreadPools.postToMain(f_2(signal, 19, activity, progress))
                }
                return Unit
            }
            15 -> {
                val finished = first as AtomicBoolean
                val activity = second as PolaroidRelightActivity
                val dialog = arg as Dialog
                // If the work has already finished by the time the dialog exists, the dialog is
                // dismissed at once. Otherwise the activity keeps it in mobileDataDialog to close
                // later.
                if (finished.get()) {
                    dialog.dismiss()
                } else {
                    activity.mobileDataDialog = dialog
                }
                return Unit
            }
            19 -> {
                val uri = first as Uri
                val onPageFinished = second as () -> Unit
                val context = arg as Context
                // A new WebView is built for each call, with JavaScript on and the shared
                // background colour. The client in mode 0 wraps onPageFinished.
                val view = WebView(context)
                view.setBackgroundColor(backgroundColor)
                view.settings.javaScriptEnabled = true
                view.webViewClient = CampaignWebViewClient(onPageFinished, 0)
                view.loadUrl(uri.toString())
                return view
            }
            20 -> {
                val text = first as AnnotatedString
                val callback = second as (AgreementPolicy) -> Unit
                val offset = arg as Int
                // Only the first annotation tagged "agreement_dialog_policy" at exactly the tapped
                // offset counts. Taps on plain text find none and do nothing.
                val range = text.getStringAnnotations("agreement_dialog_policy", offset, offset).firstOrNull()
                if (range != null) {
                    val item = range.item
                    if (item != null) {
                        // valueOf throws IllegalArgumentException if the annotation's item is not
                        // the exact name of an AgreementPolicy constant. Each matching constant is
                        // passed to the callback as is.
                        when (AgreementPolicy.valueOf(item)) {
                            AgreementPolicy.USER_AGREEMENT -> {
                                callback.invoke(AgreementPolicy.USER_AGREEMENT)
                            }
                            AgreementPolicy.PRIVACY_POLICY -> {
                                callback.invoke(AgreementPolicy.PRIVACY_POLICY)
                            }
                            AgreementPolicy.MINOR_INFORMATION_RULES -> {
                                callback.invoke(AgreementPolicy.MINOR_INFORMATION_RULES)
                            }
                        }
                    }
                }
                return Unit
            }
            21 -> {
                val currentCode = first as String?
                val onCodeChange = second as (String) -> Unit
                val rawValue = arg as String
                val digits = StringBuilder()
                // Character.isDigit keeps every Unicode decimal digit, not only ASCII 0-9. All
                // other characters are dropped.
                for (ch in rawValue) {
                    if (Character.isDigit(ch)) {
                        digits.append(ch)
                    }
                }
                // At most the first four digits are kept. For example, "a1b2-3456" becomes "1234".
                // Input with no digits becomes "".
                val code = digits.toString().take(4)
                // The change callback runs only when the cleaned code differs from the current
                // one, so typing a letter or a fifth digit does not repeat the update.
                if (code != currentCode) {
                    onCodeChange.invoke(code)
                }
                return Unit
            }
            22 -> {
                val onComplete = first as (String) -> Unit
                val codeState = second as MutableState<String>
                val nextCode = arg as String
                // Completion fires only on the step from fewer than four characters to exactly
                // four. "123" to "1234" fires once, while "1234" set again does not fire, and
                // neither does a shorter value.
                val wasComplete = codeState.value.length == 4
                // The state is written before onComplete runs, so the callback sees the new code
                // already stored.
                codeState.value = nextCode
                if (!wasComplete && nextCode.length == 4) {
                    onComplete.invoke(nextCode)
                }
                return Unit
            }
            23 -> {
                val owner = first as LifecycleOwner
                val state = second as MutableState<Any?>
                arg as DisposableEffectScope
                // The observer is built over the shared state and added to the owner's lifecycle.
                // The returned cleanup object carries the owner, observer and state as this
                // DisposableEffect's disposal result.
                val observer = PlayerLifecycleObserver(state, 1)
                owner.lifecycle.addObserver(observer)
                return DisposableCleanup(owner, 1, observer, state)
            }
            else -> {
                val activity = first as LumaQCampaignActivity
                val url = second as String
                val context = arg as Context
                // The view is stored on the activity before it is configured, so the activity
                // holds it even if bridge setup fails later.
                val view = WebView(context)
                activity.webView = view
                view.setBackgroundColor(-1)
                view.settings.javaScriptEnabled = true
                // DOM storage is on. File and content URLs are off, and mixed HTTP content is
                // never loaded on HTTPS pages.
                view.settings.domStorageEnabled = true
                view.settings.allowFileAccess = false
                view.settings.allowContentAccess = false
                view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                view.webChromeClient = WebTitleClient(activity)
                view.webViewClient = CampaignWebViewClient(activity, 1)
                // A new bridge is built for each view, and every outcome below stores it in
                // webViewBindings, even a failed install.
                val bridge = AnalyticsBridge(InsetsPaddingListener(10))
                // failures while reporting are ignored
                if (bridge.bridgeReady) {
                    // A bridge that reports ready but is tied to another view is logged as an
                    // installation failure. It is not reinstalled on this view.
                    if (bridge.webView !== view) {
                        try {
                            Tracer.log(BridgeSchemas.installSchema, EventAttributesSupplier("installation_failed", 6))
                        } catch (e: Throwable) {
                        }
                    }
                } else {
                    // Both WebView features are needed: a message listener and a document-start
                    // script. An exception while checking gives null, which is logged as
                    // installation_failed, not as unsupported.
                    val featuresSupported: Boolean? = try {
                        WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") &&
                            WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")
                    } catch (e: Throwable) {
                        null
                    }
                    when (featuresSupported) {
                        null -> {
                            try {
                                Tracer.log(BridgeSchemas.installSchema, EventAttributesSupplier("installation_failed", 6))
                            } catch (e: Throwable) {
                            }
                        }
                        // If the WebView lacks either feature, "unsupported_webview_feature" is
                        // logged and the page loads without the native analytics object.
                        false -> {
                            try {
                                Tracer.log(
                                    BridgeSchemas.installSchema,
                                    EventAttributesSupplier("unsupported_webview_feature", 6),
                                )
                            } catch (e: Throwable) {
                            }
                        }
                        true -> {
                            try {
                                val listener = CallbackDispatcher(bridge, 3)
                                val allowedOrigins = OriginWhitelist.allowedOrigins
                                // The listener is added before the script because the script posts
                                // to window.__lumaqCampaignAnalyticsV1, the object this listener
                                // exposes. Both are limited to the same allowed origins.
                                WebViewCompat.addWebMessageListener(
                                    view,
                                    "__lumaqCampaignAnalyticsV1",
                                    allowedOrigins,
                                    listener,
                                )
                                // The flag is set right after the listener succeeds, so the
                                // rollback below knows it must remove the listener.
                                bridge.scriptInstalled = true
                                // The script runs only in the top frame and only if
                                // LumaQNativeAnalytics is not defined yet. It defines that
                                // property as a frozen, non-writable, non-configurable object
                                // whose track method sends the payload as JSON and swallows any
                                // error.
                                val handler: ScriptHandler? = WebViewCompat.addDocumentStartJavaScript(
                                    view,
                                    "(() => {if (window.top !== window.self) return;if (Object.prototype.hasOwnProperty.call(window, 'LumaQNativeAnalytics')) return;const api = Object.freeze({track(payload) {try { window.__lumaqCampaignAnalyticsV1.postMessage(JSON.stringify(payload)); } catch (_) {}}});Object.defineProperty(window, 'LumaQNativeAnalytics', {value: api, writable: false, configurable: false, enumerable: false});})();",
                                    allowedOrigins,
                                )
                                // A null handler is turned into an exception so that it goes
                                // through the same rollback as any other install error.
                                if (handler == null) {
                                    throw IllegalStateException("Document-start script handler unavailable")
                                }
                                // The bridge is marked ready only after the listener and the
                                // script both succeed. Its handler and view are set first.
                                bridge.scriptHandler = handler
                                bridge.webView = view
                                bridge.bridgeReady = true
                            } catch (e: Throwable) {
                                // Rollback removes the listener only if it was added, then clears
                                // all four bridge fields. The bridge is left unready with no view.
                                if (bridge.scriptInstalled) {
                                    try {
                                        WebViewCompat.removeWebMessageListener(view, "__lumaqCampaignAnalyticsV1")
                                    } catch (removeError: Throwable) {
                                    }
                                }
                                bridge.bridgeReady = false
                                bridge.webView = null
                                bridge.scriptHandler = null
                                bridge.scriptInstalled = false
                                try {
                                    Tracer.log(
                                        BridgeSchemas.installSchema,
                                        EventAttributesSupplier("installation_failed", 6),
                                    )
                                } catch (logError: Throwable) {
                                }
                            }
                        }
                    }
                }
                // Kept whether or not the bridge installed, so the activity can look up this
                // view's bridge later.
                activity.webViewBindings.put(view, bridge)
                // Only URLs that isAllowedAppUrl accepts are loaded. Any other URL goes to
                // onLoadFailed, and the blank view is still returned.
                if (isAllowedAppUrl(url)) {
                    view.loadUrl(url)
                } else {
                    activity.onLoadFailed(url)
                }
                return view
            }
        }
    }
}
