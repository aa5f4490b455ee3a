package camera4

import app.analytics.RelightMaterialQnnRunner
import diagnostics.AbTestEvent

/**
 * Trace event of the star collage's manual colour match (a tap on the preview while the collage is
 * active, app.gesture.GestureTapListener kind 1); it carries no attributes.
 */
object CollageTrace {
    @JvmField
    val TAG = AbTestEvent(RelightMaterialQnnRunner("camera.star_collage", "color_match"))
}
