package ai.ellalin.lumaq.ui.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Before
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowToast

/** What the compose screen tests share: starting a screen, finding and clicking its texts, and keeping compose running. */
abstract class ComposeScreens {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    protected fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Compose's UI dispatcher is one per JVM: a test that ended with its callback still queued leaves it stalled
     * (Robolectric drops the queue) and nothing recomposes after that. Its callback is posted again before each test,
     * and the looper is drained after each test.
     */
    @Before
    fun revive() {
        reviveComposeDispatcher()
        idle()
    }

    @After
    fun drainLooper() = idle()

    /** Runs the main looper with the clock moved on a frame, so compose recomposes. */
    protected fun idle() = ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)

    /** Windows opened by this test (earlier tests' windows stay registered in the JVM). */
    protected val before = allRoots().toSet()
    protected fun allRoots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
    protected fun roots(): List<View> = allRoots().filter { it !in before }

    protected fun nodes(view: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) out += nodes(view.getChildAt(i))
        return out
    }

    protected fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Visible texts of every window: compose text nodes and shown TextViews. */
    protected fun texts(): List<String> = roots().flatMap { r ->
        nodes(r).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } } +
            views(r).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    }

    /** Clicks the nearest clickable holder of [text]: a compose node or a view. */
    protected fun click(text: String) {
        val node = roots().flatMap(::nodes).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        if (node != null) {
            var n: SemanticsNode? = node
            while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
            n!!.config[SemanticsActions.OnClick].action!!.invoke()
        } else {
            var v: View? = roots().flatMap(::views).first { it is TextView && it.isShown && it.text.toString() == text }
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            v!!.performClick()
        }
        idle()
    }

    /** A finger's tap at ([x], [y]) in [a]'s window: down, then up. */
    protected fun tap(a: Activity, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { a.window.decorView.dispatchTouchEvent(it) }.recycle()
            idle()
        }
    }

    protected fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(200) { idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
    }

    /** The latest toast's text, plain or with the app's own text view. */
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast() ?: (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    protected fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity
}

/** Asks again for a lost vsync and posts compose's UI dispatcher callback again (see [ComposeScreens.revive]); the caller then runs the looper. */
internal fun reviveComposeDispatcher() {
    // A frame asked for while Robolectric reset the Choreographers loses its vsync message when the queues are dropped,
    // leaving the main Choreographer marked "frame scheduled" with none coming: it asks for that vsync again.
    Choreographer::class.java.getDeclaredMethod("doScheduleVsync").apply { isAccessible = true }.invoke(Choreographer.getInstance())
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
    (AndroidUiDispatcher::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(dispatcher) as Handler).post(callback as Runnable)
    dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
}
