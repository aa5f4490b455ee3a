package json

import animal.collage.snapshot.SnapshotValidationException
import org.json.JSONArray
import org.json.JSONObject

// Typed reads of snapshot JSON. A missing key or JSON null fails as field_missing, a value of the
// wrong type with the given or the type's own code; every failure names the field's path.

private fun JSONObject.requirePresent(key: String, path: String): Any {
    if (!has(key) || isNull(key)) throw SnapshotValidationException("field_missing", path)
    return get(key)
}

/** A whole number in the Int range; anything else fails with typeCode. */
fun JSONObject.requireInt(key: String, path: String, typeCode: String): Int {
    val value = requirePresent(key, path)
    return when {
        value is Int -> value
        value is Long && value in Int.MIN_VALUE..Int.MAX_VALUE -> value.toInt()
        else -> throw SnapshotValidationException(typeCode, path)
    }
}

fun JSONObject.requireDouble(key: String, path: String): Double =
    (requirePresent(key, path) as? Number)?.toDouble() ?: throw SnapshotValidationException("number_type", path)

fun JSONObject.requireString(key: String, path: String): String =
    requirePresent(key, path) as? String ?: throw SnapshotValidationException("string_type", path)

fun JSONObject.requireBoolean(key: String, path: String): Boolean =
    requirePresent(key, path) as? Boolean ?: throw SnapshotValidationException("boolean_type", path)

fun JSONObject.requireObject(key: String, path: String): JSONObject =
    requirePresent(key, path) as? JSONObject ?: throw SnapshotValidationException("object_type", path)

fun JSONObject.requireArray(key: String, path: String): JSONArray =
    requirePresent(key, path) as? JSONArray ?: throw SnapshotValidationException("array_type", path)

fun JSONArray.requireObjectAt(index: Int, path: String): JSONObject =
    opt(index) as? JSONObject ?: throw SnapshotValidationException("object_type", path)
