/*
 * Holds one colour cluster: a Lab vector, chroma, energy, count and an integer key. Equality
 * compares floats with compareTo, so NaN equals NaN and 0f differs from -0f.
 */
package app.color

class Cluster {
    var lab: Vec3? = null
    var chroma: Float = 0f
    var energy: Float = 0f
    var count: Float = 0f
    var key: Int = 0

    override fun equals(other: Any?): Boolean {
        return this === other || other is Cluster && lab == other.lab && chroma.compareTo(other.chroma) == 0 && energy.compareTo(
            other.energy
        ) == 0 && count.compareTo(other.count) == 0 && key == other.key
    }

    override fun hashCode(): Int {
        // Throws NullPointerException while lab is unset, although equals accepts a null lab.
        return (((31 * lab!!.hashCode() + chroma.hashCode()) * 31 + energy.hashCode()) * 31
                + count.hashCode()) * 31 + key.hashCode()
    }

    override fun toString(): String {
        return "Cluster(lab=" + lab + ", chroma=" + chroma + ", energy=" + energy + ", count=" + count + ", key=" + key + ")"
    }
}
