/*
 * Immutable three-float vector. Equality uses Float.compareTo, so NaN matches itself and 0f
 * differs from -0f, consistent with hashCode. plus adds component-wise.
 */
package app.color

class Vec3(
    val x: Float, val y: Float, val z: Float
) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is Vec3 && x.compareTo(other.x) == 0 && y.compareTo(other.y) == 0 && z.compareTo(
            other.z
        ) == 0
    }

    override fun hashCode(): Int {
        return ((31 * x.hashCode() + y.hashCode()) * 31) + z.hashCode()
    }

    override fun toString(): String {
        return "Vec3(x=" + x + ", y=" + y + ", z=" + z + ")"
    }
    operator fun plus(other: Vec3) = Vec3(x + other.x, y + other.y, z + other.z)
}
