package app.album2

import ai.ellalin.lumaq.R
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.a_2

/**
 * Bottom bar of the album import: the selected photos in selection order, each removed by a tap,
 * and a button that confirms the selection. Callers set the padding, adding [extraBottomPadding]
 * for the system bars.
 */
class SelectedThumbnailStrip(context: Context) : LinearLayout(context) {
    var onRemove: (PhotoAsset) -> Any? = {}
    var onDone: () -> Any? = {}
    var extraBottomPadding = 0

    private val thumbnails = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val doneButton = TextView(context).apply {
        setText(R.string.album_import_select)
        setTextColor(Color.WHITE)
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(dpToPx(16), 0, dpToPx(16), 0)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.camera_figma_pink))
            cornerRadius = dpToPx(18).toFloat()
        }
        setOnClickListener { onDone() }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(context.getColor(R.color.lumaq_page_background))
        addView(
            HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(thumbnails)
            },
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(doneButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(36)).apply {
            marginStart = dpToPx(12)
            marginEnd = dpToPx(16)
        })
    }

    /** Shows [assets] in order; the button is enabled only while something is selected. */
    fun setSelectedAssets(assets: List<PhotoAsset>) {
        thumbnails.removeAllViews()
        for (asset in assets) {
            val image = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = context.getString(R.string.album_import_unselect_photo)
                setOnClickListener(a_2(this@SelectedThumbnailStrip, asset, 10))
            }
            thumbnails.addView(image, LayoutParams(dpToPx(48), dpToPx(48)).apply { marginStart = dpToPx(16) })
            Glide.with(image).load(asset.uri).centerCrop().into(image)
        }
        doneButton.isEnabled = assets.isNotEmpty()
        doneButton.alpha = if (assets.isEmpty()) 0.4f else 1f
    }

    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
