/*
 * Carries a prepared input ByteBuffer with its resize metadata, its output transform, and optional
 * native or GPU preprocessing timings.
 */
package app.relight

import java.nio.ByteBuffer

data class PreparedByteBufferInput(
    val buffer: ByteBuffer,
    @JvmField val meta: ResizeMeta,
    @JvmField val outputTransform: OutputTransform,
    val nativePreprocessTiming: StageTiming?,
    val gpuPreprocessTiming: GpuTiming?,
)
