/*
 * Asks for a route by location, with a parameter map and a request id. The map, whose values may
 * be null, is compared and hashed deeply through PigeonUtils.
 */
package app.camera2

import pigeon.PigeonUtils

data class FlutterRouteRequest(
    val location: String,
    val parameters: Map<String, Any?>,
    val requestId: String
) {
    override fun equals(other: Any?): Boolean {
        if (other == null || other.javaClass != javaClass) {
            return false
        }
        if (this === other) {
            return true
        }
        val that = other as FlutterRouteRequest
        // Two requests with the same location and id but different parameters are unequal.
        return PigeonUtils.deepEquals(location, that.location) &&
            PigeonUtils.deepEquals(parameters, that.parameters) &&
            PigeonUtils.deepEquals(requestId, that.requestId)
    }

    override fun hashCode(): Int {
        var result = javaClass.hashCode()
        result = 31 * result + location.hashCode()
        result = 31 * result + PigeonUtils.deepHash(parameters)
        result = 31 * result + PigeonUtils.deepHash(requestId)
        return result
    }
}
