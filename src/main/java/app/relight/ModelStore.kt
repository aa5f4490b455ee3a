/*
 * Keeps downloaded relight models under a root directory, together with a root-level model_info
 * cache, checked against a TTL, and a download task file. A model directory is named by its cache
 * key and is first made empty. It is then filled with ".lumaq_part" files that are moved onto
 * their final names, gets its own model_info, and is marked complete by an empty marker file. Only
 * directories with that marker, parseable info and a name equal to the recomputed key count as
 * installed. JSON writes go to a synced temp file that is then atomically moved over the target.
 * Methods that change model directories synchronize on lock.
 */
package app.relight

import app.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class ModelStore(val root: File) {
    /**
     * Guards changes to model directories. Kotlin's synchronized is reentrant, so
     * prepareTargetDirectory can call hasConflictingInfo, which takes the same lock.
     */
    val lock = Any()
    /**
     * Construction throws IllegalArgumentException when root has no parent, for example a bare
     * relative File("models").
     */
    val parentDir: File = requireNotNull(root.parentFile)
    private val modelInfoFile = File(root, MODEL_INFO_FILE)
    private val modelInfoTempFile = File(root, MODEL_INFO_TEMP_FILE)
    val taskFile = File(root, TASK_FILE)
    private val taskTempFile = File(root, TASK_TEMP_FILE)

    /**
     * Yields CacheIdle when the file is missing and InvalidResult for unreadable text, bad JSON or
     * a failed envelope parse. It yields CacheAbsent when the query_chipset key is missing, and
     * otherwise ValidEnvelope or ExpiredEnvelope by TTL. nowMs can be passed in to fix the clock.
     */
    fun readCacheStatus(nowMs: Long = System.currentTimeMillis()): RelightModelEnvelopeReadResult {
        if (!modelInfoFile.isFile) return CacheIdle
        return runCatching {
            val text = modelInfoFile.readText(StandardCharsets.UTF_8)
            val json = runCatching { JSONObject(text) }.getOrElse { throwable ->
                return InvalidResult(throwable)
            }
            // A file without this key is reported as no cache rather than as invalid.
            if (!json.has("query_chipset")) {
                return CacheAbsent
            }
            val envelope = runCatching {
                ModelEnvelopes.parseEnvelope(json, JsonSource.CACHE, queryChipset = null)
            }.getOrElse { throwable ->
                return InvalidResult(throwable)
            }
            val queryTimeMs = envelope.queryTimeMs
            // Seconds to milliseconds, saturating at Long.MAX_VALUE.
            val ttlMs = if (envelope.ttlSeconds > Long.MAX_VALUE / 1000L) {
                Long.MAX_VALUE
            } else {
                envelope.ttlSeconds * 1000L
            }
            // Example: queryTimeMs 1000 and ttlSeconds 60 give ttlMs 60000, so nowMs 1000..61000
            // is valid and 61001 is expired. A missing query time, or one later than nowMs, also
            // counts as expired.
            if (queryTimeMs != null &&
                queryTimeMs <= nowMs &&
                nowMs - queryTimeMs <= ttlMs
            ) {
                ValidEnvelope(envelope)
            } else {
                ExpiredEnvelope(envelope)
            }
        }.getOrElse { throwable ->
            InvalidResult(throwable)
        }
    }

    /**
     * Needs no completion marker, so it also reads partly downloaded directories. It returns null
     * when the file is missing or any read or parse step throws.
     */
    fun readModelInfo(directory: File): RelightModelIdentity? {
        val file = File(directory, MODEL_INFO_FILE)
        if (!file.isFile) return null
        return runCatching {
            ModelEnvelopes.parseDirectoryModel(file.readText(StandardCharsets.UTF_8)).identity
        }.getOrNull()
    }

    /**
     * listFiles returns null when root is missing or unreadable, which gives an empty list.
     * Directories that readInstalledModel rejects are dropped.
     */
    fun readInstalledModels(): List<InstalledRelightModel> = synchronized(lock) {
        root.listFiles()
            ?.filter(File::isDirectory)
            ?.mapNotNull(::readInstalledModel)
            .orEmpty()
    }

    /**
     * Chipsets are compared after normalizing both sides. Returns 0 when no installed model
     * matches.
     */
    fun latestVersionFor(chipType: String): Long {
        val normalized = ModelEnvelopes.normalizeChipset(chipType)
        return readInstalledModels()
            .filter { ModelEnvelopes.normalizeChipset(it.model.chipType) == normalized }
            .maxOfOrNull { it.model.versionCode } ?: 0L
    }

    /**
     * Tries both files even after one fails and returns false if any existing file stayed. Missing
     * files count as success.
     */
    fun deleteModelInfo(): Boolean {
        var succeeded = true
        for (file in listOf(modelInfoTempFile, modelInfoFile)) {
            if (file.exists() && !file.delete()) {
                succeeded = false
                Logger.warn("RelightModelStorage", "Failed to delete relight model cache: ${file.absolutePath}")
            }
        }
        return succeeded
    }

    /**
     * Writes to the root-level cache files without taking lock.
     */
    fun writeCacheEnvelope(envelope: RelightModelEnvelope) {
        val bytes = envelope.json.toString().toByteArray(StandardCharsets.UTF_8)
        atomicWrite(modelInfoTempFile, modelInfoFile, bytes)
    }

    fun writeTask(json: JSONObject) {
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        atomicWrite(taskTempFile, taskFile, bytes)
    }

    fun deleteTask(): Boolean {
        var succeeded = true
        for (file in listOf(taskTempFile, taskFile)) {
            if (file.exists() && !file.delete()) {
                succeeded = false
                Logger.warn("RelightModelStorage", "Failed to delete relight model task: ${file.absolutePath}")
            }
        }
        return succeeded
    }

    /**
     * False when the directory has no readable info. True when info exists but its normalized
     * chipset, model name or version differs from the descriptor.
     */
    fun hasConflictingInfo(model: RelightModelDescriptor): Boolean {
        synchronized(lock) {
            val identity = readModelInfo(modelDirectory(model)) ?: return false
            return ModelEnvelopes.normalizeChipset(identity.chipType) != ModelEnvelopes.normalizeChipset(model.chipType) ||
                identity.modelName != model.modelName ||
                identity.versionCode != model.versionCode
        }
    }

    /**
     * Requires a complete model, as readInstalledModel defines it, whose normalized chipset, name
     * and version all equal the descriptor's.
     */
    fun isInstalled(model: RelightModelDescriptor): Boolean {
        val installed = readInstalledModel(modelDirectory(model)) ?: return false
        val current = installed.model
        return ModelEnvelopes.normalizeChipset(current.chipType) == ModelEnvelopes.normalizeChipset(model.chipType) &&
            current.modelName == model.modelName &&
            current.versionCode == model.versionCode
    }

    /**
     * Returns an existing, empty directory for a fresh download. A complete model there throws
     * IllegalArgumentException. Conflicting info throws IOException unless allowConflictingInfo is
     * set. Any partial content is deleted.
     */
    fun prepareTargetDirectory(model: RelightModelDescriptor, allowConflictingInfo: Boolean): File {
        return synchronized(lock) {
            if (!root.isDirectory && !root.mkdirs()) {
                throw IllegalArgumentException("Unable to create relight model root")
            }
            val directory = modelDirectory(model)
            if (readInstalledModel(directory) != null) {
                throw IllegalArgumentException("Target directory is already a complete model")
            }
            if (!allowConflictingInfo && hasConflictingInfo(model)) {
                throw IOException("Target model directory identity conflicts with model information")
            }
            if (directory.exists() && !deleteRecursively(directory)) {
                throw IOException("Failed to clear target model directory: ${directory.absolutePath}")
            }
            // mkdirs returns false when the directory already exists, so isDirectory decides
            // whether that is a failure.
            if (!directory.mkdirs() && !directory.isDirectory) {
                throw IOException("Failed to create target model directory: ${directory.absolutePath}")
            }
            // A null listing passes this check. Only a readable, non-empty directory is rejected.
            if (directory.listFiles()?.isNotEmpty() == true) {
                throw IOException("Target model directory is not empty: ${directory.absolutePath}")
            }
            directory
        }
    }

    /**
     * The empty marker is the first thing readInstalledModel checks. A new marker is created with
     * its descriptor synced. An existing one must be an empty regular file, or
     * IllegalArgumentException is thrown.
     */
    fun markCompleted(model: RelightModelDescriptor) {
        synchronized(lock) {
            val marker = resolveModelControlFile(modelDirectory(model), COMPLETED_FILE)
            if (!marker.exists()) {
                FileOutputStream(marker).use { it.fd.sync() }
            } else {
                require(marker.isFile && marker.length() == 0L) { "Invalid completion marker" }
            }
        }
    }

    /**
     * Writes the per-model info inside the model directory. This is the file that
     * readInstalledModel and readModelInfo parse.
     */
    fun writeModelInfo(model: RelightModelDescriptor, envelope: RelightModelEnvelope) {
        synchronized(lock) {
            val directory = modelDirectory(model)
            val temp = resolveModelControlFile(directory, MODEL_INFO_TEMP_FILE)
            val target = resolveModelControlFile(directory, MODEL_INFO_FILE)
            val bytes = envelope.json.toString().toByteArray(StandardCharsets.UTF_8)
            atomicWrite(temp, target, bytes)
        }
    }

    /**
     * Replaces any existing final file with the part. A missing part or an unsupported atomic move
     * surfaces as IOException.
     */
    fun installPart(model: RelightModelDescriptor, file: RelightModelFile) {
        synchronized(lock) {
            val directory = modelDirectory(model)
            atomicMove(partFile(directory, file.fileName), modelFile(directory, file.fileName))
        }
    }

    /**
     * Counts bytes already present, for resuming. A finished file counts its declared size, not
     * its length. A part counts its current length. Example: A finished at 100 declared bytes and
     * B's part at 30 of 50 give 130. If B's part were 60, it is deleted and the total is 100.
     * Math.addExact throws ArithmeticException on overflow.
     */
    fun totalPartBytes(model: RelightModelDescriptor): Long {
        synchronized(lock) {
            val directory = modelDirectory(model)
            if (!directory.isDirectory) return 0L
            var total = 0L
            for (file in model.files) {
                val weights = modelFile(directory, file.fileName)
                val part = partFile(directory, file.fileName)
                if (weights.isFile) {
                    total = Math.addExact(total, file.fileSizeBytes)
                    // A part left next to its finished file is removed. A failed delete is only
                    // logged.
                    if (part.exists() && !part.delete()) {
                        Logger.warn("RelightModelStorage", "Failed to delete redundant model part: ${part.absolutePath}")
                    }
                } else if (part.isFile) {
                    if (part.length() > file.fileSizeBytes) {
                        if (!part.delete()) {
                            throw IOException("Failed to delete oversized model part: ${part.absolutePath}")
                        }
                    } else {
                        total = Math.addExact(total, part.length())
                    }
                }
            }
            return total
        }
    }

    /**
     * requireDirectChild rejects a cache key that resolves outside root, such as one containing a
     * separator or "..".
     */
    fun modelDirectory(model: RelightModelDescriptor): File =
        File(root, ModelEnvelopes.buildCacheKey(model.versionCode, model.chipType, model.modelName)).also {
            requireDirectChild(root, it)
        }

    fun partFile(directory: File, fileName: String): File {
        require(ModelEnvelopes.isSafeFileName(fileName)) { "Unsafe model file name" }
        return File(directory, "$fileName.lumaq_part").also { requireDirectChild(directory, it) }
    }

    fun modelFile(directory: File, fileName: String): File {
        require(ModelEnvelopes.isSafeFileName(fileName)) { "Unsafe model file name" }
        return File(directory, fileName).also { requireDirectChild(directory, it) }
    }

    /**
     * Deletes subdirectories of root that are not kept. A directory is kept when it is in
     * protectedDirectories, or when its chipset is preserved and its version is not below the
     * newest completed version of that chipset. CPU_FLOAT16 is always preserved.
     */
    fun cleanOrphanDirectories(preservedChipset: String?, protectedDirectories: Set<File>) {
        synchronized(lock) {
            val preserved = buildSet {
                preservedChipset?.let { add(ModelEnvelopes.normalizeChipset(it)) }
                add("CPU_FLOAT16")
            }
            val installed = readInstalledModels()
            val latestVersionByPreservedChipset = preserved.associateWith { chipset ->
                installed
                    .filter { ModelEnvelopes.normalizeChipset(it.model.chipType) == chipset }
                    .maxOfOrNull { it.model.versionCode }
            }
            // Keyed by absoluteFile so that the File entries from root.listFiles below find their
            // match.
            val installedByDirectory = installed.associateBy { it.directory.absoluteFile }
            val directories = root.listFiles()?.filter(File::isDirectory).orEmpty()
            for (directory in directories) {
                // Compared by canonical path. A path that cannot be canonicalized counts as not
                // protected.
                val shouldPreserve = protectedDirectories.any { protected ->
                    runCatching { protected.canonicalFile == directory.canonicalFile }.getOrDefault(false)
                }
                if (shouldPreserve) continue
                val completed = installedByDirectory[directory.absoluteFile]
                // Without a completed model or readable info, identity and chipset are null, and
                // null is never in preserved, so the directory is deleted.
                val identity = completed?.envelope?.identity ?: readModelInfo(directory)
                val chipset = identity?.chipType?.let(ModelEnvelopes::normalizeChipset)
                val preservedLatestVersion = chipset?.let { latestVersionByPreservedChipset[it] }
                // An incomplete directory is also dropped when no completed model of its chipset exists.
                val isSupersededPreservedModel = when {
                    completed != null && preservedLatestVersion != null -> {
                        completed.model.versionCode < preservedLatestVersion
                    }
                    completed == null -> {
                        // identity!! is reached only when preservedLatestVersion is non-null,
                        // which needs a non-null chipset and so a non-null identity.
                        preservedLatestVersion == null || identity!!.versionCode < preservedLatestVersion
                    }
                    else -> false
                }
                // Example: preserved {X, CPU_FLOAT16} with completed X v3 and v5. Complete v3 and
                // incomplete v4 are deleted, complete and incomplete v5 are kept, and any other
                // chipset is deleted.
                if (chipset !in preserved || isSupersededPreservedModel) {
                    if (!deleteRecursively(directory)) {
                        Logger.warn("RelightModelStorage", "Failed to clean relight model directory: ${directory.absolutePath}")
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: an empty marker file, then parseable info with a model, then a
     * directory name equal to the recomputed cache key. A parse failure or name mismatch is
     * logged; the other misses return null silently.
     */
    fun readInstalledModel(directory: File): InstalledRelightModel? {
        val marker = File(directory, COMPLETED_FILE)
        if (!marker.isFile || marker.length() != 0L) return null
        val infoFile = File(directory, MODEL_INFO_FILE)
        val envelope = runCatching {
            ModelEnvelopes.parseDirectoryModel(infoFile.readText(StandardCharsets.UTF_8))
        }.getOrElse { throwable ->
            Logger.error("RelightModelStorage", "Invalid completed relight model info: ${directory.absolutePath}", throwable)
            return null
        }
        val model = envelope.model ?: return null
        val expectedCacheKey = runCatching {
            ModelEnvelopes.buildCacheKey(model.versionCode, model.chipType, model.modelName)
        }.getOrNull() ?: return null
        // Rejects info that describes a different model than the directory name encodes.
        if (directory.name != expectedCacheKey) {
            Logger.error("RelightModelStorage", "Completed relight model directory identity mismatch: ${directory.absolutePath}")
            return null
        }
        return InstalledRelightModel(directory, envelope, model)
    }

    companion object {
        private const val MODEL_INFO_FILE = "model_info.json"
        private const val MODEL_INFO_TEMP_FILE = "model_info.json.tmp"
        private const val COMPLETED_FILE = "local_completed"
        private const val TASK_FILE = "model_download_task.json"
        private const val TASK_TEMP_FILE = "model_download_task.json.tmp"

        /** Shared store instance and the lock guarding its creation. */
        @Volatile
        var instance: ModelStore? = null
        val instanceLock = Any()

        /** Among the models with the highest version, picks the first by directory name. */
        fun selectLatest(models: List<InstalledRelightModel>): InstalledRelightModel? {
            // An empty list returns null. Example: versions 2, 5 and 5 in directories "b" and "a"
            // select "a".
            val latestVersion = models.maxOfOrNull { it.model.versionCode } ?: return null
            return models
                .filter { it.model.versionCode == latestVersion }
                .sortedWith(compareBy<InstalledRelightModel> { it.directory.name })
                .firstOrNull()
        }

        /**
         * No non-atomic fallback exists. Every failure, including an unsupported atomic move,
         * becomes IOException with the target path.
         */
        private fun atomicMove(source: File, target: File) {
            try {
                Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                throw IOException("Atomic move is not supported: ${target.absolutePath}", e)
            } catch (e: Exception) {
                throw IOException("Atomic move failed: ${target.absolutePath}", e)
            }
        }

        /**
         * Temp and target must be direct children of the same parent, checked before any write and
         * throwing IllegalArgumentException. The temp is truncated, written and synced before the
         * move, so the target holds either the old content or the full new bytes. On any later
         * failure the temp is removed and IOException is thrown.
         */
        private fun atomicWrite(temp: File, target: File, bytes: ByteArray) {
            val parent = requireNotNull(target.parentFile)
            requireDirectChild(parent, temp)
            requireDirectChild(parent, target)
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw IOException("Failed to create parent directory: ${parent.absolutePath}")
            }
            try {
                FileOutputStream(temp, false).use { stream ->
                    stream.write(bytes)
                    stream.fd.sync()
                }
                atomicMove(temp, target)
            } catch (e: Exception) {
                if (temp.exists() && !temp.delete()) {
                    Logger.warn("RelightModelStorage", "Failed to delete atomic write temp: ${temp.absolutePath}")
                }
                throw IOException("Atomic write failed: ${target.absolutePath}", e)
            }
        }

        private fun resolveModelControlFile(directory: File, name: String): File {
            // Only the info, info temp and marker names may be resolved inside a model directory.
            require(name == MODEL_INFO_FILE || name == MODEL_INFO_TEMP_FILE || name == COMPLETED_FILE) {
                "Unsupported relight model control file"
            }
            return File(directory, name).also { requireDirectChild(directory, it) }
        }

        /**
         * Deletes children depth-first and stops at the first failure, returning false and
         * possibly leaving some entries deleted. A missing file returns true.
         */
        fun deleteRecursively(file: File): Boolean {
            if (!file.exists()) return true
            if (file.isDirectory) {
                for (child in file.listFiles().orEmpty()) {
                    if (!deleteRecursively(child)) return false
                }
            }
            return file.delete()
        }

        /**
         * Compares canonical paths, so "..", nested names like "a/b" and links that resolve
         * elsewhere fail with IllegalArgumentException. canonicalFile can itself throw
         * IOException.
         */
        fun requireDirectChild(parent: File, child: File) {
            val canonicalParent = parent.canonicalFile
            require(child.canonicalFile.parentFile == canonicalParent) {
                "Model path is outside its direct parent"
            }
        }
    }
}
