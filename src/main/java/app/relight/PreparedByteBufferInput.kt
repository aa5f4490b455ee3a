package app.relight

import java.nio.ByteBuffer

internal data class PreparedByteBufferInput(
    val buffer: ByteBuffer,
    val meta: ResizeMeta,
    val outputTransform: OutputTransform,
    val nativePreprocessTiming: StageTiming?,
    val gpuPreprocessTiming: GpuTiming?,
)
