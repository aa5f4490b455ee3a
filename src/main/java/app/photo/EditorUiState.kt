/*
 * Holds the editor's bitmaps, generated LUT and loading flag as one snapshot.
 */
package app.photo

import android.graphics.Bitmap
import lut.CubeLut

data class EditorUiState(
    val sourceBitmap: Bitmap?,
    val previewBitmap: Bitmap?,
    val targetBitmap: Bitmap?,
    val generatedLUT: CubeLut?,
    val isLoading: Boolean
)
