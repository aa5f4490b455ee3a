/*
 * Loads signed LUT resources from app assets by first verifying a pinned pack and then parsing
 * single LUT files on demand. loadLut builds a VerifiedPack lazily through loadPack, which reads
 * the lock file, checks the manifest hash and signature, and validates each resource entry. The
 * result is shared across threads through a volatile field. Each requested resource is then opened
 * from the pack's asset folder, checked by LormeTecReader against the manifest values, and kept in
 * a size-bounded LRU cache keyed by pack version and resource identity. Failures surface as
 * LutException with a LutPackErrorCode.
 */
package lormetec

import ai.ellalin.lumaq.lutcore.LutPackLock
import ai.ellalin.lumaq.lutcore.LutPackManifest
import ai.ellalin.lumaq.lutcore.LutPackResource
import android.content.Context
import android.os.Looper
import app.util.Logger
import com.google.gson.Gson
import java.util.Base64
import java.util.Locale
import java.util.UUID

class LutPackRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The same decoded key is placed in both lists of the signing configuration; loadPack checks
     * the manifest signature against the file list.
     */
    private val verificationKey = Base64.getDecoder().decode("Zs/roQMkurnPb5FzKrfde/OfZGpwpkp0suSJ3ckDVkk=")
    private val verificationConfig = LutSigningKeys(
        arrayListOf(verificationKey),
        arrayListOf(verificationKey)
    )

    // Access-ordered LRU of parsed LUTs, bounded by the total pixel buffer capacity.
    private val cache = object : LinkedHashMap<String, LutData>(8, 0.75f, true) {
        // Running sum of the pixel buffer capacities of all entries; every put and remove under
        // the cache lock must adjust it.
        var bytes = 0
    }
    /**
     * Guards the one-time pack load, so that concurrent first callers run loadPack only once.
     */
    private val packLock = Any()
    /**
     * Volatile, so a pack published inside the lock is visible to the unlocked fast-path read in
     * loadLut. It stays null if loadPack throws, so the next call retries the load.
     */
    @Volatile
    private var cachedPack: VerifiedPack? = null
    /**
     * Returns the parsed LUT for a manifest resource key, reading and verifying the file only on a
     * cache miss. A non-null expectedPath must equal the derived asset path exactly, or
     * IDENTITY_MISMATCH is thrown; null skips that check.
     */
    fun loadLut(
        resourceKey: String,
        expectedPath: String?
    ): LutData {
        // The lambda throws LutException itself, so a failed check raises it instead of
        // IllegalStateException; every check below uses the same pattern.
        check(Looper.getMainLooper().thread != Thread.currentThread()) {
            throw LutException(
                code = LutPackErrorCode.MAIN_THREAD_IO,
                message = "LUT Pack IO is forbidden on the main thread"
            )
        }
        // Double-checked: the second read inside the lock stops a thread that waited on the lock
        // from loading the pack again.
        val pack = cachedPack ?: synchronized(packLock) {
            cachedPack ?: loadPack().also { cachedPack = it }
        }
        val resource = pack.resources[resourceKey] ?: throw LutException(
            code = LutPackErrorCode.RESOURCE_NOT_FOUND,
            message = "LUT resource is not present in the pinned Pack: $resourceKey"
        )
        // For example, version 1.2.3 gives "lut-packs/1.2.3/<uuid>.lormetec".
        val assetPath = "lut-packs/${pack.version}/${resource.path}"
        expectedPath?.let {
            check(it == assetPath) {
                throw LutException(
                    code = LutPackErrorCode.IDENTITY_MISMATCH,
                    message = "Catalog LUT path does not match the pinned Pack manifest"
                )
            }
        }
        // The key combines pack version, uuid and resourceVersion, for example "1.2.3:<uuid>:4".
        // loadPack proved the uuid and version pair unique within the manifest.
        val requestedCacheKey = "${pack.version}:${resource.uuid}:${resource.resourceVersion}"
        // A hit returns here without logging, and the lookup also moves the entry to the most
        // recently used end.
        synchronized(cache) { cache[requestedCacheKey] }?.let { return it }
        @Suppress("TooGenericExceptionCaught")
        val parsed = try {
            appContext.assets.open(assetPath).use { input ->
                LormeTecReader.parse(
                    input = input,
                    expectation = LutExpectation(
                        resourceId = UUID.fromString(resource.uuid),
                        resourceVersion = resource.resourceVersion,
                        fileSha256 = resource.fileSha256,
                        canonicalSha256 = resource.canonicalSha256
                    ),
                    verificationConfig = verificationConfig
                )
            }
        } catch (error: LutException) {
            // Rethrown unchanged so that codes set by the reader keep their meaning; only other
            // failures become PAYLOAD_INVALID.
            throw error
        } catch (error: Exception) {
            throw LutException(
                code = LutPackErrorCode.PAYLOAD_INVALID,
                message = "Could not load LUT resource $resourceKey",
                cause = error
            )
        }
        synchronized(cache) {
            // Another thread may have cached the same key while this one was parsing. Removing
            // that entry first stops bytes from counting both buffers.
            cache.remove(requestedCacheKey)?.let { evicted -> cache.bytes -= evicted.pixels.capacity() }
            cache.put(requestedCacheKey, parsed)
            cache.bytes += parsed.pixels.capacity()
            // Access order puts the least recently used entry first and the new one last, so
            // eviction runs oldest-first until the total is at most 16 MiB (16,777,216 bytes). If
            // the new buffer alone is larger, the loop empties the map including it, though parsed
            // is still returned.
            val iterator = cache.entries.iterator()
            while (cache.bytes > 16 shl 20 && iterator.hasNext()) {
                cache.bytes -= iterator.next().value.pixels.capacity()
                iterator.remove()
            }
        }
        Logger.info(
            "LutPackRepository",
            "Loaded signed LUT: key=$resourceKey, pack=${pack.version}, uuid=${resource.uuid}, resourceVersion=${resource.resourceVersion}"
        )
        return parsed
    }

    /**
     * Every read failure, including a missing lock file, maps to PACK_MANIFEST_INVALID.
     */
    private fun readAsset(path: String): ByteArray = @Suppress("TooGenericExceptionCaught")
    try {
        appContext.assets.open(path).use { it.readBytes() }
    } catch (error: Exception) {
        throw LutException(
            code = LutPackErrorCode.PACK_MANIFEST_INVALID,
            message = "Missing LUT Pack asset: $path",
            cause = error
        )
    }

    /**
     * Reified T supplies the class to Gson. A null root, which Gson returns for empty input, is
     * turned into an exception so that it is reported with the caller's code.
     */
    private inline fun <reified T : Any> ByteArray.decodeJsonObject(code: LutPackErrorCode): T {
        @Suppress("TooGenericExceptionCaught")
        return try {
            Gson().fromJson(String(this, Charsets.UTF_8), T::class.java)
                ?: throw IllegalArgumentException("JSON root is null")
        } catch (error: Exception) {
            throw LutException(
                code = code,
                message = "Could not parse LUT Pack JSON",
                cause = error
            )
        }
    }

    /**
     * Steps run in order of trust. The lock names the pack version and the manifest hash, and the
     * raw manifest bytes are hashed and signature-checked before any JSON parsing. Only then are
     * the manifest fields and each resource validated.
     */
    private fun loadPack(): VerifiedPack {
        val lockBytes = readAsset("lut-packs/lut_pack.lock.json")
        val lock = lockBytes.decodeJsonObject<LutPackLock>(LutPackErrorCode.PACK_LOCK_INVALID)
        // The version must be three dot-separated numbers whose first digit is nonzero: "1.2.3"
        // passes, while "0.1.0" and "1.2" fail.
        check(lock.schemaVersion == 1 && packVersionRegex.matches(lock.packVersion)) {
            throw LutException(
                code = LutPackErrorCode.PACK_LOCK_INVALID,
                message = "Unsupported LUT Pack lock"
            )
        }
        val manifestBytes = readAsset("lut-packs/${lock.packVersion}/manifest.json")
        val manifestHash = LutVerifier.sha256Hex(manifestBytes)
        // Case is ignored here, so the lock may give the hash in upper case; the resource hashes
        // checked below must be lower case.
        check(manifestHash.equals(lock.manifestSha256, ignoreCase = true)) {
            throw LutException(
                code = LutPackErrorCode.HASH_MISMATCH,
                message = "LUT Pack manifest SHA-256 mismatch"
            )
        }
        val manifestSignature = readAsset("lut-packs/${lock.packVersion}/manifest.sig")
        check(manifestSignature.size == 64) {
            throw LutException(
                code = LutPackErrorCode.PACK_SIGNATURE_INVALID,
                message = "LUT Pack manifest signature must be 64 bytes"
            )
        }
        LutVerifier.verifySignature(
            signature = manifestSignature,
            message = manifestBytes,
            publicKeys = verificationConfig.file,
            code = LutPackErrorCode.PACK_SIGNATURE_INVALID
        )
        val manifest = manifestBytes.decodeJsonObject<LutPackManifest>(LutPackErrorCode.PACK_MANIFEST_INVALID)
        check(
            manifest.schemaVersion == 1 && manifest.protocolVersion == 1 &&
                manifest.packVersion == lock.packVersion && manifest.resources.isNotEmpty()
        ) {
            throw LutException(
                code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                message = "Unsupported LUT Pack manifest"
            )
        }
        // Keys must be unique because the returned map is built by key, and a duplicate would
        // silently drop an entry.
        check(manifest.resources.map(LutPackResource::resourceKey).toSet().size == manifest.resources.size) {
            throw LutException(
                code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                message = "Duplicate LUT resource key"
            )
        }
        // The uuid and resourceVersion pair forms the cache key in loadLut, so it must also be
        // unique.
        val identities = manifest.resources.map { it.uuid to it.resourceVersion }.toSet()
        check(identities.size == manifest.resources.size) {
            throw LutException(
                code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                message = "Duplicate LUT identity"
            )
        }
        manifest.resources.forEach { resource ->
            try {
                UUID.fromString(resource.uuid)
            } catch (error: IllegalArgumentException) {
                throw LutException(
                    code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                    message = "Invalid LUT UUID for ${resource.resourceKey}",
                    cause = error
                )
            }
            // The allowed range is 1 to 4,294,967,295, the unsigned 32-bit maximum.
            check(resource.resourceVersion in 1..UInt.MAX_VALUE.toLong()) {
                throw LutException(
                    code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                    message = "Invalid LUT resource metadata for ${resource.resourceKey}"
                )
            }
            check(resource.role in allowedRoles && resource.sampler in allowedSamplers) {
                throw LutException(
                    code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                    message = "Invalid LUT resource metadata for ${resource.resourceKey}"
                )
            }
            check(sha256Regex.matches(resource.fileSha256) && sha256Regex.matches(resource.canonicalSha256)) {
                throw LutException(
                    code = LutPackErrorCode.PACK_MANIFEST_INVALID,
                    message = "Invalid LUT resource metadata for ${resource.resourceKey}"
                )
            }
            // The path must be exactly the lower-cased uuid plus ".lormetec", with no separator
            // and no "..", so the asset path built in loadLut cannot leave the pack folder.
            check(resource.path == "${resource.uuid.lowercase(Locale.ROOT)}.lormetec" &&
                !resource.path.contains('/') && !resource.path.contains("..")) {
                throw LutException(
                    code = LutPackErrorCode.ASSET_PATH_INVALID,
                    message = "Invalid LUT asset path for ${resource.resourceKey}"
                )
            }
        }
        return VerifiedPack(
            version = manifest.packVersion,
            resources = manifest.resources.associateBy(LutPackResource::resourceKey)
        )
    }

    private companion object {
        val packVersionRegex = Regex("[1-9][0-9]*\\.[0-9]+\\.[0-9]+")
        /**
         * Lower-case hex only, 64 characters, the length of a SHA-256 digest.
         */
        val sha256Regex = Regex("[0-9a-f]{64}")
        val allowedRoles = setOf("preview", "post")
        val allowedSamplers = setOf("lut3d_linear", "hald2d_yuci")
    }
}
