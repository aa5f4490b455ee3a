/*
 * Moves a persisted relight model task through QUERYING, WAITING, DOWNLOADING, VERIFYING and
 * PUBLISHING, or into FAILED. startJob creates or reuses the pending AsyncLoadHandle and hands the
 * work to a named pool thread. downloadModel starts a job and polls its latch, and
 * downloadNormalizedModel queries the server, resumes part files with HTTP Range, checks size and
 * SHA-256, installs each part and publishes. Each state change goes through persistTask, which
 * writes the store before setting activeTask. Progress lands in progressState and is pushed to the
 * listeners that downloadModel registers while it waits.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightCancellationSignal
import ai.ellalin.network.camera.CameraApiEndpoints
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import app.imaging.ImageUtils
import app.relight.debug.CameraApiClients
import app.util.Logger
import app.util.ThreadPools
import androidx.media3.common.util.f_2
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Owns the relight material model on this device: asks the server which model fits the chipset,
 * downloads its files with resume and SHA-256 checks into the ModelStore, and publishes them. One
 * download job runs at a time; every field below is guarded by [lock].
 */
object ModelDownloadCoordinator {
    private const val TAG = "NormalModelDownload"
    /**
     * Time in ms the consent prompt is given; it is passed to the prompt together with the current
     * time.
     */
    private const val CONSENT_TIMEOUT_MS = 60_000L

    /** Last download request; a resumed download reuses its priority. */
    class DownloadRequest(val priority: DownloadPriority)

    /**
     * Held only for short steps; network I/O, file writes, writeTask and listener callbacks run
     * outside it.
     */
    @JvmField
    val lock = Any()

    /**
     * Volatile so the job thread and getWorkingModel can read it without the lock; only initialize
     * sets it, and only while it is null.
     */
    @Volatile
    var modelStore: ModelStore? = null
    /**
     * The task last persisted; set back to null after publish or when an unsupported or
     * no-download answer removes the task.
     */
    var activeTask: RelightModelTask? = null
    /**
     * startJob returns this handle instead of a new one while it is still pending.
     */
    var activeJob: AsyncLoadHandle? = null
    var lastRequest: DownloadRequest? = null
    /**
     * Starts at MISSING with 0 percent; only publishModel reports 100.
     */
    var progressState: Snapshot = Snapshot(ModelStatus.MISSING, 0)
    /**
     * Copy-on-write so updateSnapshot can iterate while downloadModel adds or removes its listener
     * on another thread.
     */
    val progressListeners = CopyOnWriteArraySet<(Snapshot) -> Unit>()
    var developerClearing = false
    var environmentSwitching = false
    /**
     * While this or developerClearing is true, startJob throws instead of creating a job;
     * enableTaskCreation clears it.
     */
    var taskCreationDisabled = false
    var deferredRebuild = false
    /** A silent download is waiting for a usable network. */
    var deferredNetworkRecovery = false
    var deferredReplacement: DeferredRefreshResult? = null
    var networkCallback: NetworkStateCallback? = null
    /**
     * Compared in onNetworkChanged so a repeated callback for the same network does not cancel the
     * job.
     */
    var lastNetwork: Network? = null

    /**
     * Creates the store and registers the network listener once.
     */
    fun initialize(context: Context) {
        // Only the application context is kept, since the store and the network callback live in
        // this object.
        val appContext = context.applicationContext
        synchronized(lock) {
            if (modelStore == null) {
                modelStore = ModelStore(File(appContext.filesDir, "relight_model/models"))
            }
            if (networkCallback == null) {
                val callback = NetworkStateCallback(appContext)
                // networkCallback is set only after registration succeeds, so a failed
                // registration is tried again on the next initialize.
                runCatching {
                    appContext.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback)
                    networkCallback = callback
                }.onFailure { Logger.log(5, TAG, "Failed to register relight model network listener", it) }
            }
        }
    }

    fun enableTaskCreation() {
        synchronized(lock) {
            taskCreationDisabled = false
        }
        Logger.info(TAG, "new task creation enabled")
    }

    /**
     * Wakes a consent prompt that waits on the network, and resumes a download that waits for one.
     */
    fun onNetworkChanged(context: Context, reason: String) {
        val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork
        synchronized(lock) {
            // A switch to another network, or its loss, sets the active job's cancelled flag; a
            // repeated callback for the same network leaves the job alone.
            if (network != lastNetwork) {
                lastNetwork = network
                activeJob?.lock?.cancelled?.set(true)
            }
        }
        Logger.info(TAG, "network changed: reason=$reason, available=${network != null}")
        // This runs outside the lock; resumeDeferredNetwork takes it itself.
        if (network != null) resumeDeferredNetwork(context)
    }

    fun resumeDeferredNetwork(context: Context) {
        synchronized(lock) {
            val job = activeJob
            // Resumes only when a download was deferred, no job is still pending, and a network is
            // present; otherwise the flag stays set for the next change.
            if (!deferredNetworkRecovery || (job != null && job.pending) || !isNetworkAvailable(context)) return
            deferredNetworkRecovery = false
            // The resumed job has no consent prompt, so on a metered network requireNetwork defers
            // it again.
            startJob(context, lastRequest?.priority ?: DownloadPriority.SILENT, null)
        }
    }

    /**
     * Starts a download job, or returns the one already pending. consentPrompt asks the user for
     * mobile data; it is null for silent jobs.
     */
    fun startJob(context: Context, priority: DownloadPriority, consentPrompt: Function3<Any?, Any?, Any?, Any?>?): AsyncLoadHandle {
        initialize(context)
        synchronized(lock) {
            // Concurrent callers share one pending job and its result; the later call's priority
            // is ignored.
            activeJob?.takeIf { it.pending }?.let { job ->
                // An interactive request adopts a running silent job so it can still prompt.
                if (consentPrompt != null && job.callback == null) job.callback = consentPrompt
                return job
            }
            if (taskCreationDisabled || developerClearing) {
                throw RelightIoException2("relight model task creation is disabled")
            }
            val job = AsyncLoadHandle(consentPrompt)
            // activeJob, lastRequest and progressState change under one lock, so
            // resumeDeferredNetwork later reuses this priority.
            job.started = true
            activeJob = job
            lastRequest = DownloadRequest(priority)
            // Progress restarts from the task in memory: a FAILED task keeps its reason and last
            // percent, and no task gives MISSING at 0.
            progressState = toProgressState(activeTask)
            // The work runs on a named pool thread; the handle is returned without waiting for it.
            ThreadPools.executeNamed("relight-model-download", f_2(context.applicationContext, 17, priority, job))
            return job
        }
    }

    /**
     * Returns the installed model, downloading it first when needed. Progress is reported through
     * onProgress; the call blocks until the job ends or the signal is cancelled.
     */
    fun downloadModel(
        context: Context,
        cancellationSignal: RelightCancellationSignal?,
        onProgress: (DownloadProgress) -> Any?,
        consentPrompt: Function3<Any?, Any?, Any?, Any?>?,
        priority: DownloadPriority,
        allowDownload: Boolean,
    ): ModelFiles {
        initialize(context)
        // With downloads off, only an installed model is returned and nothing is queried.
        if (!allowDownload) {
            return getWorkingModel(context) ?: throw RelightIoException2("relight model is not installed")
        }
        // The listener is added before startJob so no snapshot of the new job is missed, and it is
        // removed in finally on every exit.
        val listener: (Snapshot) -> Unit = { snapshot -> onProgress(DownloadProgress(snapshot.progressPercent)) }
        progressListeners.add(listener)
        try {
            val job = startJob(context, priority, consentPrompt)
            // Checks the signal every 200 ms while the latch is closed; leaving the wait does not
            // stop the job.
            while (!job.latch.await(200, TimeUnit.MILLISECONDS)) {
                cancellationSignal?.throwIfCancelled("model_download_wait")
            }
            // A job error is rethrown first; a job that ends with neither an error nor a result
            // becomes an IOException.
            job.error?.let { throw it }
            return job.result ?: throw IOException("Relight model task finished without a model")
        } finally {
            progressListeners.remove(listener)
        }
    }

    /**
     * The download job body, run by the job runnable: query, download, verify, publish.
     */
    fun downloadNormalizedModel(context: Context, priority: DownloadPriority, job: AsyncLoadHandle): ModelFiles {
        val store = requireNotNull(modelStore)
        // With no detected variant, CPU_FLOAT16 is used only when relight is allowed on all
        // phones.
        val chipset = ImageUtils.detectVariantName()
            ?: if (RelightPrefs.isRelightOnAllPhones()) "CPU_FLOAT16" else throw UnsupportedChipsetException()
        // A task interrupted while publishing only needs its last step.
        synchronized(lock) { activeTask }?.takeIf { it.state == ModelVersion.PUBLISHING }?.let { task ->
            publishModel(context, task)
            // If publishing still yields no working model, execution falls through to a new task
            // and query.
            getWorkingModel(context)?.let { return it }
        }
        // The task is persisted as QUERYING before the call, so an IOException from the query
        // leaves a FAILED task with reason SERVER.
        val task = newTask(priority, chipset)
        persistTask(task)
        val envelope = try {
            queryModel(context, store, chipset)
        } catch (e: IOException) {
            failTask(task, FailureReason.SERVER)
            throw e
        }
        // Unsupported answers remove the task instead of failing it, so they do not add to the
        // daily failure count.
        if (!envelope.supported) {
            deleteTaskQuietly(store)
            throw if (envelope.reason == "app_version_unsupported") UnsupportedAppVersionException() else UnsupportedChipsetException()
        }
        val model = envelope.model
        // Any action other than download keeps what is already installed.
        if (envelope.action != "download" || model == null) {
            deleteTaskQuietly(store)
            return getWorkingModel(context) ?: throw RelightIoException2("no relight model published for $chipset")
        }
        // The model is already installed, so nothing is downloaded, but the working model must
        // exist or its files are reported missing.
        if (store.isInstalled(model)) {
            deleteTaskQuietly(store)
            return getWorkingModel(context) ?: throw MissingFilesException(toModelFiles(store.modelDirectory(model), model))
        }
        try {
            requireNetwork(context, priority, job)
        } catch (e: RelightIoException2) {
            // The task waits; a network change resumes it.
            val waitingReason = if (isNetworkAvailable(context)) WaitingReason.MOBILE_DATA else WaitingReason.NO_NETWORK
            // The WAITING write is best effort; the original exception is rethrown either way.
            runCatching { persistTask(task.copy(state = ModelVersion.WAITING, waitingReason = waitingReason)) }
            throw e
        }
        // From here on, the persisted task records the envelope and the model identity being
        // fetched.
        var current = task.copy(
            state = ModelVersion.DOWNLOADING,
            modelInfoSnapshot = envelope,
            chipType = model.chipType,
            modelName = model.modelName,
            versionCode = model.versionCode,
        )
        persistTask(current)
        // An existing directory is reused only when its info does not conflict with this model;
        // otherwise prepareTargetDirectory supplies one.
        val directory = if (store.modelDirectory(model).isDirectory && !store.hasConflictingInfo(model)) {
            store.modelDirectory(model)
        } else {
            store.prepareTargetDirectory(model, allowConflictingInfo = true)
        }
        // The model info is written before any part is fetched.
        store.writeModelInfo(model, envelope)
        try {
            var doneBytes = 0L
            // Files go in list order; each is fetched, verified and installed before the next
            // starts, and currentFileIndex is persisted for each.
            model.files.forEachIndexed { index, file ->
                current = current.copy(currentFileIndex = index)
                persistTask(current)
                // A file already in final form is skipped, but its size still counts toward
                // doneBytes so the percent stays correct.
                if (!store.modelFile(directory, file.fileName).isFile) {
                    // Example: with files of 60 and 40 bytes, 20 bytes into the second gives (60 +
                    // 20) × 100 / 100 = 80 percent; a zero total is treated as 1.
                    downloadPart(store, directory, file) { partBytes ->
                        updateProgress(((doneBytes + partBytes) * 100 / model.totalFileSizeBytes.coerceAtLeast(1L)).toInt())
                    }
                    persistTask(current.copy(state = ModelVersion.VERIFYING))
                    verifyPart(store, directory, file)
                    store.installPart(model, file)
                }
                doneBytes += file.fileSizeBytes
            }
        } catch (e: IOException) {
            // A RelightException keeps its own reason, VERIFY for size or hash; any other
            // IOException counts as NETWORK.
            failTask(current, if (e is RelightException) e.reason else FailureReason.NETWORK)
            throw e
        }
        // PUBLISHING is persisted before publishModel runs, so the task records that only the
        // final step remains.
        current = current.copy(state = ModelVersion.PUBLISHING)
        persistTask(current)
        publishModel(context, current)
        // Orphan directories for this chipset are cleaned only after publish, and the new
        // directory is kept.
        store.cleanOrphanDirectories(chipset, setOf(directory))
        return toModelFiles(directory, model)
    }

    /**
     * Completes a task whose files are all in place: marks the directory completed and drops the
     * persisted task.
     */
    fun publishModel(context: Context, task: RelightModelTask) {
        val store = requireNotNull(modelStore)
        val model = task.model ?: throw IOException("Relight model task has no model")
        // The directory is marked completed before the task is deleted, so a stop between the two
        // leaves a finished model rather than a lost one.
        store.markCompleted(model)
        store.deleteTask()
        synchronized(lock) {
            activeTask = null
        }
        // This is the only place progress reaches 100.
        updateSnapshot(Snapshot(ModelStatus.READY, 100, taskState = ModelVersion.COMPLETED))
        Logger.info(TAG, "model published: modelName=${model.modelName}, versionCode=${model.versionCode}, app=${context.packageName}")
    }

    fun persistTask(task: RelightModelTask) {
        // The store is written first; if writeTask throws, activeTask keeps the older task.
        requireNotNull(modelStore).writeTask(task.toJson())
        synchronized(lock) {
            activeTask = task
        }
    }

    /**
     * Newest completed model for this device's chipset, or the CPU fallback.
     */
    fun getWorkingModel(context: Context): ModelFiles? {
        initialize(context)
        val store = modelStore ?: return null
        // Chipsets are normalized on both sides before comparing; a device with no variant looks
        // for CPU_FLOAT16.
        val chipset = ModelEnvelopes.normalizeChipset(ImageUtils.detectVariantName() ?: "CPU_FLOAT16")
        val installed = store.readInstalledModels()
        // Models for the device's own chipset win; CPU_FLOAT16 models are used only when none
        // match.
        val candidates = installed.filter { ModelEnvelopes.normalizeChipset(it.model.chipType) == chipset }
            .ifEmpty { installed.filter { ModelEnvelopes.normalizeChipset(it.model.chipType) == "CPU_FLOAT16" } }
        val latest = ModelStore.selectLatest(candidates) ?: return null
        // A chosen model that lacks a needed file role yields null instead of an exception.
        return runCatching { toModelFiles(latest.directory, latest.model) }.getOrNull()
    }

    /**
     * FAILED and in-progress tasks keep the current percent; only COMPLETED jumps to 100.
     */
    fun toProgressState(task: RelightModelTask?): Snapshot = when {
        task == null -> Snapshot(ModelStatus.MISSING, 0)
        task.state == ModelVersion.FAILED -> Snapshot(ModelStatus.FAILED, currentProgress(), taskState = task.state, failureReason = task.failureReason)
        task.state == ModelVersion.COMPLETED -> Snapshot(ModelStatus.READY, 100, taskState = task.state)
        else -> Snapshot(ModelStatus.DOWNLOADING, currentProgress(), taskState = task.state)
    }

    fun currentProgress(): Int = synchronized(lock) { progressState.progressPercent }

    private fun queryModel(context: Context, store: ModelStore, chipset: String): RelightModelEnvelope {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // The query carries the app version name and code, the device model, the chipset and the
        // store's latest version for that chipset.
        val request = CameraApiEndpoints.relightModel(
            packageInfo.versionName.orEmpty(),
            packageInfo.longVersionCode.toString(),
            Build.MODEL,
            chipset,
            store.latestVersionFor(chipset),
        )
        // Any client failure is wrapped as IOException, which the caller records as a FAILED task
        // with reason SERVER.
        val response = try {
            CameraApiClients.getClient(context).executeEnvelopeWithRawBody(request, JsonObject::class.java)
        } catch (e: Exception) {
            throw IOException("Relight model query failed", e)
        }
        val normalized = ModelEnvelopes.normalizeChipset(chipset)
        // The parsed envelope is also cached with the query time before it is returned.
        val envelope = ModelEnvelopes.parseEnvelope(JSONObject(response.rawBody), JsonSource.SERVER, normalized)
        store.writeCacheEnvelope(ModelEnvelopes.withQueryTime(envelope, System.currentTimeMillis(), normalized))
        return envelope
    }

    /**
     * A silent job never uses mobile data: it waits for another network. An interactive job asks
     * through the job's consent prompt.
     */
    private fun requireNetwork(context: Context, priority: DownloadPriority, job: AsyncLoadHandle) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // With no network, the job defers; the next network change restarts it through
        // resumeDeferredNetwork.
        if (manager?.activeNetwork == null) {
            synchronized(lock) { deferredNetworkRecovery = true }
            throw RelightIoException2("waiting for network")
        }
        // An unmetered network needs no consent.
        if (!manager.isActiveNetworkMetered) return
        val prompt = job.callback
        if (priority == DownloadPriority.SILENT || prompt == null) {
            synchronized(lock) { deferredNetworkRecovery = true }
            throw RelightIoException2("waiting for unmetered network")
        }
        // The prompt gets the current time, the 60 s timeout and the job's lock, whose cancelled
        // flag onNetworkChanged sets. NETWORK_CHANGED rechecks from the top, so a switch to an
        // unmetered network passes without asking again, and any other result throws
        // ConsentPendingException.
        when (prompt.invoke(System.currentTimeMillis(), CONSENT_TIMEOUT_MS, job.lock)) {
            ConsentChoice.ACCEPTED -> Unit
            ConsentChoice.NETWORK_CHANGED -> requireNetwork(context, priority, job)
            ConsentChoice.DECLINED -> throw RelightIoException2("mobile data download declined")
            else -> throw ConsentPendingException()
        }
    }

    /**
     * Resumes a ".lumaq_part" file with a Range request; a server that ignores the range restarts
     * the part from zero.
     */
    private fun downloadPart(store: ModelStore, directory: File, file: RelightModelFile, onBytes: (Long) -> Unit) {
        val part = store.partFile(directory, file.fileName)
        // Example: a 1000-byte file with 400 bytes on disk requests bytes=400-; a part already at
        // full size returns without a request and is left for verifyPart.
        val offset = if (part.isFile) part.length() else 0L
        if (offset >= file.fileSizeBytes && offset > 0L) return
        val connection = URL(file.downloadUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
            val status = connection.responseCode
            // Appending needs a 206 whose Content-Range starts at the local offset; a 200 rewrites
            // the part from zero.
            val append = status == HttpURLConnection.HTTP_PARTIAL && parseContentRange(connection.getHeaderField("Content-Range"))?.start == offset
            if (status != HttpURLConnection.HTTP_OK && !append) {
                throw RelightException(FailureReason.NETWORK, IOException("model download failed: status=$status, file=${file.fileName}"))
            }
            // When appending, written counts from the offset, so the size guard and progress cover
            // the whole file.
            var written = if (append) offset else 0L
            connection.inputStream.use { input ->
                FileOutputStream(part, append).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // The guard stops before writing more bytes than the declared size.
                        if (written > file.fileSizeBytes) {
                            throw RelightException(FailureReason.VERIFY, IOException("model file larger than declared: ${file.fileName}"))
                        }
                        output.write(buffer, 0, read)
                        onBytes(written)
                    }
                    // The data is synced to disk before the part is hashed and installed.
                    output.fd.sync()
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun verifyPart(store: ModelStore, directory: File, file: RelightModelFile) {
        val part = store.partFile(directory, file.fileName)
        val digest = MessageDigest.getInstance("SHA-256")
        part.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The digest becomes lowercase hex, and the comparison ignores case.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (part.length() != file.fileSizeBytes || !sha256.equals(file.sha256, ignoreCase = true)) {
            // A bad part is deleted so the next attempt downloads it from zero instead of resuming
            // bad bytes.
            part.delete()
            throw RelightException(FailureReason.VERIFY, IOException("model file verification failed: ${file.fileName}"))
        }
    }

    /** "bytes 100-199/1000" gives start 100 and total 1000. */
    private fun parseContentRange(value: String?): ContentRange? {
        // Anything else, including a missing header or a "*" total, gives null, which makes a 206
        // response fail.
        val match = Regex("^bytes (\\d+)-\\d+/(\\d+)$").find(value?.trim().orEmpty()) ?: return null
        return ContentRange(match.groupValues[1].toLong(), match.groupValues[2].toLong())
    }

    /**
     * Model and metadata files by role: "bin" (QNN) or "tflite" (LiteRT), and "json".
     */
    private fun toModelFiles(directory: File, model: RelightModelDescriptor): ModelFiles {
        // Any inference arch other than QNN is treated as TFLite.
        val variant = if (model.inferArch == "QNN") ModelVariant.QNN else ModelVariant.TFLITE
        fun role(name: String) = model.files.firstOrNull { it.fileRole == name }
            ?: throw IOException("Relight model has no $name file")
        return ModelFiles(
            File(directory, role(if (variant == ModelVariant.QNN) "bin" else "tflite").fileName),
            File(directory, role("json").fileName),
            variant,
            model.modelName,
            model.modelVersion,
            model.versionCode,
        )
    }

    /**
     * cpuFallbackAttempted is true when the query already targets CPU_FLOAT16.
     */
    private fun newTask(priority: DownloadPriority, chipset: String) = RelightModelTask(
        taskId = UUID.randomUUID().toString(),
        state = ModelVersion.QUERYING,
        mode = priority,
        taskEnvironment = Build.MODEL,
        queryChipset = chipset,
        cpuFallbackAttempted = chipset == "CPU_FLOAT16",
        modelInfoSnapshot = null,
        chipType = null,
        modelName = null,
        versionCode = null,
        currentFileIndex = 0,
        partIdentities = emptyList(),
        rangeUnsupportedDownloadUrl = null,
        mobileConsentVersionCode = null,
        automaticRetryAvailable = true,
        failureProcessCounted = false,
        waitingReason = null,
        failedFromState = null,
        failureReason = null,
    )

    private fun failTask(task: RelightModelTask, reason: FailureReason) {
        // failedFromState keeps the step the task was in when it failed.
        val failed = task.copy(state = ModelVersion.FAILED, failedFromState = task.state, failureReason = reason)
        // Persisting the failure is best effort; the daily count is incremented even if the write
        // fails.
        runCatching { persistTask(failed) }
        Logger.info(TAG, "daily failure count updated: taskId=${task.taskId}, count=${RelightPrefs.incrementDailyFailCount()}")
    }

    private fun deleteTaskQuietly(store: ModelStore) {
        store.deleteTask()
        synchronized(lock) { activeTask = null }
    }

    private fun isNetworkAvailable(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    private fun updateProgress(percent: Int) {
        // Capped at 99, so download progress never shows complete before publish.
        updateSnapshot(Snapshot(ModelStatus.DOWNLOADING, percent.coerceIn(0, 99), taskState = ModelVersion.DOWNLOADING))
    }

    private fun updateSnapshot(snapshot: Snapshot) {
        synchronized(lock) { progressState = snapshot }
        // Listeners are called on the caller's thread after the lock is released.
        progressListeners.forEach { it(snapshot) }
    }
}
