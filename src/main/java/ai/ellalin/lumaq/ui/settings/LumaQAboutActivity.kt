/*
 * Shows the About page's legal policy list and opens the chosen policy in
 * LumaQLegalDocumentWebActivity. The list is built locally from string resources in onCreate,
 * stored in Compose state, and passed to drawScreen together with loading and failure flags.
 * Holding both volume keys for 2000 ms finishes the activity. onKeyDown and onKeyUp feed
 * handleKeyEvent, which tracks the two held flags, posts dismissRunnable on mainHandler and
 * cancels it when either key is released. onPause and onDestroy clear any pending post.
 */
package ai.ellalin.lumaq.ui.settings

import ai.ellalin.lumaq.R
import ai.ellalin.network.camera.CameraLegalPoliciesResponse.Policy
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.audio.i_2
import app.util.ThreadPools
import app.relight.debug.AboutScreenAction
import app.relight.debug.drawScreen

/**
 * About 页：展示法律政策列表入口。
 *
 * 同时按住音量上键和下键约 2 秒会执行 [dismissRunnable]，
 * 按键状态由 [onKeyDown]/[onKeyUp] 分别跟踪。
 */
class LumaQAboutActivity : ComponentActivity() {

    /** 各政策条目的展示配置 */
    var policies by mutableStateOf(emptyList<Policy>())

    /** 进度指示器可见性 */
    var showProgress by mutableStateOf(true)

    /** 主内容可见性 */
    var showContent by mutableStateOf(false)

    /**
     * Uses the main looper, so the finish() in dismissRunnable runs on the UI thread.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** 两个音量键同时按住 2000ms 后执行的任务（见 [handleKeyEvent]） */
    @JvmField
    val dismissRunnable = Runnable { finish() }

    private val aboutLazyValue = lazy(AboutScreenAction(this, 0))

    /** 音量上键是否处于按住状态。 */
    @JvmField
    var volumeUpHeld = false

    /** 音量下键是否处于按住状态。 */
    @JvmField
    var volumeDownHeld = false

    /** 两键是否已进入 long-press 计时，避免重复调度 */
    @JvmField
    var longPressPending = false

    /** 为 true 时不再调度组合键任务 */
    @JvmField
    var suppressed = false

    /** 在 onPause 时清零。 */
    @JvmField
    var pressStartTime = 0L

    /** 在 onPause 时清零。 */
    @JvmField
    var pressCount = 0

    /** 构建待展示的政策列表 */
    fun buildPolicies(): List<Policy> {
        // Titles come from string resources and follow the device locale, while the addresses
        // passed below stay fixed.
        val agreementTitle = getString(R.string.settings_about_user_agreement)
        val privacyTitle = getString(R.string.settings_about_privacy_policy)
        val sdkListTitle = getString(R.string.settings_about_third_sdk_list)
        // The orders 1, 2 and 10 are stored as displayOrder, and the list is already built in that
        // order.
        return listOf(
            createPolicy(
                1,
                "user_agreement",
                agreementTitle,
                "https://camera-app.vendor.example/legal/prod/zh-Hans/effective/user_agreement.html"
            ),
            createPolicy(
                2,
                "privacy_policy",
                privacyTitle,
                "https://camera-app.vendor.example/legal/prod/zh-Hans/effective/privacy_policy.html"
            ),
            createPolicy(
                10,
                "third_party_sdk_list",
                sdkListTitle,
                "https://camera-app.vendor.example/legal/prod/zh-Hans/effective/third_party_sdk_list.html"
            )
        )
    }

    /** 构造单条在 About 页展示的政策记录 */
    private fun createPolicy(order: Int, id: String, title: String, url: String): Policy {
        // Each Policy starts as an empty instance and has its fields set one by one; showInAbout
        // is always true here.
        return Policy().also {
            it.id = id
            it.title = title
            it.url = url
            it.showInAbout = true
            it.displayOrder = order
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        // 导航栏使用深色背景。
        window.navigationBarColor = 0xFF121218.toInt()
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // The policies are set and the progress flag cleared before setContent, so the first frame
        // shows the list rather than the loading state.
        policies = buildPolicies()
        showProgress = false

        setContent {
            // failed is true only when nothing is loading, content is not shown and the list is
            // empty, so with the three built-in policies it is false. onSelectPolicy passes the
            // "extra_title" and "extra_url" keys, which are the ones LumaQLegalDocumentWebActivity
            // reads.
            drawScreen(
                policies = policies,
                loading = showProgress,
                failed = !showProgress && !showContent && policies.isEmpty(),
                onBack = { AboutScreenAction(this, 1).invoke() },
                onRetry = { AboutScreenAction(this, 2).invoke() },
                onSelectPolicy = { policy ->
                    startActivity(
                        Intent(this@LumaQAboutActivity, LumaQLegalDocumentWebActivity::class.java)
                            .putExtra("extra_title", policy.title)
                            .putExtra("extra_url", policy.url)
                    )
                },
                onSectionTap = { AboutScreenAction(this, 3).invoke() },
                onHeaderClick = { AboutScreenAction(this, 4).invoke() }
            )
        }
        showContent = true

        // Hands a task to ThreadPools under the name "lumaq.about.legal" after the content has
        // been set up.
        ThreadPools.executeNamed("lumaq.about.legal", i_2(5, this, false))
    }

    override fun onDestroy() {
        // Removes a pending dismiss so that finish() is not called after the activity is
        // destroyed.
        mainHandler.removeCallbacks(dismissRunnable)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume key events are consumed here and never reach super. Any other key falls through
        // to the default handling.
        if (handleKeyEvent(keyCode, true)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (handleKeyEvent(keyCode, false)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * 处理音量键事件并跟踪按住状态。
     *
     * 当两个音量键都处于按住状态并保持约 2 秒未被中断时，
     * 执行 [dismissRunnable]。
     */
    private fun handleKeyEvent(keyCode: Int, isDown: Boolean): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> volumeUpHeld = isDown
            KeyEvent.KEYCODE_VOLUME_DOWN -> volumeDownHeld = isDown
            else -> return false
        }

        // Example: pressing Up sets volumeUpHeld, then pressing Down makes both flags true, so
        // dismissRunnable is posted for 2000 ms. Key repeats while the keys are held come back
        // with longPressPending true and post nothing more.
        if (isDown && volumeUpHeld && volumeDownHeld && !suppressed && !longPressPending) {
            longPressPending = true
            mainHandler.postDelayed(dismissRunnable, 2000L)
        }

        // Releasing either key cancels the post. Pressing that key again while the other is still
        // held starts a fresh 2000 ms wait.
        if (!isDown) {
            longPressPending = false
            mainHandler.removeCallbacks(dismissRunnable)
        }

        return true
    }

    override fun onPause() {
        super.onPause()
        // Resets all key tracking and drops any pending dismiss, so a press that began before the
        // pause cannot finish the activity later.
        volumeUpHeld = false
        volumeDownHeld = false
        longPressPending = false
        suppressed = false
        mainHandler.removeCallbacks(dismissRunnable)
        pressStartTime = 0L
        pressCount = 0
    }
}
