/*
 * Inflates every layout XML found in the source tree under the app theme and collects one failure
 * line per layout instead of stopping at the first. A single run therefore lists every layout that
 * breaks.
 */
package ai.ellalin.lumaq

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every layout under src/main/res/layout inflates with the app theme (custom views, library views, attributes). */
@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {
    @Test
    fun everyLayoutInflates() {
        val app = RuntimeEnvironment.getApplication()
        val context = ContextThemeWrapper(app, R.style.Theme_LumaQ4Android)
        // The path is relative to the directory the tests run from; list returns null when it is
        // absent, and the !! then fails the test.
        val names = File("src/main/res/layout").list()!!.filter { it.endsWith(".xml") }.map { it.removeSuffix(".xml") }
        assertTrue(names.isNotEmpty())
        val failures = names.mapNotNull { name ->
            val id = app.resources.getIdentifier(name, "layout", app.packageName)
            assertNotEquals("R has no layout $name", 0, id)
            // Inflating into a throwaway FrameLayout with attachToRoot false applies the parent's
            // layout params without attaching; each failure reports the deepest cause in the
            // exception chain.
            runCatching { LayoutInflater.from(context).inflate(id, FrameLayout(context), false)!! }
                .exceptionOrNull()?.let { "$name: ${generateSequence(it) { e -> e.cause }.last()}" }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
