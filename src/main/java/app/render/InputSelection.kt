/*
 * Carries an input bitmap, its metadata map, and whether the bitmap should be recycled after use.
 */
package app.render

import android.graphics.Bitmap

internal data class InputSelection constructor(val bitmap: Bitmap, val metadata: Map<String, Any?>, val recycleAfterUse: Boolean) {
    override fun toString(): String =
        "NormalInputSelection(bitmap=$bitmap, metadata=$metadata, recycleAfterUse=$recycleAfterUse)"
}
