package app.ui.theme

import androidx.compose.ui.graphics.Color

/** The page background of the app's Compose screens. */
val LumaQBackground = Color(0xFF121218)
