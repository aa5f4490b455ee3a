/*
 * Handles two taps on the album list screen. Kind 0 builds and shows a dialog in code for limited
 * photo access, with a title, a message and three stacked 48dp actions: select more photos, change
 * settings and cancel. Any other kind acts as back navigation. It reloads albums in album mode and
 * finishes the activity otherwise. The dialog's content is set, the dialog is shown, and only then
 * is its width applied.
 */
package app.album2

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.app.Dialog
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import app.imaging.ImageUtils

class AlbumListClickHandler(
    val activity: LQAlbumListActivity,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val dialog = Dialog(activity)
                // A window feature has to be requested before setContentView, which is called near
                // the end of this branch.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // Tapping outside the dialog dismisses it, in addition to the cancel action.
                dialog.setCanceledOnTouchOutside(true)

                val panel = LinearLayout(activity)
                panel.setOrientation(LinearLayout.VERTICAL)
                // The outer padding is the same on both sides, while the top and bottom come from
                // separate dimensions.
                panel.setPadding(
                    activity.dimen(R.dimen.common_dialog_outer_padding),
                    activity.dimen(R.dimen.common_dialog_panel_top_padding),
                    activity.dimen(R.dimen.common_dialog_outer_padding),
                    activity.dimen(R.dimen.common_dialog_panel_bottom_padding)
                )

                val titleView = TextView(activity)
                titleView.setText(activity.getString(R.string.album_import_limited_alert_title))
                titleView.setTextColor(-855310)
                // Unit 0 means raw pixels, which matches getDimension returning a value already
                // converted to pixels.
                titleView.setTextSize(0, titleView.resources.getDimension(R.dimen.common_dialog_text_size))
                // This is a medium sans-serif face with normal style. The message below keeps the
                // default typeface.
                titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                titleView.setGravity(Gravity.CENTER)
                titleView.setIncludeFontPadding(false)
                // The title is kept to one line because its height is fixed by
                // common_dialog_title_height.
                titleView.setSingleLine(true)
                panel.addView(
                    titleView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.dimen(R.dimen.common_dialog_title_height)
                    )
                )

                val messageView = TextView(activity)
                messageView.setText(activity.getString(R.string.album_import_limited_alert_message))
                messageView.setTextColor(-856493326)
                messageView.setTextSize(0, messageView.resources.getDimension(R.dimen.common_dialog_text_size))
                messageView.setGravity(Gravity.CENTER)
                messageView.setIncludeFontPadding(true)
                // The spacing adds 2dp between lines with a multiplier of 1.0, so line height
                // grows by a fixed amount and does not scale.
                messageView.setLineSpacing(activity.dpToPixels(2).toFloat(), 1.0f)
                // The message height wraps its text, and the message is inset on both sides from
                // the title's full width.
                panel.addView(
                    messageView,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = activity.dimen(R.dimen.album_import_limited_dialog_message_top_margin)
                        leftMargin = activity.dimen(R.dimen.common_dialog_message_horizontal_inset)
                        rightMargin = activity.dimen(R.dimen.common_dialog_message_horizontal_inset)
                    }
                )

                val actionsContainer = LinearLayout(activity)
                actionsContainer.setOrientation(LinearLayout.VERTICAL)
                // The same dialog and activity are passed to both PermissionDialogAction
                // instances, and only the last argument (0 here, 1 below) tells the two actions
                // apart.
                actionsContainer.addView(
                    activity.createDialogButton(
                        activity.getString(R.string.album_import_select_more_photos),
                        PermissionDialogAction(dialog, activity, 0)
                    ),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPixels(48))
                )
                // The second and third buttons get a top margin of action_spacing, and the first
                // button gets none.
                actionsContainer.addView(
                    activity.createDialogButton(
                        activity.getString(R.string.album_import_change_settings),
                        PermissionDialogAction(dialog, activity, 1)
                    ),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPixels(48)).apply {
                        topMargin = activity.dimen(R.dimen.album_import_limited_dialog_action_spacing)
                    }
                )
                actionsContainer.addView(
                    activity.createDialogButton(
                        activity.getString(R.string.common_cancel),
                        /* onClick= */ androidx.compose.runtime.snapshots.f_2(dialog, 28)
                    ),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPixels(48)).apply {
                        topMargin = activity.dimen(R.dimen.album_import_limited_dialog_action_spacing)
                    }
                )
                // The container height is three 48dp buttons (144dp) plus the two action_spacing
                // margins. With a spacing of 8px, for example, it would be 144dp in pixels plus
                // 16.
                panel.addView(
                    actionsContainer,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.dpToPixels(144) + activity.dimen(
                            R.dimen.album_import_limited_dialog_action_spacing
                        ) * 2
                    ).apply {
                        topMargin = activity.dimen(R.dimen.album_import_limited_dialog_action_top_margin)
                    }
                )

                // The panel is wrapped by ImageUtils before it becomes the dialog content.
                dialog.setContentView(ImageUtils.wrapDialogContent(activity, panel))
                dialog.show()
                // The width is set after show(), once the dialog window is displayed.
                ImageUtils.setDialogWidth(dialog, activity.dimen(R.dimen.common_dialog_width))
            }
            else -> {
                // The two false arguments are passed through to loadAlbums unchanged.
                if (activity.albumMode) {
                    activity.loadAlbums(false, false)
                } else {
                    activity.finish()
                }
            }
        }
    }
}
