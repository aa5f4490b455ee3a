/*
 * Packs many small no-argument actions into one function object. Each instance captures two
 * untyped values and an integer selector, and invoke casts the two values to the types that
 * selector expects, then runs the matching branch. The secondary constructors fix the selector for
 * two of the cases, so callers only pass the values. Every branch returns Unit except selector 4,
 * which returns true, and selector 27, which returns a raw response body.
 */
package androidx.compose.runtime

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQOtpLoginActivity
import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraLegalPoliciesResponse
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.album2.AssetSelector
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera3.DeferredValueSupplier
import app.camera3.CameraActionRunnable
import app.camera3.CameraCaptureCallback
import app.camera3.FirstCaptureTask

import com.google.gson.JsonObject
import app.ui.common.PolaroidPhotoAction
import app.relight.debug.CacheCategory
import app.relight.debug.CameraApiClients
import app.relight.debug.JsonContent
import app.relight.debug.LoginConflictCodeState
import app.relight.debug.MarkerInterface
import app.relight.debug.RuntimeEnvironment
import app.filter.ManualSavePromptStore
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.filter.SavePromptPolicy
import app.gesture.ViewMode
import app.image.DispatchingRefFunction
import kotlin.jvm.internal.FunctionReferenceImpl
import app.model2.ExperimentDebugSnapshot
import app.camera6.PanelState
import app.camera6.PanelState2
import app.lumaq.support.LumaUtils
import app.update.InternalApkUpdate
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils

/** Runs one of several small actions, selected by [a], on the captured values [b] and [c]. */
class d_2(
    @JvmField val b: Any?,
    @JvmField val c: Any?,
    @JvmField val a: Int
) : () -> Any? {

    /**
     * Binds selector 17. The category and state are captured so the cancel branch can pick its
     * analytics event and clear the state.
     */
    constructor(context: Context, b: CacheCategory, c: MutableState<*>) : this(b, c, 17)

    /**
     * Binds selector 26 with the listener function, so invoking the result removes that same
     * listener from the selector's listeners.
     */
    constructor(b: AssetSelector, function: Function1<*, *>) : this(b, function as FunctionReferenceImpl, 26)

    /**
     * Each branch first casts b and c to the types it needs. If a cast does not match, a
     * ClassCastException is thrown and the action does not run.
     */
    override fun invoke(): Any? = when (a) {
        3 -> { b as PolaroidRecordStore; c as String
            b.applyDerivedDatabaseRecoveryState(c)
            Unit
        }
        4 -> { b as String?; c as DispatchingRefFunction
            // A null string skips the call, but the branch still yields true.
            b?.let { c.invoke(it) }
            true
        }
        5 -> run {
            b as CameraCaptureActivity; c as FirstCaptureTask
            AnalyticsTracker.track(AnalyticsEvent.AUTO_SAVE_ALBUM_CLICK)
            b.closePopups()
            // The storage permission is checked only below Android Q. On Q and later, auto-save is
            // enabled directly without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(b, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                // If the permission request was already handled, auto-save is turned off and an
                // options dialog with cancel and authorize choices is shown instead of asking
                // again.
                if (LumaUtils.isAlbumPermissionHandled()) {
                    b.autoSavePending = false
                    LumaUtils.setSaveToAlbumEnabled(false)
                    LumaUtils.showOptionsDialog(b, b.getString(R.string.settings_album_permission_title), b.getString(R.string.settings_album_permission_message), b.getString(R.string.common_cancel), b.getString(R.string.permission_go_authorize), androidx.compose.runtime.tooling.DispatchSupplier(29), CameraCaptureCallback(b, 2))
                } else {
                    // The capture task is kept on the activity so it can run after the permission
                    // result. The two runnables are the callbacks given to the request.
                    b.pendingAutoSaveTask = c
                    b.storagePermissionRequester.request(CameraActionRunnable(b, 15), CameraActionRunnable(b, 16))
                }
            } else {
                LumaUtils.setSaveToAlbumEnabled(true)
                b.autoSavePending = false
                // No permission is needed on this path, so the capture task runs at once.
                c.run()
            }
            Unit
        }
        6 -> run {
            b as CameraCaptureActivity; c as String
            AnalyticsTracker.track(AnalyticsEvent.CAMERA_AUTHORIZE_RETAIN_GO_CLICK)
            b.retryPermission(c)
            Unit
        }
        7 -> run {
            b as CapturedImageListActivity; c as PolaroidRecord
            // Deletion only applies in large view to the shown record. The deleteInProgress flag
            // blocks a second delete while one runs in the background.
            if (b.displayMode == ViewMode.LARGE && b.largePhotoId == c.id && !b.deleteInProgress) {
                // The flag is set before the task is queued on the named pool, so a repeated call
                // is already rejected while the delete runs.
                b.deleteInProgress = true
                b.updateSelectionUi()
                ThreadPools.executeNamed("lumaq.polaroid.album.delete", app.camera3.DispatchTask(b, c, 6))
            }
            Unit
        }
        8 -> run {
            b as PolaroidPhotoPreviewActivity; c as PolaroidRecord
            AnalyticsTracker.trackWithParams(AnalyticsEvent.PHOTO_DELETE_CLICK, PolaroidPhotoPreviewActivity.analyticsProperties(c))
            val targetRecordId = c.id
            val records = b.records
            // The record is looked up by id. If it is no longer in the list, indexOfFirst gives
            // -1, getOrNull returns null and nothing is deleted.
            val targetIndex = records.indexOfFirst { it.id == targetRecordId }
            val targetRecord = records.getOrNull(targetIndex)
            if (targetRecord != null) {
                val recordId = targetRecord.id
                b.recordStore!!.deleteRecord(recordId)
                LumaUtils.getRegistryForContext(b).cancelForRecord(recordId)
                records.removeAt(targetIndex)
                // Deleting the last remaining record closes the preview.
                if (records.isEmpty()) {
                    b.finish()
                } else {
                    // The position stays the same, so it now shows the following record, clamped
                    // to the new last index. For example, deleting index 4 of 5 records leaves 4
                    // records, so the index becomes 3.
                    b.currentIndex = targetIndex.coerceAtMost(records.size - 1)
                    b.initialRecordId = records[b.currentIndex].id
                    b.refreshCurrentPage()
                }
            }
            Unit
        }
        9 -> run {
            b as PolaroidRelightActivity; c as WebView
            c.apply {
                // The reveal timeout is removed first so it cannot run against the destroyed
                // WebView.
                removeCallbacks(b.revealTimeoutTask)
                stopLoading()
                removeJavascriptInterface("EllaLinNativeHost")
                // The chrome client is cleared and the view client is replaced by a plain one, so
                // later page events no longer reach the clients set before.
                webChromeClient = null
                webViewClient = WebViewClient()
                clearHistory()
                (parent as? ViewGroup)?.removeView(this)
                removeAllViews()
                destroy()
            }
            Unit
        }
        10 -> run {
            b as AppCompatActivity; c as () -> Boolean
            if (!c.invoke() || b.isFinishing || b.isDestroyed ||
                !b.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) return@run
            val now = System.currentTimeMillis()
            // The state is read under the store's lock, so this read is consistent with the record
            // step below.
            val shouldShow = synchronized(ManualSavePromptStore) {
                val state = ManualSavePromptStore.loadState()
                SavePromptPolicy.shouldPrompt(state, ManualSavePromptStore.formatDayKey(now), LumaUtils.isSaveToAlbumEnabled())
            }
            // The same guard is repeated after the policy check. A change in the caller's
            // condition or in the activity state during the read still cancels the prompt.
            if (!shouldShow || !c.invoke() || b.isFinishing || b.isDestroyed ||
                !b.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) return@run
            // A fresh timestamp is taken for the record step, and the policy is evaluated again
            // with it inside the lock.
            val shouldRecord = System.currentTimeMillis()
            // The prompt is recorded and shown only when enough time passed since it was last shown
            val shouldRecordSuccess = synchronized(ManualSavePromptStore) {
                val state = ManualSavePromptStore.loadState()
                val shouldShow = SavePromptPolicy.shouldPrompt(state, ManualSavePromptStore.formatDayKey(shouldRecord), LumaUtils.isSaveToAlbumEnabled())
                // The check and the save share one lock, so two callers cannot both record a
                // showing. A last prompt time of 0 or less passes at once. Otherwise the clock must
                // not be earlier than it. Saving also clears the pending prompt.
                shouldShow && ((state.lastPromptAtMillis > 0L && shouldRecord >= state.lastPromptAtMillis && shouldRecord - state.lastPromptAtMillis >= SavePromptPolicy.PROMPT_COOLDOWN_MILLIS) || state.lastPromptAtMillis <= 0L).also { if (it) ManualSavePromptStore.saveState(state.copy(pendingPromptAtMillis = 0L, lastPromptAtMillis = shouldRecord)) }
            }
            if (!shouldRecordSuccess) return@run
            LumaUtils.showOptionsDialog(b, b.getString(R.string.first_capture_album_prompt_title), b.getString(R.string.first_capture_album_prompt_message), b.getString(R.string.first_capture_album_prompt_decline), b.getString(R.string.first_capture_album_prompt_accept), DeferredValueSupplier(b, 8), DeferredValueSupplier(b, 9), null, null, b.getString(R.string.polaroid_manual_save_album_prompt_never_remind), DeferredValueSupplier(b, 10))
            AnalyticsTracker.track(AnalyticsEvent.SANDBOX_AUTO_SAVE_ALBUM_VIEW)
            Unit
        }
        11 -> { b as (Any?) -> Unit; c as PolaroidPhotoAction
            b.invoke(c.id)
        }
        15 -> { b as (Any?, Any?) -> Unit; c as ExperimentDebugSnapshot
            // Only the experiment id is passed, and the second argument is always null here.
            b(c.experimentId, null)
        }
        16 -> { b as (CameraLegalPoliciesResponse.Policy) -> Unit; c as CameraLegalPoliciesResponse.Policy
            b(c)
        }
        17 -> run {
            b as CacheCategory; c as MutableState<Any?>
            // APP_ALBUM logs the clear-all-photos cancel event. Every other category logs the
            // temp-files cancel event.
            AnalyticsTracker.track(
                if (b == CacheCategory.APP_ALBUM) AnalyticsEvent.CLEAR_ALL_PHOTOS_CANCEL_CLICK
                else AnalyticsEvent.CLEAR_TEMP_FILES_CANCEL_CLICK
            )
            c.value = null
        }
        18 -> run {
            b as ManagedActivityResultLauncher<PickVisualMediaRequest, *>; c as MutableState<List<*>>
            // The image picker launches only while fewer than 9 items are held. At 9 or more, the
            // action does nothing.
            if (c.value.size < 9) {
                b.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }
        19 -> { b as (MarkerInterface) -> Unit; c as MarkerInterface
            b.invoke(c)
        }
        20 -> run {
            b as String?; c as (String) -> Unit
            // A null string skips the callback.
            b?.let { c.invoke(it) }
            Unit
        }
        21 -> run {
            b as LumaQOtpLoginActivity; c as LoginConflictCodeState
            // The conflict dialog is dismissed before verification is retried with the second
            // argument set to true.
            b.conflictDialog.value = null
            b.verifyCode(c.code, true)
            Unit
        }
        22 -> { b as () -> Unit; c as MutableIntState
            // The counter is raised before the callback runs, so the callback already sees the new
            // value.
            c.intValue += 1
            b.invoke()
        }
        23 -> { b as (String) -> Unit; c as MutableState<String>
            // Blank input is ignored; otherwise surrounding whitespace is trimmed. For example, "
            // abc " sends "abc", while "   " sends nothing.
            if (c.value.isNotBlank()) b.invoke(c.value.trim())
            Unit
        }
        24 -> { b as Context
            // The state's current value must hold a JsonContent. Its text is copied as plain text
            // under the label sandbox-json.
            val content = (c as MutableState<*>).value as JsonContent
            val clipboard = b.getSystemService("clipboard") as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("sandbox-json", content.text))
        }
        25 -> run {
            b as CameraCaptureActivity; c as InternalApkUpdate
            // ActivityNotFoundException is caught first because it is a RuntimeException subclass.
            // Any other runtime failure while starting the view intent gets the same toast, with a
            // different log message.
            try {
                b.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(c.apkUrl)))
            } catch (error: ActivityNotFoundException) {
                Logger.log(Log.WARN, "InternalApkUpdateChecker", "openDownloadUrl: no activity can open ${c.apkUrl}", error)
                ToastUtils.showToast(b, b.getString(R.string.common_open_failed), 0)
            } catch (error: RuntimeException) {
                Logger.log(Log.WARN, "InternalApkUpdateChecker", "openDownloadUrl: failed to open ${c.apkUrl}", error)
                ToastUtils.showToast(b, b.getString(R.string.common_open_failed), 0)
            }
            Unit
        }
        26 -> { b as AssetSelector
            // The listener is removed by equality with the function captured in c.
            b.listeners.remove(c as (app.album2.SelectionSnapshot) -> Unit)
            Unit
        }
        // The client is chosen for the given environment. Only the raw body of the response is
        // returned, not the parsed JsonObject.
        27 -> CameraApiClients.clientForEnvironment(b as Context, c as RuntimeEnvironment)
            .executeEnvelopeWithRawBody(CameraApiEndpoints.playMaterials(), JsonObject::class.java)
            .rawBody
        else -> run {
            // Selectors with no branch of their own, such as 0 to 2 and 12 to 14, reach this
            // branch and must pass these casts.
            b as app.camera6.CameraModeSheetController
            b.pendingAction = c as () -> Unit
            // The action is stored before the state is read. With ordinal 0 it is taken, cleared
            // and run, so it runs once. With 1 or 2 the sheet is hidden and the action stays
            // pending. With 3 it stays pending unchanged.
            when ((b.presentationState.b_4 as PanelState2).ordinal) {
                0 -> b.pendingAction?.also { b.pendingAction = null }?.invoke()
                1, 2 -> b.hide()
                3 -> {}
                else -> throw NoWhenBranchMatchedException()
            }
            Unit
        }
    }
}
