/*
 * Groups a JSON sync payload, its assets keyed by role in insertion order, and a temporary root
 * directory.
 */
package app.relight

import java.io.File
import java.util.LinkedHashMap
import org.json.JSONObject

data class PreparedMobileRelightSync(
    val payload: JSONObject,
    val assetsByRole: LinkedHashMap<String, MobileRelightSyncAsset>,
    val temporaryRoot: File,
)
