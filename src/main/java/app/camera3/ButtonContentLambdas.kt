package app.camera3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Labels of the colour-match editor's four buttons (ImageProcessContentLambda). */
object ButtonContentLambdas {
    // Action 3: pick the source image.
    val topRowStartContent: @Composable RowScope.() -> Unit = { Text("Select Source") }

    // Action 0: pick the reference image.
    val topRowEndContent: @Composable RowScope.() -> Unit = { Text("Select Reference") }

    // Action 1: reset the edit.
    val bottomRowStartContent: @Composable RowScope.() -> Unit = { Text("Reset") }

    // Action 2: export.
    val bottomRowEndContent: @Composable RowScope.() -> Unit = { Text("Export") }
}
