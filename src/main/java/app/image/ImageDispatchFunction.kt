/*
 * Packs many small callbacks into one callable object. Each instance holds a target and a kind
 * number, and invoke casts the target and the single argument to the types that kind expects
 * before acting on them. Kind 0 decodes image bytes into a mutable ARGB_8888 sRGB bitmap,
 * shrinking it by powers of two and turning it upright from its EXIF orientation. The other kinds
 * resolve drawables, build files, forward QR scans, update views or activities, open legal
 * documents, or add strings to a sorted set. The casts are not checked against kind, so a target
 * or argument of the wrong type throws ClassCastException.
 */
package app.image

import ai.ellalin.lumaq.ImageProcessActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedPreviewActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingHomeEmbeddedActivity
import ai.ellalin.lumaq.ui.settings.LumaQAboutActivity
import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQOtpLoginActivity
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugQrScannerActivity
import ai.ellalin.lumaq.ui.widgets.OnboardingHomeEmbeddedView
import ai.ellalin.network.camera.CameraLegalPoliciesResponse
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.devicemodel.DeviceNames
import app.gesture.ThumbnailStrip
import app.relight.QrCameraView
import app.relight.RelightCallable
import app.relight.RelightWebPathHandler
import app.camera3.RelightWebClient
import app.util.Logger
import app.util.ToastUtils
import app.ui.common.PolaroidPhotoAction
import app.devicemodel.RelightSyncHelper
import com.bumptech.glide.Glide
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.TreeSet

/**
 * The target's meaning depends on kind and is cast again on each call, so an instance only works
 * for the kind it was built with.
 */
class ImageDispatchFunction(
    val target: Any,
    val kind: Int
) : (Any?) -> Any? {

    // Decode function for a request; the renderer argument is not kept
    constructor(registry: CreativeRenderer, request: DerivedImageRequest) : this(request, 0)

    /**
     * Returns the branch's value: a Bitmap for kind 0, a resource id or null for 1, a File for 3
     * and 4, link properties for 22, a view for 21, and Unit for the side-effect kinds.
     */
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> { // Decodes the source bytes within the request's size limit and applies the EXIF orientation
                val request = target as DerivedImageRequest
                val sourceBytes = arg as ByteArray
                val maxLong = request.maxLongEdge
                val decodeOptions = BitmapFactory.Options()

                // Int.MAX_VALUE means no size limit, so the bounds pass and sampling are skipped
                // and the image decodes at full size.
                if (maxLong != Int.MAX_VALUE) {
                    decodeOptions.inJustDecodeBounds = true
                    // With inJustDecodeBounds set, this call allocates no pixels and only fills
                    // outWidth and outHeight.
                    BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, decodeOptions)
                    val width = decodeOptions.outWidth
                    val height = decodeOptions.outHeight
                    var sampleSize = 1
                    // Zero or negative dimensions from an unreadable header, or a non-positive
                    // limit, leave sampleSize at 1.
                    if (width > 0 && height > 0 && maxLong > 0) {
                        // Doubles until the longer edge fits. For example, 4000x3000 with maxLong
                        // 1000 checks 4000, then 2000, then 1000 and stops at 4, so the decoder
                        // produces 1000x750.
                        while (maxOf(width, height) / sampleSize > maxLong) {
                            sampleSize *= 2
                        }
                    }
                    decodeOptions.inSampleSize = sampleSize
                    // Must be cleared, or the real decode below would again return no pixels.
                    decodeOptions.inJustDecodeBounds = false
                }

                // These are only preferences to the decoder, so the config and mutability of the
                // result are checked again before returning.
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
                decodeOptions.inMutable = true
                decodeOptions.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)

                // A null decode from corrupt or unsupported data and running out of memory both
                // surface as RenderException with decode_failed.
                val originalBitmap = try {
                    BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size, decodeOptions)
                        ?: throw RenderException("decode_failed", null)
                } catch (error: OutOfMemoryError) {
                    throw RenderException("decode_failed", error)
                }

                // EXIF is read from the same bytes, and any parse failure counts as normal
                // orientation rather than failing the decode.
                val orientation = try {
                    ExifInterface(ByteArrayInputStream(sourceBytes))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                } catch (_: Throwable) {
                    ExifInterface.ORIENTATION_NORMAL
                }

                // FLIP_HORIZONTAL through ROTATE_270 are the EXIF values 2 to 8. Anything else,
                // including normal (1) and undefined (0), needs no transform, only the mutable
                // ARGB_8888 guarantee.
                if (orientation !in ExifInterface.ORIENTATION_FLIP_HORIZONTAL..ExifInterface.ORIENTATION_ROTATE_270) {
                    if (originalBitmap.isMutable && originalBitmap.config == Bitmap.Config.ARGB_8888) {
                        return originalBitmap
                    }
                    // The original is recycled once the copy is made, so the caller receives only
                    // the converted bitmap.
                    val converted = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    originalBitmap.recycle()
                    return converted!!
                }
                val matrix = Matrix()
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                    // Rotating by -90 degrees equals 270 degrees clockwise.
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                    // Rotating 90 and then mirroring horizontally maps (x, y) to (y, x), a mirror
                    // across the main diagonal.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        matrix.setRotate(90f)
                        matrix.postScale(-1f, 1f)
                    }
                    // Rotating -90 and then mirroring maps (x, y) to (-y, -x), a mirror across the
                    // other diagonal.
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        matrix.setRotate(-90f)
                        matrix.postScale(-1f, 1f)
                    }
                    else -> throw RenderException("decode_failed", null)
                }
                // Held outside the try so the failure path can recycle it if it was created before
                // the error.
                var orientedBitmap: Bitmap? = null
                val result: Bitmap = try {
                    try {
                        // With filter set to true, the pixels are smoothed while being resampled.
                        // The output is sized to the transformed bounds, so a 90-degree turn swaps
                        // width and height.
                        val rotated = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)
                        orientedBitmap = rotated
                        if (rotated.isMutable && rotated.config == Bitmap.Config.ARGB_8888) {
                            rotated
                        } else {
                            // Converts an immutable or differently configured result, keeping the
                            // same mutable ARGB_8888 guarantee as the unrotated path.
                            rotated.copy(Bitmap.Config.ARGB_8888, true)
                                ?: throw RenderException("decode_failed", null)
                        }
                    } catch (error: RuntimeException) {
                        throw RenderException("decode_failed", error)
                    } catch (error: OutOfMemoryError) {
                        throw RenderException("decode_failed", error)
                    }
                } catch (error: Throwable) {
                    // Release every intermediate bitmap before propagating the failure
                    if (!originalBitmap.isRecycled) {
                        originalBitmap.recycle()
                    }
                    val rotated = orientedBitmap
                    if (rotated != null && rotated !== originalBitmap && !rotated.isRecycled) {
                        rotated.recycle()
                    }
                    // The failure is rethrown unchanged once the intermediate bitmaps are freed.
                    throw error
                }
                // The result is either the rotated bitmap or its copy. Whichever of the original
                // and the rotated bitmap is not the result gets recycled, leaving only the
                // returned bitmap alive.
                if (originalBitmap !== result && !originalBitmap.isRecycled) {
                    originalBitmap.recycle()
                }
                val rotated = orientedBitmap
                if (rotated != null && rotated !== originalBitmap && rotated !== result && !rotated.isRecycled) {
                    rotated.recycle()
                }
                return result
            }
            1 -> { // Looks up a drawable resource by material id
                val renderer = target as CaptureRenderer
                val materialId = arg as String
                @Suppress("DiscouragedApi")
                val resolved = renderer.appContext.resources.getIdentifier(
                    materialId,
                    "drawable",
                    renderer.appContext.packageName
                )
                // getIdentifier returns 0 when the app package has no drawable of that name, and
                // that case is mapped to null.
                if (resolved != 0) resolved else null
            }
            // The argument is treated as a child name under the handler's photo directory.
            3 -> File((target as RelightWebPathHandler).photoDir, arg as String)
            // The helper's holder is cast to File and used as the parent directory for the
            // argument name.
            4 -> File((target as RelightSyncHelper).holder as File, arg as String)
            5 -> {
                val view = target as QrCameraView
                val list = arg as List<Barcode>
                // Only the first barcode's trimmed raw value is used. An empty list or a null raw
                // value gives an empty string, which is ignored.
                val firstTxt = list.firstOrNull()?.rawValue?.trim().orEmpty()
                // Setting paused before posting drops later scan results until it is cleared, so
                // one code is delivered per pause. onQrCode runs through the view's post queue.
                if (firstTxt.isNotEmpty() && !view.paused) {
                    view.paused = true
                    view.post { view.onQrCode(firstTxt) }
                }
                Unit
            }
            6 -> {
                val policy = target as (String) -> String?
                val key = arg as String
                // The function maps the key to a raw value, and null becomes empty.
                val raw = policy(key).orEmpty()

                val normalized = DeviceNames.normalizeModelName(raw).orEmpty()

                if (normalized.isEmpty()) {
                    null
                } else {
                    // Using Locale.US keeps the lowercasing independent of the device language.
                    val lower = normalized.lowercase(Locale.US)
                    // These placeholders are matched without regard to case. For example, a
                    // normalized "Unknown" or "N/A" yields null, while "ABC-12" is returned as it
                    // is.
                    val sentinelValues = setOf("unknown", "null", "n/a", "na", "none")
                    if (lower in sentinelValues) {
                        null
                    } else {
                        normalized
                    }
                }
            }
            7 -> {
                (target as ThumbnailStrip)
                arg as Int
                // Plays the virtual-key haptic effect on the strip.
                target.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                Unit
            }
            8 -> {
                val activity = target as ImageProcessActivity
                val id = arg as Long
                // Runs on the UI thread and removes the id before notifying, so the rebind already
                // sees the removal. A null adapter skips the refresh.
                activity.runOnUiThread {
                    app.gesture.PendingThumbnailIds.remove(id)
                    activity.filterThumbnailAdapter?.notifyDataSetChanged()
                }
                Unit
            }
            9 -> {
                val activity = target as PolaroidRecentlyDeletedPreviewActivity
                val nextIndex = arg as Int
                // Indices outside the records and the index already shown are ignored, so repeated
                // page callbacks do not redo the update.
                if (nextIndex in activity.records.indices && nextIndex != activity.currentIndex) {
                    activity.currentIndex = nextIndex
                    // The index, record id and title are set together so they describe the same
                    // record.
                    activity.currentRecordId = activity.records[nextIndex].id
                    activity.titleLabel.text = PolaroidRecentlyDeletedPreviewActivity.buildTitle(activity.records[nextIndex])
                }
                Unit
            }
            10 -> {
                val client = target as RelightWebClient
                val handoffAccepted = arg as Boolean
                // Only a refused handoff triggers dispose here, with the reason dispatch_failed.
                // An accepted handoff does nothing.
                if (!handoffAccepted) {
                    Logger.warn("PolaroidRelight", "RelightWebClient dispose handoff failed; continuing native cleanup")
                    client.dispose("dispatch_failed")
                }
                Unit
            }
            11 -> {
                val action = target as PolaroidPhotoAction
                val button = arg as ImageView
                // A null background becomes 0, which clears any earlier background resource.
                button.setBackgroundResource(action.backgroundRes ?: 0)
                button.setImageResource(action.iconRes)
                button.contentDescription = action.label
                // Alpha is set back to fully opaque so that earlier alpha changes do not carry
                // over.
                button.alpha = 1f
                Unit
            }
            20 -> {
                val callable = target as RelightCallable
                // Returns whatever the callable returns.
                callable.invoke()
            }
            21 -> {
                val activity = target as LumaQOnboardingHomeEmbeddedActivity
                val context = arg as Context
                OnboardingHomeEmbeddedView(context).apply {
                    // The route from the embedded view is passed on, the second callback value is
                    // dropped, and null is sent in its place.
                    homeActionHandler = { route, _ -> activity.handleHomeAction(route, null) }
                }
            }
            // Returns the network's link properties, or null when ConnectivityManager does not
            // know that network.
            22 -> (target as ConnectivityManager).getLinkProperties(arg as Network)
            23 -> {
                val activity = target as LumaQAboutActivity
                val policy = arg as CameraLegalPoliciesResponse.Policy
                val rawUrl = policy.url.orEmpty()
                // Only https links are opened. A missing URL parses with no scheme and shows the
                // invalid-link toast instead.
                if (Uri.parse(rawUrl).scheme != "https") {
                    ToastUtils.showToast(
                        activity,
                        activity.getString(R.string.settings_about_invalid_link),
                        0
                    )
                } else {
                    // Checked in order with the id or URL tested at each step. An id containing
                    // "privacy" wins even when the URL mentions third_party, and anything
                    // unmatched counts as the user agreement.
                    val event = when {
                        policy.id.orEmpty().contains("privacy") || rawUrl.contains("privacy_policy") -> AnalyticsEvent.PRIVACY_POLICY_CLICK
                        policy.id.orEmpty().contains("third") || rawUrl.contains("third_party") -> AnalyticsEvent.THIRD_PARTY_SDK_CLICK
                        else -> AnalyticsEvent.USER_AGREEMENT_CLICK
                    }
                    AnalyticsTracker.track(event)
                    val pageTitle = policy.title.orEmpty()
                    // The URL and title travel as the extras extra_url and extra_title, and a
                    // missing title is sent as an empty string.
                    Intent(activity, LumaQLegalDocumentWebActivity::class.java)
                        .putExtra("extra_url", rawUrl)
                        .putExtra("extra_title", pageTitle)
                        .also { activity.startActivity(it) }
                }
                Unit
            }
            24 -> {
                val imageUri = target as Uri
                val imageView = arg as ImageView
                // Glide loads the image asynchronously and center-crops it so it fills the view.
                Glide.with(imageView).load(imageUri).centerCrop().into(imageView)
                Unit
            }
            25 -> {
                val action = target as () -> Unit
                action.invoke()
                Unit
            }
            26 -> {
                val activity = target as LumaQOtpLoginActivity
                val code = arg as String
                activity.verifyCode(code, false)
                Unit
            }
            27 -> {
                val activity = target as LumaQRelightDebugQrScannerActivity
                val rawText = arg as String
                // Hands the scanned text back to the caller under relight_debug_qr_text with
                // RESULT_OK, then closes the scanner.
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("relight_debug_qr_text", rawText))
                activity.finish()
                Unit
            }
            28 -> {
                val owner = target as LifecycleOwner
                val view = arg as QrCameraView
                // The camera starts only when the owner is at least STARTED. In CREATED or earlier
                // states the call does nothing.
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    view.start()
                }
                Unit
            }
            else -> {
                // Every other kind, including numbers with no branch, treats the target as a
                // sorted string set. Adding a string that is already present leaves the set
                // unchanged.
                val set = target as TreeSet<String>
                set.add(arg as String)
                Unit
            }
        }
    }
}
