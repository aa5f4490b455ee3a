/*
 * Immutable per-frame tracking snapshot; FrameResultHandler fills it with points normalized to
 * 0..1 and leaves both debug lists empty.
 */
package app.camera4

import app.gesture.model.VisionPoint

data class StarCollageVisionTracking(
    val timestampMs: Long,
    val fingerGroups: List<List<VisionPoint>>,
    val faceBounds: List<StarCollageFaceBounds>,
    val faceLandmarks: List<List<VisionPoint>>,
    val debugHandMasks: List<VisionPoint>,
    val debugFaceMasks: List<VisionPoint>,
)
