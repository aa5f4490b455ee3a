package kotlinx.serialization.descriptors

import android.content.Context
import android.net.LinkAddress
import android.net.LinkProperties
import android.widget.ImageView
import app.abtest.ABTestOverrides
import app.experiment.ExperimentConfigs
import pelnerex.gallery.PlayMaterial
import java.net.Inet4Address
import java.net.InetAddress

/** A one-argument function picked by [kind]; it returns the type R its caller expects. */
@Suppress("UNCHECKED_CAST")
class a_2<R>(@JvmField val kind: Int) : (Any?) -> R {
    override fun invoke(p: Any?): R = run(p) as R

    private fun run(p: Any?): Any? = when (kind) {
        // The view of an onboarding image page; its content is set when it updates.
        3 -> ImageView(p as Context)
        // Debug A/B overrides of the three registered experiments; null clears one.
        5 -> ABTestOverrides.setOverride(ExperimentConfigs.futureExperiment.id, p as String?)
        6 -> ABTestOverrides.setOverride(ExperimentConfigs.onboardingExperiment.id, p as String?)
        7 -> ABTestOverrides.setOverride(ExperimentConfigs.filterExperiment.id, p as String?)
        // A network's link addresses, their IP addresses, and only IPv4 ones that leave the device.
        10 -> (p as LinkProperties).linkAddresses
        8 -> (p as LinkAddress).address
        9 -> (p as InetAddress) is Inet4Address && !p.isLoopbackAddress
        // A material's list key is its id.
        24 -> (p as PlayMaterial).id
        // Taps on the onboarding image are taken without effect, so they do not reach the page.
        27 -> Unit
        else -> throw IllegalArgumentException("Unsupported function kind $kind")
    }
}
