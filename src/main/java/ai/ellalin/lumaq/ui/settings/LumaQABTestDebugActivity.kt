/*
 * Shows a debug list of A/B experiments and lets a tester force a variant for each one.
 * loadExperiments reads the install id from the runtime held by ABTestOverrides and turns every
 * gate in DefaultItems.items into an ExperimentDebugSnapshot. Both results are Compose state, so
 * assigning them redraws ABTestDebugScreen. Selecting a variant applies an override on the
 * matching gate and then reloads, so the forced and effective ids on screen follow the change.
 */
package ai.ellalin.lumaq.ui.settings

import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.abtest.ABTestOverrides
import app.model2.DefaultItems
import app.model2.ExperimentDebugSnapshot
import app.model2.VariantOverrideGate
import app.abtest.ExperimentDiagnostics
import app.relight.debug.ABTestDebugScreen

class LumaQABTestDebugActivity : ComponentActivity() {

    /**
     * Replaced with a whole new list on each load, and that assignment is what triggers
     * recomposition.
     */
    private var experiments by mutableStateOf(emptyList<ExperimentDebugSnapshot>())

    private var userNameText by mutableStateOf("")

    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = 0xFF121218.toInt()

        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Runs before setContent, so the first composition already has the install id and the
        // snapshots.
        loadExperiments()

        setContent {

            // In onSelect, first throws NoSuchElementException when no gate has the snapshot's
            // experiment id. The reload that follows rebuilds every snapshot, so forcedVariantId
            // and effectiveVariantId show the new override.
            ABTestDebugScreen(
                installId = userNameText,
                experiments = experiments,
                onBack = { finish() },
                onSelect = { snapshot, variantId ->
                    gates().first { it.experimentId == snapshot.experimentId }.applyOverride(variantId)
                    loadExperiments()
                }
            )
        }

        // Set once the content is installed. Because onResume runs after onCreate, every resume
        // from then on reloads the snapshots, including the first one.
        loaded = true
    }

    override fun onResume() {
        super.onResume()
        if (loaded) loadExperiments()
    }

    /**
     * The cast is unchecked: an element that is not a gate only fails, with ClassCastException,
     * when it is used as one.
     */
    @Suppress("UNCHECKED_CAST")
    private fun gates() = DefaultItems.items as List<VariantOverrideGate>

    fun loadExperiments() {

        // Throws IllegalStateException when no runtime has been set up, so this screen cannot open
        // before that happens.
        val runtime = ABTestOverrides.runtime
            ?: error("ABTest must be initialized by the Application.")

        userNameText = runtime.identityProvider.getInstallId()

        experiments = gates().map { gate ->

            val diagnostics = gate.diagnosticsProvider() as ExperimentDiagnostics

            // Variant ids are copied into a new ArrayList in allocation order. forcedVariantId is
            // null when no override is set.
            ExperimentDebugSnapshot(
                experimentId = gate.experiment.id,
                status = gate.experiment.status,
                variantIds = ArrayList(gate.experiment.allocations.map { it.variant.id }),
                bucket = diagnostics.bucket,
                calculatedVariantId = diagnostics.calculatedVariant.id,
                forcedVariantId = diagnostics.forcedVariant?.id,
                effectiveVariantId = diagnostics.effectiveVariant.id
            )
        }
    }
}
