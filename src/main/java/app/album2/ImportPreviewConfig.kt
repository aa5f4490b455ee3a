package app.album2

import app.analytics.AbTestEventConfig
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

object ImportPreviewConfig {
    /**
     * Built once, on first access to the object. Linked sets keep the rules in the order listed
     * here.
     */
    val config: AbTestEvent = run {
        val mediaPolicyRules = linkedSetOf("supported_images", "jpeg_only", "dng_only", "invalid")
        val albumPolicyRules = linkedSetOf("all_photos", "single_album", "invalid")
        val builder = AbTestEventConfig("album.import.preview", "load_content")
        builder.includeIf("media_filter", TraceAttributes.oneOf(mediaPolicyRules))
        builder.includeIf("album_scope", TraceAttributes.oneOf(albumPolicyRules))
        builder.acceptErrorCode("invalid_contract")
        builder.acceptErrorCode("content_unavailable")
        AbTestEvent(builder)
    }
}
