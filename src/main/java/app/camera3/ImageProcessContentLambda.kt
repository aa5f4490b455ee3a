package app.camera3

import ai.ellalin.lumaq.ImageProcessActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.photo.EditorScreen
import java.io.File

/**
 * Each mode gives this object a different job. Mode 0 takes a File (null for a failed export) and
 * a Long and posts d_2 to the UI thread. Mode 1 renders the screen inside MaterialTheme, and any
 * other mode renders it without a theme.
 */
class ImageProcessContentLambda(
        val activity: ImageProcessActivity,
        val mode: Int,
) : (Any?, Any?) -> Any? {

    private val themedContent: @Composable () -> Unit = {
        MaterialTheme {
            ContentScreen()
        }
    }

    private val screenContent: @Composable () -> Unit = {
        ContentScreen()
    }

    /**
     * Main screen.
     *
     * The editor fills the screen above an 80dp bottom inset; a semi-transparent
     * dark gray button bar with two rows of buttons is drawn over it at the bottom.
     */
    @Composable
    private fun ContentScreen() {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
                contentAlignment = Alignment.TopStart  // base alignment
        ) {
            // The button bar is overlaid rather than laid out below the editor, so only this inset
            // keeps the editor's bottom clear. The bar's height is never measured, so adding rows
            // to the bar may need a larger value here.
            Box(modifier = Modifier.padding(bottom = 80.dp)) {
                EditorScreen(viewModel = activity.viewModel.value)
            }

            // Button Bar
            Column(
                    modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.DarkGray.copy(alpha = 0.8f))
                            .padding(16.dp)
            ) {
                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // remember(activity) keeps one click object across recompositions and makes a
                    // new one only when activity changes. The second argument picks the action, so
                    // the row order does not match the action numbers.
                    Button(
                            onClick = remember(activity) { ImageProcessCallback(activity, 3) },
                            content = ButtonContentLambdas.topRowStartContent
                    )
                    Button(
                            onClick = remember(activity) { ImageProcessCallback(activity, 0) },
                            content = ButtonContentLambdas.topRowEndContent
                    )
                }

                // Space between 2 rows
                Spacer(modifier = Modifier.padding(4.dp))

                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Button(
                            onClick = remember(activity) { ImageProcessCallback(activity, 1) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Red),
                            content = ButtonContentLambdas.bottomRowStartContent
                    )
                    Button(
                            onClick = remember(activity) { ImageProcessCallback(activity, 2) },
                            content = ButtonContentLambdas.bottomRowEndContent
                    )
                }
            }
        }
    }

    // A composable lambda runs as a (Composer, Int) function; call it with the given composer.
    @Suppress("UNCHECKED_CAST")
    private fun runComposable(content: @Composable () -> Unit, composer: Composer, changed: Int) {
        (content as (Composer, Int) -> Unit)(composer, changed)
    }

    /**
     * p1 and p2 are cast by mode, so passing the wrong types throws ClassCastException. Every mode
     * returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            0 -> {
                activity.runOnUiThread(androidx.media3.common.video.d_2(p1 as File?, p2 as Long, activity, 6))
            }

            1 -> {
                runComposable(themedContent, p1 as Composer, p2 as Int)
            }

            else -> {
                runComposable(screenContent, p1 as Composer, p2 as Int)
            }
        }
        return Unit
    }
}
