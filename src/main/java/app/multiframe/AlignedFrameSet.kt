/*
 * Holds the reference frame, the frames passed on to fusion, the alignment status and the
 * metadata.
 */
package app.multiframe

import app.codec.LinearRawBitmap

data class AlignedFrameSet(
    val reference: LinearRawBitmap,
    val frames: List<LinearRawBitmap>,
    val status: AlignmentStatus,
    val metadata: Map<String, String>
)
