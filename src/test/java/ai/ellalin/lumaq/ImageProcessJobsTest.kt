/*
 * Checks the developer harness's launch button and the colour-match editor under Robolectric with
 * native graphics, driving the editor's Compose UI through its semantics tree. nodes gathers every
 * semantics node under the window, click invokes a node's OnClick found by its text, and pick
 * clicks a picker button and then answers the started activity with a file uri. Images are small
 * solid PNGs written to the cache folder, and waitFor polls the view model's state while the
 * colour match runs.
 */
package ai.ellalin.lumaq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The developer harness (MainActivity) and the colour-match editor it opens (ImageProcessActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageProcessJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The process-wide cache is emptied so no earlier test's settings carry over.
        SharedPrefsCache.cache.clear()
        // No GL under Robolectric: the editor's own CPU path is chosen through its setting.
        SharedPrefsCache.putBoolean("ai.lm.img_proc", "enable_gpu_accel", false)
    }

    /**
     * Walks the view tree depth-first from the decor view; each Compose root adds all its
     * semantics nodes from the merged tree, where a button's text and click action sit on one
     * node.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is RootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * Takes the first node whose Text list holds exactly the label and invokes its OnClick
     * directly, then runs posted work; throws if no node matches or it has no click action.
     */
    private fun click(activity: Activity, label: String) {
        nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    private fun image(color: Int, name: String): Uri {
        val file = java.io.File(app.cacheDir, "$name.png")
        // A 32 x 24 bitmap filled with the colour, saved as PNG at quality 100; reusing a name
        // overwrites the earlier file.
        file.outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun pick(activity: Activity, label: String, uri: Uri?) {
        click(activity, label)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull("the photo picker opens", request)
        // A null uri sends RESULT_OK with no result intent, as a picker closed with nothing
        // chosen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        ShadowLooper.idleMainLooper()
    }

    private fun <T> waitFor(what: () -> T?): T? {
        // Up to 500 tries, 10 ms apart plus looper work, returning the first non-null value, or
        // null on timeout for the caller to assert.
        repeat(500) { ShadowLooper.idleMainLooper(); what()?.let { return it }; Thread.sleep(10) }
        return null
    }

    @Test
    fun harnessOpensTheEditor() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.launch_editor)!!.performClick()
        assertEquals(ImageProcessActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun sourceAndReferenceGiveAColourMatchedPreview() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ImageProcessActivity::class.java).setup().get()
        // The state holder is read once and its value read at each check, so every assertion sees
        // the latest state.
        val state = activity.viewModel.value.state
        pick(activity, "Select Source", image(Color.GRAY, "source"))
        assertNotNull(state.value.sourceBitmap)
        assertTrue(nodes(activity).any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Preview") == true })
        pick(activity, "Select Reference", image(Color.rgb(200, 120, 40), "reference"))
        assertNotNull("the colour match finishes", waitFor { state.value.generatedLUT })
        // A generated LUT yields a preview distinct from the source; Reset restores the source as
        // the preview and clears the LUT.
        assertTrue(state.value.previewBitmap !== state.value.sourceBitmap)
        click(activity, "Reset")
        assertTrue(state.value.previewBitmap === state.value.sourceBitmap)
        assertNull(state.value.generatedLUT)
    }

    @Test
    fun pickerAndPermissionRefusals() {
        val activity = Robolectric.buildActivity(ImageProcessActivity::class.java).setup().get()
        // permission refused: no picker, a notice
        click(activity, "Select Source")
        val asked = shadowOf(activity).lastRequestedPermission
        // The permission result is delivered by hand as denied.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals("Permission denied", latestToastView())
        // Drains every recorded start-for-result; the permission request must be the only one.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertEquals("only the permission request, no picker", listOf("android.content.pm.action.REQUEST_PERMISSIONS"), started)
        // granted: nothing picked, then the source picked again as the reference
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE)
        // A pick with no image gives the no-selection notice.
        pick(activity, "Select Source", null)
        assertEquals("No image selected", latestToastView())
        val source = image(Color.GRAY, "same")
        pick(activity, "Select Source", source)
        // The same file as source and reference is refused, and no target bitmap is set.
        pick(activity, "Select Reference", source)
        assertEquals("Source and Reference image cannot be same", latestToastView())
        assertNull(activity.viewModel.value.state.value.targetBitmap)
    }

    /**
     * Reads the latest toast's text; the cast requires its view to be a TextView.
     */
    private fun latestToastView() = (ShadowToast.getLatestToast().view as android.widget.TextView).text.toString()
}
