package tasks

import gpu.raw.BitmapTextureCache

/** Run on the LUT upload thread, it sets up that thread's GL renderer before shaders are prewarmed. */
class WarmupTask(val kind: Int) : Runnable {
    override fun run() {
        BitmapTextureCache.initRenderer()
    }
}
