/*
 * Data for one pager page; data-class equality covers all four fields, as diffing requires.
 */
package app.gesture

import app.filter.ImageKind
import app.filter.PolaroidImageSelection

data class PagerItem(
    val selection: PolaroidImageSelection,
    val recordId: String,
    val contentVersion: Long,
    val purpose: ImageKind = ImageKind.DISPLAY,
)
