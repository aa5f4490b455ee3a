/*
 * Property reference to PlayMaterialTheme.id; get casts its receiver, so any other type throws
 * ClassCastException.
 */
package pelnerex.gallery

import kotlin.jvm.internal.PropertyReference1Impl

object WrapperIdRef : PropertyReference1Impl(PlayMaterialTheme::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as PlayMaterialTheme).id
}
