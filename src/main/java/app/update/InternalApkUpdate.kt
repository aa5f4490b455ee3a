/*
 * Value holder for one update: version name, directory name and APK URL.
 */
package app.update

data class InternalApkUpdate(
    val versionName: String,
    val directoryName: String,
    val apkUrl: String
)
