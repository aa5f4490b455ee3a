/*
 * Builds an album-list row entirely in code, with no layout inflation. The superclass call creates
 * the horizontal root, and the property initializers create the cover and the two text views.
 * `init` then adds them left to right, with an arrow whose reference is not kept. Callers bind an
 * album by writing to `thumbnail`, `titleView` and `subtitleView`.
 */
package app.album2

import ai.ellalin.lumaq.R
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.album2.CameraUtils.dpToPx
import androidx.recyclerview.widget.RecyclerView

/**
 * 相册列表项的ViewHolder，负责管理单个相册项UI组件
 *
 * 该ViewHolder用于RecyclerView中显示相册列表，包含封面图片、标题、计数和导航箭头四个主要UI组件。
 * 所有UI元素在初始化时创建，封面、标题和计数视图保存引用以便更新。
 *
 * 布局结构：
 * - 水平LinearLayout作为根容器
 * - 左侧72x72dp封面缩略图
 * - 中间垂直布局显示相册标题和计数
 * - 右侧24x24dp导航箭头
 *
 * @param parent 父容器ViewGroup，用于获取Context
 * @see AlbumInfo 相册数据模型
 */
class AlbumViewHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(
    LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 添加左右内边距
        val horizontalMargin = dpToPx(context, 16)
        /**
         * The right padding recomputes 16dp rather than reusing `horizontalMargin`, so changing
         * one side does not change the other.
         */
        setPadding(horizontalMargin, 0, dpToPx(context, 16), 0)
        /**
         * The fixed 88dp height, together with centred gravity, leaves (88 − 72) / 2 = 8dp above
         * and below the 72dp cover.
         */
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(context, 88)
        )
    }
) {
    // 相册封面图片视图，用于显示相册的预览图像
    val thumbnail: ImageView = ImageView(itemView.context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // 暗色背景圆角矩形
        val cornerRadius = dpToPx(context, 8)
        background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            setColor(android.graphics.Color.rgb(36, 36, 36)) // 暗色背景
            this.cornerRadius = cornerRadius.toFloat()
        }
        // Clips the image to the rounded background's outline, so cover pixels do not overflow the
        // 8dp corners.
        clipToOutline = true
    }
    // 相册标题文本视图，显示相册名称
    val titleView: TextView = TextView(itemView.context).apply {
        setTextColor(Color.WHITE)
        textSize = 16f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    // 相册计数文本视图，显示相册中的图像数量
    val subtitleView: TextView = TextView(itemView.context).apply {
        // Alpha 128 out of 255 renders the count at about half opacity.
        setTextColor(Color.argb(128, 255, 255, 255)) // 使用更柔和的白色
        textSize = 12f
    }

    // This runs after the property initializers above, so the three views already exist when they
    // are added here.
    init {
        // 导航指示箭头视图
        val arrowView = ImageView(itemView.context).apply {
            setImageResource(R.drawable.ios_icon_right_arrow)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        (itemView as LinearLayout).apply {
            // 1. 添加左侧缩略图
            addView(
                thumbnail,
                LinearLayout.LayoutParams(
                    dpToPx(context, 72), // 缩略图宽度
                    dpToPx(context, 72) // 缩略图高度
                )
            )

            // 2. 添加中间垂直布局，包含标题和计数
            val textColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
            }
            textColumn.addView(
                titleView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // 宽度撑满父容器
                    ViewGroup.LayoutParams.WRAP_CONTENT // 高度自适应内容
                )
            )
            textColumn.addView(
                subtitleView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // 宽度撑满父容器
                    ViewGroup.LayoutParams.WRAP_CONTENT // 高度自适应内容
                )
            )

            // With width 0 and weight 1, the column takes whatever remains. For example, a 360dp
            // row gives 360 − 32 padding − 72 cover − 24 arrow − 24 − 16 margins = 192dp.
            addView(
                textColumn,
                LinearLayout.LayoutParams(
                    0, // 宽度为0，通过weight分配剩余空间
                    ViewGroup.LayoutParams.MATCH_PARENT, // 高度撑满父容器
                    1f
                ).apply {
                    leftMargin = dpToPx(context, 24) // 与左侧缩略图的间距
                    rightMargin = dpToPx(context, 16) // 与右侧箭头的间距
                })

            // 3. 添加右侧箭头
            addView(
                arrowView,
                LinearLayout.LayoutParams(
                    dpToPx(context, 24), // 箭头宽度
                    dpToPx(context, 24) // 箭头高度
                )
            )
        }
    }
}
