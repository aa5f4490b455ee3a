package app.camera3

/**
 * One row of the album filter panel: the category key ("__all__" and "__unknown__" are the
 * sentinels), its title, how many records it holds, its newest record time and its icon.
 */
data class FilterOption(
    val key: String,
    val title: String,
    val count: Int,
    val latestCreatedAtMillis: Long,
    val iconRes: Int,
)
