package support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import app.codec.BayerPattern
import app.codec.RawCaptureMetadata
import app.codec.RawFrame
import app.render.ModeResources
import app.render.ProcessStage
import app.render.RawCapturePayload
import app.render.RawRenderStage
import app.render.ResourceDescriptor
import app.render.ResourceRegistry
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Shared steps of the camera capture pipelines. */
object PipelineUtils {
    /** The bundled camera-mode resource catalogue (modes, LUTs and textures) in the app assets. */
    private const val REGISTRY_ASSET = "camera_resources/registry.json"

    @Volatile
    private var registry: ResourceRegistry? = null

    /**
     * The camera-mode resources, read once from the bundled catalogue: each mode's LUTs and
     * textures by id, and each resource's asset path, hashes and domain.
     */
    @JvmStatic
    fun createRegistry(context: Context): ResourceRegistry = registry ?: synchronized(this) {
        registry ?: run {
            val root = JSONObject(context.applicationContext.assets.open(REGISTRY_ASSET).use { String(it.readBytes(), Charsets.UTF_8) })
            val resources = LinkedHashMap<String, ResourceDescriptor>()
            val resourceArray = root.getJSONArray("resources")
            for (i in 0 until resourceArray.length()) {
                val resource = parseResource(resourceArray.getJSONObject(i))
                resources[resource.id] = resource
            }
            val modes = LinkedHashMap<String, ModeResources>()
            val modeArray = root.getJSONArray("modes")
            for (i in 0 until modeArray.length()) {
                val mode = modeArray.getJSONObject(i)
                fun ids(name: String): List<ResourceDescriptor> {
                    val array = mode.optJSONArray(name) ?: return emptyList()
                    return (0 until array.length()).map { index ->
                        val id = array.getString(index)
                        resources[id] ?: throw IllegalArgumentException("Unknown camera resource: $id")
                    }
                }
                val modeId = mode.getString("modeId")
                modes[modeId] = ModeResources(
                    modeId,
                    mode.getString("runtimeCode"),
                    mode.optStringOrNull("postLut"),
                    mode.optStringOrNull("previewLut"),
                    mode.optDouble("previewStrength", 1.0).toFloat(),
                    ids("auxiliaryLuts"),
                    ids("textures"),
                )
            }
            ResourceRegistry(modes, resources).also { registry = it }
        }
    }

    private fun parseResource(json: JSONObject): ResourceDescriptor = ResourceDescriptor(
        id = json.getString("id"),
        kind = json.getString("kind"),
        path = json.optStringOrNull("path"),
        sampler = json.optStringOrNull("sampler"),
        canonicalSha256 = json.optStringOrNull("canonicalSha256"),
        fileSha256 = json.optStringOrNull("fileSha256"),
        resourceUuid = json.optStringOrNull("resourceUuid"),
        resourceVersion = if (json.isNull("resourceVersion")) null else json.getLong("resourceVersion"),
        domainMin = json.optJSONArray("domainMin")?.toList(),
        domainMax = json.optJSONArray("domainMax")?.toList(),
        sampleCount = if (json.isNull("sampleCount")) null else json.getInt("sampleCount"),
        scalarDomainMin = if (json.isNull("scalarDomainMin")) null else json.getDouble("scalarDomainMin").toFloat(),
        scalarDomainMax = if (json.isNull("scalarDomainMax")) null else json.getDouble("scalarDomainMax").toFloat(),
    )

    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONArray.toList(): List<Any?> = (0 until length()).map { get(it) }

    /** The file name of a resource's asset, as written into the capture metadata. */
    @JvmStatic
    fun lutAssetName(context: Context, resourceId: String): String =
        File(requireNotNull(createRegistry(context).getResource(resourceId).path) { "Camera resource $resourceId has no path" }).name

    /** The RAW stage timings (raw...Ms) of a metadata map, as text. */
    @JvmStatic
    fun filterRawTimingFields(metadata: Map<String, Any?>): Map<String, String> =
        metadata.filterKeys { it.startsWith("raw") && it.endsWith("Ms") }.mapValues { it.value.toString() }

    /** A left-right mirrored copy when mirror is set; otherwise the same bitmap. */
    @JvmStatic
    fun mirrorBitmap(bitmap: Bitmap, mirror: Boolean): Bitmap {
        if (!mirror) return bitmap
        val matrix = Matrix().apply { preScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Reports a produced stage bitmap to the capture's stage observer, if it has one. */
    internal fun emitBitmapEvent(payload: RawCapturePayload, stage: ProcessStage, bitmap: Bitmap, metadata: Map<String, Any?>) {
        payload.stageObserver?.onStage(RawRenderStage(id = stage, bitmap = bitmap, metadata = metadata.mapValues { it.value.toString() }))
    }

    /** Reports a stage whose output is the one already reported for sourceStage. */
    internal fun emitMaterializedEvent(payload: RawCapturePayload, stage: ProcessStage, sourceStage: ProcessStage, metadata: Map<String, Any?>) {
        payload.stageObserver?.onStage(RawRenderStage(id = stage, sourceStage = sourceStage, metadata = metadata.mapValues { it.value.toString() }))
    }
    /**
     * A RAW_SENSOR plane (16-bit little-endian samples, rows rowStride bytes apart, row padding
     * included) as a RawFrame. The Bayer layout, bit depth and colour data come from the capture
     * metadata, whose values are CameraController.valueToString text such as "[64, 64, 64, 64]" or
     * "ColorSpaceTransform([1/1, 0/1, ...])"; a missing value keeps RawCaptureMetadata's default.
     */
    @JvmStatic
    fun buildRawFrame(bytes: ByteArray, width: Int, height: Int, pixelStride: Int, rowStride: Int, metadata: Map<String, String>): RawFrame {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val pixels = ShortArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) pixels[y * width + x] = buffer.getShort(y * rowStride + x * pixelStride)
        }
        // Every number or "N/D" rational in the value, in order; null when there is none.
        fun numbers(key: String): FloatArray? = metadata[key]?.let { text ->
            RawCaptureMetadata.RATIONAL_PATTERN.findAll(text)
                .map { match -> match.value.split('/').map { it.trim().toFloat() }.reduce { n, d -> n / d } }
                .toList().toFloatArray()
        }?.takeIf { it.isNotEmpty() }
        fun int(key: String): Int? = numbers(key)?.first()?.toInt()
        fun long(key: String): Long? = metadata[key]?.trim()?.toLongOrNull()
        // SENSOR_INFO_COLOR_FILTER_ARRANGEMENT 0..3 are RGGB, GRBG, GBRG and BGGR; RGB and
        // monochrome sensors have no Bayer layout.
        val pattern = BayerPattern.entries.getOrNull(int("sensor_color_filter_arrangement") ?: -1)
            ?: throw IllegalArgumentException("Unsupported RAW colour filter arrangement: ${metadata["sensor_color_filter_arrangement"]}")
        val whiteLevel = int("sensor_white_level") ?: 0
        val identity = RawCaptureMetadata.IDENTITY_MATRIX
        val frameMetadata = RawCaptureMetadata(
            blackLevel = numbers("sensor_black_level_pattern")?.takeIf { it.size >= 4 }?.map { it.toInt() }?.toIntArray() ?: intArrayOf(0, 0, 0, 0),
            whiteLevel = whiteLevel,
            dynamicBlackLevel = numbers("sensor_dynamic_black_level"),
            dynamicWhiteLevel = int("sensor_dynamic_white_level"),
            colorCorrectionGains = numbers("color_correction_gains") ?: FloatArray(4) { 1f },
            whiteBalanceMode = metadata["white_balance_mode"].orEmpty(),
            whiteBalanceKelvin = int("white_balance_kelvin"),
            whiteBalanceTint = int("white_balance_tint"),
            lastAutoWhiteBalanceGains = numbers("white_balance_last_auto_gains"),
            lastAutoWhiteBalanceKelvin = int("white_balance_last_auto_kelvin"),
            lastAutoWhiteBalanceTint = int("white_balance_last_auto_tint"),
            colorCorrectionMatrix = numbers("color_correction_transform") ?: identity,
            forwardMatrix = numbers("sensor_forward_matrix1") ?: identity,
            calibrationTransform1 = numbers("sensor_calibration_transform1") ?: identity,
            calibrationTransform2 = numbers("sensor_calibration_transform2") ?: identity,
            neutralColorPoint = numbers("sensor_neutral_color_point"),
            noiseProfile = numbers("sensor_noise_profile"),
            referenceIlluminant1 = int("sensor_reference_illuminant1"),
            referenceIlluminant2 = int("sensor_reference_illuminant2"),
            exposureTimeNs = long("sensor_exposure_time"),
            sensitivityIso = int("sensor_sensitivity"),
            timestampNs = long("raw_sensor_frame_timestamp_ns"),
            effectiveColorCorrectionGains = numbers("white_balance_effective_gains"),
            lastAutoEffectiveWhiteBalanceGains = numbers("white_balance_last_auto_effective_gains"),
            lastAutoEffectiveWhiteBalanceKelvin = int("white_balance_last_auto_effective_kelvin"),
            lastAutoEffectiveWhiteBalanceTint = int("white_balance_last_auto_effective_tint"),
        )
        // The bits the white level needs, e.g. 1023 gives 10; without one the full 16 bits.
        val bitDepth = if (whiteLevel > 0) (32 - Integer.numberOfLeadingZeros(whiteLevel)).coerceIn(8, 16) else 16
        return RawFrame(pixels, width, height, pattern, bitDepth, frameMetadata)
    }
}
