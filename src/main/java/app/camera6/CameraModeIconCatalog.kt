/*
 * Declares the camera mode icon download event: the values allowed for its mode id, environment
 * and refresh reason attributes, and the error codes it may report.
 */
package app.camera6

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

object CameraModeIconCatalog {
    /**
     * Built once, when the object is first accessed.
     */
    val manifest: AbTestEvent = diagnostics.AbTestEvent(
        RelightMaterialQnnRunner(
            experimentName = "camera.mode_icon",
            bucketName = "download",
        ).apply {
            // Mode ids run from cm_001 to cm_010.
            putAttribute("mode_id", TraceAttributes.allowedValues((1..10).mapTo(linkedSetOf<String>()) { index -> "cm_" + index.toString().padStart(3, '0') }))
            // Each allowed set is a LinkedHashSet, so values keep the order written.
            putAttribute("environment", TraceAttributes.allowedValues(linkedSetOf("dev", "prod")))
            putAttribute("refresh_reason", TraceAttributes.allowedValues(linkedSetOf(
                "version_changed",
                "cache_missing",
            )))
            addErrorCode("network_failed")
            addErrorCode("payload_too_large")
            addErrorCode("decode_failed")
            addErrorCode("pixel_limit_exceeded")
            addErrorCode("cache_write_failed")
        },
    )
}
