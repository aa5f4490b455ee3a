/*
 * Returns a parsed PlayMaterialsCatalog, preferring in turn a remembered value, the cache's stored
 * body, and then a network fetch or the bundled fallback. resolveContract reads only the cache and
 * the bundle. refreshContract may call fetchSource, writes a good response back to the cache, and
 * reports each outcome on a PelneRexEvents event. Both methods lock on the instance and set the
 * volatile cachedContract, so the result of a refresh is what later resolve calls return.
 */
package analytics.sls

import app.image.MaterialsFallbackLoader
import app.onboarding.EventAttributeSupplier
import app.onboarding.TelemetryPayloadSupplier
import android.content.Context
import android.os.RemoteException
import android.os.SystemClock
import androidx.compose.runtime.d_2
import app.util.ThreadPools
import app.album2.CameraUtils
import pelnerex.gallery.PelneRexEvents
import pelnerex.gallery.PlayMaterialsCache
import pelnerex.gallery.PlayMaterialsCatalog
import java.util.UUID
import java.util.concurrent.CompletableFuture

class ContractLoader {
  private lateinit var cache: PlayMaterialsCache
  private lateinit var fetchSource: d_2
  private lateinit var bundledSource: MaterialsFallbackLoader
  lateinit var appContext: Context
  lateinit var uuid: String
  lateinit var epochGuard: EpochGuard

  /**
   * Sets only the three source fields, so uuid, appContext and epochGuard stay unset, and reading
   * them throws UninitializedPropertyAccessException. In the same way, an instance built by the
   * second constructor cannot call resolveContract or refreshContract.
   */
  constructor(
    cache: PlayMaterialsCache,
    fetch: d_2,
    bundled: MaterialsFallbackLoader
  ) {
    this.cache = cache
    this.fetchSource = fetch
    this.bundledSource = bundled
  }

  constructor(context: Context, epochGuard: EpochGuard) {
    this.uuid = UUID.randomUUID().toString()
    this.appContext = context.applicationContext
    this.epochGuard = epochGuard
  }

  @Volatile
  private var cachedContract: PlayMaterialsCatalog? = null

  @Volatile
  @JvmField
  var uploadService: UploadService? = null

  fun resolveContract(): PlayMaterialsCatalog? {
    // Double-checked read: the unlocked check handles the common case, and the check inside the
    // lock keeps two threads from both parsing. A null result is stored too, so the next call
    // repeats the lookup.
    cachedContract?.let { return it }
    synchronized(this) {
      cachedContract?.let { return it }
      val cachedBody = cache.readCachedBody()
      val contract = cachedBody?.first ?: run {
        val bundledBody = runCatching(bundledSource).getOrNull() as String? ?: return@run null
        runCatching { CameraUtils.parseCatalog(bundledBody) }.getOrNull()
      }
      cachedContract = contract
      return contract
    }
  }

  fun drainAnalytics(timeoutMs: Long): CompletableFuture<Unit> {
    val completion = CompletableFuture<Unit>()
    uploadService?.let { service ->
      try {
        service.acknowledge(timeoutMs, uuid)
      } catch (error: RemoteException) {
      }
    }
    // The deadline is a fixed 90 seconds on the elapsedRealtime clock and does not depend on
    // timeoutMs. The future is completed only through the task, never here.
    val deadline = SystemClock.elapsedRealtime() + 90000L
    ThreadPools.executeNamed(SLS_DRAIN_EXECUTOR, LockProbeTask(this, completion, deadline, 0))
    return completion
  }

  fun refreshContract(forceNetwork: Boolean): PlayMaterialsCatalog? = synchronized(this) {
    val event = PelneRexEvents.beginCatalog(forceNetwork)
    val cachedBody = cache.readCachedBody()
    var fetched = true
    // The network is skipped only when forceNetwork is false, a cached body exists and its second
    // flag is true; that path ends with attribute 17.
    if (forceNetwork || cachedBody == null || !cachedBody.second) {
      val responseBody = try {
        fetchSource() as String?
      } catch (error: Exception) {
        // A fetch that throws makes a later failure report "unavailable". A null or unparsable
        // body leaves fetched true and reports "invalid_contract".
        fetched = false
        null
      }
      if (responseBody != null) {
        try {
          val contract = CameraUtils.parseCatalog(responseBody)
          cachedContract = contract
          // If the cache write fails, the storage file is deleted rather than left as the write
          // produced it.
          runCatching { cache.writeCache(responseBody, contract) }.onFailure { cache.storageFile.delete() }
          event.endWith(EventAttributeSupplier(18))
          return@synchronized contract
        } catch (error: Exception) {
        }
      }
      // The bundled contract is used only when nothing is cached.
      val contract = if (cachedBody == null) {
        (runCatching(bundledSource).getOrNull() as String?)?.let { bundledBody ->
          runCatching { CameraUtils.parseCatalog(bundledBody) }.getOrNull()
        }
      } else {
        cachedBody.first
      }
      cachedContract = contract
      if (contract == null) {
        event.failWith(if (fetched) "invalid_contract" else "unavailable", EventAttributeSupplier(19))
      } else {
        event.endWith(TelemetryPayloadSupplier(cachedBody, 16))
      }
      return@synchronized contract
    }
    cachedContract = cachedBody.first
    event.endWith(EventAttributeSupplier(17))
    cachedBody.first
  }

  private companion object {
    const val SLS_DRAIN_EXECUTOR = "analytics.sls.drain"
  }
}
