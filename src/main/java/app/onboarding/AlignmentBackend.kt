/*
 * Runs four sets of routines that share only this class. The Flutter host contract (handshake,
 * diagnostics, ready signal, page requests) checks sessions and contract version 2 against
 * EngineBridge state and posts follow-up work to the main thread. alignFrames registers a burst of
 * linear RGB frames to the first one with ORB features, a homography and a perspective warp, using
 * the companion's image helpers. The companion also chooses a lens and zoom decision from a
 * ZoomRequest, finds native library entries inside the installed APKs, and builds and handles push
 * notification intents, with a notification id counter held in PushConstants.
 */
package app.onboarding

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import android.Manifest
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import app.analytics.RelightMaterialQnnRunner
import app.camera.FocalLengthRecord
import app.camera.RawZoomCaptureRoute
import app.camera.creative.EngineBridge
import app.camera.creative.FlutterReportSpecs
import app.camera.creative.ReportAction
import app.camera.creative.SpringValue
import app.camera2.AppBootstrapSnapshot
import app.camera2.AuthState
import app.camera2.BridgeHandshakeRequest
import app.camera2.BridgeHandshakeResponse
import app.camera2.EncoderRefs
import app.camera2.FlutterDiagnosticEvent
import app.camera2.FlutterReadyEvent
import app.camera2.FlutterRouteAck
import app.camera2.FlutterRouteRequest
import app.camera2.HostOperationResult
import app.camera2.ProcessorRefs
import app.camera2.ThemeMode
import app.codec.LinearRawBitmap
import app.devicemodel.RelightSyncHelper
import app.image.NativeBridgeHandler
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.lumaq.support.LumaUtils
import app.multiframe.AlignedFrameSet
import app.multiframe.AlignmentStatus
import app.multiframe.FeatureMat
import codec.ResultCallback
import app.relight.debug.AccountActionCallback
import app.relight.debug.CameraApiClients
import app.util.Logger
import animal.collage.snapshot.CaptureOrientation
import animal.collage.snapshot.SnapshotValidationException
import bridge.BinaryReply
import channels.Messenger
import codec.BinaryMessageHandler
import codec.EnvelopeCodec
import codec.MethodCallHandler
import codec.StringCodec
import diagnostics.Tracer
import pushconfig.PushConstants
import pushdata.PushMessage
import pushdata.PushNotificationData
import zoom.CropState
import zoom.SettingsEntry
import zoom.ZoomRequest
import com.aliyun.ams.emas.push.MsgService
import com.aliyun.ams.emas.push.NotificationActivity
import com.taobao.accs.dispatch.IntentDispatch
import com.taobao.accs.utl.ALog
import com.taobao.accs.utl.JsonUtility
import com.taobao.agoo.TaobaoRegister
import org.json.JSONException
import org.json.JSONObject
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.DMatch
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Multi-frame alignment, push notification and Flutter bridge helpers.
 */
class AlignmentBackend(val variant: Int) : BinaryMessageHandler, ProcessorRefs, EncoderRefs, MethodCallHandler {

    /**
     * The owner argument is ignored; only variant is stored.
     */
    constructor(owner: Any?, variant: Int) : this(variant)

    /**
     * Builds variant 19 and wires a RelightSyncHelper on the "flutter/deferredcomponent" channel
     * with EnvelopeCodec. A fresh variant-18 instance is registered as its callback, so calls
     * arriving there reach the 18 branch of handleCall.
     */
    constructor(textureBridge: Messenger) : this(19) {
        val helper = RelightSyncHelper(textureBridge, "flutter/deferredcomponent", EnvelopeCodec.INSTANCE)

        helper.registerCallback(AlignmentBackend(this, 18))

        RelightSyncHelper.pooledInstance

        HashMap<String, Any>()
    }

    override fun onMessage(buffer: ByteBuffer, reply: BinaryReply) {
        StringCodec.decodeString(buffer)
    }

    /**
     * The outcome depends only on variant and never on the call. 17 and any value other than 18
     * complete with a null success, while 18 leaves the result neither succeeded nor failed.
     */
    override fun handleCall(call: NativeBridgeHandler, result: ResultCallback) {
        when (variant) {
            17 -> result.onSuccess(null)
            18 -> {}
            else -> {
                result.onSuccess(null)
            }
        }
    }

    /**
     * Returns the shared AssetSource and creates it at most once. The unlocked read is the fast
     * path, and the second read inside synchronized(AssetSource) stops two threads that both saw
     * null from each building an instance. Only the application context goes into the new
     * instance, not the activity passed in.
     */
    internal fun getInstance(context: LumaQOnboardingImmersiveActivity): AssetSource {
        val current = AssetSource.instance
        return if (current != null) current
        else synchronized(AssetSource) {
            val again = AssetSource.instance
            if (again != null) again
            else {
                val appContext = context.applicationContext
                val newInstance =
                    AssetSource(ConfigRepository(AssetSource(appContext)))
                AssetSource.instance = newInstance
                newInstance
            }
        }
    }

    /**
     * The language comes from the per-app locales when any are set, otherwise from the adjusted
     * system default. An empty tag falls back to "en". Theme is always DARK and the album revision is
     * always 0.
     */
    fun getAppSettings(): AppBootstrapSnapshot {
        // Per-app locales set through AppCompatDelegate take priority. Either list can yield a
        // null first entry, which the safe call below turns into an empty tag and then "en".
        val locales = AppCompatDelegate.getApplicationLocales()
        val language =
            if (locales.isEmpty) LocaleListCompat.getAdjustedDefault().get(0) else locales.get(0)
        val tag = language?.toLanguageTag().orEmpty().ifEmpty { "en" }
        val authState =
            if (CameraApiClients.isLoggedIn()) AuthState.AUTHENTICATED else AuthState.GUEST
        return AppBootstrapSnapshot(
            localeTag = tag,
            themeMode = ThemeMode.DARK,
            authState = authState,
            albumRevision = 0L
        )
    }

    /**
     * Returns the AES key stored in the Android keystore under a fixed alias and generates it on
     * first use. Holding AccountActionCallback.LOCK serializes the check-then-create, so two
     * callers cannot both find no key and each generate one.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getOrCreateSessionKey(): SecretKey {
        synchronized(AccountActionCallback.LOCK) {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = "lumaq.account.session.aes_gcm.v1"
            // getKey with a null password returns null when the alias is absent, which leads to
            // generation. An entry of another kind reaches the else branch and throws instead of
            // being replaced.
            val existing = keyStore.getKey(alias, null)
            return when (existing) {
                is SecretKey -> existing
                null -> {
                    val generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore"
                    )
                    // The key is 256-bit and GCM-only with no padding. Because randomized
                    // encryption is required, encryption must let the cipher choose the IV, and
                    // that IV must be kept for decryption.
                    val spec = KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                    // generateKey both creates the key and stores it under the alias, so the next
                    // call finds it through getKey.
                    generator.init(spec)
                    generator.generateKey()
                }

                else -> throw GeneralSecurityException("Account session key alias has an invalid type")
            }
        }
    }

    /**
     * The request is accepted only when version 2 lies inside [minimumContractVersion,
     * maximumContractVersion]. For example, min 1 with max 3 is accepted, while min 3 or max 1 is
     * rejected. A rejection posts a main-thread task and answers with version 0, an empty session
     * id and no capabilities. An acceptance issues a random session id and echoes only the
     * requested capabilities found in EngineBridge.supportedChannels.
     */
    fun handshake(request: BridgeHandshakeRequest): BridgeHandshakeResponse {
        val channels = EngineBridge.supportedChannels
        if (request.minimumContractVersion > 2L || request.maximumContractVersion < 2L) {
            EngineBridge.runOnMain(androidx.compose.runtime.tooling.DispatchSupplier(6))
            return BridgeHandshakeResponse(
                0L,
                "1.5.9",
                "android",
                "1.5.9+83",
                "",
                emptyList()
            )
        } else {
            val makeId = UUID.randomUUID().toString()

            val acceptedCapabilities = ArrayList<Any>()
            // Each requested capability is cast to String, so a non-string entry throws
            // ClassCastException. The accepted list keeps the request's order and any repeats it
            // contains.
            for (capability in request.requestedCapabilities) {
                if (EngineBridge.supportedChannels.contains(capability as String)) {
                    acceptedCapabilities.add(capability)
                }
            }

            val sessionId = makeId
            // Session setup is posted to the main thread while the id is returned right away, so
            // the caller may hold the response before the session is registered in EngineBridge.
            EngineBridge.runOnMain {
                androidx.compose.runtime.changelist.b_2(sessionId, 3, acceptedCapabilities, request)()
            }

            return BridgeHandshakeResponse(
                2L,
                "1.5.9",
                "android",
                "1.5.9+83",
                sessionId,
                acceptedCapabilities
            )
        }
    }

    /**
     * Checks and records a diagnostic sent from the Dart side. The session must be active and the
     * name must be 1 to 64 characters matching namePattern. The level must be a known severity or
     * "warn", and the code must be empty or at most 64 characters matching tagPattern. Any failure
     * returns invalid_session or invalid_diagnostic with nothing logged. A valid event is traced
     * with a filtered map and logged with truncated fields; a fatal level also posts a main-thread
     * task.
     */
    fun reportFlutterDiagnostic(event: FlutterDiagnosticEvent): HostOperationResult {
        val channels = EngineBridge.supportedChannels

        val sessionId = event.sessionId
        val code = event.code
        val name = event.name
        val traceId = event.traceId
        val rawLevel = event.level

        val isActive = EngineBridge.isActive(sessionId)
        if (!isActive) {
            return EngineBridge.createRequest("invalid_session")
        }

        var namePayload: Map<String, Any>? = null
        if (name.length in 1..64 && FlutterReportSpecs.namePattern.matches(name)) {
            val loweredLevel = rawLevel.lowercase(Locale.ROOT)
            // "warn" is accepted as an alias of "warning"; anything else must be a known severity.
            val normalizedLevel = if (loweredLevel == "warn") {
                "warning"
            } else if (FlutterReportSpecs.severityLevels.contains(loweredLevel)) {
                loweredLevel
            } else {
                null
            }
            if (normalizedLevel != null &&
                (code.length <= 0 || code.length <= 64 && FlutterReportSpecs.tagPattern.matches(code))
            ) {
                // Only normalized or checked values enter the traced map. The trace id itself
                // stays out; a flag records only whether one of 1 to 64 characters was given.
                namePayload = buildMap<String, Any> {
                    put("event_name", name)
                    put("severity", normalizedLevel)
                    if (code.length > 0) {
                        put("source_code", code)
                    }
                    put(
                        "has_source_trace",
                        traceId.length > 0 && traceId.length <= 64
                    )
                }
            }
        }

        if (namePayload == null) {
            return EngineBridge.createRequest("invalid_diagnostic")
        }

        Tracer.record(
            FlutterReportSpecs.reportEventSpec, ReportAction(
                namePayload,
                0
            )
        )

        // The log line carries the raw level, capped at 16 characters, rather than the normalized
        // one. The other fields are capped at 64, so an oversized trace id is shortened here
        // instead of being rejected.
        val diagMsg = buildString {
            append("event=flutter_diagnostic ")
            append("name=").append(name.take(64))
            append(" level=").append(rawLevel.take(16))
            append(" code=").append(code.take(64))
            append(" traceId=").append(traceId.take(64))
        }

        // Log priority follows the raw level, ignoring case. "WARN" logs at warn even though its
        // traced severity reads "warning", and "fatal" shares the error priority. Levels outside
        // severityLevels never get here, because validation has already returned for them.
        when (rawLevel.lowercase(Locale.ROOT)) {
            "warn", "warning" -> Logger.warn("LumaQFlutter", diagMsg)
            "error", "fatal" -> Logger.error("LumaQFlutter", diagMsg)
            else -> Logger.info("LumaQFlutter", diagMsg)
        }

        // Fatal is the only level that triggers main-thread work beyond tracing and logging.
        if (rawLevel.equals("fatal", ignoreCase = true)) {
            EngineBridge.runOnMain(androidx.compose.runtime.snapshots.f_2(event, 7))
        }

        // The returned id is the caller's traceId unchanged, even when it is empty or longer than
        // the 64 characters logged.
        return HostOperationResult(true, "ok", traceId)
    }

    /**
     * Accepts the ready signal only from an active session reporting exactly contract version 2;
     * the range accepted in handshake does not apply here. The main-thread task is posted before
     * returning. The returned id is a fresh random UUID with no link to the session.
     */
    fun reportFlutterReady(event: FlutterReadyEvent): HostOperationResult {
        val active = EngineBridge.isActive(event.sessionId)
        val versionMatch = event.contractVersion == 2L
        if (!active || !versionMatch) {
            return EngineBridge.createRequest("invalid_session")
        }

        EngineBridge.runOnMain(androidx.compose.runtime.snapshots.f_2(event, 6))

        val makeId = UUID.randomUUID().toString()
        val diagnosticId = makeId

        return HostOperationResult(true, "ok", diagnosticId)
    }

    /**
     * A page the Dart side asks for: it shows its loading view once its container opens, which
     * waits until the engine is ready and no other page is pending.
     */
    fun requestRoute(request: FlutterRouteRequest): FlutterRouteAck {
        // The initial state entry, the enqueue and drainPending run together in one main-thread
        // task, so the queue is drained with this request already in it. The ack is built at once
        // and reports acceptance whether or not the page is opened later.
        EngineBridge.runOnMain {
            EngineBridge.states[request.requestId] = SpringValue.initialState
            (EngineBridge.pendingQueue.items as ArrayDeque<Any?>).add(request)
            EngineBridge.drainPending()
        }
        return FlutterRouteAck(request.requestId, true, "ok", UUID.randomUUID().toString())
    }

    private fun applyFrameConfig(call: NativeBridgeHandler, result: ResultCallback) {
    }

    /**
     * Registers every later frame to frames[0] and returns the reference plus each frame that
     * warped cleanly; an empty list throws at frames[0]. A frame is skipped for any of these: a
     * size mismatch, no ORB descriptors in either image, fewer than 8 matches after the ratio
     * test, a failed homography or fewer than 4 inliers, or a median reprojection error above 5
     * full-resolution pixels. Each skip or success writes alignment_frame_<index>_* entries into
     * the metadata.
     */
    fun alignFrames(frames: ArrayList<LinearRawBitmap>): AlignedFrameSet {
        val reference = frames[0]
        val aligned = ArrayList<LinearRawBitmap>()
        aligned.add(reference)
        val homographies = LinkedHashMap<String, String>()
        // Counts the reference plus each aligned frame. A final value of 1 means no frame aligned
        // and selects the fallback result.
        var frameWeight = 1
        // The reference is converted once and reused for every source frame; only the outer
        // finally releases it.
        val referenceMat = toScaledGrayMat(reference)
        try {
            for (index in frames.indices) {
                if (index == 0) continue
                val source = frames[index]
                val warped =
                    if (source.width != reference.width || source.height != reference.height) {
                        homographies["alignment_frame_${index}_status"] = "size_mismatch"
                        null
                    } else {
                        val sourceMat = toScaledGrayMat(source)
                        try {
                            // A new detector is made for each frame, keeping at most 500 features
                            // over 8 pyramid levels with a 1.2 scale step, and runs on the
                            // downscaled gray images.
                            val orb = ORB.create(500, 1.2f, 8)
                            val referenceDescriptors = Mat()
                            val sourceDescriptors = Mat()
                            val referenceKeypoints = MatOfKeyPoint()
                            val sourceKeypoints = MatOfKeyPoint()
                            val emptyMask = Mat()
                            try {
                                orb.detectAndCompute(
                                    referenceMat.mat,
                                    emptyMask,
                                    referenceKeypoints,
                                    referenceDescriptors
                                )
                                orb.detectAndCompute(
                                    sourceMat.mat,
                                    emptyMask,
                                    sourceKeypoints,
                                    sourceDescriptors
                                )
                                if (referenceDescriptors.empty() || sourceDescriptors.empty()) {
                                    homographies["alignment_frame_${index}_status"] =
                                        "not_enough_features"
                                    null
                                } else {
                                    // Source descriptors are the query side and reference
                                    // descriptors the train side. In each match, queryIdx
                                    // therefore indexes sourceKeypoints and trainIdx indexes
                                    // referenceKeypoints, which is how the two point lists below
                                    // are paired.
                                    val matches =
                                        ratioTestMatches(sourceDescriptors, referenceDescriptors)
                                    if (matches.size < 8) {
                                        homographies["alignment_frame_${index}_status"] =
                                            "not_enough_matches"
                                        homographies["alignment_frame_${index}_matches"] =
                                            matches.size.toString()
                                        null
                                    } else {
                                        // sourcePointList[i] and dstList[i] come from the same
                                        // match, so the pairs stay aligned by index for
                                        // findHomography and for the error check.
                                        val sourcePoints = sourceKeypoints.toArray()
                                        val referencePoints = referenceKeypoints.toArray()
                                        val sourcePointList = ArrayList<Point>(matches.size)
                                        for (match in matches) {
                                            sourcePointList.add(sourcePoints[match.queryIdx].pt)
                                        }
                                        val dstList = ArrayList<Point>(matches.size)
                                        for (match in matches) {
                                            dstList.add(referencePoints[match.trainIdx].pt)
                                        }
                                        val srcPoints = MatOfPoint2f()
                                        val dstPoints = MatOfPoint2f()
                                        srcPoints.fromList(sourcePointList)
                                        dstPoints.fromList(dstList)
                                        val mask = Mat()
                                        // Estimates the map from source to reference in downscaled
                                        // coordinates, with method code 8 and threshold 3.0. The
                                        // mask receives one byte per match, nonzero for each pair
                                        // kept as an inlier.
                                        val homography =
                                            Calib3d.findHomography(srcPoints, dstPoints, 8, 3.0, mask)
                                        try {
                                            // A null homography gives no frame and, unlike the
                                            // other rejections, writes no status entry for this
                                            // index.
                                            if (homography == null) {
                                                null
                                            } else if (homography.empty() || countNonZero(
                                                    mask
                                                ) < 4
                                            ) {
                                                homographies["alignment_frame_${index}_status"] =
                                                    "homography_rejected"
                                                homographies["alignment_frame_${index}_matches"] =
                                                    matches.size.toString()
                                                homographies["alignment_frame_${index}_inliers"] =
                                                    countNonZero(mask).toString()
                                                null
                                            } else {
                                                // The error uses every matched pair, not only the
                                                // inliers. It is in full-resolution pixels because
                                                // the helper divides by the downscale factor. For
                                                // example, a median of 1.2 px on a 0.18-scale image
                                                // becomes about 6.7 px and is rejected.
                                                val medianError =
                                                    medianReprojectionError(
                                                        sourcePointList,
                                                        dstList,
                                                        homography,
                                                        sourceMat.scale
                                                    )
                                                homographies["alignment_frame_${index}_median_error_px"] =
                                                    medianError.toString()
                                                if (medianError > 5.0) {
                                                    homographies["alignment_frame_${index}_status"] =
                                                        "projection_error_rejected"
                                                    homographies["alignment_frame_${index}_matches"] =
                                                        matches.size.toString()
                                                    homographies["alignment_frame_${index}_inliers"] =
                                                        countNonZero(mask).toString()
                                                    null
                                                } else {
                                                    // findHomography ran on downscaled images, so the
                                                    // matrix is rescaled before the full-size float
                                                    // frame is warped.
                                                    val fullSizeHomography =
                                                        scaleHomography(homography, sourceMat.scale)
                                                    try {
                                                        val warpedFrame =
                                                            warpFrame(source, fullSizeHomography)
                                                        // The count rises only after the warp returns. If
                                                        // warpFrame throws, the finally block frees the
                                                        // matrix and the exception leaves alignFrames.
                                                        frameWeight += 1
                                                        aligned.add(warpedFrame)
                                                        homographies["alignment_frame_${index}_status"] =
                                                            "aligned"
                                                        homographies["alignment_frame_${index}_matches"] =
                                                            matches.size.toString()
                                                        homographies["alignment_frame_${index}_inliers"] =
                                                            countNonZero(mask).toString()
                                                        warpedFrame
                                                    } finally {
                                                        fullSizeHomography.release()
                                                    }
                                                }
                                            }
                                        } finally {
                                            // Native matrices are freed in finally blocks at every
                                            // nesting level, so each early null result and each
                                            // exception still releases them.
                                            srcPoints.release()
                                            dstPoints.release()
                                            mask.release()
                                            homography?.release()
                                        }
                                    }
                                }
                            } finally {
                                referenceDescriptors.release()
                                sourceKeypoints.release()
                                referenceKeypoints.release()
                                emptyMask.release()
                                sourceDescriptors.release()
                            }
                        } finally {
                            sourceMat.release()
                        }
                    }
            }
            // With at least one aligned frame, the list holds the reference first and then the
            // warped frames in input order, and alignment_frame_count equals its size. Otherwise
            // only the reference is returned with ALIGNMENT_FAILED, and the per-frame reasons stay
            // in the metadata.
            return if (frameWeight > 1) {
                AlignedFrameSet(
                    reference = reference,
                    frames = aligned,
                    status = AlignmentStatus.ALIGNED,
                    metadata = homographies + mapOf(
                        "alignment_status" to "aligned",
                        "alignment_frame_count" to frameWeight.toString(),
                    )
                )
            } else {
                AlignedFrameSet(
                    reference = reference,
                    frames = listOf(reference),
                    status = AlignmentStatus.ALIGNMENT_FAILED,
                    metadata = homographies + mapOf(
                        "alignment_status" to "alignment_failed",
                        "alignment_fallback_reason" to "no_usable_aligned_frames"
                    )
                )
            }
        } finally {
            referenceMat.release()
        }
    }

    companion object {

        /**
         * Converts interleaved linear RGB floats, three per pixel, to an 8-bit luma Mat and
         * returns the factor that maps full-size to small coordinates. Images whose longest edge
         * is at most 720 keep scale 1.0; larger ones shrink until that edge is 720. For example,
         * 4000×3000 gives scale 0.18 and a 720×540 Mat.
         */
        fun toScaledGrayMat(bitmap: LinearRawBitmap): FeatureMat {
            val width = bitmap.width
            val height = bitmap.height
            val gray = ByteArray(width * height)
            val pixels = bitmap.pixels
            var targetIndex = 0
            var sourceIndex = 0
            // Rec. 709 luma from linear RGB triplets.
            while (sourceIndex < pixels.size) {
                val value =
                    pixels[sourceIndex] * 0.2126f +
                            pixels[sourceIndex + 1] * 0.7152f +
                            pixels[sourceIndex + 2] * 0.0722f
                // Luma is clamped to 0..1 and rounded to 0..255. toByte wraps values above 127 to
                // negative bytes, which the unsigned 8-bit Mat reads back as the original number.
                // For example, 0.5 gives 127.5, which rounds to 128, is stored as byte -128 and is
                // read as 128.
                gray[targetIndex] = value.coerceIn(0f, 1f)
                    .times(255f)
                    .roundToInt()
                    .toByte()
                targetIndex++
                sourceIndex += 3
            }
            val source = Mat(height, width, CvType.CV_8UC1).apply {
                put(0, 0, gray)
            }
            val longestEdge = maxOf(width, height).toDouble()
            if (longestEdge <= 720.0) {
                return FeatureMat(source, 1.0)
            }
            val scale = 720.0 / longestEdge
            val resized = Mat()
            // Each dimension is rounded and kept at no less than 1, so very thin images still give
            // a valid Mat.
            Imgproc.resize(
                source,
                resized,
                Size(
                    maxOf(1, (width * scale).roundToInt()).toDouble(),
                    maxOf(1, (height * scale).roundToInt()).toDouble()
                )
            )
            // The full-size Mat is released because only the resized copy is returned; the caller
            // owns the FeatureMat and releases it.
            source.release()
            return FeatureMat(resized, scale)
        }

        /**
         * Finds the two nearest reference descriptors for each source descriptor and keeps the
         * best one only when its distance is under 0.75 times the second's. For example, distances
         * 30 and 50 pass since 30 < 37.5, while 40 and 50 fail. A query with fewer than two
         * neighbours is dropped.
         */
        fun ratioTestMatches(queryDescriptors: Mat, trainDescriptors: Mat): ArrayList<DMatch> {
            val matcher = BFMatcher.create(6, false)
            val matches = mutableListOf<MatOfDMatch>()
            matcher.knnMatch(queryDescriptors, trainDescriptors, matches, 2)
            val accepted = ArrayList<DMatch>()
            for (candidate in matches) {
                val candidateMatches = candidate.toArray()
                val best = candidateMatches.getOrNull(0)
                val secondBest = candidateMatches.getOrNull(1)
                if (best != null && secondBest != null && best.distance < secondBest.distance * 0.75f) {
                    accepted.add(best)
                }
            }
            // The accepted DMatch values were copied out by toArray, so releasing the native match
            // lists afterwards leaves them intact.
            for (candidate in matches) {
                candidate.release()
            }
            matcher.clear()
            return accepted
        }

        /**
         * Turns a homography found on images scaled by s into one for full-size images: H_full =
         * S⁻¹·H·S, with S = diag(s, s, 1). The translation terms are divided by s, the perspective
         * terms multiplied by s, and the rest kept. For example, with s = 0.18 a 10 px shift in
         * the small image becomes about 55.6 px. The caller owns the new Mat and releases it.
         */
        fun scaleHomography(homography: Mat, scale: Double): Mat {
            val values = DoubleArray(9)
            homography.get(0, 0, values)
            val fullSize = Mat(3, 3, CvType.CV_64FC1)
            val inverseScale = 1.0 / scale
            fullSize.put(
                0, 0,
                values[0],
                values[1],
                values[2] * inverseScale,
                values[3],
                values[4],
                values[5] * inverseScale,
                values[6] * scale,
                values[7] * scale,
                values[8]
            )
            return fullSize
        }

        /**
         * Warps the full-resolution 3-channel float frame into the reference's geometry at the
         * same size with bilinear sampling. BORDER_REPLICATE fills uncovered areas with the
         * nearest edge pixel; the black Scalar only applies to constant borders and so has no
         * effect here.
         */
        fun warpFrame(source: LinearRawBitmap, homography: Mat): LinearRawBitmap {
            val sourceMat = Mat(source.height, source.width, CvType.CV_32FC3).apply {
                put(0, 0, source.pixels)
            }
            val warped = Mat(source.height, source.width, CvType.CV_32FC3)
            try {
                Imgproc.warpPerspective(
                    sourceMat,
                    warped,
                    homography,
                    Size(source.width.toDouble(), source.height.toDouble()),
                    Imgproc.INTER_LINEAR,
                    Core.BORDER_REPLICATE,
                    Scalar(0.0, 0.0, 0.0)
                )
                // The output is a new float array, and both temporary Mats are released whether or
                // not the copy succeeds.
                val output = FloatArray(source.width * source.height * 3)
                warped.get(0, 0, output)
                return LinearRawBitmap(source.width, source.height, output)
            } finally {
                sourceMat.release()
                warped.release()
            }
        }

        /**
         * Projects each source point through H and measures the Euclidean distance to its paired
         * reference point. Each distance is divided by sourceScale to give full-resolution pixels,
         * and the median is returned. Empty or unequal lists return +∞, so the caller rejects the
         * frame.
         */
        fun medianReprojectionError(
            sourcePoints: ArrayList<Point>,
            referencePoints: ArrayList<Point>,
            homography: Mat,
            sourceScale: Double,
        ): Double {
            if (sourcePoints.isEmpty() || sourcePoints.size != referencePoints.size) {
                return Double.POSITIVE_INFINITY
            }
            val values = DoubleArray(9)
            homography.get(0, 0, values)
            val inverseScale = if (sourceScale > 0.0) 1.0 / sourceScale else 1.0
            val errors = sourcePoints.indices.map { index ->
                val source = sourcePoints[index]
                val target = referencePoints[index]
                val denominator = values[6] * source.x + values[7] * source.y + values[8]
                // A near-zero w sends the point toward infinity. Marking its error +∞ sorts it to
                // the end, so such points shift the median only by position and not by size.
                if (abs(denominator) < 1e-9) {
                    Double.POSITIVE_INFINITY
                } else {
                    val projectedX =
                        (values[0] * source.x + values[1] * source.y + values[2]) / denominator
                    val projectedY =
                        (values[3] * source.x + values[4] * source.y + values[5]) / denominator
                    val dx = projectedX - target.x
                    val dy = projectedY - target.y
                    sqrt(dx * dx + dy * dy) * inverseScale
                }
            }.sorted()
            // An even count averages the two middle values. For example, [1, 2, 3, 10] gives (2 +
            // 3) / 2 = 2.5, and [1, 2, 9] gives 2.
            val middle = errors.size / 2
            return if (errors.size % 2 == 0) (errors[middle - 1] + errors[middle]) * 0.5 else errors[middle]
        }

        /**
         * Counts the inlier flags in a findHomography mask. The buffer is sized rows × max(1,
         * cols), so an N×1 mask reads N bytes, and an empty mask counts 0.
         */
        fun countNonZero(mask: Mat): Int {
            if (mask.empty()) return 0
            val bytes = ByteArray(mask.rows() * maxOf(1, mask.cols()))
            mask.get(0, 0, bytes)
            return bytes.count { it.toInt() != 0 }
        }

        /**
         * Chooses which lens record backs the requested zoom and how it was chosen, then wraps
         * that choice in an outer SettingsEntry with crop and status. An invalid request returns a
         * fixed kind 1 entry at once. Otherwise the first rule that applies picks the lens,
         * numbered by kind: 1 for a lens found up front, 2 for the raw route's camera, 5 or 6 for
         * a digital fixed lens, 3 for the preferred-camera window, 4 for the anchor lens, and 5, 6
         * or 7 for range and focal fallbacks. The chosen lens is then checked against the
         * requested camera and focal hint.
         */
        fun resolveDisplayDecision(request: ZoomRequest): SettingsEntry {
            val focalHint = request.focalHint
            val cameraId = request.cameraId
            val focalTable = request.focalTable
            var zoomMax = request.zoomMax
            val zoomOverride = request.zoomOverride
            // An override can raise the ceiling but never lower it. For example, zoomMax 10 with
            // override 15 gives 15, and with override 5 stays 10.
            if (zoomOverride != null) {
                zoomMax = maxOf(zoomMax, zoomOverride)
            }
            val mode = request.mode
            val isBackCamera = request.isBackCamera
            val zoom = request.zoom
            // Rejects a non-finite or out-of-range zoom, a partial LUT strength as LumaUtils
            // judges it, and front-camera zoom below 1. For example, the front camera at 0.6
            // returns the kind 1 entry, while the back camera at 0.6 with zoomMax 10 passes.
            if (!(zoom.isFinite() && zoomMax.isFinite() && !(zoom < 0f) && !(zoom > zoomMax)
                        && !LumaUtils.isLutStrengthPartial(request.lutStrength, isBackCamera, zoom)
                        && (isBackCamera || zoom >= 1f))
            ) {
                return SettingsEntry(1, null, null, 1, false, 0)
            }

            var selectedLens: FocalLengthRecord? = ImageUtils.findHuaweiLens(request)
            val lensInfo = request.lensInfo
            val zoomRange = lensInfo.zoomRange
            val params = request.params
            val anchorFocal = focalTable.anchorFocal
            val records = focalTable.records
            val isRawCapture = request.isRawCapture
            // A raw route is built only for back-camera raw capture when the first lookup found no
            // lens, so it is null whenever selectedLens is already set.
            val rawRoute: RawZoomCaptureRoute? =
                if (isRawCapture && isBackCamera && selectedLens == null) {
                    ImageUtils.buildLensSelection(request)
                } else {
                    null
                }
            val usesDigital = params.usesDigital()
            val preferredCameraId = params.preferredCameraId
            // The fixed lens applies only to non-raw back-camera digital zoom. Camera "3" is
            // chosen when blending is needed and that lens exists unrestricted; otherwise
            // lensInfo's record is chosen when camera "3" is already active at 1x or above.
            val fixedLens: FocalLengthRecord? =
                if (usesDigital && isBackCamera && !isRawCapture) {
                    if (ImageUtils.needsXmZoomBlending(request) && lensInfo.hasLens("3") && !lensInfo.isRestricted("3")) {
                        ImageUtils.findClosestLens(request, "3", focalTable.anchorFocal)
                    } else if (zoom >= 0.999f && "3" == cameraId) {
                        lensInfo.pickRecord(focalTable)
                    } else {
                        null
                    }
                } else {
                    null
                }

            val kind: Int
            if (selectedLens != null) {
                kind = 1
            } else if (rawRoute != null) {
                // Pick the record on the route's camera whose ratio is closest to the route's target.
                var bestDelta = Float.MAX_VALUE
                // selectedLens is null on entry, so the first record on the route's camera is
                // taken unconditionally, and afterwards only a strictly smaller delta replaces it;
                // ties keep the earlier record. For example, ratios 1.0, 2.0 and 3.0 with target
                // 2.2 give deltas 1.2, 0.2 and 0.8, selecting 2.0. With no record on that camera
                // the lens stays null until the fallback below.
                for (record in records) {
                    if (rawRoute.cameraId != record.cameraId) {
                        continue
                    }
                    val delta = abs(focalTable.baseRatio(record) - rawRoute.anchorZoom)
                    if (selectedLens != null && !(delta < bestDelta)) {
                        continue
                    }
                    selectedLens = record
                    bestDelta = delta
                }
                kind = 2
            } else if (fixedLens != null) {
                // Kind 6 marks the blending case and 5 the plain fixed lens. The blending check
                // runs again here because fixedLens does not record which rule produced it.
                kind = if (ImageUtils.needsXmZoomBlending(request)) 6 else 5
                selectedLens = fixedLens
            } else {
                val preferredMinZoom = params.preferredMinZoom
                val preferredMaxZoom = params.preferredMaxZoom
                // The preferred-camera window is widened by 0.1 on each side, and mode 4 qualifies
                // only for raw capture. For example, a 2.0–5.0 range accepts zoom from 1.95 up to
                // 5.1. The closest-lens lookup runs twice: once to test, once to keep.
                if (isBackCamera && params.sdkLevel >= 30 && preferredCameraId != null
                    && preferredMinZoom != null && preferredMaxZoom != null
                    && zoom >= preferredMinZoom - 0.1f && zoom <= preferredMaxZoom + 0.1f
                    && ImageUtils.findClosestLens(request, preferredCameraId, focalTable.anchorFocal) != null
                    && (mode != 4 || isRawCapture)
                ) {
                    selectedLens = ImageUtils.findClosestLens(request, preferredCameraId, focalTable.anchorFocal)
                    kind = 3
                } else if (!ImageUtils.detectsSuper1xFirstDiscrete(request) && isBackCamera && zoom >= 0.999f
                    && cameraId != null && run {
                        val maxBaseLens = focalTable.findMaxBaseRecord()
                        val anchorLens = focalTable.getRecordByFocal(anchorFocal)
                        maxBaseLens != null && anchorLens != null
                                && maxBaseLens.cameraId == cameraId && anchorLens.cameraId != cameraId
                    }
                ) {
                    selectedLens = focalTable.getRecordByFocal(anchorFocal)
                    kind = 4
                } else if (!ImageUtils.detectsSuper1xFirstDiscrete(request)) {
                    val minZoom = zoomRange?.lower as Float?
                    val maxZoom = zoomRange?.upper as Float?
                    val rangeCameraId = lensInfo.rangeCameraId
                    // Modes 1 and 4 take lensInfo's record when the zoom lies in its range, with
                    // 0.001 of slack. The range must also be forced, reach below 0.999, or belong
                    // to the preferred camera.
                    if ((mode == 1 || mode == 4) && minZoom != null && maxZoom != null
                        && (lensInfo.forceRange || minZoom < 0.999f
                                || (rangeCameraId != null && rangeCameraId == preferredCameraId))
                        && zoom >= minZoom - 0.001f && zoom <= maxZoom + 0.001f
                    ) {
                        selectedLens = lensInfo.pickRecord(focalTable)
                        kind = 5
                    } else if (ImageUtils.needsXmZoomBlending(request)) {
                        selectedLens = focalTable.findMaxBaseRecord()
                        kind = 6
                    } else {
                        // Looks up the record whose focal equals anchorFocal × zoom; a null result
                        // falls through to the records[0] fallback.
                        selectedLens = focalTable.getRecordByFocal(anchorFocal * zoom)
                        kind = 7
                    }
                } else {
                    // When the discrete check is true, the focal hint is matched on the active
                    // camera, using the anchor focal if the hint is not positive, and lensInfo's
                    // record is the fallback.
                    val hintedLens = if (cameraId == null) {
                        null
                    } else {
                        ImageUtils.findClosestLens(
                            request,
                            cameraId,
                            if (focalHint > 0f) focalHint else focalTable.anchorFocal
                        )
                    }
                    selectedLens = hintedLens ?: lensInfo.pickRecord(focalTable)
                    kind = 5
                }
            }

            // After this step the lens can be null only when records is empty.
            if (selectedLens == null && records.isNotEmpty()) {
                selectedLens = records[0]
            }
            val lens = selectedLens
            // State 2 means the lens sits on a different camera than cameraId. State 3 means a
            // kind 6 or 7 lens misses a positive focal hint by more than 0.001; for example, hint
            // 26.0 against base 27.0 under kind 7 gives 3. Every other case, including a missing
            // lens or camera id, gives 1.
            val matchState = if (lens != null && cameraId != null) {
                if (lens.cameraId != cameraId) {
                    2
                } else if ((kind == 7 || kind == 6) && focalHint > 0f && abs(lens.baseFocal - focalHint) > 0.001f) {
                    3
                } else {
                    1
                }
            } else {
                1
            }

            // With the camera locked and the lens disagreeing, the selection is replaced by kind
            // 8: the closest lens on the requested camera, no route, and match state 4.
            val decision = if (request.lockCameraId && matchState != 1) {
                SettingsEntry(
                    8,
                    if (cameraId == null) null else ImageUtils.findClosestLens(
                        request,
                        cameraId,
                        if (focalHint > 0f) focalHint else focalTable.anchorFocal
                    ),
                    null,
                    4,
                    false,
                    1
                )
            } else {
                // partialZoom flags kind 5 selections strictly between 0 and 0.999. For example,
                // 0.6 gives true, while 0.0 and 1.0 give false.
                val partialZoom = kind == 5 && zoom > 0f && zoom < 0.999f
                SettingsEntry(kind, lens, rawRoute, matchState, partialZoom, 1)
            }

            // The decision is then wrapped by its match state. State 4 gives outer kind 5 with a
            // crop, and states 2 or 3 give outer kind 4 with no crop. State 1 goes on to the crop
            // checks, where only modes 2 and 5 compute a crop.
            val decisionState = decision.matchState
            if (decisionState == 4) {
                return SettingsEntry(
                    5,
                    decision,
                    RelightSupport.resolveCropState(request, decision),
                    5,
                    isScaleConsistent(request),
                    0
                )
            }
            if (decisionState != 2 && decisionState != 3) {
                val crop: CropState? = if (mode != 5 && mode != 2) {
                    null
                } else {
                    RelightSupport.resolveCropState(request, decision)
                }
                // Crop status 3 is tested before isValid, so it gives state 6 even for a crop that
                // would also fail validation. An invalid crop gives state 2, and a missing or
                // valid crop gives state 3.
                if (crop != null && crop.status == 3) {
                    return SettingsEntry(2, decision, crop, 6, false, 0)
                }
                if (crop != null && !crop.isValid()) {
                    return SettingsEntry(2, decision, crop, 2, false, 0)
                }
                return SettingsEntry(3, decision, crop, 3, isScaleConsistent(request), 0)
            }
            return SettingsEntry(4, decision, null, 4, false, 0)
        }

        /**
         * Scans the base APK and then the splits for lib/<abi>/<entryName>, trying the ABIs in the
         * given order. It returns a handler that holds the still-open ZipFile and its entry, so
         * the caller takes ownership of the open file. Each APK gets up to five open attempts and
         * is skipped if none succeeds. APKs without the entry are closed before moving on, and
         * null means no APK had it for any ABI.
         */
        fun findLibraryEntry(
            context: Context,
            abis: Array<String>,
            entryName: String,
            detector: RelightMaterialQnnRunner,
        ): NativeBridgeHandler? {
            val apks = getApkPaths(context)
            for (image in apks) {
                var zipFile: ZipFile? = null
                for (i in 0..4) {
                    try {
                        zipFile = ZipFile(File(image), 1)
                        break
                    } catch (ignored: IOException) {
                    }
                }
                if (zipFile == null) continue
                for (retry in 0..4) {
                    for (abi in abis) {
                        // The path is joined with File.separatorChar, which is '/' on Android, the
                        // same separator zip entry names use.
                        val path = "lib" + File.separatorChar + abi + File.separatorChar + entryName

                        Logger.info("ReLinker", "Looking for $path in APK $image...") // the detector has no log method; the app logger stands in
                        val entry = zipFile.getEntry(path)
                        if (entry != null) {
                            val result = NativeBridgeHandler(22, false)
                            result.primary = zipFile
                            result.secondary = entry
                            return result
                        }
                    }
                }
                try {
                    zipFile.close()
                } catch (ignored: IOException) {
                }
            }
            return null
        }

        /**
         * Returns the base APK path first, followed by any split APKs, or just the base when there
         * are no splits.
         */
        fun getApkPaths(context: Context): Array<String?> {
            val appInfo = context.applicationInfo
            val splitPaths = appInfo.splitSourceDirs
            if (splitPaths == null || splitPaths.isEmpty()) {
                return arrayOf(appInfo.sourceDir)
            }
            val apkPaths = arrayOfNulls<String>(splitPaths.size + 1)
            apkPaths[0] = appInfo.sourceDir
            for (i in splitPaths.indices) {
                apkPaths[i + 1] = splitPaths[i]
            }
            return apkPaths
        }

        /**
         * Both zoom values must be finite and positive, and the device must pass ImageUtils'
         * check. For example, 0.6 → 1.0 gives true, while 2.0 → 3.0 and 0.5 → 0.8 give false.
         */
        fun isScaleConsistent(request: ZoomRequest): Boolean {
            val params = request.params
            val previousZoom = request.previousZoom
            val zoom = request.zoom
            // True when exactly one of the two zoom values lies below 1x.
            return ImageUtils.isXiaomiDevice(
                params.brand,
                params.model,
                params.manufacturer,
                params.device,
                params.isMultiLensRearCamera
            ) && previousZoom.isFinite() && previousZoom > 0f && zoom.isFinite() && zoom > 0f &&
                    (previousZoom.isFinite() && previousZoom > 0f && previousZoom < 1f) !=
                    (zoom.isFinite() && zoom > 0f && zoom < 1f)
        }

        /**
         * Lists every directory name <dir> for which lib/<dir>/<entryName> exists in any APK;
         * <dir> may not contain a separator. For example, lib/arm64-v8a/libx.so in both the base
         * and a split yields arm64-v8a once, since the set removes duplicates. APKs that fail to
         * open are skipped, and the array follows HashSet order rather than the APK layout.
         */
        fun findLibraryAbis(context: Context, entryName: String?): Array<String> {
            val pattern = String.format(
                "lib%s([^\\%s]*)%s%s",
                File.separatorChar,
                File.separatorChar,
                File.separatorChar,
                entryName
            )
            val compiledPattern = Pattern.compile(pattern)
            val abis = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                val zipFile: ZipFile
                try {
                    zipFile = ZipFile(File(apkPath), 1)
                } catch (ignored: IOException) {
                    continue
                }
                val zipEntries = zipFile.entries()
                while (zipEntries.hasMoreElements()) {
                    val name = zipEntries.nextElement().name

                    val matcher = compiledPattern.matcher(name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1)!!)
                    }
                }
                closeQuietly(zipFile)
            }
            return abis.toTypedArray()
        }

        /**
         * Requires an exact, case-sensitive match on rawValue; any other string throws
         * SnapshotValidationException for the orientation field.
         */
        fun fromOrientationValue(value: String): CaptureOrientation {
            val capture = CaptureOrientation.entries.find { it.rawValue == value }
            return capture
                ?: throw SnapshotValidationException("orientation_value", "captureOrientation", null)
        }

        /**
         * Swallows only IOException; a null argument does nothing.
         */
        fun closeQuietly(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (ignored: IOException) {
            }
        }

        /**
         * Turns a push payload map into a PushMessage, or returns null when title or content is
         * empty. open defaults to 1, and the notification id is made non-negative. A present ext
         * value must be a JSON object; it becomes extras, and the id, priority and message id are
         * added to it. A badge value is added even when ext is missing or malformed.
         */
        fun parseNotification(
            appId: String?,
            msgId: String?,
            payload: Map<String, String?>,
        ): PushMessage? {
            val title = payload["title"]

            val content = payload["content"]

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                ALog.e(
                    "MPS:MessageNotification",
                    "title or content of notify is empty: $payload"
                )
                return null
            }
            val result = PushMessage()
            result.kind = 0
            // An empty or missing open becomes "1". A non-numeric value makes the later toInt
            // throw NumberFormatException, which is not caught here.
            var open = payload["open"]
            if (TextUtils.isEmpty(open)) {
                open = 1.toString()
            }
            val extPayload = payload["url"]

            val notificationChannelName = payload["activity"]

            val notifyChannel = payload["ext"]

            val channelId = payload["task_id"]

            val idString = payload["extData"]

            val className = payload["notification_channel"]

            val notificationChannel = payload["notify_id"]

            val groupId = payload["tid"]

            val badgeCount = payload["badge"]

            // The id comes from the notify_id key when present, and that value must parse as an
            // Int. Otherwise the PushConstants counter is seeded once from a time-based Random
            // with a value in 0 until 1000000 and then incremented per message. For example, a
            // seed of 4821 gives 4821 and then 4822.
            val okrand: Int
            if (!TextUtils.isEmpty(notificationChannel)) {
                okrand = notificationChannel!!.toInt()
            } else {
                if (PushConstants.nextId == 0) {
                    if (PushConstants.random == null) {
                        PushConstants.random = Random(System.currentTimeMillis())
                    }
                    PushConstants.nextId = PushConstants.random!!.nextInt(1000000)
                    if (PushConstants.nextId < 0) {
                        PushConstants.nextId *= -1
                    }
                }
                okrand = PushConstants.nextId++
            }

            result.appId = appId
            result.msgId = msgId
            result.taskId = channelId
            result.extData = idString
            result.messageSource = payload["message_source"]
            result.title = title
            result.summary = content
            result.openType = open!!.toInt()
            result.url = if (TextUtils.isEmpty(extPayload)) null else extPayload
            result.activity = if (TextUtils.isEmpty(notificationChannelName)) null else notificationChannelName
            // A negative id is flipped, so -15 becomes 15. Int.MIN_VALUE stays negative because
            // its negation overflows.
            if (okrand < 0) {
                result.notificationId = okrand * -1
            } else {
                result.notificationId = okrand
            }

            result.channel = className
            result.group = groupId
            if (!TextUtils.isEmpty(notifyChannel)) {
                try {
                    // JsonUtility.toMap converts the object; the id written into the map is the
                    // already normalized one.
                    val extJson = JSONObject(notifyChannel)
                    val extMap = JsonUtility.toMap(extJson)

                    extMap["_ALIYUN_NOTIFICATION_ID_"] = result.notificationId.toString()

                    // Priority is read from the ext map as a String and defaults to "0". A
                    // non-string value there fails the cast with ClassCastException, which this
                    // catch does not handle.
                    if (extMap.containsKey("_ALIYUN_NOTIFICATION_PRIORITY_")) {
                        result.setPriority(extMap["_ALIYUN_NOTIFICATION_PRIORITY_"] as String)
                    } else {
                        result.setPriority(0.toString())
                    }

                    // The message id copied into extras comes from the outer payload, not from
                    // ext, and may be null.
                    extMap["_ALIYUN_NOTIFICATION_MSG_ID_"] = payload["_ALIYUN_NOTIFICATION_MSG_ID_"]

                    result.extras = extMap
                } catch (e: JSONException) {
                    ALog.e(
                        "MPS:MessageNotification",
                        "Parse inner json(ext) error:",
                        e
                    )
                }
            }

            // The badge is stored in extras under its own key, and extras are created empty first
            // when ext supplied none.
            if (!TextUtils.isEmpty(badgeCount)) {
                if (result.extras == null) {
                    result.extras = HashMap()
                }
                result.extras?.put("_ALIYUN_NOTIFICATION_BADGE_", badgeCount)
            }
            return result
        }

        /**
         * Reads title and content from the same keys parseNotification uses, logs and returns null
         * when either is empty, and copies extData as given.
         */
        fun buildMessage(
            appId: String?,
            msgId: String?,
            payload: Map<String, String?>,
        ): PushNotificationData? {
            val title = payload["title"]

            val content = payload["content"]

            val extPayload = payload["extData"]

            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                ALog.e(
                    "MPS:MessageNotification",
                    "Message title or content is empty:$payload"
                )
                return null
            }
            val result = PushNotificationData()
            result.appId = appId
            result.msgId = msgId
            result.title = title
            result.content = content
            result.extData = extPayload
            return result
        }

        /**
         * Creates the tap action for a notification. The outer intent targets the push SDK's
         * MsgService only on API 30 or lower when the app also targets 30 or lower; otherwise it
         * targets NotificationActivity. The PendingIntent type follows the same condition.
         * realIntent, launched later, carries the display fields and is nested in the outer intent
         * under "realIntent".
         */
        fun buildOpenIntent(
            context: Context,
            message: PushMessage,
            realIntent: Intent,
            requestCode: Int,
        ): PendingIntent {
            val intent = Intent()
            if (Build.VERSION.SDK_INT <= 30 && context.applicationInfo.targetSdkVersion <= 30) {
                intent.setClassName(context.packageName, MsgService::class.java.name)
            } else {
                intent.setClassName(context.packageName, NotificationActivity::class.java.name)
            }
            // The outer intent carries the routing fields and realIntent carries what the opened
            // screen and the open broadcast read; handleNotificationIntent reads each from that
            // same place.
            intent.action = PushConstants.intentAction
            intent.putExtra("action_type", "notification_open")
            intent.putExtra("task_id", message.taskId)
            intent.putExtra("extData", message.extData)
            val group = message.group
            if (!TextUtils.isEmpty(group)) {
                intent.putExtra("group", group)
            }
            realIntent.putExtra("title", message.title)
            realIntent.putExtra("summary", message.summary)
            realIntent.putExtra("msgId", message.msgId)
            realIntent.putExtra("appId", message.appId)
            realIntent.putExtra("notificationOpenType", message.openType)
            realIntent.putExtra("notificationId", message.notificationId)
            if (!TextUtils.isEmpty(group)) {
                realIntent.putExtra("group", group)
            }
            intent.putExtra("msgId", message.msgId)
            if (message.extras != null) {
                // Extras are stored as a JSON string, which handleNotificationIntent passes on
                // unchanged as the extraMap extra.
                realIntent.putExtra("extraMap", JSONObject(message.extras).toString())
            }
            ALog.d(
                "MPS:MessageNotification",
                "build content messageId:" + message.msgId
            )
            intent.putExtra("realIntent", realIntent)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code and target, so separate notifications need separate request codes.
            // FLAG_IMMUTABLE stops other parties from filling in the intent.
            return if (Build.VERSION.SDK_INT <= 30 && context.applicationInfo.targetSdkVersion <= 30) {
                PendingIntent.getService(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        }

        /**
         * Creates the dismiss action. It always goes to MsgService whatever the API level, with
         * every field placed flat on one intent because nothing is launched on delete.
         */
        fun buildDeleteIntent(
            context: Context, message: PushMessage,
            requestCode: Int,
        ): PendingIntent {
            val intent = Intent()
            intent.setClassName(context.packageName, MsgService::class.java.name)
            intent.action = PushConstants.intentAction
            intent.putExtra("action_type", "notification_delete")
            intent.putExtra("task_id", message.taskId)
            intent.putExtra("extData", message.extData)
            intent.putExtra("msgId", message.msgId)
            intent.putExtra("title", message.title)
            intent.putExtra("summary", message.summary)
            intent.putExtra("notificationOpenType", message.openType)
            intent.putExtra("notificationId", message.notificationId)
            intent.putExtra("group", message.group)
            if (message.extras != null) {
                intent.putExtra("extraMap", JSONObject(message.extras).toString())
            }
            ALog.d(
                "MPS:MessageNotification",
                "delete content messageId:" + message.msgId
            )
            intent.putExtra("appId", message.appId)
            return PendingIntent.getService(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Dispatches on action_type. notification_open unwraps realIntent, reports the open to the
         * app's receiver, then launches or reveals the app according to openType.
         * notification_delete reports the removal, and message_open and message_delete only report
         * a click or dismiss. Both notification branches report to TaobaoRegister in a finally
         * block, so the report is made even when launching fails or returns early.
         */
        fun handleNotificationIntent(startMode: Int, context: Context, intent: Intent) {
            val receiverClass = PushConstants.receiverClass
            if ("notification_open" == intent.getStringExtra("action_type")) {
                // extras and realIntent are read outside the try, so a missing or wrongly typed
                // realIntent extra throws out of this method before any click is reported.
                val realIntent = intent.extras!!.get("realIntent") as Intent
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TOP reuses an existing instance of the target activity in that task.
                realIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val msgId = realIntent.getStringExtra("msgId")

                val title = realIntent.getStringExtra("title")

                val summary = realIntent.getStringExtra("summary")

                // taskId holds the outer intent's extData extra and is passed to clickMessage;
                // extData holds the group extra used in the broadcast.
                val taskId = intent.getStringExtra("extData")

                val extData = intent.getStringExtra("group")

                val openType = realIntent.getIntExtra("notificationOpenType", 1)

                val notificationId = realIntent.getIntExtra("notificationId", 0)

                val extraMap = realIntent.getStringExtra("extraMap")

                try {
                    val msgIntent = Intent()
                    msgIntent.setPackage(context.packageName)
                    msgIntent.action = "com.alibaba.push2.action.NOTIFICATION_OPENED"
                    msgIntent.putExtra("messageId", msgId)
                    msgIntent.putExtra("title", title)
                    msgIntent.putExtra("summary", summary)
                    msgIntent.putExtra("extraMap", extraMap)
                    msgIntent.putExtra("notificationOpenType", openType)
                    msgIntent.putExtra("notificationId", notificationId)
                    if (!TextUtils.isEmpty(extData)) {
                        msgIntent.putExtra("group", extData)
                    }
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach this package even
                    // when it is stopped. Without a configured receiver class, the broadcast is
                    // limited to holders of the package's .AGOO permission; with one, the intent
                    // is dispatched straight to that class.
                    msgIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    if (receiverClass == null) {
                        context.sendBroadcast(msgIntent, context.packageName + ".AGOO")
                    } else {
                        msgIntent.setClass(context, receiverClass)
                        IntentDispatch.dispatchIntent(context, msgIntent, receiverClass.name)
                    }
                    // In mode 0, a MAIN launcher intent with the process already in the foreground
                    // launches nothing, though the finally block still reports the click. Errors
                    // while querying process state are ignored, and launching then proceeds.
                    if (startMode == 0) {
                        if (Intent.ACTION_MAIN == realIntent.action) {
                            try {
                                val activityManager =
                                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                                val runningAppProcessInfo =
                                    ActivityManager.RunningAppProcessInfo()
                                ActivityManager.getMyMemoryState(runningAppProcessInfo)
                                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    PushConstants.logger.d("app is in front, action:" + realIntent.action)
                                    return
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                    // openType 4 only reports, and 1 tries to reuse a running task. 2, 3 and any
                    // other value start realIntent directly.
                    if (openType == 4) {
                        ALog.i("MPS:CPushServiceListener", "open with no action")
                    } else if (openType == 1) {
                        ALog.i("MPS:CPushServiceListener", "open app")
                        if (startMode == 0) {
                            // Both permissions are needed before running tasks are listed. Without
                            // them, or after the task search fails, realIntent is started as a
                            // fresh launch.
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.GET_TASKS
                                ) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.REORDER_TASKS
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                val am =
                                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                                val ls = am.getRunningTasks(Int.MAX_VALUE)
                                // The first task whose top activity belongs to this package is
                                // moved to the front, and the method returns. If the move throws,
                                // the search continues with later tasks, and when no task works
                                // realIntent is started below. A task without a top activity makes
                                // cn!! throw, which the outer catch logs.
                                for (info in ls) {
                                    val cn = info.topActivity

                                    if (cn!!.packageName == context.packageName) {
                                        ALog.d("MPS:CPushServiceListener", "move task to front")
                                        try {
                                            am.moveTaskToFront(info.id, 0)
                                        } catch (e: Throwable) {
                                            ALog.w(
                                                "MPS:CPushServiceListener",
                                                "move task to front fail",
                                                e
                                            )
                                            continue
                                        }
                                        return
                                    }
                                }
                            } else {
                                ALog.d(
                                    "MPS:CPushServiceListener",
                                    "no get tasks and reorder tasks permission, start app with launch activity"
                                )
                                context.startActivity(realIntent)
                                return
                            }
                            ALog.w(
                                "MPS:CPushServiceListener",
                                "do not find corresponing running task, start app with launch activity"
                            )
                        } else {
                            ALog.w(
                                "MPS:CPushServiceListener",
                                "sdk version < 11 or start from activity, start app with launch activity"
                            )
                        }
                        context.startActivity(realIntent)
                    } else {
                        if (openType == 2) {
                            ALog.d("MPS:CPushServiceListener", "open activity")
                        } else if (openType == 3) {
                            ALog.d("MPS:CPushServiceListener", "open url")
                        }
                        context.startActivity(realIntent)
                    }
                } catch (t: Throwable) {
                    ALog.e("MPS:CPushServiceListener", "startActivity error", t)
                } finally {
                    PushConstants.logger.i("Open msg($msgId)")
                    TaobaoRegister.clickMessage(context, msgId, taskId)
                }
            } else if ("notification_delete" == intent.getStringExtra("action_type")) {
                // Reads every field from the flat intent that buildDeleteIntent produces.
                val msgId = intent.getStringExtra("msgId")
                val taskId = intent.getStringExtra("task_id")

                val extData = intent.getStringExtra("extData")

                try {
                    val msgIntent = Intent()
                    msgIntent.setPackage(context.packageName)
                    msgIntent.action = "com.alibaba.push2.action.NOTIFICATION_REMOVED"
                    msgIntent.putExtra("messageId", msgId)
                    msgIntent.putExtra("title", intent.getStringExtra("title"))
                    msgIntent.putExtra("summary", intent.getStringExtra("summary"))
                    msgIntent.putExtra("extraMap", intent.getStringExtra("extraMap"))
                    msgIntent.putExtra(
                        "notificationOpenType",
                        intent.getIntExtra("notificationOpenType", 1)
                    )
                    msgIntent.putExtra("group", intent.getStringExtra("group"))
                    msgIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    if (receiverClass == null) {
                        context.sendBroadcast(msgIntent, context.packageName + ".AGOO")
                    } else {
                        msgIntent.setClass(context, receiverClass)
                        IntentDispatch.dispatchIntent(context, msgIntent, receiverClass.name)
                    }
                } catch (t: Throwable) {
                    ALog.e("MPS:CPushServiceListener", "send intent failed.", t)
                } finally {
                    PushConstants.logger.i("Delete msg($msgId)")
                    // dismissMessage receives the extData extra as its third argument, just as
                    // clickMessage does in the open branch.
                    TaobaoRegister.dismissMessage(context, msgId, extData)
                }
            } else {
                // The message_ actions skip the broadcast and any launch and only report to
                // TaobaoRegister.
                if ("message_open" == intent.getStringExtra("action_type")) {
                    TaobaoRegister.clickMessage(
                        context,
                        intent.getStringExtra("msgId"),
                        intent.getStringExtra("extData")
                    )
                    return
                }
                if ("message_delete" == intent.getStringExtra("action_type")) {
                    TaobaoRegister.dismissMessage(
                        context,
                        intent.getStringExtra("msgId"),
                        intent.getStringExtra("extData")
                    )
                }
            }
        }
    }
}
