package ai.ellalin.lumaq.debug

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.R
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.filter.PolaroidRecordStore
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import org.json.JSONObject

/**
 * Debug import into the sandbox album: picks photos from the system picker and adds each one to
 * the app album as a system-import record, then opens the album. Nothing picked just closes.
 */
class SandboxAlbumImportActivity : ComponentActivity() {
    private val picker = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(9)) { uris ->
        if (uris.isEmpty()) {
            finish()
        } else {
            ThreadPools.executeNamed("lumaq.sandbox_album.import") { importPhotos(uris) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the picker result arrives through the registered launcher again.
        if (savedInstanceState == null) {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    private fun importPhotos(uris: List<Uri>) {
        val store = PolaroidRecordStore(applicationContext)
        var imported = 0
        for (uri in uris) {
            try {
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes == null || bytes.isEmpty()) {
                    Logger.warn(TAG, "importPhotos: unreadable image $uri")
                    continue
                }
                // Source 1 marks a photo imported from the system rather than captured.
                store.insertCapturedPhoto(bytes, null, JSONObject(), 1, 0, false)
                imported++
            } catch (e: Exception) {
                Logger.error(TAG, "importPhotos: failed for $uri", e)
            }
        }
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            ToastUtils.showToast(this, getString(if (imported > 0) R.string.album_import_done else R.string.polaroid_edit_save_failed), 0)
            if (imported > 0) {
                startActivity(Intent(this, CapturedImageListActivity::class.java))
            }
            finish()
        }
    }

    private companion object {
        const val TAG = "SandboxAlbumImport"
    }
}
