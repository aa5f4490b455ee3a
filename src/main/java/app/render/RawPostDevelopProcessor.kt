/*
 * Finishes a RAW capture with the FujiR or CCDR style. Each entry point looks up its mode in the
 * registry the companion creates lazily, loads the HALD LUT, textures and LUT files, submits a
 * render task to a GPU executor and blocks until it returns. Stage bitmaps go to a
 * StageBitmapWriter only when the payload has a stage observer. The rendered bitmap is rotated and
 * mirrored by orientAndMirror, and finish wraps it with metadata and the timings recorded along
 * the way.
 */
package app.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.camera6.FilterEffect
import app.lumaq.support.getRawCameraResourceId
import app.metrics.PerformanceTracker
import app.util.Logger
import gpu.raw.CcdrRenderTask
import gpu.raw.FilmPipeline
import gpu.raw.FujiRRenderTask
import gpu.raw.RawGpuRenderResult
import gpu.raw.RenderResources
import imaging.RenderAssets
import lut.CubeLutLoader
import lut.ScalarLutAssetLoader
import support.PipelineUtils

/**
 * Runs the post-develop style of one RAW capture spec (FujiR or CCDR) on the GPU, then orients
 * and mirrors the result. The companion holds the process-wide resource registries.
 */
class RawPostDevelopProcessor(val context: Context, val spec: FilterEffect) {

    /**
     * Hashes of the post LUT that the stage events announce, keyed by the spec's runtime code.
     */
    fun resourceHashesFor(effect: FilterEffect): Map<String, Any?> {
        // runtimeCode throws for effects other than FujiR, CCDR and StreetR; for FUJI_R the map is
        // "fujir_inputLUT_runtime" to the canonical hash of resource "post.fujir".
        val code = runtimeCode(effect)
        return mapOf("${code}_inputLUT_runtime" to registry(context).getResource("post.$code").canonicalSha256)
    }

    internal fun processFujiRPostProcess(
        payload: RawCapturePayload,
        selectedInput: SourceBitmapSelection,
        rawStart: Long,
        timings: RawStageTimings,
        highlightMagentaRecovery: Boolean,
    ): RawCaptureProcessedPhoto {
        val hashes = resourceHashesFor(FilterEffect.FUJI_R)
        // The FujiR path announces its pre-LUT stage, coming from RawDeveloped, before rendering
        // starts; the CCDR path sends no such event.
        PipelineUtils.emitMaterializedEvent(
            payload,
            ProcessStage.StylePreLut,
            ProcessStage.RawDeveloped,
            buildProfileMetadata(FilterEffect.FUJI_R, ProcessStage.StylePreLut, hashes),
        )
        // Without an observer, writer, and so the sink below, stays null, and every stage call is
        // skipped by the safe calls.
        val writer = if (payload.stageObserver == null) null else StageBitmapWriter(payload, this, hashes)
        val source = selectedInput.bitmap
        val assetLoadStart = System.nanoTime()
        val mode = registry(context).getMode(getRawCameraResourceId(FilterEffect.FUJI_R))
        val reference = HaldLutCache.getLutBitmap(context, FilterEffect.FUJI_R)
        // The first listed texture is the mask; it is loaded per call and recycled in the finally
        // below even if the render throws.
        val mask = loadTexture(mode.textures.first())
        // Cube LUTs carry a 3D domain; the scalar curve carries a scalar one. Cubes keep their
        // listed order: the first grades vibrance, the second maps temperature.
        val cubes = mode.auxiliaryLuts.filter { it.scalarDomainMin == null }.map { loadCube(it) }
        // first throws when the mode lists no scalar-domain LUT, and each requireNotNull throws
        // when the resource lacks that field.
        val scalar = mode.auxiliaryLuts.first { it.scalarDomainMin != null }.let { resource ->
            ScalarLutAssetLoader(
                context,
                requireNotNull(resource.path),
                requireNotNull(resource.fileSha256),
                requireNotNull(resource.sampleCount),
                requireNotNull(resource.scalarDomainMin),
                requireNotNull(resource.scalarDomainMax),
            )(resource.id)
        }
        // The output transform is derived from the source size and applied inside the GPU task,
        // which reports its cost as finalTransformMs.
        val outputTransform = RenderAssets.outputTransformFor(source.width, source.height, payload.outputOptions)
        // Nanoseconds become milliseconds: 12,500,000 ns is recorded as 12.5.
        timings.rawAssetLoadMs = (System.nanoTime() - assetLoadStart) / 1e6
        val sink = writer?.let { StyleStageSink(it) }
        val styleStart = System.nanoTime()
        val gpuResult = try {
            // Future.get blocks this thread until the render finishes; an exception in the task
            // surfaces here wrapped in an ExecutionException.
            FilmPipeline.renderExecutor.submit(
                FujiRRenderTask(source, mask, reference, cubes[0], scalar, cubes[1], highlightMagentaRecovery, sink, sink, outputTransform)
            ).get() as RawGpuRenderResult
        } finally {
            mask.recycle()
        }
        // Style time excludes the final transform: 80 ms in total with 15 ms of transform records
        // 65 ms, and the floor keeps it at 0 if the transform measures longer.
        timings.rawStyleApplyMs = ((System.nanoTime() - styleStart) / 1e6 - gpuResult.finalTransformMs).coerceAtLeast(0.0)
        timings.rawCanvasFitMs = gpuResult.finalTransformMs
        // This stage must be written before orientAndMirror, which may recycle gpuResult.bitmap.
        writer?.processFujiStage(ScrollPhase.Canvas4x3, gpuResult.bitmap)
        val finalBitmap = orientAndMirror(gpuResult.bitmap, payload.outputOptions, timings)
        writer?.processFujiStage(ScrollPhase.PostFinalPreencode, finalBitmap)
        return finish(payload, selectedInput, finalBitmap, rawStart, timings, "fujiR", highlightMagentaRecovery)
    }

    internal fun processCcdRPostProcess(
        payload: RawCapturePayload,
        selectedInput: SourceBitmapSelection,
        rawStart: Long,
        timings: RawStageTimings,
        highlightMagentaRecovery: Boolean,
    ): RawCaptureProcessedPhoto {
        // The CCDR path emits no pre-render materialized event.
        val hashes = resourceHashesFor(FilterEffect.CCDR)
        val writer = if (payload.stageObserver == null) null else StageBitmapWriter(payload, this, hashes)
        val source = selectedInput.bitmap
        val assetLoadStart = System.nanoTime()
        val mode = registry(context).getMode(getRawCameraResourceId(FilterEffect.CCDR))
        val lut = HaldLutCache.getLutBitmap(context, FilterEffect.CCDR)
        // RenderResources caches textures per bitmap instance, so the grain texture is loaded once.
        val aux = grainTextures.getOrPut(requireNotNull(mode.textures.first().path)) { loadTexture(mode.textures.first()) }
        val outputTransform = RenderAssets.outputTransformFor(source.width, source.height, payload.outputOptions)
        timings.rawAssetLoadMs = (System.nanoTime() - assetLoadStart) / 1e6
        val listener = writer?.let { StyleStageListener(it) }
        val styleStart = System.nanoTime()
        // CCDR renders on RenderResources.executor, not on the executor the FujiR path uses.
        val gpuResult = RenderResources.executor.submit(
            CcdrRenderTask(source, aux, lut, highlightMagentaRecovery, listener, listener, outputTransform)
        ).get() as RawGpuRenderResult
        timings.rawStyleApplyMs = ((System.nanoTime() - styleStart) / 1e6 - gpuResult.finalTransformMs).coerceAtLeast(0.0)
        timings.rawCanvasFitMs = gpuResult.finalTransformMs
        writer?.processCcdrStage(AppVersionUpdateContent.Canvas4x3, gpuResult.bitmap)
        val finalBitmap = orientAndMirror(gpuResult.bitmap, payload.outputOptions, timings)
        writer?.processCcdrStage(AppVersionUpdateContent.FinalPreencode, finalBitmap)
        return finish(payload, selectedInput, finalBitmap, rawStart, timings, "ccdR", highlightMagentaRecovery)
    }

    /**
     * decodeStream returns null for data it cannot decode; that becomes an
     * IllegalArgumentException naming the resource id.
     */
    private fun loadTexture(resource: ResourceDescriptor): Bitmap =
        context.assets.open(requireNotNull(resource.path)).use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("Texture ${resource.id} could not be decoded")

    /**
     * Each domain bound must be a Number, converted to float; for example the integer 1 becomes
     * 1.0f.
     */
    private fun loadCube(resource: ResourceDescriptor) = CubeLutLoader.load(
        context,
        requireNotNull(resource.path),
        resource.canonicalSha256,
        requireNotNull(resource.domainMin).map { (it as Number).toFloat() }.toFloatArray(),
        requireNotNull(resource.domainMax).map { (it as Number).toFloat() }.toFloatArray(),
    )

    /**
     * Same rotation table as the StreetR path: the CaptureOrientation ordinal picks -90°, 90° or
     * 180°. Intermediate bitmaps are recycled once replaced.
     */
    private fun orientAndMirror(output: Bitmap, outputOptions: PhotoOutputOptions, timings: RawStageTimings): Bitmap {
        val orientationStart = System.nanoTime()
        val orientationDeg = when (outputOptions.captureOrientation) {
            CaptureOrientation.Portrait -> 0f
            CaptureOrientation.LandscapeLeft -> -90f
            CaptureOrientation.LandscapeRight -> 90f
            CaptureOrientation.PortraitUpsideDown -> 180f
        }
        // Portrait returns the input itself with no copy. Any other angle builds a rotated copy,
        // for example 4000x3000 turned 90 degrees becomes 3000x4000, marks it not premultiplied
        // and recycles the input.
        val oriented = if (orientationDeg == 0f) output else {
            val matrix = Matrix().apply { postRotate(orientationDeg) }
            Bitmap.createBitmap(output, 0, 0, output.width, output.height, matrix, false).also {
                it.setPremultiplied(false)
                output.recycle()
            }
        }
        timings.rawOrientationMs = (System.nanoTime() - orientationStart) / 1e6
        val mirrorStart = System.nanoTime()
        val mirrored = PipelineUtils.mirrorBitmap(oriented, outputOptions.shouldMirrorOutput)
        // mirrorBitmap may return the same instance; only a distinct result lets the unmirrored
        // bitmap be recycled.
        if (mirrored !== oriented) oriented.recycle()
        timings.rawMirrorMs = (System.nanoTime() - mirrorStart) / 1e6
        return mirrored
    }

    private fun finish(
        payload: RawCapturePayload,
        selectedInput: SourceBitmapSelection,
        finalBitmap: Bitmap,
        rawStart: Long,
        timings: RawStageTimings,
        style: String,
        highlightMagentaRecovery: Boolean,
    ): RawCaptureProcessedPhoto {
        // The code and lutAsset come from the constructor's spec, not from the style path that
        // ran.
        val code = runtimeCode(spec)
        val elapsedMs = PerformanceTracker.elapsedMsSince(rawStart)
        // stageOrder joins these, for example "input:<kind>->style:fujiR->canvas:3000x4000".
        val stages = listOf(
            "input:" + selectedInput.sourceKind,
            "style:$style",
            "canvas:${finalBitmap.width}x${finalBitmap.height}"
        )
        Logger.info(
            "RawCapturePipeline",
            "process: spec=$spec, size=${finalBitmap.width}x${finalBitmap.height}, jpeg=deferred, elapsedMs=$elapsedMs"
        )
        // With Map plus, later keys win: input metadata overrides source metadata, the fixed
        // entries override both, and the timings override everything.
        val metadata = payload.sourceMetadata + selectedInput.metadata + mapOf(
            "androidPipeline" to "resourceDriven",
            "rawPipeline" to "ResourceDrivenRawCapturePipeline",
            "highlightMagentaRecovery" to highlightMagentaRecovery.toString(),
            "postProcessSpec" to spec.name,
            "inputKind" to selectedInput.sourceKind,
            "finalCaptureOrientation" to payload.outputOptions.captureOrientation.name,
            "rawDngFrameCount" to payload.rawPhotoFrames.size.toString(),
            "rawSensorFrameCount" to payload.rawSensorFrames.size.toString(),
            "stageOrder" to stages.joinToString("->"),
            "lutAsset" to PipelineUtils.lutAssetName(context, "post.$code"),
            "finalHorizontalMirrorApplied" to payload.outputOptions.shouldMirrorOutput.toString(),
            "softwareZoomCropFactor" to payload.outputOptions.softwareZoomCropFactor.toString(),
            "elapsedMs" to elapsedMs.toString()
        ) + timings.toMap()
        // Only the bitmap is returned; JPEG encoding happens later, as the log line's
        // jpeg=deferred notes.
        return RawCaptureProcessedPhoto(finalBitmap, metadata = metadata)
    }

    companion object {
        /** Mode and resource registry shared by the filter, preview and HALD paths. */
        @JvmField
        var instance: ResourceRegistry? = null

        @JvmField
        val lock = Any()

        /** Registry used by the RAW post-develop strategies. */
        @JvmField
        var registry: ResourceRegistry? = null

        /**
         * Guards the one-time creation of registry in registry().
         */
        @JvmField
        val registryLock = Any()

        /**
         * Process-wide cache of decoded grain textures, filled by the CCDR path.
         */
        private val grainTextures = HashMap<String, Bitmap>()

        /**
         * The first null check skips the lock once the registry exists; the second, under the
         * lock, keeps two threads from both creating one. The application context keeps the
         * registry from holding on to a shorter-lived context.
         */
        private fun registry(context: Context): ResourceRegistry =
            registry ?: synchronized(registryLock) {
                registry ?: PipelineUtils.createRegistry(context.applicationContext).also { registry = it }
            }

        private fun runtimeCode(effect: FilterEffect): String = when (effect) {
            FilterEffect.FUJI_R -> "fujir"
            FilterEffect.CCDR -> "ccdr"
            FilterEffect.STREET_R -> "streetr"
            else -> throw IllegalArgumentException("Unsupported RAW post-process spec: $effect")
        }

        /**
         * RAW is decoded unless the capture metadata says exactly "false" for raw_decode_enabled,
         * and only when there is DNG data or at least one frame.
         */
        @JvmStatic
        internal fun shouldDecodeRaw(payload: RawCapturePayload, rawDngData: ByteArray?, frameCount: Int): Boolean {
            // toBooleanStrictOrNull accepts only exact "true" or "false", so "False" or "0" yield
            // null and leave decoding enabled.
            if (payload.sourceMetadata["raw_decode_enabled"]?.toString()?.toBooleanStrictOrNull() == false) return false
            // An empty DNG array counts as no data: null or empty data with frameCount 0 gives
            // false.
            return (rawDngData != null && rawDngData.isNotEmpty()) || frameCount > 0
        }

        /** The metadata a stage event carries: the spec, the stage and the resource hashes. */
        @JvmStatic
        fun buildProfileMetadata(effect: FilterEffect, stage: ProcessStage, metadata: Map<String, Any?>): Map<String, Any?> =
            mapOf("postProcessSpec" to effect.name, "stage" to stage.name) + metadata
    }
}
