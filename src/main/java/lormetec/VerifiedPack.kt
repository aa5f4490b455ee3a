/*
 * Holds a validated pack version and its resources indexed by key.
 */
package lormetec

import ai.ellalin.lumaq.lutcore.LutPackResource

data class VerifiedPack(
    val version: String,
    val resources: Map<String, LutPackResource>
)
