/*
 * Robolectric tests for PolaroidShareSaveToAlbumActivity when another app shares images to it with
 * ACTION_SEND or ACTION_SEND_MULTIPLE, and for the manual save prompt count that saving feeds.
 * Each shared image is served through the shadow content resolver, and the saves are checked
 * through its recorded MediaStore inserts. The share helper launches the activity and then pumps
 * the main looper until a toast appears, because every case ends in a success or failure toast.
 * After the toast, the test advances the clock to check the delayed close. The last test drives
 * ManualSavePromptStore and SavePromptPolicy directly, with no activity.
 */
package ai.ellalin.lumaq

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import app.filter.ManualSavePromptStore
import app.filter.SavePromptPolicy
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.IOException

/** Another app shares images with LumaQ ("save to album"): each lands in the system album. */
@RunWith(RobolectricTestRunner::class)
class ShareSaveToAlbumJobTest {
    /**
     * Read on each access, because Robolectric supplies a new application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow resolver records every insert as an insert statement and serves the streams that
     * are registered for a URI.
     */
    private val resolver get() = shadowOf(app.contentResolver)
    /**
     * A short byte payload that the activity must classify as image/jpeg from its content.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
    private val png = PolaroidShareSaveToAlbumActivity.PNG_SIGNATURE + byteArrayOf(0, 0, 0, 13)

    /**
     * SharedPrefsCache keeps its values in a static in-memory cache that outlives one test. It is
     * emptied first so that save counts and flags don't carry over from one test to the next.
     */
    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    /**
     * The name becomes the last path segment of the URI. The activity takes the display name from
     * there: photo.jpg is saved as photo.
     */
    private fun shared(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://com.example.gallery/shared/$name").also { resolver.registerInputStream(it, ByteArrayInputStream(bytes)) }

    /**
     * setup() runs create, start and resume. The polling loop then runs up to 500 rounds of idling
     * and a 10 ms sleep, about 5 seconds, so work posted from other threads can reach the toast.
     */
    private fun share(intent: Intent): PolaroidShareSaveToAlbumActivity {
        val activity = Robolectric.buildActivity(PolaroidShareSaveToAlbumActivity::class.java,
            intent.setClass(app, PolaroidShareSaveToAlbumActivity::class.java)).setup().get()
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (ShadowToast.getLatestToast() != null) return activity
            Thread.sleep(10)
        }
        // fail throws an AssertionError, so the return below it only satisfies the declared type.
        fail("no toast")
        return activity
    }

    /**
     * Assumes the latest toast was built with a view that is a TextView.
     */
    private fun toastText() = (ShadowToast.getLatestToast().view as TextView).text.toString()

    @Test
    fun sharedJpegIsSavedToTheAlbumAndTheScreenCloses() {
        val activity = share(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("photo.jpg", jpeg)))
        // single() fails on both zero inserts and duplicate inserts.
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("photo", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(app.getString(R.string.polaroid_edit_save_success), toastText())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ai.ellalin.lumaq.action.POLAROID_SHARE_SAVE_SUCCEEDED" })
        // The close is delayed: the screen is still open right after the toast and has finished
        // once the clock moves 1600 ms.
        assertFalse(activity.isFinishing)
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun severalImagesPngByContentAndTheManualSavePromptCount() {
        // With the prompt extra set to true, each save is counted. The cache was cleared, so two
        // images give a daily count of 2.
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putExtra(PolaroidShareSaveToAlbumActivity.EXTRA_MANUAL_SAVE_PROMPT_ENABLED, true)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(shared("a.jpg", jpeg), shared("b.png", png))))
        // Inserts happen in the order of the EXTRA_STREAM list.
        val types = resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE) }
        assertEquals(listOf("image/jpeg", "image/png"), types)
        assertEquals(2, ManualSavePromptStore.loadState().dailySaveCount)
    }

    @Test
    fun failuresShowSaveFailedAndClose() {
        // no image, an empty image, a name-less URI
        for (intent in listOf(
            Intent(Intent.ACTION_SEND).setType("image/jpeg"),
            Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("empty.jpg", ByteArray(0))),
            Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://com.example.gallery").also { resolver.registerInputStream(it, ByteArrayInputStream(jpeg)) }),
        )) {
            // Clears the previous case's toast, so share waits for this case's own toast.
            ShadowToast.reset()
            val activity = share(intent)
            assertEquals(app.getString(R.string.polaroid_edit_save_failed), toastText())
            ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS)
            assertTrue(activity.isFinishing)
        }
        // Checked after the loop: none of the three failures produced an insert.
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test
    fun saveNameRules() {
        // get() without setup() skips onCreate, so saveSharedImage can be called directly without
        // any share being processed.
        val activity = Robolectric.buildActivity(PolaroidShareSaveToAlbumActivity::class.java,
            Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, PolaroidShareSaveToAlbumActivity::class.java)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf())).get()
        activity.saveSharedImage(shared("x.png.jpg", jpeg))
        activity.saveSharedImage(shared("IMG.PNG", png))
        // x.png.jpg is expected to be saved as x, while IMG.PNG keeps its full name.
        assertEquals(listOf("x", "IMG.PNG"), resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        try {
            // No stream is registered for this URI, so reading it fails, and any exception is
            // accepted.
            activity.saveSharedImage(Uri.parse("content://com.example.gallery/unregistered.jpg"))
            fail("an unreadable URI must not save")
        } catch (expected: Exception) {
        }
    }

    @Test
    fun manualSavePromptRules() {
        val today = ManualSavePromptStore.formatDayKey(System.currentTimeMillis())
        // Nine saves today are not enough for a prompt.
        ManualSavePromptStore.recordSave(9)
        assertFalse(SavePromptPolicy.shouldPrompt(ManualSavePromptStore.loadState(), today, false))
        // Recording zero saves leaves the count unchanged.
        ManualSavePromptStore.recordSave(0)
        assertEquals(9, ManualSavePromptStore.loadState().dailySaveCount)
        ManualSavePromptStore.recordSave(1)
        val due = ManualSavePromptStore.loadState()
        // At 10 saves the policy prompts. A true third argument suppresses the prompt, and so does
        // a day key other than today's.
        assertTrue(SavePromptPolicy.shouldPrompt(due, today, false))
        assertFalse(SavePromptPolicy.shouldPrompt(due, today, true))
        assertFalse(SavePromptPolicy.shouldPrompt(due, "1999-01-01", false))
        // a new day starts the count again
        ManualSavePromptStore.saveState(due.copy(dayKey = "1999-01-01", pendingPromptAtMillis = 5L))
        ManualSavePromptStore.recordSave(1)
        assertEquals(1, ManualSavePromptStore.loadState().dailySaveCount)
        assertEquals(0L, ManualSavePromptStore.loadState().pendingPromptAtMillis)
        // never remind stops the prompt
        ManualSavePromptStore.saveState(ManualSavePromptStore.loadState().copy(neverRemind = true))
        ManualSavePromptStore.recordSave(20)
        assertFalse(SavePromptPolicy.shouldPrompt(ManualSavePromptStore.loadState(), today, false))
    }
}
