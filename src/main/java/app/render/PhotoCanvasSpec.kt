/*
 * Describes a target canvas: output width and height, a Lanczos scale factor, left and top crop
 * offsets and the effective input scaling mode.
 */
package app.render

data class PhotoCanvasSpec constructor(val targetWidth: Int, val targetHeight: Int, val lanczosScale: Float, val cropLeft: Float, val cropTop: Float, val effectiveScalingMode: InputScalingMode) {
    override fun toString(): String =
        "NormalPhotoCanvasSpec(targetWidth=$targetWidth, targetHeight=$targetHeight, lanczosScale=$lanczosScale, " +
            "cropLeft=$cropLeft, cropTop=$cropTop, effectiveScalingMode=$effectiveScalingMode)"
}
