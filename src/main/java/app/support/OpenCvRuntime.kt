package app.support

import org.opencv.android.OpenCVLoader

/** Whether OpenCV's native library is loaded; probed once by PaletteAnalyzer. */
object OpenCvRuntime {
    /** Null until probed, then the cached outcome. */
    @Volatile
    var available: Boolean? = null

    /** Runs OpenCVLoader's no-argument static loader [name] (initLocal or initDebug). */
    fun invokeLoader(name: String): Boolean =
        OpenCVLoader::class.java.getMethod(name).invoke(null) as Boolean
}
