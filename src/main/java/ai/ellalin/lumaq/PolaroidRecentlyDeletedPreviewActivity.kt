/*
 * Shows the recently deleted records in a full-screen swipeable pager, titled with the current
 * record's camera mode, with the share slot turned into a restore button and the frame and relight
 * buttons hidden. onCreate sets up the window and views, loads the list from PolaroidRecordStore,
 * picks the starting page from the intent's record id, then calls refreshPager. records,
 * currentIndex and currentRecordId are shared state. removeCurrentRecord drops the entry at
 * currentIndex, clamps the index and resubmits the list, or finishes the activity once no records
 * remain; onDestroy releases the pager.
 */
package ai.ellalin.lumaq

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.snapshots.g_2
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.media3.exoplayer.trackselection.c_2
import androidx.recyclerview.widget.RecyclerView
import app.camera.Strings
import app.camera3.FilterDownloader
import app.camera3.PolaroidActionClickListener
import app.camera6.CameraModeCatalog
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.gesture.PhotoPager
import app.image.ImageDispatchFunction
import app.imaging.ImageUtils
import kotlin.ranges.coerceAtMost

/**
 * Full-screen pager over recently deleted records; the share button is reused as a restore action.
 */
class PolaroidRecentlyDeletedPreviewActivity : AppCompatActivity() {
    /**
     * Position in records of the page on screen; it is clamped to records.lastIndex after loading
     * and after each removal.
     */
    var currentIndex = 0
    /**
     * Seeded from EXTRA_INITIAL_RECORD_ID, and set to the neighbouring record's id when
     * removeCurrentRecord moves to it.
     */
    var currentRecordId: String? = null
    lateinit var photoPager: PhotoPager
    lateinit var backdropView: View
    lateinit var titleLabel: TextView
    lateinit var recordStore: PolaroidRecordStore
    val records = mutableListOf<PolaroidRecord>()

    /**
     * Null when records is empty or currentIndex is out of range, which lets refreshPager return
     * early instead of throwing.
     */
    val currentRecord: PolaroidRecord?
        get() = records.getOrNull(currentIndex)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(1)
        window.addFlags(Int.MIN_VALUE)
        window.setBackgroundDrawable(ColorDrawable(0))
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.run {
            statusBarColor = 0
            navigationBarColor = 0xFF121218.toInt()
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        val content = ImageUtils.wrapInBlurTarget(this, layoutInflater.inflate(R.layout.activity_polaroid_recent_deleted_preview, null))
        setContentView(content)

        recordStore = PolaroidRecordStore(this)
        backdropView = findViewById(R.id.preview_backdrop)

        val rvPreviewPager = findViewById<RecyclerView>(R.id.preview_pager)
        photoPager = PhotoPager(
            rvPreviewPager,
            onPageSettled = ImageDispatchFunction(this, 9) as (Int) -> Unit,
            onDragDismissProgress = FilterDownloader(this, 1) as (View, Float, Float) -> Unit,
            onDragDismissReleased = g_2(this, 6),
        )
        titleLabel = findViewById(R.id.preview_title)
        currentRecordId = intent.getStringExtra(EXTRA_INITIAL_RECORD_ID)

        val btnDelete = findViewById<View>(R.id.btn_preview_delete)
        btnDelete.setOnClickListener(PolaroidActionClickListener(this, 1))
        val btnBack = findViewById<View>(R.id.btn_preview_back)
        btnBack.setOnClickListener(PolaroidActionClickListener(this, 0))
        val btnRestore = findViewById<ImageButton>(R.id.btn_preview_share)
        btnRestore.setImageResource(R.drawable.figma_recent_restore)
        btnRestore.contentDescription = getString(R.string.polaroid_restore)
        btnRestore.setOnClickListener(PolaroidActionClickListener(this, 2))
        findViewById<View>(R.id.btn_preview_frame).visibility = View.GONE
        findViewById<View>(R.id.btn_preview_relight).visibility = View.GONE
        // The listener gets the top bar and both action buttons, and requestApplyInsets forces an
        // insets pass so it runs at least once with the edge-to-edge window set above.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.preview_root), c_2(findViewById<View>(R.id.preview_top_bar), btnDelete, btnRestore, this))
        ViewCompat.requestApplyInsets(findViewById<View>(R.id.preview_root))

        records.clear()
        records += recordStore.listRecentlyDeletedRecords()
        // Finishing here keeps the index lookup below from running against an empty list, whose
        // lastIndex is -1.
        if (records.isEmpty()) {
            finish()
            return
        }
        // An initial id found at index 3 gives 3. An empty or unknown id falls back to
        // currentIndex, which is 0 here, clamped to lastIndex.
        currentIndex = currentRecordId?.takeIf { it.isNotEmpty() }
            ?.let { id -> records.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
            ?: currentIndex.coerceAtMost(records.lastIndex)
        refreshPager()
    }

    fun refreshPager() {
        // Without a current record the title and the pager are both left untouched.
        val record = currentRecord ?: return
        titleLabel.text = buildTitle(record)
        // The full list is resubmitted each time, mapped to files through resolveFile, and
        // position tells the pager which page to show.
        photoPager.submitItems(
            position = currentIndex,
            items = buildList(records.size) { records.mapTo(this) { it.resolveFile() } },
        )
    }

    /**
     * currentIndex must be valid, or removeAt throws. With 3 records, removing index 2 clamps the
     * index to 1, and that record's id becomes current; removing index 0 keeps index 0, which now
     * holds the former second record.
     */
    fun removeCurrentRecord() {
        records.removeAt(currentIndex)
        if (records.isEmpty()) finish()
        else {
            currentIndex = currentIndex.coerceAtMost(records.lastIndex)
            currentRecordId = records[currentIndex].id
            refreshPager()
        }
    }

    override fun onDestroy() {
        // The pager is released before super.onDestroy tears down the activity.
        photoPager.release()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun buildTitle(record: PolaroidRecord): String {
            val code = record.cameraMode?.takeIf { it.isNotEmpty() } ?: record.cameraCategory?.takeIf { it.isNotEmpty() }
            if (code.isNullOrEmpty()) return ""
            return Strings.concatBuilder("# ", CameraModeCatalog.findFilter(code).name)
        }

        const val EXTRA_INITIAL_RECORD_ID = "recent_deleted_initial_record_id"
    }
}
