/*
 * Holds the data and callbacks for a photo preview screen: the asset list, the pager and animator
 * once set, and Compose state for the selected asset, related selection and scale. requestBack and
 * toggleCurrent forward to the callbacks given at construction.
 */
package app.album2

import android.animation.ValueAnimator
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.g_2
import app.camera5.CallbackDispatcher
import app.update.StartupTask

class PreviewState(
    initialAssets: ArrayList<PhotoAsset>,
    val selectedAssetId: Long,
    val initialIndex: Int,
    val onStablePage: g_2<Unit>,
    val onToggleCurrent: CallbackDispatcher,
    val onBackRequested: app.camera3.CallbackDispatcher,
    onDragDismissStarted: StartupTask,
    val onDragDismissCancelled: StartupTask,
    val onDragDismissCompleted: app.camera3.CallbackDispatcher
) {
    var assets = initialAssets
    var player: PreviewPager? = null
    var animator: ValueAnimator? = null
    /**
     * First the asset whose id equals selectedAssetId, else the one at initialIndex, else null;
     * e.g. no id match and initialIndex 2 gives assets[2].
     */
    val selectedAsset: MutableState<PhotoAsset?> =
        mutableStateOf(assets.firstOrNull { it.id == selectedAssetId } ?: assets.getOrNull(initialIndex))
    /**
     * Starts as an empty snapshot.
     */
    val relatedAssets: MutableState<SelectionSnapshot> = mutableStateOf(SelectionSnapshot(emptyList()))
    val scale: MutableFloatState = mutableFloatStateOf(1f)

    fun requestBack() {
        onBackRequested()
    }

    /** Selects or unselects the asset on screen. */
    fun toggleCurrent() {
        // Does nothing while no asset is selected.
        selectedAsset.value?.let { onToggleCurrent(it) }
    }
}
