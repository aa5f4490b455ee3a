package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import android.text.TextUtils
import app.filter.PolaroidRecord

/**
 * Two functions over the records of a [CapturedImageListActivity]: mode 0 looks up a
 * [PolaroidRecord] by its id, any other mode tests whether a record matches the
 * activity's selected category filter.
 */
class ImageFilterFunction(
    private val activity: CapturedImageListActivity,
    private val mode: Int,
) : ((Any) -> Any?) {
    override fun invoke(input: Any): Any? = when (mode) {
        0 -> {
            // Mode 0 needs a String id and returns null when no record has it.
            val id = input as String
            activity.allRecords.firstOrNull { it.id == id }
        }

        else -> {
            val record = input as PolaroidRecord
            if ("__all__" == activity.selectedFilter) {
                true
            } else {
                // Records with a null or empty category match only the "__unknown__" filter, while
                // "__all__" matches every record.
                val category = record.cameraCategory
                TextUtils.equals(
                    activity.selectedFilter,
                    if (category.isNullOrEmpty()) "__unknown__" else category,
                )
            }
        }
    }
}
