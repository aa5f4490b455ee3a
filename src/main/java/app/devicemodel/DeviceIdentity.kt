package app.devicemodel

class DeviceIdentity(
    val manufacturer: String,
    val modelIdentifier: String,
    val marketingName: String
)
{
    /**
     * Equality covers all three fields, and hashCode mixes the same fields, so equal identities
     * always hash alike.
     */
    override fun equals(other: Any?) = this === other || other is DeviceIdentity &&
            manufacturer == other.manufacturer &&
            modelIdentifier == other.modelIdentifier &&
            marketingName == other.marketingName

    override fun hashCode() = 31 * (31 * manufacturer.hashCode() + modelIdentifier.hashCode()) + marketingName.hashCode()

    override fun toString() = "LQDeviceIdentity(manufacturer=$manufacturer, modelIdentifier=$modelIdentifier, marketingName=$marketingName)"
}
