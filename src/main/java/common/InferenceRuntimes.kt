package common

import app.imaging.ImageUtils
import app.relight.ModelEnvelopes

/** The runtime the relight model is chosen for on this device. */
object InferenceRuntimes {
    /** This device's chipset as the model query names it, or the CPU fallback "CPU_FLOAT16". */
    @JvmStatic
    fun current(): String = ModelEnvelopes.normalizeChipset(ImageUtils.detectVariantName() ?: "CPU_FLOAT16")
}
