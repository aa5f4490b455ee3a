/*
 * Wraps a JSON item as the found case of ItemLookupResult.
 */
package app.relight

import org.json.JSONObject

data class FoundItem(val item: JSONObject) : ItemLookupResult() {
    override fun toString(): String = "Found(item=$item)"
}
