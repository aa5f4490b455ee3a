/*
 * Stores one JPEG per asset identity under root, each in its own directory, using a two-phase
 * write. commit stages the bytes, syncs them and atomically moves the stage into place together
 * with a .pending marker. The caller then calls confirm once a record exists, which removes the
 * marker, or rollback, which deletes the new directory. recover scans root to delete leftover
 * stages and to confirm or delete pending directories by matching them against saved snapshots.
 * readAsset refuses pending directories, and the methods marked @Synchronized lock on the store
 * instance, so they never run concurrently on one store.
 */
package pelnerex.gallery

import ai.ellalin.lumaq.diagnostics.MapSupplier
import animal.collage.snapshot.AnimalCoPhotoSnapshot
import app.album.CameraUtils
import app.album2.PreviewSemanticsLambda
import lormetec.LutVerifier
import app.onboarding.EventAttributeSupplier
import app.postcard.ValueMapper
import diagnostics.Tracer
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.jvm.internal.Ref

class AssetCacheStore(
    val root: File,
    val hasSavedSnapshot: PreviewSemanticsLambda,
    val rememberConfirmed: ValueMapper
) {
    companion object {
        val lock = Any()
        var recordedNames: Set<PelneRexIdentity>? = null
    }

    fun assetDir(identity: PelneRexIdentity): File {
        return File(root, identity.assetName())
    }

    /**
     * Wraps writeAsset in a trace span. Exception messages containing "mismatch"
     * (prepared_digest_mismatch, confirmed_asset_mismatch) are reported as snapshot_mismatch.
     * Every other failure, including require calls without a message, is reported as write_failed.
     * The exception is rethrown.
     */
    @Synchronized
    fun commit(snapshot: AnimalCoPhotoSnapshot, prepared: PreparedMaterial): AnimalCoAssetPendingCommit {
        val span = Tracer.begin(PelneRexEvents.assetEvent("commit"))
        try {
            val handle = writeAsset(snapshot, prepared)
            span.end(ResultSupplier(handle, 1))
            return handle
        } catch (e: Exception) {
            span.fail(if (e.message.orEmpty().contains("mismatch")) "snapshot_mismatch" else "write_failed")
            throw e
        }
    }

    /**
     * Checks the prepared bytes against the snapshot's declared digest and size, then either
     * reuses an existing confirmed directory (createdNew = false) or creates a new pending one
     * (createdNew = true). It takes no lock itself; commit supplies the lock.
     */
    fun writeAsset(snapshot: AnimalCoPhotoSnapshot, prepared: PreparedMaterial): AnimalCoAssetPendingCommit {
        val identity = CameraUtils.toIdentity(snapshot)
        val sha = prepared.sha256
        val bytes = prepared.jpegBytes
        val asset = snapshot.materialAsset
        require(sha == asset.sha256)
        require(prepared.pixelWidth == asset.pixelWidth)
        require(prepared.pixelHeight == asset.pixelHeight)
        // Recomputes the digest from the actual bytes, so a PreparedMaterial whose sha256 field
        // matches the snapshot but whose bytes differ is still rejected.
        require(LutVerifier.sha256Hex(bytes) == sha) { "prepared_digest_mismatch" }
        val dir = assetDir(identity)
        // An existing directory is reused only if it is already confirmed and its material.jpg
        // hashes to the same sha. A pending or differing directory throws instead of being
        // overwritten.
        if (dir.exists()) {
            require(!File(dir, ".pending").exists()) { "asset_pending" }
            val jpeg = File(dir, "material.jpg")
            require(jpeg.isFile && LutVerifier.sha256Hex(jpeg.readBytes()) == sha) { "confirmed_asset_mismatch" }
            return AnimalCoAssetPendingCommit(identity, false)
        }
        // If there is no directory but the hasSavedSnapshot check reports the identity, the call
        // fails with confirmed_asset_missing instead of writing the asset again.
        require(!(hasSavedSnapshot(identity) as Boolean)) { "confirmed_asset_missing" }
        require(root.isDirectory || root.mkdirs()) { "asset_root_failed" }
        // Write into a staging directory, then move it into place atomically
        val stage = File(root, ".stage_${UUID.randomUUID()}")
        require(stage.mkdir()) { "asset_stage_failed" }
        try {
            // sync forces each file to storage before the move, so a directory that appears after
            // a crash holds complete bytes. The .pending marker moves with it and keeps readAsset
            // and writeAsset from treating it as confirmed until confirm deletes it.
            FileOutputStream(File(stage, "material.jpg")).use {
                it.write(bytes)
                it.fd.sync()
            }
            FileOutputStream(File(stage, ".pending")).use {
                it.write("pending".toByteArray())
                it.fd.sync()
            }
            // ATOMIC_MOVE throws if the file system cannot rename atomically, rather than falling
            // back to a copy.
            Files.move(stage.toPath(), dir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the stage path no longer exists, so this only cleans up when
            // writing or moving failed.
            if (stage.exists()) stage.deleteRecursively()
        }
        return AnimalCoAssetPendingCommit(identity, true)
    }

    /**
     * Finishes a commit once the record named by recordId exists. For a newly created directory it
     * deletes the marker. delete returns false if the marker is already gone, so confirming the
     * same handle twice throws asset_confirm_failed. A reused asset is only remembered. Failures
     * other than record_missing are traced as asset_missing.
     */
    @Synchronized
    fun confirm(handle: AnimalCoAssetPendingCommit, recordId: String) {
        val span = Tracer.begin(PelneRexEvents.assetEvent("commit"))
        try {
            require(recordId.isNotBlank()) { "record_missing" }
            if (handle.createdNew) {
                val dir = assetDir(handle.identity)
                require(File(dir, "material.jpg").isFile) { "asset_missing" }
                require(File(dir, ".pending").delete()) { "asset_confirm_failed" }
            }
            rememberConfirmed(handle.identity)
            span.end(ResultSupplier(handle, 0))
        } catch (e: Exception) {
            span.fail(if (e.message == "record_missing") "record_failed" else "asset_missing")
            throw e
        }
    }

    /**
     * True when the directory exists, pending or not, or when the hasSavedSnapshot check reports
     * the identity.
     */
    @Synchronized
    fun hasAsset(identity: PelneRexIdentity): Boolean {
        return assetDir(identity).exists() || hasSavedSnapshot(identity) as Boolean
    }

    /**
     * Returns null only when neither the directory nor a saved snapshot exists. A saved snapshot
     * without a directory, a pending directory, or a missing material.jpg each throw.
     */
    @Synchronized
    fun readAsset(identity: PelneRexIdentity): ByteArray? {
        val dir = assetDir(identity)
        if (!dir.exists()) {
            require(!(hasSavedSnapshot(identity) as Boolean)) { "confirmed_asset_missing" }
            return null
        }
        require(!File(dir, ".pending").exists()) { "asset_pending" }
        val jpeg = File(dir, "material.jpg")
        require(jpeg.isFile) { "asset_missing" }
        return jpeg.readBytes()
    }

    /**
     * Scans root. Staging directories are deleted, and directories without .pending are left
     * alone. Each pending directory is confirmed if some saved snapshot matches its decoded
     * material.jpg in asset name, sha256, width and height; otherwise it is deleted. Any failed
     * delete stops the scan, leaves later directories untouched and is traced as asset_missing.
     */
    @Synchronized
    fun recover(savedSnapshots: ArrayList<AnimalCoPhotoSnapshot>) {
        val span = Tracer.begin(PelneRexEvents.assetEvent("recover"))
        val committed = Ref.BooleanRef()
        val rolledBack = Ref.BooleanRef()
        try {
            // listFiles returns null when root is missing or unreadable, and orEmpty turns that
            // into an empty scan.
            root.listFiles().orEmpty().forEach { dir ->
                if (!dir.isDirectory) return@forEach
                if (dir.name.startsWith(".stage_")) {
                    require(dir.deleteRecursively()) { "asset_stage_cleanup_failed" }
                    rolledBack.element = true
                    return@forEach
                }
                val pendingFile = File(dir, ".pending")
                if (!pendingFile.isFile) return@forEach
                val jpegFile = File(dir, "material.jpg").takeIf { it.isFile }
                // A missing or undecodable JPEG leaves prepared null, so no snapshot can match.
                // The directory is then deleted below instead of the scan failing.
                val prepared = jpegFile?.readBytes()?.let { runCatching { JpegValidator.prepare(it) }.getOrNull() }
                val confirmed = savedSnapshots.firstOrNull { snapshot ->
                    prepared != null && CameraUtils.toIdentity(snapshot).assetName() == dir.name &&
                        snapshot.materialAsset.sha256 == prepared.sha256 &&
                        snapshot.materialAsset.pixelWidth == prepared.pixelWidth &&
                        snapshot.materialAsset.pixelHeight == prepared.pixelHeight
                }
                // Example: a pending directory whose name equals a snapshot's identity assetName,
                // and whose bytes prepare to that snapshot's sha256 and dimensions, loses its
                // marker and is remembered as confirmed, as in confirm.
                if (confirmed != null) {
                    require(pendingFile.delete()) { "asset_recovery_confirm_failed" }
                    rememberConfirmed(CameraUtils.toIdentity(confirmed))
                    committed.element = true
                } else {
                    require(dir.deleteRecursively()) { "asset_recovery_cleanup_failed" }
                    rolledBack.element = true
                }
            }
            span.end(MapSupplier(committed, rolledBack, 9))
        } catch (e: Exception) {
            span.fail("asset_missing")
            throw e
        }
    }

    /**
     * Undoes a commit that created a new directory and leaves reused assets untouched. The
     * directory is deleted only while it is still pending, so a rollback after confirm keeps the
     * confirmed asset.
     */
    @Synchronized
    fun rollback(handle: AnimalCoAssetPendingCommit) {
        if (!handle.createdNew) return
        val span = Tracer.begin(PelneRexEvents.assetEvent("commit"))
        try {
            val dir = assetDir(handle.identity)
            if (File(dir, ".pending").exists()) {
                require(dir.deleteRecursively()) { "asset_rollback_failed" }
            }
            span.end(EventAttributeSupplier(20))
        } catch (e: Exception) {
            span.fail("write_failed")
            throw e
        }
    }
}
