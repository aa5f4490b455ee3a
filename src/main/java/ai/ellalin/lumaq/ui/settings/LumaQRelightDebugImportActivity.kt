/*
 * Lists relight material imported for debugging and runs new imports from scanned QR text.
 * loadImports rebuilds importsState from the folders in RelightStore's cache directory.
 * RelightDebugImportStateHost renders that list together with busyState and messageState. An
 * import runs in runDebugImport on the IO dispatcher and then reloads the list. Picker results
 * come back through pickerLauncher.
 */
package ai.ellalin.lumaq.ui.settings

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import app.relight.MultiKeyComparator
import app.relight.RelightDebugLocalEntry
import app.relight.RelightStore
import app.relight.debug.RelightDebugHandler
import app.relight.debug.RelightDebugImportStateHost
import app.relight.debug.SuspendTask
import app.ui.common.NetworkUtils
import app.util.ToastUtils
import ai.ellalin.lumaq.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ui.common.installComposeContent

class LumaQRelightDebugImportActivity : ComponentActivity() {
    /**
     * Created on first access, which happens in loadImports during onCreate.
     */
    internal val importStorage by lazy { RelightStore(this) }
    val importsState = mutableStateOf<List<RelightDebugLocalEntry>>(emptyList())
    val busyState = mutableStateOf(false)
    val messageState = mutableStateOf("")
    @JvmField
    val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        TaggedCallbackAdapter(this, 28).onActivityResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = 0xFF121218.toInt()
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // Filled before the content is installed, so the first composition already has the list.
        loadImports()
        installComposeContent { RelightDebugImportStateHost(this) }
    }

    /** Shows an import's progress text; callable from any thread. */
    fun onImportProgress(status: String) {
        RelightDebugHandler(this, 2).invoke(status)
    }

    /**
     * Imports the material a scanned QR names, then reloads the list. busyState was set by the
     * caller; it and the message are cleared after either outcome.
     */
    suspend fun runDebugImport(qrText: String) {
        try {
            // Only the import itself runs on the IO dispatcher. loadImports and the toasts after
            // it run back on the caller's context.
            withContext(Dispatchers.IO) { SuspendTask(2, this@LumaQRelightDebugImportActivity, qrText).invoke(this) }
            loadImports()
            ToastUtils.showToast(this, getString(R.string.relight_debug_import_success), 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the network handler does not take the error, a long toast (duration 1) shows
            // the exception's message or, if that is null, the generic failure string.
            if (!NetworkUtils.handleNetworkError(this, e, true)) {
                ToastUtils.showToast(this, e.message ?: getString(R.string.relight_debug_import_failed), 1)
            }
        }
        busyState.value = false
        messageState.value = ""
    }

    /**
     * A null result from listFiles becomes an empty list, and folders for which readLocalEntry
     * returns null are dropped instead of failing the whole load.
     */
    fun loadImports() {
        // Skip the store's internal staging and backup folders.
        importsState.value = importStorage.cacheDir.listFiles().orEmpty().filter { it.isDirectory && it.name != ".staging" && it.name != ".backup" }.mapNotNull { RelightStore.readLocalEntry(it) }.sortedWith(MultiKeyComparator(4))
    }
}
