/*
 * Clears Glide's in-memory cache when the system reports memory pressure.
 */
package app.filter

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.bumptech.glide.Glide

class MemoryTrimCallbacks(
    private val owner: PhotoDisplayLoader
) : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    override fun onLowMemory() {
        Glide.get(owner.context).clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        // Levels at or above RUNNING_CRITICAL include UI-hidden and background trims; lighter
        // running levels keep the cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Glide.get(owner.context).clearMemory()
        }
    }
}
