package ai.ellalin.lumaq

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import ai.ellalin.lumaq.ui.widgets.CameraPermissionPromptView
import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.camera3.CountdownTimer
import app.camera6.CameraModeCatalog
import app.camera6.CameraModeDefinition
import app.lumaq.support.LumaUtils
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/** The camera home: its controls, the camera permission, the album, import and settings screens, the lens switch and zoom, the notification prompt, a mode's preview LUT, drawn on the preview from the start mode on, the zoom through a preview restart and a resume and into the front camera's range at a lens switch, the options sheet's ratio and the preview's frame, the mode sheet's sample photos and import and retouch, flash-on shots in a row, a finger on the More panel, the focus marker, the mode name and the LUT view's surface coming back, the flash in the still request and the precapture trigger's result.
 * The flash button's icon, which follows each tap and a lens switch.
 * Drags on the exposure slider and the colour temperature pad, and its sun preset, in the requests; a tap above the open More panel; the lock hint's words; the pad's drag reported at its end.
 * Auto white balance in the requests from the start and after the colour panel's Auto tap, the pad's kelvin kept through the panel's polls, the chosen preset marked, the slider's thumb at the index after a pan and the chip's reset.
 * The still request's white balance, in Auto and after the sun preset; the camera's estimate on the colour panel's label and pad after its Auto is chosen, and the kelvin and tint Auto tapped again sends.
 * The user's exposure back to 0, on the chip and in the front camera's requests, at a lens switch, and on the focus marker's exposure icon.
 * The preview shown once its session runs, and the realtime preview setting followed on return, the LUT view hidden or drawn with it.
 * The options sheet marks the ratio the preview shows, after the More panel's ratio and a relaunch.
 * The date stamp drawn on a captured photo.
 * The mode sheet's import and retouch button left of its shoot button. */
@RunWith(RobolectricTestRunner::class)
class CameraCaptureJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(CameraCaptureActivity::class.java,
        intent.setClass(app, CameraCaptureActivity::class.java)).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun requested(camera: CameraCaptureActivity) =
        shadowOf(camera).lastRequestedPermission?.requestedPermissions.orEmpty().toList()

    @Test
    fun cameraHomeShowsItsControlsAsksForTheCameraAndOpensItsScreens() {
        val camera = open()
        for (id in listOf(R.id.shutter_button, R.id.btn_gallery, R.id.btn_camera_mode, R.id.btn_flash, R.id.btn_switch)) {
            assertEquals(View.VISIBLE, camera.findViewById<View>(id)!!.visibility)
        }
        val prompt = camera.findViewById<CameraPermissionPromptView>(R.id.camera_permission_prompt)!!
        assertEquals(View.VISIBLE, prompt.visibility)
        assertTrue(prompt.authorizeButton.isShown)
        assertFalse(Manifest.permission.CAMERA in requested(camera))
        prompt.authorizeButton.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Manifest.permission.CAMERA in requested(camera))
        camera.findViewById<View>(R.id.btn_gallery)!!.performClick()
        assertEquals(CapturedImageListActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)
        camera.findViewById<View>(R.id.btn_reserved_import)!!.performClick()
        assertEquals(LQAlbumListActivity::class.java.name, shadowOf(camera).nextStartedActivityForResult.intent.component!!.className)
        // The aspect ratio and the settings sit in the more panel: a finger taps each.
        camera.findViewById<View>(R.id.btn_more)!!.performClick()
        idle()
        val grid = camera.findViewById<RecyclerView>(R.id.more_recycler_view)!!
        for (name in listOf(R.string.more_setting_aspect_ratio, R.string.more_setting_settings)) {
            val item = (0 until grid.childCount).map { grid.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.item_text).text.toString() == camera.getString(name) }
            fingerTap(camera, item)
        }
        assertEquals("1:1", LumaUtils.getOutputAspectRatio())
        LumaUtils.setOutputAspectRatio("4:3") // the cache outlives the test
        assertEquals(LumaQSettingsActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)
    }

    @Test
    fun returnFromTheAlbumWithNotificationsOffOffersThem() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val home = Robolectric.buildActivity(CameraCaptureActivity::class.java, Intent(app, CameraCaptureActivity::class.java)).setup()
        val camera = home.get()
        camera.findViewById<View>(R.id.btn_gallery)!!.performClick()
        home.pause().stop().restart().start().resume()
        ShadowLooper.idleMainLooper()
        find(ShadowDialog.getLatestDialog().window!!.decorView, camera.getString(R.string.notification_permission_agree))!!.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in requested(camera))
    }

    @Test
    fun arrivalFromOnboardingAsksAtOnce() {
        val camera = open(Intent().putExtra("request_initial_camera_permission", true))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(Manifest.permission.CAMERA in requested(camera))
    }

    @Test
    fun theRealtimeLutPreviewSettingPutsTheLutViewsCameraInputIntoThePreviewSession() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK))
        // The setting on (its default): once the LUT view has its surface, its camera input becomes an output of the preview session.
        val camera = open()
        val controller = camera.cameraController
        assertTrue(controller.realtimePreviewOutputEnabled)
        giveSurface(camera.previewTexture)
        await("the preview session starts") { controller.sessionConfigured }
        giveSurface(camera.lutPreviewView)
        await("the preview restarts with the LUT view's camera input as an output") { runsWithLutInput(controller) }
        // The Magic menu's toggle off: a camera home opened then asks for no realtime output.
        SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", false)
        assertFalse(open().cameraController.realtimePreviewOutputEnabled)
        SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true) // the cache outlives the test
    }

    @Test
    fun withTheRealtimeSettingOffThePreviewShowsOnceTheSessionRuns() {
        SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", false) // the Magic menu's toggle off
        try {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK))
            val camera = open()
            giveSurface(camera.previewTexture)
            await("the preview shows once the back camera's session runs") { camera.cameraController.sessionConfigured && camera.previewTexture.alpha == 1f }
        } finally {
            SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true) // the cache outlives the test
        }
    }

    @Test
    fun theRealtimeSettingSwitchedWhileAwayRestartsThePreviewOnReturn() {
        val home = previewing()
        val controller = home.get().cameraController
        val input = controller.activeRequest.generation
        val view = home.get().lutPreviewView
        lutFrame(controller)
        await("the frame is drawn with the mode's LUT") { view.alpha == 1f }
        try {
            for (on in listOf(false, true)) {
                home.pause().stop()
                SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", on) // the Magic menu's toggle
                ShadowLog.clear()
                home.restart().start().resume()
                await("the preview restarts ${if (on) "with" else "without"} the LUT view's input") { controller.sessionConfigured &&
                    ShadowLog.getLogsForTag("CameraManagerHelper").any { it.msg.startsWith("createCameraPreviewSession: createCaptureSession") && "directPreviewGeneration=${if (on) input else 0}," in it.msg } }
                // Off, the texture shows with no LUT frame over it, as in a home started with the setting off; on, the LUT is drawn again after frames.
                if (on) lutFrame(controller)
                await("the ${if (on) "LUT view is drawn" else "LUT view is hidden"}") { view.alpha == if (on) 1f else 0f }
            }
        } finally {
            SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true)
        }
    }

    @Test
    fun withoutTheDirectPathTheLutViewDrawsTheCopiedYuvFramesOfItsLut() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK))
        val camera = open()
        val view = camera.lutPreviewView
        // A device without the direct (OES) path: its set-up fails and the renderer keeps the YUV fallback.
        view.postToRenderThread { view.renderer.enabled = false }
        giveSurface(camera.previewTexture)
        giveSurface(view)
        val controller = camera.cameraController
        // The LUT view's mailbox takes frames, so the YUV reader joins the session.
        await("the preview session starts with the YUV output") { controller.sessionConfigured && controller.yuvOutputConfigured }
        camera.findViewById<View>(R.id.btn_camera_mode)!!.performClick()
        ShadowLooper.idleMainLooper()
        val mode = CameraModeCatalog.activeFilters.first { it.preCapture.previewLut != null && it.id != camera.cameraModeState.definition.id }
        val strip = camera.modeSheet.modeStrip!!
        (0 until strip.childCount).map { strip.getChildAt(it) }.single { it.contentDescription == mode.name }.performClick()
        await("the mode's LUT reaches the view") { view.lutReference.get()?.requestKey == camera.lutRequest }
        // The camera's YUV frame, as the session's YUV reader's listener hands it on, with its own numbers.
        val listener = ReflectionHelpers.getField<app.camera.YuvImageListener>(controller.yuvReader, "mListener")
        assertTrue(controller.scheduleRealtimePreviewCopy(YuvFrame(960, 720), controller.yuvReader,
            listener.sessionToken, listener.retainYuv, listener.requestNanos, listener.sequence))
        await("the copied frame reaches the view's mailbox on the LUT's generation") {
            ShadowLog.getLogsForTag("CameraManagerHelper").any { it.msg.startsWith("realtimePreviewYuvPublished: generation=${camera.lutRequest.requestGeneration},") }
        }
        await("the frame is drawn with the LUT") { view.alpha == 1f }
    }

    /** A camera frame reaches the LUT view's input. */
    private fun lutFrame(controller: app.camera.CameraController) = controller.activeRequest.let { controller.updatePreviewAspect(it.generation, Size(4000, 3000), 90, true)
        ReflectionHelpers.callStaticMethod<Unit>(SurfaceTexture::class.java, "postEventFromNative",
            ReflectionHelpers.ClassParameter(java.lang.ref.WeakReference::class.java, java.lang.ref.WeakReference(it.display))) }

    /** The preview session runs with the LUT view's camera input as an output. */
    private fun runsWithLutInput(controller: app.camera.CameraController) = controller.getPreviewOutput().let { input ->
        input != null && controller.sessionConfigured && ShadowLog.getLogsForTag("CameraManagerHelper").any {
            it.msg.startsWith("createCameraPreviewSession: createCaptureSession") && "directPreviewGeneration=${input.generation}," in it.msg }
    }

    /** The system hands the view its surface (Robolectric draws no hardware layer that would). */
    private fun giveSurface(view: android.view.TextureView) {
        val surface = SurfaceTexture(false)
        view.setSurfaceTexture(surface)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1440)
    }

    @Test
    fun theLutViewsSurfaceGivenAgainRejoinsTheSessionAndIsDrawnWithTheModesLut() {
        val camera = previewing().get()
        val view = camera.lutPreviewView
        val controller = camera.cameraController
        val first = controller.getPreviewOutput()
        // The app goes to the background and back: the view's surface is destroyed, then given again.
        val thread = view.handlerThread!!
        view.surfaceTextureListener!!.onSurfaceTextureDestroyed(view.surfaceTexture!!)
        thread.join(10_000) // the render thread ends
        giveSurface(view)
        await("the new camera input rejoins the session") { controller.getPreviewOutput() !== first && runsWithLutInput(controller) }
        lutFrame(controller)
        await("the frame is drawn with the mode's LUT") { view.lutReference.get()?.requestKey == camera.lutRequest && view.alpha == 1f }
    }

    @Test
    fun theLutViewsOldCameraInputIsReleasedOnceTheSessionThatUsedItCloses() {
        val camera = previewing().get()
        val view = camera.lutPreviewView
        val controller = camera.cameraController
        val first = controller.getPreviewOutput()!!.generation
        val thread = view.handlerThread!!
        view.surfaceTextureListener!!.onSurfaceTextureDestroyed(view.surfaceTexture!!)
        thread.join(10_000)
        giveSurface(view)
        await("the new camera input rejoins the session") { controller.getPreviewOutput()?.generation != first && runsWithLutInput(controller) }
        // The sessions that used the old input are closed, so nothing holds it any more.
        await("the old camera input is released") { first !in controller.activeRequestTags }
    }

    @Test
    fun aTapOnThePreviewShowsTheFocusMarkerThereAndASwipeShowsTheNextModesName() {
        val camera = previewing().get()
        val marker = camera.viewHolder.pointOfInterestView
        val at = IntArray(2).also { camera.previewContainer.getLocationInWindow(it) }
        val (w, h) = camera.previewContainer.let { it.width.toFloat() to it.height.toFloat() }
        for ((x, y) in listOf(w / 4 to h / 4, w * 3 / 4 to h * 2 / 3)) {
            tap(camera.window.decorView, at[0] + x, at[1] + y)
            await("the marker shows at the tap") { marker.visibility == View.VISIBLE && marker.focusX == x && marker.focusY == y }
        }
        val feedback = camera.viewHolder.cameraModeNameFeedback
        val next = CameraModeCatalog.activeFilters.let { it[it.indexOfFirst { m -> m.id == camera.cameraModeState.definition.id } + 1] }
        swipe(camera.window.decorView, at[0] + w - 5, at[0] + 5f, at[1] + h / 2)
        assertEquals(next.id, camera.cameraModeState.definition.id)
        assertEquals(View.VISIBLE, feedback.visibility)
        assertEquals(next.name, feedback.nameView.text.toString())
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(View.GONE, feedback.visibility)
    }

    @Test
    fun aDragFromTheControlBarAcrossThePreviewSwitchesNoMode() {
        val camera = previewing().get()
        val preview = camera.previewContainer
        val (w, h) = preview.width.toFloat() to preview.height.toFloat()
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        tap(camera.window.decorView, at[0] + w - 5, at[1] + h / 2)
        val mode = camera.cameraModeState.definition.id
        // A finger down on the control bar, handed to the preview, then moved to the preview's left edge: no swipe
        // measured from the tap before.
        val bar = Rect().also { camera.viewHolder.cameraControlBar.getGlobalVisibleRect(it) }
        val t = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, bar.exactCenterX(), bar.exactCenterY()),
                Triple(MotionEvent.ACTION_MOVE, 5f, h / 2), Triple(MotionEvent.ACTION_UP, 5f, h / 2)))
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, x, y, 0))
        ShadowLooper.idleMainLooper()
        assertEquals(mode, camera.cameraModeState.definition.id)
    }

    @Test
    fun aTapAboveTheOpenMorePanelClosesItAndSetsNoFocusPoint() {
        val camera = previewing().get()
        fingerTap(camera, camera.findViewById(R.id.btn_more)!!)
        assertEquals(View.VISIBLE, camera.viewHolder.morePanelContainer.visibility)
        val at = IntArray(2).also { camera.previewContainer.getLocationInWindow(it) }
        tap(camera.window.decorView, at[0] + camera.previewContainer.width / 2f, at[1] + camera.previewContainer.height / 4f)
        idle()
        assertEquals(listOf(View.GONE, View.GONE), listOf(camera.viewHolder.morePanelContainer.visibility, camera.viewHolder.pointOfInterestView.visibility))
        // A long press's lock hint has its words.
        assertEquals(camera.getString(R.string.camera_poi_locked), camera.lockHintView!!.text.toString())
    }

    @Test
    fun theLensSwitchAndTheZoomReachTheCamera() {
        val camera = previewing(ultraWide = true).get()
        val controller = camera.cameraController
        // The back camera at the 0.6x preset (its ultra-wide lens); the front camera (zoom 1-8) opens at 1.0x, label and
        // request alike, and so does the back camera after the switch back.
        find(camera.findViewById(R.id.zoom_panel)!!, "0.6x")!!.performClick()
        await("the 0.6x preset reaches the camera") { controller.cameraId == "2" }
        for (id in listOf("1", "0")) {
            val before = controller.cameraDevice
            camera.findViewById<View>(R.id.btn_switch)!!.performClick()
            await("the lens switch opens camera $id's preview session") {
                controller.cameraDevice !== before && controller.sessionConfigured && controller.cameraId == id && !controller.toggleCameraPending.get()
            }
            ShadowLooper.idleMainLooper()
            assertEquals(listOf(1.0f, "1.0x"), listOf(zoomOf(controller), camera.viewHolder.focalButtonValue.text.toString()))
        }
        // A pinch on the preview reaches the preview request (after the reopened camera's zoom report has run).
        ShadowLooper.idleMainLooper()
        pinch(camera.previewContainer)
        await("the pinch reaches the preview request") { (zoomOf(controller) ?: 0f) > 1.2f }
        // The focal button opens the zoom panel; its zoom button on the back camera goes from the pinch to 1.0x, then to 1.2x.
        val panel = camera.findViewById<View>(R.id.zoom_panel)!!
        assertEquals(View.GONE, panel.visibility)
        camera.findViewById<View>(R.id.btn_focal)!!.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        for (zoom in listOf(1.0f, 1.2f)) {
            camera.findViewById<View>(R.id.front_zoom_button)!!.performClick()
            await("the zoom button's ${zoom}x reaches the preview request") { zoomOf(controller) == zoom }
        }
        // Both taps changed the zoom (the first from the pinch's), so both are reported.
        assertEquals(2, ShadowLog.getLogsForTag("CameraCaptureActivity").count { it.msg == "setting changed: front_zoom_changed" })
        // And a tap on the panel's 1.0x preset chip, reported as a zoom change.
        find(panel, "1.0x")!!.performClick()
        await("the preset reaches the preview request") { zoomOf(controller) == 1.0f }
        assertTrue(ShadowLog.getLogsForTag("CameraCaptureActivity").any { it.msg == "setting changed: zoom_preset_changed" })
    }

    @Test
    fun aShutterTapOnTheFrontCameraSubmitsItsStillCapture() {
        val camera = previewing().get()
        val controller = camera.cameraController
        camera.findViewById<View>(R.id.btn_switch)!!.performClick()
        await("the lens switch opens the front camera's preview session") {
            controller.sessionConfigured && controller.cameraId == "1" && !controller.toggleCameraPending.get()
        }
        ShadowLooper.idleMainLooper()
        camera.findViewById<View>(R.id.shutter_button)!!.performClick()
        // The capture request reached the camera: the JPEG reader now feeds this capture.
        await("the front camera's still capture is submitted") {
            ReflectionHelpers.getField<Any?>(controller.jpegReader, "mListener") is app.camera.PhotoImageListener
        }
    }

    @Test
    fun theThreeSecondTimersCountdownReadsThreeTwoOne() {
        val camera = open()
        // The platform's timer hands each tick the time left: 3000, 2000 and 1000 ms when the ticks come on the second.
        val timer = CountdownTimer(camera, 3000L)
        assertEquals(listOf("3", "2", "1"), listOf(3000L, 2000L, 1000L).map { timer.onTick(it); camera.countdownView.text.toString() })
    }

    @Test
    fun theSamplePhotosPageShowsEachSampleAndImportAndRetouchImportsIntoTheMode() {
        val camera = open()
        val samples = camera.getString(R.string.camera_mode_sample_photos)
        fun tapOn(view: View) = fingerTap(camera, view)
        fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // The start mode's and cm_005's "Sample photos" page: one photo per sample URL, each (its host unreachable here) showing the placeholder.
        camera.findViewById<View>(R.id.btn_camera_mode)!!.performClick()
        idle()
        for (mode in listOf(camera.cameraModeState.definition, CameraModeCatalog.findActiveFilter("cm_005")!!)) {
            tapOn(views(camera.modeSheet.modeStrip!!).single { it.contentDescription == mode.name })
            assertEquals(mode.id, camera.cameraModeState.definition.id)
            tapOn(find(camera.modeSheet.overlayRoot!!, samples)!!)
            val page = camera.modeSheet.expandedPreviewContainer!!
            val photos = views(page).filter { it.contentDescription == samples }.map { it as android.widget.ImageView }
            assertEquals(mode.sampleImageUrls.size, photos.size)
            await("${mode.id}'s sample photos show their placeholder") { idle(); photos.all { it.drawable is android.graphics.drawable.GradientDrawable } }
            tapOn(views(page).single { it.contentDescription == camera.getString(R.string.common_close) })
        }
        // "Import and retouch" on cm_005 (not RAW) opens the album import; a cancelled pick imports nothing, two photos go to cm_005's import.
        val photos = (1..2).map { n -> java.io.File(app.cacheDir, "pick$n.jpg").apply { writeBytes(jpeg()) } }
        for (picked in listOf(null, photos)) {
            tapOn(find(camera.modeSheet.overlayRoot!!, samples)!!)
            tapOn(find(camera.modeSheet.expandedPreviewContainer!!, camera.getString(R.string.camera_mode_import_retouch))!!)
            val pick = shadowOf(camera).nextStartedActivityForResult
            assertEquals(LQAlbumListActivity::class.java.name, pick.intent.component!!.className)
            val result = picked?.let { Intent().putStringArrayListExtra("ai.ellalin.lumaq.albumimport.EXTRA_SELECTED_URIS", ArrayList(it.map { f -> android.net.Uri.fromFile(f).toString() })) }
            shadowOf(camera).receiveResult(pick.intent, if (picked == null) android.app.Activity.RESULT_CANCELED else android.app.Activity.RESULT_OK, result)
            idle()
            if (picked == null) assertEquals(0, camera.importSequence.get())
        }
        // Each photo reaches cm_005's album import up to the album's record store, which can't open in this tree
        // (PolaroidRecordStore's empty names), and the screen says each failed.
        await("both imports end") { ShadowLog.getLogsForTag("CameraCaptureActivity").count { it.msg.startsWith("Failed to process imported image with camera mode") } == 2 && ShadowToast.shownToastCount() == 2 }
        assertEquals("cm_005", camera.pendingImportMode.definition.id)
        assertTrue((ShadowToast.getLatestToast().view as TextView).text.startsWith(camera.getString(R.string.album_import_jpeg_failed, "")))
    }

    @Test
    fun theSamplePhotosPageKeepsImportAndRetouchLeftOfShoot() {
        val camera = open()
        fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        camera.findViewById<View>(R.id.btn_camera_mode)!!.performClick()
        idle()
        fingerTap(camera, views(camera.modeSheet.modeStrip!!).single { it.contentDescription == CameraModeCatalog.findActiveFilter("cm_005")!!.name })
        fingerTap(camera, find(camera.modeSheet.overlayRoot!!, camera.getString(R.string.camera_mode_sample_photos))!!)
        idle()
        val page = camera.modeSheet.expandedPreviewContainer!!
        fun left(text: Int) = IntArray(2).also { find(page, camera.getString(text))!!.getLocationInWindow(it) }[0]
        assertTrue(left(R.string.camera_mode_import_retouch) < left(R.string.camera_mode_shoot_now))
    }

    private fun idle() = ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)

    /** A finger's tap at the centre of [view], dispatched to the window. */
    private fun fingerTap(camera: CameraCaptureActivity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        tap(camera.window.decorView, at[0] + view.width / 2f, at[1] + view.height / 2f)
        idle()
    }

    @Test
    fun aRatioChosenInTheOptionsSheetStaysAndShapesThePreview() {
        val stored = LumaUtils.getOutputAspectRatio()
        var camera = open().also { idle() }
        fun shape() = camera.previewContainer.let { it.height.toFloat() / it.width }
        assertEquals(4f / 3, shape(), 0.01f)
        for ((ratio, tall) in listOf("1:1" to 1f, "16:9" to 16f / 9)) {
            camera.findViewById<View>(R.id.camera_mode_options_indicator)!!.performClick()
            find(camera.modeSheet.optionsSheet!!, ratio)!!.performClick()
            idle()
            // The mode sheet, opened and closed, re-applies the stored ratio.
            camera.findViewById<View>(R.id.btn_camera_mode)!!.performClick()
            idle()
            camera.onBackPressedDispatcher.onBackPressed()
            idle()
            assertEquals(listOf(ratio, ratio), listOf(camera.outputRatio, camera.modeSheet.options.outputRatio.ratio))
            assertEquals(tall, shape(), 0.01f)
        }
        camera = open().also { idle() }
        assertEquals("16:9", camera.outputRatio)
        assertEquals(16f / 9, shape(), 0.01f)
        LumaUtils.setOutputAspectRatio(stored)
    }

    @Test
    fun theOptionsSheetMarksTheRatioThePreviewShowsAfterTheMorePanelsRatioAndARelaunch() {
        fun marked(camera: CameraCaptureActivity): List<String> {
            camera.findViewById<View>(R.id.camera_mode_options_indicator)!!.performClick()
            return listOf("4:3", "1:1", "16:9").filter { (find(camera.modeSheet.optionsSheet!!, it) as TextView).currentTextColor == android.graphics.Color.BLACK }
        }
        try {
            val camera = open().also { idle() }
            tapMoreItem(camera, R.string.more_setting_aspect_ratio)
            assertEquals(listOf("1:1", "1:1"), listOf(camera.outputRatio) + marked(camera))
            LumaUtils.setOutputAspectRatio("16:9")
            assertEquals(listOf("16:9"), marked(open().also { idle() }))
        } finally {
            LumaUtils.setOutputAspectRatio("4:3") // the cache outlives the test
        }
    }

    /** A finger taps More, then the More panel's item of that name. */
    private fun tapMoreItem(camera: CameraCaptureActivity, name: Int) {
        fingerTap(camera, camera.findViewById(R.id.btn_more)!!)
        fingerTap(camera, find(camera.findViewById(R.id.more_recycler_view)!!, camera.getString(name))!!)
    }

    /** A tap on the preview's centre, then a finger's pan up by a quarter of it: the exposure index rises to 9. */
    private fun panUp(camera: CameraCaptureActivity) {
        val preview = camera.previewContainer
        fingerTap(camera, preview)
        val (x, y) = IntArray(2).also { preview.getLocationInWindow(it) }.let { it[0] + preview.width / 2f to it[1] + preview.height / 2f }
        for ((action, y2) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y - preview.height / 4f, MotionEvent.ACTION_UP to y - preview.height / 4f))
            camera.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y2, 0))
    }

    /** A finger's tap at (x, y) of the window. */
    private fun tap(view: View, x: Float, y: Float) {
        val at = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0))
    }

    /** A finger's swipe from x to x2 at height y of the window. */
    private fun swipe(view: View, x: Float, x2: Float, y: Float) {
        val at = SystemClock.uptimeMillis()
        for ((action, ex) in listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to x2, MotionEvent.ACTION_UP to x2))
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, action, ex, y, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theZoomSurvivesAPreviewRestartAndAResume() {
        val home = previewing(ultraWide = true)
        val camera = home.get()
        val controller = camera.cameraController
        val label = camera.viewHolder.focalButtonValue
        fun state() = listOf(zoomOf(controller), label.text.toString(), controller.cameraId)
        fun opened() = ShadowLog.getLogsForTag("CameraCaptureActivity").count { it.msg == "CameraCallback: onCameraOpened." }
        assertEquals(listOf(1.0f, "1.0x", "0"), state())
        camera.findViewById<View>(R.id.btn_focal)!!.performClick()
        // A pinch (2.5x on the main lens), then the 0.6x preset chip (the ultra-wide lens, at its own 1.145x); each survives
        // an effect's analysis frames turning on (then off) and a pause/resume.
        for ((analysis, zoomed) in listOf(true to listOf(2.5f, "2.5x", "0"), false to listOf(1.1454545f, "0.6x", "2"))) {
            if (analysis) pinch(camera.previewContainer) else find(camera.findViewById(R.id.zoom_panel)!!, "0.6x")!!.performClick()
            await("the zoom reaches the camera") { state() == zoomed }
            for (restart in listOf({ controller.setCameraAnalysisFrameDelivery(analysis) }, { home.pause().stop().restart().start().resume() })) {
                val opened = opened()
                restart()
                await("the preview comes back") { opened() > opened }
                ShadowLooper.idleMainLooper()
                assertEquals(zoomed, state())
            }
        }
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun flashShotsCarryTheFlashToTheSaveStepAndFlashOnShotsInARowAreEachTaken() {
        val camera = previewing().get()
        val controller = camera.cameraController
        fun flashes() = ShadowLog.getLogsForTag("CameraCaptureActivity").count { it.msg == "frontScreenFlash: show" }
        // The back camera: FLASH_MODE as applyFlashSettings decides for the still (SINGLE with the flash on, OFF without),
        // and no screen flash; two flash-on shots in a row are both taken.
        for (flash in listOf("off", "on", "on")) {
            if (flash != camera.flashMode) camera.findViewById<View>(R.id.btn_flash)!!.performClick()
            val still = shoot(camera)
            assertEquals(listOf(flash, if (flash == "on") 1 else 0, 0), listOf(camera.flashMode, still.first.get(CaptureRequest.FLASH_MODE), flashes()))
            save(camera, still)
        }
        // The front camera: each flash-on shot lights the screen flash, then its deferred capture is taken.
        camera.findViewById<View>(R.id.btn_switch)!!.performClick()
        await("the front camera's preview session starts") { controller.sessionConfigured && controller.cameraId == "1" && !controller.toggleCameraPending.get() }
        repeat(2) {
            val still = shoot(camera)
            assertEquals(1, flashes())
            save(camera, still)
        }
    }

    @Test
    fun theFlashButtonShowsTheFlashStateAfterEachTapAndALensSwitch() {
        val camera = previewing().get()
        val button = camera.findViewById<View>(R.id.btn_flash) as android.widget.ImageButton
        fun shown() = camera.flashMode to button.drawable?.let { shadowOf(it).createdFromResId }
        assertEquals("off" to R.drawable.ios_icon_flash_off, shown())
        for (flash in listOf("on", "off", "on")) {
            fingerTap(camera, button)
            assertEquals(flash to if (flash == "on") R.drawable.ios_icon_flash_on else R.drawable.ios_icon_flash_off, shown())
        }
        // The front camera keeps the flash on (its screen flash), and so does its icon.
        fingerTap(camera, camera.findViewById(R.id.btn_switch)!!)
        await("the front camera's preview session starts") { camera.cameraController.let { it.sessionConfigured && it.cameraId == "1" && !it.toggleCameraPending.get() } }
        ShadowLooper.idleMainLooper()
        assertEquals("on" to R.drawable.ios_icon_flash_on, shown())
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun aLensSwitchPutsTheUsersExposureBackToZero() {
        val camera = previewing().get()
        panUp(camera)
        val marker = camera.viewHolder.pointOfInterestView
        assertEquals("9" to 21 / 24f, camera.viewHolder.exposureButtonValue.text.toString() to marker.exposureFraction)
        fingerTap(camera, camera.findViewById(R.id.btn_switch)!!)
        await("the front camera's preview session starts with EV 0") { camera.cameraController.let { it.sessionConfigured && it.cameraId == "1" && !it.toggleCameraPending.get() } &&
            RecordingSession.sent.lastOrNull()?.first?.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) == 0 }
        // The focus marker's exposure icon back at the centre of the front camera's range.
        assertEquals("0" to 0.5f, camera.viewHolder.exposureButtonValue.text.toString() to marker.exposureFraction)
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun onASamsungFrontCameraWithAFlashThePrecaptureResultLeadsToTheStill() {
        ShadowBuild.setManufacturer("samsung")
        val camera = previewing(frontFlash = true).get()
        val controller = camera.cameraController
        camera.findViewById<View>(R.id.btn_flash)!!.performClick()
        camera.findViewById<View>(R.id.btn_switch)!!.performClick()
        await("the front camera's preview session starts") { controller.sessionConfigured && controller.cameraId == "1" && !controller.toggleCameraPending.get() }
        ShadowLooper.idleMainLooper()
        // The flash toggle refuses the front camera; the flash set on the back camera stays on.
        camera.findViewById<View>(R.id.btn_flash)!!.performClick()
        assertEquals("Flash not supported" to "on", (ShadowToast.getLatestToast().view as TextView).text.toString() to camera.flashMode)
        RecordingSession.sent.clear()
        // Animations stop moving the clock (each vsync advances it); it moves in small steps, well within the trigger's 800 ms timeout.
        ShadowChoreographer.setPaused(true)
        camera.findViewById<View>(R.id.shutter_button)!!.performClick()
        // The AE-owned flash (ON_ALWAYS_FLASH) first sends the precapture trigger; AE answers FLASH_REQUIRED, then CONVERGED.
        await("the precapture trigger is sent") { ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS); sent<app.camera.FlashPrecaptureCallback>() != null }
        answer(controller, sent<app.camera.FlashPrecaptureCallback>()!!, CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
        answer(controller, sent<app.camera.FlashPrecaptureCallback2>()!!, CaptureResult.CONTROL_AE_STATE_CONVERGED)
        val still = sent<app.camera.StillCaptureCallback>()!!
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, still.first.get(CaptureRequest.CONTROL_AE_MODE))
        save(camera, still)
    }

    @Test
    @Config(shadows = [RecordingSession::class, ListedResult::class])
    fun dragsOnTheExposureSliderAndTheColourTemperaturePadReachTheCamera() {
        val camera = previewing().get()
        /** Auto white balance (AWB on, no kelvin's gains) in the latest request. */
        fun autoSent() = await("auto white balance is sent") {
            RecordingSession.sent.lastOrNull()?.first?.let { listOf(it.get(CaptureRequest.CONTROL_AWB_MODE), it.get(CaptureRequest.COLOR_CORRECTION_MODE)) } == listOf(1, 1) }
        // From the start, once the session restore has run: auto white balance.
        autoSent()
        /** A finger put down at x (from the view's left, at mid height), moved on to each next x ([then] after each), then lifted. */
        fun drag(view: View, vararg xs: Float, then: () -> Unit) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            fun touch(action: Int, x: Float) = camera.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + view.height / 2f, 0))
            xs.forEachIndexed { i, x -> touch(if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x); then() }
            touch(MotionEvent.ACTION_UP, xs.last())
        }
        panUp(camera) // raises the index to 9
        // More → Exposure: the slider spans the camera's -12..12, its thumb and the label over it at the chip's 9; its left end, then 3/4 along the thumb's travel.
        tapMoreItem(camera, R.string.more_setting_exposure_compensation)
        val slider = camera.viewHolder.exposureSlider
        assertEquals(listOf("9", 9, slider.getThumbCenterOffsetFromCenter()), listOf(camera.viewHolder.exposureButtonValue.text.toString(), slider.currentIndex, camera.viewHolder.exposurePanelValue.translationX))
        val thumb = 27 * camera.resources.displayMetrics.density
        val evs = mutableListOf(-12, 6)
        drag(slider, 0f, thumb / 2 + (slider.width - thumb) * 0.75f) {
            val ev = evs.removeAt(0)
            await("EV $ev is sent") { RecordingSession.sent.lastOrNull()?.first?.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) == ev }
            assertEquals(listOf("$ev", "$ev"), listOf(camera.viewHolder.exposureButtonValue.text.toString(), camera.viewHolder.exposurePanelValue.text.toString()))
        }
        // The exposure chip's tap resets the index to 0, and the thumb follows.
        fingerTap(camera, camera.viewHolder.exposureButton)
        assertEquals(listOf("0", 0), listOf(camera.viewHolder.exposureButtonValue.text.toString(), slider.currentIndex))
        // More → Color temperature: two places on the pad (9000 K, then 3800 K) each reach the camera home's white balance and the requests.
        tapMoreItem(camera, R.string.more_setting_color_temp)
        val pad = camera.viewHolder.colorTempPad
        val kelvins = mutableListOf(9000, 3800)
        RecordingSession.sent.clear()
        /** AWB off and the colour-correction gains for that kelvin and tint, in the one-shot and the repeating request. */
        fun whiteBalanceSent(kelvin: Int, tint: Int) {
            await("the white balance is sent") { RecordingSession.sent.size >= 2 }
            val gains = camera.cameraController.calibratedWhiteBalanceGains(camera.cameraController.activeSnapshot, kelvin, tint)
            for ((request, _) in RecordingSession.sent) assertEquals(listOf(0, 0, gains), listOf(request.get(CaptureRequest.CONTROL_AWB_MODE),
                request.get(CaptureRequest.COLOR_CORRECTION_MODE), request.get(CaptureRequest.COLOR_CORRECTION_GAINS)))
            RecordingSession.sent.clear()
        }
        diagnostics.Tracer.install(camera) // the diagnostics store the app opens after consent records each tracked event
        drag(pad, pad.width * 0.9f, pad.width * 0.25f) {
            assertEquals(kelvins.removeAt(0), camera.whiteBalanceKelvin)
            whiteBalanceSent(camera.whiteBalanceKelvin, camera.whiteBalanceTint)
        }
        // The drag ends with one color_slider_drag_end there, as a slider's ends with exposure_slider_drag_end.
        diagnostics.Tracer.bridge.run { await("the pad's drag end is recorded") { store.currentEventFile.exists() && executor.completedTaskCount == executor.taskCount }
            assertEquals(1, store.currentEventFile.readLines().count { "\"color_slider_drag_end\"" in it }); store = null }
        // The panel's label and the pad's thumb keep 3800 K through several of the label's 100 ms polls.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(listOf("3800K", 3800), listOf(camera.viewHolder.colorTempValue.text.toString(), pad.kelvin))
        // The panel's sun preset: 5500 K, tint 8, on the label and the pad; its image shows it chosen, Auto's and the bulb's not.
        fingerTap(camera, camera.viewHolder.colorTempSun)
        whiteBalanceSent(5500, 8)
        assertEquals(listOf("5500K 8", 5500, 8), listOf(camera.viewHolder.colorTempValue.text.toString(), pad.kelvin, pad.tint))
        assertEquals(listOf(false, true, false), camera.viewHolder.let { listOf(it.colorTempAuto, it.colorTempSun, it.colorTempBulb) }.map { android.R.attr.state_selected in it.drawable.state })
        // The panel's Auto: auto white balance again.
        fingerTap(camera, camera.viewHolder.colorTempAuto)
        autoSent()
        // The camera's estimate (8000 K, tint 27, from its gains) reaches the label and the pad through the panel's poll;
        // the first result after manual is held back, and the preview's results reach the controller once a second.
        repeat(2) { answer(camera.cameraController, RecordingSession.sent.last(), awbGains = android.hardware.camera2.params.RggbChannelVector(2f, 1f, 1f, 1.5f)); ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS) }
        assertEquals(listOf("8000K 27", 8000), listOf(camera.viewHolder.colorTempValue.text.toString(), pad.kelvin))
        // Auto tapped again: manual at the panel's anchor, 5500 K tint 0, sent and shown on the label and the pad.
        RecordingSession.sent.clear()
        fingerTap(camera, camera.viewHolder.colorTempAuto)
        whiteBalanceSent(5500, 0)
        assertEquals(listOf("5500K 0", 5500, 0), listOf(camera.viewHolder.colorTempValue.text.toString(), pad.kelvin, pad.tint))
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun theStillCarriesTheWhiteBalanceInAutoAndAfterAPreset() {
        val camera = previewing().get()
        fun stillWhiteBalance() = shoot(camera).also { save(camera, it) }.first.let { listOf(it.get(CaptureRequest.CONTROL_AWB_MODE), it.get(CaptureRequest.COLOR_CORRECTION_GAINS)) }
        assertEquals(1, stillWhiteBalance()[0])
        // The colour panel's sun preset: AWB off and the preview's gains in the still.
        tapMoreItem(camera, R.string.more_setting_color_temp)
        fingerTap(camera, camera.viewHolder.colorTempSun)
        assertEquals(listOf(0, camera.cameraController.calibratedWhiteBalanceGains(camera.cameraController.activeSnapshot, 5500, 8)), stillWhiteBalance())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [RecordingSession::class, KeptDerivedImages::class], instrumentedPackages = ["app.image"])
    fun withTheDateStampOnAShotGetsTheDateDrawnInItsCornerBeforeTheSave() {
        val camera = previewing(lut = false).get()
        val shot = jpeg(640, 480)
        try {
            // A shot with the date stamp off renders no derived image; More -> Date stamp on, the next one does.
            save(camera, shoot(camera), shot)
            assertTrue(KeptDerivedImages.kept.isEmpty())
            tapMoreItem(camera, R.string.polaroid_timestamp)
            save(camera, shoot(camera), shot)
            // The stamp's bottom-right corner differs from the shot taken with it off; the top-left doesn't.
            val plain = android.graphics.BitmapFactory.decodeByteArray(shot, 0, shot.size)
            val drawn = KeptDerivedImages.kept.single()
            fun differs(xs: IntRange, ys: IntRange) = xs.any { x -> ys.any { y -> drawn.getPixel(x, y) != plain.getPixel(x, y) } }
            assertEquals(listOf(true, false), listOf(differs(320 until 640, 240 until 480), differs(0 until 320, 0 until 240)))
        } finally {
            SharedPrefsCache.putBoolean("ai.lm.cam_view", "camera_timestamp_enabled", false) // the cache outlives the test
        }
    }

    private inline fun <reified T> sent() = RecordingSession.sent.firstOrNull { it.second is T }

    /** The camera's result for a request it was sent (AWB inactive: an auto white balance sample reads the result's keys, which Robolectric's results can't list;
     *  with [awbGains], AWB converged at those gains, for a test that lists them with [ListedResult]). */
    private fun answer(controller: app.camera.CameraController, sent: Pair<CaptureRequest, CameraCaptureSession.CaptureCallback?>, aeState: Int? = null, awbGains: android.hardware.camera2.params.RggbChannelVector? = null) =
        sent.second!!.onCaptureCompleted(controller.captureSession2, sent.first,
            TotalCaptureResultBuilder.newBuilder().apply { if (aeState != null) set(CaptureResult.CONTROL_AE_STATE, aeState)
                set(CaptureResult.CONTROL_AWB_STATE, if (awbGains == null) CaptureResult.CONTROL_AWB_STATE_INACTIVE else CaptureResult.CONTROL_AWB_STATE_CONVERGED)
                if (awbGains != null) set(CaptureResult.COLOR_CORRECTION_GAINS, awbGains) }.build()
                .also { ReflectionHelpers.setField(it, "mRequest", sent.first) })

    /** A shutter tap; the still request the camera gets. */
    private fun shoot(camera: CameraCaptureActivity): Pair<CaptureRequest, CameraCaptureSession.CaptureCallback?> {
        RecordingSession.sent.clear()
        camera.findViewById<View>(R.id.shutter_button)!!.performClick()
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        await("the still is sent") { sent<app.camera.StillCaptureCallback>() != null }
        return sent<app.camera.StillCaptureCallback>()!!
    }

    /** The still's result and JPEG arrive; the save stops at the album's record store (README), ready for the next shot. */
    private fun save(camera: CameraCaptureActivity, still: Pair<CaptureRequest, CameraCaptureSession.CaptureCallback?>, shot: ByteArray = jpeg()) {
        answer(camera.cameraController, still)
        val listener = ReflectionHelpers.getField<app.camera.PhotoImageListener>(camera.cameraController.jpegReader, "mListener")
        listener.callback.onJpegAvailable(shot)
        await("the save step ends the capture") { !camera.captureInFlight.get() && camera.findViewById<View>(R.id.shutter_button)!!.isEnabled }
        assertTrue(ShadowLog.getLogsForTag("CameraCaptureActivity").any { it.msg.startsWith("saveCapture: failed\n") })
        ShadowLog.clear()
    }

    /** The camera home with the camera permission, a back (and an ultra-wide back) and a front camera, once the back camera's preview session runs
     *  (without the LUT view's camera input when [lut] is off: under native graphics its surface isn't valid). */
    private fun previewing(ultraWide: Boolean = false, frontFlash: Boolean = false, lut: Boolean = true) =
        Robolectric.buildActivity(CameraCaptureActivity::class.java, Intent(app, CameraCaptureActivity::class.java)).also { home ->
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val manager = shadowOf(app.getSystemService(CameraManager::class.java))
            manager.addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK))
            if (ultraWide) manager.addCamera("2", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK, 2.2f))
            manager.addCamera("1", cameraCharacteristics(CameraCharacteristics.LENS_FACING_FRONT).also { if (frontFlash) Shadow.extract<ShadowCameraCharacteristics>(it).apply {
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
                set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(0, 1, 2, 3))
            } })
            val camera = home.setup().get()
            ShadowLooper.idleMainLooper()
            // The LUT view's surface first: one given while the session is being configured is missed (left alone).
            if (lut) giveSurface(camera.lutPreviewView)
            await("the LUT view's camera input is ready") { !lut || camera.cameraController.getPreviewOutput() != null }
            giveSurface(camera.previewTexture)
            await("the back camera's preview session starts") {
                (if (lut) runsWithLutInput(camera.cameraController) else camera.cameraController.sessionConfigured) && camera.cameraController.cameraId == "0" }
            ShadowLooper.idleMainLooper()
        }

    private fun zoomOf(controller: app.camera.CameraController) = controller.requestBuilder?.get(CaptureRequest.CONTROL_ZOOM_RATIO)

    /** Two fingers spread apart on the view. */
    private fun pinch(view: View) {
        val start = SystemClock.uptimeMillis()
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        fun event(action: Int, count: Int, spread: Float, at: Long) = MotionEvent.obtain(start, start + at, action, count, ids,
            arrayOf(MotionEvent.PointerCoords().apply { x = 540f - spread; y = 700f }, MotionEvent.PointerCoords().apply { x = 540f + spread; y = 700f }),
            0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 100f, 0))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f, 10))
        for (step in 1..5) view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 2, 100f + step * 60f, 10L + step * 10))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 400f, 70))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 400f, 80))
        ShadowLooper.idleMainLooper()
    }
}

/** A small JPEG, as a camera or a picked photo gives it. */
internal fun jpeg(width: Int = 8, height: Int = 6): ByteArray = java.io.ByteArrayOutputStream().also {
    android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

/** Runs the main looper while the camera's worker and callback threads do their part. */
internal fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper(); Thread.sleep(20)
    }
}

/** A camera with the characteristics the controller reads to pick a lens and size its outputs. */
internal fun cameraCharacteristics(facing: Int, focal: Float = 4.2f): CameraCharacteristics {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, android.util.Rational(1, 3))
        // 0x21 is the BLOB (JPEG) stream format, 0x23 the YUV one (the analysis frames; every camera2 device lists it);
        // the size-only entry is the preview (SurfaceTexture) stream.
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, Size(4000, 3000)).addOutputSize(0x23, Size(960, 720)).addOutputSize(Size(1440, 1080)).build())
    }
    // Robolectric can't list request/result keys of shadow-built characteristics: give the key lists directly.
    for (field in listOf("mAvailableRequestKeys", "mAvailableResultKeys")) ReflectionHelpers.setField(characteristics, field, emptyList<Any>())
    return characteristics
}

/** A capture result that lists its keys (Robolectric's key listing takes the metadata's shadow, which its result's isn't). */
@Implements(android.hardware.camera2.TotalCaptureResult::class)
class ListedResult : org.robolectric.shadows.ShadowCameraMetadata<CaptureResult.Key<*>>()

/** The camera's capture session, keeping each request it is sent with its callback (Robolectric's fires none). */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class RecordingSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: android.os.Handler?) = 1.also { sent += request to callback }
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: android.os.Handler?) = 1.also { sent += request to callback }
    companion object { val sent = java.util.concurrent.CopyOnWriteArrayList<Pair<CaptureRequest, CameraCaptureSession.CaptureCallback?>>() }
}

/** The derive step's full-size JPEG encoder, keeping a copy of each image it encodes (the record store that would keep it can't open here). */
@Implements(className = "app.image.CreativeRenderer", isInAndroidSdk = false)
class KeptDerivedImages {
    @Implementation
    fun encodeJpeg95(bitmap: android.graphics.Bitmap): ByteArray = java.io.ByteArrayOutputStream().also {
        kept += bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, false)
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it)
    }.toByteArray()
    companion object { val kept = java.util.concurrent.CopyOnWriteArrayList<android.graphics.Bitmap>() }
}

/** A YUV 4:2:0 frame as the camera's YUV reader hands it over. */
private class YuvFrame(private val w: Int, private val h: Int) : android.media.Image() {
    init { mIsImageValid = true }
    private val planes = arrayOf<Plane>(plane(w, w * h), plane(w / 2, w * h / 4), plane(w / 2, w * h / 4))
    private fun plane(row: Int, size: Int) = object : Plane() {
        val bytes: java.nio.ByteBuffer = java.nio.ByteBuffer.allocateDirect(size)
        override fun getRowStride() = row
        override fun getPixelStride() = 1
        override fun getBuffer() = bytes
    }
    override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 1L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = planes
    override fun close() {}
}
