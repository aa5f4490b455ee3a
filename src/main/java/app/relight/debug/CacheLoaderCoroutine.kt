/*
 * Runs one of four background loads chosen by kind: cache and backup size stats, an entry's source
 * bitmap, a file preview, or a catalog reload. create copies input and kind into a fresh instance,
 * and invoke hands that instance a success of Unit. invokeSuspend then does all the work in one
 * pass, with no suspension, and returns the loaded value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.relight.debug

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import androidx.compose.ui.graphics.asImageBitmap
import pelnerex.gallery.GalleryViewModel
import app.relight.RelightDebugLocalEntry
import app.util.Logger
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * input is cast according to kind, so its runtime type must match: CacheStorage for 0,
 * RelightDebugLocalEntry for 1, File for 2, and GalleryViewModel for any other kind.
 */
class CacheLoaderCoroutine(
    val input: Any?,
    completion: Continuation<Any?>?,
    val kind: Int
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * The incoming value is ignored and only the completion changes, so every start runs with the
     * same input and kind.
     */
    override fun create(
        value: Any?,
        completion: Continuation<*>
    ): Continuation<Unit> =
        CacheLoaderCoroutine(input, completion as Continuation<Any?>, kind)
            as Continuation<Unit>

    override fun invoke(
        scope: CoroutineScope,
        continuation: Continuation<Any?>
    ): Any? = (create(scope, continuation) as CacheLoaderCoroutine).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failure handed in on resume is rethrown here instead of running the load.
        result.getOrThrow()
        return when (kind) {
            0 -> {
                val storage = input as CacheStorage
                val records = storage.store.records()
                // Null or blank paths are dropped, and directories are deduplicated by absolute
                // path, so two records that share a folder are measured once.
                val photoDirectories = records.mapNotNull { record ->
                    record.photoDirectoryPath
                        ?.takeIf(String::isNotBlank)
                        ?.let(::File)
                }.distinctBy { directory -> directory.absolutePath }
                // Only directories that exist count here, and only the allowed file names inside
                // them.
                val sharedBytes = photoDirectories.sumOf { directory ->
                    if (!directory.exists()) {
                        0L
                    } else {
                        CacheStorage.ALLOWED_FILE_NAMES.sumOf { fileName ->
                            CacheStorage.directorySize(File(directory, fileName))
                        }
                    }
                }
                val directoryBytes = photoDirectories.sumOf { directory ->
                    CacheStorage.directorySize(directory)
                }
                // This is whatever else sits in the directories: with 10,000 bytes in total and
                // 7,000 in allowed files, 3,000 remain. The value is clamped so it never goes
                // negative.
                val remainingBytes = (directoryBytes - sharedBytes).coerceAtLeast(0L)
                val cacheBytes = storage.cacheFiles()
                    .distinctBy { file -> file.absolutePath }
                    .sumOf { file -> CacheStorage.directorySize(file) }
                // records.size counts every record, including those with no photo directory.
                CacheBackupStats(sharedBytes, records.size, remainingBytes, cacheBytes)
            }
            // The result is null when the source cannot be decoded, since BitmapFactory.decodeFile
            // returns null in that case.
            1 -> (input as RelightDebugLocalEntry).sourceFile.absolutePath
                .let(BitmapFactory::decodeFile)
                ?.asImageBitmap()
            2 -> {
                val file = input as File
                // A path that is missing, or that is not a regular file, falls through to the
                // warning and Missing below.
                file.takeIf(File::exists)?.takeIf(File::isFile)?.let { existingFile ->
                    try {
                        when (fileKind(existingFile)) {
                            PolaroidFileKind.IMAGE -> {
                                // The listener fills these refs while the header is read, so they
                                // are read only after decodeBitmap returns.
                                val width = Ref.IntRef()
                                val height = Ref.IntRef()
                                val source = ImageDecoder.createSource(existingFile)
                                ImageDecoder.decodeBitmap(
                                    source,
                                    SampleSizeHeaderListener(width, height)
                                ).let {
                                    ImageContent(it, width.element, height.element)
                                }
                            }
                            PolaroidFileKind.JSON -> {
                                formatJson(existingFile.readText()).fold(
                                    onSuccess = ::JsonContent,
                                    onFailure = { exception ->
                                        Logger.log(
                                            5,
                                            "SandboxBrowser",
                                            "Unable to parse JSON preview: ${existingFile.path}",
                                            exception
                                        )
                                        NoPreview
                                    }
                                )
                            }
                            PolaroidFileKind.HEX -> NoPreview
                        }
                    } catch (exception: Exception) {
                        // Any exception from reading or decoding the file is logged and shown as
                        // NoPreview rather than thrown.
                        Logger.error(
                            "SandboxBrowser",
                            "Unable to load preview: ${existingFile.path}",
                            exception
                        )
                        NoPreview
                    }
                } ?: run {
                    Logger.warn("SandboxBrowser", "Preview file is missing: ${file.path}")
                    Missing
                }
            }
            else -> (input as GalleryViewModel).catalogRepository.loadCatalog(true)
        }
    }
}
