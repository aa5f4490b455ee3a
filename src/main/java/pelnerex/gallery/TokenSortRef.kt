/*
 * Property reference to PlayMaterial.sort; get casts the receiver and returns the boxed Int.
 */
package pelnerex.gallery

import kotlin.jvm.internal.PropertyReference1Impl

object TokenSortRef : PropertyReference1Impl(PlayMaterial::class.java, "sort", "getSort()I", 0) {
    override fun get(receiver: Any?): Any? = (receiver as PlayMaterial).sort
}
