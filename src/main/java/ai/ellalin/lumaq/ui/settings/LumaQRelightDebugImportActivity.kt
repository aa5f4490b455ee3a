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
import androidx.activity.compose.setContent

class LumaQRelightDebugImportActivity : ComponentActivity() {
    /**
     * Created on first access, in loadImports during onCreate, not at construction.
     */
    val importStorage by lazy { RelightStore(this) }
    val importsState = mutableStateOf<List<RelightDebugLocalEntry>>(emptyList())
    val busyState = mutableStateOf(false)
    val messageState = mutableStateOf("")
    /**
     * registerForActivityResult must be called before the activity is started. A property
     * initializer meets that rule.
     */
    val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), TaggedCallbackAdapter(this, 28))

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
        // Loads synchronously before content is installed, so the first frame already shows the
        // list.
        loadImports()
        setContent { RelightDebugImportStateHost(this) }
    }

    /**
     * Each subdirectory of the cache folder is one entry. A null listing gives an empty list, and
     * mapNotNull drops unreadable folders. For example, folders a, .staging and b, with b
     * unreadable, yield one entry.
     */
    fun loadImports() {
        // Skip the store's internal staging and backup folders.
        importsState.value = importStorage.cacheDir.listFiles().orEmpty().filter { it.isDirectory && it.name != ".staging" && it.name != ".backup" }.mapNotNull { RelightStore.readLocalEntry(it) }.sortedWith(MultiKeyComparator(4))
    }
}
