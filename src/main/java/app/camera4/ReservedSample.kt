package app.camera4

import app.collage.PaletteRegion
import app.palette.PostcardSamplingRegion

/**
 * One preview sample taken for palette analysis, with the generation it belongs to. Subject mode
 * samples [subjectRegion]; postcard mode samples [postcardRegion] under the geometry and sampling
 * source revisions current when it was taken.
 */
class ReservedSample(
    @JvmField val generation: Long,
    @JvmField val postcard: Boolean,
    @JvmField val subjectRegion: PaletteRegion,
    @JvmField val postcardRegion: PostcardSamplingRegion?,
    @JvmField val postcardGeometryRevision: Long?,
    @JvmField val postcardSamplingSourceRevision: Long?,
)
