/*
 * Holds a mutable count and latest creation time for one category.
 */
package app.camera3

data class CategoryStats(
    val key: String,
    val title: String,
    var count: Int = 0,
    var latestCreatedAtMillis: Long = Long.MIN_VALUE
)
