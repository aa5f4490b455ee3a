package app.model2

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

/**
 * Trace schema for setting a debug A/B test override: the allowed experiment and variant
 * attribute values and the error code reported when the override cannot be persisted.
 */
object ExperimentDebugConfig {
    /**
     * Both attributes are enums over fixed value sets. Variants of every experiment share one flat
     * set, so this schema does not say which variant belongs to which experiment.
     */
    val debugConfig: AbTestEvent =
        AbTestEvent(
            RelightMaterialQnnRunner("platform.ab_test", "set_debug_override").apply {
                // linkedSetOf keeps the listed order and collapses any repeated value into one.
                enumAttribute(
                    "experiment",
                    TraceAttributes.ofValues(
                        linkedSetOf(
                            "future_exp_example_v1",
                            "onboarding_flow",
                            "filter_test",
                        ),
                    ),
                )
                enumAttribute(
                    "variant",
                    TraceAttributes.ofValues(
                        linkedSetOf(
                            "auto",
                            "a",
                            "b",
                            "c",
                            "onboarding_guide",
                            "onboarding_top_pop",
                            "fuji",
                            "muse",
                            "happy",
                        ),
                    ),
                )
                errorCode("override_persist_failed")
            },
        )
}
