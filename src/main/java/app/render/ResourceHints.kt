/*
 * Post-processing resource hints, both off or null by default.
 */
package app.render

data class CameraPostProcessResourceHints(
    val prewarmPostLut: Boolean = false,
    val auxiliaryLutId: String? = null,
) {
    /**
     * A clear bit 0 turns prewarming on, so flags 0 or 2 give true and flags 1 or 3 give false.
     */
    constructor(flags: Int) : this(
        prewarmPostLut = (flags and 1) == 0,
        auxiliaryLutId = null,
    )

    companion object {
        val DEFAULT: CameraPostProcessResourceHints = CameraPostProcessResourceHints()
    }
}
