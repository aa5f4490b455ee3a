/*
 * Applies one updated record to one of two screens, picked by mode. Mode 0 treats target as a
 * preview controller and refreshes its gallery thumbnail. Any other mode treats target as the
 * captured-image list and patches that record into its lists and adapter. For the thumbnail, a
 * null, deleted or id-less record, or a missing original file, falls back to updateGalleryIcon.
 * Sources 0 and 1 wait until a modified image file exists. For the list, a known id is replaced
 * where it sits, a new one is inserted in order, and a load that was already pending runs again
 * afterwards.
 */
package app.gallery

import ai.ellalin.lumaq.CapturedImageListActivity
import android.text.TextUtils
import app.camera.DispatchTask
import app.filter.PolaroidRecord
import app.gesture.ViewMode
import app.lumaq.support.LumaUtils
import app.util.Logger
import java.io.File

/**
 * target is cast according to mode. Mode 0 needs a GalleryPreviewController and every other value
 * needs a CapturedImageListActivity; a mismatch throws ClassCastException.
 */
class GalleryRecordUpdater(
    val target: Any?,
    val mode: Int,
) {
    /**
     * In mode 0 a null record only refreshes the icon. In the list mode record must not be null,
     * because of the !! below.
     */
    fun onRecordUpdated(record: PolaroidRecord?) {
        if (mode == 0) {
            val activity = target as GalleryPreviewController
            if (record == null) {
                activity.updateGalleryIcon()
                return
            }
            val modifiedImagePath = record.modifiedImagePath
            val source = record.source
            val recordId = record.id
            // A record with an empty id or a deletion time is never previewed; the controller
            // rebuilds its icon through updateGalleryIcon instead.
            if (recordId.isEmpty() || record.deletedAtMillis != null) {
                activity.updateGalleryIcon()
                return
            }

            // resolveFile runs before the source checks. Its file is what gets shown, and the
            // whole fallback object travels with it to the posted task.
            val fallback = record.resolveFile()
            val originalFile = fallback.file
            // Sources 0 and 1 both return without touching the icon until the modified image path
            // names an existing file. Only the log line differs from the other early exits.
            if (source == 0) {
                val modFile = if (modifiedImagePath.isNullOrEmpty() || !File(modifiedImagePath).exists()) {
                    null
                } else {
                    File(modifiedImagePath)
                }
                if (modFile == null) {
                    Logger.info("GalleryPreviewHelper", "updateGalleryIcon: wait for final thumbnail, recordId=$recordId")
                    return
                }
            }

            if (source == 1 && (modifiedImagePath.isNullOrEmpty() || !File(modifiedImagePath).exists())) {
                Logger.info("GalleryPreviewHelper", "updateGalleryIcon: wait for final thumbnail, recordId=$recordId")
                return
            }

            // A missing or non-regular original file falls back to updateGalleryIcon rather than
            // posting a file that can't be read.
            if (!originalFile.isFile) {
                activity.updateGalleryIcon()
                return
            }

            // Each posted task carries a new, increasing id from displaySequence. For example, a
            // counter at 4 gives this request 5, and the next call gives 6.
            val requestId = activity.displaySequence.incrementAndGet()
            Logger.info("GalleryPreviewHelper", "updateGalleryIcon: inserted preview=${originalFile.absolutePath}")
            // Posting to the button queues the work on that view's message queue instead of
            // running it inside this call.
            activity.button.post(DispatchTask(activity, requestId, originalFile, fallback))
            return
        }

        val activity = target as CapturedImageListActivity
        val record = record!!
        // Without a loader the update is dropped completely, and dispatchResume is not called
        // either.
        if (activity.loader == null) {
            return
        }
        activity.manualSavePromptResumeScheduler.dispatchResume()
        val recordId = record.id
        // An inactive screen, a blank id or a deleted record triggers a full loadRecords instead
        // of an in-place patch.
        if (!activity.activityActive || recordId.isBlank() || record.deletedAtMillis != null) {
            activity.loadRecords()
            return
        }

        // pending is read before any change, so a load that was in progress or queued is run again
        // once this record has been applied.
        val pending = activity.initialLoadInProgress || activity.reloadPending
        activity.activityGeneration++

        val visibleRecords = activity.visibleRecords
        val allRecords = activity.allRecords
        // The lookup covers allRecords, not only the visible ones. A record hidden by the filter
        // is still found here.
        val existingRecordIndex = allRecords.indexOfFirst { it.id == recordId }
        if (existingRecordIndex >= 0) {
            val previous = allRecords[existingRecordIndex]
            // Registry work for the record is cancelled only when modifiedAtMillis changed. An
            // update with the same timestamp keeps it.
            if (previous.modifiedAtMillis != record.modifiedAtMillis) {
                LumaUtils.getRegistryForContext(activity).cancelForRecord(recordId)
            }
            allRecords[existingRecordIndex] = record

            val visibleIndex = visibleRecords.indexOfFirst { it.id == recordId }
            if (visibleIndex >= 0) {
                visibleRecords[visibleIndex] = record
                val recordAdapter = activity.adapter
                // The adapter's own list is bounds-checked separately. Only an index valid in both
                // lists is replaced and reported through notifyItemChanged.
                if (visibleIndex in recordAdapter.records.indices) {
                    recordAdapter.records[visibleIndex] = record
                    recordAdapter.notifyItemChanged(visibleIndex)
                }
            } else {
                // LARGE mode or the "__all__" filter shows every record. Otherwise the filter must
                // equal the record's cameraCategory, with a null or empty category compared as
                // "__unknown__". For example, category "" under filter "__unknown__" belongs, so a
                // hidden record that now matches is inserted.
                val belongs = activity.displayMode == ViewMode.LARGE ||
                    TextUtils.equals("__all__", activity.selectedFilter) ||
                    TextUtils.equals(
                        activity.selectedFilter,
                        record.cameraCategory?.takeIf { it.isNotEmpty() } ?: "__unknown__",
                    )
                if (belongs) {
                    activity.insertRecord(record)
                }
            }
            activity.refreshUi()
        } else {
            // A new record always goes into allRecords at the index findInsertIndex returns. Only
            // a matching record is handed to insertRecord; otherwise the UI is just refreshed.
            val insertAt = CapturedImageListActivity.findInsertIndex(allRecords, record)
            allRecords.add(insertAt, record)
            val belongs = activity.displayMode == ViewMode.LARGE ||
                TextUtils.equals("__all__", activity.selectedFilter) ||
                TextUtils.equals(
                    activity.selectedFilter,
                    record.cameraCategory?.takeIf { it.isNotEmpty() } ?: "__unknown__",
                )
            if (belongs) {
                activity.insertRecord(record)
            } else {
                activity.refreshUi()
            }
        }

        if (pending) {
            activity.loadRecords()
        }
    }
}
