/*
 * Handles the relight screen's taps, and the integer action chooses among save, loading cancel,
 * error retry, back, and two debug pickers that browse the app's external photo directory. Each
 * branch reads and writes flags on PolaroidRelightActivity and calls updateViewState after
 * changing them. Save sends requestSave through the web bridge and routes the Boolean dispatch
 * result to RelightCallback action 3, which undoes the save flag on failure. Both pickers walk the
 * canonical root and keep at most 1000 subdirectories or JSON files, sorted case-insensitively by
 * relative path. The chosen entry goes to DebugPresetClickListener.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.app.AlertDialog
import android.os.SystemClock
import android.view.View
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.relight.RelightPhotoFiles
import app.util.Logger
import app.util.ToastUtils
import java.io.File

class RelightClickListener(
    private val activity: PolaroidRelightActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            // Save runs only when a web view exists, no close is pending and no save is running,
            // so a second tap during a save does nothing.
            0 -> if (activity.webView != null && !activity.closeRequested && !activity.saveInProgress) {
            // The page must be in GENERATED status with its first relight ready; otherwise the tap
            // is logged and dropped without changing any flag.
            if (activity.status != DownloadState.GENERATED || !activity.firstRelightReady) {
                Logger.warn(
                    "PolaroidRelight",
                    "ignore native save before relight web ready, status=${activity.status}, " +
                        "firstReady=${activity.firstRelightReady}"
                )
                return
            }
            // saveInProgress is set before updateViewState so the view shows the busy state, and
            // saveReported is cleared for this new attempt.
            activity.saveInProgress = true
            activity.relightUiLocked = false
            activity.saveReported = false
            activity.updateViewState()
            // Remember the edit state that is being saved.
            val snapshot = activity.analyticsSnapshot
            activity.savedEditState = snapshot
            // The same snapshot supplies the strength and angle recorded with the click event.
            activity.trackEvent(
                AnalyticsEvent.RELIGHTING_SAVE_CLICK,
                AnalyticsTracker.buildProperties(
                    "strength",
                    snapshot.strength,
                    "angle",
                    snapshot.angle,
                    "strategy_type",
                    activity.strategyType
                )
            )
            val bridge = activity.webBridge
            // Without a bridge the save is undone at once, following the same steps as a failed
            // dispatch in RelightCallback action 3 but with a different reason string.
            if (bridge == null) {
                activity.saveInProgress = false
                activity.updateViewState()
                activity.reportSaveResult("bridge_failed", "save_bridge_unavailable", false)
                ToastUtils.showToast(activity, activity.getString(R.string.relight_save_failed), 0)
                return
            }
            // RelightCallback action 3 acts only on a false result, which clears saveInProgress
            // and reports the failure.
            bridge.callWebMethod(
                "requestSave",
                onResult = RelightCallback(
                    activity,
                    3
                )
            )
        }

            1 -> {
                // elapsed_ms is the time since loadingStartedAtMs, clamped at 0, and is 0 when no
                // start time is recorded. For example, a start at 5000 and a current time of 7300
                // give 2300.
                activity.trackEvent(
                    AnalyticsEvent.RELIGHTING_LOADING_CANCEL_CLICK,
                    AnalyticsTracker.buildProperties(
                        "task_id",
                        activity.taskId,
                        "current_stage",
                        activity.currentStageName(),
                        "elapsed_ms",
                        if (activity.loadingStartedAtMs > 0L) {
                            (SystemClock.elapsedRealtime() - activity.loadingStartedAtMs).coerceAtLeast(0L)
                        } else {
                            0L
                        }
                    )
                )
                // The cancel is tracked and reported first; only then is the relight work
                // cancelled and the activity finished.
                activity.reportTaskResult(
                    "cancelled",
                    activity.currentStageName(),
                    "user_cancelled",
                    "loading_cancel"
                )
                activity.cancelRelightWork("user_cancel")
                activity.finish()
            }

            // Retry is accepted only in ERROR status with the retry action visible; any other tap
            // is logged and ignored.
            2 -> if (activity.status == DownloadState.ERROR && activity.retryVisible) {
            // Without a photo directory or a positive material id, the retry returns silently and
            // leaves all state untouched.
            val dir = activity.photoDir ?: return
            val id = activity.materialDbId.takeIf { it > 0 } ?: return
            // The old signal is cancelled and replaced before the pipeline restarts, so the new
            // run starts with a fresh, uncancelled signal.
            activity.cancelSignal.cancel("user_retry")
            activity.cancelSignal = RelightCancellationSignal()
            activity.recoverable = false
            // Clearing retryVisible before the restart hides the retry action and sends repeat
            // taps into the ignore branch.
            activity.retryVisible = false
            activity.updateViewState()
            Logger.info("PolaroidRelight", "loading retry accepted: retryActionVisible=false")
            activity.startRelightPipeline(dir, id, true)
        } else {
            Logger.warn(
                "PolaroidRelight",
                "ignore loading retry: status=${activity.status}, retryable=${activity.retryVisible}"
            )
        }

            3 -> {
                // The native back button passes no dirty flag, unlike the web-driven paths in
                // RelightCallback.
                activity.handleBack("native", null)
            }

            4 -> {
                val dir = RelightPhotoFiles.getExternalPhotoDir(activity)
                    ?: run {
                        ToastUtils.showToast(activity, "无法访问应用外部文件目录", 0)
                        return
                    }
                // The canonical root serves as the prefix that keeps the walk inside it; a null or
                // non-directory root produces an empty list.
                val root = RelightPhotoFiles.canonicalOrNull(dir)
                val dirs =
                    if (root == null || !root.isDirectory) {
                        emptyList()
                    } else {
                        // Any exception during the walk, such as an IOException from
                        // canonicalPath, produces an empty list instead of propagating.
                        runCatching {
                            // onEnter skips directories whose name contains control characters or
                            // whose canonical path falls outside the root. The root passes its own
                            // check and the directory filter, so it appears in the list.
                            // take(1000) caps the list in walk order before sorting, so
                            // directories past the first 1000 are never offered.
                            root.walkTopDown()
                                .onEnter { file ->
                                    file.name.none { it.isISOControl() } &&
                                        file.canonicalPath.startsWith(root.path)
                                }
                                .filter { it.isDirectory }
                                .take(
                                    1000
                                )
                                .mapNotNull { it.canonicalFile }
                                .distinctBy { it.absolutePath }
                                .sortedWith(
                                    Comparator<File> { a, b ->
                                        RelightPhotoFiles.relativePathOf(root, a)
                                            .lowercase().compareTo(
                                                RelightPhotoFiles.relativePathOf(
                                                    root,
                                                    b
                                                ).lowercase()
                                            )
                                    }
                                )
                                .toList()
                        }.getOrDefault(emptyList())
                    }
                if (dirs.isEmpty()) {
                    ToastUtils.showToast(activity, "没有可选择的素材目录", 0)
                    return
                }
                // Labels are made relative to dir, not the canonical root; each dialog item index
                // maps to the same position in dirs.
                val labels = dirs.map { RelightPhotoFiles.relativePathOf(dir, it) }.toTypedArray()

                AlertDialog.Builder(activity)
                    .setTitle("选择素材目录")
                    .setItems(
                        labels
                    , DebugPresetClickListener(activity,dir,dirs))
                    .setNegativeButton("取消",null)
                    .show()
            }

            else -> {
                // This is the same bounded walk as the directory picker, but it keeps regular
                // files whose extension is json in any case, for example preset.JSON.
                val dir = RelightPhotoFiles.getExternalPhotoDir(activity)
                    ?: run {
                        ToastUtils.showToast(activity, "无法访问应用外部文件目录", 0)
                        return
                    }
                val root = RelightPhotoFiles.canonicalOrNull(dir)
                val files =
                    if (root == null || !root.isDirectory) {
                        emptyList()
                    } else {
                        runCatching {
                            root.walkTopDown()
                                .onEnter { file ->
                                    file.name.none { it.isISOControl() } &&
                                        file.canonicalPath.startsWith(root.path)
                                }
                                .filter {
                                    it.isFile && it.extension.equals(
                                        "json",
                                        ignoreCase = true
                                    )
                                }
                                .take(
                                    1000
                                )
                                .mapNotNull { it.canonicalFile }
                                .filter {
                                    // onEnter screens only directories, so each file's canonical
                                    // path is checked against the root prefix again. This drops
                                    // files that resolve outside the root.
                                    it.path.startsWith(root.path)
                                }
                                .distinctBy { it.absolutePath }
                                .sortedWith(
                                    Comparator<File> { a, b ->
                                        RelightPhotoFiles.relativePathOf(root, a)
                                            .lowercase()
                                            .compareTo(
                                                RelightPhotoFiles.relativePathOf(
                                                    root,
                                                    b
                                                ).lowercase()
                                            )
                                    }
                                )
                                .toList()
                        }.getOrDefault(emptyList())
                    }
                // When no preset file is found, a toast is shown and no dialog opens.
                if (files.isEmpty()) {
                    ToastUtils.showToast(activity, "没有可选择的 JSON 预设文件", 0)
                    return
                }
                val labels = files.map { RelightPhotoFiles.relativePathOf(dir, it) }.toTypedArray()
                // Item indexes map to the same positions in files, and the negative button only
                // closes the dialog.
                AlertDialog.Builder(activity)
                    .setTitle("选择预设文件")
                    .setItems(
                        labels
                    ,
                        DebugPresetClickListener(dir,files,activity)
                    )
                    .setNegativeButton("取消",null)
                    .show()
            }
        }
    }
}
