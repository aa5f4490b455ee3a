package ai.ellalin.lumaq.diagnostics

import animal.collage.snapshot.CreativeEffectId
import app.camera.session.PresentationSession

/**
 * The creative strategies by effect: CreativeStrategyManager builds one strategy per effect from
 * [factories]; each factory returns a strategy whose getSurface() is that effect.
 */
class CreativeStrategyRegistry(
    val factories: Map<CreativeEffectId, () -> PresentationSession>,
)
