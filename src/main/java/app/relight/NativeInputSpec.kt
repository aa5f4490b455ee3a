/*
 * Groups the inputs for one native decode: file, EXR flag, decode size, rotation, mirroring,
 * resize metadata and output transform.
 */
package app.relight

import java.io.File

data class NativeInputSpec(
    @JvmField val file: File,
    @JvmField val isExr: Boolean,
    @JvmField val decodeWidth: Int,
    @JvmField val decodeHeight: Int,
    @JvmField val rotateCcw: Boolean,
    val mirrorHorizontal: Boolean,
    @JvmField val meta: ResizeMeta,
    @JvmField val outputTransform: OutputTransform,
)
