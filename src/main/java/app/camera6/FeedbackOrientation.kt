package app.camera6

import camera.FeedbackEdge

/** The screen edge the mode name feedback sits at, and the rotation of its text. */
data class FeedbackOrientation(val edge: FeedbackEdge, val textRotationDegrees: Float)
