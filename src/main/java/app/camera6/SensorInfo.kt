package app.camera6

object SensorInfo {
    /** Whether a selected mode was applied to the camera session. */
    enum class ApplyStatus {
        APPLIED,
        FAILED,
        INTERRUPTED,
    }
}
