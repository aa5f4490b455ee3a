/*
 * Handles share broadcasts for one of two host screens, chosen by kind. With kind 0 the host is a
 * CapturedImageListActivity. For it, a chosen share target ends selection mode unless the target
 * is the save-to-album screen, and a confirmed album save also ends it. With any other kind the
 * host is a PolaroidPhotoPreviewActivity, and only the save-success action is handled. On both
 * hosts, a save success whose manual-save-prompt extra is true resumes the host's
 * manualSavePromptResumeScheduler.
 */
package app.camera3

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidShareSaveToAlbumActivity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.chooser.ChooserResult
import androidx.appcompat.app.AppCompatActivity
import app.util.Logger

/**
 * kind decides which activity type host is cast to in onReceive, and a host of another type makes
 * that cast throw ClassCastException.
 */
class ShareResultReceiver(@JvmField val host: AppCompatActivity, @JvmField val kind: Int) : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (kind == 0) {
            val activity = host as CapturedImageListActivity
            val action = intent.action
            // Broadcasts with no action, or with an action not listed below, are ignored.
            if (action != null) {
                when (action) {
                    "ai.ellalin.lumaq.action.POLAROID_SHARE_TARGET_CHOSEN" -> {
                        if (activity.selectionMode) {
                            // On API 35 and above the chooser result is read first, and its
                            // component is used only when its type marks a selected component.
                            // Otherwise the code falls back to EXTRA_CHOSEN_COMPONENT, read with
                            // the typed getter on API 33 and above and with the older untyped
                            // getter below that.
                            val chooserResult = if (Build.VERSION.SDK_INT >= 35) {
                                intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT, ChooserResult::class.java)
                            } else null

                            val componentName = if (Build.VERSION.SDK_INT >= 35 && chooserResult != null && chooserResult.type == ChooserResult.CHOOSER_RESULT_SELECTED_COMPONENT) {
                                chooserResult.selectedComponent
                            } else if (Build.VERSION.SDK_INT >= 33) {
                                intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
                            } else {
                                intent.getParcelableExtra<ComponentName>("android.intent.extra.CHOSEN_COMPONENT")
                            }

                            // Saving to the album keeps the selection; any other target ends it
                            if ((componentName?.className ?: null) != PolaroidShareSaveToAlbumActivity::class.java.name) {
                                // A null component also differs from the save activity's class
                                // name, so it ends selection mode as well.
                                Logger.info("CapturedImageListActivity", "share target chosen; exit selection mode.")
                                activity.exitSelectionMode()
                            }
                        }
                    }

                    "ai.ellalin.lumaq.action.POLAROID_SHARE_SAVE_SUCCEEDED" -> {
                        if (activity.selectionMode) {
                            Logger.info("CapturedImageListActivity", "saveToAlbumSucceededReceiver: confirmed save completed; exit selection mode.")
                            activity.exitSelectionMode()
                        }
                        // The prompt resume runs whether or not selection mode was on, and the
                        // extra defaults to false when absent.
                        if (intent.getBooleanExtra("ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED", false)) {
                            val scheduler = activity.manualSavePromptResumeScheduler
                            scheduler.dispatchResume()
                        }
                    }
                }
            }
        } else {
            if (intent.action == "ai.ellalin.lumaq.action.POLAROID_SHARE_SAVE_SUCCEEDED") {
                if (intent.getBooleanExtra("ai.ellalin.lumaq.extra.MANUAL_SAVE_PROMPT_ENABLED", false)) {
                    val scheduler = (host as PolaroidPhotoPreviewActivity).manualSavePromptResumeScheduler
                    scheduler.dispatchResume()
                }
            }
        }
    }
}
