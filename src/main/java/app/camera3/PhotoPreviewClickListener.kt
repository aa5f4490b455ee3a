/*
 * Routes taps on the photo preview screen by an action code fixed at construction, so one listener
 * class serves several buttons of PolaroidPhotoPreviewActivity. Every branch except the closing
 * one first checks that the photo pager is not scrolling. It then resolves the shown record
 * through the activity's lookup and relights, shares, saves, compares, deletes or edits the
 * watermark for it. The relight branch is the involved one: it sends analytics, checks a feature
 * gate, then follows the record's precheck state. That state leads it to start a face precheck,
 * ask the user to wait, open the relight screen or show why relighting is blocked.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.PolaroidShareSaveToAlbumActivity
import ai.ellalin.lumaq.PolaroidWatermarkEditActivity
import ai.ellalin.lumaq.R
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.album2.CameraUtils
import app.imaging.ImageUtils
import app.lumaq.support.LumaUtils
import app.relight.FeatureState
import app.relight.RelightFeatureGate
import app.relight.RelightPhotoFiles
import app.util.Logger
import app.util.ToastUtils
import preview.PrecheckPassed
import preview.PrecheckStart
import preview.PrecheckState
import preview.PrecheckWaiting
import java.io.File
import java.util.UUID

/**
 * The action code selects the branch in onClick: 0 shares, 1 deletes, 2 edits the watermark, 3
 * relights, 4 saves to the album and 5 toggles compare. Every other value finishes the activity,
 * and the activity's state is both read and changed from here.
 */
class PhotoPreviewClickListener(
    @JvmField val action: Int,
    @JvmField val activity: PolaroidPhotoPreviewActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            3 -> {
                // This per-record counter map belongs to the activity and is shared with it; only
                // the PrecheckStart and PrecheckWaiting outcomes increment it.
                val attemptCounts = activity.pendingRemovals
                // While the pager is scrolling the tap is dropped entirely: no analytics, no
                // toast, no navigation.
                if (activity.photoPager.isScrollIdle()) {
                    // Start time on the monotonic clock, used for the since_click durations logged
                    // on the passed and blocked outcomes.
                    val clickStartedAtMs = SystemClock.elapsedRealtime()
                    val recordLookup = activity.lazyDelegate.value
                    // With no current record the handler returns before any analytics. If the id
                    // exists but the lookup finds nothing, flow continues with a null record,
                    // which the gate and the no_record path below handle.
                    val currentRecordId = activity.currentRecord()?.id ?: return
                    val record = recordLookup.findRecord(currentRecordId)
                    if (record != null) {
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.PHOTO_RELIGHTING_CLICK,
                            PolaroidPhotoPreviewActivity.analyticsProperties(record)
                        )
                        val photoDirectory = record.photoDirectoryPath?.let(::File)
                        // Counts as having a face if the face-parse JSON in the photo folder says
                        // success is true, or failing that if the activity's cached precheck state
                        // for this id is FACE_FOUND. A missing folder or JSON falls back to the
                        // cached state.
                        val hasFace = photoDirectory
                            ?.let(RelightPhotoFiles::readFaceParseJson)
                            ?.optBoolean("success", false) == true ||
                            activity.relightStates[record.id] == PrecheckState.FACE_FOUND
                        // Device properties are merged with the record flags below. has_normal_map
                        // is true only when the folder exists and normal.png in it is non-empty.
                        val deviceProperties = CameraUtils.buildDeviceProperties(activity, photoDirectory)
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.RELIGHTING_ENTRY_CLICK,
                            deviceProperties.mergeEventProperties(
                                AnalyticsTracker.buildProperties(
                                    "photo_id",
                                    record.id,
                                    "has_saved_relighting",
                                    PolaroidPhotoPreviewActivity.hasRelightOutput(record),
                                    "has_face",
                                    hasFace,
                                    "has_normal_map",
                                    photoDirectory != null &&
                                        PolaroidPhotoPreviewActivity.isNonEmptyFile(File(photoDirectory, "normal.png"))
                                )
                            )
                        )
                    }
                    // The gate is checked after both click events are sent, so taps are counted
                    // even when relighting is off. The entry result is tracked only when a record
                    // was found, but the check result is reported either way.
                    if (RelightFeatureGate.featureState != FeatureState.ENABLED) {
                        Logger.info("PolaroidPhotoPreview", "relight entry perf ignored: reason=feature_disabled")
                        record?.let { targetRecord -> PolaroidPhotoPreviewActivity.trackRelightEntryResult(targetRecord, "fail", "feature_disabled") }
                        activity.trackRelightCheckResult(activity.currentRecord(), "system_error", "feature_disabled")
                    } else {
                        // Reaching here with a null record means the current id was not found by
                        // the lookup; this is reported as a system error and the user sees a
                        // toast.
                        if (record == null) {
                            Logger.info("PolaroidPhotoPreview", "relight entry perf ignored: reason=no_record")
                            activity.trackRelightCheckResult(activity.currentRecord(), "system_error", "no_record")
                            ToastUtils.showToast(activity, activity.getString(R.string.relight_missing_negative), Toast.LENGTH_SHORT)
                        } else {
                            val dbId = record.dbId
                            val recordId = record.id
                            // The record's precheck availability selects one of four outcomes;
                            // only PrecheckPassed leaves this screen.
                            when (val faceStatus = activity.relightAvailability(record)) {
                                PrecheckStart -> {
                                    // Example: a first tap on a record with no precheck sets its
                                    // count to 1 and starts one. If the next tap sees
                                    // PrecheckWaiting, the count becomes 2.
                                    val attemptCount = (attemptCounts[recordId] ?: 0) + 1
                                    attemptCounts[recordId] = attemptCount
                                    Logger.info(
                                        "PolaroidPhotoPreview",
                                        "relight entry starts face precheck: recordId=${recordId}, dbId=${dbId}"
                                    )
                                    // The precheck result is not awaited here; a later tap reads
                                    // the record's availability again.
                                    activity.startRelightPrecheck(record)
                                }

                                PrecheckWaiting -> {
                                    val attemptCount = (attemptCounts[recordId] ?: 0) + 1
                                    attemptCounts[recordId] = attemptCount
                                    Logger.info(
                                        "PolaroidPhotoPreview",
                                        "relight entry ignored: reason=precheck_checking, recordId=${recordId}, dbId=${dbId}"
                                    )
                                    ToastUtils.showToast(activity, activity.getString(R.string.relight_face_detecting_wait), Toast.LENGTH_SHORT)
                                }

                                PrecheckPassed -> {
                                    val photoDirectoryPath = record.photoDirectoryPath
                                    // If the passed record has no photo folder path, this outcome
                                    // does nothing at all: no tracking, no toast, no navigation.
                                    if (photoDirectoryPath != null) {
                                        val directory = File(photoDirectoryPath)
                                        // Pending results for this id and the check result are
                                        // reported before the relight screen is started.
                                        activity.reportPendingRelightResults(recordId, "success", "available")
                                        activity.trackRelightCheckResult(activity.currentRecord(), "success", "available")
                                        val sinceClickMs = SystemClock.elapsedRealtime() - clickStartedAtMs
                                        Logger.info(
                                            "PolaroidPhotoPreview",
                                            "relight entry perf start_activity: since_click=${sinceClickMs}ms, recordId=${recordId}, dbId=${dbId}, photoDir=${directory.absolutePath}"
                                        )
                                        try {
                                            // The relight screen receives the folder, both ids,
                                            // and whether a saved relight output already exists
                                            // (the re-edit flag). Each launch also gets a fresh
                                            // random task id, so every entry carries a distinct
                                            // identifier.
                                            activity.startActivity(
                                                Intent(activity, PolaroidRelightActivity::class.java).apply {
                                                    putExtra("ai.ellalin.lumaq.extra.PHOTO_DIR", directory.absolutePath)
                                                    putExtra("ai.ellalin.lumaq.extra.RECORD_DB_ID", dbId)
                                                    putExtra("ai.ellalin.lumaq.extra.PHOTO_ID", recordId)
                                                    putExtra("ai.ellalin.lumaq.extra.IS_RE_EDIT", PolaroidPhotoPreviewActivity.hasRelightOutput(record))
                                                    putExtra("ai.ellalin.lumaq.extra.RELIGHT_TASK_ID", UUID.randomUUID().toString())
                                                }
                                            )
                                            PolaroidPhotoPreviewActivity.trackRelightEntryResult(record, "success", "")
                                        } catch (error: RuntimeException) {
                                            // A launch failure is recorded as
                                            // fail/start_activity_failed and then rethrown, so the
                                            // error still propagates to the caller.
                                            PolaroidPhotoPreviewActivity.trackRelightEntryResult(record, "fail", "start_activity_failed")
                                            throw error
                                        }
                                    }
                                }

                                is BlockedState -> {
                                    // The blocked state supplies both the reason string used in
                                    // every report and the string resource shown in the toast.
                                    val reason = faceStatus.reason
                                    activity.reportPendingRelightResults(recordId, "blocked", reason)
                                    activity.trackRelightCheckResult(activity.currentRecord(), "blocked", reason)
                                    PolaroidPhotoPreviewActivity.trackRelightEntryResult(record, "fail", reason)
                                    val sinceClickMs = SystemClock.elapsedRealtime() - clickStartedAtMs
                                    Logger.info(
                                        "PolaroidPhotoPreview",
                                        "relight entry perf ignored: reason=${reason}, since_click=${sinceClickMs}ms, recordId=${recordId}, dbId=${dbId}"
                                    )
                                    ToastUtils.showToast(activity, activity.getString(faceStatus.messageRes), Toast.LENGTH_SHORT)
                                }
                            }
                        }
                    }
                }
            }
            // Share copies nothing itself: the record's resolved file goes through
            // prepareShareFile and is then exposed as a content URI under the package's
            // fileprovider authority. Any exception along the way is logged and shown as a
            // share-failed toast.
            0 -> {
                if (activity.photoPager.isScrollIdle()) {
                    activity.lazyDelegate.value.findRecord(activity.currentRecord()?.id ?: return)?.let { record ->
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.PHOTO_SHARE_CLICK,
                            PolaroidPhotoPreviewActivity.analyticsProperties(record)
                        )
                        try {
                            val shareFile = ImageUtils.prepareShareFile(
                                activity = activity,
                                record = record,
                                sourceFile = record.resolveFile()
                            )
                            val shareUri = FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.fileprovider",
                                shareFile
                            )
                            /**
                             * The share intent is wrapped in a system chooser titled with the
                             * share string, so the user picks the target app.
                             */
                            activity.startActivity(
                                Intent.createChooser(
                                    LumaUtils.buildShareIntent(activity, arrayListOf(shareUri)),
                                    activity.getString(R.string.polaroid_share)
                                )
                            )
                        } catch (error: Exception) {
                            Logger.error("PolaroidPhotoPreview", "shareCurrentImage failed.", error)
                            ToastUtils.showToast(activity, activity.getString(R.string.polaroid_share_failed), Toast.LENGTH_SHORT)
                        }
                    }
                }
            }
            4 -> {
                PolaroidPhotoPreviewActivity.RELIGHT_CAMERA_MODES
                // This click event is tracked before the pager check, so save taps are counted
                // even when dropped during a scroll.
                AnalyticsTracker.track(AnalyticsEvent.PHOTO_SAVE_ALBUM_CLICK)
                if (activity.photoPager.isScrollIdle()) {
                    activity.lazyDelegate.value.findRecord(activity.currentRecord()?.id ?: return)?.let { record ->
                        try {
                            val shareFile = ImageUtils.prepareShareFile(
                                activity = activity,
                                record = record,
                                sourceFile = record.resolveFile()
                            )
                            val shareUri = FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.fileprovider",
                                shareFile
                            )
                            val shareIntent = LumaUtils.buildShareIntent(activity, arrayListOf(shareUri))
                            /**
                             * The share intent is copied and pointed explicitly at the
                             * save-to-album screen, keeping its URI and extras and adding the
                             * manual save prompt flag, instead of going through a chooser.
                             */
                            activity.startActivity(
                                Intent(shareIntent).setClass(
                                    activity,
                                    PolaroidShareSaveToAlbumActivity::class.java
                                ).putExtra("ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED", true)
                            )
                        } catch (error: Exception) {
                            Logger.error("PolaroidPhotoPreview", "saveCurrentImage failed.", error)
                            ToastUtils.showToast(activity, activity.getString(R.string.polaroid_edit_save_failed), Toast.LENGTH_SHORT)
                        }
                    }
                }
            }
            5 -> {
                if (activity.photoPager.isScrollIdle()) {
                    val record = activity.currentRecord()
                    // Compare toggles only when the current record has a usable edited image;
                    // otherwise the user is told there are no edits to compare.
                    if (activity.photoFiles.hasUsableCreative(record)) {
                        if (activity.compareActive) {
                            activity.endCompare()
                        } else {
                            activity.startCompare()
                        }
                    } else if (!activity.photoFiles.hasUsableCreative(activity.currentRecord())) {
                        ToastUtils.showToast(activity, activity.getString(R.string.polaroid_compare_no_edits), Toast.LENGTH_SHORT)
                    }
                }
            }
            1 -> {
                if (activity.photoPager.isScrollIdle()) {
                    // As with share and save, an id the lookup cannot find makes the tap do
                    // nothing.
                    activity.lazyDelegate.value.findRecord(activity.currentRecord()?.id ?: return)?.let { record ->
                        LumaUtils.showDeleteConfirm(activity, androidx.compose.runtime.d_2(activity, record, 8))
                    }
                }
            }
            2 -> {
                if (activity.photoPager.isScrollIdle()) {
                    activity.lazyDelegate.value.findRecord(activity.currentRecord()?.id ?: return)?.let { record ->
                        AnalyticsTracker.trackWithProperties(
                            AnalyticsEvent.TIMESTAMP_CLICK,
                            PolaroidPhotoPreviewActivity.analyticsProperties(record)
                        )
                        // The watermark editor is opened with only the record id, under the key
                        // watermark_record_id.
                        activity.startActivity(
                            Intent(activity, PolaroidWatermarkEditActivity::class.java)
                                .putExtra("watermark_record_id", record.id)
                        )
                    }
                }
            }
            else -> {
                PolaroidPhotoPreviewActivity.RELIGHT_CAMERA_MODES
                // Any action code not listed above closes the preview screen.
                activity.finish()
            }
        }
    }
}
