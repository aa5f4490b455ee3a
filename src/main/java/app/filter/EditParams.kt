package app.filter

/**
 * Watermark edit choices for a record preview: the frame, the watermark mode (1 draws the
 * timestamp) and the timestamp to draw.
 */
data class EditParams(
    val frameId: Int,
    val mode: Int,
    val timestampMillis: Long,
)
