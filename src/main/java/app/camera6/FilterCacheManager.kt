/*
 * Keeps a disk cache of server-supplied icons for the built-in camera modes in step with the
 * latest filters response. syncFilters bumps a generation counter and swaps in the new icon URL
 * map. It then removes entries whose URL is now empty and submits download tasks for icons that
 * are missing or from another version, blocking until each task ends. isEntryCurrent and
 * removeCacheEntry compare against that generation and URL, so work from an older sync can be told
 * apart. Where both locks are held, operationLock is taken before stateLock.
 */
package app.camera6

import ai.ellalin.lumaq.diagnostics.DiagnosticThreadFactory
import ai.ellalin.network.camera.CameraFiltersResponse
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.util.f_2
import app.album2.CameraUtils
import app.postcard.CallbackDispatcher
import app.relight.debug.RuntimeEnvironment
import app.update.DispatchTask
import java.io.File
import java.io.IOException
import java.util.EnumMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FilterCacheManager(
    context: Context,
    val downloader: HttpDownloader,
    val storage: CameraModeIconStore,
    environment: RuntimeEnvironment,
) {
    val environmentName: String = environment.key
    val payloadValidator = ImageValidator()
    /**
     * All instances share this pool's three threads.
     */
    val downloadExecutor: ExecutorService = sharedDownloadExecutor
    val callbackDispatcher = CallbackDispatcher(Handler(Looper.getMainLooper()), 4)
    val operationLock = Any()
    val stateLock = Any()
    val pendingLock = Any()
    val pendingRequests = linkedSetOf<Any>()
    /**
     * Only filter ids in this set are accepted from a response; any other id is dropped.
     */
    val knownModeIds = CameraModeCatalog.BUILTIN_FILTERS.mapTo(linkedSetOf()) { it.id }

    /**
     * Incremented on each accepted sync and when a waiting sync is interrupted; guarded by
     * stateLock.
     */
    var generation: Long = 0L
    var iconUrls: Map<String, String> =
        emptyMap()
    var cachedEntries: Map<String, CameraModeIconManifestEntry> =
        runCatching { storage.readManifest() }.getOrElse { emptyMap() }

    fun isEntryCurrent(request: DownloadRequest) = synchronized(stateLock) {
        generation == request.generation && iconUrls[request.modeId] == request.sourceUrl
    }

    fun notifyListeners(modeIds: Set<String>) {
        // The list is copied under pendingLock so the post runs without holding it; with nothing
        // pending, no callback is posted.
        val requests = synchronized(pendingLock) { pendingRequests.toList() }
        if (requests.isEmpty()) return
        (callbackDispatcher.target as Handler).post(f_2(requests, 27, this, modeIds))
    }

    fun removeCacheEntry(expectedGeneration: Long, modeId: String) {
        var removedEntry: CameraModeIconManifestEntry? = null
        val committed = synchronized(operationLock) {
            val updatedEntries = synchronized(stateLock) {
                removedEntry =
                    if (generation == expectedGeneration && iconUrls[modeId] == "") cachedEntries[modeId] else null
                removedEntry?.let { LinkedHashMap(cachedEntries).apply { remove(modeId) } }
            }
            if (updatedEntries == null) {
                false
            } else {
                // The manifest is written outside stateLock, so isEntryCurrent is not held up by
                // disk I/O, while operationLock keeps commits ordered.
                val saved = try {
                    storage.writeManifest(updatedEntries)
                    true
                } catch (e: IOException) {
                    false
                }
                if (saved) {
                    // Memory changes only after a successful write; an IOException leaves
                    // everything as it was and skips notification and deletion.
                    synchronized(stateLock) { cachedEntries = updatedEntries }
                }
                saved
            }
        }
        if (!committed) return
        notifyListeners(setOf(modeId))
        // The file is deleted last, outside the locks, once the manifest no longer lists it.
        storage.delete(checkNotNull(removedEntry).cacheKey)
    }

    fun syncFilters(response: CameraFiltersResponse) {
        val configVersion = response.configVersion?.trim().orEmpty()
        val filtersVersion = response.filtersVersion?.trim().orEmpty()
        if (configVersion.isEmpty() || filtersVersion.isEmpty()) return
        val version = CameraModeIconVersion(configVersion, filtersVersion)
        val filters = response.filters ?: emptyList()
        if (filters.isEmpty()) return
        // Blank or unknown ids are skipped; for duplicate ids the last filter wins, because toMap
        // keeps the later pair.
        val configuredIcons = filters
            .mapNotNull { filter -> filter.filterId?.trim().orEmpty().takeIf { knownModeIds.contains(it) }?.let { it to filter } }
            .toMap()
            .mapValues { (_, filter) -> CameraUtils.sanitizeHttpsUrl(filter.filterIcon) }
        val (nextGeneration, oldEntries) = synchronized(operationLock) {
            synchronized(stateLock) {
                // The bump and the entries snapshot happen in one step, so requests from earlier
                // syncs now fail isEntryCurrent.
                generation += 1
                iconUrls = configuredIcons
                generation to cachedEntries
            }
        }

        val requests = mutableListOf<DownloadRequest>()
        val stale = mutableListOf<String>()
        configuredIcons.forEach { (modeId, iconUrl) ->
            val entry = oldEntries[modeId]
            if (iconUrl.isEmpty()) {
                if (entry != null) stale += modeId
                return@forEach
            }
            // A zero-length file counts as missing, and any error while checking also gives false.
            val cacheFilePresent = runCatching {
                entry != null &&
                    File(storage.store, CameraModeIconStore.cacheFileName(entry.cacheKey)).let { it.isFile && it.length() > 0L }
            }.getOrDefault(false)
            if (entry != null && entry.version == version && cacheFilePresent) return@forEach
            // Example: an entry at the same version with an empty file gets cache_missing; no
            // entry, or another version with its file present, gets version_changed.
            requests += DownloadRequest(
                modeId,
                iconUrl,
                version,
                nextGeneration,
                if (entry != null && !cacheFilePresent) "cache_missing"
                else "version_changed",
            )
        }

        stale.forEach { removeCacheEntry(nextGeneration, it) }
        var interrupted = false
        // Every task is submitted first, then each is awaited in order.
        requests.map { downloadExecutor.submit(DispatchTask(this, it, 11)) }.forEach { future ->
            while (true) {
                try {
                    future.get()
                    break
                } catch (error: InterruptedException) {
                    // Advance the generation so downloads from this sync are treated as outdated.
                    synchronized(operationLock) {
                        // After this, the loop calls get again, so the task is still awaited.
                        synchronized(stateLock) { if (generation == nextGeneration) generation += 1 }
                    }
                    interrupted = true
                } catch (ignored: Exception) {
                    // A failing task ends the wait for that task only; the rest are still awaited.
                    break
                }
            }
        }
        // The interrupt flag is restored once, after every task has been waited on.
        if (interrupted) Thread.currentThread().interrupt()
    }

    companion object {
        val sharedDownloadExecutor: ExecutorService =
            Executors.newFixedThreadPool(3, DiagnosticThreadFactory(15))
        val modesByEnvironment = EnumMap<RuntimeEnvironment, FilterCacheManager>(
            RuntimeEnvironment::class.java,
        )
    }
}
