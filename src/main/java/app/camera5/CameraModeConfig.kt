/*
 * Defines one shared event for camera default-filter mode resolution, tagged with the filter_test
 * experiment and two allowed failure codes.
 */
package app.camera5

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

/**
 * camera.default_filter / resolve_initial_mode 事件（实验：filter_test）及其失败错误码.
 */
object CameraModeConfig {
    /**
     * Exposed as a plain static field. Dispatcher selector 0 starts its failure traces from it.
     */
    @JvmField
    val modeConfig: AbTestEvent = AbTestEvent(
        RelightMaterialQnnRunner("camera.default_filter", "resolve_initial_mode")
            .putAttribute("experiment", TraceAttributes.fromSet(setOf("filter_test")))
            .addErrorCode("assignment_resolution_failed")
            .addErrorCode("assigned_mode_unavailable")
    )
}
