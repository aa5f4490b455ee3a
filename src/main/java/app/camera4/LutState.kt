package app.camera4

/**
 * The LUT the realtime preview renders with: the request it answers, the token of the transition
 * that asked for it, the 3D LUT's float data and edge size, and the blend strength.
 */
class LutState(
    val requestKey: PreviewLutRequestKey,
    val transitionToken: Int,
    val data: FloatArray,
    val size: Int,
    val strength: Float,
)
