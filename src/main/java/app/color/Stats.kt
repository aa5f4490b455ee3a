/*
 * Pairs a mean vector with a standard-deviation vector; equality and hashing delegate to Vec3.
 */
package app.color

class Stats(
    val mean: Vec3, val std: Vec3
) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is Stats && mean == other.mean && std == other.std
    }

    override fun hashCode(): Int {
        return 31 * mean.hashCode() + std.hashCode()
    }

    override fun toString(): String {
        return "Stats(mean=" + mean + ", std=" + std + ")"
    }
}
