/*
 * Runs one background job on a worker thread, chosen by an integer kind: diagnostic log upload,
 * push channel selection, relight model recovery, relight feature settings refresh, personal info
 * policy refresh, collage asset recovery or camera mode catalog refresh. The model recovery path
 * reads the persisted download task and publishes it to `ModelDownloadCoordinator`. It then
 * reconciles that task with the cache status and drops it if it is stale, always touching the
 * coordinator's shared fields under its `lock`. After that it protects the files still in use,
 * cleans orphan directories, sets the progress snapshot and may start a silent rebuild.
 */
package ai.ellalin.lumaq.diagnostics

import ai.ellalin.network.camera.CameraApiEndpoints
import ai.ellalin.network.camera.CameraApiException
import ai.ellalin.network.camera.CameraFiltersResponse
import ai.ellalin.network.camera.CameraRelightFeatureSettingsResponse

import android.app.Application
import android.content.Context
import android.util.Log

import app.album.CameraUtils
import app.camera6.FilterCacheManager
import app.camera6.CameraModeCatalog
import app.filter.PolaroidRecordStore
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.model.PersonalInfoPolicyStore
import app.push.VendorPushManager
import app.relight.CacheAbsent
import app.relight.CacheIdle
import app.relight.DownloadPriority
import app.relight.ExpiredEnvelope
import app.relight.FeatureState
import app.relight.InvalidResult
import app.relight.ModelDownloadCoordinator
import app.relight.ModelStatus
import app.relight.ModelVersion
import app.relight.ModelEnvelopes
import app.relight.RelightPrefs
import app.relight.ModelStore
import app.relight.RelightModelTask
import app.relight.Snapshot
import app.relight.ValidEnvelope
import app.relight.debug.CameraApiClients
import app.relight.debug.RuntimeEnvironment
import app.util.Logger
import app.util.ThreadPools

import pelnerex.gallery.AssetCacheStore

import app.onboarding.TelemetryPayloadSupplier

import diagnostics.TraceSpan
import diagnostics.Tracer

import app.postcard.ValueMapper

import app.album2.PreviewSemanticsLambda

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Runs one of several background tasks, selected by [taskKind].
 */
class RelightTaskRunner(
    val context: Context,
    val taskKind: Int
) : Runnable {

    /**
     * Any taskKind outside 0..8 schedules a log upload (kinds 1 and 2, library-internal lambdas
     * that no project code builds, are not here).
     */
    override fun run() {
        // Kinds 1 and 2 have no branch of their own here, so if they reach this `when` they fall
        // to `else` like any other unlisted value.
        when (taskKind) {
            0 -> uploadDiagnosticLogs(context)
            // The safe cast means that when the application context is not an `Application`, no
            // vendor channel is selected and nothing is reported.
            3 -> (context.applicationContext as? Application)?.let(VendorPushManager::selectVendorChannel)
            4 -> runRelightModelRecovery(context)
            5 -> refreshRelightFeatureSettings(context)
            6 -> refreshPersonalInfoCheckPolicyCache(context)
            // Recovery gets the collage entries from `PolaroidRecordStore` and a cache rooted in
            // the `AnimalCoMaterialAssets` folder under the app's files directory; any exception
            // from building or recovering ends this branch quietly.
            7 -> try {
                val appContext = context.applicationContext
                AssetCacheStore(
                    File(appContext.filesDir, "AnimalCoMaterialAssets"),
                    PreviewSemanticsLambda(appContext, 1),
                    ValueMapper(12)
                ).recover(PolaroidRecordStore(context).listCollageEntries())
            } catch (e: Exception) {
                // Asset recovery is best effort.
            }
            8 -> refreshCameraModeCatalog(context)
            else -> MobileLogUploader.scheduleUpload(context)
        }
    }
}

// Uploads diagnostic logs and reports the outcome on a trace span.
private fun uploadDiagnosticLogs(context: Context) {
    // The in-progress flag is taken up front and cleared at the end in every outcome, because
    // every `Throwable` from the upload is turned into a reason string rather than thrown.
    val uploadInProgress = MobileLogUploader.uploadInProgress
    var span: TraceSpan? = null
    var lease: UploadLease? = null
    // Null means success or that no lease was available. A string names the failure class, and
    // `IOException` and any other `Throwable` share one reason.
    val failureReason: String? = try {
        lease = Tracer.acquireLease()
        // With no lease there is no span and no upload, but the flag is still cleared below.
        if (lease != null) {
            span = Tracer.startSpan(MobileLogUploader.uploadSpanName, TelemetryPayloadSupplier(lease.snapshot, 2))
            // The first credential fetch passes `true`. Only the authorization retry below fetches
            // again with `false`.
            val response = MobileLogUploader.fetchStsCredentials(context, true)
            // A SlsAuthorizationException gets exactly one retry, with credentials fetched again
            // using `false`. If the retry fails too, the outer catches map it to a failure reason.
            val result = try {
                SlsUploadHelper.bindUploadProcess(context, response, lease.snapshot)
            } catch (e: SlsAuthorizationException) {
                SlsUploadHelper.bindUploadProcess(context, MobileLogUploader.fetchStsCredentials(context, false), lease.snapshot)
            }
            // If `bindUploadProcess` throws, neither `complete` nor `finish` runs; the lease is
            // still released after the catch blocks.
            Tracer.complete(lease)
            span.finish(TelemetryPayloadSupplier(result, 3))
        }
        null
    } catch (e: CameraApiException) {
        "sts_credentials_unavailable"
    } catch (e: IllegalArgumentException) {
        "invalid_sts_credentials"
    } catch (e: IOException) {
        "sls_upload_failed"
    } catch (e: Throwable) {
        "sls_upload_failed"
    }
    if (failureReason != null) {
        // `span` is still null when the failure came before `startSpan`, for example from
        // `acquireLease`, so such failures are not reported on a span.
        span?.let {
            try {
                it.fail(failureReason)
            } catch (e: Throwable) {
                // Reporting the failure is best effort.
            }
        }
    }
    // Released on success and on failure alike, as long as a lease was obtained.
    lease?.release()
    uploadInProgress.set(false)
}

private fun runRelightModelRecovery(context: Context) {
    // A missing store throws out of `run()`, because this function does not catch it.
    val modelStore = ModelDownloadCoordinator.modelStore
        ?: throw IllegalArgumentException("Required value was null.")
    val lock = ModelDownloadCoordinator.lock
    val root = modelStore.root
    // If the model root is neither a directory nor creatable, progress becomes FAILED at 0 and no
    // further recovery step runs.
    if (!root.isDirectory && !root.mkdirs()) {
        synchronized(lock) {
            ModelDownloadCoordinator.progressState =
                Snapshot(ModelStatus.FAILED, 0)
        }
        return
    }

    val persistedTaskFile = modelStore.taskFile
    // Presence is kept apart from validity so that a file that exists but cannot be read or parsed
    // can be deleted below.
    val persistedTaskPresent = persistedTaskFile.exists()
    var shouldRebuild = false
    // An unreadable file or bad JSON quietly gives null. Only a failure in `parseTaskFromJson` is
    // logged.
    val persistedTask = persistedTaskFile.takeIf { it.isFile }
        ?.let { file -> runCatching { JSONObject(file.readText()) }.getOrNull() }
        ?.let { json ->
            runCatching { RelightSupport.parseTaskFromJson(json) }.also { parseResult ->
                parseResult.exceptionOrNull()?.let { error ->
                    Logger.error("NormalModelDownload", "Invalid persisted relight model task", error)
                }
            }.getOrNull()
        }
    if (persistedTask != null) {
        val recoveredState = persistedTask.state
        Logger.info(
            "NormalModelDownload",
            "task restored: taskId=${persistedTask.taskId}, state=$recoveredState, mode=${persistedTask.mode}, queryChipset=${persistedTask.queryChipset}, chipType=${persistedTask.chipType}, modelName=${persistedTask.modelName}, versionCode=${persistedTask.versionCode}, currentFileIndex=${persistedTask.currentFileIndex}"
        )
    } else {
        Logger.info(
            "NormalModelDownload",
            "task restore: persistedTaskPresent=$persistedTaskPresent, validTask=false"
        )
    }

    if (persistedTask == null && persistedTaskPresent) {
        // A corrupt task file triggers a rebuild only when its deletion succeeds.
        shouldRebuild = modelStore.deleteTask()
    }

    synchronized(lock) {
        // The restored task, possibly null, becomes the coordinator's active task before any of
        // the checks below read it.
        ModelDownloadCoordinator.activeTask = persistedTask
    }

    // A task that stopped while PUBLISHING is finished here. A failure is only logged, and the
    // task stays active.
    if (persistedTask != null && persistedTask.state == ModelVersion.PUBLISHING) {
        runCatching {
            ModelDownloadCoordinator.publishModel(context, persistedTask)
        }.onFailure { error ->
            Logger.error("NormalModelDownload", "Relight model publishing recovery failed", error)
        }
    }

    synchronized(lock) {
        val interactiveTask = ModelDownloadCoordinator.activeTask
            ?.takeIf { it.mode == DownloadPriority.INTERACTIVE }
        if (interactiveTask != null) {
            runCatching {
                // Only the persisted copy is switched to SILENT, under the lock, so a restored
                // foreground download resumes as a silent one.
                val silentTask = interactiveTask.copy(mode = DownloadPriority.SILENT)
                ModelDownloadCoordinator.persistTask(silentTask)
                silentTask
            }.onFailure { error ->
                Logger.error("NormalModelDownload", "Failed to restore silent model task mode", error)
            }
        }
    }

    // Stays empty unless a valid or expired envelope carries an identity whose cache file resolves
    // inside the root.
    var preserveModelFiles = emptySet<File>()
    when (val cacheStatus = modelStore.readCacheStatus()) {
        CacheAbsent -> {
            // With no cache at all, model info and task are cleared and the daily failure count
            // rises. A rebuild follows only if both deletions report true.
            val cacheCleared = modelStore.deleteModelInfo()
            val taskCleared = modelStore.deleteTask()
            val dailyFailureCount = RelightPrefs.incrementDailyFailCount()
            Logger.info(
                "NormalModelDownload",
                "daily failure count updated: taskId=<recovery>, count=$dailyFailureCount"
            )
            replaceModelRecoveryState(lock, null)
            shouldRebuild = cacheCleared && taskCleared
        }

        is InvalidResult -> {
            Logger.log(Log.WARN, "NormalModelDownload", "Discard invalid relight model cache during recovery", cacheStatus.cause)
            // An invalid cache drops only the model info. The task and `shouldRebuild` stay as
            // they were.
            modelStore.deleteModelInfo()
        }

        is ValidEnvelope,
        is ExpiredEnvelope -> {
            val envelope = when (cacheStatus) {
                is ValidEnvelope -> cacheStatus.envelope
                is ExpiredEnvelope -> cacheStatus.envelope
                else -> throw IllegalStateException("unreachable")
            }
            envelope.identity?.let { identity ->
                preserveModelFiles = runCatching {
                    val cacheRoot = modelStore.root
                    val cacheFile = File(
                        cacheRoot,
                        ModelEnvelopes.buildCacheKey(identity.versionCode, identity.chipType, identity.modelName)
                    )
                    // If the key resolves outside the root, this throws and `getOrDefault` leaves
                    // no file preserved.
                    ModelStore.requireDirectChild(cacheRoot, cacheFile)
                    setOf(cacheFile)
                }.getOrDefault(emptySet())
            }
            val activeTask = synchronized(lock) { ModelDownloadCoordinator.activeTask }
            val activeModel = activeTask?.model
            val cachedModel = envelope.model
            // A conflict exists only for a "download" envelope when both models exist and any
            // field differs. Chipsets are compared after normalizing, and SHA-256 values ignore
            // case, so "ABC" equals "abc". Files are compared by position, so the same files in
            // another order still count as a conflict.
            if (
                activeModel != null &&
                envelope.action == "download" &&
                cachedModel != null &&
                !(
                    ModelEnvelopes.normalizeChipset(activeModel.chipType) == ModelEnvelopes.normalizeChipset(cachedModel.chipType) &&
                        activeModel.inferArch == cachedModel.inferArch &&
                        activeModel.modelName == cachedModel.modelName &&
                        activeModel.modelVersion == cachedModel.modelVersion &&
                        activeModel.versionCode == cachedModel.versionCode &&
                        activeModel.totalFileSizeBytes == cachedModel.totalFileSizeBytes &&
                        activeModel.files.size == cachedModel.files.size &&
                        activeModel.files.indices.all { index ->
                            val left = activeModel.files[index]
                            // Indexing is in range because the sizes were checked equal just
                            // before.
                            val right = cachedModel.files[index]
                            left.fileRole == right.fileRole &&
                                left.fileName == right.fileName &&
                                left.fileSizeBytes == right.fileSizeBytes &&
                                left.sha256.equals(right.sha256, ignoreCase = true) &&
                                left.downloadUrl == right.downloadUrl &&
                                left.downloadUrlExpiresAt == right.downloadUrlExpiresAt
                        }
                    )
            ) {
                Logger.error("NormalModelDownload", "Relight model task conflicts with root cache")
                // On conflict the task is dropped and the active task is cleared. A rebuild
                // follows only if the deletion succeeded.
                shouldRebuild = modelStore.deleteTask()
                replaceModelRecoveryState(lock, null)
            }
        }

        // An idle cache needs no reconciliation.
        CacheIdle -> Unit
    }

    val activeTask = synchronized(lock) { ModelDownloadCoordinator.activeTask }
    val activeTaskModel = activeTask?.model
    // A non-publishing task is stale when its version is not newer than the latest stored for its
    // chip. For example, 7 against a stored 7 is dropped. `versionCode` must be non-null here or
    // `!!` throws. This drop does not set `shouldRebuild`.
    if (
        activeTask != null &&
        activeTask.state != ModelVersion.PUBLISHING &&
        activeTaskModel != null &&
        activeTask.versionCode!! <= modelStore.latestVersionFor(activeTaskModel.chipType)
    ) {
        modelStore.deleteTask()
        replaceModelRecoveryState(lock, null)
    }

    // The set is computed under the lock from the final active task. A PUBLISHING task's directory
    // appears in both terms, and the set union keeps it once.
    val protectedFiles = synchronized(lock) {
        val publishingFile =
            ModelDownloadCoordinator.activeTask
                ?.takeIf { it.state == ModelVersion.PUBLISHING }
                ?.model
                ?.let { setOf(modelStore.modelDirectory(it)) }
                ?: emptySet()
        publishingFile + preserveModelFiles +
            (
                ModelDownloadCoordinator.activeTask
                    ?.model
                    ?.let { setOf(modelStore.modelDirectory(it)) }
                    ?: emptySet()
                )
    }
    // Directories not in `protectedFiles` are candidates for removal, so any file in use must be
    // added above.
    modelStore.cleanOrphanDirectories(ImageUtils.detectVariantName(), protectedFiles)

    // The working model is read outside the lock. If one exists, progress reads READY at 100
    // whatever the task state; otherwise it is derived from the active task.
    val publishedBeforeWork = ModelDownloadCoordinator.getWorkingModel(context)
    synchronized(lock) {
        ModelDownloadCoordinator.progressState =
            if (publishedBeforeWork != null) {
                Snapshot(
                    ModelStatus.READY,
                    100,
                    taskState = ModelDownloadCoordinator.activeTask?.state
                )
            } else {
                ModelDownloadCoordinator.toProgressState(ModelDownloadCoordinator.activeTask)
            }
    }

    if (shouldRebuild) {
        synchronized(lock) {
            // While developer clearing or an environment switch is under way, the rebuild is only
            // flagged for later. Both flags are checked under the same lock as the job start.
            if (ModelDownloadCoordinator.developerClearing || ModelDownloadCoordinator.environmentSwitching) {
                ModelDownloadCoordinator.deferredRebuild = true
            } else {
                ModelDownloadCoordinator.startJob(context, DownloadPriority.SILENT, null)
            }
        }
    }
}

private fun replaceModelRecoveryState(lock: Any, value: RelightModelTask?) {
    synchronized(lock) {
        ModelDownloadCoordinator.activeTask = value
    }
}

/**
 * Makes at most two attempts, retrying only on `CameraApiException` or `RuntimeException`. A
 * response that fails the contract check ends the loop without a retry and leaves the state null.
 * For example, a first-attempt exception followed by a valid disabled response gives DISABLED.
 */
private fun refreshRelightFeatureSettings(context: Context) {
    var cachedState: FeatureState? = null
    var lastExpression: Exception? = null
    var attempt = 0
    while (true) {
        // After two failed attempts, the last exception is logged and the state stays null.
        if (attempt >= 2) {
            Logger.log(
                Log.WARN,
                "RelightFeatureSettings",
                "refresh relight feature settings failed.",
                lastExpression
            )
            break
        }
        try {
            val client = CameraApiClients.getClient(context)
            val request = CameraApiEndpoints.relightFeatureSettings(CameraApiClients.getEndpointParam(context))
            val response = client.executeEnvelopeWithRawBody(request, CameraRelightFeatureSettingsResponse::class.java)
            Logger.debug("RelightFeatureSettings", "refresh response: ${response.rawBody}")
            if (response.data.isValidRelightContract()) {
                // The `enabled` field is used only after the contract check passes.
                cachedState = if (response.data.enabled) {
                    FeatureState.ENABLED
                } else {
                    FeatureState.DISABLED
                }
            }
            break
        } catch (e: CameraApiException) {
            lastExpression = e
        } catch (e: RuntimeException) {
            lastExpression = e
        }
        attempt++
    }
    val state = cachedState
    // Runs on the main thread. A null state only clears the in-flight flag.
    ThreadPools.postToMain(TaggedRunnable(state, 26))
}

/**
 * The fetched policy is cached only if the fetch returns. Either failure type is logged, and
 * whatever was cached before stays in place.
 */
private fun refreshPersonalInfoCheckPolicyCache(context: Context) {
    try {
        PersonalInfoPolicyStore.cacheImmediately(
            PersonalInfoPolicyStore.fetchPolicy(context)
        )
    } catch (e: CameraApiException) {
        Logger.log(
            Log.WARN,
            "StartupInfoPolicy",
            "refreshRemoteCacheAsync: remote policy request failed.",
            e
        )
    } catch (e: RuntimeException) {
        Logger.log(
            Log.WARN,
            "StartupInfoPolicy",
            "refreshRemoteCacheAsync: unexpected remote policy failure.",
            e
        )
    }
}

private fun refreshCameraModeCatalog(context: Context) {
    try {
        // The environment is captured before the request so the response can be checked against it
        // afterwards.
        val environment = RuntimeEnvironment.current()
        val response = CameraApiClients.clientForEnvironment(context, environment).executeEnvelope(
            CameraApiEndpoints.filters(CameraApiClients.getEndpointParam(context)),
            CameraFiltersResponse::class.java
        )
        // Compared by reference. If the environment changed while the request ran, the response is
        // dropped, and neither the catalog nor the icons are touched.
        if (RuntimeEnvironment.current() !== environment) {
            return
        }
        CameraModeCatalog.applyRemoteFilters(response)
        // An icon sync failure is only logged, and the filters already applied to the catalog stay
        // in place.
        try {
            val cache = CameraUtils.getIconCacheManager(context, environment)
            cache.syncFilters(response)
        } catch (e: RuntimeException) {
            Logger.warn("LumaQApp", "refreshCameraModeCatalog: icon synchronization failed.")
        }
    } catch (e: CameraApiException) {
        Logger.log(Log.WARN, "LumaQApp", "refreshCameraModeCatalog: request failed.", e)
    } catch (e: RuntimeException) {
        Logger.log(Log.WARN, "LumaQApp", "refreshCameraModeCatalog: unexpected failure.", e)
    }
}
