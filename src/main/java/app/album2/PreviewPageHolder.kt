package app.album2

import ai.ellalin.lumaq.R
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.util.c_2
import androidx.recyclerview.widget.RecyclerView
import app.gesture.ZoomableImageView
import com.bumptech.glide.Glide

/**
 * One page of the album import preview: a zoomable photo that shows the screen-sized preview first
 * and then the full image, a spinner when loading takes a while, and an error text.
 */
class PreviewPageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    },
) {
    /** Load progress of the page: what is shown, what is requested, and whether a load failed. */
    class PageState {
        var quality = ImageQuality.NONE
        var target = ImageQuality.NONE
        var failed = false
        /** Set once any requested image has arrived. */
        var callbackInvoked = false
    }

    val zoomView = ZoomableImageView(parent.context)
    val progressBar = ProgressBar(parent.context).apply { visibility = View.GONE }
    val errorView = TextView(parent.context).apply {
        setText(R.string.album_import_preview_failed)
        setTextColor(Color.WHITE)
        visibility = View.GONE
    }
    val stateHolder = PageState()
    var asset: PhotoAsset? = null
    /** True for the page the pager has settled on; only it loads the full image. */
    var visible = false
    var active = false
        @JvmName("markActive") set

    /** Shows the spinner if the preview is still missing when it runs. */
    var timeoutRunnable: Runnable? = null
    private var generation = 0
    private val targets = ArrayList<AssetImageTarget>()

    init {
        val root = itemView as FrameLayout
        root.addView(zoomView, FrameLayout.LayoutParams(-1, -1))
        val spinnerSize = (36 * root.resources.displayMetrics.density + 0.5f).toInt()
        root.addView(progressBar, FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER))
        root.addView(errorView, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
    }

    /** Attached pages load what they are bound to; detached ones stop loading. */
    fun setActive(value: Boolean) {
        active = value
        if (!value) {
            cancelLoads()
        } else if (asset != null) {
            loadThumbnail()
            if (visible) loadFullImage()
        }
    }

    fun loadThumbnail() {
        val current = asset ?: return
        stateHolder.target = ImageQuality.PREVIEW
        val size = itemView.resources.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }
        Glide.with(zoomView).load(current.uri).override(size).fitCenter()
            .into(AssetImageTarget(this, current, bindingAdapterPosition, 1).also(targets::add))
        val timeout = c_2(this, generation, current, 13)
        timeoutRunnable = timeout
        zoomView.postDelayed(timeout, SPINNER_DELAY_MS)
    }

    fun loadFullImage() {
        val current = asset ?: return
        stateHolder.target = ImageQuality.FINAL
        Glide.with(zoomView).load(current.uri)
            .into(AssetImageTarget(this, current, bindingAdapterPosition, 0).also(targets::add))
    }

    /** Drops pending loads, so their results never reach this page again. */
    fun cancelLoads() {
        generation++
        timeoutRunnable?.let(zoomView::removeCallbacks)
        timeoutRunnable = null
        val requests = Glide.with(zoomView)
        targets.forEach(requests::clear)
        targets.clear()
        stateHolder.callbackInvoked = false
    }

    /** Whether a result for [asset] at [position] still belongs here; the full image also needs the page to be current. */
    fun isCurrentLoad(asset: PhotoAsset, position: Int, final: Boolean): Boolean =
        active && asset == this.asset && position == bindingAdapterPosition && (!final || visible)

    /** Whether a timeout posted for [asset] under [opCode] still belongs to the current load. */
    fun matchesRequest(asset: PhotoAsset, opCode: Int, final: Boolean): Boolean =
        active && opCode == generation && asset == this.asset && (!final || visible)

    fun onStaleResult(position: Int, kind: String) {
        // A late result for a page that has moved on is simply not shown.
    }

    fun onImageApplied() {
        stateHolder.callbackInvoked = true
        timeoutRunnable?.let(zoomView::removeCallbacks)
        timeoutRunnable = null
        progressBar.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    private companion object {
        const val SPINNER_DELAY_MS = 300L
    }
}
