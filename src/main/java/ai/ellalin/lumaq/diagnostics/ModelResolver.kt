package ai.ellalin.lumaq.diagnostics

import android.content.Context
import app.relight.ModelDownloadCoordinator
import app.relight.ModelEnvelopes
import app.relight.ModelStore

/** Finds the installed relight model that inference runs with for a chipset ([runMode]). */
class ModelResolver(private val context: Context, private val runMode: String) {

    /** The model's identity: contract is its inference architecture, revision its version code. */
    class Model(val contract: String, val modelId: String, val revision: Long, val modelVersion: String)

    /** The newest installed model for the chipset, else for the CPU fallback; null when none is installed. */
    fun currentModel(): Model? {
        ModelDownloadCoordinator.initialize(context)
        val installed = ModelDownloadCoordinator.modelStore?.readInstalledModels() ?: return null
        val candidates = installed.filter { ModelEnvelopes.normalizeChipset(it.model.chipType) == runMode }
            .ifEmpty { installed.filter { ModelEnvelopes.normalizeChipset(it.model.chipType) == "CPU_FLOAT16" } }
        val model = ModelStore.selectLatest(candidates)?.model ?: return null
        return Model(model.inferArch, model.modelName, model.versionCode, model.modelVersion)
    }
}
