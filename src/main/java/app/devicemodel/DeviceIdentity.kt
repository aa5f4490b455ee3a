/*
 * Immutable manufacturer, model and marketing-name triple with value equality and hashing.
 * current() casts DeviceNames.brandNameProvider.value, so it throws ClassCastException if that
 * value is not a DeviceIdentity. toString uses the labels LQDeviceIdentity and modelIdentifier.
 */
package app.devicemodel

class DeviceIdentity(
    val manufacturer: String,
    val model: String,
    val marketingName: String
)
{
    override fun equals(other: Any?) = this === other || other is DeviceIdentity &&
            manufacturer == other.manufacturer &&
            model == other.model &&
            marketingName == other.marketingName

    override fun hashCode() = 31 * (31 * manufacturer.hashCode() + model.hashCode()) + marketingName.hashCode()

    override fun toString() = "LQDeviceIdentity(manufacturer=$manufacturer, modelIdentifier=$model, marketingName=$marketingName)"

    companion object {
        /** This device's identity, worked out once. */
        @JvmStatic
        fun current(): DeviceIdentity = DeviceNames.brandNameProvider.value as DeviceIdentity
    }
}
