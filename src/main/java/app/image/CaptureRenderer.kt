/*
 * Turns saved creative-effect JSON into renderable effects, and turns camera capture requests into
 * post-processed bitmaps with metadata that records how each was produced. loadLegacyEffect
 * validates a legacy effect file, using parseRetroSparkle for sparkle data, and wraps the result
 * in a RenderEffect whose function draws later. The filter path, renderWithStrategy, first picks
 * an input through resolveControlledRawSource (RAW16 frames, then DNG frames, then one DNG, then
 * the preview via buildPreviewFallback) and then runs PhotoProcessor. The RAW path,
 * renderRawCapture, selects a source bitmap in a fixed order, requires it to be RGBA_F16 and
 * dispatches on the post-process spec, running the StreetR LUT, rotation and mirror steps inline.
 * Both paths time their stages and return a PostProcessResult tagged with the strategy's labels.
 */
package app.image

import app.analysis.FrameStatsAnalyzer
import app.analysis.KnownModeIds
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.exifinterface.media.ExifInterface
import app.camera6.CameraModeSupport
import app.camera6.FilterEffect
import app.camera6.PhotoProcessor
import app.postcard.CollageCapture
import app.postcard.CollageUtils
import app.postcard.NormalizedAvoidanceRegion
import gpu.raw.StreetRRuntime
import gpu.raw.RenderTask
import app.imaging.ImageUtils
import imaging.RenderAssets
import app.util.Logger
import app.metrics.PerformanceTracker
import app.render.CameraModeFilterRequest
import app.render.CaptureOrientation
import app.render.CaptureRequestSnapshot
import app.render.CropFactory
import app.render.InputScalingMode
import app.render.InputSelection
import app.render.OutputRatioOption
import app.render.PendingClose
import app.render.NormalCameraRenderSpec
import app.render.PhotoOutputOptions
import app.render.PostProcessResult
import app.render.ProcessStage
import app.render.ProcessingStep
import app.render.RawCapturePayload
import app.render.RawCaptureProcessedPhoto
import app.render.RawPostDevelopProcessor
import app.render.RawStageTimings
import app.render.SourceBitmapSelection
import app.render.StageBitmapWriter
import app.render.ColorSpaceHolder
import app.render.StreetRStageListener
import app.render.JpegProcessor
import app.render.WhiteBalanceSnapshot
import app.codec.DngDecoder
import app.capture.RetroSparkleFrozenStar
import app.capture.RetroSparkleSnapshot
import support.PipelineUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

/**
 * Keeps only the application context from whatever it is given, so a renderer held for a long time
 * does not keep an Activity alive.
 */
class CaptureRenderer(context: Context) {
    /**
     * Every resource lookup, PhotoProcessor call and artwork render in this class goes through
     * this context.
     */
    val appContext: Context = context.applicationContext

    /**
     * Accepts an Activity directly and forwards it to the primary constructor, which still stores
     * only the application context.
     */
    constructor(context: ComponentActivity) : this(context as Context)

    /**
     * Returns null when the path is not a regular file. Otherwise it parses the whole file as one
     * JSON object and picks a parser by "effect_id". Failed checks throw IllegalArgumentException
     * from require, missing or mistyped keys throw JSONException from the getters, and an unknown
     * id throws as well. Parsing cost is paid here, while drawing cost is paid each time the
     * returned effect runs.
     */
    fun loadLegacyEffect(file: File): RenderEffect? {
        if (!file.isFile) return null
        // readText decodes the file as UTF-8, and malformed JSON throws here before any id is
        // examined.
        val json = JSONObject(file.readText())
        val effectId = json.optString("effect_id")
        return when (effectId) {
            "retro_sparkle" -> {
                // Every sparkle field is checked now, so a bad file fails at load time rather than
                // when the effect is first drawn.
                val snapshot = parseRetroSparkle(json)
                // The lambda captures the parsed snapshot and the application context, and each
                // call draws onto the bitmap it receives.
                RenderEffect(effectId, { bitmap: Bitmap -> snapshot.renderArtwork(appContext, bitmap) })
            }
            "star_collage" -> {
                // From schema version 2 on, the stored orientation must be one of these angles.
                val allowedOrientationDegrees = CollageCapture.cardinalAngles
                // Versions outside 1 to 6 are rejected before any other field is read; for
                // example, version 7 throws "Unsupported star collage schema".
                val supportedSchemaVersions = 1..6
                require(json.getInt("schema_version") in supportedSchemaVersions) {
                    "Unsupported star collage schema"
                }
                require(json.getString("effect_id") == "star_collage") { "Unsupported creative effect" }
                // The limits of 4 groups with at most 64 points each bound the work before any
                // point is built, so a fifth group throws at once.
                val allFingerGroups = json.getJSONArray("finger_groups")
                require(allFingerGroups.length() <= 4) {
                    "Too many star collage finger groups"
                }
                val groups = (0 until allFingerGroups.length()).map { index ->
                    val group = allFingerGroups.getJSONArray(index)
                    // The check runs inside the map for each group, so an oversized third group
                    // fails after the first two were already parsed.
                    require(group.length() <= 64) {
                        "Too many star collage finger points"
                    }
                    (0 until group.length()).map { pointIndex ->
                        val point = group.getJSONObject(pointIndex)
                        // Both coordinates come from getNormalizedFloat and stay in the file's own
                        // coordinate space until the rotation step below.
                        PointF(
                            CollageUtils.getNormalizedFloat(point, "x"),
                            CollageUtils.getNormalizedFloat(point, "y")
                        )
                    }
                }
                // Up to 4 avoidance regions are read, each an ellipse with a normalized centre and
                // two radii.
                val allAvoidanceRegions = json.getJSONArray("avoidance_regions")
                require(allAvoidanceRegions.length() <= 4) {
                    "Too many star collage avoidance regions"
                }
                val avoidanceRegions = (0 until allAvoidanceRegions.length()).map { index ->
                    val r = allAvoidanceRegions.getJSONObject(index)
                    // Each radius must lie in (0, 1]: 0.5 passes, while 0 or 1.2 throws "Invalid
                    // star collage avoidance radius".
                    val radiusX = CollageUtils.getFiniteFloat(r, "radius_x")
                    val radiusY = CollageUtils.getFiniteFloat(r, "radius_y")
                    require(radiusX > 0f && radiusX <= 1f && radiusY > 0f && radiusY <= 1f) {
                        "Invalid star collage avoidance radius"
                    }
                    NormalizedAvoidanceRegion(
                        CollageUtils.getNormalizedFloat(r, "center_x"),
                        CollageUtils.getNormalizedFloat(r, "center_y"),
                        radiusX,
                        radiusY
                    )
                }
                // Version 1 files have no orientation field and are treated as 0 degrees; from
                // version 2 the field is required.
                val version = json.getInt("schema_version")
                val orientation = if (version >= 2) {
                    json.getInt("capture_orientation_degrees").also {
                        require(it in allowedOrientationDegrees) { "Invalid star collage capture orientation" }
                    }
                } else 0
                // Schema versions 3 and 5 store points in capture orientation; rotate them into output space.
                val (orientedGroups, orientedRegions) = if (version == 3 || version == 5) {
                    // floorMod keeps the angle in 0..359 even for negative input, so -90 becomes
                    // 270 and the radius swap below still triggers.
                    val normalizedOrientation = Math.floorMod(orientation, 360)
                    groups.map { group -> group.map { point -> CollageUtils.rotatePoint(orientation, point) } } to
                        avoidanceRegions.map { region ->
                            val point = CollageUtils.rotatePoint(normalizedOrientation, PointF(region.centerX, region.centerY))
                            // A quarter turn exchanges an ellipse's horizontal and vertical
                            // extents: radii (0.2, 0.1) at 90 degrees become (0.1, 0.2), and at 0
                            // or 180 they stay as they were.
                            val rotatedRadiusX = if (normalizedOrientation == 90 || normalizedOrientation == 270) region.radiusY else region.radiusX
                            val rotatedRadiusY = if (normalizedOrientation == 90 || normalizedOrientation == 270) region.radiusX else region.radiusY
                            NormalizedAvoidanceRegion(point.x, point.y, rotatedRadiusX, rotatedRadiusY)
                        }
                } else groups to avoidanceRegions
                // The ArrayList copies give CollageCapture its own lists. The orientation stored
                // is the value read from the file, not the floorMod result.
                val capture = CollageCapture(ArrayList(orientedGroups), ArrayList(orientedRegions), json.getInt("theme_color"), orientation)
                // The bound method reference draws from this capture object's state each time the
                // effect runs.
                RenderEffect(effectId, capture::renderArtwork)
            }
            "postcard" -> {
                // Postcard parsing and its validation are handled entirely by CollageUtils.
                val postcard = CollageUtils.parsePostcardJson(json)
                RenderEffect(effectId, postcard::renderArtwork)
            }
            else -> throw IllegalArgumentException("Unsupported legacy creative effect")
        }
    }

    /**
     * Validates a version-1 retro sparkle document field by field and builds a snapshot from it.
     * The effect id, orientation, star count and each star's material, position, size, alpha and
     * rotation are all checked before the snapshot is constructed, so a returned snapshot holds
     * only in-range stars. A failed check throws IllegalArgumentException, and an absent required
     * key throws from the JSON getters.
     */
    fun parseRetroSparkle(json: JSONObject): RetroSparkleSnapshot {
        // Maps a sparkle material id to its drawable resource id; 0 means unknown.
        val drawableResolver: (String) -> Int? = { materialId ->
            appContext.resources.getIdentifier(materialId, "drawable", appContext.packageName)
        }
        // Only schema version 1 is accepted, and any other value throws before stars are read.
        require(json.getInt("schema_version") == 1) { "Unsupported retro sparkle schema" }
        require(json.getString("effect_id") == "retro_sparkle") { "Unsupported creative effect" }
        val orientation = json.getInt("capture_orientation_degrees")
        // Unlike the star collage, angles that are not in 0..270, such as -90 or 360, are rejected
        // outright rather than normalized.
        require(orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270) {
            "Invalid retro sparkle orientation"
        }
        // More than 40 stars makes takeIf yield null, which reaches the elvis throw below, so the
        // count is checked before any star is parsed.
        val parsedStars = json.getJSONArray("stars").takeIf { it.length() <= 40 }
            ?.let { array -> (0 until array.length()).map { index ->
                val star = array.getJSONObject(index)
                val materialId = star.getString("material_id")
                val materialIndex = drawableResolver(materialId)
                // The material name must resolve to a drawable in the app package. A blank name, a
                // null from the resolver or an id of 0 throws "Unknown retro sparkle material".
                require(materialId.isNotBlank() && materialIndex != null && materialIndex > 0) {
                    "Unknown retro sparkle material"
                }
                // Values are read as doubles and narrowed to float before the range checks, so the
                // checks apply to the float values actually stored.
                val x = star.getDouble("x").toFloat()
                val y = star.getDouble("y").toFloat()
                val size = star.getDouble("size_fraction").toFloat()
                val alpha = star.getDouble("alpha").toFloat()
                // Rotation is optional and defaults to 0 degrees, while position, size and alpha
                // are required.
                val rotation = star.optDouble("rotation_degrees", 0.0).toFloat()
                // isFinite rejects NaN and infinities first. Position must then lie in the closed
                // unit square, so 1.0 is allowed and -0.01 throws.
                require(x.isFinite() && x in 0f..1f && y.isFinite() && y in 0f..1f) {
                    "Invalid retro sparkle position"
                }
                // Size is a fraction in (0, 1]: 0 is rejected and 1 is allowed.
                require(size.isFinite() && size > 0f && size <= 1f) { "Invalid retro sparkle size" }
                require(alpha.isFinite() && alpha in 0f..1f) { "Invalid retro sparkle alpha" }
                // Rotation must be in [0, 360): 359.9 passes and 360 throws, so writers must
                // normalize angles before saving.
                require(rotation.isFinite() && rotation >= 0f && rotation < 360f) { "Invalid retro sparkle rotation" }
                RetroSparkleFrozenStar(materialId, materialIndex, x, y, size, alpha, rotation)
            } } ?: throw IllegalArgumentException("Too many retro sparkle stars")
        // The remaining fields are copied as read. Preview mirroring and output mirroring are
        // separate flags and may differ.
        return RetroSparkleSnapshot(
            freezeFrameId = json.getLong("freeze_frame_id"),
            outputRatioId = json.getString("output_ratio_id"),
            previewMirrored = json.getBoolean("mirrored"),
            outputMirrored = json.getBoolean("output_mirrored"),
            captureRotationDegrees = orientation,
            templateVersion = json.getString("template_version"),
            avoidanceModelVersion = json.getString("avoidance_model_version"),
            stars = parsedStars
        )
    }

    /**
     * Runs the non-RAW filter path. It resolves an input bitmap, picks the orientation to apply,
     * runs PhotoProcessor with the caller's render-spec factory, and returns the filtered bitmap
     * with metadata naming the strategy and the filter time. The finally block frees a decoded
     * input the caller does not own, whether processing succeeds or throws.
     */
    fun renderWithStrategy(
        request: CameraModeFilterRequest,
        strategy: CropFactory,
        renderSpecFactory: (Int, Int) -> NormalCameraRenderSpec
    ): PostProcessResult {
        val state = request.state
        val requestedCaptureOrientation = request.captureOrientationDegrees
        // Any RAW16 or DNG decoding happens here, before the timer below starts, so
        // filterProcessMs excludes decode time.
        val selectedInput = resolveControlledRawSource(request)
        val inputSourceBitmap = selectedInput.bitmap
        val shouldRecycleInput = selectedInput.recycleAfterUse
        // Square outputs of non-imported sources are rendered without rotation.
        val appliedCaptureOrientation = when (request.inputScalingMode) {
            // Imported sources keep the requested rotation whatever the ratio, so a square import
            // requested at 90 degrees is still rotated.
            InputScalingMode.ImportedSourcePreservingAspect -> requestedCaptureOrientation
            else -> if (state.outputRatio.shortSide == state.outputRatio.longSide) {
                // A 1:1 ratio gives 0 here even when 90 was requested; the metadata still records
                // both the requested and the applied value.
                0
            } else {
                requestedCaptureOrientation
            }
        }
        val start = SystemClock.elapsedRealtimeNanos()
        // Declared outside the try so the finally block can compare it with the input. It stays
        // null if PhotoProcessor throws.
        var filteredBitmap: Bitmap? = null
        try {
            // The bitmap passed in may be a decoded RAW bitmap rather than request.sourceBitmap,
            // depending on the selection above.
            filteredBitmap = PhotoProcessor.process(
                context = appContext,
                source = selectedInput.bitmap,
                state = request.state,
                orientation = appliedCaptureOrientation,
                inputScalingMode = request.inputScalingMode,
                renderSpecFactory = renderSpecFactory
            )
            // Measures only the PhotoProcessor call, from just before it to just after it.
            val filterMs = PerformanceTracker.elapsedMsSince(start)
            // Keys on the right of + replace same-named keys from the input metadata. The
            // orientation entries are reduced to 0..359: -90 gives ((-90 % 360) + 360) % 360 =
            // 270, and 450 gives 90.
            val metadata = selectedInput.metadata + mapOf(
                "pipelineKind" to strategy.getFileExtension(),
                "renderer" to strategy.getLabel(),
                "strategy" to strategy::class.java.simpleName,
                "filterProcessMs" to "%.2f".format(Locale.US, filterMs),
                "requestedCaptureOrientationDegrees" to
                    ((requestedCaptureOrientation % 360 + 360) % 360).toString(),
                "appliedCaptureOrientationDegrees" to
                    ((appliedCaptureOrientation % 360 + 360) % 360).toString()
            )
            return PostProcessResult(filteredBitmap, metadata = metadata)
        } finally {
            // Only inputs flagged recycleAfterUse, which are decoded RAW or DNG bitmaps, are
            // freed; the preview fallback bitmap is left to the caller. If PhotoProcessor returned
            // the input itself, that bitmap is kept because it is now the result.
            if (shouldRecycleInput && filteredBitmap !== inputSourceBitmap && !inputSourceBitmap.isRecycled) {
                inputSourceBitmap.recycle()
            }
        }
    }

    /**
     * Chooses the filter-path input in a fixed order and records the choice under inputKind and
     * controlledRawSource. Modes that do not prefer a controlled RAW source use the request's
     * bitmap as it is. Otherwise RAW16 sensor frames are tried first, then a multi-frame DNG set,
     * then one DNG, and finally the preview fallback. Decoded bitmaps come back with
     * recycleAfterUse true, and the request's own bitmap comes back with false.
     */
    private fun resolveControlledRawSource(request: CameraModeFilterRequest): InputSelection {
        val state = request.state
        val metadata = request.captureMetadata
        val source: String
        val sourceKind: String
        val result: InputSelection
        // No decoding is attempted on this branch, and the metadata records the reason as
        // "not_requested".
        if (!state.definition.controlledRawSourcePreferred) {
            sourceKind = "sourceBitmap"
            source = "not_requested"
            val resultMetadata = metadata + mapOf(
                "inputKind" to sourceKind,
                "controlledRawSource" to source
            )
            result = InputSelection(request.sourceBitmap, resultMetadata, false)
        } else {
            // Only the exact strings "true" and "false" override the default. A missing or
            // differently spelled value falls back to the mode preference, which is true on this
            // branch, so decoding goes ahead.
            val isRawEnabled = metadata["raw_decode_enabled"]?.toBooleanStrictOrNull() ?: state.definition.controlledRawSourcePreferred
            if (!isRawEnabled) {
                Logger.info("CameraPostProcessContext", "resolveControlledRawSource: RAW decode disabled by capture metadata.")
                result = buildPreviewFallback(request, "disabled_by_metadata")
            } else {
            // Frames with empty plane data are dropped, and if none remain the RAW16 step is
            // skipped without logging.
            val raw16Frames = request.rawSensorFrameData.filter { it.planeData.isNotEmpty() }
            val raw16Input = if (raw16Frames.isEmpty()) {
                null
            } else {
                // Any exception from building frames or from decoding is logged at level 5 and
                // becomes null. A broken RAW16 set therefore falls through to the DNG options
                // instead of failing the render.
                runCatching {
                    val rawFrames = raw16Frames.map { frame ->
                        val bytes = frame.planeData
                        // Per-frame metadata overrides capture metadata on duplicate keys, and the
                        // EV and timestamp entries added next override both.
                        val mergedMetadata = metadata + frame.metadata
                        PipelineUtils.buildRawFrame(
                            bytes,
                            frame.width,
                            frame.height,
                            frame.pixelStride,
                            frame.rowStride,
                            mergedMetadata + mapOf(
                                "raw_sensor_frame_ev" to frame.ev.toString(),
                                "raw_sensor_frame_timestamp_ns" to frame.timestampNs.toString()
                            )
                        )
                    }
                    DngDecoder.decodeRawSensorFrames(rawFrames, metadata)
                }.onFailure { error ->
                    Logger.log(5, "CameraPostProcessContext", "processControlledRawSensorFrames: RAW16 controlled source failed.", error)
                }.getOrNull()
            }
            if (raw16Input != null) {
                // The decoder's metadata is the base here, so request capture metadata appears
                // only as far as the decoder carried it forward.
                val resultMetadata = raw16Input.metadata + mapOf(
                    "inputKind" to raw16Input.sourceKind,
                    "controlledRawSource" to "raw16_frameset"
                )
                result = InputSelection(raw16Input.bitmap, resultMetadata, true)
            } else {
                val dngFrames = request.rawDngFrameData.filter { it.isNotEmpty() }
                // A frameset needs at least two non-empty frames, and a single frame is left to
                // the one-DNG step below. Unlike the RAW16 step, an exception from decodeDngFrames
                // is not caught here.
                val dngFramesetInput = if (dngFrames.size > 1) {
                    DngDecoder.decodeDngFrames(dngFrames, metadata, null)
                } else {
                    null
                }
                if (dngFramesetInput != null) {
                    val resultMetadata = dngFramesetInput.metadata + mapOf(
                        "inputKind" to dngFramesetInput.sourceKind,
                        "controlledRawSource" to "dng_frames"
                    )
                    result = InputSelection(dngFramesetInput.bitmap, resultMetadata, true)
                } else {
                    // The dedicated DNG is used when it is non-empty. Otherwise the first
                    // non-empty frame is used, which also covers a multi-frame set whose frameset
                    // decode returned null.
                    val singleDngBytes = request.rawDngData?.takeIf { it.isNotEmpty() } ?: dngFrames.firstOrNull()
                    val singleDngInput = singleDngBytes?.let {
                        // The mode id argument is null on this path.
                        DngDecoder.decodeDng(null, metadata, it)
                    }
                    if (singleDngInput != null) {
                        val resultMetadata = singleDngInput.metadata + mapOf(
                            "inputKind" to singleDngInput.sourceKind,
                            "controlledRawSource" to "dng_single"
                        )
                        result = InputSelection(singleDngInput.bitmap, resultMetadata, true)
                    } else {
                        // Reached when the single decode returned null or no DNG bytes exist; the
                        // preview bitmap is used and is not recycled afterwards.
                        result = buildPreviewFallback(request, "raw_decode_failed_or_unavailable")
                    }
                }
            }
            }
        }
        return result
    }

    /**
     * Runs the RAW post-develop path. It derives the final orientation and mirror from a processed
     * JPEG, the DNG's EXIF or the request, and packs everything into a RawCapturePayload. It then
     * selects a source bitmap: a processed camera JPEG; in RAW modes, a required reference DNG
     * with vendor-JPEG fallbacks for gain-map or highlight problems; and in other modes RAW16
     * frames, DNG frames, one DNG or the preview. The chosen bitmap must be RGBA_F16, and the spec
     * ordinal then picks the processing routine, with StreetR done inline.
     */
    fun renderRawCapture(
        request: CameraModeFilterRequest,
        strategy: ProcessingStep,
        spec: FilterEffect
    ): PostProcessResult {
        val state = request.state
        val processedCamera = request.processedJpegInput
        val mode = state.definition
        val metadata = request.captureMetadata
        // EXIF comes from the main DNG, or else the first non-empty DNG frame. RAW16 sensor frames
        // are not consulted.
        val exifSourceBytes = request.rawDngData?.takeIf { it.isNotEmpty() }
            ?: request.rawDngFrameData.firstOrNull { it.isNotEmpty() }
        // A missing orientation tag reads as ORIENTATION_NORMAL. A parsing error from
        // ExifInterface is not caught and ends the call.
        val exif = exifSourceBytes?.let { dngBytes -> ImageUtils.exifOrientationInfo(ExifInterface(ByteArrayInputStream(dngBytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) }
        // The orientation is taken from the processed JPEG first, then the EXIF post-develop
        // angle, then the request, and reduced to 0..359, so -90 becomes 270.
        val finalCaptureOrientation = (
            processedCamera?.captureOrientationDegrees
                ?: exif?.postDevelopOrientationDegrees
                ?: request.captureOrientationDegrees
        ).let { ((it % 360) + 360) % 360 }
        // Only exactly 90, 180 and 270 map to rotated orientations; 0 and any other angle, such as
        // 45, become Portrait.
        val postDevelopableCaptureOrientation = when (finalCaptureOrientation) {
            90 -> CaptureOrientation.LandscapeRight
            180 -> CaptureOrientation.PortraitUpsideDown
            270 -> CaptureOrientation.LandscapeLeft
            else -> CaptureOrientation.Portrait
        }
        // A strict "true" or "false" in the metadata overrides the request's mirror flag, and any
        // other string is ignored.
        val shouldMirrorOutput = metadata["raw_dng_mirror_requested"]?.toBooleanStrictOrNull()
            ?: request.shouldMirrorOutput
        val alreadyDeveloperAppliedMirror = exif?.isMirrored == true
        // Prevents mirroring twice. A mirror request with an EXIF-mirrored DNG yields false,
        // because the developer has already flipped the image; without EXIF, the request stands.
        val finalMirrorApplied = shouldMirrorOutput && !alreadyDeveloperAppliedMirror
        // Unparseable zoom strings become null rather than throwing.
        val displayZoom = metadata["capture_display_zoom"]?.toFloatOrNull()
        val lensAnchorZoom = metadata["capture_lens_anchor_zoom"]?.toFloatOrNull()
        // The software zoom crop only applies when no processed camera JPEG is supplied.
        val softwareCrop = metadata["capture_software_zoom_crop"]?.toFloatOrNull()
            ?.takeIf { it.isFinite() && it > 1f }
            ?.takeIf { processedCamera == null }
        // Works on a mutable copy, so the request's own metadata is unchanged. EXIF-derived keys
        // are added only when a DNG supplied EXIF.
        val rawCaptureMetadata = metadata.toMutableMap().apply {
            if (exif != null) {
                put("raw_dng_exif_orientation", exif.exifOrientation.toString())
                put("raw_developer_applied_orientation", "true")
                put("raw_developer_applied_mirror", exif.isMirrored.toString())
                put("post_develop_capture_orientation", exif.postDevelopOrientationDegrees.toString())
                put("post_develop_mirror_applied", "false")
            }
        }
        // isRawBacked is true whenever any RAW bytes are present, even if decoding fails later.
        // previewBitmap may be null and is checked only when the preview is actually needed.
        val payload = RawCapturePayload(
            previewBitmap = request.sourceBitmap,
            rawPhotoData = request.rawDngData,
            rawPhotoFrames = request.rawDngFrameData,
            rawSensorFrames = request.rawSensorFrameData,
            sourceMetadata = rawCaptureMetadata,
            isRawBacked = request.rawDngData?.isNotEmpty() == true || request.rawDngFrameData.isNotEmpty() || request.rawSensorFrameData.isNotEmpty(),
            whiteBalance = WhiteBalanceSnapshot(
                temperature = metadata["white_balance_kelvin"]?.toIntOrNull() ?: mode.defaultWhiteBalance.temperature,
                tint = metadata["white_balance_tint"]?.toIntOrNull() ?: mode.defaultWhiteBalance.tint,
                mode = metadata["white_balance_mode"] ?: mode.defaultWhiteBalance.mode.name,
            ),
            captureRequest = CaptureRequestSnapshot(
                modeId = mode.id,
                rawRequested = processedCamera == null && mode.rawCapturePreferred,
                captureId = request.captureId,
                exposureCompensation = mode.hiddenExposureCompensationOffsetEv,
                shouldMirrorOutput = shouldMirrorOutput,
                displayZoom = displayZoom,
                lensAnchorZoom = lensAnchorZoom,
                softwareZoomCropFactor = softwareCrop,
                deviceAdditionalExposureCompensationEv = CameraModeSupport.computeVendorAdjustment(mode.id, 1.0f, false)
            ),
            outputOptions = PhotoOutputOptions(
                outputRatio = OutputRatioOption(
                    id = state.outputRatio.id,
                    shortSide = state.outputRatio.shortSide,
                    longSide = state.outputRatio.longSide,
                ),
                captureOrientation = postDevelopableCaptureOrientation,
                inputScalingMode = request.inputScalingMode,
                shouldMirrorOutput = finalMirrorApplied,
                softwareZoomCropFactor = softwareCrop
            ),
            processedJpegInput = request.processedJpegInput,
            stageObserver = request.rawStageObserver
        )
        // start times the whole call including source selection. rawStart goes to the per-spec
        // routines for their own elapsed time, and sourceSelectStart covers selection alone.
        val start = SystemClock.elapsedRealtimeNanos()
        val processor = RawPostDevelopProcessor(appContext, spec)
        val rawStart = SystemClock.elapsedRealtimeNanos()
        val timings = RawStageTimings()
        val sourceSelectStart = SystemClock.elapsedRealtimeNanos()
        val previewBitmap = payload.previewBitmap
        val rawDngData = payload.rawPhotoData
        // Each branch leaves through return@run with a SourceBitmapSelection, so the first
        // applicable source wins and later options are never tried.
        val selectedInput = run {
            val processedInput = payload.processedJpegInput
            if (processedInput != null) {
                val sourceInfo = processedInput.sourceInfo
                // A processed JPEG produced under a different mode is rejected rather than styled
                // with this mode.
                require(processedInput.modeId == mode.id) { "processed-camera-jpeg-v1 mode does not match capture request" }
                // This path skips all RAW handling and extends the JPEG's provenance with its
                // hash, EXIF orientation and ICC facts.
                return@run SourceBitmapSelection(
                    processedInput.bitmap,
                    "processed-camera-jpeg-v1",
                    processedInput.provenance + mapOf(
                        "rawDecode" to "not_applicable",
                        "rawDevelopParity" to "post_develop_input",
                        "processedJpegSourceSha256" to sourceInfo.sourceSha256,
                        "processedJpegExifOrientation" to sourceInfo.exifOrientation.toString(),
                        "processedJpegIccSha256" to (sourceInfo.iccSha256 ?: ""),
                        "inputContract" to "processed-camera-jpeg-v1"
                    )
                )
            }
            val controlledRawFrames = payload.rawPhotoFrames.filter { it.isNotEmpty() }
            val controlledSensorFrames = payload.rawSensorFrames.filter { it.planeData.isNotEmpty() }
            // True only when no processed JPEG came in and the mode prefers RAW capture, as set in
            // the CaptureRequestSnapshot above.
            if (payload.captureRequest.rawRequested) {
                // RAW mode requires exactly one valid reference DNG developed to RGBA_F16.
                val modeId = payload.captureRequest.modeId
                // Unlike the filter path, an explicit "false" is an error here, because RAW modes
                // have no preview fallback.
                if (rawCaptureMetadata["raw_decode_enabled"]?.toBooleanStrictOrNull() == false) {
                    throw IllegalArgumentException("RAW_DEVELOP_FAILED: raw-dng decode cannot be disabled")
                }
                // singleOrNull accepts frames only when exactly one exists. With no main DNG and
                // two frames, dngBytes is null and the call throws.
                val dngBytes = rawDngData?.takeIf { it.isNotEmpty() } ?: controlledRawFrames.singleOrNull()
                if (dngBytes == null || !ImageUtils.isValidDng(dngBytes)) {
                    throw IllegalArgumentException("RAW_DEVELOP_FAILED: raw-dng requires one valid reference DNG")
                }
                // A null decode result becomes an exception, so every RAW-mode selection starts
                // from a decoded bitmap.
                val decoded = DngDecoder.decodeDng(modeId, rawCaptureMetadata, dngBytes)
                    ?: throw IllegalArgumentException("RAW_DEVELOP_FAILED: deterministic DNG developer returned no output")
                val rawBitmap = decoded.bitmap
                // This check runs before any fallback, so the RAW bitmap already meets the
                // RGBA_F16 requirement applied after selection.
                if (rawBitmap.config != Bitmap.Config.RGBA_F16) {
                    throw IllegalArgumentException("RAW_DEVELOP_FAILED: DNG developer output must be RGBA_F16")
                }
                val rawMetadata = decoded.metadata + mapOf(
                    "inputContract" to "raw-dng",
                    "rawSensorFallbackUsed" to "false",
                    "jpegFallbackUsed" to "false"
                )
                val rawSelection = SourceBitmapSelection(rawBitmap, decoded.sourceKind, rawMetadata)
                // A green-channel gain-map warning from the decoder switches to the same-shutter
                // preview JPEG when one is usable. Otherwise the RAW is kept and the reason is
                // recorded.
                if (rawMetadata["rawDngGainMapWarningReason"] == "green_channel_mismatch") {
                    // The preview must exist, be unrecycled and differ from the RAW bitmap, so
                    // freeing the RAW below cannot destroy the candidate.
                    if (previewBitmap != null && !previewBitmap.isRecycled && previewBitmap !== rawBitmap) {
                        // If JPEG processing throws, the RAW bitmap is still intact and is
                        // returned with the failure reason recorded.
                        val vendorBitmap = try {
                            JpegProcessor.process(previewBitmap, modeId)
                        } catch (e: Exception) {
                            Logger.log(5, "RawCapturePipeline", "selectGainMapCompatibilitySource: vendor JPEG materialization failed; keep RAW.", e)
                            return@run rawSelection.copy(
                                metadata = rawMetadata + mapOf(
                                    "gainMapSourceDecision" to "raw",
                                    "gainMapSourceDecisionReason" to "vendor_jpeg_materialization_failed"
                                )
                            )
                        }
                        // The RAW bitmap is freed only after the JPEG bitmap exists, and only on
                        // the path that discards it.
                        if (!rawBitmap.isRecycled) {
                            rawBitmap.recycle()
                        }
                        Logger.info(
                            "RawCapturePipeline",
                            "selectGainMapCompatibilitySource: use same-shutter vendor JPEG; mode=" + modeId +
                                ", reason=raw_gain_map_green_channel_mismatch"
                        )
                        // Marks the source as not yet mirrored, so the post-develop mirror step
                        // applies the requested flip; the output options are reset for this source
                        // kind after selection.
                        return@run SourceBitmapSelection(
                            vendorBitmap,
                            "adaptive-camera-jpeg-gain-map-fallback",
                            rawMetadata + mapOf(
                                "gainMapSourceDecision" to "vendor_jpeg",
                                "gainMapSourceDecisionReason" to "raw_gain_map_green_channel_mismatch",
                                "inputContract" to "processed-camera-jpeg-v1",
                                "jpegFallbackUsed" to "true",
                                "selectedSourceMirrorAppliedBeforePostDevelop" to "false"
                            )
                        )
                    }
                    return@run rawSelection.copy(
                        metadata = rawMetadata + mapOf(
                            "gainMapSourceDecision" to "raw",
                            "gainMapSourceDecisionReason" to "vendor_jpeg_candidate_unavailable"
                        )
                    )
                }
                val captureId = payload.captureRequest.captureId
                // The highlight check below runs only for "android-jpeg-save" captures in a mode
                // listed in KnownModeIds.supportedKeys. Any other capture keeps the RAW without
                // analysis.
                if (!(captureId == "android-jpeg-save" && modeId in KnownModeIds.supportedKeys)) {
                    return@run rawSelection
                }
                // Without a separate, unrecycled preview there is nothing to compare against, so
                // the RAW is kept and the reason is recorded.
                if (previewBitmap == null || previewBitmap.isRecycled || previewBitmap === rawBitmap) {
                    return@run rawSelection.copy(
                        metadata = rawMetadata + mapOf(
                            "highlightSourceDecision" to "raw",
                            "highlightSourceDecisionReason" to "vendor_jpeg_candidate_unavailable"
                        )
                    )
                }
                // Prefer the vendor JPEG only when the RAW shows a magenta highlight anomaly the JPEG lacks.
                val rawStats = FrameStatsAnalyzer.analyze(rawBitmap)
                val jpegStats = FrameStatsAnalyzer.analyze(previewBitmap)
                // Both frames' statistics go into the metadata under distinct prefixes, so the
                // decision can be checked whichever way it falls.
                val highlightMetadata = rawStats.toMetadata("highlightRaw") + jpegStats.toMetadata("highlightVendorJpeg")
                // dominantCount divided by highlightCount: for example, 3 of 10 gives 0.3, and
                // zero highlights gives 0 instead of a division by zero.
                val rawDominantRatio = if (rawStats.highlightCount > 0) rawStats.dominantCount.toFloat() / rawStats.highlightCount else 0f
                // Every condition must hold: at least 64 samples in both frames, 8 or more RAW
                // highlights, a RAW severe fraction of at least 0.005, a ratio of at least 0.2, a
                // magenta share of at least 0.14, and a JPEG severe fraction no greater than
                // max(0.0015, a quarter of the RAW's). With a RAW severe fraction of 0.008 the
                // JPEG limit is 0.002, so a JPEG at 0.003 keeps the RAW.
                val rawUniquelyAnomalous = rawStats.sampleCount >= 64 && jpegStats.sampleCount >= 64 &&
                    rawStats.highlightCount >= 8 && rawStats.severeFraction() >= 0.005f &&
                    rawDominantRatio >= 0.2f && rawStats.magentaShare >= 0.14f &&
                    jpegStats.severeFraction() <= max(0.0015f, rawStats.severeFraction() * 0.25f)
                if (!rawUniquelyAnomalous) {
                    return@run rawSelection.copy(
                        metadata = rawMetadata + highlightMetadata + mapOf(
                            "highlightSourceDecision" to "raw",
                            "highlightSourceDecisionReason" to "raw_not_uniquely_anomalous"
                        )
                    )
                }
                // Failure handling matches the gain-map branch: the RAW stays usable and the
                // reason is recorded together with the highlight statistics.
                val vendorBitmap = try {
                    JpegProcessor.process(previewBitmap, modeId)
                } catch (e: Exception) {
                    Logger.log(5, "RawCapturePipeline", "selectAdaptiveCameraSource: vendor JPEG materialization failed; keep RAW.", e)
                    return@run rawSelection.copy(
                        metadata = rawMetadata + highlightMetadata + mapOf(
                            "highlightSourceDecision" to "raw",
                            "highlightSourceDecisionReason" to "vendor_jpeg_materialization_failed"
                        )
                    )
                }
                if (!rawBitmap.isRecycled) {
                    rawBitmap.recycle()
                }
                // Recomputed only for the log line; these equal the values used in the decision
                // above.
                val rawSevere = rawStats.severeFraction()
                val jpegSevere = jpegStats.severeFraction()
                val rawDominant = if (rawStats.highlightCount > 0) rawStats.dominantCount.toFloat() / rawStats.highlightCount else 0f
                Logger.info(
                    "RawCapturePipeline",
                    "selectAdaptiveCameraSource: use same-shutter vendor JPEG; mode=" + modeId +
                        ", rawSevere=" + rawSevere + ", jpegSevere=" + jpegSevere + ", rawDominant=" + rawDominant
                )
                return@run SourceBitmapSelection(
                    vendorBitmap,
                    "adaptive-camera-jpeg-highlight-fallback",
                    rawMetadata + highlightMetadata + mapOf(
                        "highlightSourceDecision" to "vendor_jpeg",
                        "highlightSourceDecisionReason" to "raw_low_entropy_magenta_highlight",
                        "inputContract" to "processed-camera-jpeg-v1",
                        "jpegFallbackUsed" to "true",
                        "selectedSourceMirrorAppliedBeforePostDevelop" to "false"
                    )
                )
            }
            // Non-RAW modes try RAW16 frames, then DNG frames, then a single DNG, then the preview bitmap.
            if (controlledSensorFrames.isNotEmpty() &&
                RawPostDevelopProcessor.shouldDecodeRaw(payload, rawDngData, controlledRawFrames.size + controlledSensorFrames.size)
            ) {
                // shouldDecodeRaw receives the combined count of DNG and sensor frames. Any
                // exception is logged and the DNG options below are tried next.
                val raw16Input = runCatching {
                    val rawFrames = controlledSensorFrames.map { frame ->
                        PipelineUtils.buildRawFrame(
                            frame.planeData,
                            frame.width,
                            frame.height,
                            frame.pixelStride,
                            frame.rowStride,
                            rawCaptureMetadata + frame.metadata + mapOf(
                                "raw_sensor_frame_ev" to frame.ev.toString(),
                                "raw_sensor_frame_timestamp_ns" to frame.timestampNs.toString()
                            )
                        )
                    }
                    DngDecoder.decodeRawSensorFrames(rawFrames, rawCaptureMetadata)
                }.onFailure { error ->
                    Logger.log(5, "RawCapturePipeline", "processRawSensorFrames: RAW16 direct path failed, fallback to DNG/JPEG path.", error)
                }.getOrNull()
                if (raw16Input != null) {
                    return@run SourceBitmapSelection(raw16Input.bitmap, raw16Input.sourceKind, raw16Input.metadata)
                }
            }
            // DNG frames are decoded together only when there are two or more and shouldDecodeRaw
            // agrees; a null result falls through.
            if (controlledRawFrames.size > 1 && RawPostDevelopProcessor.shouldDecodeRaw(payload, rawDngData, controlledRawFrames.size)) {
                val framesetInput = DngDecoder.decodeDngFrames(controlledRawFrames, rawCaptureMetadata, payload.captureRequest.modeId)
                if (framesetInput != null) {
                    return@run SourceBitmapSelection(framesetInput.bitmap, framesetInput.sourceKind, framesetInput.metadata)
                }
            }
            // Uses the same choice as the filter path: the main DNG, or else the first non-empty
            // frame.
            val singleDngBytes = rawDngData?.takeIf { it.isNotEmpty() } ?: controlledRawFrames.firstOrNull()
            if (RawPostDevelopProcessor.shouldDecodeRaw(payload, rawDngData, controlledRawFrames.size) && singleDngBytes != null) {
                val singleInput = DngDecoder.decodeDng(payload.captureRequest.modeId, rawCaptureMetadata, singleDngBytes)
                if (singleInput != null) {
                    return@run SourceBitmapSelection(singleInput.bitmap, singleInput.sourceKind, singleInput.metadata)
                }
            }
            // The preview is required only once every RAW option has been skipped or has returned
            // nothing, and the message names the spec.
            if (previewBitmap == null) {
                throw IllegalArgumentException("${processor.spec} requires preview bitmap input when RAW decode is unavailable")
            }
            // Separates a failed RAW attempt from a capture that never had RAW data, which changes
            // both the source kind and the metadata.
            val hadRawInput = (rawDngData != null && rawDngData.isNotEmpty()) ||
                controlledRawFrames.isNotEmpty() || controlledSensorFrames.isNotEmpty()
            val fallbackKind = if (hadRawInput) "rawDngCapturedPreviewFallback" else "previewBitmap"
            val fallbackMetadata = if (hadRawInput) {
                // "disabledByMetadata" is reported only for an exact "false"; any other reason for
                // reaching here is reported as "platformDecodeFailed".
                mapOf(
                    "rawDecode" to if (rawCaptureMetadata["raw_decode_enabled"]?.toBooleanStrictOrNull() == false) {
                        "disabledByMetadata"
                    } else {
                        "platformDecodeFailed"
                    },
                    "rawDevelopParity" to "not_aligned_fallback",
                    "rawDngBytes" to (rawDngData?.size ?: 0).toString(),
                    "rawDngFrameCount" to controlledRawFrames.size.toString(),
                    "rawSensorFrameCount" to controlledSensorFrames.size.toString()
                )
            } else {
                mapOf("rawDecode" to "unavailable")
            }
            // The preview gets only these few keys as its metadata, while capture metadata travels
            // separately in the payload's sourceMetadata.
            SourceBitmapSelection(previewBitmap, fallbackKind, fallbackMetadata)
        }
        val sourceSelectMs = PerformanceTracker.elapsedMsSince(sourceSelectStart)
        // Stored before dispatch, so the timings handed to each routine already include selection
        // time.
        timings.rawSourceSelectMs = sourceSelectMs
        var finalOutputOptions = payload.outputOptions
        // The vendor JPEG was not developed from the DNG, so neither the EXIF-based mirror
        // reduction nor the RAW software crop applies to it.
        if (selectedInput.sourceKind == "adaptive-camera-jpeg-highlight-fallback" || selectedInput.sourceKind == "adaptive-camera-jpeg-gain-map-fallback") {
            // Vendor JPEG sources use the requested mirror and no software zoom crop.
            finalOutputOptions = PhotoOutputOptions(
                finalOutputOptions.outputRatio,
                finalOutputOptions.captureOrientation,
                finalOutputOptions.inputScalingMode,
                payload.captureRequest.shouldMirrorOutput,
                null
            )
        }
        // The payload is copied only when the options differ by value.
        val processPayload = if (finalOutputOptions != payload.outputOptions) {
            payload.copy(outputOptions = finalOutputOptions)
        } else payload
        val pipelineRequest = payload.captureRequest
        // Enables magenta highlight recovery in the per-spec routines under the same capture-id
        // and mode gate used for the highlight source decision.
        val highlightMagentaRecovery = pipelineRequest.captureId == "android-jpeg-save" &&
            pipelineRequest.modeId in KnownModeIds.supportedKeys
        // Applies to every source, including the preview fallback and the vendor JPEG, so those
        // must already be RGBA_F16 or the call throws here.
        require(selectedInput.bitmap.config == Bitmap.Config.RGBA_F16) { "RAW post-develop input must remain RGBA_F16" }
        // Emits the selected bitmap as the RawDeveloped stage, with profile metadata and the
        // pixel-format contract keys.
        PipelineUtils.emitBitmapEvent(
            payload,
            ProcessStage.RawDeveloped,
            selectedInput.bitmap,
            selectedInput.metadata + RawPostDevelopProcessor.buildProfileMetadata(processor.spec, ProcessStage.RawDeveloped, emptyMap()) + mapOf(
                "sourceKind" to selectedInput.sourceKind,
                "contractPixelFormat" to "RGBA16F",
                "actualPixelFormat" to (selectedInput.bitmap.config?.name ?: "unknown"),
                "contractStatus" to if (selectedInput.bitmap.config == Bitmap.Config.RGBA_F16) "matched" else "gap_argb8"
            )
        )
        // Dispatches on the FilterEffect ordinal: 2 and 3 go to the named processor routines, 4
        // runs the StreetR steps below, and any other spec throws.
        val rawProcessed = when (processor.spec.ordinal) {
            2 -> processor.processFujiRPostProcess(processPayload, selectedInput, rawStart, timings, highlightMagentaRecovery)
            3 -> processor.processCcdRPostProcess(processPayload, selectedInput, rawStart, timings, highlightMagentaRecovery)
            4 -> {
                // StreetR: LUT style on the full frame, then orientation, then mirror.
                val stageResourceHashes = processor.resourceHashesFor(FilterEffect.STREET_R)
                // Announces the pre-LUT stage as derived from the RawDeveloped bitmap without
                // producing a new bitmap.
                PipelineUtils.emitMaterializedEvent(
                    processPayload,
                    ProcessStage.StylePreLut,
                    ProcessStage.RawDeveloped,
                    RawPostDevelopProcessor.buildProfileMetadata(FilterEffect.STREET_R, ProcessStage.StylePreLut, stageResourceHashes)
                )
                // With no observer attached, stage writing is skipped, both taps below are null,
                // and the GPU task receives no listeners.
                val inputWriter = if (processPayload.stageObserver == null) {
                    null
                } else {
                    StageBitmapWriter(processPayload, processor, stageResourceHashes)
                }
                // Supplies the application context used for the LUT and the reference color space
                // checked below.
                val effect = ColorSpaceHolder(processor.context)
                val source = selectedInput.bitmap
                val outputOptions = processPayload.outputOptions
                // This repeats the RGBA_F16 requirement and adds extended sRGB, the color space
                // that ColorSpaceHolder expects.
                require(source.config == Bitmap.Config.RGBA_F16) { "StreetR post-develop input must be RGBA_F16" }
                val colorSpace = source.colorSpace
                // Comparing ids means any other color space, or none at all, is rejected even when
                // the config is RGBA_F16.
                require(colorSpace != null && colorSpace.id == ColorSpaceHolder.srgbColorSpace.id) {
                    "StreetR post-develop input must use extended sRGB"
                }
                val assetLoadStart = System.nanoTime()
                val lutContext = effect.appContext
                // Lazily created shared resource registry, guarded by double-checked locking.
                val registry = RawPostDevelopProcessor.registry ?: synchronized(RawPostDevelopProcessor.registryLock) {
                    RawPostDevelopProcessor.registry
                        ?: PipelineUtils.createRegistry(lutContext.applicationContext).also { RawPostDevelopProcessor.registry = it }
                }
                // The descriptor must carry both a canonical SHA-256 and a path, and each missing
                // piece throws before the LUT file is opened.
                val lutDescriptor = registry.getResource("post.streetr")
                val lutSha256 = lutDescriptor.canonicalSha256
                    ?: throw IllegalArgumentException("StreetR LUT must declare a canonical SHA-256")
                if (lutDescriptor.path == null) {
                    throw IllegalArgumentException("StreetR LUT path is missing")
                }
                // Asset load time covers registry creation, the descriptor lookup and cube
                // loading.
                val cube = RenderAssets.loadCubeLut(effect.appContext, lutDescriptor)
                val assetLoadMs = (System.nanoTime() - assetLoadStart) / 1e6
                // Two separate listeners wrap the same writer, one for the frame before styling
                // and one for the frame after.
                val preStyleTap = inputWriter?.let { w -> StreetRStageListener(w) }
                // The transform is built from the source size and the output options and applied
                // on the GPU, which reports its time back as finalTransformMs.
                val outputTransform = RenderAssets.outputTransformFor(source.width, source.height, outputOptions)
                val postStyleTap = inputWriter?.let { w -> StreetRStageListener(w) }
                val styleStart = System.nanoTime()
                // submit(...).get() blocks this thread until the render finishes, and a failure
                // inside the task arrives here as an ExecutionException.
                val gpuResult = StreetRRuntime.renderExecutor.submit(
                    RenderTask(source, cube.cubeData, cube.size, highlightMagentaRecovery, preStyleTap, postStyleTap, outputTransform)
                ).get()
                // Style time is the wall time minus the GPU-reported transform time, clamped at 0:
                // 40 ms total with 12 ms of transform gives 28 ms.
                val styleApplyMs = ((System.nanoTime() - styleStart) / 1e6 - gpuResult.finalTransformMs).coerceAtLeast(0.0)
                val canvasFitMs = gpuResult.finalTransformMs
                val output = gpuResult.bitmap
                // The writer receives the GPU output before rotation and mirroring.
                inputWriter?.processStreetStage(PendingClose.Canvas4x3, output)
                val orientationStart = System.nanoTime()
                // Maps the orientation ordinal to a rotation angle: 1 gives -90, 2 gives 90, 3
                // gives 180, and 0 or 4 need no rotation; any other ordinal throws.
                val orientationDeg = when (outputOptions.captureOrientation.ordinal) {
                    0 -> 0f
                    1 -> -90f
                    2 -> 90f
                    3 -> 180f
                    4 -> 0f
                    else -> throw NoWhenBranchMatchedException()
                }
                // createBitmap with the rotation matrix allocates a new bitmap whose width and
                // height swap for ±90 degrees, with filtering off.
                val orientedBitmap = if (orientationDeg == 0f) output else {
                    val matrix = Matrix().apply { postRotate(orientationDeg) }
                    val oriented = Bitmap.createBitmap(output, 0, 0, output.width, output.height, matrix, false)
                    // Keeps the rotated copy in unpremultiplied form.
                    oriented.setPremultiplied(false)
                    oriented
                }
                val orientationMs = (System.nanoTime() - orientationStart) / 1e6
                // The GPU output is freed only when a rotated copy replaced it, so the zero-angle
                // case keeps its single bitmap.
                if (orientedBitmap !== output) {
                    output.recycle()
                }
                val mirrorStart = System.nanoTime()
                // Whenever mirrorBitmap returns a different bitmap, the oriented one is freed, so
                // one bitmap survives these steps.
                val finalBitmap = PipelineUtils.mirrorBitmap(orientedBitmap, outputOptions.shouldMirrorOutput)
                val mirrorMs = (System.nanoTime() - mirrorStart) / 1e6
                if (finalBitmap !== orientedBitmap) {
                    orientedBitmap.recycle()
                }
                // The writer receives the final bitmap before JPEG encoding, which happens outside
                // this method.
                inputWriter?.processStreetStage(PendingClose.FinalPreencode, finalBitmap)
                val resourceHashes = mapOf("streetr_inputLUT_runtime" to lutSha256)
                // The stage contract's hashes must equal exactly this one-entry map, so a
                // different or extra LUT hash throws after rendering.
                require(resourceHashes == stageResourceHashes) { "StreetR strategy resource hash differs from the stage contract" }
                // Stage timings are written only after the hash check passes.
                timings.rawAssetLoadMs = assetLoadMs
                timings.rawStyleApplyMs = styleApplyMs
                timings.rawCanvasFitMs = canvasFitMs
                timings.rawOrientationMs = orientationMs
                timings.rawMirrorMs = mirrorMs
                val elapsedMs = PerformanceTracker.elapsedMsSince(rawStart)
                // Also reused as the stageOrder metadata value, joined with "->".
                val stages = listOf(
                    "input:" + selectedInput.sourceKind,
                    "style:streetR",
                    "canvas:${finalBitmap.width}x${finalBitmap.height}"
                )
                // Records the StreetR time since rawStart, labelled with spec, LUT, input and
                // size, plus filtered source timing fields and the stage timings.
                PerformanceTracker.recordMetric(
                    "RawCapturePipeline",
                    "raw_capture_process",
                    elapsedMs,
                    mapOf(
                        "spec" to processor.spec.name,
                        "lut" to PipelineUtils.lutAssetName(processor.context, "post.streetr"),
                        "renderer" to "StreetRPostDevelopStrategy",
                        "input" to selectedInput.sourceKind,
                        "stages" to stages.joinToString("->"),
                        "size" to "${finalBitmap.width}x${finalBitmap.height}",
                        "jpegBytes" to "deferred"
                    ) + PipelineUtils.filterRawTimingFields(selectedInput.metadata) + timings.toMap()
                )
                Logger.info(
                    "RawCapturePipeline",
                    "process: spec=${processor.spec}, renderer=StreetRPostDevelopStrategy, size=${finalBitmap.width}x${finalBitmap.height}, jpeg=deferred, " +
                        "sourceSelectMs=${RawStageTimings.formatMs(timings.rawSourceSelectMs)}, canvasFitMs=${RawStageTimings.formatMs(timings.rawCanvasFitMs)}, " +
                        "assetLoadMs=${RawStageTimings.formatMs(timings.rawAssetLoadMs)}, styleApplyMs=${RawStageTimings.formatMs(timings.rawStyleApplyMs)}, " +
                        "orientationMs=${RawStageTimings.formatMs(timings.rawOrientationMs)}, mirrorMs=${RawStageTimings.formatMs(timings.rawMirrorMs)}, elapsedMs=$elapsedMs"
                )
                // Later maps override earlier ones: source metadata, then the selected input's
                // metadata, then these fixed keys, then the timings.
                val metadata = processPayload.sourceMetadata + selectedInput.metadata + mapOf(
                    "androidPipeline" to "resourceDriven", "rawPipeline" to "ResourceDrivenRawCapturePipeline",
                    "postDevelopStrategy" to "StreetRPostDevelopStrategy",
                    "postDevelopRawMetadataAccess" to "false",
                    "highlightMagentaRecovery" to highlightMagentaRecovery.toString(),
                    "postProcessSpec" to processor.spec.name,
                    "inputKind" to selectedInput.sourceKind,
                    "finalCaptureOrientation" to processPayload.outputOptions.captureOrientation.name,
                    "rawDngFrameCount" to processPayload.rawPhotoFrames.size.toString(),
                    "rawSensorFrameCount" to processPayload.rawSensorFrames.size.toString(),
                    "stageOrder" to stages.joinToString("->"),
                    "lutAsset" to PipelineUtils.lutAssetName(processor.context, "post.streetr"),
                    "targetColorSpace" to "sRGB",
                    "iosParityRenderer" to "rgba16fStreetRPostDevelop",
                    "jpegQuality" to "95",
                    "jpegEncodingStage" to "CameraModeFilterService.renderPreview",
                    "finalHorizontalMirrorApplied" to processPayload.outputOptions.shouldMirrorOutput.toString(),
                    "captureDisplayZoom" to processPayload.captureRequest.displayZoom.toString(),
                    "captureLensAnchorZoom" to processPayload.captureRequest.lensAnchorZoom.toString(),
                    "softwareZoomCropFactor" to processPayload.outputOptions.softwareZoomCropFactor.toString(),
                    "elapsedMs" to elapsedMs.toString()
                ) + timings.toMap()
                RawCaptureProcessedPhoto(finalBitmap, metadata = metadata)
            }
            else -> throw IllegalArgumentException("Unsupported RAW post-process spec: ${processor.spec}")
        }
        // Measured from the first timer, so rawProcessMs covers source selection as well as the
        // per-spec processing.
        val elapsedMs = PerformanceTracker.elapsedMsSince(start)
        val rawProcessMs = String.format(Locale.US, "%.2f", elapsedMs)
        // The strategy labels override any same-named keys in the processor's metadata.
        val resultMetadata = rawProcessed.metadata + mapOf(
            "pipelineKind" to strategy.getFileExtension(),
            "renderer" to strategy.getLabel(),
            "strategy" to strategy::class.java.simpleName,
            "rawProcessMs" to rawProcessMs
        )
        return PostProcessResult(rawProcessed.bitmap, metadata = resultMetadata)
    }

    companion object {
        @JvmStatic
        internal fun buildPreviewFallback(request: CameraModeFilterRequest, reason: String): InputSelection {
            val bitmap = request.sourceBitmap
            val metadata = request.captureMetadata.toMutableMap().apply {
                put("inputKind", "previewBitmap")
                put("controlledRawSource", "fallback")
                put("controlledRawSourceReason", reason)
                put("rawDngFrameCount", request.rawDngFrameData.count { it.isNotEmpty() }.toString())
                put("rawSensorFrameCount", request.rawSensorFrameData.count { it.planeData.isNotEmpty() }.toString())
            }
            return InputSelection(bitmap, metadata, false)
        }
    }
}
