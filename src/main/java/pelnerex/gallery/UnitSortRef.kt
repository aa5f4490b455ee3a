/*
 * Property reference to PlayMaterialCategory.sort; get casts the receiver and returns the boxed
 * Int.
 */
package pelnerex.gallery

import kotlin.jvm.internal.PropertyReference1Impl

object UnitSortRef : PropertyReference1Impl(PlayMaterialCategory::class.java, "sort", "getSort()I", 0) {
    override fun get(receiver: Any?): Any? = (receiver as PlayMaterialCategory).sort
}
