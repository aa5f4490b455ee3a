package app.gesture.model

/** Outcome of analysing one frame: [Success] or [Failure]. */
sealed class VisionResult
