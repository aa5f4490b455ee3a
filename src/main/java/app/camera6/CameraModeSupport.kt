/*
 * Returns a vendor adjustment of 0 or 0.5 for a mode, based on the mode id and whether the current
 * device matches one of the listed manufacturer and model patterns.
 */
package app.camera6

import app.devicemodel.DevicePatterns
import app.devicemodel.DeviceIdentity

object CameraModeSupport {
    fun computeVendorAdjustment(
        modeId: String,
        currentWb: Float,
        isAuto: Boolean,
    ): Float {
        // Each brand check reads DeviceIdentity.current(), compares the manufacturer
        // case-insensitively and fully matches the trimmed model.
        val oppoDevice = DeviceIdentity.current()
        val oppo = "OPPO".equals(oppoDevice.manufacturer, ignoreCase = true) &&
            DevicePatterns.oppoFindXUltraPattern.matcher(
                (oppoDevice.model).trim()
            ).matches()
        val vivoDevice = DeviceIdentity.current()
        val vivo = "vivo".equals(vivoDevice.manufacturer, ignoreCase = true) &&
            DevicePatterns.vivoXUltraPattern.matcher(
                (vivoDevice.model).trim()
            ).matches()
        val xiaomiDevice = DeviceIdentity.current()
        val xiaomiSeries = "Xiaomi".equals(xiaomiDevice.manufacturer, ignoreCase = true) &&
            DevicePatterns.xiaomiNumberedPattern.matcher(
                (xiaomiDevice.model).trim()
            ).matches()
        val xiaomi15Device = DeviceIdentity.current()
        val xiaomi15Series = "Xiaomi".equals(xiaomi15Device.manufacturer, ignoreCase = true) &&
            DevicePatterns.xiaomi15Pattern.matcher(
                (xiaomi15Device.model).trim()
            ).matches()

        // Unlisted modes get 0 on any device.
        if (modeId !in SUPPORTED_MODE_IDS) return 0.0f
        // A device matching both Xiaomi patterns, in auto, with currentWb strictly between 0 and 1
        // (e.g. 0.4) gets 0; at exactly 0 or 1 it falls through to 0.5.
        if (xiaomiSeries && xiaomi15Series && isAuto && currentWb > 0.0f && currentWb < 1.0f) return 0.0f
        // Any recognised family gets 0.5; every other device gets 0.
        return if (!xiaomiSeries && !vivo && !oppo) 0.0f else 0.5f
    }

    /**
     * Only these mode ids can receive a non-zero adjustment.
     */
    val SUPPORTED_MODE_IDS = setOf("cm_002", "cm_003", "cm_004")
}
