/*
 * Applies one saved creative effect to a working image's bitmap, picking the effect by which
 * constructor built the renderer. The Context constructor sets mode 1 and the Retro Sparkle key,
 * and the loader constructor sets mode 0 and the postcard key. process casts the snapshot and
 * source to match that mode, so the snapshot passed in must be the type for this renderer's key.
 * Both paths draw onto target.bitmap in place.
 */
package app.image

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.CreativeEntry
import animal.collage.snapshot.CreativeHandler
import animal.collage.snapshot.CreativeVersionKey
import animal.collage.snapshot.CreativeWorkingImage
import animal.collage.snapshot.PostcardSnapshotV1
import animal.collage.snapshot.RetroSparkleSnapshotV1
import app.capture.RetroSparkleFrozenStar
import app.capture.RetroSparkleSnapshot
import app.imaging.RelightSupport
import app.postcard.CollageUtils
import kotlin.math.min

/**
 * Renders postcard or Retro Sparkle snapshots onto a working image, depending on the
 * constructor used.
 */
class ImageLayerRenderer : CreativeHandler {
    /**
     * 0 selects postcard rendering; any other value takes the Retro Sparkle branch.
     */
    private val mode: Int
    /**
     * Holds the loader in mode 0 and the Context in mode 1; process casts it back to match.
     */
    private val source: Any
    private val key: CreativeVersionKey

    override fun getKey(): CreativeVersionKey = key

    /**
     * Renders Retro Sparkle stars from snapshots.
     */
    constructor(context: Context, assets: RetroSparkleAssets) {
        this.mode = 1
        this.source = context
        this.key = CreativeVersionKey(
            CreativeEffectId.RETRO_SPARKLE,
            1,
        )
    }

    constructor(typefaceProvider: MaterialsFallbackLoader) {
        this.mode = 0
        this.source = typefaceProvider
        this.key = CreativeVersionKey(
            CreativeEffectId.POSTCARD,
            1,
        )
    }

    override fun process(target: CreativeWorkingImage, snapshot: CreativeEntry) {
        when (mode) {
            0 -> {
                // A snapshot of another type fails here with ClassCastException.
                val entry = snapshot as PostcardSnapshotV1
                // The loader is invoked on every call, and its result must be a Typeface.
                val typefaces = (source as MaterialsFallbackLoader).invoke() as Typeface
                val config = CollageUtils.fromSnapshot(entry, typefaces)
                val originalBitmap = target.bitmap
                // composeOnBitmap may return a new bitmap; it is drawn over the original at the
                // origin, then recycled only when it is a separate bitmap not yet recycled, so the
                // target itself is never recycled.
                val rendered = config.composeOnBitmap(originalBitmap)
                try {
                    Canvas(originalBitmap).drawBitmap(rendered, 0f, 0f, null)
                } finally {
                    if (rendered !== originalBitmap && !rendered.isRecycled) {
                        rendered.recycle()
                    }
                }
            }
            else -> {
                val entry = snapshot as RetroSparkleSnapshotV1
                val sparkleState = entry.sparkleState
                // The shorter preview side, floored at 1.0 so the size division below never
                // divides by zero: a 400 by 800 preview gives 400.
                val size = min(sparkleState.previewWidth, sparkleState.previewHeight).coerceAtLeast(1.0)
                val instances = sparkleState.starInstances
                val stars = instances.map { dto ->
                    val resId = if (entry.data == CreativeEffectId.RETRO_SPARKLE &&
                        entry.assetCatalogVersion == 1
                    ) {
                        // Star resource ids are looked up only for Retro Sparkle entries with
                        // catalog version 1; otherwise resId stays null.
                        RetroSparkleAssets.assetsByFileName[dto.material]
                    } else null
                    // Any missing asset fails the whole render with IllegalArgumentException
                    // "asset_missing" before anything is drawn.
                    require(resId != null) { "asset_missing" }
                    // sizePx is the star size relative to the preview's shorter side: 50 points
                    // against a 400-pixel side gives 0.125.
                    RetroSparkleFrozenStar(
                        material = dto.material,
                        materialDrawableRes = resId,
                        centerX = dto.centerX.toFloat(),
                        centerY = dto.centerY.toFloat(),
                        sizePx = (dto.sizePoints / size).toFloat(),
                        opacity = dto.opacity.toFloat(),
                        rotationDegrees = dto.rotationDegrees.toFloat(),
                    )
                }
                // The freeze frame id is reduced to its hashCode, widened to Long.
                val frozenSnapshot = RetroSparkleSnapshot(
                    freezeFrameId = entry.freezeFrameId.hashCode().toLong(),
                    outputRatioId = sparkleState.outputRatio,
                    previewMirrored = sparkleState.isPreviewMirrored,
                    outputMirrored = entry.isOutputMirrored,
                    captureRotationDegrees = sparkleState.captureRotationDegrees,
                    templateVersion = sparkleState.templateVersion,
                    avoidanceModelVersion = sparkleState.modelVersion,
                    stars = stars,
                )
                RelightSupport.drawSparkleOverlay(source as Context, target.bitmap, frozenSnapshot)
            }
        }
    }
}
