/*
 * Property reference to PlayMaterialCategory.id; get casts its receiver, so any other type throws
 * ClassCastException.
 */
package pelnerex.gallery

import kotlin.jvm.internal.PropertyReference1Impl

object UnitIdRef : PropertyReference1Impl(PlayMaterialCategory::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as PlayMaterialCategory).id
}
