package ai.ellalin.lumaq.ui.settings

import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.abtest.ABTestOverrides
import app.model2.DefaultItems
import app.model2.ExperimentDebugSnapshot

class LumaQABTestDebugActivity : ComponentActivity() {

    /**
     * Replaced as a whole on each load. The screen recomposes because it reads this state.
     */
    private var experiments by mutableStateOf(emptyList<ExperimentDebugSnapshot>())

    private var userNameText by mutableStateOf("")

    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Must come before setContent, because window features can't be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = 0xFF121218.toInt()

        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Runs before setContent, so the first composition already has the identity and the
        // experiment list.
        loadExperiments()

        setContent {

            QuickABTestDebugScreen(
                userNameText = userNameText,
                modifier = Modifier.fillMaxSize(),
                experiments = experiments
            )
        }

        loaded = true
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume once onCreate has finished, so overrides changed elsewhere show
        // on return.
        if (loaded) loadExperiments()
    }

    private fun loadExperiments() {

        // Throws IllegalStateException if the runtime is not set up yet. This screen never
        // initialises it.
        val runtime = ABTestOverrides.runtime
            ?: error("ABTest must be initialized by the Application.")

        userNameText = runtime.identityProvider.currentIdentity()

        // One snapshot per entry of DefaultItems.items, in the same order. An empty list gives an
        // empty screen.
        experiments = DefaultItems.items.map { gate ->

            val diagnostics = gate.diagnosticsProvider()

            ExperimentDebugSnapshot(
                experimentId = gate.experiment.experimentId,
                experimentStatus = gate.experiment.status,
                candidateVariantIds = gate.experiment.allocations.map { it.variant.id },
                bucket = diagnostics.bucket,
                calculatedVariantId = diagnostics.calculatedVariant.id,
                forcedVariantId = diagnostics.forcedVariant?.id,
                effectiveVariantId = diagnostics.effectiveVariant.id
            )
        }
    }
}
