/*
 * Pairs a faceParse JSON object with a nullable updatedAt Long.
 */
package app.relight

import org.json.JSONObject

data class Entry(
    val faceParse: JSONObject,
    val updatedAt: Long?,
)
