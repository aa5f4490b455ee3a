/*
 * Immutable outcome holding the asset in view, the chosen asset ids, and whether import was
 * confirmed.
 */
package app.album2

data class PickerResult(
    val currentAssetId: Long,
    val selectedAssetIds: List<Long>,
    val confirmImport: Boolean
) {
    override fun toString(): String {
        return "Result(currentAssetId=$currentAssetId, selectedAssetIds=$selectedAssetIds, confirmImport=$confirmImport)"
    }
}
