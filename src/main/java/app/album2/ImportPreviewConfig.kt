/*
 * Builds, once, on first access, an AbTestEvent for "album.import.preview" / "load_content" with
 * two attributes limited to fixed value sets and two declared error codes.
 */
package app.album2

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

object ImportPreviewConfig {
    val config: AbTestEvent = run {
        // linkedSetOf keeps the values in the order written.
        val mediaPolicyRules = linkedSetOf("supported_images", "jpeg_only", "dng_only", "invalid")
        val albumPolicyRules = linkedSetOf("all_photos", "single_album", "invalid")
        val builder = RelightMaterialQnnRunner("album.import.preview", "load_content")
        builder.put("media_filter", TraceAttributes.oneOf(mediaPolicyRules))
        builder.put("album_scope", TraceAttributes.oneOf(albumPolicyRules))
        builder.errorCode("invalid_contract")
        builder.errorCode("content_unavailable")
        AbTestEvent(builder)
    }
}
