/*
 * Describes one runtime attempt by name, accelerator and cache settings. Every field except the
 * GPU model cache key has a default, so callers must always supply that key.
 */
package app.relight

import java.io.File

internal data class RuntimeAttempt(
    val name: String,
    val accelerator: LiteRtAccelerator,
    val npuBackend: DelegateCacheMode = DelegateCacheMode.NONE,
    val nativeLibraryDir: String = "",
    val npuCacheDir: File? = null,
    val gpuCacheDir: File? = null,
    val gpuModelCacheKey: String,
)
