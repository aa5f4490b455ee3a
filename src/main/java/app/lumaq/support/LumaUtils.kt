package app.lumaq.support

import ai.ellalin.lumaq.R
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.camera.FocalLengthTable
import app.camera6.CameraModeCatalog
import app.camera6.FilterEffect
import app.filter.PhotoDisplayLoader
import app.imaging.ImageUtils
import app.imaging.RelightSupport
import app.model.CacheEntry
import app.onboarding.AnalyticsRegistry
import app.onboarding.OnboardingDestination
import app.prefs.SharedPrefsCache
import app.push.intent.IntentMessageParser
import app.relight.RelightDebugParsedPackage
import app.relight.RelightImageSize
import app.relight.debug.CameraApiClients
import device.CameraDeviceInfo
import message.ForwardMessage
import org.json.JSONObject
import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Camera settings, startup state and small shared helpers of the app screens. */
object LumaUtils {
    private const val CAMERA = "ai.lm.cam_view"
    private const val ONBOARDING_FLOW = "lumaq_onboarding_flow"

    /** The capture countdown in seconds: 0 (off), 3 or 10. Kept for the running process only. */
    @JvmField
    var timerSeconds = 0

    @JvmStatic
    fun getCameraPermissionDenialCount(): Int =
        SharedPrefsCache.getInt(0, CAMERA, "camera_permission_denial_count")

    /** Whether captures and edits are also saved to the system album. Off until the user agrees. */
    @JvmStatic
    fun isSaveToAlbumEnabled(): Boolean = SharedPrefsCache.getBoolean(CAMERA, "save_to_album_enabled", false)

    @JvmStatic
    fun setSaveToAlbumEnabled(enabled: Boolean) {
        SharedPrefsCache.putBoolean(CAMERA, "save_to_album_enabled", enabled)
    }

    /** Whether the album permission has been asked for; false when the write does not commit. */
    @JvmStatic
    fun setAlbumPermissionHandled(handled: Boolean): Boolean =
        SharedPrefsCache.putBooleanAndCommit(CAMERA, "album_permission_request_handled", handled)

    @JvmStatic
    fun isAlbumPermissionHandled(): Boolean =
        SharedPrefsCache.getBoolean(CAMERA, "album_permission_request_handled", false)

    @JvmStatic
    fun setLocationEnabled(enabled: Boolean) {
        SharedPrefsCache.putBoolean(CAMERA, "location_enabled", enabled)
    }

    /** The output aspect ratio, one of "4:3", "1:1" and "16:9"; "4:3" until one is chosen. */
    @JvmStatic
    fun getOutputAspectRatio(): String = SharedPrefsCache.getString(CAMERA, "output_aspect_ratio", "4:3")

    @JvmStatic
    fun setOutputAspectRatio(ratio: String) {
        SharedPrefsCache.putString(CAMERA, "output_aspect_ratio", ratio)
    }

    @JvmStatic
    fun isProcessedJpegQualificationEnabled(): Boolean =
        SharedPrefsCache.getBoolean(CAMERA, "magic.camera.processedJpegQualification.enabled", false)

    @JvmStatic
    fun setProcessedJpegQualificationEnabled(enabled: Boolean) {
        SharedPrefsCache.putBoolean(CAMERA, "magic.camera.processedJpegQualification.enabled", enabled)
    }

    /** The language tag chosen in the app ("zh-Hans", "zh-Hant" or "en"); empty follows the system. */
    @JvmStatic
    fun getAppLanguage(): String = SharedPrefsCache.getString(CAMERA, "app_language", "")

    /** The signed-in account's id, or an empty string for a guest. */
    @JvmStatic
    fun getCurrentAccountId(): String = CameraApiClients.userId

    /** True when this policy version is not the one the user accepted, so the guide must show. */
    @JvmStatic
    fun shouldShowPersonalInfoGuide(entry: CacheEntry): Boolean =
        entry.key() != SharedPrefsCache.getString("ai.lm.startup_personal_info_guide", "accepted_policy", "")

    /** Stores the onboarding journey state synchronously; false when the commit fails. */
    @JvmStatic
    fun persistJourneyState(context: Context, state: AnalyticsRegistry): Boolean =
        context.applicationContext.getSharedPreferences(ONBOARDING_FLOW, Context.MODE_PRIVATE).edit()
            .putString("journey_state", state.value).commit()

    /** Where startup leads for the stored journey state: a pending onboarding, or the camera home. */
    @JvmStatic
    fun getOnboardingStage(context: Context): OnboardingDestination {
        val stored = context.applicationContext.getSharedPreferences(ONBOARDING_FLOW, Context.MODE_PRIVATE)
            .getString("journey_state", null)
        return when (AnalyticsRegistry.entries.firstOrNull { it.value == stored }) {
            AnalyticsRegistry.PENDING_ONBOARDING_IMMERSIVE -> OnboardingDestination.ONBOARDING_IMMERSIVE
            AnalyticsRegistry.PENDING_ONBOARDING_HOME_EMBEDDED -> OnboardingDestination.ONBOARDING_HOME_EMBEDDED
            else -> OnboardingDestination.NORMAL_HOME
        }
    }

    /** The photo loader shared by every screen of the application. */
    @JvmStatic
    fun getRegistryForContext(context: Context): PhotoDisplayLoader {
        val appContext = context.applicationContext
        return synchronized(PhotoDisplayLoader.instances) {
            PhotoDisplayLoader.instances.getOrPut(appContext) { PhotoDisplayLoader(appContext) }
        }
    }

    /** A share intent for one image, or for several with ACTION_SEND_MULTIPLE, readable by the target. */
    @JvmStatic
    fun buildShareIntent(context: Context, uris: ArrayList<Uri>): Intent {
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.type = "image/*"
        if (uris.isNotEmpty()) {
            val clip = ClipData.newUri(context.contentResolver, "image", uris[0])
            for (i in 1 until uris.size) clip.addItem(ClipData.Item(uris[i]))
            intent.clipData = clip
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /**
     * The relight source size: near-square inputs (short/long >= 0.75) get a 1080 px short edge,
     * others a 1440 px long edge. Inputs already smaller keep their size.
     */
    @JvmStatic
    fun computeTargetSize(width: Int, height: Int): RelightImageSize {
        if (width <= 0 || height <= 0) return RelightImageSize(max(width, 1), max(height, 1))
        val shortEdge = min(width, height)
        val longEdge = max(width, height)
        val scale = if (shortEdge.toDouble() / longEdge >= 0.75) 1080.0 / shortEdge else 1440.0 / longEdge
        if (scale >= 1.0) return RelightImageSize(width, height)
        return RelightImageSize(
            max(1, (width * scale).roundToInt()),
            max(1, (height * scale).roundToInt()),
        )
    }

    /** The metadata.json of an imported relight debug material, as RelightStore.readLocalEntry reads it. */
    @JvmStatic
    fun buildLocalEntryJson(parsed: RelightDebugParsedPackage, setCode: String, scannedAt: Instant): JSONObject =
        JSONObject()
            .put("schema", "lumaq-relight-local-entry@1")
            .put("materialId", parsed.materialId)
            .put("materialRevision", parsed.materialRevision)
            .put("shareId", setCode)
            .put("scannedAt", scannedAt.toString())
            .put("presetSha256", parsed.presetSha256)
            .put("sourceThumbnailRelativePath", "assets/Source.thumbnail.jpg")
            .apply { parsed.compareContext?.let { put("compareContext", it.toJson()) } }

    /**
     * Hands a push service intent to the parsers: the message type comes from its "type" extra
     * (4096 when unreadable), and each parser that knows the type reads the message.
     */
    @JvmStatic
    fun dispatchPushIntent(context: Context, intent: Intent, service: Any) {
        val type = ImageUtils.decryptString(intent.getStringExtra("type"))?.toIntOrNull() ?: 4096
        for (parserType in 0..1) {
            val message = IntentMessageParser(parserType).parseMessage(type, context, intent) ?: continue
            RelightSupport.logMcsDebug("${service.javaClass.simpleName} receive message: $message")
        }
    }

    /**
     * Reports push statistics records. No system push service runs in this build to take them,
     * so they are written to the log.
     */
    @JvmStatic
    fun sendStatisticsViaMcs(context: Context, records: List<ForwardMessage>) {
        records.forEach { RelightSupport.logMcsDebug("statistics for ${context.packageName}: $it") }
    }

    @JvmStatic
    fun toBooleanOrDefault(value: Any?, def: Boolean): Boolean = when (value) {
        is Boolean -> value
        is String -> value.toBooleanStrictOrNull() ?: def
        else -> def
    }

    @JvmStatic
    fun toFloatVal(value: Any?, def: Float): Float = when (value) {
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull() ?: def
        else -> def
    }

    @JvmStatic
    fun toIntVal(def: Int, value: Any?): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: def
        else -> def
    }

    @JvmStatic
    fun toLongVal(def: Long, value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: def
        else -> def
    }

    /** Asks to confirm deleting photos; onConfirm runs on the delete button. */
    @JvmStatic
    fun showDeleteConfirm(activity: Activity, onConfirm: () -> Any?): Dialog =
        showResourceDialog(
            activity,
            R.string.polaroid_delete_confirm_title,
            R.string.polaroid_delete_confirm_message,
            R.string.common_cancel,
            R.string.polaroid_delete,
            onConfirm,
        )

    @JvmStatic
    fun showResourceDialog(
        activity: Activity,
        titleRes: Int,
        messageRes: Int,
        negativeRes: Int,
        positiveRes: Int,
        onPositive: () -> Any?,
    ): Dialog = showOptionsDialog(
        activity,
        activity.getString(titleRes),
        activity.getString(messageRes),
        activity.getString(negativeRes),
        activity.getString(positiveRes),
        null,
        onPositive,
    )

    /**
     * Shows the common two-button dialog. Either button dismisses it before its callback runs;
     * onCancel runs on back or an outside tap. onShown receives the dialog once it is showing. A
     * non-null extraText adds a text action under the buttons that dismisses and runs onExtra.
     */
    @JvmStatic
    fun showOptionsDialog(
        activity: Activity,
        title: String,
        message: String?,
        negativeText: String,
        positiveText: String,
        onNegative: (() -> Any?)?,
        onPositive: (() -> Any?)?,
        onCancel: (() -> Any?)? = null,
        onShown: ((Dialog) -> Any?)? = null,
        extraText: String? = null,
        onExtra: (() -> Any?)? = null,
    ): Dialog {
        val res = activity.resources
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(1)
        val textSize = res.getDimension(R.dimen.common_dialog_text_size)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        val outer = res.getDimensionPixelSize(R.dimen.common_dialog_outer_padding)
        layout.setPadding(
            outer,
            res.getDimensionPixelSize(R.dimen.common_dialog_panel_top_padding),
            outer,
            res.getDimensionPixelSize(R.dimen.common_dialog_panel_bottom_padding),
        )
        val titleView = TextView(activity).apply {
            text = title
            setTextColor(0xFFF2F2F2.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        layout.addView(titleView, LinearLayout.LayoutParams(-1, res.getDimensionPixelSize(R.dimen.common_dialog_title_height)))
        if (!message.isNullOrBlank()) {
            val messageView = TextView(activity).apply {
                text = message
                setTextColor(0xCCF2F2F2.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                gravity = Gravity.CENTER
                setLineSpacing(res.getDimension(R.dimen.common_dialog_text_line_height) - textSize, 1f)
            }
            val inset = res.getDimensionPixelSize(R.dimen.common_dialog_message_horizontal_inset)
            layout.addView(messageView, LinearLayout.LayoutParams(-1, -2).apply {
                leftMargin = inset
                rightMargin = inset
                topMargin = res.getDimensionPixelSize(R.dimen.common_dialog_content_spacing)
            })
        }
        val actions = LinearLayout(activity)
        actions.orientation = LinearLayout.HORIZONTAL
        val negative = RelightSupport.createDialogButton(activity, negativeText, false)
        negative.setOnClickListener { dialog.dismiss(); onNegative?.invoke() }
        val positive = RelightSupport.createDialogButton(activity, positiveText, true)
        positive.setOnClickListener { dialog.dismiss(); onPositive?.invoke() }
        val buttonHeight = RelightSupport.dpToPx(activity, 48)
        actions.addView(negative, LinearLayout.LayoutParams(0, buttonHeight, 1f))
        actions.addView(positive, LinearLayout.LayoutParams(0, buttonHeight, 1f).apply {
            leftMargin = res.getDimensionPixelSize(R.dimen.common_dialog_action_spacing)
        })
        layout.addView(actions, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = res.getDimensionPixelSize(R.dimen.common_dialog_content_padding)
        })
        if (extraText != null) {
            val extra = TextView(activity).apply {
                text = extraText
                setTextColor(0x99F2F2F2.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                gravity = Gravity.CENTER
                setOnClickListener { dialog.dismiss(); onExtra?.invoke() }
            }
            layout.addView(extra, LinearLayout.LayoutParams(-1, buttonHeight))
        }
        dialog.setContentView(ImageUtils.wrapDialogContent(activity, layout))
        dialog.setOnCancelListener { onCancel?.invoke() }
        ImageUtils.setDialogWidth(
            dialog,
            min(res.displayMetrics.widthPixels - RelightSupport.dpToPx(activity, 48), res.getDimensionPixelSize(R.dimen.common_dialog_width)),
        )
        dialog.show()
        onShown?.invoke(dialog)
        return dialog
    }

    // ---- zoom ----

    /**
     * The optical small-size scale ratio: how far below 1x the widest lens reaches, as the ratio
     * of its equivalent focal to the wide anchor's (for example 0.6), taken from the preferred
     * camera's zoom range when the device gives one. 1 without a zoom ratio range (before API 30)
     * or without a lens wider than the anchor.
     */
    @JvmStatic
    fun computeScaleFactor(table: FocalLengthTable, maxZoom: Float?, info: CameraDeviceInfo, cameraId: String?): Float {
        if (maxZoom == null || table.records.isEmpty()) return 1f
        val preferredMin = info.preferredMinZoom
        if (cameraId != null && cameraId == info.preferredCameraId && preferredMin != null && preferredMin > 0f && preferredMin < 1f) {
            return preferredMin
        }
        val widest = table.findMinBaseRecord() ?: return 1f
        val ratio = table.baseRatio(widest)
        return if (ratio.isFinite() && ratio > 0f && ratio < 1f) ratio else 1f
    }

    /**
     * True when a back camera zoom lies below the lower zoom bound the request carries (a bound
     * of 0 or less sets none): such a zoom is only partly reachable and is rejected.
     */
    @JvmStatic
    fun isLutStrengthPartial(minZoom: Float, isBackCamera: Boolean, zoom: Float): Boolean =
        isBackCamera && minZoom > 0f && zoom < minZoom - 0.001f
}

/** The id of the built-in camera mode whose post-processing is [spec]: its key in the resource registry. */
fun getRawCameraResourceId(spec: FilterEffect): String =
    CameraModeCatalog.BUILTIN_FILTERS.firstOrNull { it.postProcess == spec }?.id
        ?: throw IllegalArgumentException("No camera mode for post-process $spec")
