/*
 * Holds an identifier paired with the name of an area model.
 */
package app.relight

data class AreaLightSummary(
    val id: String,
    val areaModel: String,
)
