/*
 * Shared Compose colors: light gray, semi-transparent white and error red.
 */
package app.relight.debug

import androidx.compose.ui.graphics.Color

object AppColors3 {
    val lightGray = Color(0xFFF2F2F2)
    val translucentWhite = Color.White.copy(alpha = 0.52f)

    val errorRed = Color(0xFFFF6961)
}
