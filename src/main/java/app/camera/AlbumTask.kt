/*
 * Packs three unrelated jobs into one Runnable, chosen by a kind code that only the typed
 * constructors set. Kind 0 re-commits manual white balance on a camera controller. Kind 1
 * publishes a list of visible albums to the album activity. Kind 2 loads one album's photos and
 * posts them back to the main thread. The generic fields mean different things per kind: position
 * carries a generation or request id, and flag and data carry kind-specific values. Each branch
 * first checks that id against its target's current one, so a task that outlives a newer request
 * does nothing.
 */
package app.camera

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.os.Build
import app.album2.AlbumInfo
import app.album2.fetchPhotos
import app.camera3.ActivityUpdateTask
import app.util.ThreadPools

/**
 * Private so that only the constructors below pick kind, which keeps target and data matched to
 * the types run() casts them to.
 */
class AlbumTask private constructor(
    val kind: Int,
    val target: Any?,
    val position: Int,
    val flag: Boolean,
    val data: Any?,
) : Runnable {

    /**
     * Kind 1: the value passed as skipAnimation lands in flag, and run() reads it as refresh; when
     * true, the current scroll position is captured before the list is replaced.
     */
    constructor(
        activity: LQAlbumListActivity,
        requestId: Int,
        skipAnimation: Boolean,
        visibleAlbums: ArrayList<AlbumInfo>,
    ) : this(1, activity, requestId, skipAnimation, visibleAlbums)

    constructor(
        activity: LQAlbumListActivity,
        requestId: Int,
        album: AlbumInfo,
        albumMode: Boolean,
    ) : this(2, activity, requestId, albumMode, album)

    /**
     * Kind 0: the generation goes into position and the camera id into data, and run() returns at
     * once unless forceUltraWideProfile (flag) is true.
     */
    constructor(
        controller: CameraController,
        forceUltraWideProfile: Boolean,
        expectedCameraId: String?,
        expectedGeneration: Int,
    ) : this(0, controller, expectedGeneration, forceUltraWideProfile, expectedCameraId)

    override fun run() {
        when (kind) {
            0 -> {
                val controller: CameraController = target as CameraController
                // The check below drops the task if aeLocked3 is set, flag is false, there is no
                // active snapshot, or the camera id or session generation changed after the task
                // was built, so a switched or reopened camera is left alone.
                val expectedCameraId: String? = data as String?
                if (controller.aeLocked3 || !flag || controller.activeSnapshot == null || expectedCameraId == null ||
                    expectedCameraId != controller.cameraId || position != controller.sessionGeneration) return
                // The commit happens only on ultra-wide zoom devices, or for a neutral kelvin/tint
                // pair when manufacturer or brand passes isHonorDevice; the commit comes first,
                // then the values and a preview refresh are posted.
                if (controller.isUltraWideZoomDevice() || (CameraController.isNeutralWhiteBalance(controller.manualKelvin, controller.manualTint) &&
                            (CameraController.isHonorDevice(Build.MANUFACTURER) || CameraController.isHonorDevice(Build.BRAND)))
                ) {
                    controller.commitWhiteBalance()
                    controller.postCaptureInfo(controller.manualKelvin, controller.manualTint)
                    controller.postPreviewUpdate(controller.shouldRefreshWhiteBalance())
                }
            }
            1 -> {
                val activity: LQAlbumListActivity = target as LQAlbumListActivity
                val requestId: Int = position
                val refresh: Boolean = flag
                val visibleAlbums: ArrayList<AlbumInfo> = data as ArrayList<AlbumInfo>
                // A stale request id or an activity in albumMode returns before anything changes,
                // so albumSummaries keeps its old list.
                if (!activity.isActiveGeneration(requestId) || activity.albumMode) return
                // The snapshot is taken before albumSummaries is replaced so showAlbums gets the
                // prior position; without refresh it gets null.
                val currentVisibleSnapshot: Triple<String, Int, Int>? = if (refresh) activity.captureAlbumScrollPosition() else null
                activity.albumSummaries = visibleAlbums
                activity.pendingRefresh = true
                activity.showAlbums(visibleAlbums, currentVisibleSnapshot)
            }
            else -> {
                val activity: LQAlbumListActivity = target as LQAlbumListActivity
                val requestId: Int = position
                val activityAlbum: AlbumInfo = data as AlbumInfo
                val clearList: Boolean = flag
                if (!activity.isActiveGeneration(requestId)) return
                // fetchPhotos runs on whichever thread executes this task; its result and the same
                // requestId are handed to ActivityUpdateTask on the main thread.
                val photos = fetchPhotos(
                    activity.applicationContext,
                    activityAlbum.id,
                    activity.mediaFilter()
                )
                ThreadPools.postToMain(ActivityUpdateTask(activity, requestId, activityAlbum, clearList, photos))
            }
        }
    }
}
