/*
 * Launches the gallery activity with an optional starting category id and reads back a selection
 * token string.
 */
package pelnerex.gallery

import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class GalleryResultContract : ActivityResultContract<String?, String?>() {
    override fun createIntent(context: Context, input: String?): Intent {
        return Intent(context, PelneRexGalleryActivity::class.java)
                .putExtra("animal_meme_initial_category_id", input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        // The token is returned only with RESULT_OK; a cancelled result gives null even if the
        // extra is present.
        return intent
                ?.getStringExtra("animal_meme_selection_token")
                .takeIf { resultCode == Activity.RESULT_OK }
    }
}
