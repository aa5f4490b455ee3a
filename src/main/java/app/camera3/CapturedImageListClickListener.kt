/*
 * Handles every tap on the album screen through one click listener, where the action number given
 * at construction picks what happens. The actions are: closing the screen, building and fading in
 * the category filter panel, switching between grid and large view, toggling select-all, entering
 * or leaving selection mode, starting a background save or share of the selection, and asking to
 * confirm a deletion. Most branches read and write state held on the activity, such as the record
 * lists, selected ids, display mode and the in-progress flag, and then ask the activity and its
 * adapter to refresh. Save and share raise a token on the activity before handing the work to a
 * named background thread.
 */
package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.R
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.camera.KeyedComparator
import app.filter.ComparatorFn
import app.gesture.ViewMode
import app.lumaq.support.LumaUtils
import app.util.ThreadPools
import app.util.ToastUtils
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// One listener class for the album screen's buttons; the action value selects the button.
class CapturedImageListClickListener(val activity: CapturedImageListActivity, val action: Int) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
        val pos = this.action
        val activityInstance = this.activity
        // Every branch returns on its own. Action values other than 0 to 8 fall to the else
        // branch, which only hides the filter overlay.
        when (pos) {
            // Action 0 closes the album without tracking anything. Action 3 below also closes it,
            // but first records a return-to-camera event.
            0 -> {
                activityInstance.finish()
                return
            }

            // The filter panel is rebuilt from scratch on each tap: one "all photos" option comes
            // first, followed by one option for each camera category found in allRecords.
            1 -> {
                val records = activityInstance.allRecords
                AnalyticsTracker.track(AnalyticsEvent.ALBUM_FILTER_CLICK)
                // Removing the old rows first stops repeated taps from stacking duplicate rows in
                // the panel.
                activityInstance.filterOptions.removeAllViews()

                // The "all" option counts every record and carries Long.MAX_VALUE as its latest
                // time. It is added before the sort and is not part of the sorted list, so it
                // always stays at the top.
                val filterOptions = mutableListOf(
                    FilterOption(
                        "__all__",
                        activityInstance.getString(R.string.polaroid_all_photos),
                        records.size,
                        Long.MAX_VALUE,
                        R.drawable.ios_icons_album
                    )
                )

                // A LinkedHashMap keeps categories in the order they are first seen, and that
                // order is the input to the sort below.
                val stats = LinkedHashMap<String, CategoryStats>()
                for (record in records) {
                    // Records with a null or empty category share the "__unknown__" bucket. For
                    // example, categories null, "" and "x" give two buckets: "__unknown__" with
                    // count 2 and "x" with count 1.
                    val key = record.cameraCategory?.takeIf { it.isNotEmpty() } ?: "__unknown__"
                    // The entry, including its title from titleFor, is created only the first time
                    // a key is seen. Later records with the same key only raise its count and its
                    // latest creation time.
                    val entry = stats.getOrPut(key) {
                        CategoryStats(key, activityInstance.titleFor(key))
                    }
                    entry.count++
                    entry.latestCreatedAtMillis = kotlin.math.max(entry.latestCreatedAtMillis, record.createdAtMillis)
                }

                // Only the per-category entries are sorted, and they are appended after the "all"
                // option in the resulting order.
                stats.values.sortedWith(ComparatorFn(KeyedComparator(1), 5)).forEach { entry ->
                    val option = FilterOption(
                        entry.key,
                        entry.title,
                        entry.count,
                        entry.latestCreatedAtMillis,
                        if (entry.key == "__unknown__") {
                            // The unknown bucket has no filter to look up, so it always shows the
                            // album icon.
                            R.drawable.ios_icons_album
                        } else {
                            // A known category resolves its icon asset name to a drawable id by
                            // name. If there is no matching filter, no icon name, or getIdentifier
                            // returns 0 (not found), the album icon is used instead.
                            CapturedImageListActivity.findFilterByKey(entry.key)?.iconAssetName?.let { iconName ->
                                activityInstance.resources.getIdentifier(iconName, "drawable", activityInstance.getPackageName())
                            }?.takeIf { it != 0 } ?: R.drawable.ios_icons_album
                        }
                    )
                    filterOptions.add(option)
                }

                // The panel height is capped at half of the root height minus 64dp. For example,
                // at 2 px per dp with a 1600 px root: the cap is (1600 - 128) / 2 = 736 px; 5
                // options want (5*52 + 40)dp = 600 px and get 600; 10 options want 1120 px and get
                // 736.
                val rootView = activityInstance.findViewById<android.view.View>(R.id.root_container)
                val rootHeight = rootView.height - activityInstance.dpToPx(64.0f)
                val optimalHeightFull = activityInstance.dpToPx(filterOptions.size * 52.0f + 40.0f)
                val halfHeight = (rootHeight * 0.5f).toInt()
                // If the root has not been laid out yet, its height is 0, so half the height is
                // not positive and the panel falls back to WRAP_CONTENT.
                val targetHeight = if (halfHeight > 0) minOf(optimalHeightFull, halfHeight) else ViewGroup.LayoutParams.WRAP_CONTENT
                // Assigning the params back through setLayoutParams makes the panel request a new
                // layout with the new height.
                activityInstance.albumFilterPanel.layoutParams = activityInstance.albumFilterPanel.layoutParams.apply { height = targetHeight }

                // Each option becomes a 44dp row holding the icon, then a title that takes the
                // remaining width, then the photo count.
                for (option in filterOptions) {
                    val container = activityInstance.filterOptions
                    val row = LinearLayout(activityInstance)
                    row.orientation = LinearLayout.HORIZONTAL
                    row.gravity = Gravity.CENTER_VERTICAL
                    row.setPadding(0, 0, 0, 0)
                    val rowHeight = activityInstance.dpToPx(44.0f)
                    val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)
                    rowParams.setMargins(
                        activityInstance.dpToPx(20.0f),
                        activityInstance.dpToPx(4.0f),
                        activityInstance.dpToPx(20.0f),
                        activityInstance.dpToPx(4.0f)
                    )
                    row.layoutParams = rowParams

                    val icon = ImageView(row.context)
                    icon.setImageResource(option.iconRes)
                    icon.scaleType = ImageView.ScaleType.FIT_CENTER
                    val iconParams = LinearLayout.LayoutParams(activityInstance.dpToPx(44.0f), activityInstance.dpToPx(44.0f))
                    iconParams.leftMargin = activityInstance.dpToPx(5.0f)
                    row.addView(icon, iconParams)

                    val titleView = TextView(row.context)
                    titleView.text = option.title
                    titleView.setTextColor(Color.WHITE)
                    titleView.textSize = 17.0f
                    titleView.gravity = Gravity.CENTER_VERTICAL
                    titleView.setSingleLine(true)
                    titleView.ellipsize = TextUtils.TruncateAt.END
                    // Width 0 with weight 1 makes the title fill the space between the icon and
                    // the count. A long title is therefore cut with an ellipsis instead of pushing
                    // the count out of the row.
                    val titleParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                    titleParams.leftMargin = activityInstance.dpToPx(14.0f)
                    titleParams.rightMargin = activityInstance.dpToPx(14.0f)
                    row.addView(titleView, titleParams)

                    val countView = TextView(row.context)
                    countView.text = option.count.toString()
                    countView.setTextColor(Color.WHITE)
                    countView.textSize = 17.0f
                    countView.gravity = Gravity.CENTER
                    val countParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    countParams.rightMargin = activityInstance.dpToPx(27.0f)
                    row.addView(countView, countParams)

                    // Each row gets its own click handler, built from this activity and that row's
                    // option.
                    row.setOnClickListener(com.google.android.material.snackbar.a_2(activityInstance, option, 1))
                    container.addView(row)
                }
                // The overlay is set fully transparent before being made visible, so it fades in
                // over 180 ms instead of appearing at once.
                activityInstance.filterOverlay.alpha = 0f
                activityInstance.filterOverlay.visibility = android.view.View.VISIBLE
                activityInstance.filterOverlay.animate().alpha(1f).setDuration(180L).start()
                return
            }

            2 -> {
                val records = activityInstance.allRecords
                // The mode switch is ignored while selection mode is on or when no records are
                // visible.
                if (!activityInstance.selectionMode && activityInstance.visibleRecords.isNotEmpty()) {
                    val previousMode = activityInstance.displayMode
                    // GRID goes to LARGE; any other current mode goes to GRID.
                    val nextMode = if (activityInstance.displayMode == ViewMode.GRID) ViewMode.LARGE else ViewMode.GRID

                    if (nextMode == ViewMode.LARGE) {
                        // The scroll position is captured only when leaving the grid, while the
                        // grid still shows it.
                        activityInstance.pendingRestoreScroll = activityInstance.captureScroll()
                    }

                    activityInstance.displayMode = nextMode

                    if (nextMode == ViewMode.GRID) {
                        // Returning to the grid resets the filter to all records. largePhotoId is
                        // kept only if it still matches a record id; otherwise it becomes the
                        // first record's id, or null when there are no records.
                        activityInstance.selectedFilter = "__all__"
                        activityInstance.largePhotoId = if (activityInstance.largePhotoId == null || records.none { it.id == activityInstance.largePhotoId }) records.firstOrNull()?.id else activityInstance.largePhotoId
                    } else {
                        // Entering large view points at the last record in allRecords.
                        activityInstance.largePhotoId = records.lastOrNull()?.id
                    }

                    // Comparison is turned off before applyRecords redraws the list in the new
                    // mode.
                    activityInstance.largeComparisonActive = false
                    activityInstance.applyRecords(null, false)
                    // LARGE is reported as "single_large" and every other mode as "list".
                    AnalyticsTracker.trackWithProperties(
                        AnalyticsEvent.ALBUM_MODE_SWITCH,
                        AnalyticsTracker.buildProperties(
                            "from_view", if (previousMode == ViewMode.LARGE) "single_large" else "list",
                            "to_view", if (nextMode == ViewMode.LARGE) "single_large" else "list",
                            "trigger", "click"
                        )
                    )
                }
                return
            }

            3 -> {
                AnalyticsTracker.track(AnalyticsEvent.RETURN_CAMERA_CLICK)
                activityInstance.finish()
                return
            }

            4 -> {
                val list = activityInstance.selectedRecordIds
                // Select-all does nothing while a save or share is running.
                if (!activityInstance.saveActionInProgress) {
                    val visibleIds = mutableListOf<String>()
                    for (record in activityInstance.visibleRecords) {
                        visibleIds.add(record.id)
                    }
                    // If every visible id is already selected, the selection is cleared; otherwise
                    // it is replaced by exactly the visible ids. For example, visible a,b with
                    // selection a,b,c becomes empty (c is dropped too), and visible a,b with
                    // selection a becomes a,b. When nothing is visible, the selection ends up
                    // empty.
                    if (visibleIds.isNotEmpty() && list.containsAll(visibleIds)) {
                        list.clear()
                    } else {
                        list.clear()
                        list.addAll(visibleIds)
                    }

                    // The adapter receives a copy made by toList, so later changes to
                    // selectedRecordIds do not change the list it holds.
                    activityInstance.adapter.setSelectedRecords(list.toList(), false)
                    activityInstance.adapter.refreshVisibleItems(activityInstance.recyclerView)
                    activityInstance.updateSelectAllButton()
                    activityInstance.updateSelectionCount()
                    return
                }
                return
            }

            5 -> {
                // In large view this action deletes the record currently shown. In other modes it
                // toggles selection mode.
                if (activityInstance.displayMode == ViewMode.LARGE) {
                    if (!activityInstance.saveActionInProgress) {
                        val selectedRecord = activityInstance.currentLargeRecord()
                        if (selectedRecord != null) {
                            // The delete is tracked with a count of 1 because large view acts on a
                            // single record.
                            AnalyticsTracker.trackWithProperties(
                                AnalyticsEvent.ALBUM_DELETE_CLICK,
                                CapturedImageListActivity.albumOpenAnalyticsProperties(
                                    ViewMode.LARGE,
                                    1
                                )
                            )
                            LumaUtils.showDeleteConfirm(activityInstance, androidx.compose.runtime.d_2(activityInstance, selectedRecord, 7))
                        }
                    }
                    return
                }

                // Tapping again while in selection mode leaves selection mode.
                if (activityInstance.selectionMode) {
                    activityInstance.exitSelectionMode()
                    return
                }

                activityInstance.selectionMode = true
                // If the first load is still running when selection starts, activityGeneration is
                // raised and the load flag is cleared.
                if (activityInstance.activityActive) {
                    if (activityInstance.initialLoadInProgress) {
                        activityInstance.activityGeneration++
                        activityInstance.initialLoadInProgress = false
                    }
                }

                // Selection always starts empty.
                activityInstance.selectedRecordIds.clear()
                // INVISIBLE keeps the back button's space in the layout, while the mode toggle and
                // shoot buttons are removed with GONE. The select button turns into a close
                // button.
                activityInstance.backButton.visibility = android.view.View.INVISIBLE
                activityInstance.modeToggleButton.visibility = android.view.View.GONE
                activityInstance.shootButton.visibility = android.view.View.GONE
                activityInstance.selectionSelectAllButton.visibility = android.view.View.VISIBLE
                activityInstance.selectButton.setImageResource(R.drawable.figma_album_close)
                activityInstance.selectButton.contentDescription = activityInstance.getString(R.string.polaroid_cancel_select)
                activityInstance.selectionActionBar.visibility = android.view.View.VISIBLE
                activityInstance.adapter.selectionEnabled = true

                // The empty selection is pushed to the now selection-enabled adapter, and the
                // visible items are redrawn.
                activityInstance.adapter.setSelectedRecords(activityInstance.selectedRecordIds.toList(), false)
                activityInstance.adapter.refreshVisibleItems(activityInstance.recyclerView)
                activityInstance.updateSelectAllButton()
                activityInstance.updateSelectionCount()
                return
            }

            6 -> {
                // The save click is tracked whenever any ids are selected, even if a later check
                // stops the save.
                if (!activityInstance.selectedRecordIds.isEmpty()) {
                    AnalyticsTracker.trackWithProperties(
                        AnalyticsEvent.SAVE_ALBUM_CLICK,
                        CapturedImageListActivity.albumOpenAnalyticsProperties(
                            ViewMode.GRID,
                            activityInstance.selectedRecordIds.size
                        )
                    )
                }

                // The tracking above counts raw ids, but the save works on the records resolved
                // from them. If none resolve, a toast is shown and nothing starts.
                val selectedRecords = activityInstance.selectedRecords()
                if (selectedRecords.isEmpty()) {
                    ToastUtils.showToast(
                        activityInstance,
                        activityInstance.getString(R.string.polaroid_no_selection),
                        0
                    )
                    return
                }

                // saveActionInProgress allows only one save or share at a time. Both action
                // buttons are disabled, and the raised token is passed to the task so that the
                // task is tied to this request.
                if (!activityInstance.saveActionInProgress) {
                    activityInstance.saveActionInProgress = true
                    activityInstance.selectionSaveButton.isEnabled = false
                    activityInstance.selectionShareButton.isEnabled = false
                    activityInstance.selectionActionToken++
                    val activityToken = activityInstance.selectionActionToken
                    ThreadPools.executeNamed("lumaq.polaroid.album.save", ShareSelectionTask(activityInstance, selectedRecords, activityToken, 1))
                    return
                }
                return
            }

            7 -> {
                // Share follows the same steps as save, differing in the event, the thread name
                // and the last task argument.
                if (!activityInstance.selectedRecordIds.isEmpty()) {
                    AnalyticsTracker.trackWithProperties(
                        AnalyticsEvent.ALBUM_SHARE_CLICK,
                        CapturedImageListActivity.albumOpenAnalyticsProperties(
                            ViewMode.GRID,
                            activityInstance.selectedRecordIds.size
                        )
                    )
                }

                val selectedRecords = activityInstance.selectedRecords()
                if (selectedRecords.isEmpty()) {
                    ToastUtils.showToast(
                        activityInstance,
                        activityInstance.getString(R.string.polaroid_no_selection),
                        0
                    )
                    return
                }

                if (!activityInstance.saveActionInProgress) {
                    activityInstance.saveActionInProgress = true
                    activityInstance.selectionSaveButton.isEnabled = false
                    activityInstance.selectionShareButton.isEnabled = false
                    activityInstance.selectionActionToken++
                    val activityToken = activityInstance.selectionActionToken
                    ThreadPools.executeNamed("lumaq.polaroid.album.share", ShareSelectionTask(activityInstance, selectedRecords, activityToken, 0))
                    return
                }
                return
            }

            8 -> {
                val list = activityInstance.selectedRecordIds
                // Delete checks the raw selected-id set, not the resolved records that save and
                // share check.
                if (list.isEmpty()) {
                    ToastUtils.showToast(
                        activityInstance,
                        activityInstance.getString(R.string.polaroid_no_selection),
                        0
                    )
                    return
                }

                // cancelSelectionAction is called before the delete is tracked and the
                // confirmation dialog is shown.
                activityInstance.cancelSelectionAction()
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.ALBUM_DELETE_CLICK,
                    CapturedImageListActivity.albumOpenAnalyticsProperties(ViewMode.GRID, list.size)
                )
                LumaUtils.showDeleteConfirm(activityInstance, CapturedListFunction(activityInstance, 1))
                return
            }

            else -> {
                activityInstance.hideFilterOverlay()
                return
            }
        }
    }
}
