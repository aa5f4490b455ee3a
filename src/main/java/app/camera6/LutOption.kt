/*
 * A selectable LUT; toString labels it LUTOption.
 */
package app.camera6

data class LutOption(
    val id: String,
    val assetName: String,
    val displayName: String,
) {
    override fun toString(): String {
        return "LUTOption(id=$id, assetName=$assetName, displayName=$displayName)"
    }
}
