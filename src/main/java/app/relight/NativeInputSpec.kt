package app.relight

import java.io.File

/**
 * Groups decode size, rotation and mirroring flags with resize metadata and output transform.
 */
internal data class NativeInputSpec(
    val file: File,
    val isExr: Boolean,
    val decodeWidth: Int,
    val decodeHeight: Int,
    val rotateCcw: Boolean,
    val mirrorHorizontal: Boolean,
    val meta: ResizeMeta,
    val outputTransform: OutputTransform,
)
