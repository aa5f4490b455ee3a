package app.relight

/**
 * Transform that maps the model canvas back onto the source orientation when the material maps are
 * written. The input is rotated counter-clockwise to fit a landscape photo onto the portrait
 * canvas, so the output is rotated clockwise; a mirrored capture is mirrored back.
 */
enum class OutputTransform {
    NONE,
    ROTATE_CW,
    MIRROR_HORIZONTAL,
    ROTATE_CW_MIRROR_HORIZONTAL;

    /** Value passed to the native writers: bit 0 rotates clockwise, bit 1 mirrors. */
    fun transformValue(): Int = ordinal

    companion object {
        fun of(rotateCw: Boolean, mirrorHorizontal: Boolean): OutputTransform =
            entries[(if (rotateCw) 1 else 0) or (if (mirrorHorizontal) 2 else 0)]
    }
}
