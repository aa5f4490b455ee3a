/*
 * Applies one of two drawing steps to a bitmap in place and turns any failure into a
 * RenderException with a short reason code. Kind 0 wraps the bitmap as a working image and passes
 * it, with an effect envelope, to the host's registry. Every other kind draws a timestamp overlay
 * through a Canvas on the bitmap, so the bitmap must be mutable. Both return Unit.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import app.capture.TimestampOverlay
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import animal.collage.snapshot.CreativeWorkingImage

class RenderFunction(
    val host: CreativeRenderer,
    val kind: Int
) : Function2<Any?, Any?, Any?> {
    // kind 0: applies a creative effect envelope to the bitmap
    // any other kind: draws the timestamp overlay onto the bitmap
    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> {

            val bitmap = first as Bitmap
            val envelope = second as CreativeEffectSnapshotEnvelope

            try {
                host.registry.render(CreativeWorkingImage(bitmap), envelope)
            } catch (error: RuntimeException) {
                // The reason comes from the message. A message starting with renderer_unsupported
                // keeps that code, one containing asset_missing anywhere becomes asset_missing,
                // and anything else, including a null message, becomes render_failed. For example,
                // "load: asset_missing x" gives asset_missing.
                throw RenderException(
                    error.message?.let {
                        when {
                            it.startsWith("renderer_unsupported") -> "renderer_unsupported"
                            it.contains("asset_missing") -> "asset_missing"
                            else -> "render_failed"
                        }
                    } ?: "render_failed",
                    error
                )
            } catch (error: OutOfMemoryError) {
                throw RenderException("render_failed", error)
            }
            Unit
        }
        else -> {

            val bitmap = first as Bitmap
            val timestamp = second as TimestampSnapshot

            try {
                TimestampOverlay.drawTimestamp(
                    host.appContext,
                    Canvas(bitmap),
                    bitmap.width,
                    bitmap.height,
                    timestamp.dateMillis
                )
            } catch (error: RuntimeException) {
                throw RenderException("render_failed", error)
            } catch (error: OutOfMemoryError) {
                throw RenderException("render_failed", error)
            }
            Unit
        }
    }
}
