/*
 * Drives the camera home activity under Robolectric with a back camera registered and its preview
 * surfaces handed over, then plays the Dart side by feeding platform messages into the overlay
 * engine's FlutterJNI and reading both its replies and the messages it sends back. cameraHome
 * builds the activity and waits for the overlay session. overlayOpen sends the ready call and
 * answers the show request, choose encodes an effect intent, and hostApi round-trips a pigeon
 * call. Background camera, palette and vision work is waited on with await, which polls a
 * condition while running main-looper tasks. setUp resets the shared preference cache to a dev
 * runtime on the loopback host, and stop shuts the backend server after each test.
 */
package ai.ellalin.lumaq

import ai.ellalin.lumaq.flutter.LumaQFlutterActivity
import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import app.camera2.AppHostApiV2Setup
import app.camera2.BridgeHandshakeRequest
import app.camera2.BridgeHandshakeResponse
import app.camera2.CameraCreativeEffectV4
import app.camera2.CameraCreativeIntentV4
import app.camera2.CameraCreativeV4HostSetup
import app.camera2.FlutterCloseRequest
import app.camera2.FlutterPageReadyEvent
import app.camera2.FlutterReadyEvent
import app.camera2.FlutterRouteAck
import app.camera2.FlutterRouteRequest
import app.camera.PhotoImageListener
import app.camera.YuvImageListener
import app.collage.RgbColor
import app.collage.SelectionMode
import app.collage.StarCollagePaletteAnalysis
import app.image.NativeBridgeHandler
import app.palette.PaletteExtractor
import app.postcard.CollageUtils
import app.postcard.PostcardTextUtils
import app.postcard.QuoteEditorDialog
import app.prefs.SharedPrefsCache
import app.util.ThreadPools
import app.view.bridge.BridgeView
import app.vision.SessionState
import backend.BackendServer
import codec.EnvelopeCodec
import animal.collage.snapshot.CreativeEffectId
import animal.collage.snapshot.PostcardSnapshotV1
import io.flutter.embedding.engine.FlutterJNI
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pelnerex.gallery.PelneRexAnalyticsValues
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.PreparedMaterial
import pelnerex.gallery.PreparedSelection
import pelnerex.gallery.PreparedSelectionCache

/**
 * The camera home's creative overlay and the Flutter pages and its effects' own behaviour, with a
 * camera added and the Dart side's messages handed to the Flutter engine stand-in as Dart would send them.
 */
@RunWith(RobolectricTestRunner::class)
class CreativeOverlayJobsTest {
    /**
     * A getter rather than a stored value, so every use reads the application of the current
     * Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The cache is process-wide and outlives each test, so it is emptied before the runtime
        // and host keys are written.
        SharedPrefsCache.cache.clear()
        SharedPrefsCache.putString("ai.lm.magic", "runtime_environment", "dev")
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
        serveAnimalMemes()
    }

    /**
     * Runs after every test, pass or fail, so a backend server left running by one test can't
     * answer the next.
     */
    @After
    fun stop() = BackendServer.stop()

    /**
     * Polls done until it returns true and fails with the description once 10 s of wall-clock time
     * have passed. With idle, each pass first runs main-looper tasks due within 50 ms so posted
     * callbacks can make progress; callers that must keep main-thread work from running pass idle
     * = false.
     */
    private fun await(what: String, idle: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // The semicolon ends the if, so the 20 ms sleep runs on every pass and gives
            // background threads time whether or not the looper was idled.
            if (idle) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(20)
        }
    }

    /**
     * Kept so a test can take the activity through later lifecycle steps, as the first test does
     * with destroy.
     */
    private lateinit var home: ActivityController<CameraCaptureActivity>

    /** The camera home with a back camera granted and its preview running; the overlay's engine then starts. */
    private fun cameraHome(): CameraCaptureActivity {
        // The permission and a back-facing camera with id 0 are both in place before setup() runs
        // the activity through its start-up lifecycle.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK))
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning.
        home = Robolectric.buildActivity(CameraCaptureActivity::class.java, Intent(app, CameraCaptureActivity::class.java)).setup()
        val camera = home.get()
        // The system hands the preview and the mode's LUT view their surfaces, as on a device.
        for (view in listOf(camera.previewTexture, camera.lutPreviewView)) {
            // Each view gets its own 1080 x 1440 surface, and the listener the activity installed
            // is called directly; the !! fails the test if no listener was set.
            val surface = SurfaceTexture(false)
            view.setSurfaceTexture(surface)
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1440)
        }
        // The engine-dependent tests read overlayController.engine, so this returns only once the
        // overlay session exists.
        await("the overlay's engine starts with the preview") { camera.overlayController?.session != null }
        return camera
    }

    /** The Dart side sends a message on a channel through the engine; returns the host's answer. */
    private fun FlutterJNI.fromDart(channel: String, message: ByteBuffer): ByteBuffer? {
        var answer: ByteBuffer? = null
        handlePlatformMessage(channel, message) { answer = it }
        ShadowLooper.idleMainLooper()
        return answer
    }

    /**
     * Encodes the arguments as one list with the pigeon codec, sends it on that method's channel
     * and returns element 0 of the decoded reply, where pigeon puts a successful call's result;
     * hostApi("handshake", request) thus yields the BridgeHandshakeResponse.
     */
    private fun FlutterJNI.hostApi(method: String, vararg args: Any): Any? = (AppHostApiV2Setup.codec.decode(
        fromDart("dev.flutter.pigeon.lumaq4_flutter.AppHostApiV2.$method", AppHostApiV2Setup.codec.encode(args.toList()))) as List<*>)[0]

    @Test
    fun theEntryBarOpensTheOverlayWhoseEffectsShowOverThePreviewAndWhoseAnimalOpensTheGallery() {
        val camera = cameraHome()
        val overlay = camera.overlayController
        val dart = overlay.engine!!.flutterJni
        // The ready call comes before the entry-bar click, so the overlay already counts as ready
        // when it is asked to show.
        dart.fromDart("lumaq/camera_creative_overlay", EnvelopeCodec.INSTANCE.encodeMessageCall(NativeBridgeHandler("ready", null, 17)))
        assertTrue(overlay.isReady)
        camera.findViewById<View>(R.id.btn_camera_creative)!!.performClick()
        // Each message is decoded from a duplicate() so reading it leaves the original buffer's
        // position alone and the same message can be decoded again on the next call.
        fun shows() = dart.messagesToDart.filter { it.channel == "lumaq/camera_creative_overlay" &&
            EnvelopeCodec.INSTANCE.decodeMessageCall(it.message.duplicate()).primary == "show" }
        await("the overlay asks Dart to show") { shows().isNotEmpty() }
        // Before Dart answers, the container is already opaque and unshifted; only the clip
        // bounds, checked below, still hold it to its strip.
        assertEquals(1f, overlay.container.alpha)
        assertEquals(0f, overlay.container.translationX)
        // single() requires exactly one show request; replying with an encoded success lets the
        // overlay finish opening.
        shows().single().reply(EnvelopeCodec.INSTANCE.encodeSuccess(null))
        await("the overlay opens out of its strip") { overlay.isShown && overlay.container.clipBounds == null }
        assertEquals(1f, overlay.flutterView!!.alpha)

        // After each choice all three ids are checked, so every overlay effect must show its own
        // view and leave the other two GONE; a failure names the effect and the view.
        val overlays = mapOf(CameraCreativeEffectV4.STAR_COLLAGE to R.id.star_collage_overlay,
            CameraCreativeEffectV4.RETRO_SPARKLE to R.id.retro_sparkle_overlay, CameraCreativeEffectV4.POSTCARD to R.id.postcard_overlay)
        for ((effect, shown) in overlays) {
            dart.choose(effect)
            for (id in overlays.values) {
                assertEquals("$effect: ${camera.resources.getResourceEntryName(id)}", if (id == shown) View.VISIBLE else View.GONE,
                    camera.findViewById<View>(id)!!.visibility)
            }
        }
        // The animal effect has no overlay view of its own: choosing it activates the creative
        // strategy, installs it on the manager and starts the gallery activity for a result.
        dart.choose(CameraCreativeEffectV4.ANIMAL)
        assertTrue(camera.creativeStrategy.active && camera.creativeManager.strategy === camera.creativeStrategy)
        assertEquals(PelneRexGalleryActivity::class.java.name, shadowOf(camera).nextStartedActivityForResult.intent.component!!.className)
        // Closing the camera home tears the overlay down: its engine is gone from the cache the Flutter pages read.
        home.destroy()
        assertNull(overlay.engine)
        assertNull(a3.l_2.c.a["lumaq4_flutter_engine"])
    }

    @Test
    fun aShotWithThePostcardOnFreezesItIntoTheDerivedImageBeforeTheSave() {
        val camera = cameraHome()
        val controller = camera.cameraController
        // The first session must be up, so the postcard's restart shows as a later configure that
        // adds the YUV reader.
        await("the preview session starts") { controller.sessionConfigured && camera.previewActive }
        camera.overlayController.engine!!.flutterJni.choose(CameraCreativeEffectV4.POSTCARD)
        // The postcard turns on analysis frames: the camera reopens its session with the YUV output; the shot comes after.
        await("the session restarts with the analysis output") { controller.sessionConfigured && controller.yuvReader != null }
        // The click runs the shutter path on the main thread, and idling runs its posted work so
        // the snapshot is set before it is read.
        camera.findViewById<View>(R.id.shutter_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        // The shutter froze the postcard: its snapshot (the quote on screen) goes with the capture.
        val frozen = camera.captureSnapshot!!
        assertEquals(CreativeEffectId.POSTCARD, frozen.creativeType)
        assertEquals(camera.postcardOverlay.quote, (frozen.snapshot as PostcardSnapshotV1).quote)
        // The still capture counts as submitted once the JPEG reader's private listener field
        // holds a PhotoImageListener, so it is read reflectively.
        await("a still capture is submitted") { ReflectionHelpers.getField<Any?>(controller.jpegReader, "mListener") is PhotoImageListener }
        // Calling the listener's callback directly hands over a JPEG as the camera would, which
        // starts the save.
        ReflectionHelpers.getField<PhotoImageListener>(controller.jpegReader, "mListener").callback.onJpegAvailable(jpeg())
        await("the save step ends the capture") { !camera.captureInFlight.get() && ShadowToast.getLatestToast() != null }
        // The save renders the postcard into the derived image, then stops at the record store (its hidden names).
        val logs = ShadowLog.getLogsForTag("CameraCaptureActivity").map { it.msg }
        assertTrue(logs.contains("saveCapture: derived image rendered, effect=postcard"))
        // Both entries must be logged: the render success, then a failure whose message continues
        // on following lines.
        assertTrue(logs.any { it.startsWith("saveCapture: failed\n") })
    }

    @Test
    fun eachAnalysisEffectChoiceRestartsThePreviewAndAShotTappedDuringTheRebuildIsTakenAfterIt() {
        val camera = cameraHome()
        val controller = camera.cameraController
        // Counts this tag's log entries that start with the prefix; the test compares counts
        // against baselines, since start-up logs its own entries.
        fun logged(start: String) = ShadowLog.getLogsForTag("CameraManagerHelper").count { it.msg.startsWith(start) }
        // Restarts are counted once the start-up settles with the LUT view's camera input in the session.
        await("the preview session starts with the LUT view's camera input") {
            // Settled means the preview output exists, the session is configured, preview is
            // active, no open is running, and the latest createCaptureSession entry names that
            // output's generation, so counting starts from a session that already has the LUT
            // input.
            val input = controller.getPreviewOutput()
            input != null && controller.sessionConfigured && camera.previewActive && !controller.openInProgress.get() && ShadowLog.getLogsForTag(
                "CameraManagerHelper").last { it.msg.startsWith("createCameraPreviewSession: createCaptureSession") }.msg.contains("directPreviewGeneration=${input.generation},")
        }
        // Baselines taken after settling, so only restarts caused by the three choices below are
        // counted.
        val started = logged("restartPreviewAsync: accepted")
        val coalesced = logged("restartPreviewAsync: coalesce")
        val dart = camera.overlayController.engine!!.flutterJni
        // A slow camera: its lifecycle worker is held, so the last choice's restart is still rebuilding at the tap.
        val slowCamera = CountDownLatch(1)
        // The postcard turns analysis frames on, no effect turns them off, the postcard on again: each restarts the preview.
        for ((n, effect) in listOf(CameraCreativeEffectV4.POSTCARD, CameraCreativeEffectV4.NONE, CameraCreativeEffectV4.POSTCARD).withIndex()) {
            // Each later choice waits for the previous restart to finish, so no two restarts
            // overlap.
            if (n > 0) await("restart $n ends") { !controller.openInProgress.get() && controller.sessionConfigured }
            // On the third choice a task that blocks on the latch is queued on the
            // camera.lifecycle.release pool first, so that restart can't finish until countDown.
            if (n == 2) ThreadPools.executeNamed("camera.lifecycle.release") { slowCamera.await() }
            dart.choose(effect)
            // Each choice adds exactly one accepted restart: with n from 0, the count reaches
            // started + 1, then + 2, then + 3.
            assertEquals(started + n + 1, logged("restartPreviewAsync: accepted"))
        }
        // None of the three restarts was merged into another.
        assertEquals(coalesced, logged("restartPreviewAsync: coalesce"))
        camera.findViewById<View>(R.id.shutter_button)!!.performClick()
        // The tap arrives while the rebuild is held, so the shot is queued rather than taken.
        assertTrue(camera.hasPendingCapture)
        // Releasing the latch lets the rebuild finish, after which the queued shot goes out.
        slowCamera.countDown()
        await("the queued shot is submitted once the session is back") {
            controller.jpegReader?.let { ReflectionHelpers.getField<Any?>(it, "mListener") } is PhotoImageListener
        }
        // Exactly one takePicture is logged, so the queued tap is taken once, neither dropped nor
        // repeated.
        assertEquals(1, logged("takePicture: camera="))
    }

    @Test
    fun aRouteFromDartOpensAFlutterPageThatLeavesLoadingWhenDrawnAndClosesOnRequest() {
        val engine = cameraHome().overlayController.engine!!
        val dart = engine.flutterJni
        // The session id returned by the handshake tags every later host call in this test.
        val session = (dart.hostApi("handshake", BridgeHandshakeRequest(2, 2, "1.5.9", "lumaq4_flutter",
            listOf("app.route.v2", "app.ready.v2", "app.close.v2"))) as BridgeHandshakeResponse).sessionId
        // Dart reports ready before any route; the host must accept the report.
        assertTrue((dart.hostApi("reportFlutterReady", FlutterReadyEvent(session, 2, "lumaq4_flutter")) as app.camera2.HostOperationResult).accepted)
        val codec = AppHostApiV2Setup.codec
        // The route request goes on its own channel with the same codec; element 0 of the decoded
        // reply is the acknowledgement.
        val ack = codec.decode(dart.fromDart("app.route.v2", codec.encode(listOf(FlutterRouteRequest("/album", emptyMap(), "route-1"))))) as List<*>
        assertTrue((ack[0] as FlutterRouteAck).accepted)
        // An accepted route starts the Flutter container activity, which is then built from that
        // same intent.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(LumaQFlutterActivity::class.java.name, opened.component!!.className)
        val pageController = Robolectric.buildActivity(LumaQFlutterActivity::class.java, opened).setup()
        val page = pageController.get()
        // The content root's first child must be a BridgeView holding the overlay's own engine, so
        // the page shows on that engine.
        val flutterView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? BridgeView
        assertSame(engine, flutterView?.engine)
        // Until Dart reports the page drawn, the loading text and the overlay stay up.
        assertEquals(app.getString(R.string.flutter_container_loading), page.message.text.toString())
        assertEquals(View.VISIBLE, page.overlay.visibility)
        // The page-ready event for route-1 hides the overlay by the time hostApi's looper idle
        // returns.
        dart.hostApi("reportFlutterPageReady", FlutterPageReadyEvent(session, "route-1", "/album"))
        assertEquals(View.GONE, page.overlay.visibility)
        // The close request finishes the page; destroying it must then leave the view without an
        // engine.
        dart.hostApi("requestFlutterContainerClose", FlutterCloseRequest(session, "route-1", "done"))
        assertTrue(page.isFinishing)
        pageController.destroy()
        assertNull(flutterView!!.engine)
    }

    /** Opens the creative overlay from the camera home's entry bar (Dart ready, then its answer to show); returns Dart. */
    private fun overlayOpen(camera: CameraCaptureActivity): FlutterJNI {
        val dart = camera.overlayController.engine!!.flutterJni
        dart.fromDart("lumaq/camera_creative_overlay", EnvelopeCodec.INSTANCE.encodeMessageCall(NativeBridgeHandler("ready", null, 17)))
        camera.findViewById<View>(R.id.btn_camera_creative)!!.performClick()
        // The latest message on the overlay channel is answered with success, which lets the
        // overlay finish opening.
        await("the overlay asks Dart to show") { dart.messagesToDart.any { it.channel == "lumaq/camera_creative_overlay" } }
        dart.messagesToDart.last { it.channel == "lumaq/camera_creative_overlay" }.reply(EnvelopeCodec.INSTANCE.encodeSuccess(null))
        return dart
    }

    /**
     * Encodes an applyIntent call whose intent id is "pick-" plus the effect's raw value and
     * returns the host's encoded reply, which the tests ignore.
     */
    private fun FlutterJNI.choose(effect: CameraCreativeEffectV4) = fromDart("dev.flutter.pigeon.lumaq4_flutter.CameraCreativeHostApiV4.applyIntent",
        CameraCreativeV4HostSetup.codec.encode(listOf(CameraCreativeIntentV4("pick-${effect.raw}", effect))))

    /** A finger's tap at ([x], [y]) on the camera preview. */
    private fun CameraCaptureActivity.tap(x: Float, y: Float) {
        // Down and up share the down time and are 50 ms apart, a short tap at one point; posted
        // work then runs so the tap's effects are visible.
        val down = SystemClock.uptimeMillis()
        for ((action, time) in listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 50)) {
            previewContainer.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0))
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Renders the view at its current size into a new ARGB bitmap so pixels can be read;
     * createBitmap throws if the view has no width or height yet.
     */
    private fun View.drawn(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePostcardsQuoteBlockTakesItsPaletteUntilTheEffectIsLeft() {
        val camera = cameraHome()
        val dart = overlayOpen(camera)
        dart.choose(CameraCreativeEffectV4.POSTCARD)
        val postcard = camera.postcardOverlay
        await("the postcard's palette colours its quote block") {
            val block = postcard.geometryOrNull()
            // The pixel two in from the block's top-left corner must equal the first default
            // palette colour, which appears only once the palette reaches the block.
            block != null && postcard.drawn().getPixel(block.blockLeft.toInt() + 2, block.blockTop.toInt() + 2) == PaletteExtractor.DEFAULT_PALETTE[0]
        }
        // Leaving the postcard for another effect must turn the collage off.
        dart.choose(CameraCreativeEffectV4.RETRO_SPARKLE)
        assertFalse(camera.isCollageActive)
    }

    /** A grey camera frame taken at [time] ns, its planes tightly packed (Robolectric's ImageReader makes none). */
    private class GreyFrame(private val time: Long) : Image() {
        /**
         * Image checks this field before serving some calls, so it is set for the frame to count
         * as open.
         */
        init { mIsImageValid = true }
        private fun plane(width: Int, height: Int) = object : Plane() {
            override fun getRowStride() = width
            override fun getPixelStride() = 1
            // Every byte is 128, mid-range for luma and chroma alike, so the frame is neutral
            // grey; flip() rewinds the buffer for reading.
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(width * height).also { while (it.hasRemaining()) it.put(128.toByte()); it.flip() }
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * The luma plane is 64 x 48 and each chroma plane half that each way, 32 x 24, matching
         * YUV_420_888 sampling; row stride equals width, so rows have no padding.
         */
        override fun getPlanes(): Array<Plane> = arrayOf(plane(64, 48), plane(32, 24), plane(32, 24))
        /**
         * Nothing to release: every getBuffer call makes a fresh buffer.
         */
        override fun close() {}
    }

    @Test
    fun eachAnalysisFramePastTheThrottleIsCopiedAndHandedToThePalette() {
        val camera = cameraHome()
        val controller = camera.cameraController
        overlayOpen(camera).choose(CameraCreativeEffectV4.POSTCARD)
        val collage = camera.collageController
        // The collage must have taken a first sample before frames are fed, so each pass can watch
        // the sample change.
        await("the session restarts with the analysis output") { controller.sessionConfigured && controller.yuvReader != null && collage.lastSample != null }
        // Frames 150 ms apart go in as the YUV reader's listener hands them on, with its own numbers.
        val listener = ReflectionHelpers.getField<YuvImageListener>(controller.yuvReader, "mListener")
        for (frame in 1..3) {
            val before = collage.lastSample
            // The listener's token, retain flag, request time and sequence are passed unchanged so
            // the copy matches the current session; timestamps 150, 300 and 450 ms are spaced for
            // the throttle to let each through.
            assertTrue("frame $frame is taken", controller.scheduleRealtimePreviewCopy(GreyFrame(frame * 150_000_000L), controller.yuvReader,
                listener.sessionToken, listener.retainYuv, listener.requestNanos, listener.sequence))
            // The palette task takes the copy (a grey frame gives the default cards) and the copy lets the next frame in.
            await("frame $frame reaches the palette") {
                // A frame is done when the sample changed, the copy flag is clear and the collage
                // is not in flight under its lock; only then is the next frame offered.
                collage.lastSample !== before && !controller.previewCopyInFlight.get() && synchronized(collage.lock) { !collage.inFlight }
            }
        }
    }

    @Test
    fun eachRetroSparkleFramePastTheThrottleReachesItsFacePipeline() = retroSparkleChosenFirst(lut = true)

    @Test
    fun withTheRealtimeLutPreviewOffTheRetroSparkleChosenFirstGetsItsFramesToo() = retroSparkleChosenFirst(lut = false)

    /** The retro sparkle chosen with no effect before it, the realtime LUT preview ([lut], the Magic menu's toggle) on or off. */
    private fun retroSparkleChosenFirst(lut: Boolean) {
        // Written before cameraHome because the setting is read at start-up.
        SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", lut)
        val camera = cameraHome()
        SharedPrefsCache.putBoolean("ai.lm.cam_view", "realtime_preview_lut_enabled", true) // read at start; the cache outlives the test
        val controller = camera.cameraController
        val pipeline = camera.previewPipeline
        fun settled() = controller.sessionConfigured && !controller.openInProgress.get()
        val dart = overlayOpen(camera)
        // Before the choice the YUV output must be off, so the one restart expected next is caused
        // by the retro sparkle.
        await("the preview session starts without the YUV output") { settled() && camera.previewActive && !controller.yuvOutputConfigured }
        // The pipeline's thread is held at each step, so a frame handed to it is seen queued before processFrame runs.
        fun holdPipeline() = CountDownLatch(1).also { ThreadPools.executeNamed("camera.creative.vision") { it.await() } }
        var hold = holdPipeline()
        // Baseline lifecycle generation; the choice must raise it by exactly one.
        val before = controller.lifecycleGeneration.get()
        // Its face pipeline asks for YUV frames: the preview restarts once with the YUV reader and settles.
        dart.choose(CameraCreativeEffectV4.RETRO_SPARKLE)
        await("the preview restarts with the YUV reader") { settled() && controller.yuvOutputConfigured && controller.yuvReader != null }
        assertEquals(before + 1, controller.lifecycleGeneration.get())
        // Frames go in as the session's YUV reader's listener hands them on, with its own numbers.
        val listener = ReflectionHelpers.getField<YuvImageListener>(controller.yuvReader, "mListener")
        for (frame in 1..3) {
            assertTrue("frame $frame is taken", controller.scheduleRealtimePreviewCopy(GreyFrame(frame * 150_000_000L), controller.yuvReader,
                listener.sessionToken, listener.retainYuv, listener.requestNanos, listener.sequence))
            // The main looper stays idle: from there the detector's failed prepare (no models) detaches the pool.
            await("frame $frame is handed to the pipeline", idle = false) { pipeline.stopRequested.get() && !controller.previewCopyInFlight.get() }
            // Some queued slot must carry scale factor 3 and the pipeline's generation as its
            // exposure value, showing this frame reached the queue.
            assertTrue(pipeline.frameQueue.slots.any { it.scaleFactor == 3 && it.exposureNs == pipeline.generation })
            // Releasing the hold lets processFrame run, and a new hold is queued at once so the
            // next frame again waits in the queue.
            hold.countDown()
            hold = holdPipeline()
            await("processFrame runs for frame $frame", idle = false) { !pipeline.stopRequested.get() }
        }
        hold.countDown()
        // No landmarker is left after the frames.
        assertNull(pipeline.landmarker)
        dart.choose(CameraCreativeEffectV4.NONE)
        // Choosing no effect clears the camera's vision output.
        assertNull(controller.creativeVisionOutput)
        // Chosen again, it keeps the session with the reader: no restart loop.
        dart.choose(CameraCreativeEffectV4.RETRO_SPARKLE)
        // A full second of main-looper time gives any further restart the chance to happen; the
        // generation must still be before + 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(before + 1, controller.lifecycleGeneration.get())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theStarCollageTracksHandsAndItsBandShowsTheActiveThemeWhichABandTapMovesOn() {
        val camera = cameraHome()
        val dart = overlayOpen(camera)
        dart.choose(CameraCreativeEffectV4.STAR_COLLAGE)
        // Its hint shows as it starts and hides 3 s later.
        assertTrue(camera.starCollageOverlay.hintVisible)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(camera.starCollageOverlay.hintVisible)
        val tracker = camera.visionTracker
        // Choosing the star collage starts the tracker with tracking on.
        assertTrue(tracker.started && tracker.tracking)
        // Its tracking is prepared and stops there: the hand and face models (models/star_collage_vision/) aren't here.
        await("the tracking is prepared") { ReflectionHelpers.getField<SessionState>(tracker.vision, "state") == SessionState.FAILED }

        // A theme with cards, as BitmapProcessTask hands it on from OpenCV's analysis (which doesn't load here).
        val collage = camera.collageController
        // Red gets 0.5, blue 0.3 and green 0.2; the checks below expect red active first and blue
        // after one band tap.
        val proportions = DoubleArray(RgbColor.entries.size).also { it[RgbColor.RED.ordinal] = 0.5; it[RgbColor.BLUE.ordinal] = 0.3; it[RgbColor.GREEN.ordinal] = 0.2 }
        // The analysis runs on the collage's own executor and get() waits for it; the result
        // carries the generation read under the lock, so it belongs to the current run.
        collage.executor.submit {
            val theme = collage.regionTracker.analyze(StarCollagePaletteAnalysis(IntArray(proportions.size), proportions, emptyList()), 1.0)!!
            collage.onSubjectResult(theme, synchronized(collage.lock) { collage.generation })
        }.get()
        val overlay = camera.starCollageOverlay
        fun band() = overlay.drawn().getPixel(2, 2)
        // The band colour is the LAB colour at lightness 60 whose a and b are the theme's cb and
        // cr each less 128.
        fun colour(theme: RgbColor) = ColorUtils.LABToColor(60.0, theme.cb - 128.0, theme.cr - 128.0)
        await("the band takes the active theme's colour") { band() == colour(RgbColor.RED) }
        // The tap point is the overlay's horizontal centre, 10 px below its top on screen, inside
        // the band.
        val at = IntArray(2).also { overlay.getLocationOnScreen(it) }
        camera.tap(at[0] + overlay.width / 2f, at[1] + 10f)
        await("a band tap moves to the next card") { band() == colour(RgbColor.BLUE) }
        // A band tap switches theme selection to manual.
        assertEquals(SelectionMode.MANUAL, collage.regionTracker.themeController.selectionMode)

        dart.choose(CameraCreativeEffectV4.RETRO_SPARKLE)
        // Leaving the star collage stops the tracker and its tracking.
        assertFalse(tracker.started || tracker.tracking)
    }

    /** Where the first line of the postcard's quote is drawn. */
    private fun quoteLine(postcard: PostcardOverlayView): PointF {
        val layout = postcard.geometryOrNull()!!
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The paint is styled with scale width / 360 and the postcard font, so measured lines
        // match the drawn ones; a 720-wide view gives scale 2.
        PostcardTextUtils.applyTextStyle(paint, postcard.width.toFloat(), postcard.width / 360f, CollageUtils.loadPostcardFont(postcard.context))
        val lines = mutableListOf<PointF>()
        // For each wrapped line, x is the centred line's left edge plus its ink bounds' centre and
        // y the baseline plus the ink centre, so the point falls on the glyphs rather than on the
        // baseline.
        PostcardTextUtils.drawWrappedText(postcard.quote, layout.textCenterY, layout.textMaxWidth, paint) { line, y ->
            val ink = Rect().also { paint.getTextBounds(line, 0, line.length, it) }
            lines += PointF(layout.textCenterX - paint.measureText(line) / 2 + ink.exactCenterX(), y + ink.exactCenterY())
        }
        // Only the first line is needed for the tap; first() throws if no line was drawn.
        return lines.first()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTapOnThePostcardsQuoteOpensItsEditorWhoseSaveAndRandomChangeTheQuote() {
        val camera = cameraHome()
        overlayOpen(camera).choose(CameraCreativeEffectV4.POSTCARD)
        val postcard = camera.postcardOverlay
        fun edit(): QuoteEditorDialog {
            val at = quoteLine(postcard)
            camera.tap(at.x, at.y)
            // The cast fails the test if the latest dialog is not the quote editor.
            return ShadowDialog.getLatestDialog() as QuoteEditorDialog
        }
        var editor = edit()
        assertTrue(editor.isShowing)
        editor.inputField.setText("Hello there")
        // Buttons are found by tag in the dialog's decor view; save writes the typed text as the
        // quote.
        editor.window!!.decorView.findViewWithTag<View>("postcard.quote.editor.save").performClick()
        assertEquals("Hello there", postcard.quote)
        editor = edit()
        editor.window!!.decorView.findViewWithTag<View>("postcard.quote.editor.random").performClick()
        // Random closes the editor and sets a quote taken from the postcard's list.
        assertFalse(editor.isShowing)
        assertTrue(postcard.quote in postcard.quotes)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedAnimalMaterialShowsOverThePreviewAndIsKeptForTheShot() {
        val camera = cameraHome()
        overlayOpen(camera).choose(CameraCreativeEffectV4.ANIMAL)
        val picker = shadowOf(camera).nextStartedActivityForResult
        // The gallery's result as it hands a prepared material back (its own pick stops at the record store here).
        val selection = PreparedSelection(PelneRexIdentity("animal_meme", "cats", "naps", "cat_1"), "1", 1,
            PreparedMaterial(jpeg(), "cat_1_sha", 8, 6), emptyList(), PelneRexAnalyticsValues("cat_1", "cats", "naps", 0))
        // The result intent carries only the key "picked", under which the selection was first put
        // in the cache.
        PreparedSelectionCache.selections["picked"] = selection
        shadowOf(camera).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("animal_meme_selection_token", "picked"))
        val overlay = camera.animalCoPreviewOverlayView
        assertEquals(View.VISIBLE, overlay.visibility)
        // The overlay's bitmap width must be 8, the width given to the prepared material.
        assertEquals(8, overlay.bitmap!!.width)
        // The very same selection object is kept as the strategy's freeze result for the shot.
        assertSame(selection, camera.creativeStrategy.freezeResult)
    }
}
