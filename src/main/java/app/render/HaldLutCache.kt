/*
 * Loads, parses and caches the HALD LUT atlas for the two filter specs that accept one, keyed by
 * the LUT resource id the shared processor maps each spec to. Callers ask for an atlas through
 * getLutBitmap, which reuses a cached bitmap or else calls prepare. Prepare loads the camera LUT,
 * turns it into a HALD bitmap, then parses that bitmap's pixels into a float table with
 * parseHaldLut. Both caches are guarded by this object's monitor through @Synchronized, and
 * prepare does no work once a parsed LUT exists for the id.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import app.camera6.FilterEffect
import app.imaging.RelightSupport
import app.lumaq.support.getRawCameraResourceId
import lut.CubeLutLoader

internal object HaldLutCache {
    /**
     * Parsed LUTs by resource id; an entry here makes prepare return early, so it must be removed
     * to force a reload.
     */
    private val lutByKey = LinkedHashMap<String, HaldLut>()
    /**
     * Atlas bitmaps by the same id; each bitmap is stored before its pixels are parsed.
     */
    private val bitmapByKey = LinkedHashMap<String, Bitmap>()

    /**
     * Returns null when the spec's mode has no post LUT; specs that resolve to the same id share
     * cache entries.
     */
    fun resolveLutId(context: Context, spec: FilterEffect): String? {
        // Shared processor, created once under the class lock
        val processor = RawPostDevelopProcessor.instance ?: synchronized(RawPostDevelopProcessor.lock) {
            RawPostDevelopProcessor.instance
                ?: support.PipelineUtils.createRegistry(context.applicationContext).also {
                    RawPostDevelopProcessor.instance = it
                }
        }
        val mode = processor.getMode(getRawCameraResourceId(spec))
        val resource = mode.postLut
        if (resource == null) return null
        return processor.getResource(resource).id
    }

    /**
     * Throws IllegalArgumentException unless the atlas is square, a multiple of 64 wide and holds
     * at least 8 by 8 tiles, so 512 is the smallest accepted width.
     */
    fun parseHaldLut(pixels: IntArray, width: Int, height: Int, label: String): HaldLut {
        require(width == height) {
            "Hald LUT must be square: $label is ${width}x$height"
        }
        require(width % 64 == 0) {
            "Hald LUT width must contain 64px tiles: $label is $width"
        }
        val columns = width / 64
        require(columns * columns >= 64) {
            "Hald LUT tile count is insufficient: $label columns=$columns"
        }
        // 64 tiles of 64 by 64 pixels with three floats each gives 786432 values.
        val out = FloatArray(64 * 64 * 64 * 3)
        var outIndex = 0
        // Tiles of 64x64 pixels are read in row-major tile order into packed RGB floats
        for (b in 0 until 64) {
            // Example: width 512 gives 8 columns, so tile b=10 sits at tx=2, ty=1 and starts at
            // pixel (128, 64); with width 1024 only the top four tile rows are read.
            val tx = b % columns
            val ty = b / columns
            val tx0 = tx * 64
            val ty0 = ty * 64
            for (y in 0 until 64) {
                val pixelBase = (ty0 + y) * width
                for (x in 0 until 64) {
                    val pixel = pixels[pixelBase + tx0 + x]
                    // Each ARGB int is split into its red, green and blue bytes scaled to 0..1,
                    // and alpha is dropped.
                    out[outIndex++] = ((pixel shr 16) and 0xFF) / 255f
                    out[outIndex++] = ((pixel shr 8) and 0xFF) / 255f
                    out[outIndex++] = (pixel and 0xFF) / 255f
                }
            }
        }
        return HaldLut(
            data = out,
            pixels = pixels,
            width = width,
            height = height
        )
    }

    private fun requireRgba8Spec(spec: FilterEffect) {
        require(spec == FilterEffect.FUJI_R || spec == FilterEffect.CCDR) {
            "RGBA8 HALD is only valid for FujiR and CCDR: $spec"
        }
    }

    @Synchronized
    fun prepare(context: Context, spec: FilterEffect) {
        requireRgba8Spec(spec)
        val lutId = resolveLutId(context, spec)
            ?: throw IllegalArgumentException("Missing RAW LUT for $spec")
        // A parsed LUT for this id ends the call; getLutBitmap removes it first when the stored
        // bitmap must be rebuilt.
        if (lutByKey[lutId] != null) return
        val processor = RawPostDevelopProcessor.instance ?: synchronized(RawPostDevelopProcessor.lock) {
            RawPostDevelopProcessor.instance
                ?: support.PipelineUtils.createRegistry(context.applicationContext).also {
                    RawPostDevelopProcessor.instance = it
                }
        }
        val mode = processor.getMode(getRawCameraResourceId(spec))
        val resource = mode.postLut
        if (resource == null) throw IllegalArgumentException("Missing RAW LUT id for $spec")
        val lutResource = resource
        val bitmap: Bitmap = CubeLutLoader.toHaldBitmap(RelightSupport.loadCameraLut(context, processor.getResource(lutResource)))
        // Stored before parsing, so if parseHaldLut throws, the bitmap stays but the LUT does not,
        // and the next prepare loads both again.
        bitmapByKey[lutId] = bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        lutByKey[lutId] = parseHaldLut(
            pixels = pixels,
            width = bitmap.width,
            height = bitmap.height,
            label = lutId
        )
    }

    @Synchronized
    fun getLutBitmap(context: Context, spec: FilterEffect): Bitmap {
        requireRgba8Spec(spec)
        val lutId = resolveLutId(context, spec)
            ?: throw IllegalArgumentException("Missing RAW LUT for $spec")
        // Returns the cached atlas unless it is absent or recycled.
        bitmapByKey[lutId]?.takeIf { !it.isRecycled }?.let { return it }
        // The atlas is missing or recycled; drop its parsed LUT so prepare loads both again
        lutByKey.remove(lutId)
        // Prepare also takes this object's monitor; JVM monitors are reentrant, so this nested
        // call does not block.
        prepare(context, spec)
        return bitmapByKey[lutId]
            ?: throw IllegalStateException("Failed to rebuild HALD atlas for $spec")
    }
}
