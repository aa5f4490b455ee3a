package preview

/** Where a photo's face precheck before relight stands on the photo preview. */
enum class PrecheckState {
    IDLE,
    CHECKING,
    FACE_FOUND,
    NO_FACE,
    FAILED,
}
