/*
 * Packs three unrelated lambdas into one callable chosen by variant, reading the constructor
 * fields and call arguments differently for each. Variants 0 and 1 cast first to a Composer and
 * second to the changed bits, then either compose a web screen or skip the group. The remaining
 * variant treats title and activity as float refs that it updates from a Paint.
 */
package app.relight.debug

import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQSelroDexWebActivity
import android.graphics.Paint
import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import app.camera3.CallbackDispatcher
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

// Variants 0 and 1 are the screen contents of the two web activities; any other variant
// widens the text bounds by the paint's ascent and descent at the given baseline.
class WebActivityContent(
    val variant: Int,
    val title: Serializable?,
    val uri: Any?,
    val activity: Any?
) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(first: Any?, second: Any?): Any? =
        when (variant) {
            0 -> {
                val text = title as String
                val targetUri = uri as Uri?
                val typedActivity = activity as LumaQLegalDocumentWebActivity
                val typedComposer = first as Composer
                val changed = second as Int
                // shouldExecute receives whether the low two bits of changed differ from 2, plus
                // the lowest bit; when it returns false, the whole group is skipped.
                if (typedComposer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val fullscreen = typedActivity.fullscreenState.value
                    // Each callback is cached and rebuilt only when the activity instance changes;
                    // the three callbacks differ only in their second argument, 0, 1 and 2.
                    val onRefresh = typedComposer.cache(typedComposer.changedInstance(typedActivity)) {
                        ActionCallback(typedActivity, 0)
                    }
                    val onBack = typedComposer.cache(typedComposer.changedInstance(typedActivity)) {
                        ActionCallback(typedActivity, 1)
                    }
                    val onStop = typedComposer.cache(typedComposer.changedInstance(typedActivity)) {
                        ActionCallback(typedActivity, 2)
                    }
                    // uri must be non-null here, because the !! throws otherwise; the same holds
                    // in variant 1.
                    LegalWebScreen(text, targetUri!!, fullscreen, onRefresh, onBack, onStop, typedComposer, 0)
                } else {
                    typedComposer.skipToGroupEnd()
                }
                Unit
            }
            1 -> {
                val text = title as String
                val targetUri = uri as Uri?
                val typedActivity = activity as LumaQSelroDexWebActivity
                val typedComposer = first as Composer
                val changed = second as Int
                if (typedComposer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val onBack = typedComposer.cache(typedComposer.changedInstance(typedActivity)) {
                        CallbackDispatcher(typedActivity, 9)
                    }
                    selroDexWebScreen(text, targetUri!!, onBack, typedComposer, 0)
                } else {
                    typedComposer.skipToGroupEnd()
                }
                Unit
            }
            else -> {
                val firstBounds = title as Ref.FloatRef
                val paint = uri as Paint
                val secondBounds = activity as Ref.FloatRef
                val text = first as String
                val y = second as Float
                // With y = 100, an ascent of -20 and a descent of 5, the first ref ends at 80 or
                // lower and the second at 105 or higher.
                firstBounds.element = min(firstBounds.element, y + paint.ascent())
                secondBounds.element = max(secondBounds.element, y + paint.descent())
                Unit
            }
        }
}
