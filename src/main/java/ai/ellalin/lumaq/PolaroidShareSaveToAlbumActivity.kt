/*
 * Takes image URIs shared through ACTION_SEND or ACTION_SEND_MULTIPLE and writes them to the
 * gallery. onCreate collects the URIs and reads the manual-save-prompt flag, then passes both to
 * SaveImagesTask on a named thread pool. With no URIs it logs, shows a toast and finishes instead.
 * saveSharedImage handles one URI: it reads the bytes, derives a display name, then picks the PNG
 * or JPEG gallery writer, and it throws IOException on failure.
 */
package ai.ellalin.lumaq

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.camera3.ImageSaver
import app.camera3.SaveImagesTask
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import io.flutter.embedding.engine.renderer.c_2
import java.io.IOException

class PolaroidShareSaveToAlbumActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance finishes at once rather than starting a second save of the same
        // intent.
        if (savedInstanceState != null) { finish(); return }

        // A missing single stream is dropped by listOfNotNull and a missing list becomes empty
        // through orEmpty, so both cases reach the empty check below; any other action gives an
        // empty list.
        val uris = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(
                if (Build.VERSION.SDK_INT >= 33) c_2.r(intent) as Uri?
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
            )

            Intent.ACTION_SEND_MULTIPLE -> (
                if (Build.VERSION.SDK_INT >= 33) c_2.j(intent)
                else @Suppress("DEPRECATION") intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                ).orEmpty()

            else -> emptyList()
        }
        if (uris.isEmpty()) {
            Logger.error("PolaroidShareSave", "onCreate: no shared image URI was provided.")
            ToastUtils.showToast(this, getString(R.string.polaroid_edit_save_failed), 0)
            finish()
            return
        }

        // The flag is false when the extra is absent.
        val presentManualSavePrompt = intent.getBooleanExtra(EXTRA_MANUAL_SAVE_PROMPT_ENABLED, false)
        ThreadPools.executeNamed(
            "lumaq.polaroid.share.save_to_album",
            SaveImagesTask(uris, presentManualSavePrompt, this),
        )
    }

    @Throws(IOException::class)
    fun saveSharedImage(uri: Uri) {
        // A null stream becomes an IOException, and the whole content is read into memory.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Unable to open shared image URI")
        if (bytes.isEmpty()) throw IOException("Shared image data is empty")

        // Only one trailing ".jpg", then one ".png", is removed, and case matters: "IMG_1.jpg"
        // becomes "IMG_1", while "a.PNG" is kept as it is.
        val displayName = uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?.removeSuffix(".jpg")
            ?.removeSuffix(".png")
            ?: throw IOException("Shared image URI does not contain a file name")
        val mimeType = contentResolver.getType(uri).orEmpty()
        // The data counts as PNG if the resolver reports image/png in any case, or if its first
        // bytes match PNG_SIGNATURE; a missing type becomes "", so only the byte check decides.
        // Everything else goes to the JPEG writer.
        val isPng = mimeType.equals("image/png", ignoreCase = true) ||
            (bytes.size >= PNG_SIGNATURE.size && PNG_SIGNATURE.indices.all { bytes[it] == PNG_SIGNATURE[it] })
        if (isPng) ImageSaver.writeEncodedPngToGallery(this, bytes, displayName)!!
        else ImageSaver.writeEncodedJpegToGallery(this, bytes, displayName, null)
    }

    companion object {
        const val EXTRA_MANUAL_SAVE_PROMPT_ENABLED =
            "ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED"

        /**
         * Compared with the first bytes of the shared data, so data shorter than this array never
         * counts as PNG by content.
         */
        @JvmField
        val PNG_SIGNATURE = byteArrayOf(
            0x89.toByte(),
            'P'.code.toByte(),
            'N'.code.toByte(),
            'G'.code.toByte(),
            '\r'.code.toByte(),
            '\n'.code.toByte(),
            0x1A.toByte(),
            '\n'.code.toByte(),
        )
    }
}
