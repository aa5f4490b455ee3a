/*
 * Holds one photo action's id, label, icon and optional background; enabled defaults true.
 */
package app.ui.common

data class PolaroidPhotoAction(
    val id: String,
    val label: String,
    val iconRes: Int,
    val enabled: Boolean = true,
    val backgroundRes: Int? = null
)
