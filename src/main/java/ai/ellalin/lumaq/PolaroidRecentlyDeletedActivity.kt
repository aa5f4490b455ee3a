/*
 * Lists recently deleted polaroid records in a three-column grid, with a selection mode for
 * restore and delete. onCreate sets up an immersive dark window and turns the album title bar into
 * a static title. It wires each button to a RecentlyDeletedClickListener with a distinct integer,
 * then starts the first load. items holds the shown records and selectedItems their selected ids;
 * the select-all label and the count text both read these. onResume reloads only when the user
 * returns after the first resume, and back leaves selection mode before leaving the screen.
 */
package ai.ellalin.lumaq

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.album.PolaroidAlbumAdapter
import app.camera3.DispatchRunnable
import app.camera3.RecentlyDeletedClickListener
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.platform.InsetsPaddingListener
import com.google.android.material.textfield.h_2

class PolaroidRecentlyDeletedActivity : AppCompatActivity() {
    val items = ArrayList<PolaroidRecord>()
    /**
     * LinkedHashSet keeps ids in the order they were selected and ignores duplicates.
     */
    val selectedItems = LinkedHashSet<String>()
    lateinit var adapter: PolaroidAlbumAdapter
    lateinit var selectAllButton: TextView
    lateinit var selectButton: ImageButton
    lateinit var selectionActionBar: View
    lateinit var selectionCountText: TextView
    lateinit var backButton: View
    var loader: PolaroidRecordStore? = null
    var selectionMode = false
    /**
     * Stays false through the first onResume, which skips a reload because onCreate has already
     * started one.
     */
    var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0xFF121218.toInt()
        window.navigationBarColor = Color.TRANSPARENT
        window.navigationBarDividerColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) {
            h_2.v(window)
        }
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        // Applies the older systemUiVisibility flags as well as the insets controller. With sticky
        // immersive mode, a swipe shows the hidden bars only for a short time.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContentView(R.layout.activity_polaroid_recent_deleted)

        val rootContainer = findViewById<View>(R.id.root_container)
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, InsetsPaddingListener(3))
        ViewCompat.requestApplyInsets(rootContainer)

        loader = PolaroidRecordStore(this)
        backButton = findViewById(R.id.btn_back)
        backButton.setOnClickListener(RecentlyDeletedClickListener(this, 0))
        // The shared title container is made inert so the title cannot be tapped or focused here.
        findViewById<LinearLayout>(R.id.btn_album_title).apply {
            isClickable = false
            isFocusable = false
            background = null
            elevation = 0f
            setPadding(0, 0, 0, 0)
        }
        findViewById<View>(R.id.iv_title_camera_icon).visibility = View.GONE
        findViewById<View>(R.id.iv_title_chevron).visibility = View.GONE
        findViewById<TextView>(R.id.tv_title).setText(R.string.settings_recent_deleted)
        findViewById<TextView>(R.id.tv_empty_state).setText(R.string.polaroid_recent_deleted_empty)
        findViewById<TextView>(R.id.tv_recent_deleted_description).apply {
            setText(R.string.polaroid_recent_deleted_description)
            visibility = View.VISIBLE
        }

        selectAllButton = findViewById(R.id.btn_selection_select_all)
        selectAllButton.setOnClickListener(RecentlyDeletedClickListener(this, 1))
        selectButton = findViewById(R.id.btn_album_select)
        selectButton.setOnClickListener(RecentlyDeletedClickListener(this, 2))
        selectionActionBar = findViewById(R.id.selection_action_bar)
        selectionCountText = findViewById(R.id.tv_selection_count)
        // Reuses the share button as a restore button by swapping its icon and description.
        findViewById<ImageButton>(R.id.btn_selection_share).apply {
            setImageResource(R.drawable.figma_recent_restore)
            contentDescription = getString(R.string.polaroid_restore)
            setOnClickListener(RecentlyDeletedClickListener(this@PolaroidRecentlyDeletedActivity, 3))
        }
        findViewById<View>(R.id.btn_selection_delete).setOnClickListener(RecentlyDeletedClickListener(this, 4))

        findViewById<RecyclerView>(R.id.recycler_view).let { recyclerView ->
            recyclerView.layoutManager = GridLayoutManager(this, 3)
            adapter = PolaroidAlbumAdapter().apply {
                showRecentDeleted = true
                notifyDataSetChanged()
                // Grid item clicks go through TaggedCallbackAdapter built with this activity.
                onItemClick = TaggedCallbackAdapter(this@PolaroidRecentlyDeletedActivity, 26)
            }
            recyclerView.adapter = adapter
        }
        loadItems()
    }

    override fun onResume() {
        super.onResume()
        if (resumed && loader != null) loadItems()
        resumed = true
    }

    override fun onBackPressed() {
        // In selection mode, back only leaves that mode and the activity stays open.
        if (selectionMode) {
            exitSelectionMode()
            return
        }
        super.onBackPressed()
    }

    fun loadItems() {
        findViewById<View>(R.id.iv_loading).visibility = View.VISIBLE
        // Shows the loading indicator on the UI thread, then starts a new plain thread for each
        // load.
        Thread(DispatchRunnable(this, 5)).start()
    }

    fun exitSelectionMode() {
        selectionMode = false
        selectedItems.clear()
        backButton.visibility = View.VISIBLE
        selectAllButton.visibility = View.GONE
        selectButton.setImageResource(R.drawable.icons_multiple_choice)
        selectionActionBar.visibility = View.GONE
        adapter.selectionEnabled = false
        adapter.setSelectedRecords(null, false)
        adapter.notifyDataSetChanged()
        updateSelectionCount()
    }

    fun updateSelectAllText() {
        // The isNotEmpty check keeps an empty list from showing "cancel select all". containsAll
        // ignores extra entries: with ids a, b and c, the selection {a, b, c, x} still counts as
        // all selected.
        val allSelected = items.map { it.id }.let { ids ->
            ids.isNotEmpty() && selectedItems.containsAll(ids)
        }
        selectAllButton.setText(
            if (allSelected) R.string.polaroid_cancel_select_all else R.string.polaroid_select_all,
        )
    }

    fun updateSelectionCount() {
        // Skips the update if onCreate has not yet assigned the view.
        if (::selectionCountText.isInitialized) {
            selectionCountText.text = getString(R.string.polaroid_selected_count, selectedItems.size)
        }
    }
}
