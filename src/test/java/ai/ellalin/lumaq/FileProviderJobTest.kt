package ai.ellalin.lumaq

import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileProviderJobTest {
    private val authority = "ai.ellalin.lumaq.fileprovider"

    /** A photo export under the cache folder is shared as a content uri that another app can read and type. */
    @Test
    fun sharesExportedFilesAsReadableContentUris() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "exports/shot 1.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val uri = FileProvider.getUriForFile(app, authority, photo)
        assertEquals("content://$authority/cache/exports/shot%201.jpg", uri.toString())
        assertEquals("image/jpeg", app.contentResolver.getType(uri))
        assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.toList())
        // The log archive lives under the external files folder's examplevendor/ path.
        val logs = File(app.getExternalFilesDir(null), "examplevendor/logs.zip").apply { parentFile!!.mkdirs(); writeText("z") }
        assertEquals("content://$authority/logs/logs.zip", FileProvider.getUriForFile(app, authority, logs).toString())
        // A file outside the configured roots is refused.
        assertThrows(IllegalArgumentException::class.java) {
            FileProvider.getUriForFile(app, authority, File(app.dataDir, "databases/x.db"))
        }
    }

    /** For callers without permission the type is taken from the extension, else the provider's own answer. */
    @Test
    fun anonymousTypeComesFromTheExtension() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
        val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as LumaQFileProvider
        provider.attachInfo(app, info)
        assertEquals("image/png", provider.getTypeAnonymous(Uri.parse("content://$authority/cache/a.png")))
        assertEquals("application/json", provider.getTypeAnonymous(Uri.parse("content://$authority/files/m.json")))
        assertEquals("application/octet-stream", provider.getTypeAnonymous(Uri.parse("content://$authority/files/noext")))
    }
}
