package ai.ellalin.lumaq

import ai.ellalin.lumaq.ui.settings.reviveComposeDispatcher
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.filter.PolaroidRecord
import app.gesture.PagerAction
import app.gesture.PhotoPagerView
import app.gesture.ViewMode
import app.prefs.SharedPrefsCache
import app.ui.common.PolaroidPhotoAction
import app.ui.common.PolaroidPhotoActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The album and its screens: album, photo preview, recently deleted and its preview. The photo store
 * (app/filter/PolaroidRecordStore) cannot open its database in this tree (its names are left empty on
 * purpose), so each screen is followed up to and through the path the code takes when a store call fails.
 * Also the large view's photo pager taken off its window and put back, and the photo action bar's disabled actions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumScreensJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    private fun waitUntil(what: () -> Boolean) {
        repeat(500) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private inline fun <reified T : Activity> open(intent: Intent = Intent()) =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup().get()

    private fun toast() = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    private fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The store's failure as the screen logs it: the database name "" fails in getDatabasePath. */
    private fun loggedStoreFailure(tag: String, message: String) =
        ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(message) && "StringIndexOutOfBoundsException" in it.msg }

    @Test
    fun albumOpensAndShowsNoPhotosWhenTheStoreFails() {
        val album = open<CapturedImageListActivity>()
        assertEquals(app.getString(R.string.polaroid_all_photos), album.titleTextView.text.toString())
        // the load runs on a worker; its failure is logged and only the loading sign is taken away
        waitUntil { album.findViewById<View>(R.id.iv_loading).visibility == View.GONE }
        assertTrue(loggedStoreFailure("CapturedImageListActivity", "refreshList failed"))
        assertFalse(album.recordsInitialized)
        assertTrue(album.allRecords.isEmpty())
        assertEquals(ViewMode.GRID, album.displayMode)
        assertEquals(View.VISIBLE, album.recyclerView.visibility)
        assertEquals(View.GONE, album.largeModeComposeView.visibility)
        assertEquals(View.GONE, album.modeToggleButton.visibility)
        // the empty-state text is shown only by a load that succeeds
        assertEquals(View.GONE, album.findViewById<View>(R.id.tv_empty_state).visibility)
        album.findViewById<View>(R.id.btn_album_shoot).performClick()
        assertTrue(album.isFinishing)
    }

    @Test
    fun albumSelectionAndBackRules() {
        val album = open<CapturedImageListActivity>()
        waitUntil { album.findViewById<View>(R.id.iv_loading).visibility == View.GONE }
        // the title opens the filter panel: only "All photos", with no photo
        album.findViewById<View>(R.id.btn_album_title).performClick()
        assertEquals(View.VISIBLE, album.filterOverlay.visibility)
        assertEquals(1, album.filterOptions.childCount)
        assertNotNull(find(album.filterOptions, app.getString(R.string.polaroid_all_photos)))
        assertNotNull(find(album.filterOptions, "0"))
        // back closes the panel first
        album.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, album.filterOverlay.visibility)
        assertFalse(album.isFinishing)
        // select mode: save, share and delete with nothing selected give the notice
        album.findViewById<View>(R.id.btn_album_select).performClick()
        assertTrue(album.selectionMode)
        assertEquals(View.VISIBLE, album.selectionActionBar.visibility)
        assertEquals(app.getString(R.string.polaroid_selected_count, 0), album.selectionCountText.text.toString())
        for (button in listOf(R.id.btn_selection_save, R.id.btn_selection_share, R.id.btn_selection_delete)) {
            ShadowToast.reset()
            album.findViewById<View>(button).performClick()
            assertEquals(app.getString(R.string.polaroid_no_selection), toast())
        }
        assertFalse(album.saveActionInProgress)
        // back then leaves select mode, and only then closes the album
        album.onBackPressed()
        assertFalse(album.selectionMode)
        assertEquals(View.GONE, album.selectionActionBar.visibility)
        assertFalse(album.isFinishing)
        album.onBackPressed()
        assertTrue(album.isFinishing)
    }

    @Test
    fun photoPreviewShowsTheShotThenClosesWhenTheStoreFails() {
        // as the album opens it for a photo shown outside the app's pages: the rendered image comes along
        val shot = File(app.cacheDir, "shot.jpg").apply {
            outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val intent = Intent().putExtra("initial_record_id", "7").putExtra("filter_category", "__all__")
            .putExtra("polaroid_preview_initial_rendered_image_path", shot.absolutePath)
            .putExtra("polaroid_preview_initial_title", "# Title")
        val controller = Robolectric.buildActivity(PolaroidPhotoPreviewActivity::class.java, intent.setClass(app, PolaroidPhotoPreviewActivity::class.java)).create()
        val preview = controller.get()
        assertEquals("# Title", preview.titleLabel.text.toString())
        assertEquals(listOf(shot.absolutePath), preview.photoPager.adapter.items.map { it.selection.file.absolutePath })
        for (id in listOf(R.id.btn_preview_back, R.id.btn_preview_save, R.id.btn_preview_frame, R.id.btn_preview_share, R.id.btn_preview_delete))
            assertEquals(View.VISIBLE, preview.findViewById<View>(id).visibility)
        controller.start().resume().visible()
        // the record list cannot be read: the failure is logged and the preview, holding no record, closes
        waitUntil { preview.isFinishing }
        assertTrue(loggedStoreFailure("PolaroidPhotoPreview", "reloadRecords failed."))
        assertTrue(preview.records.isEmpty())
    }

    @Test
    fun creativeRecordWithoutItsModifiedImageShowsItsFilterOutput() {
        // a record with creative_v2.json whose modified.jpg is missing: its filter output is shown, not a missing file
        val dir = File(app.filesDir, "record_5").apply { mkdirs() }
        File(dir, "creative_v2.json").writeText("{}")
        val output = File(dir, "filter_output.jpg").apply { writeBytes(byteArrayOf(1)) }
        val record = PolaroidRecord(id = "5", createdAtMillis = 0L, originalImagePath = File(dir, "orig.jpg").path,
            photoDirectoryPath = dir.path, filterOutputImagePath = output.path)
        assertEquals(output, record.resolveFile().file)
    }

    @Test
    fun recentlyDeletedOpensAndItsLoadDiesOnTheStore() {
        // the list is read on a plain thread that catches nothing: the store's error ends that thread
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var failure: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failure = e }
        try {
            val screen = open<PolaroidRecentlyDeletedActivity>()
            assertEquals(app.getString(R.string.settings_recent_deleted), screen.findViewById<TextView>(R.id.tv_title).text.toString())
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_recent_deleted_description).visibility)
            assertEquals(app.getString(R.string.polaroid_restore), screen.findViewById<View>(R.id.btn_selection_share).contentDescription)
            waitUntil { failure != null }
            assertTrue(failure is StringIndexOutOfBoundsException)
            // nothing listed; the loading sign stays
            ShadowLooper.idleMainLooper()
            assertTrue(screen.items.isEmpty())
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_loading).visibility)
            // select mode: restore and delete with nothing selected give the notice, no dialog
            screen.findViewById<View>(R.id.btn_album_select).performClick()
            assertTrue(screen.selectionMode)
            assertEquals(View.INVISIBLE, screen.backButton.visibility)
            for (button in listOf(R.id.btn_selection_share, R.id.btn_selection_delete)) {
                ShadowToast.reset()
                screen.findViewById<View>(button).performClick()
                assertEquals(app.getString(R.string.polaroid_no_selection), toast())
            }
            // back leaves select mode first, then closes
            screen.onBackPressed()
            assertFalse(screen.selectionMode)
            assertFalse(screen.isFinishing)
            screen.onBackPressed()
            assertTrue(screen.isFinishing)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun recentlyDeletedPreviewCannotStartWithoutTheStore() {
        // it reads the deleted photos in onCreate, on the main thread, and nothing catches the store's error
        val error = runCatching {
            open<PolaroidRecentlyDeletedPreviewActivity>(Intent().putExtra(PolaroidRecentlyDeletedPreviewActivity.EXTRA_INITIAL_RECORD_ID, "7"))
        }.exceptionOrNull()
        assertTrue(generateSequence(error) { it.cause }.any { it is StringIndexOutOfBoundsException })
    }

    @Test
    fun aPhotoPagerPutBackOnItsWindowStillReportsTheSettledPage() {
        val screen = open<Activity>()
        val settled = mutableListOf<String>()
        val host = FrameLayout(screen).apply { addView(PhotoPagerView(screen, { settled += it }, {}, {})) }
        val records = (1..2).map { n -> PolaroidRecord(id = "$n", createdAtMillis = 0L, originalImagePath = File(app.cacheDir, "page$n.jpg").apply { writeBytes(jpeg()) }.path) }
        screen.setContentView(host)
        PagerAction(null, records, false)(host)
        // a layout change takes the pager off its window, then puts it back
        screen.setContentView(View(screen))
        screen.setContentView(host)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        (host.getChildAt(0) as PhotoPagerView).pager.recyclerView.smoothScrollToPosition(1)
        waitUntil { settled.isNotEmpty() }
        assertEquals("2", settled.last())
    }

    @Test
    fun aTapOnADisabledPhotoActionReportsNothing() {
        reviveComposeDispatcher()
        val tapped = mutableListOf<String>()
        val screen = open<ComponentActivity>()
        screen.setContent {
            PolaroidPhotoActionBar(listOf(PolaroidPhotoAction("save", "Save", R.drawable.figma_album_save, enabled = false),
                PolaroidPhotoAction("share", "Share", R.drawable.figma_album_share)), { tapped += it.id }, Modifier)
        }
        repeat(5) { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        val root = generateSequence(listOf(screen.window.decorView)) { vs -> vs.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<RootForTest>().first()
        for (label in listOf("Save", "Share")) {
            val at = root.semanticsOwner.unmergedRootSemanticsNode.let { r -> generateSequence(listOf(r)) { ns -> ns.flatMap { it.children }.ifEmpty { null } }.flatten() }
                .first { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.boundsInWindow.center
            val down = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0))
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            }
        }
        assertEquals(listOf("share"), tapped)
    }
}
