/*
 * Property reference to PlayMaterial.id; get casts its receiver, so any other type throws
 * ClassCastException.
 */
package pelnerex.gallery

import kotlin.jvm.internal.PropertyReference1Impl

object TokenIdRef : PropertyReference1Impl(PlayMaterial::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as PlayMaterial).id
}
