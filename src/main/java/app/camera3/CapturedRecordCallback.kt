package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.R
import android.content.Intent
import androidx.collection.MutableObjectIntMap
import androidx.compose.runtime.Composition
import androidx.compose.runtime.RecomposeScopeImpl
import app.camera6.CameraModeCatalog
import app.filter.PolaroidRecord
import app.filter.RelightResult
import app.gesture.ViewMode
import app.util.ToastUtils
import kotlin.NoWhenBranchMatchedException

/**
 * Kind picks the branch. 1 handles a RelightResult, 0 opens the preview, and any other value
 * delegates to RecomposeScopeImpl.a.
 */
class CapturedRecordCallback private constructor(
    val kind: Int,
    val generation: Int,
    val target: Any,
    val extra: Any,
) : (Any?) -> Any? {
    /**
     * Only the argument order tells these constructors apart, so swapping it silently switches
     * between kind 1 and kind 0.
     */
    constructor(generation: Int, activity: CapturedImageListActivity, record: PolaroidRecord) : this(1, generation, activity, record)

    constructor(activity: CapturedImageListActivity, record: PolaroidRecord, generation: Int) : this(0, generation, activity, record)

    constructor(scope: RecomposeScopeImpl, value: Int, instances: MutableObjectIntMap<Any>) : this(2, value, scope, instances)

    override fun invoke(p1: Any?): Any? = when (kind) {
        1 -> {
            val activity = target as CapturedImageListActivity
            val record = extra as PolaroidRecord
            val result = p1 as RelightResult
            // Only react if the large view still shows the same, unchanged record.
            if (generation == activity.pendingCount &&
                activity.displayMode == ViewMode.LARGE &&
                activity.selectedPhotoId == record.id &&
                activity.findSelectedRecord()?.modifiedAtMillis == record.modifiedAtMillis
            ) {
                activity.cachedLabel = null
                // Results map by ordinal, so any constant past 4 throws.
                when (result.ordinal) {
                    0 -> activity.openRelightForRecord(record)
                    1 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_missing_negative), 0)
                    2 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_face_detecting_wait), 0)
                    3 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_no_face), 0)
                    4 -> ToastUtils.showToast(activity, activity.getString(R.string.relight_face_detection_failed), 0)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            Unit
        }
        0 -> {
            val activity = target as CapturedImageListActivity
            val record = extra as PolaroidRecord
            val openOutsidePhotos = p1 as Boolean
            // Only the first callback whose generation matches unbindCount launches. With
            // generation 3 and unbindCount 3 it opens the preview and sets unbindCount to 4, so a
            // repeat with 3 is dropped.
            if (generation == activity.unbindCount && !activity.isFinishing && !activity.isDestroyed) {
                activity.unbindCount++
                val selectedFilter = activity.selectedFilter
                Intent(activity, PolaroidPhotoPreviewActivity::class.java).apply {
                    putExtra("initial_record_id", record.id)
                    putExtra("filter_category", selectedFilter)
                    if (openOutsidePhotos) {
                        val filterName = record.resolveFile()
                        // cameraMode wins over cameraCategory, and an empty string counts as
                        // absent. With neither set, the title is "".
                        val prefix = (record.cameraMode?.takeIf { it.isNotEmpty() } ?: record.cameraCategory?.takeIf { it.isNotEmpty() })
                            ?.let { "# ${CameraModeCatalog.findFilter(it).displayName}" }
                            .orEmpty()
                        putExtra("polaroid_preview_initial_rendered_image_path", filterName.file.absolutePath)
                        putExtra("polaroid_preview_initial_rendered_image_mirrored", filterName.mirrorHorizontal)
                        putExtra("polaroid_preview_initial_title", prefix)
                    }
                    activity.startActivity(this)
                    // Zero resources switch off the transition animation.
                    activity.overridePendingTransition(0, 0)
                }
            }
            Unit
        }
        else -> {
            val rescopeEvent = target as RecomposeScopeImpl
            val affinity = extra as MutableObjectIntMap<Any>
            val composition = p1 as Composition
            RecomposeScopeImpl.a(rescopeEvent, generation, affinity, composition)
        }
    }
}
