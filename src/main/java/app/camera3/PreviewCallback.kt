/*
 * Serves the photo preview screen as a one-argument function whose behavior is fixed by kind. Kind
 * 0 takes a String id and returns the first matching record, or null when none matches. Any other
 * kind takes an Int index, makes that record current and returns Unit.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import app.filter.PolaroidRecord
import app.relight.LocalFaceParseAnalyzer
import app.util.ThreadPools

/** Kind 0 looks a record up by id; other kinds switch the preview to the given index. */
class PreviewCallback(private val kind: Int, private val activity: PolaroidPhotoPreviewActivity) : (Any?) -> Any? {
  override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                // A non-String argument throws ClassCastException here, as a non-Int one does in
                // the else branch.
                val id = arg as String
                return activity.records.firstOrNull { it.id == id }
            }
            else -> {
                val index = arg as Int
                val records = activity.records
                // Out-of-range indexes and the index already shown are ignored; with 3 records,
                // index 3 or a repeat of currentIndex changes nothing.
                if (index >= 0 && index < records.size && index != activity.currentIndex) {
                    activity.endCompare()
                    activity.currentIndex = index
                    activity.initialRecordId = records[index].id
                    // Any pending auto-hide of the controls is cancelled before the title,
                    // comparison and buttons are refreshed for the new record.
                    ThreadPools.removeMainCallbacks(activity.hideControlsRunnable)
                    LocalFaceParseAnalyzer.reportReason("photo_preview_current_changed")
                    val record: PolaroidRecord? = activity.currentRecord()
                    if (record != null) {
                        activity.titleLabel.text = PolaroidPhotoPreviewActivity.titleFor(record)
                        activity.preloadComparison(record)
                    }
                    activity.updateRelightButton()
                    activity.updateCompareButton()
                    activity.relightButton.post(PhotoPreviewRunnable(1, activity))
                }
                return Unit
            }
        }
    }
}
