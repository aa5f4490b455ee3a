/*
 * Routes results and window-inset changes back into the album list activity. Kind 0 turns a
 * permission result map into an analytics event and reloads the activity. Any other kind reads the
 * preview screen's extras into a PickerResult. It then either finishes with content URIs or
 * restores the selection once every referenced asset is loaded. The insets listener pads the root
 * view on the top and sides, and it passes the bottom inset on to the bottom bar and the recycler.
 */
package app.album2

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import android.app.Activity
import android.content.ContentUris
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

// kind 0 handles the media permission request result, any other kind the photo preview result.
class AlbumListCallback(
    val activity: LQAlbumListActivity,
    val kind: Int
) : ActivityResultCallback<Any>, OnApplyWindowInsetsListener {

    override fun onActivityResult(any: Any) {
        when (kind) {
            0 -> {
                // A result that is not a Map throws ClassCastException here, before any activity
                // state is touched.
                val grantResults = any as Map<*, Boolean>

                // The notice is hidden and both waiting flags are cleared before the event is
                // chosen, so they reset whatever the outcome.
                activity.permissionNoticeController.hide()
                activity.awaitingPermissionResult = false
                activity.pausedForPermission = false
                // all() returns true on an empty map, so an empty grant result is tracked as an
                // agree click.
                val newState = if (grantResults.values.all { granted -> granted }) {
                    AnalyticsEvent.CAMERA_PERMISSION_AGREE_CLICK
                } else if (activity.hasPartialMediaAccess()) {
                    AnalyticsEvent.CAMERA_PERMISSION_PART_AGREE_CLICK
                } else {
                    AnalyticsEvent.CAMERA_PERMISSION_REJECT_CLICK
                }
                AnalyticsTracker.trackWithProperties(
                    newState,
                    AnalyticsTracker.buildProperties(
                        "permission_type",
                        "album"
                    )
                )
                // The reload runs after the flags are cleared, so it sees the activity as no
                // longer waiting on the permission.
                activity.reloadAfterPermission()
            }
            else -> {
                val snapshot = any as ActivityResult
                var result: PickerResult? = null
                // A non-OK result code, a missing intent, or a current id left at the -1 default
                // all leave result null, and the method returns without changing anything.
                if (snapshot.resultCode == Activity.RESULT_OK) {
                    val intent = snapshot.data
                    if (intent != null) {
                        val currentAssetId = intent.getLongExtra("ai.ellalin.lumaq.albumimport.preview.EXTRA_CURRENT_ASSET_ID", -1L)
                        if (currentAssetId != -1L) {
                            // The -1 entries are dropped, duplicates are removed keeping the first
                            // occurrence, and the list is capped at 9 IDs; for example [5, -1, 5,
                            // 7] becomes [5, 7].
                            val selectedAssetIds = intent
                                .getLongArrayExtra("ai.ellalin.lumaq.albumimport.preview.EXTRA_SELECTED_ASSET_IDS")
                                ?.asList()
                                .orEmpty()
                                .asSequence()
                                .filter { id -> id != -1L }
                                .distinct()
                                .take(9)
                                .toList()
                            val confirmImport =
                                intent.getBooleanExtra(
                                    "ai.ellalin.lumaq.albumimport.preview.EXTRA_CONFIRM_IMPORT",
                                    false
                                )
                            result = PickerResult(currentAssetId, selectedAssetIds, confirmImport)
                        }
                    }
                }
                if (result == null) {
                    return
                }
                val confirmImport = result.confirmImport
                val currentAssetId = result.currentAssetId
                val selectedAssetIds = result.selectedAssetIds
                if (confirmImport) {
                    // Each ID is appended to the external images URI, so ID 42 becomes that base
                    // URI followed by /42; selection order is kept.
                    activity.finishWithUris(ArrayList(selectedAssetIds.map { assetId ->
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, assetId)
                    }))
                    return
                }
                // The request is stored before the loaded check, so if its assets are not loaded
                // yet it stays pending for a later load to apply.
                activity.pendingAlbumRequest = result
                // A hash set keeps each membership test constant time across the whole selection.
                val loadedAssetIds = activity.assets.asSequence().map { asset -> asset.id }.toHashSet()
                // An empty selection passes all(), so only the current asset needs to be loaded;
                // the pending request is cleared only after it is applied here.
                if (currentAssetId in loadedAssetIds && selectedAssetIds.all { assetId -> assetId in loadedAssetIds }) {
                    activity.restoreSelection(result)
                    activity.scrollToAsset(currentAssetId)
                    activity.pendingAlbumRequest = null
                }
            }
        }
    }

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // The bottom inset is kept on the activity rather than applied to this view, whose bottom
        // padding stays 0.
        activity.bottomInset = maxOf(systemBars.bottom, displayCutout.bottom)
        view.setPadding(
            maxOf(systemBars.left, displayCutout.left),
            maxOf(systemBars.top, displayCutout.top),
            maxOf(systemBars.right, displayCutout.right),
            0
        )
        // The bar keeps 20dp top and bottom padding, plus the bottom inset below, clamped to at
        // least 0.
        activity.bottomBar?.let { bar ->
            bar.extraBottomPadding = activity.bottomInset.coerceAtLeast(0)
            bar.setPadding(0, bar.dpToPx(20), 0, bar.dpToPx(20) + bar.extraBottomPadding)
        }
        // The recycler padding is recomputed after bottomInset changes so that it reads the new
        // value.
        activity.updateRecyclerPadding()
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
