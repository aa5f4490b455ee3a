/*
 * Wraps a native DNG decode handle with its metadata, CFA bytes and timing data. The CFA bytes are
 * exposed as a little-endian read-only view, and native microsecond timings become text. Calling
 * close releases the handle through NativeDngBridge no more than once.
 */
package app.codec

import ai.ellalin.lumaq.image_processing.raw.NativeDngBridge
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

internal class NativeDngFrame(
    val nativeHandle: Long,
    val metadata: DecodedDngMetadata,
    cfaBuffer: ByteBuffer,
    val decodeTimingMetadata: LinkedHashMap<String, Any?>,
    nativeDecodeMetrics: LongArray,
) : Closeable {
    /**
     * A read-only view does not keep the source buffer's byte order, so little-endian is set
     * again; the first order call also changes the caller's buffer.
     */
    val cfaBuffer: ByteBuffer = cfaBuffer.order(ByteOrder.LITTLE_ENDIAN).asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN)
    /**
     * nativeDecodeMetrics needs at least seven entries, or construction throws; the seventh is a
     * worker count, kept as a plain number.
     */
    val decodeMetrics = linkedMapOf<String, Any?>(
        "rawDngJniCopyMs" to formatMicrosAsSeconds(nativeDecodeMetrics[0]),
        "rawDngOpenBufferMs" to formatMicrosAsSeconds(nativeDecodeMetrics[1]),
        "rawDngMetadataParseMs" to formatMicrosAsSeconds(nativeDecodeMetrics[2]),
        "rawDngUnpackMs" to formatMicrosAsSeconds(nativeDecodeMetrics[3]),
        "rawDngGainMapApplyMs" to formatMicrosAsSeconds(nativeDecodeMetrics[4]),
        "rawDngNativeTotalMs" to formatMicrosAsSeconds(nativeDecodeMetrics[5]),
        "rawDngGainMapWorkers" to nativeDecodeMetrics[6].toString(),
    )
    private val closed = AtomicBoolean(false)

    override fun close() {
        // compareAndSet lets only the first close reach nativeClose, even when threads close at
        // once.
        if (closed.compareAndSet(false, true)) {
            NativeDngBridge.nativeClose(nativeHandle)
        }
    }
}

/** A native timing in microseconds as milliseconds with three decimals, e.g. 12345 gives "12.345". */
internal fun formatMicrosAsSeconds(micros: Long): String =
    String.format(java.util.Locale.US, "%.3f", micros / 1000.0)
