/*
 * Pairs a LutState with a nanosecond timestamp as one value.
 */
package app.camera4

data class RenderedFrame(
    val lutState: LutState,
    val timestampNs: Long,
)
