/*
 * Produces derived images from a request's base JPEG bytes, inside a tracing span. The span is
 * finished on success or failed with an error code. The base bitmap is decoded once, the creative
 * effect and then the timestamp postcard are drawn onto it in place, and the same bitmap is
 * encoded to a full-size JPEG and a thumbnail. The bitmap is recycled in a finally block whether
 * or not the steps succeed. Failures surface as RenderException codes such as "decode_failed",
 * "metadata_invalid", "encode_failed" and "render_failed".
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

import app.onboarding.TelemetryPayloadSupplier
import app.tasks.CreativeSpecs

import diagnostics.Tracer

class CreativeRenderer(
    context: Context,
    val registry: NativeBridgeHandler,
) {
    val appContext = context.applicationContext

    fun render(request: DerivedImageRequest): DerivedImageArtifacts {
        // The span is opened before any work, and every exit path below either finishes it or
        // fails it exactly once.
        val span = Tracer.begin(CreativeSpecs.DERIVE_SPEC, TelemetryPayloadSupplier(request, 17))
        return try {
            renderAndEncode(request).also { span.finish() }
        } catch (error: RenderException) {
            span.fail(error.code)
            throw error
        } catch (error: OutOfMemoryError) {
            span.fail("render_failed")
            throw RenderException("render_failed", error)
        } catch (error: RuntimeException) {
            span.fail("render_failed")
            throw error
        }
    }

    fun renderAndEncode(q: DerivedImageRequest): DerivedImageArtifacts {
        val base = q.baseImageBytes
        val creativeSnapshot = q.creativeSnapshot
        // An empty base is rejected before any decode is attempted.
        if (base.isEmpty()) throw RenderException("decode_failed", null)
        // The snapshot is serialized before the bitmap is decoded, so invalid metadata fails as
        // "metadata_invalid" without allocating pixels; with no snapshot the JSON is null.
        val serializedCreative = try {
            creativeSnapshot?.let { registry.encodeSnapshotEnvelope(it) }
        } catch (error: RuntimeException) {
            throw RenderException("metadata_invalid", error)
        }
        val decode = ImageDispatchFunction(this, q)
        val renderBackground = RenderFunction(this, 0)
        val renderPostcard = RenderFunction(this, 1)
        val encodeFullSize = ::encodeJpeg95
        val encodeThumbnail = CreativeFunction(0)
        val release = CreativeFunction(1)

        val timestampSnapshot = q.timestampSnapshot
        val bitmap = decode(base) as Bitmap
        try {
            // The effect is drawn before the postcard, so the postcard lands on top of the effect.
            if (q.renderCreativeEffect && creativeSnapshot != null) renderBackground(bitmap, creativeSnapshot)
            if (timestampSnapshot != null) renderPostcard(bitmap, timestampSnapshot)
            // A full-size JPEG is produced whenever either snapshot exists, even if
            // renderCreativeEffect is false; with neither snapshot it is null.
            val modified = if (creativeSnapshot != null || timestampSnapshot != null) {
                encodeFullSize(bitmap)
            } else null
            return DerivedImageArtifacts(
                creativeV2JsonBytes = serializedCreative,
                modifiedJpegBytes = modified,
                thumbnailJpegBytes = encodeThumbnail(bitmap) as ByteArray,
            )
        } finally {
            // Runs after the thumbnail encode and also on any exception, so the decoded bitmap is
            // always recycled.
            release(bitmap)
        }
    }

    /** Full-size JPEG at quality 95; an encoder failure is reported as "encode_failed". */
    fun encodeJpeg95(bitmap: Bitmap): ByteArray = try {
        ByteArrayOutputStream().use { output ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) throw RenderException("encode_failed", null)
            output.toByteArray()
        }
    } catch (error: OutOfMemoryError) {
        throw RenderException("encode_failed", error)
    }
}
