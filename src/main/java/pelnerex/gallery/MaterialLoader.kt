/*
 * Loads a material's JPEG, preferring the asset cache over the download function, and validates it
 * with JpegValidator. Downloaded bytes are also checked against the declared byte count and
 * dimensions. A trace span records the source, then either completes or fails with a category
 * derived from the exception message, after which the error is rethrown.
 */
package pelnerex.gallery

import ai.ellalin.lumaq.diagnostics.PelneRexLumaQAttributes
import app.camera5.CallbackDispatcher
import diagnostics.Tracer

class MaterialLoader(
    private val assetStore: AssetCacheStore,
    private val download: (String) -> ByteArray = { imageUrl ->
        CallbackDispatcher(1, null, MaterialLoader::class.java, "fetchImage", "fetchImage(Ljava/lang/String;)[B", 0, 12)(imageUrl) as ByteArray
    },
) {
    fun loadMaterial(identity: PelneRexIdentity, material: PlayMaterial): PreparedMaterial {
        val source = if (assetStore.hasAsset(identity)) "confirmed" else "network"
        val trace = Tracer.begin(PelneRexEvents.prepareEvent, PelneRexLumaQAttributes(source, 5))
        try {
            val cached = assetStore.readAsset(identity)
            val bytes = cached ?: download(material.imageUrl)
            val prepared = JpegValidator.prepare(bytes)
            // Declared values are only checked for freshly downloaded bytes; a null declaration
            // skips its check.
            if (cached == null) {
                material.originalByteCount?.let { require(it == bytes.size) { "declaration_size_mismatch" } }
                material.originalWidth?.let { require(it == prepared.pixelWidth) { "declaration_width_mismatch" } }
                material.originalHeight?.let { require(it == prepared.pixelHeight) { "declaration_height_mismatch" } }
            }
            trace.complete()
            return prepared
        } catch (error: Exception) {
            val message = error.message.orEmpty()
            trace.fail(
                when {
                    source == "confirmed" -> "confirmed_asset_invalid"
                    "declaration" in message -> "declaration_mismatch"
                    "size" in message -> "oversize"
                    "jpeg" in message -> "not_jpeg"
                    "decode" in message || "dimensions" in message -> "decode_failed"
                    else -> "network_failed"
                },
            )
            throw error
        }
    }
}
