/*
 * Robolectric tests for LQAlbumListActivity and AlbumImportPhotoPreviewActivity, run against a
 * fake MediaStore provider that always answers with the same two JPEG rows in one Camera bucket.
 * The picker asks for photo permission, lists albums, opens the first album's grid, and returns
 * the selected photos as URI strings and ClipData. Tapping a photo opens the preview for a result,
 * passing the album, filter, tapped id and selection as extras. The preview sends back the current
 * id, a selection and a confirm flag. The picker adopts that selection and its order, and it
 * finishes only when the flag is true. The helpers wait by advancing the main looper, and they
 * force layout so grid cells can be found by adapter position.
 */
package ai.ellalin.lumaq.albumimport

import ai.ellalin.lumaq.R
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.album2.PhotoGridViewHolder
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Importing photos from the system gallery: the album picker and its photo preview (no photo store involved). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumImportJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Two JPEG photos in one gallery folder, as MediaStore answers the app's query. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        // Builds each column's value from the row id. Ids are served as 2 then 1 whatever the
        // selection or sort, so photo 2 sits at grid position 0. For example, id 2 gives
        // DATE_MODIFIED 1002, DATE_TAKEN 2002 and name p2.jpg.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val row = mapOf<String, (Long) -> Any>(
                MediaStore.Images.Media._ID to { id -> id }, MediaStore.Images.Media.DATE_MODIFIED to { id -> 1000 + id },
                MediaStore.Images.Media.DATE_TAKEN to { id -> 2000 + id }, MediaStore.Images.Media.WIDTH to { _ -> 60 },
                MediaStore.Images.Media.HEIGHT to { _ -> 80 }, MediaStore.Images.Media.MIME_TYPE to { _ -> "image/jpeg" },
                MediaStore.Images.Media.DISPLAY_NAME to { id -> "p$id.jpg" }, MediaStore.Images.Media.BUCKET_ID to { _ -> "cam" },
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME to { _ -> "Camera" })
            // Without a projection, every known column is returned. A requested column missing
            // from the map gets null.
            val columns = projection ?: row.keys.toTypedArray()
            return MatrixCursor(columns).apply { for (id in listOf(2L, 1L)) addRow(columns.map { row[it]?.invoke(id) }) }
        }
        override fun getType(uri: Uri) = "image/jpeg"
        // Writes are accepted and ignored: there is no row to insert, delete or update.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        SharedPrefsCache.cache.clear()
        // Registered under MediaStore's authority, so the app's MediaStore queries are answered by
        // Gallery.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
    }

    private fun waitUntil(what: () -> Boolean) {
        // Each round advances the main looper clock by 10 ms and runs due tasks, then sleeps 10
        // ms. It fails after 500 rounds.
        repeat(500) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * For example, id 1 becomes the external images content URI with "/1" appended, which the
     * picker must return as a string.
     */
    private fun photoUri(id: Long) = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())

    private fun picker(granted: Boolean = true): LQAlbumListActivity {
        // Without the grant, the picker takes its permission-request path at creation.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        return Robolectric.buildActivity(LQAlbumListActivity::class.java).setup().get()
    }

    /** Albums listed, the first opened: its photo grid laid out. */
    private fun openAlbum(picker: LQAlbumListActivity) {
        // The album list loads off the first frame, so the test waits for an adapter with at least
        // one row. "Camera" comes from BUCKET_DISPLAY_NAME.
        waitUntil { picker.albumAdapter != null && picker.recyclerView.childCount > 0 }
        assertNotNull(find(picker.recyclerView, "Camera"))
        picker.recyclerView.getChildAt(0).performClick()
        // Two grid children, one per provider row.
        waitUntil { picker.gridAdapter != null && picker.recyclerView.childCount == 2 }
        // A layout pass binds view holders so they can be found by position.
        picker.recyclerView.layout(0, 0, 1080, 1920)
    }

    /**
     * Idles, then lays out again so the current selection is bound. The cast fails if no holder is
     * bound at that position.
     */
    private fun cell(picker: LQAlbumListActivity, position: Int): PhotoGridViewHolder {
        ShadowLooper.idleMainLooper()
        picker.recyclerView.layout(0, 0, 1080, 1920)
        return picker.recyclerView.findViewHolderForAdapterPosition(position) as PhotoGridViewHolder
    }

    @Test
    fun pickerListsAlbumsThenReturnsTheSelectedPhotos() {
        val picker = picker()
        openAlbum(picker)
        val select = find(picker.bottomBar, app.getString(R.string.album_import_select))!!
        // Select stays disabled while nothing is selected.
        assertFalse(select.isEnabled)
        // Position 1 holds photo id 1. Tapping its overlay selects it without opening the preview.
        cell(picker, 1).selectOverlay.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, picker.bottomBar.visibility)
        assertTrue(select.isEnabled)
        select.performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        // The result carries the URIs twice: as a string list extra and as ClipData items.
        assertEquals(arrayListOf(photoUri(1).toString()), result.getStringArrayListExtra("ai.ellalin.lumaq.albumimport.EXTRA_SELECTED_URIS"))
        assertEquals(photoUri(1), result.clipData!!.getItemAt(0).uri)
    }

    @Test
    fun pickerAsksForPhotoAccessFirst() {
        // Both the full and the user-selected image permissions are denied, so no album can be
        // read.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        val picker = picker(granted = false)
        // the usage notice shows, then the system request for the photos
        assertEquals(View.VISIBLE, picker.permissionUsageNotice.visibility)
        waitUntil { shadowOf(picker).lastRequestedPermission != null }
        val request = shadowOf(picker).lastRequestedPermission!!
        // Both permissions are requested together, in this order.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), request.requestedPermissions.toList())
        // The request is recorded as handled, which later decides between asking again and showing
        // the limited-access notice.
        assertTrue(LumaUtils.isAlbumPermissionHandled())
        // granted: the albums load
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        @Suppress("DEPRECATION")
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        waitUntil { picker.albumAdapter != null && find(picker.recyclerView, "Camera") != null }
        // asked before and still no access: the limited-access notice instead of another request
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val again = picker(granted = false)
        // A second picker, after the request was already handled and access is still denied,
        // neither requests again nor loads albums. Instead it shows the limited-access dialog.
        assertTrue(again.albumAdapter == null && shadowOf(again).lastRequestedPermission == null)
        assertNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.album_import_limited_alert_title)))
    }

    @Test
    fun pickerRoundTripsThroughThePhotoPreview() {
        // both format filters at once are refused
        val both = Intent().putExtra("ai.ellalin.lumaq.albumimport.EXTRA_DNG_ONLY", true).putExtra("ai.ellalin.lumaq.albumimport.EXTRA_JPEG_ONLY", true)
        // Setting both format filters makes create() throw IllegalArgumentException, which
        // runCatching captures.
        assertTrue(runCatching { Robolectric.buildActivity(LQAlbumListActivity::class.java, both).create() }.exceptionOrNull() is IllegalArgumentException)
        val picker = picker()
        openAlbum(picker)
        cell(picker, 1).selectOverlay.performClick()
        // tapping a photo opens the preview on it, with the album, the filter and the selection
        cell(picker, 0).itemView.performClick()
        val open = shadowOf(picker).nextStartedActivityForResult
        assertEquals(AlbumImportPhotoPreviewActivity::class.java.name, open.intent.component!!.className)
        assertEquals(picker.selectedAlbum!!.id, open.intent.getStringExtra(AlbumImportPhotoPreviewActivity.EXTRA_ALBUM_ID))
        assertEquals("SUPPORTED_IMAGES", open.intent.getStringExtra(AlbumImportPhotoPreviewActivity.EXTRA_MEDIA_FILTER))
        // The initial id is the tapped photo, id 2 at position 0, and the selection so far is just
        // id 1.
        assertEquals(2L, open.intent.getLongExtra(AlbumImportPhotoPreviewActivity.EXTRA_INITIAL_ASSET_ID, -1))
        assertArrayEquals(longArrayOf(1), open.intent.getLongArrayExtra(AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS))
        // Stands in for the preview's result: current photo 2, the given selection and the confirm
        // flag.
        fun back(selected: LongArray, confirm: Boolean) = shadowOf(picker).receiveResult(open.intent, Activity.RESULT_OK, Intent()
            .putExtra(AlbumImportPhotoPreviewActivity.EXTRA_CURRENT_ASSET_ID, 2L)
            .putExtra(AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS, selected)
            .putExtra(AlbumImportPhotoPreviewActivity.EXTRA_CONFIRM_IMPORT, confirm))
        // leaving the preview unconfirmed takes its selection over
        back(longArrayOf(2), false)
        assertEquals(listOf(2L), picker.selectedAssets().map { it.id })
        assertFalse(picker.isFinishing)
        // opened again and confirmed there: the picker returns those photos
        cell(picker, 0).itemView.performClick()
        assertArrayEquals(longArrayOf(2), shadowOf(picker).nextStartedActivityForResult.intent.getLongArrayExtra(AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS))
        // A confirmed return finishes the picker with those photos in the returned order, 2 then
        // 1.
        back(longArrayOf(2, 1), true)
        assertTrue(picker.isFinishing)
        assertEquals(arrayListOf(photoUri(2).toString(), photoUri(1).toString()),
            shadowOf(picker).resultIntent.getStringArrayListExtra("ai.ellalin.lumaq.albumimport.EXTRA_SELECTED_URIS"))
    }

    @Test
    fun pickerTakesOverTheOrderTheSelectionCameBackIn() {
        val picker = picker()
        openAlbum(picker)
        cell(picker, 1).selectOverlay.performClick()
        cell(picker, 0).selectOverlay.performClick()
        // The selection keeps tap order, 1 then 2, not grid order.
        assertEquals(listOf(1L, 2L), picker.selectedAssets().map { it.id })
        cell(picker, 0).itemView.performClick()
        // the same two photos come back unconfirmed in the other order
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(AlbumImportPhotoPreviewActivity.EXTRA_CURRENT_ASSET_ID, 2L)
            .putExtra(AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS, longArrayOf(2, 1))
            .putExtra(AlbumImportPhotoPreviewActivity.EXTRA_CONFIRM_IMPORT, false))
        // The order that came back, 2 then 1, replaces the tap order.
        assertEquals(listOf(2L, 1L), picker.selectedAssets().map { it.id })
    }

    private fun preview(vararg extras: Pair<String, Any>): AlbumImportPhotoPreviewActivity {
        val intent = Intent(app, AlbumImportPhotoPreviewActivity::class.java)
        // Only String, Long and LongArray values are put. A value of any other type matches no
        // branch and is left out of the intent.
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v); is Long -> intent.putExtra(k, v); is LongArray -> intent.putExtra(k, v)
        }
        return Robolectric.buildActivity(AlbumImportPhotoPreviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun photoPreviewConfirmsTheSelection() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The selection [1, 0, 1, 9] is expected to reduce to [1]: ids 0 and 9 are not in the
        // album, and the repeated 1 is kept once.
        val activity = preview(
            AlbumImportPhotoPreviewActivity.EXTRA_ALBUM_ID to "all_photos",
            AlbumImportPhotoPreviewActivity.EXTRA_MEDIA_FILTER to "SUPPORTED_IMAGES",
            AlbumImportPhotoPreviewActivity.EXTRA_INITIAL_ASSET_ID to 2L,
            AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS to longArrayOf(1, 0, 1, 9))
        // until confirmed the result holds the current photo and the selection (ids not in the album dropped), unconfirmed
        waitUntil { activity.previewController != null }
        assertEquals(2L, activity.currentAssetId)
        // A result is set before any confirmation, so leaving the preview still reports the
        // current photo and the selection, with confirm false.
        var result = shadowOf(activity).resultIntent
        assertEquals(2L, result.getLongExtra(AlbumImportPhotoPreviewActivity.EXTRA_CURRENT_ASSET_ID, -1))
        assertArrayEquals(longArrayOf(1), result.getLongArrayExtra(AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS))
        assertFalse(result.getBooleanExtra(AlbumImportPhotoPreviewActivity.EXTRA_CONFIRM_IMPORT, true))
        // Select in the selection bar confirms: the activity finishes with confirm true and the
        // same selection.
        find(activity.selectionBar, app.getString(R.string.album_import_select))!!.performClick()
        waitUntil { activity.isFinishing }
        result = shadowOf(activity).resultIntent
        assertTrue(result.getBooleanExtra(AlbumImportPhotoPreviewActivity.EXTRA_CONFIRM_IMPORT, false))
        assertArrayEquals(longArrayOf(1), result.getLongArrayExtra(AlbumImportPhotoPreviewActivity.EXTRA_SELECTED_ASSET_IDS))
        // a broken contract closes at once
        assertTrue(preview(AlbumImportPhotoPreviewActivity.EXTRA_ALBUM_ID to "all_photos").isFinishing)
    }
}
