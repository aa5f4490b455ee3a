/*
 * Builds a screen for one stored polaroid record that renders a full-screen preview on background
 * threads and offers back, save and watermark buttons. onCreate sets up an edge-to-edge window,
 * wires the buttons and starts a named background load for the record id from the intent.
 * applyLoadedRecord takes a load result, copies it into the activity's fields and starts
 * renderPreview, which hands those fields to a preview task. The flags loading, rendering and
 * saving are shared state: updateControls reads them to gate the buttons and spinner, and
 * onDestroy reads them before freeing bitmaps.
 */
package ai.ellalin.lumaq

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import animal.collage.snapshot.CreativeEffectSnapshotEnvelope

import app.analytics.AnalyticsTracker
import app.camera.Strings
import app.camera3.ImageSaver
import app.camera3.PreviewRenderTask
import app.camera3.WatermarkActionListener
import app.camera3.WatermarkLoader
import app.camera6.CameraModeCatalog
import app.capture.RetroSparkleSnapshot
import app.filter.EditParams
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.image.CaptureRenderer
import app.postcard.PostcardConfig
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils

import java.io.File

import org.json.JSONObject

class PolaroidWatermarkEditActivity : AppCompatActivity() {

    lateinit var record: PolaroidRecord
    lateinit var watermarkPreview: ImageView
    lateinit var saveButton: ImageButton
    lateinit var watermarkButton: ImageButton
    lateinit var loadingIndicator: View
    lateinit var recordStore: PolaroidRecordStore

    var sourceBitmap: Bitmap? = null
    var previewBitmap: Bitmap? = null
    var effect: RetroSparkleSnapshot? = null
    var photoSource: PostcardConfig? = null
    var renderSettings: CreativeEffectSnapshotEnvelope? = null
    var sourceFile: File? = null
    var encodedData: ByteArray? = null
    /**
     * When true, renderPreview treats encodedData as unusable and needs sourceBitmap instead.
     */
    var skipData = false
    /**
     * The record's timemarkId at load; updateControls compares it with mode to decide whether
     * there is anything to save.
     */
    var recordType = 0
    var recordVersion = 0
    var mode = 0
    var timestamp = 0L
    var loading = false
    var rendering = false
    var saving = false
    var pending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Content now draws behind the system bars, so the insets listener set on root below is
        // what keeps the bars and controls clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        window.navigationBarDividerColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            com.google.android.material.textfield.h_2.v(window)
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // With the swipe behaviour above, the hidden navigation bar can return briefly on a swipe
        // and then hide again.
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(R.layout.activity_polaroid_watermark_edit)
        watermarkPreview = findViewById(R.id.watermark_preview_image)
        saveButton = findViewById(R.id.btn_watermark_save)
        watermarkButton = findViewById(R.id.btn_watermark_toggle)
        loadingIndicator = findViewById(R.id.watermark_loading_indicator)
        val root = findViewById<View>(R.id.watermark_root)
        val topBar = findViewById<View>(R.id.watermark_top_bar)
        val bottomControls = findViewById<View>(R.id.watermark_bottom_group)
        ViewCompat.setOnApplyWindowInsetsListener(
            root,
            androidx.media3.exoplayer.source.h_2(topBar, bottomControls, this)
        )
        // Forces a first insets pass so the listener runs without waiting for a system change.
        ViewCompat.requestApplyInsets(root)
        recordStore = PolaroidRecordStore(applicationContext)
        val recordId = intent.getStringExtra("watermark_record_id")
        findViewById<View>(R.id.btn_watermark_back).setOnClickListener((WatermarkActionListener(this, 0)))
        saveButton.setOnClickListener((WatermarkActionListener(this, 1)))
        watermarkButton.setOnClickListener((WatermarkActionListener(this, 2)))
        // Set before updateControls so both buttons start disabled and the spinner visible until
        // the load result arrives.
        loading = true
        ThreadPools.executeNamed("polaroid-watermark-load", (WatermarkLoader(recordId, this)))
        // Runs before record is assigned; it reads only the flags, mode and recordType, both still
        // 0, so save stays disabled.
        updateControls()
    }

    override fun onDestroy() {
        // A render or save still in flight may be using these bitmaps, so they are left alone in
        // that case.
        if (!saving && !rendering) {
            releaseBitmaps()
        }
        super.onDestroy()
    }

    /**
     * Returns the stored file at once if present; otherwise, while ImageSaver reports the record
     * as pending, it polls every 20 ms. For example, a file written 130 ms later is found on about
     * the seventh poll.
     */
    fun findRecordFile(record: PolaroidRecord, preview: Boolean): File? {
        val recordId = record.id
        var file = recordStore.getPreviewFile(recordId, preview)
        if (file != null) return file
        // Wait up to 5 s while the record is still being saved.
        val deadline = SystemClock.elapsedRealtime() + 5000L
        while (ImageSaver.isPendingRecord(recordId) && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(20L)
            file = recordStore.getPreviewFile(recordId, preview)
            if (file != null) return file
        }
        // One last lookup covers a file that lands just as the loop stops, whether on the deadline
        // or because the record is no longer pending.
        return recordStore.getPreviewFile(recordId, preview)
    }

    /**
     * An empty cameraMode counts as missing and falls back to cameraCategory, then to an empty
     * name. Any source value other than 1 is reported as sandbox_album. Throws if record is not
     * yet assigned.
     */
    fun buildAnalyticsProperties(): LinkedHashMap<String, Any?> {
        val selectedRecord = record
        var cameraMode = selectedRecord.cameraMode
        if (cameraMode == null || cameraMode.isEmpty()) {
            cameraMode = null
        }
        var name: String? = cameraMode
        if (name == null) {
            cameraMode = selectedRecord.cameraCategory
            name = cameraMode ?: ""
        }
        val filter = CameraModeCatalog.findFilter(name)
        val source = if (selectedRecord.source == 1) "system_import" else "sandbox_album"
        return AnalyticsTracker.properties(
            "photo_id", selectedRecord.id,
            "filter_id", filter.id,
            "filter_name", filter.name,
            "photo_source", source
        ) as LinkedHashMap<String, Any?>
    }

    fun applyLoadedRecord(
        recordId: String?,
        record: PolaroidRecord?,
        sourceFile: File?,
        sourceBitmap: Bitmap?,
        effect: RetroSparkleSnapshot?,
        photoSource: PostcardConfig?,
        renderSettings: CreativeEffectSnapshotEnvelope?,
        encodedData: ByteArray?,
        skipData: Boolean,
        loadedTimestamp: Long
    ) {
        // Cleared before any check, so the failure and finishing paths also end the loading state.
        loading = false
        if (isFinishing || isDestroyed) {
            // Nothing else will own this bitmap once the activity is gone, so it is recycled here.
            sourceBitmap?.recycle()
            return
        }
        // Because && binds tighter than ||, this fails only when record is null or both image
        // inputs are null; one of them is enough.
        if (record == null || sourceBitmap == null && encodedData == null) {
            Logger.warn(
                "PolaroidWatermarkEdit",
                "failed to load watermark editor: record=" + recordId + ", image=" + (sourceFile?.absolutePath)
            )
            ToastUtils.showToast(
                this,
                getString(R.string.polaroid_edit_save_failed),
                0
            )
            finish()
            return
        }

        this.record = record
        this.sourceBitmap = sourceBitmap
        this.effect = effect
        this.photoSource = photoSource
        this.renderSettings = renderSettings
        this.sourceFile = sourceFile
        this.encodedData = encodedData
        this.skipData = skipData
        this.recordVersion = record.frameId
        this.recordType = record.timemarkId
        // mode starts at 1, so a record whose timemarkId is, say, 0 is dirty at once (1 != 0) and
        // save enables as soon as rendering ends.
        this.mode = 1
        // Only a record whose type is 1 keeps its loaded time; any other type takes the current
        // time.
        this.timestamp = if (recordType == 1) loadedTimestamp else System.currentTimeMillis()
        // Same name fallback as buildAnalyticsProperties, but a missing or empty name leaves the
        // title blank instead of looking up a filter.
        findViewById<TextView>(R.id.watermark_title).text = run {
            var cameraMode = record.cameraMode
            if (cameraMode == null || cameraMode.isEmpty()) {
                cameraMode = null
            }
            var name: String? = cameraMode
            if (name == null) {
                cameraMode = record.cameraCategory
                name = cameraMode
            }
            if (name.isNullOrEmpty()) ""
            else Strings.concatBuilder("# ", CameraModeCatalog.findFilter(name).name)
        }
        renderPreview()
    }

    /**
     * Returns null when the record has no directory path, when creative.json is absent, or when
     * its effect_id is not retro_sparkle. A malformed file throws JSONException out of this
     * method.
     */
    fun loadCreativeEffect(record: PolaroidRecord): RetroSparkleSnapshot? {
        val previewFile = record.photoDirectoryPath?.let(::File) ?: return null
        val creativeFile = File(previewFile, "creative.json")
        val renderer = CaptureRenderer(this)
        if (creativeFile.isFile) {
            val root = JSONObject(creativeFile.readText())
            if (root.optString("effect_id") == "retro_sparkle") {
                return renderer.parseRetroSparkle(root)
            }
        }
        return null
    }

    fun releaseBitmaps() {
        // The preview can be the very same object as the source; the identity check stops it from
        // being recycled twice.
        previewBitmap?.takeIf { it != sourceBitmap }?.recycle()
        sourceBitmap?.recycle()
        previewBitmap = null
        sourceBitmap = null
        effect = null
        photoSource = null
        renderSettings = null
        sourceFile = null
        encodedData = null
        skipData = false
    }

    fun renderPreview() {
        // Skips while a render is running, and when there is no usable input: it needs
        // sourceBitmap, or encodedData with skipData false.
        if (rendering || (encodedData == null || skipData) && sourceBitmap == null) return
        rendering = true
        // Longer screen side, so on a 1080 x 2400 display the preview targets an edge of 2400.
        val targetEdge = Math.max(
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels
        )
        // Runs after rendering is set, so the buttons disable and the spinner shows for the whole
        // render.
        updateControls()
        ThreadPools.executeNamed(
            "polaroid-watermark-preview",
            PreviewRenderTask(
                encodedData, this, renderSettings,
                EditParams(recordVersion, mode, timestamp),
                targetEdge, sourceBitmap, photoSource, effect
            )
        )
    }

    /**
     * Save needs an unsaved change and all three flags clear; the watermark button needs only the
     * flags clear. The spinner tracks loading and rendering but not saving.
     */
    fun updateControls() {
        val dirty = mode != recordType
        saveButton.setEnabled(dirty && !loading && !rendering && !saving)
        saveButton.setAlpha(if (saveButton.isEnabled()) 1.0f else 0.36f)
        watermarkButton.setEnabled(!loading && !rendering && !saving)
        watermarkButton.imageTintList = ColorStateList.valueOf(
            if (mode == 1) Color.rgb(0xFF, 0x6F, 0x91) else Color.WHITE
        )
        loadingIndicator.setVisibility(
            if (loading || rendering) View.VISIBLE else View.GONE
        )
    }
}
