package app.ui.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Rounded-corner clips for Compose screens (kept out of the kotlin.* packages, which Robolectric loads outside its
 * Android sandbox).
 */
object a_2 {
    /** Clips to a rounded rectangle of the given corner radius in dp. */
    @JvmStatic
    fun f(modifier: Modifier, radiusDp: Float): Modifier = modifier.clip(RoundedCornerShape(radiusDp.dp))
}

/** Clips to a rounded rectangle of the given corner radius in dp. */
fun Modifier.f(radiusDp: Int): Modifier = clip(RoundedCornerShape(radiusDp.dp))
