/*
 * Starts the app's MAIN/LAUNCHER activity under Robolectric the way a launcher icon does, follows
 * the activities each one starts in turn and reports the one left on screen. launch resolves the
 * launcher intent through the package manager. start builds and fully sets up each activity and
 * drains the main looper. texts walks the view tree and hands Compose roots to collect, which
 * walks their semantics tree. Finally the decor view is drawn into a bitmap and written out as a
 * PNG.
 */
package ai.ellalin.lumaq

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command (not part of the test run): starts the manifest's MAIN/LAUNCHER activity the way
 * a launcher icon does, follows the activities it starts, then prints the activity on screen and its visible
 * texts, and saves a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchFromLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits the query to this app's own manifest; setClassName below changes and
        // returns this same intent, so its action and category go along into the start.
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // When several activities declare MAIN/LAUNCHER the first match is used; when none does,
        // the run fails with this message.
        val info = app.packageManager.queryIntentActivities(main, 0).firstOrNull()
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        val intent = main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The manifest may name a class that is not compiled, and Class.forName in start would
        // then throw, so the run reports it and returns without failing.
        if (runCatching { Class.forName(info.activityInfo.name) }.isFailure) {
            println("the launcher ${info.activityInfo.name} is not in the build yet")
            return
        }
        var activity: Activity = start(intent)
        // Follows at most five hand-offs, e.g. splash to guide to home; when nothing was started,
        // that round returns early and the remaining rounds make the same check.
        repeat(5) {
            // Starts made through the application context are recorded on the application's shadow
            // rather than the activity's, so both are checked.
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: return@repeat
            println("started: ${next.component?.className}")
            activity = start(next)
        }
        val root = activity.window.decorView
        println("on screen: ${activity.javaClass.name}")
        texts(root).forEach { println("  text: $it") }
        // A view that was never laid out has width or height 0, which createBitmap rejects;
        // coercing to 1 yields a 1x1 image instead of an exception.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        // The relative path resolves against the test's working directory, and the target
        // directory must already exist or FileOutputStream throws.
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    /**
     * Needs an explicit component. setup drives the activity through create, start, resume and
     * visible. Idling the main looper then runs work posted during those calls before the caller
     * looks for started activities.
     */
    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * A hidden view's whole subtree is skipped, since its children are not shown either.
     */
    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val out = mutableListOf<String>()
        if (view is TextView && !view.text.isNullOrBlank()) out += view.text.toString()
        // A Compose host holds no TextViews, so its texts come from the semantics tree; the
        // unmerged tree keeps each text on its own node.
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) out += texts(view.getChildAt(i))
        return out
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        // Both properties are lists. Content descriptions are bracketed so they stand apart from
        // visible text in the printout.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach { collect(it, out) }
    }
}
