package ai.ellalin.lumaq

import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class PolaroidRelightActivity : AppCompatActivity() {
    companion object {
        @JvmField
        var activeInstance: WeakReference<PolaroidRelightActivity>? = null
    }
}
