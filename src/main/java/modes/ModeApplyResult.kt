package modes

/** Whether applying a camera mode state to the camera home went through. */
enum class ModeApplyResult {
    APPLIED,
    FAILED,
}
