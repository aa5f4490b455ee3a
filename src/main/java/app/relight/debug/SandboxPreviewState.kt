package app.relight.debug

import android.graphics.Bitmap

/** How the sandbox browser previews a file: by extension only. */
internal enum class FileKind {
    IMAGE,
    JSON,
    NONE,
}

/** What the sandbox browser's preview panel shows for the selected file. */
internal sealed class SandboxPreviewState {
    object Loading : SandboxPreviewState()
    object FileMissing : SandboxPreviewState()
    object Unsupported : SandboxPreviewState()
    data class JsonPreview(val text: String) : SandboxPreviewState()
    data class BitmapPreview(val bitmap: Bitmap, val width: Int, val height: Int) : SandboxPreviewState()
}
