/*
 * Groups a date stamp, version name and directory name into one value.
 */
package app.update

data class VersionDirectory(
    val dateStamp: String,
    val versionName: String,
    val directoryName: String,
)
