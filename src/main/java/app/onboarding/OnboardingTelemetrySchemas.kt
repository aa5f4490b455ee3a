/*
 * Defines two trace schemas under the "onboarding.guide" category, one for preparing page media
 * and one for loading a package, each declaring its allowed attribute values and one error code.
 * The failure_reason values come from ManifestError.ALL_ERRORS, lowercased with Locale.ROOT, the
 * same way TelemetryPayloadSupplier kind 0 builds them.
 */
package app.onboarding

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import java.util.Locale

object OnboardingTelemetrySchemas {
    val prepareMediaSchema =
        AbTestEvent(
            RelightMaterialQnnRunner(
                "onboarding.guide",
                "prepare_media",
            ).apply {
                putAttribute("media_type", TraceAttributes.oneOf(linkedSetOf("image", "video")))
                putAttribute("page_index", TraceAttributes.range(0L, 99L))
                addErrorCode("media_prepare_failed")
            },
        )
    val loadPackageSchema =
        AbTestEvent(
            RelightMaterialQnnRunner(
                "onboarding.guide",
                "load_package",
            ).apply {
                // "bundled" is the only registered source type, matching the constant that
                // TelemetryPayloadSupplier kind 0 emits.
                putAttribute("source_type", TraceAttributes.oneOf(linkedSetOf("bundled")))
                putAttribute("failure_reason", TraceAttributes.oneOf(ManifestError.ALL_ERRORS.mapTo(linkedSetOf()) { it.name.lowercase(Locale.ROOT) }))
                addErrorCode("package_load_failed")
            },
        )
}
