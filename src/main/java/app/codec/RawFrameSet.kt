package app.codec

import kotlin.collections.emptyList

/**
 * A set of RAW frames with the index of the reference frame, optional YUV
 * candidates and the bracket strategy used for the capture.
 */
data class RawFrameSet(
    val referenceIndex: Int = 0,
    val frames: List<RawFrame>,
    val yuvCandidates: List<RawFrame> = emptyList(),
    val bracketStrategy: BracketResult?,
) {
    /**
     * An empty frame list fails first, so the default referenceIndex of 0 is valid for every
     * accepted set.
     */
    init {
        require(frames.isNotEmpty()) { "RawFrameSet must contain at least one frame." }
        require(referenceIndex in frames.indices) { "referenceIndex must point to a frame." }
    }
}
