/*
 * Wraps two callbacks for CapturedImageListActivity around one PolaroidRecord, with kind set by
 * which public constructor is used. Kind 1 takes a RelightResult and acts only if the large view
 * still shows that record with the same modification time. It then either opens relight or shows a
 * toast chosen by the result's ordinal. Kind 0 takes a Boolean and launches
 * PolaroidPhotoPreviewActivity. The generation captured at construction is compared with an
 * activity counter, so callbacks from an older round do nothing.
 */
package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.R
import android.content.Intent
import app.camera6.CameraModeCatalog
import app.filter.PolaroidRecord
import app.filter.RelightResult
import app.gesture.ViewMode
import app.util.ToastUtils
import kotlin.NoWhenBranchMatchedException

/**
 * Kind picks the branch. 1 handles a RelightResult and 0 opens the preview.
 */
class CapturedRecordCallback private constructor(
    val kind: Int,
    val generation: Int,
    val target: Any,
    val extra: Any,
) : (Any?) -> Any? {
    /**
     * Only the argument order tells the constructors apart: generation first gives kind 1, the
     * relight-result handler.
     */
    constructor(generation: Int, activity: CapturedImageListActivity, record: PolaroidRecord) : this(1, generation, activity, record)

    /**
     * Generation last gives kind 0, the preview launcher, which takes a Boolean argument.
     */
    constructor(activity: CapturedImageListActivity, record: PolaroidRecord, generation: Int) : this(0, generation, activity, record)

    override fun invoke(p1: Any?): Any? = when (kind) {
        1 -> {
            val activity = target as CapturedImageListActivity
            val record = extra as PolaroidRecord
            val result = p1 as RelightResult
            // Only react if the large view still shows the same, unchanged record.
            if (generation == activity.pendingCount &&
                activity.displayMode == ViewMode.LARGE &&
                activity.largePhotoId == record.id &&
                activity.currentLargeRecord()?.modifiedAtMillis == record.modifiedAtMillis
            ) {
                // The cached label is cleared for every result, toasts included, once the record
                // check above passes.
                activity.cachedLabel = null
                // Ordinal 0 opens relight for the record, and ordinals 1 to 4 each show one
                // message; any other ordinal throws.
                when (result.ordinal) {
                    0 -> activity.openRelightForRecord(record)
                    1 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_missing_negative), 0)
                    2 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_face_detecting_wait), 0)
                    3 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_no_face), 0)
                    4 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_face_detection_failed), 0)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // Returns Unit whether or not the checks passed.
            Unit
        }
        else -> {
            val activity = target as CapturedImageListActivity
            val record = extra as PolaroidRecord
            val openOutsidePhotos = p1 as Boolean
            // Only the first callback whose generation matches observerGeneration launches. With
            // generation 3 and observerGeneration 3 it opens the preview and sets it to 4, so a
            // repeat with 3 is dropped.
            if (generation == activity.observerGeneration && !activity.isFinishing && !activity.isDestroyed) {
                activity.observerGeneration++
                val selectedFilter = activity.selectedFilter
                Intent(activity, PolaroidPhotoPreviewActivity::class.java).apply {
                    putExtra("initial_record_id", record.id)
                    putExtra("filter_category", selectedFilter)
                    // Only when true does the intent also carry the rendered image path, its
                    // mirror flag and a title.
                    if (openOutsidePhotos) {
                        val filterName = record.resolveFile()
                        // Uses cameraMode if non-empty, else cameraCategory; with an empty mode
                        // and a category "x", the title is "# " plus findFilter("x").name, and
                        // with neither set it is an empty string.
                        val prefix = (record.cameraMode?.takeIf { it.isNotEmpty() } ?: record.cameraCategory?.takeIf { it.isNotEmpty() })
                            ?.let { "# ${CameraModeCatalog.findFilter(it).name}" }
                            .orEmpty()
                        putExtra("polaroid_preview_initial_rendered_image_path", filterName.file.absolutePath)
                        putExtra("polaroid_preview_initial_rendered_image_mirrored", filterName.mirrorHorizontal)
                        putExtra("polaroid_preview_initial_title", prefix)
                    }
                    activity.startActivity(this)
                    // Passing 0 for both animations turns off the transition when opening the
                    // preview.
                    activity.overridePendingTransition(0, 0)
                }
            }
            Unit
        }
    }
}
