package app.image

import ai.ellalin.lumaq.diagnostics.BinaryMessenger
import animal.collage.snapshot.CreativeEffectSnapshotEnvelope
import animal.collage.snapshot.CreativeEntry
import animal.collage.snapshot.CreativeHandler
import animal.collage.snapshot.CreativeSnapshotCodecRegistry
import animal.collage.snapshot.CreativeWorkingImage
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A two-slot holder that the app uses in several roles, told apart by how it is built:
 * a mutable (primary, secondary) pair, a method call (name, arguments), an analytics event
 * (name, properties), a queue with its pending slot, a reply callback, a creative plugin
 * registry (the snapshot codec registry and the handlers by effect id) and, built on a record
 * directory, a journaled commit of derived files.
 */
class NativeBridgeHandler(
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
    @JvmField val kind: Int,
) {
    /** Any further values a caller hands over beyond the two slots. */
    @JvmField
    var extra: Any? = null

    constructor(primary: Any?, secondary: Any?) : this(primary, secondary, 0)

    /** Both slots start empty. */
    constructor(kind: Int, empty: Boolean) : this(null, null, kind)

    /** A queue: [items] holds the waiting entries and [error] the pending one. */
    constructor(kind: Int) : this(ArrayDeque<Any?>(), null, kind)

    constructor(primary: Any?, secondary: Any?, third: Any?, fourth: Any?) : this(primary, secondary, 0) {
        extra = listOf(third, fourth)
    }

    /** A record directory whose derived files are committed through a journal. */
    constructor(directory: File) : this(directory, null, 0)

    val eventName: Any? get() = primary
    val params: Any? get() = secondary
    val primaryProperties: Any? get() = primary
    val secondaryProperties: Any? get() = secondary
    val items: Any? get() = primary

    var error: Any?
        get() = secondary
        set(value) {
            secondary = value
        }

    /** Hands [value] to the reply callback held in [primary]. */
    @Suppress("UNCHECKED_CAST")
    fun reply(value: Any?) {
        (primary as (Any?) -> Unit).invoke(value)
    }

    fun send(value: Any?) = reply(value)

    /**
     * Renders a creative effect onto [image] with the handler registered for its effect id. An
     * effect without a handler fails with a message starting "renderer_unsupported".
     */
    fun render(image: CreativeWorkingImage, envelope: CreativeEffectSnapshotEnvelope) {
        val handler = (secondary as Map<*, *>)[envelope.creativeType] as? CreativeHandler
            ?: throw IllegalStateException("renderer_unsupported: ${envelope.creativeType}")
        handler.process(image, envelope.snapshot as CreativeEntry)
    }

    /**
     * Writes the envelope as creative_v2.json bytes with the codec registered for its effect, the
     * inverse of CreativeSnapshotCodecRegistry.decode.
     */
    fun encodeSnapshotEnvelope(envelope: CreativeEffectSnapshotEnvelope): ByteArray {
        val entry = (primary as CreativeSnapshotCodecRegistry).codecs.entries
            .lastOrNull { it.key.creativeType == envelope.creativeType }
            ?: throw IllegalArgumentException("unsupported_type: ${envelope.creativeType.rawValue}")
        val data = entry.value.toJson(envelope.snapshot).put("strategyVersion", entry.key.strategyVersion)
        return JSONObject()
            .put("schemaVersion", envelope.schemaVersion)
            .put("creativeType", envelope.creativeType.rawValue)
            .put("data", data)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    private val directory: File get() = primary as File
    private val journal: File get() = File(directory, ".creative_derived_journal.json")
    private val committedMarker: File get() = File(directory, ".creative_derived_committed")

    /**
     * Replaces the given files in the directory (a null value deletes the file) together with a
     * database change. New contents go to temporary files first and the journal records them; once
     * the committed marker exists the change is rolled forward even after a crash, by
     * [recoverDerivedTransaction] with [applyState]. [applyCommit] applies the database change in
     * this call.
     */
    fun commitDerivedAssets(
        files: Map<String, ByteArray?>,
        state: String,
        applyState: (String?) -> Unit,
        applyCommit: () -> Unit,
    ) {
        recoverDerivedTransaction(applyState)
        val names = JSONArray()
        try {
            for ((name, bytes) in files) {
                names.put(JSONObject().put("name", name).put("delete", bytes == null))
                if (bytes != null) writeFully(File(directory, "$name.derived.tmp"), bytes)
            }
            writeFully(journal, JSONObject().put("files", names).put("state", state).toString().toByteArray())
            writeFully(committedMarker, ByteArray(0))
        } catch (error: IOException) {
            // Before the marker nothing has been replaced, so rolling back only drops temporaries.
            rollBack(files.keys)
            throw error
        }
        moveIntoPlace(names)
        applyCommit()
        finish(names)
    }

    /**
     * Completes or undoes a commit that was interrupted. A committed one is rolled forward and its
     * database state handed to [applyState]; an uncommitted one is dropped.
     */
    fun recoverDerivedTransaction(applyState: (String?) -> Unit) {
        if (!journal.exists()) {
            committedMarker.delete()
            return
        }
        val json = JSONObject(journal.readText())
        val names = json.getJSONArray("files")
        if (committedMarker.exists()) {
            moveIntoPlace(names)
            applyState(json.optString("state").takeIf { json.has("state") })
            finish(names)
        } else {
            rollBack((0 until names.length()).map { names.getJSONObject(it).getString("name") })
        }
    }

    private fun moveIntoPlace(names: JSONArray) {
        for (index in 0 until names.length()) {
            val entry = names.getJSONObject(index)
            val target = File(directory, entry.getString("name"))
            val temp = File(directory, target.name + ".derived.tmp")
            if (entry.optBoolean("delete")) {
                if (target.exists() && !target.delete()) throw IOException("Failed to delete ${target.absolutePath}")
            } else if (temp.exists()) {
                if (target.exists() && !target.delete()) throw IOException("Failed to replace ${target.absolutePath}")
                if (!temp.renameTo(target)) throw IOException("Failed to commit ${target.absolutePath}")
            }
        }
    }

    private fun finish(names: JSONArray) {
        for (index in 0 until names.length()) {
            File(directory, names.getJSONObject(index).getString("name") + ".derived.tmp").delete()
        }
        journal.delete()
        committedMarker.delete()
    }

    private fun rollBack(names: Collection<String>) {
        for (name in names) File(directory, "$name.derived.tmp").delete()
        committedMarker.delete()
        if (journal.exists() && !journal.delete()) throw IOException("Failed to restore ${directory.absolutePath}")
    }

    private fun writeFully(file: File, bytes: ByteArray) {
        java.io.FileOutputStream(file).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
    }

    companion object {
        /**
         * Splits "host/path" into the host and the parsed path pattern, e.g. "op/event/{id}"
         * gives ("op", "/event/{id}").
         */
        @JvmStatic
        fun parseRelativeUri(uri: String): NativeBridgeHandler {
            val slash = uri.indexOf('/')
            require(slash > 0) { "invalid_route_configuration" }
            return NativeBridgeHandler(uri.substring(0, slash), BinaryMessenger.parse(uri.substring(slash)))
        }

        /** An analytics event: its name and a copy of its properties. */
        @JvmStatic
        fun createAnalyticsEvent(name: String, properties: Map<*, *>): NativeBridgeHandler =
            NativeBridgeHandler(name, LinkedHashMap(properties))
    }
}
