package app.vision

/** Which landmarkers a StarCollageVision session runs: hands and faces, or faces only. */
enum class RuntimeMode(val includesHands: Boolean) {
    HAND_AND_FACE(true),
    FACE_ONLY(false),
}
