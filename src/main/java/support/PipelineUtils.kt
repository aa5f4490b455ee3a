package support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import app.render.ModeResources
import app.render.ProcessStage
import app.render.RawCapturePayload
import app.render.RawRenderStage
import app.render.ResourceDescriptor
import app.render.ResourceRegistry
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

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
}
