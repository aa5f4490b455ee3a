/*
 * Declares trace specifications for two creative-preview A/B test events, each limiting one
 * attribute to a fixed set of allowed strings.
 */
package app.camera.creative

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import diagnostics.TraceSpec

object CreativeEventSpecs {
    val switchMaterialSpec = TraceSpec(
        AbTestEvent("camera.creative.preview", "switch_material").apply {
            putAttribute(
                "material",
                TraceAttributes.oneOf(linkedSetOf("1", "2", "3")),
            )
        },
    )
    val applyEffectSpec = TraceSpec(
        AbTestEvent("camera.creative.preview", "apply_effect").apply {
            putAttribute(
                "effect",
                TraceAttributes.oneOf(linkedSetOf("none", "postcard", "retro_sparkle", "star_collage")),
            )
        },
    )
}
