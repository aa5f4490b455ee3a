/*
 * Three variant groups whose VariantInfo ids are "a", "b" and "c".
 */
package app.experiment

import app.abtest.VariantInfo

enum class VariantGroup(override val id: String) : VariantInfo {
    A("a"),
    B("b"),
    C("c"),
}
