/*
 * Property reference to PlayMaterialTheme.sort; get casts the receiver and returns the boxed Int.
 */
package pelnerex.gallery

import kotlin.jvm.internal.PropertyReference1Impl

object WrapperSortRef : PropertyReference1Impl(PlayMaterialTheme::class.java, "sort", "getSort()I", 0) {
    override fun get(receiver: Any?): Any? = (receiver as PlayMaterialTheme).sort
}
