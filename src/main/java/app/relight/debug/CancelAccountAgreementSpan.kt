/*
 * A clickable text span that opens the account-cancellation agreement in the in-app legal web
 * screen, passing a fixed page address and a localized title as intent extras. If no activity can
 * take the intent, it logs a warning and shows a short failure toast instead. Its draw hook keeps
 * the default link styling, but drops the underline and tints the text with the settings
 * primary-action color.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import app.util.Logger
import app.util.ToastUtils

class CancelAccountAgreementSpan(private val activity: LumaQSettingsActivity) : ClickableSpan() {
        override fun onClick(view: View) {
            val context: Context = activity
            try {
                val title = context.getString(R.string.settings_cancel_account_agreement_name)
                val intent = Intent(context, LumaQLegalDocumentWebActivity::class.java)
                    .putExtra(
                        "extra_url",
                        "https://docs.example/legal/prod/zh-Hans/effective/account_cancel_policy.html"
                    )
                    .putExtra("extra_title", title)
                // Only ActivityNotFoundException is caught, so any other failure from starting the
                // activity still propagates out of the click handler.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Priority 5 is a warning-level log entry.
                Logger.log(5, "LumaQSettingsActivity", "openCancelAccountAgreement failed", e)
                ToastUtils.showToast(context, context.getString(R.string.common_open_failed), 0)
            }
        }

        override fun updateDrawState(paint: TextPaint) {
            // The default link styling is applied first so the two overrides below replace it
            // rather than being replaced by it.
            super.updateDrawState(paint)
            paint.isUnderlineText = false
            paint.color = ContextCompat.getColor(activity, R.color.settings_primary_action)
        }
    }
